import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The promo panel of recommended games: its texts and "/tuijian" images (filled by
 * GameCanvas.loadPromo), the selected game, and the link opener for the app properties "Tj[n]Url".
 */
public final class UrlLauncher {
    GameCanvas context;
    int selectedGame;
    Image[] images;
    Image[] titleBlinkFrames;
    int gameCount;
    MidletConfig config;
    int carouselTimer;
    String[][] labels;
    String noticeText;
    int titleBlinkFrame = 3;
    int noticeX;

    public UrlLauncher(GameCanvas canvas) {
        new Random();
        this.context = canvas;
        this.noticeX = 320;
        try {
            this.config = new MidletConfig(this.context.midlet);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void openUrl(int index) {
        String url = this.context.midlet.getAppProperty(new StringBuffer().append("Tj").append(index + 1).append("Url").toString());
        try {
            this.context.midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In promo-only mode (entered from the title's exit entry) opening a link ends the game,
        // as the back key does there: the canvas frame loop is stopped and the MIDlet destroyed.
        if (this.context.game.promoOnExit) {
            this.context.stopped = true;
            this.context.midlet.destroy();
        }
    }
}
