import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Statistics (90, 92), collection (91, 93) and the reward codes, driven through the game's keys. */
public class StatisticsTest {
    private static Image screen;

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.step(50);
            GameCanvas.graphics = screen.getGraphics();
            Display2.paintScreen();
        }
    }

    private static void tap(int key) {
        GameCanvas.press(key, true);
        frames(1);
        GameCanvas.press(key, false);
        frames(3);
    }

    /** Back at the main menu, with a fresh save; opens menu item id. */
    private static void openFromMainMenu(int id) {
        GameEngine.queueFinishScreen(2);
        frames(2);
        assertEquals(2, GameCanvas.screenId);
        int slot = 0;
        while ((GameCanvas.itemFlags[slot] & 0xFFFFFFF) != id) slot++;
        GameCanvas.currentSlot = slot;
        tap(5);
    }

    private static int[] pixels(int x, int y, int w, int h) {
        int[] p = new int[w * h];
        screen.getRGB(p, 0, w, x, y, w, h);
        return p;
    }

    @BeforeClass
    public static void start() {
        Phone.toTheMainMenu();
        screen = Image.createImage(128, 160);
        // Actor 30 plays its animation when grantAward awards a code.
        ObjectPool.loadResource(0, 30);
    }

    @Test
    public void statisticsShowTheHistoryRowsAndTheHubLeadsToEachTabAndBack() {
        GameCanvas.buffer = new byte[1800];
        // Three history rows of six category scores; row r, category c holds 100 * (r + 1) + c.
        GameCanvas.buffer[99] = 3;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 6; c++) GameCanvas.writeShort(GameCanvas.buffer, 3 + r * 12 + c * 2, (short) (100 * (r + 1) + c));
        GameCanvas.buffer[419] = 4;
        GameCanvas.activeTab = 0;
        openFromMainMenu(28);
        assertEquals(92, GameCanvas.screenId);
        // The overview bars are the newest row.
        assertEquals(305, GameEngine.getCategoryScore(5));
        assertEquals("4", GameCanvas.stringList[9]);
        // Up leaves the overview for category 0: its line graph of the three rows.
        tap(1);
        assertEquals(0, GameCanvas.selectedItem);
        assertEquals(GameCanvas.getText(834), GameCanvas.dialogText);
        assertArrayEquals(new int[] {100, 200, 300}, Display2.loadSlotValues(0));
        int[] graph = pixels(20, 0, 30, 60);
        GameCanvas.buffer[99] = 1;
        frames(1);
        assertFalse(java.util.Arrays.equals(graph, pixels(20, 0, 30, 60)));
        GameCanvas.buffer[99] = 3;

        tap(19);
        assertEquals(90, GameCanvas.screenId);
        assertEquals(GameCanvas.getText(833), GameCanvas.dialogText);
        tap(4);
        tap(4);
        assertEquals(2, GameCanvas.currentSlot);
        tap(5);
        assertEquals(92, GameCanvas.screenId);
        assertEquals(2, GameCanvas.activeTab);
        // The figures: five a page, right turns to the second and last page.
        tap(4);
        tap(4);
        assertEquals(1, GameCanvas.currentPage);
        tap(19);
        assertEquals(90, GameCanvas.screenId);
        tap(19);
        assertEquals(2, GameCanvas.screenId);
        assertEquals(0, GameCanvas.historyIndex);
        assertEquals(GameCanvas.mainMenu.length, GameCanvas.slotCount);
        assertEquals(null, GameCanvas.dialogText);
        assertEquals(0, GameCanvas.activeTab);
    }

    @Test
    public void statisticsAndCollectionOpenedAgainNumberTheirTextsAnew() {
        openFromMainMenu(28);
        int texts = GameCanvas.nextTextSlot;
        for (int i = 0; i < 10; i++) {
            openFromMainMenu(35);
            openFromMainMenu(28);
        }
        assertEquals(texts, GameCanvas.nextTextSlot);
    }

    @Test
    public void theCollectionShowsARewardOnceItIsEarned() {
        GameCanvas.buffer = new byte[1800];
        GameCanvas.activeTab = 0;
        openFromMainMenu(35);
        assertEquals(93, GameCanvas.screenId);
        assertEquals("0/5", ObjectPool.getProgressText());
        frames(1);
        int[] locked = pixels(0, 66, 128, 14);
        // Reward 4 of /7 asks for a 6-hour test played (condition 11); rewards 1-3 only count on screen 64.
        GameCanvas.buffer[1164] = 1;
        GameCanvas.buffer[418] = 3;
        assertTrue(ObjectPool.tryPhaseAward());
        assertTrue(GameEngine.isCodeUnlocked(4));
        assertFalse(GameEngine.isCodeUnlocked(1));
        assertFalse(ObjectPool.tryPhaseAward());
        frames(1);
        assertEquals("1/5", ObjectPool.getProgressText());
        assertFalse(java.util.Arrays.equals(locked, pixels(0, 66, 128, 14)));
        // The hub and back.
        tap(19);
        assertEquals(91, GameCanvas.screenId);
        tap(5);
        assertEquals(93, GameCanvas.screenId);
        tap(19);
        tap(19);
        assertEquals(2, GameCanvas.screenId);
    }

    @Test
    public void theDayTestTriggerAwardsItsCodeOnceAndNamesIt() {
        GameCanvas.buffer = new byte[1800];
        GameCanvas.buffer[418] = 2;
        // Condition 12 holds only on screens 64 and 74; rewards 1 and 2 ask for day tests 1 and 2.
        assertFalse(GameEngine.tryTriggerEvent(12));
        int screen = GameCanvas.screenId;
        GameCanvas.screenId = 64;
        try {
            assertTrue(GameEngine.tryTriggerEvent(12));
            // handleEventInput then shows text 654 + awardCode.
            assertEquals(1, GameCanvas.awardCode);
            assertEquals(1, GameCanvas.readShort(GameCanvas.buffer, 622));
            assertTrue(GameEngine.tryTriggerEvent(12));
            assertEquals(2, GameCanvas.awardCode);
            assertFalse(GameEngine.tryTriggerEvent(12));
            assertEquals("2/5", ObjectPool.getProgressText());
        } finally {
            GameCanvas.screenId = screen;
        }
    }

    @Test
    public void starRanksAreReachedUpToTheHighestStarAndDoNotCountAsRewards() {
        GameCanvas.buffer = new byte[1800];
        GameCanvas.writeShort(GameCanvas.buffer, 622, (short) 2003);
        assertTrue(GameCanvas.isRewardUnlocked(2));
        assertFalse(GameCanvas.isRewardUnlocked(3));
        assertEquals("0/5", ObjectPool.getProgressText());
        assertEquals("0/22", GameEngine.getCollectionProgress());
    }
}
