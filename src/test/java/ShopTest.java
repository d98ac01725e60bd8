import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    private static GameEngine game;

    /** Loads a level as a stage exit does and returns once play has begun. */
    private static GameEngine play(int level) throws InterruptedException {
        if (game == null) {
            game = GameRunner.newGame();
        }
        game.level = level;
        game.gameState = 2;
        for (int i = 0; i < 200 && game.gameState != 13; i++) {
            if (game.gameState == 44) {
                GameRunner.press(-5);
            }
            Thread.sleep(50);
        }
        assertEquals(13, game.gameState);
        return game;
    }

    private static int count(int[][] bag, int id) {
        int n = 0;
        for (int i = 0; i < 20; i++) {
            n += bag[i][0] > 0 && bag[i][1] == id ? bag[i][2] : 0;
        }
        return n;
    }

    /** How many entries of the list shown end in text. */
    private static int shown(String text) {
        int n = 0;
        for (int r = 0; game.hud.currentUi.getItem("row" + r) != null; r++) {
            n += game.hud.currentUi.getItem("row" + r).text.endsWith(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aTownsmansShopRefusesBuysWithoutCoinsOrRoomThenBuysAndSellsASpareWeaponNotTheWornOne() throws Exception {
        play(40);
        // A spare of the weapon worn.
        game.addItem(153, 1, game.itemSlots2);
        // Walk up to the first townsman and talk to him; his greeting ends in his shop.
        for (int i = 0; i < 60 && !game.npcInRange; i++) {
            GameRunner.hold(-4, 100);
        }
        GameRunner.press(-5);
        for (int i = 0; i < 60 && game.gameState != 33; i++) {
            if (game.talkOpen && game.flags[44] == 0) {
                GameRunner.press(-5);
            }
            Thread.sleep(100);
        }
        assertEquals("the shop", 33, game.gameState);
        GameRunner.press(-5);
        assertEquals("buy items", 28, game.gameState);
        GameRunner.press(-5);
        assertEquals("quantity and price", 40, game.gameState);
        int id = game.hud.buyItemId;
        game.coins = 0;
        GameRunner.press(-5);
        assertEquals("refused, back on the list", 28, game.gameState);
        assertEquals("\u94dc\u5e01\u4e0d\u8db3", game.actionLabels[0]);
        assertEquals(0, count(game.itemSlots, id));

        // A full bag takes nothing and costs nothing.
        game.coins = 1000;
        for (int i = 0; i < 20; i++) {
            game.itemSlots[i] = new int[] {1, 5, 99, i};
        }
        GameRunner.press(-5);
        GameRunner.press(-5);
        assertEquals("\u9053\u5177\u5305\u88f9\u5df2\u6ee1", game.actionLabels[0]);
        assertEquals(1000, game.coins);
        assertEquals(0, count(game.itemSlots, id));
        for (int i = 0; i < 20; i++) {
            game.itemSlots[i] = new int[4];
        }

        GameRunner.press(-5);
        GameRunner.press(-4);
        GameRunner.press(-5);
        assertEquals("two bought", 1000 - 2 * game.hud.prices[id], game.coins);
        assertEquals(2, count(game.itemSlots, id));

        // Back to the shop: the items, gems and the spare weapon are offered, not the weapon worn;
        // the spare, the last entry, sells for a tenth of its price.
        GameRunner.press(-7);
        GameRunner.press(-1);
        GameRunner.press(-5);
        assertEquals("sell", 30, game.gameState);
        String weapon = " " + game.hud.prices[153] / 10;
        assertEquals(1, shown(weapon));
        for (int i = 0; i < 5; i++) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
        GameRunner.press(-5);
        assertEquals(2, count(game.itemSlots, id));
        assertEquals("the worn one kept", 1, count(game.itemSlots2, 153));
        assertEquals(0, shown(weapon));
        assertEquals(1000 - 2 * game.hud.prices[id] + game.hud.prices[153] / 10, game.coins);
    }

    @Test
    public void theHundredthKillOfAKindUnlocksItsAchievementWithNoticeRewardAndListEntry() throws Exception {
        // Stage 2's enemies are of kinds 0, 2 and 4, whose kills all count for achievement 19.
        play(1);
        game.achievementProgress[19] = 99;
        int kills = game.achievementProgress[9];
        int points = game.points;
        int reward = 14 + 88;
        int gems = count(game.buffSlots, reward);
        BattleActor enemy = null;
        for (int i = 0; i < game.enemyActors.length; i++) {
            BattleActor e = game.enemyActors[i];
            if (e.health > 0 && (enemy == null || Math.abs(e.posX - game.player.posX) < Math.abs(enemy.posX - game.player.posX))) {
                enemy = e;
            }
        }
        for (int i = 0; i < 300 && enemy.health > 0; i++) {
            game.player.health = game.maxValues[1];
            int dx = enemy.posX - game.player.posX;
            GameRunner.hold(dx > 24 ? -4 : dx < -24 ? -3 : -5, 80);
        }
        assertEquals("every kill is counted", kills + 1, game.achievementProgress[9]);
        assertEquals(100, game.achievementProgress[19]);
        assertTrue("the notice shows and waits for a key", game.popupVisible && game.dialogOpen);
        assertEquals(game.achievementTexts[0][19] + game.hud.achievementSuffix, game.actionLabels[1]);
        assertEquals(gems + 1, count(game.buffSlots, reward));
        assertEquals(points + 100, game.points);

        // 5 closes the notice and asks to save, -7 declines; the menu's achievements page lists them.
        GameRunner.press(-5);
        GameRunner.press(-7);
        GameRunner.press(-7);
        assertEquals("in-game menu", 26, game.gameState);
        for (int i = 0; i < 5; i++) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
        assertEquals("achievements page", 39, game.gameState);
        Thread.sleep(200);
        assertEquals(game.achievementTexts[0][0], game.hud.currentUi.getItem("row0").text);
    }
}
