import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs the game's own frame loop, without a window, from the start to the main menu. */
public class GameFlowTest {
    private static void frames(int n) {
        // Each step advances 50 ms, so 60 frames are 3 seconds of game time.
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    private static void tap(int key) {
        GameCanvas.press(key, true);
        frames(1);
        GameCanvas.press(key, false);
        // Four idle frames after the release put 250 ms between the starts of two taps.
        frames(4);
    }

    @Test
    public void startLoadsThePacksShowsTheTitleAndAKeyOpensTheMainMenu() {
        Phone.start();
        GameEngine.queueSetScreen(0);
        frames(60);
        assertEquals(3, GameCanvas.screenId);
        assertTrue(GameCanvas.getText(602) != null);
        assertTrue(GameCanvas.actors[0] != null);
        // The sound is off and not asked yet: the prompt comes first, "no" is one down.
        tap(5);
        assertEquals(68, GameCanvas.screenId);
        assertEquals(52, GameCanvas.dialogId);
        tap(2);
        tap(5);
        frames(20);
        assertEquals(3, GameCanvas.screenId);
        assertTrue(!GameCanvas.musicOn && !GameCanvas.effectsOn);
        tap(5);
        frames(3);
        assertEquals(2, GameCanvas.screenId);
        // Every main menu entry is one selectable slot.
        assertEquals(GameCanvas.mainMenu.length, GameCanvas.slotCount);
        // The key stays held and one frame moves the cursor from slot 0 to slot 1.
        GameCanvas.press(2, true);
        frames(1);
        assertEquals(1, GameCanvas.currentSlot);
    }
}
