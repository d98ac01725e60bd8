import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online community/ranking service that GameCanvas uses (community page, score
 * upload, ranking list). It is not the service's own code and uses no network: it keeps the
 * scores submitted in this run in memory and ranks them. Answers go to the listener's
 * onNetworkResult on the display's event thread (Display.callSerially): command 3 after
 * submitScore, command 9 after requestRanking, both with status 0.
 */
public final class NetService {
    private MIDlet midlet;
    private Display display;
    private GameListener listener;
    private String url;
    private Vector scores = new Vector();
    private RankEntry[] rankList = new RankEntry[0];

    /**
     * The arguments after the listeners are the screen size, the left and right soft key codes,
     * two key bytes and a string; this stand-in keeps only the string, which when not empty is the
     * community page's URL.
     */
    public NetService(MIDlet midlet, Display display, GameListener listener, GameCallback callback, int width, int height, int leftSoftKey, int rightSoftKey, byte keyA, byte keyB, String url) {
        this.midlet = midlet;
        this.display = display;
        this.listener = listener;
        this.url = url;
    }

    /**
     * Opens the community page in the platform's browser: the URL given to the constructor, or
     * else the MIDlet's "GameCenterUrl" property. Without either it does nothing.
     */
    public void openCommunity(int page, int count) throws ConnectionNotFoundException {
        String target = this.url;
        if ((target == null || target.length() == 0) && this.midlet != null) {
            target = this.midlet.getAppProperty("GameCenterUrl");
        }
        if (target != null && target.length() > 0 && this.midlet != null) {
            this.midlet.platformRequest(target);
        }
    }

    /**
     * Keeps the score (the other arguments are not used) and answers command 3.
     */
    public void submitScore(int score, String opponent, int opponentScore, int winner, String dataKey, String dataValue, String extra) {
        this.scores.addElement(new RankEntry(score, "\u73a9\u5bb6"));
        answer(3, new NetResponse(0, "\u79ef\u5206\u4e0a\u4f20\u6210\u529f"));
    }

    /**
     * Ranks the kept scores, highest first (equal scores in the order submitted), keeps at most
     * count of them as the ranking list and answers command 9.
     */
    public void requestRanking(int type, int count, int withData) {
        RankEntry[] ranked = new RankEntry[this.scores.size()];
        this.scores.copyInto(ranked);
        for (int i = 1; i < ranked.length; i++) {
            RankEntry entry = ranked[i];
            int j = i;
            while (j > 0 && ranked[j - 1].score < entry.score) {
                ranked[j] = ranked[j - 1];
                j--;
            }
            ranked[j] = entry;
        }
        RankEntry[] list = new RankEntry[count < ranked.length ? count : ranked.length];
        System.arraycopy(ranked, 0, list, 0, list.length);
        this.rankList = list;
        answer(9, new NetResponse(0, ""));
    }

    /** The ranking list from the last requestRanking; empty before the first. */
    public RankEntry[] getRankList() {
        return this.rankList;
    }

    private void answer(final int command, final NetResponse response) {
        this.display.callSerially(new Runnable() {
            public void run() {
                NetService.this.listener.onNetworkResult(command, response);
            }
        });
    }
}
