/**
 * Stand-in for the online community/ranking service's second callback interface (see
 * NetService). It is not the service's own code. GameCanvas implements it and passes itself to
 * the NetService constructor; this stand-in service asks nothing of it, so it declares nothing.
 */
public interface GameCallback {
}
