import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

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
        assertEquals(1, game.scriptController.stage);
        // The hero lands on the new stage's floor instead of falling through it.
        Thread.sleep(1500);
        assertTrue(game.player.posY < game.mapRows * game.tileSize);
        assertTrue(!game.isAirborne);

        // Its story stops for a talk, which the fire key pages through; then the story goes on.
        for (int i = 0; i < 200 && !game.talkOpen; i++) {
            Thread.sleep(50);
        }
        assertTrue("a talk opens", game.talkOpen);
        int step = game.scriptController.stateSlots[0];
        for (int i = 0; i < 30 && game.talkOpen; i++) {
            GameRunner.press(-5);
        }
        assertTrue("the talk closes", !game.talkOpen);
        for (int i = 0; i < 100 && game.scriptController.stateSlots[0] <= step; i++) {
            Thread.sleep(50);
        }
        assertTrue("the story moved on", game.scriptController.stateSlots[0] > step);

        // Paging its talks with 5 and, when it hands play over, fighting the nearest enemy, the
        // story runs through scene 71 (whose enemy's time stop ends) into scene 72's fight.
        play(game, () -> game.level == 71 && game.gameState == 13 && game.scriptController.stateSlots[0] == 23, 3000);
        assertEquals("scene 72 follows scene 71", 71, game.level);
        assertEquals(13, game.gameState);
        int bossHealth = game.enemyActors[0].health;
        play(game, () -> false, 40);
        assertTrue("its boss fight goes on", game.gameState == 13 && game.enemyActors[0].health < bossHealth);

        // The script gives this boss 100000 health, some 13 minutes of play here; the test leaves
        // it a few hits. Its fall leads the story on to stage 2, whose hero lands on the ledge at
        // its right end, and stage 2's exit on the left leads to scene 73 and its story.
        game.enemyActors[0].health = 100;
        play(game, () -> game.level == 1 && game.gameState == 13, 1000);
        assertEquals("stage 2 follows scene 72", 1, game.level);
        Thread.sleep(1500);
        assertEquals(9 * game.tileSize, game.player.posY);
        assertTrue(game.player.posX > 140 * game.tileSize);
        play(game, () -> game.level == 72 && game.gameState == 3, 2000);
        assertEquals("scene 73 follows stage 2", 72, game.level);
        assertEquals(4, game.scriptController.stage);
    }

    /**
     * Pages talks and the stage card with 5, fights the nearest enemy and, on stage 2, walks left
     * to its exit, until done holds or after the given number of moves.
     */
    private static void play(GameEngine game, BooleanSupplier done, int moves) throws InterruptedException {
        for (int i = 0; i < moves && !done.getAsBoolean(); i++) {
            BattleActor near = null;
            for (int j = 0; game.gameState == 13 && j < game.enemyActors.length; j++) {
                BattleActor e = game.enemyActors[j];
                if (e.health > 0 && e.state != 11 && e.state != 1000
                        && Math.abs(e.posY - game.player.posY) < 100
                        && (near == null || Math.abs(e.posX - game.player.posX) < Math.abs(near.posX - game.player.posX))) {
                    near = e;
                }
            }
            if (near != null && game.level == 1 && Math.abs(near.posX - game.player.posX) > 300) {
                near = null;
            }
            if (game.talkOpen || game.gameState == 44 || near != null && Math.abs(near.posX - game.player.posX) <= 24) {
                GameRunner.press(-5);
            } else if (near != null) {
                GameRunner.hold(near.posX > game.player.posX ? -4 : -3, 100);
            } else if (game.level == 1 && game.gameState == 13) {
                GameRunner.hold(-3, 300);
            } else {
                Thread.sleep(50);
            }
        }
    }
}
