import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageExitTest {

    @Test
    public void walkingThroughStageOnesExitLoadsTheNextSceneAndItsStory() throws Exception {
        GameEngine game = GameRunner.newGame();
        assertEquals(0, game.level);
        // The exit stands behind the hero at the right end; facing it and walking on leaves.
        for (int i = 0; i < 30 && game.level == 0; i++) {
            GameRunner.hold(-4, 300);
        }
        assertEquals("scene 70 follows stage 1", 69, game.level);
        assertTrue("its story scene starts", GameRunner.waitFor(3));
        assertEquals(1, game.menu.stage);
        // The hero lands on the new stage's floor instead of falling through it.
        Thread.sleep(1500);
        assertTrue(game.player.posY < game.mapRows * game.tileSize);
        assertTrue(!game.paused);

        // Its story stops for a talk, which the fire key pages through; then the story goes on.
        for (int i = 0; i < 200 && !game.paused2; i++) {
            Thread.sleep(50);
        }
        assertTrue("a talk opens", game.paused2);
        int step = game.menu.stateSlots[0];
        for (int i = 0; i < 30 && game.paused2; i++) {
            GameRunner.press(-5);
        }
        assertTrue("the talk closes", !game.paused2);
        for (int i = 0; i < 100 && game.menu.stateSlots[0] <= step; i++) {
            Thread.sleep(50);
        }
        assertTrue("the story moved on", game.menu.stateSlots[0] > step);
    }
}
