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

    /** Holds a key down for a while. */
    static void hold(int key, long ms) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    /**
     * From the start: answers the music question, waits for the title's intro to loop, shows the
     * menu with 0 and starts a new game; returns once stage 1's opening talk has been paged
     * through and play (state 13) has begun.
     */
    static GameEngine newGame() throws InterruptedException {
        GameEngine game = start().game;
        waitFor(23);
        press(-7);
        waitFor(4);
        for (int i = 0; i < 300 && game.introStage != 1; i++) {
            Thread.sleep(50);
        }
        press(48);
        press(-5);
        waitFor(3);
        // The opening text waits for 0; the talk that follows is paged with the fire key.
        for (int i = 0; i < 40 && game.scriptController.stateSlots[0] == 100; i++) {
            press(48);
        }
        for (int i = 0; i < 60 && game.gameState == 3; i++) {
            press(-5);
        }
        return game;
    }

    /** Presses a key, holds it until the game has taken it (at most a second), and releases it. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        for (int i = 0; i < 20 && canvas.game.keyDown; i++) {
            Thread.sleep(50);
        }
        canvas.keyReleased(key);
        Thread.sleep(100);
    }
}
