/**
 * Stand-in for one row of the online service's ranking list (see NetService). It is not the
 * service's own code; it holds only what GameCanvas reads.
 */
public final class RankEntry {
    public int score;
    public String nickname;

    public RankEntry(int score, String nickname) {
        this.score = score;
        this.nickname = nickname;
    }
}
