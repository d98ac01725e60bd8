import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. startApp shows the game canvas; GameCanvas and UrlLauncher end the
 * application through destroy(), and the canvas's frame loop calls destroyApp(true) when it ends.
 */
public final class GameMIDlet extends MIDlet {
    GameCanvas canvas;
    private boolean destroyed;

    public GameMIDlet() {
    }

    public void startApp() {
        // startApp runs again after a pause, so the canvas is made only once.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    /**
     * Stops the canvas's frame loop and tells the platform the application has ended. The loop
     * calls this again when it stops, so only the first call notifies.
     */
    public void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stopped = true;
        }
        if (!this.destroyed) {
            this.destroyed = true;
            notifyDestroyed();
        }
    }

    public final void destroy() {
        destroyApp(true);
    }
}
