import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamePlayTest {

    @Test
    public void newGameReachesPlayInStageOneWhereEnemiesAndTheHeroTakeDamage() throws Exception {
        GameEngine game = GameRunner.newGame();
        assertEquals("play in stage 1", 13, game.gameState);
        assertEquals(0, game.level);

        // Walk left towards the enemies; the nearest one shoots at the hero.
        int heroHealth = game.player.health;
        int startX = game.player.posX;
        for (int i = 0; i < 40 && game.player.health == heroHealth; i++) {
            GameRunner.hold(-3, 300);
        }
        assertTrue("the hero walked left", game.player.posX < startX);
        assertTrue("the hero took damage", game.player.health < heroHealth);

        // Walk up to the nearest living enemy on the left, then attack it until it dies.
        BattleActor nearest = null;
        for (int i = 0; i < game.enemyActors.length; i++) {
            BattleActor e = game.enemyActors[i];
            if (e.health > 0 && e.posX < game.player.posX
                    && (nearest == null || e.posX > nearest.posX)) {
                nearest = e;
            }
        }
        for (int i = 0; i < 60 && game.player.posX - nearest.posX > 30; i++) {
            GameRunner.hold(-3, 100);
        }
        int enemyHealth = nearest.health;
        int exp = game.expCurrent;
        for (int i = 0; i < 60 && nearest.health > 0; i++) {
            GameRunner.press(-5);
        }
        assertTrue("the enemy took damage", nearest.health < enemyHealth);
        assertTrue("the enemy died", nearest.health <= 0);
        assertTrue("the kill gave experience", game.expCurrent > exp);

        // With the menu holding play still: a 50% sword aura (剑气) blocks 10 of a 20 hit for 10
        // MP, and blocks nothing while the hero is invincible.
        GameRunner.press(-7);
        game.bonusValues[17] = 50;
        game.player.health = 60;
        game.player.stunTimer = 50;
        game.takeDamage(20);
        assertEquals(50, game.player.health);
        assertEquals(40, game.player.stunTimer);
        game.canSave = true;
        game.takeDamage(20);
        assertEquals(50, game.player.health);
        assertEquals(40, game.player.stunTimer);
    }
}
