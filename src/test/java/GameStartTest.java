import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void splashMusicQuestionLoadingThenTitleMenuAnswersKeys() throws Exception {
        GameCanvas canvas = GameRunner.start();
        GameEngine game = canvas.game;
        assertTrue("music question after the splash", GameRunner.waitFor(23));
        // The right soft key answers "no music", which sets the volume to 0.
        GameRunner.press(-7);
        assertEquals(0, canvas.getVolume());
        assertTrue("title menu after loading", GameRunner.waitFor(4));

        // With no save, the cursor passes over entry 1 ("load").
        GameRunner.press(-2);
        assertEquals(2, game.flags[1]);
        GameRunner.press(-2);
        assertEquals(3, game.flags[1]);
        GameRunner.press(-1);
        assertEquals(2, game.flags[1]);

        // The title plays its intro, then loops its logo until 0 shows the menu's entries.
        for (int i = 0; i < 200 && game.introStage != 1; i++) {
            Thread.sleep(50);
        }
        GameRunner.press(48);
        assertEquals(2, game.introStage);
        // Entry 6 is the help page.
        while (game.flags[1] < 6) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
        assertTrue("help page opens", GameRunner.waitFor(6));
    }
}
