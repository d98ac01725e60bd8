import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    @Test
    public void defeatingStageSevensBossOpensTheWayToItsStoryScene() throws Exception {
        GameEngine game = GameRunner.newGame();
        // Stage 7 (level 6), the first boss stage, loaded as a stage exit loads a level.
        game.level = 6;
        game.gameState = 2;
        for (int i = 0; i < 200 && game.gameState != 13; i++) {
            if (game.gameState == 44) {
                GameRunner.press(-5);
            }
            Thread.sleep(50);
        }
        assertEquals(13, game.gameState);
        assertTrue("a boss stage", game.bossStage);
        BattleActor boss = game.enemyActors[game.enemyActors.length - 1];
        int bossHealth = boss.health;
        // The hero's health is kept up, so the fight ends with the boss and not with the hero.
        for (int i = 0; i < 600 && boss.health > 0; i++) {
            game.player.health = game.maxValues[1];
            int dx = boss.posX - game.player.posX;
            if (dx > 24) {
                GameRunner.hold(-4, 100);
            } else if (dx < -24) {
                GameRunner.hold(-3, 100);
            } else {
                GameRunner.press(-5);
            }
        }
        assertTrue("the boss took damage", boss.health < bossHealth);
        assertTrue("the boss died (boss " + boss.posX + "," + boss.posY + " hp " + boss.health + " action " + boss.action + ", hero " + game.player.posX + "," + game.player.posY + ", state " + game.gameState + ")", boss.health <= 0);
        // With the boss dead the stage's exit leads on, here to its story scene.
        for (int i = 0; i < 60 && game.level == 6; i++) {
            GameRunner.hold(-4, 300);
        }
        assertEquals("the story scene after stage 7", 73, game.level);
    }
}
