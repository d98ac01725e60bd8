/**
 * Stand-in for the online community/ranking service's result listener (see NetService). It is not
 * the service's own code; it holds only what GameCanvas implements for it.
 */
public interface GameListener {
    /**
     * Delivers the answer to a request: command 3 for a score upload, 9 for a ranking request.
     */
    void onNetworkResult(int command, NetResponse response);
}
