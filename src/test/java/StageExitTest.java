import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageExitTest {

    @Test
    public void walkingThroughStageOnesExitLoadsTheNextScenesAndTheirStory() throws Exception {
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

        // Paging its talks with 5 and, when it hands play over, fighting the nearest enemy, the
        // story runs through scene 71 (whose enemy's time stop ends) into scene 72's fight.
        for (int i = 0; i < 3000 && !(game.level == 71 && game.gameState == 13 && game.menu.stateSlots[0] == 23); i++) {
            BattleActor near = null;
            for (int j = 0; game.gameState == 13 && j < game.enemies2.length; j++) {
                BattleActor e = game.enemies2[j];
                if (e.health > 0 && e.state != 11 && e.state != 1000
                        && Math.abs(e.posY - game.player.posY) < 100
                        && (near == null || Math.abs(e.posX - game.player.posX) < Math.abs(near.posX - game.player.posX))) {
                    near = e;
                }
            }
            if (game.paused2 || near != null && Math.abs(near.posX - game.player.posX) <= 24) {
                GameRunner.press(-5);
            } else if (near != null) {
                GameRunner.hold(near.posX > game.player.posX ? -4 : -3, 100);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals("scene 72 follows scene 71", 71, game.level);
        assertEquals(13, game.gameState);
        int bossHealth = game.enemies2[0].health;
        for (int i = 0; i < 40; i++) {
            if (game.paused2 || game.enemies2[0].posX - game.player.posX <= 24) {
                GameRunner.press(-5);
            } else {
                GameRunner.hold(-4, 100);
            }
        }
        assertTrue("its boss fight goes on", game.gameState == 13 && game.enemies2[0].health < bossHealth);
    }
}
