import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StatusMenuTest {

    private static void keys(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameRunner.press(key);
        }
    }

    @Test
    public void weaponsGemsAndItemsAreUsedFromTheMenuPages() throws Exception {
        GameEngine game = GameRunner.newGame();
        game.addItem(154, 1, game.itemSlots2);
        game.addItem(145, 1, game.buffSlots); // gem row 56: physical attack +10%
        game.addItem(0, game.itemCount, game.itemSlots); // heals 20% of max health
        int attack = game.maxValues[3];

        // The right soft key opens the menu; its second entry, the equipment page: put on the
        // second weapon (down, pick, put on).
        keys(-7, -2, -5);
        assertEquals(27, game.gameState);
        keys(-2, -5, -5);
        int armed = game.maxValues[3];
        assertEquals("the new weapon's attacks count", 15, game.attackValues[0]);
        keys(-7);
        assertEquals("the menu shows the stat", "" + armed, game.hud.menuUi.getItem("atk").text);

        // Gem page, the menu's last entry: socket the gem, then take it out.
        keys(-1, -5);
        assertEquals(45, game.gameState);
        keys(-5);
        assertEquals(armed + armed * 10 / 100, game.maxValues[3]);
        keys(-5);
        assertEquals(armed, game.maxValues[3]);

        // Back on the equipment page, the first weapon again: the stats are as before.
        keys(-7, -2, -5, -5, -5);
        assertEquals(attack, game.maxValues[3]);

        // Item page: the health item heals and is used up.
        keys(-7);
        game.player.health = 60;
        keys(-2, -2, -5);
        assertEquals(42, game.gameState);
        keys(-5);
        assertEquals(60 + game.maxValues[1] * 2 / 10, game.player.health);
        assertFalse(game.hasItem(0, 99, game.itemSlots));
    }
}
