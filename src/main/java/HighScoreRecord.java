import javax.microedition.lcdui.Graphics;

/**
 * The score-upload form shown in state 47. It is created once, on the first new best score, and
 * kept in the UI manager's form field. The engine draws it on a 320x240 screen and steps it with
 * the keys: page 0 offers the upload (left soft key), page 3 explains the score, left or right
 * switches between them, and pages 1 and 2 show the service's answer after it answered
 * (1 success, 2 failure).
 */
public final class HighScoreRecord {
    GameEngine game;
    /** 0 upload page, 1 uploaded, 2 upload failed, 3 explanation page. */
    public int page;
    String[] titles = {"\u4e0a\u4f20\u79ef\u5206", "\u4e0a\u4f20\u6210\u529f", "\u4e0a\u4f20\u5931\u8d25", "\u79ef\u5206\u8bf4\u660e"};
    String[] introLines = {"\u6309\u5de6\u8f6f\u952e\u514d\u8d39\u4e0a\u4f20\u79ef\u5206\uff0c", "\u4e0a\u4f20\u540e\u53ef\u5728\u79ef\u5206\u699c\u67e5\u770b\u6392\u540d\u3002", "\u6309\u5de6\u53f3\u952e\u67e5\u770b\u79ef\u5206\u8bf4\u660e\u3002"};
    /** Pages 1 and 2: the online service's last answer (set by onNetworkResult), then the key hint. */
    String[] statusLines = {"\u79ef\u5206\u4e0a\u4f20\u5df2\u5904\u7406\u5b8c\u6bd5\uff0c", "\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f\u3002"};
    String[] explanationLines = {"\u6bcf\u534710\u7ea7\u79ef\u5206\u589e\u52a0100\uff0c", "\u6bcf\u83b7\u5f97\u4e00\u4e2a\u6210\u5c31\u79ef\u5206\u589e\u52a0100\uff0c", "\u79ef\u5206\u521b\u65b0\u9ad8\u540e\u53ef\u4ee5\u4e0a\u4f20\u3002"};

    public HighScoreRecord(GameEngine game) {
        this.game = game;
        this.page = 0;
    }

    /**
     * Draws the lines at x 10 from y 50 down, lineHeight pixels apart (anchor TOP|LEFT).
     */
    public static void drawLines(Graphics g, String[] lines, int lineHeight) {
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 10, 50 + i * lineHeight, 0);
        }
    }
}
