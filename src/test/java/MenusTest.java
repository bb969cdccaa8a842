/*
 * Drives the menus through the same frame loop the phone uses, one test per menu path: each test
 * starts on the main menu (screen 2), moves the list cursor with key 2, selects with key 5, goes
 * back with key 19, and checks the screen id, the slot count and the focused item's text id. A
 * static flag makes the phone start-up and the off-screen graphics happen once for the whole
 * class, and the per-test set-up resets the purchase flag and pending action and finishes back to
 * screen 2. Game screens are faked by pushing screen 14 so the pause menu (key 18) can open over
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu, options and sound, the pause menu, help and lists, about, dialogs and exit. */
public class MenusTest {
    /** Frames as the loop runs them: each step, then the paint of the screen. */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.step(50);
            // Painting is skipped while no graphics context exists, so only the update runs in
            // that case.
            if (GameCanvas.graphics != null) Display2.paintScreen();
        }
    }

    private static void tap(int key) {
        GameCanvas.press(key, true);
        frames(1);
        GameCanvas.press(key, false);
        // The two frames after the release let any screen change asked for on the press or the
        // release be carried out before the caller asserts.
        frames(2);
    }

    private static int item() {
        // The mask keeps the low 28 bits and drops the top four flag bits, leaving the text id:
        // flags 0x10000026 give 38.
        return GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF;
    }

    /** Moves the list cursor down to the item with text id. */
    private static void focus(int id) {
        // At most 20 moves, so a missing id ends in a failed assert instead of an endless loop.
        for (int i = 0; i < 20 && item() != id; i++) tap(2);
        assertEquals(id, item());
    }

    /**
     * Static because JUnit makes a new instance for every test, while the phone and graphics must
     * be set up only once.
     */
    private static boolean loaded;

    @Before
    public void toTheMainMenu() {
        if (!loaded) {
            Phone.toTheMainMenu();
            GameCanvas.graphics = javax.microedition.lcdui.Image.createImage(128, 160).getGraphics();
            loaded = true;
        }
        // Every test starts unpaid, with no pending action, on a freshly finished screen 2.
        Store.paid = false;
        GameCanvas.pendingAction = 0;
        GameEngine.queueFinishScreen(2);
        frames(2);
        assertEquals(2, GameCanvas.screenId);
    }

    @Test
    public void aMenuItemLeadsToItsScreenAndBackBuildsTheMenuAgain() {
        focus(38);
        tap(5);
        assertEquals(89, GameCanvas.screenId);
        // The language is removed: there is one.
        assertEquals(GameCanvas.moreMenu.length - 1, GameCanvas.slotCount);
        // Back rebuilds the full main menu and leaves the cursor on the item that was opened.
        tap(19);
        assertEquals(2, GameCanvas.screenId);
        assertEquals(GameCanvas.mainMenu.length, GameCanvas.slotCount);
        assertEquals(38, item());
    }

    @Test
    public void exitAsksFirstAndYesSavesAndEnds() {
        focus(40);
        tap(5);
        assertEquals(68, GameCanvas.screenId);
        assertEquals(50, GameCanvas.dialogId);
        // "No" is the default choice, and it returns to the menu.
        assertEquals(1, GameCanvas.dialogChoice);
        tap(5);
        assertEquals(2, GameCanvas.screenId);
        assertEquals(0, GameCanvas.pendingAction);
        // Opening the dialog again, key 1 moves the choice to yes (0), and confirming sets
        // pendingAction to -1.
        tap(5);
        tap(1);
        assertEquals(0, GameCanvas.dialogChoice);
        tap(5);
        assertEquals(-1, GameCanvas.pendingAction);
    }

    @Test
    public void purchaseIsGrantedOnlyWhenTheStoreSaysPaid() {
        focus(36);
        tap(5);
        // While the store is unpaid the selection stays on screen 2 and the flag in buffer[1439]
        // stays 0.
        assertEquals(2, GameCanvas.screenId);
        assertEquals(0, GameCanvas.buffer[1439]);
        Store.paid = true;
        tap(5);
        assertEquals(76, GameCanvas.screenId);
        assertEquals(1, GameCanvas.buffer[1439]);
        // Screen 76 waits for the store to report the purchase owned, then returns to the menu.
        frames(2);
        assertEquals(2, GameCanvas.screenId);
    }

    @Test
    public void optionsToggleTheFlagsAndAskTheSoundForClips() {
        // Both flags start off so that the first toggle of each turns it on.
        GameCanvas.musicOn = GameCanvas.effectsOn = false;
        focus(38);
        tap(5);
        focus(202);
        tap(5);
        assertEquals(85, GameCanvas.screenId);
        assertEquals(4, GameCanvas.slotCount);
        assertEquals(201, item());
        tap(5);
        assertTrue(GameCanvas.musicOn);
        // Turning music on records a clip request of type 3 with clip 4; turning it off records
        // type 4.
        assertEquals(3, Animation.lastType);
        assertEquals(4, Animation.lastClip);
        tap(5);
        assertFalse(GameCanvas.musicOn);
        assertEquals(4, Animation.lastType);
        tap(2);
        assertEquals(917, item());
        tap(5);
        assertTrue(GameCanvas.effectsOn);
        assertEquals(3, Animation.lastType);
        assertEquals(25, Animation.lastClip);
        // "No" in the profile's dialog brings back the options' own list, and it works.
        focus(415);
        tap(5);
        assertEquals(68, GameCanvas.screenId);
        tap(5);
        assertEquals(85, GameCanvas.screenId);
        assertEquals(4, GameCanvas.slotCount);
        assertEquals(415, item());
        tap(5);
        assertEquals(68, GameCanvas.screenId);
        tap(5);
        tap(19);
        assertEquals(89, GameCanvas.screenId);
    }

    @Test
    public void thePauseMenuOpensOverAGameAndReturnsToIt() {
        // Screen 14 stands for a game: a game screen id with no set-up of its own.
        GameCanvas.gameMode = 0;
        // With gameMode 0 the pause menu keeps every entry.
        GameEngine.queuePushScreen(14);
        frames(1);
        // The game's pause handler shows the pause soft key.
        GameEngine.setSoftKeys(25, -1);
        tap(18);
        assertEquals(11, GameCanvas.screenId);
        // The game sits just below the pause menu in the history, so leaving the pause menu
        // returns to it.
        assertEquals(14, GameCanvas.screenHistory[GameCanvas.historyIndex - 1]);
        assertEquals(GameCanvas.menuEntries.length, GameCanvas.slotCount);
        focus(202);
        tap(5);
        assertEquals(85, GameCanvas.screenId);
        tap(19);
        assertEquals(11, GameCanvas.screenId);
        assertEquals(202, item());
        focus(29);
        tap(5);
        assertEquals(14, GameCanvas.screenId);
        // Returning from the pause menu to the game sets needsReset.
        assertTrue(GameCanvas.needsReset);
    }

    @Test
    public void inATestThePauseMenuHasNoChangeOfGameAndQuitEndsTheGame() {
        // With gameMode 4 the pause menu has one slot fewer, and no slot holds item 30.
        GameCanvas.gameMode = 4;
        GameEngine.queuePushScreen(14);
        frames(1);
        GameEngine.setSoftKeys(25, -1);
        // Here the pause menu appears after a redraw request and two frames, without key 18.
        GameCanvas.requestRedraw();
        frames(2);
        assertEquals(11, GameCanvas.screenId);
        assertEquals(GameCanvas.menuEntries.length - 1, GameCanvas.slotCount);
        for (int i = 0; i < GameCanvas.slotCount; i++) assertTrue((GameCanvas.itemFlags[i] & 0xFFFFFFF) != 30);
        focus(39);
        tap(5);
        assertEquals(68, GameCanvas.screenId);
        assertEquals(49, GameCanvas.dialogId);
        // Key 1 picks yes in dialog 49; confirming ends on screen 0 with an empty history.
        tap(1);
        tap(5);
        frames(1);
        assertEquals(0, GameCanvas.screenId);
        assertEquals(0, GameCanvas.historyIndex);
    }

    @Test
    public void helpFromThePauseMenuShowsTheGameBeingPlayed() {
        // levelGroup 5 and currentPhase 7 make help open on entry 7, shown as page 19 of 31.
        GameCanvas.levelGroup = 5;
        GameCanvas.currentPhase = 7;
        GameCanvas.gameMode = 0;
        GameEngine.queuePushScreen(14);
        frames(1);
        GameEngine.setSoftKeys(25, -1);
        tap(18);
        focus(34);
        tap(5);
        assertEquals(58, GameCanvas.screenId);
        assertEquals(7, GameCanvas.selectedValue);
        assertEquals("19/31", GameEngine.getPageFraction());
        // Over a game the entry stays on that game.
        tap(4);
        assertEquals(7, GameCanvas.selectedValue);
        tap(19);
        assertEquals(11, GameCanvas.screenId);
    }

    @Test
    public void theListOf89OpensTheRankingAndThePagedText() {
        // Ranked from highest score: 700 at index 3 first, 500 at index 1 second, and 0 at index 4
        // last.
        GameCanvas.categoryScores = new int[] {10, 500, 30, 700, 0, 20};
        focus(38);
        tap(5);
        focus(841);
        tap(5);
        assertEquals(88, GameCanvas.screenId);
        assertEquals(3, GameCanvas.rankOrder[0]);
        assertEquals(1, GameCanvas.rankOrder[1]);
        assertEquals(4, GameCanvas.rankOrder[5]);
        tap(19);
        focus(843);
        tap(5);
        assertEquals(86, GameCanvas.screenId);
        // The paged text fits on a single page, and fire leaves it for screen 89.
        assertEquals("1/1", GameEngine.getPageFraction());
        tap(5);
        assertEquals(89, GameCanvas.screenId);
    }

    @Test
    public void aboutShowsTheVersionInPagesOfSixLines() {
        // The version comes from the descriptor, through the emulator.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getAppProperty") && "MIDlet-Version".equals(args[0]) ? "1.0.0" : null));
        // The about screen reads the version through this midlet, and the text joins "#842 " with
        // the version the proxy returns.
        GameCanvas.midlet = new GloftBRC4();
        focus(38);
        tap(5);
        focus(988);
        tap(5);
        assertEquals(75, GameCanvas.screenId);
        assertEquals("#842 1.0.0", GameCanvas.aboutText);
        assertEquals(1, GameCanvas.pageCount);
        tap(19);
        assertEquals(89, GameCanvas.screenId);
    }

    @Test
    public void aTutorialTipOpensAMessageBoxThatFireCloses() {
        // A busy state with tutorialStep 0 opens the message screen with text 361; fire closes it,
        // returns to screen 2 and moves the step to 1.
        GameCanvas.setBusy();
        GameCanvas.tutorialStep = 0;
        frames(2);
        assertEquals(Display2.MESSAGE_SCREEN, GameCanvas.screenId);
        assertEquals(361, GameCanvas.messageTextId);
        tap(5);
        frames(2);
        assertEquals(2, GameCanvas.screenId);
        assertEquals(1, GameCanvas.tutorialStep);
    }
}
