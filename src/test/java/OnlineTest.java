/*
 * Drives the title menu's online entries with key presses and checks what the game shows and
 * records. NAME_ASCENDING makes the upload-and-ranking test run before the promo test. The promo
 * test calls title, which registers a MicroEmulator message listener that appends each message's
 * text to the shared requests vector. The promo check then reads the newest entry in that vector.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu's online entries through the online-service stand-in, played with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /** The URLs MicroEmulator was asked to open (it reports each platformRequest as a message). */
    private static final Vector requests = new Vector();

    /**
     * Starts the game and listens for emulator messages. If the menu entries are not showing yet
     * (introStage not 2), it answers the music question with -7 and waits for the title. It then
     * polls up to 300 × 50 ms for the logo loop (stage 1) and presses 0 (48) to show the entries.
     */
    private static GameEngine title() throws InterruptedException {
        GameEngine game = GameRunner.start().game;
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.addElement(text);
            }
        });
        if (game.introStage != 2) {
            GameRunner.waitFor(23);
            GameRunner.press(-7);
            GameRunner.waitFor(4);
            for (int i = 0; i < 300 && game.introStage != 1; i++) {
                Thread.sleep(50);
            }
            GameRunner.press(48);
        }
        return game;
    }

    /**
     * Raising expCurrent lifts the hero to level 10, worth 100 points. -6 leads to the system menu
     * (state 24), where the entry two steps down offers the upload (47). After -6 uploads, the
     * title's third entry opens the ranking (48).
     */
    @Test
    public void bestScoreIsOfferedUploadedAndRanked() throws Exception {
        GameEngine game = GameRunner.newGame();
        // Level 10 adds 100 points: a new best score.
        game.expCurrent = 1000000;
        for (int i = 0; i < 100 && game.baseStats[0] < 10; i++) {
            Thread.sleep(50);
        }
        assertEquals(100, game.bestScore);
        // Back to the title through the system menu: the upload is offered first.
        GameRunner.press(-6);
        assertTrue(GameRunner.waitFor(24));
        GameRunner.press(-2);
        GameRunner.press(-2);
        GameRunner.press(-5);
        assertTrue(GameRunner.waitFor(47));
        GameRunner.press(-6);
        assertEquals(1, game.hud.highScoreRecord.page);
        // The first status line must equal the service's reply text.
        assertEquals("the service's answer", "\u79ef\u5206\u4e0a\u4f20\u6210\u529f", game.hud.highScoreRecord.statusLines[0]);
        GameRunner.press(-7);
        assertTrue(GameRunner.waitFor(4));
        for (int i = 0; i < 9 && game.flags[1] != 3; i++) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
        assertTrue(GameRunner.waitFor(48));
        // rankList is private, so it is read by reflection from the canvas GameRunner.start
        // returns.
        Field field = GameCanvas.class.getDeclaredField("rankList");
        field.setAccessible(true);
        RankEntry[] list = (RankEntry[]) field.get(GameRunner.start());
        assertEquals(1, list.length);
        assertEquals(100, list[0].score);
        GameRunner.press(-7);
        assertTrue(GameRunner.waitFor(4));
    }

    /**
     * -7 opens the promo panel (46), and -4 moves to a game. Fire makes a platformRequest, which
     * arrives in requests within the 40 × 50 ms poll.
     */
    @Test
    public void promoPanelOpensTheChosenGame() throws Exception {
        title();
        GameRunner.press(-7);
        assertTrue(GameRunner.waitFor(46));
        GameRunner.press(-4);
        GameRunner.press(-5);
        for (int i = 0; i < 40 && requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/tj2", requests.lastElement());
        GameRunner.press(-7);
        assertTrue(GameRunner.waitFor(4));
    }
}
