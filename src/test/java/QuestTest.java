import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {

    @Test
    public void theTakenQuestBecomesActiveInItsSceneAndLeavingItReturnsToTown() throws Exception {
        GameEngine game = GameRunner.newGame();
        // A new game has quest 0 taken; its scene is stage 3 and it returns to town 41.
        assertEquals(2, game.questManager.questStates[0][1]);
        game.level = game.questManager.questTable[0][4] - 1;
        game.gameState = 2;
        assertTrue("the stage information shows", GameRunner.waitFor(44));
        GameRunner.press(-5);
        assertTrue("the quest is active once play begins", game.questActive);

        // Its reward chest lies a few steps to the right.
        GameRunner.hold(-4, 1200);
        assertTrue("the reward is in the bag", game.hasItem(game.questManager.questTable[0][6], 1, game.itemSlots));

        // Leaving the quest's scene ends the quest and goes back to the town.
        for (int i = 0; i < 30 && game.level == 2; i++) {
            GameRunner.hold(-3, 300);
        }
        assertEquals(game.questManager.questTable[0][1] - 1, game.level);
        assertEquals(2, game.questManager.questTable[0][0]);
        assertTrue(!game.questActive);
    }
}
