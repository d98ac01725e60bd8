import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game once per test run in MicroEmulator's headless device, as the README's start
 * command does in a window, and feeds it keys through the canvas.
 */
final class GameRunner {
    private static GameCanvas canvas;

    static synchronized GameCanvas start() {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--propertiesjad", "game.jad", "--resizableDevice", "320", "240", "GameMIDlet"});
            MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 100 && canvas == null; i++) {
                canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
                pause(50);
            }
        }
        return canvas;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits until the game is in the state, at most ten seconds. */
    static boolean waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200 && canvas.game.gameState != state; i++) {
            Thread.sleep(50);
        }
        return canvas.game.gameState == state;
    }

    /** Presses a key, holds it until the game has taken it (at most a second), and releases it. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        for (int i = 0; i < 20 && canvas.game.autoMode; i++) {
            Thread.sleep(50);
        }
        canvas.keyReleased(key);
        Thread.sleep(100);
    }
}
