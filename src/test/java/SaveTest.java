import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aGameSavedAtTheSavePromptContinuesFromTheTitleAsItWas() throws Exception {
        GameEngine game = GameRunner.newGame();
        game.level = 5;
        game.gameState = 2;
        for (int i = 0; i < 80 && game.gameState != 13; i++) {
            GameRunner.press(-5);
        }
        game.coins = 4321;
        game.addItem(160, 1, game.itemSlots2);

        // An achievement's notice leads to the save prompt; yes saves.
        game.unlockAchievement(0);
        for (int i = 0; i < 20 && !"\u662f\u5426\u5b58\u6863".equals(game.levelName); i++) {
            Thread.sleep(200);
            GameRunner.press(-6);
        }
        Thread.sleep(300);
        GameRunner.press(-6);
        int points = game.points;

        // Back on the title with a clean game in memory, the save flag read as at start-up;
        // only the test pays the activation.
        game.beginTitleLoad(1, 2);
        // The achievement's points are a new best: its upload is offered first.
        GameRunner.waitFor(47);
        GameRunner.press(-7);
        GameRunner.waitFor(4);
        game.saveStorage.newGame(0);
        game.saveStorage.loadSaveFlag();
        game.inventory.purchaseFlags[0] = 1;
        if (game.flags[1] != 1) {
            GameRunner.press(-2);
        }
        assertEquals("continue is offered", 1, game.flags[1]);
        GameRunner.press(-5);
        for (int i = 0; i < 80 && game.gameState != 13; i++) {
            GameRunner.press(-5);
        }
        assertEquals(13, game.gameState);
        assertEquals(5, game.level);
        assertEquals(4321, game.coins);
        assertEquals(160, game.itemSlots2[1][1]);
        assertEquals("the weapon entry read back", 1, game.equipment[game.itemSlots2[1][3]].status);
        assertEquals("the record read to its end", points, game.points);
    }
}
