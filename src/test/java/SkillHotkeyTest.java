import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillHotkeyTest {

    private static void keys(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameRunner.press(key);
        }
    }

    /** Presses 7 with full MP, returns the MP spent, and waits for the skill to end. */
    private static int castWithKey7(GameEngine game) throws InterruptedException {
        game.player.stunTimer = game.maxValues[2];
        int mp = game.player.stunTimer;
        keys(55);
        int spent = mp - game.player.stunTimer;
        for (int i = 0; i < 100 && game.player.action >= 22; i++) {
            Thread.sleep(50);
        }
        return spent;
    }

    @Test
    public void aSkillSetOnKeySevenCastsAndPlayGoesOnAndASkillBookRankIsLearnedOnTheSkillsPage() throws Exception {
        GameEngine game = GameRunner.newGame();
        // Its book (id 49) teaches 枪法 (skill slot 2) when the hero steps on it, even in the tick
        // a gem is refused by the full gem bag; learning it casts it once.
        for (int i = 0; i < game.buffSlots.length; i++) {
            game.addItem(145, 1, game.buffSlots);
        }
        int[] book = {49, game.player.left, game.player.bottom, 1, 0, 0, 0, 0, 0, 0, 0, 1};
        game.entities[0] = new int[] {145, game.player.left, game.player.bottom, 1, 0, 0, 0, 0, 0, 0, 0, 1};
        game.entities[1] = book;
        for (int i = 0; i < 20 && book[6] == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("the book is taken", book[6] != 0);
        for (int i = 0; i < 100 && game.player.action != 0; i++) {
            Thread.sleep(50);
        }

        // F2, the hotkey page (second entry from the end): 枪法 is the one skill offered (the
        // passive tracks 剑气 and 心法 are not); fire sets it on key 7.
        keys(-7, -1, -1, -5);
        assertEquals(41, game.gameState);
        assertEquals("\u67aa\u6cd5", game.hud.currentUi.getItem("row0").text);
        assertEquals("", game.hud.currentUi.getItem("row1").text);
        keys(-5);
        assertEquals(2, game.hud.key7Skill);
        keys(-7, -7);
        assertEquals(13, game.gameState);

        // Key 7 casts it again over the first cast's effects, for 15 MP at level 1.
        assertEquals(15, castWithKey7(game));
        assertTrue("the skill ended", game.player.action < 22);
        int x = game.player.posX;
        GameRunner.hold(-3, 400);
        assertTrue("the hero moves afterwards", game.player.posX < x);
        GameRunner.hold(-5, 200);
        assertTrue("the hero attacks afterwards", game.player.action >= 15 && game.player.action < 22);

        // A skill book opens rank 2; on the skills page (fourth entry) fire on 枪法 learns it.
        game.upgradeSkill(50, 0);
        keys(-7, -2, -2, -2, -5);
        assertEquals(34, game.gameState);
        keys(-2, -2, -5);
        assertEquals(2, game.itemTable[2][4]);
        Thread.sleep(200);
        assertEquals("\u67aa\u6cd5 2\u7ea7", game.hud.currentUi.getItem("row2").text);
        keys(-7, -7);
        // Level 2 costs 15 + 20 MP.
        assertEquals(35, castWithKey7(game));
    }
}
