import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs the game's own frame loop, without a window, from the start to the main menu. */
public class GameFlowTest {
    private static void frames(int n) {
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    @Test
    public void startLoadsThePacksShowsTheTitleAndAKeyOpensTheMainMenu() {
        Phone.start();
        GameEngine.queueAction(0);
        frames(60);
        assertEquals(3, GameCanvas.screenId);
        assertTrue(GameCanvas.getString2(602) != null);
        assertTrue(GameCanvas.actors[0] != null);
        GameCanvas.press(5, true);
        GameCanvas.press(5, false);
        frames(5);
        assertEquals(2, GameCanvas.screenId);
        assertEquals(GameCanvas.mainMenu.length, GameCanvas.slotCount);
        GameCanvas.press(2, true);
        frames(1);
        assertEquals(1, GameCanvas.currentSlot);
    }
}
