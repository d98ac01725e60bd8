/*
 * Drives the SMS offers from the system menu with keys. Both tests share one lazily created game,
 * and openOffer reaches an offer from play or the system menu. The unpaid test uses the default
 * connection and expects the send to fail. The paid test swaps in PaidConnection by reflection,
 * then checks the granted gems and the flag saved in the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SmsTest {
    private static GameEngine game;

    /** The billing service answering paid: test code only, handed to SmsController below. */
    static class PaidConnection extends SmsConnection {
        private final Callback callback;

        PaidConnection(Callback callback) {
            super(callback);
            this.callback = callback;
        }

        /**
         * Ignores address and text and reports success at once, so the purchase completes inside
         * the fire press.
         */
        public void send(String address, String text, Object extra) {
            this.callback.handleSend(true);
        }
    }

    /** From play or the system menu: in-game menu -> system menu -> the SMS offer's button. */
    private static void openOffer(int offer) throws Exception {
        if (game == null) {
            game = GameRunner.newGame();
        }
        // State 13 is play: -7 opens the in-game menu, whose button valued 24 is the system menu.
        if (game.gameState == 13) {
            GameRunner.press(-7);
            choose(game.hud.menuUi, 24);
        }
        assertEquals("system menu", 24, game.gameState);
        // Each offer's button carries the value 100 + offer.
        choose(game.hud.currentUi, 100 + offer);
    }

    /** Moves the cursor down to the button of the value and selects it. */
    private static void choose(ItemList ui, int value) throws Exception {
        // The loop is bounded by buttonCount. If no button has the value, the cursor makes at most
        // one pass and fire selects whichever button is focused.
        for (int i = 0; i < ui.buttonCount() && focused(ui).value != value; i++) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
    }

    /**
     * Returns the first button whose focused flag is set.
     */
    private static Item focused(ItemList ui) {
        int i = 0;
        while (!ui.button(i).focused) {
            i++;
        }
        return ui.button(i);
    }

    @Test
    public void anUnpaidSmsGrantsNothingAndBackReturnsToTheSystemMenu() throws Exception {
        openOffer(1);
        assertEquals(35, game.gameState);
        assertEquals("获得20000铜币", game.hud.dialogUi.getItem("textbox0").text);
        int coins = game.coins;
        int counter = game.inventory.counter;
        // Cloned so the later comparison is not against the same array the purchase would change.
        byte[] flags = (byte[]) game.inventory.purchaseFlags.clone();
        GameRunner.press(-5);
        assertTrue(game.hud.dialogUi.getItem("textbox0").text.startsWith("短信发送失败"));
        assertEquals(coins, game.coins);
        assertEquals(counter, game.inventory.counter);
        assertArrayEquals(flags, game.inventory.purchaseFlags);
        GameRunner.press(-7);
        assertEquals(24, game.gameState);
    }

    @Test
    public void aPaidSmsGrantsTheGemsAndSavesTheFlagSoTheOfferIsGone() throws Exception {
        openOffer(4);
        Field field = SmsController.class.getDeclaredField("connection");
        field.setAccessible(true);
        Object unpaid = field.get(game.inventory);
        // The try/finally restores the default connection even if the press throws, so the other
        // test still sends unpaid.
        field.set(game.inventory, new PaidConnection(game.inventory));
        try {
            GameRunner.press(-5);
        } finally {
            field.set(game.inventory, unpaid);
        }
        // Sums the quantity column over occupied gem slots (first column > 0).
        int gems = 0;
        for (int i = 0; i < game.buffSlots.length; i++) {
            gems += game.buffSlots[i][0] > 0 ? game.buffSlots[i][2] : 0;
        }
        assertEquals("five gems", 5, gems);
        RecordStore store = RecordStore.openRecordStore("jian3Sms", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("saved flag", 1, saved[4]);
        GameRunner.press(-5);
        assertEquals(24, game.gameState);
        // Bought once, the gems are not offered again.
        choose(game.hud.currentUi, 104);
        assertEquals(24, game.gameState);
    }
}
