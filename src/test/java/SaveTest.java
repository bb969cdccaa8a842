/*
 * Tests that the game's save buffer makes it through a close and reopen, through deletion, the
 * profile entry screens and the sound options. restart nulls the in-memory buffer and resets a few
 * fields, then reruns the loading screen, so every later assertion reads values that were loaded
 * back from the record store. The store is the in-memory one from Phone.start, which keeps records
 * across restarts, so each test stores its setup with syncSaveRecord before calling restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record "BC4": save and load, delete, the profile screens and the first run. */
public class SaveTest {
    /**
     * Each step advances the game clock by 50 ms, so 20 frames count as one second of game time.
     */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    /**
     * Held for one frame and released in the next, so both the press and the release reach the
     * game.
     */
    private static void key(int idx) {
        GameCanvas.press(idx, true);
        frames(1);
        GameCanvas.press(idx, false);
        frames(1);
    }

    /** The phone forgets the game's memory and starts it again; the loading screen reads the record. */
    private static void restart() {
        // With the buffer gone, the values the tests check after a restart can only come from the
        // saved record.
        GameCanvas.buffer = null;
        GameCanvas.playerName = "";
        GameCanvas.playTimeBase = 0;
        GameCanvas.gameStarted = 1;
        GameEngine.queueSetScreen(0);
        // Sixty frames give three seconds of game time, which is enough for the loading screen to
        // reach the title (3).
        frames(60);
    }

    @BeforeClass
    public static void start() {
        Phone.start();
        GameEngine.queueSetScreen(0);
        frames(60);
    }

    @Test
    public void aClosedGameStartsAgainWithItsNameCountersAndPlayTime() {
        // The name field at 782 holds six bytes; -1 fills the unused places after the three
        // letters, and the restart reads the name back as "ZOE".
        byte[] name = {'Z', 'O', 'E', -1, -1, -1};
        System.arraycopy(name, 0, GameCanvas.buffer, 782, 6);
        GameCanvas.buffer[801] |= 1;
        GameCanvas.writeIntLE(GameCanvas.buffer, 941, 12);
        GameCanvas.buffer[419] = 3;
        // Two hours in milliseconds; after the restart only a lower bound is checked, since play
        // time may have grown.
        GameCanvas.playTimeBase = 2 * 3600000L;
        // What GloftBRC4.destroyApp does.
        GameEngine.syncSaveRecord(true);
        restart();
        assertEquals(3, GameCanvas.screenId);
        assertEquals("ZOE", GameCanvas.playerName);
        assertEquals(12, GameCanvas.readIntLE(GameCanvas.buffer, 941));
        assertEquals(3, GameCanvas.buffer[419]);
        assertTrue(GameCanvas.playTimeBase >= 2 * 3600000L);
    }

    @Test
    public void deletingTheSaveClearsNameAndCountersButKeepsThePurchase() {
        GameCanvas.buffer[782] = 'A';
        GameCanvas.buffer[783] = -1;
        GameCanvas.buffer[801] |= 1;
        GameCanvas.buffer[418] = 4;
        GameCanvas.writeIntLE(GameCanvas.buffer, 941, 7);
        // Set as the purchase flag so the test can check that deletion keeps it, while byte 418
        // and the counter at 941 go back to 0.
        GameCanvas.buffer[1439] = 1;
        GameEngine.syncSaveRecord(true);
        ObjectPool.readPlayerName();
        // The options' last item asks in dialog 56; "yes" is one up from the default "no".
        GameEngine.queueFinishScreen(85);
        frames(2);
        // The last slot of screen 85 is the delete item, which opens dialog 56.
        GameCanvas.currentSlot = GameCanvas.slotCount - 1;
        key(5);
        frames(1);
        assertEquals(68, GameCanvas.screenId);
        assertEquals(56, GameCanvas.dialogId);
        key(1);
        key(5);
        frames(1);
        assertEquals(71, GameCanvas.screenId);
        assertEquals(994, GameCanvas.messageTextId);
        key(5);
        frames(2);
        assertEquals(97, GameCanvas.messageTextId);
        assertEquals("", GameCanvas.playerName);
        assertTrue(GameEngine.isFirstRun());
        restart();
        assertEquals("", GameCanvas.playerName);
        assertEquals(0, GameCanvas.readIntLE(GameCanvas.buffer, 941));
        assertEquals(0, GameCanvas.buffer[418]);
        assertEquals(1, GameCanvas.buffer[1439]);
    }

    @Test
    public void theProfileIsEnteredWithTheKeysAndSaved() {
        // Cleared so that the check against 1 at the end shows the profile flow set it.
        GameCanvas.buffer[1166] = 0;
        Display2.showMessage(967, false);
        frames(2);
        key(5);
        frames(2);
        assertEquals(60, GameCanvas.screenId);
        key(5);            // A
        key(4);
        key(5);            // B
        key(2);
        key(2);            // last row, column 1
        key(3);
        key(3);            // wraps onto the end button
        key(5);
        assertEquals(61, GameCanvas.screenId);
        key(4);
        key(5);
        assertEquals(62, GameCanvas.screenId);
        key(1);            // day 02
        key(3);            // the year, moving left
        key(2);            // 1979
        // Fire held for a few frames, as a thumb holds it: its release must not act on the menu.
        GameCanvas.press(5, true);
        frames(3);
        GameCanvas.press(5, false);
        frames(3);
        assertEquals(2, GameCanvas.screenId);
        // Name, sex and birth date each set one of the three low bits, so 7 means all of them were
        // entered.
        assertEquals(7, GameCanvas.buffer[801] & 7);
        assertEquals(1, GameCanvas.buffer[789]);
        assertEquals(1, GameCanvas.buffer[1166]);
        byte[] date = new byte[10];
        System.arraycopy(GameCanvas.buffer, 790, date, 0, 10);
        // The date is kept as digit values with 46, ASCII '.', between the parts, giving
        // 02.01.1979.
        assertEquals("[0, 2, 46, 0, 1, 46, 1, 9, 7, 9]", java.util.Arrays.toString(date));
        restart();
        assertEquals("AB", GameCanvas.playerName);
    }

    @Test
    public void theSoundChoicesOfTheOptionsSurviveARestart() {
        GameCanvas.musicOn = false;
        GameCanvas.effectsOn = true;
        GameEngine.queueFinishScreen(85);
        frames(2);
        key(5);            // music on
        key(2);
        key(5);            // effects off
        // Put back to the values from before the toggles, so the asserted values can only come
        // from the options having saved them.
        GameCanvas.musicOn = false;
        GameCanvas.effectsOn = true;
        restart();
        assertTrue(GameCanvas.musicOn);
        assertFalse(GameCanvas.effectsOn);
    }

    @Test
    public void aFreshPhoneIsAFirstRunUntilADayIsCounted() throws Exception {
        GameEngine.syncSaveRecord(true);
        RecordStore.deleteRecordStore("BC4");
        restart();
        assertTrue(GameEngine.isFirstRun());
        // The restart creates the deleted "BC4" store again with exactly one record.
        assertEquals(1, RecordStore.openRecordStore("BC4", false).getNumRecords());
        // A day count above 0 at byte 418 is what ends the first run once it has been saved and
        // loaded.
        GameCanvas.buffer[418] = 1;
        GameEngine.syncSaveRecord(true);
        restart();
        assertFalse(GameEngine.isFirstRun());
    }
}
