import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rewards a game earns: given on the results screens, revealed there and kept in the save's codes. */
public class RewardsTest {
    /**
     * A 128×160 image that the painted frames draw into, for the pixel checks.
     */
    private static Image screen;

    private static void frames(int n) {
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    /** Frames, each painted. */
    private static void shown(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.step(50);
            // The graphics are taken again each frame before paintScreen draws into the image.
            GameCanvas.graphics = screen.getGraphics();
            Display2.paintScreen();
        }
    }

    private static void tap(int key) {
        GameCanvas.press(key, true);
        frames(1);
        GameCanvas.press(key, false);
        frames(2);
    }

    private static void waitFor(int id) {
        for (int i = 0; i < 200 && GameCanvas.screenId != id; i++) frames(1);
        assertEquals(id, GameCanvas.screenId);
    }

    /** From the main menu, menu item id. */
    private static void openFromMainMenu(int id) {
        GameEngine.queueFinishScreen(2);
        waitFor(2);
        while ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) != id) tap(2);
        tap(5);
    }

    private static int[] pixels(int x, int y, int w, int h) {
        int[] p = new int[w * h];
        // Reads the w×h block at x, y row by row, with a scanline length of w.
        screen.getRGB(p, 0, w, x, y, w, h);
        return p;
    }

    private static boolean awardBoxShown() {
        // The box counts as shown when the pixel at (14, 8) has this opaque colour.
        return pixels(14, 8, 1, 1)[0] == 0xFFFFE000;
    }

    /** Practice, group 1, its first stage, middle difficulty: one right answer, then time up (10). */
    private static void playGroup1WithOneHit() {
        openFromMainMenu(72);
        waitFor(5);
        tap(4);
        tap(5);
        waitFor(87);
        tap(4);
        tap(5);
        PlayFlowTest.playOneHitThenTimeUp();
    }

    @BeforeClass
    public static void start() {
        Phone.toTheMainMenu();
        screen = Image.createImage(128, 160);
        // The games' header (actor 42), which nothing loads for a practice game yet: painting
        // screen 66 or a game under 10 would fail without it.
        ObjectPool.loadResource(0, 42);
    }

    @Test
    public void aPracticeGameEarnsItsRewardsOnTheResultsScreenAndTheCollectionShowsThem() {
        // Collection row 4 (reward 4 of /7) while locked.
        GameCanvas.activeTab = 0;
        openFromMainMenu(35);
        waitFor(93);
        shown(1);
        // The 128×14 strip from y 66 is row 4. It is compared after play to see that it changed
        // once the reward was given.
        int[] locked = pixels(0, 66, 128, 14);
        // Reward 4 asks for one 6-hour test played (byte 1164).
        GameCanvas.buffer[1164] = 1;
        playGroup1WithOneHit();
        assertFalse(GameCanvas.awardShowing);
        // Fire gives reward 4 (tryPhaseAward) and reveals it; the box shows once the reveal is done.
        tap(5);
        assertEquals(10, GameCanvas.screenId);
        // Given reward codes are kept as shorts from byte 622, two bytes apart: 622, then 624,
        // with 626 still 0 afterwards.
        assertEquals(4, GameCanvas.readShort(GameCanvas.buffer, 622));
        shown(15);
        assertTrue(awardBoxShown());
        // Then the seventh group's first stage, open as the first stage of all six groups is
        // (checkAchievement, code 3025).
        tap(5);
        shown(15);
        assertEquals(3025, GameCanvas.readShort(GameCanvas.buffer, 624));
        // Byte 608 is the seventh group's first stage: 578 + 6 * 5.
        assertEquals(2, GameCanvas.buffer[608]);
        tap(5);
        waitFor(87);
        assertEquals(0, GameCanvas.readShort(GameCanvas.buffer, 626));
        shown(1);
        assertFalse(awardBoxShown());
        GameCanvas.activeTab = 0;
        openFromMainMenu(35);
        waitFor(93);
        shown(1);
        assertEquals("1/5", ObjectPool.getProgressText());
        assertFalse(Arrays.equals(locked, pixels(0, 66, 128, 14)));
    }

    @Test
    public void aGamePlayedToItsEndIsCountedAndItsMedalIsTheTenthCard() {
        // A copy, put back at the end so the nine cards do not reach later tests.
        byte[] save = GameCanvas.buffer.clone();
        // Nine cards already: three games at all three difficulties.
        for (int i = 0; i < 9; i++) GameCanvas.buffer[421 + 30 + i] = 1;
        int played = GameCanvas.buffer[419];
        // Group 1's first stage is pair 4, after group 0's four.
        playGroup1WithOneHit();
        // Each pair has a little-endian int play count from byte 949, 4 bytes apart, so pair 4's
        // is at 965.
        assertEquals(1, GameCanvas.readIntLE(GameCanvas.buffer, 949 + 4 * 4));
        // All answers right: the best medal, in the middle column.
        assertEquals(3, GameCanvas.buffer[421 + 4 * 3 + 1]);
        assertEquals(4, GameCanvas.buffer[1442]);
        assertEquals(1, GameCanvas.buffer[1443]);
        assertEquals(played + 1, GameCanvas.buffer[419]);
        // At most 6 fires to leave the results screen.
        for (int i = 0; i < 6 && GameCanvas.screenId == 10; i++) tap(5);
        assertTrue(GameEngine.isCodeUnlocked(3031));
        GameCanvas.buffer = save;
    }

    @Test
    public void theNewGamesScreenAwardsOnlyADayThatOpenedAGameAndTheSeventhGroupWaitsForAllSix() {
        byte[] save = GameCanvas.buffer;
        // A zeroed 1800-byte buffer, so only the bytes set below count. The saved screen, mode and
        // buffer go back at the end.
        GameCanvas.buffer = new byte[1800];
        int screenId = GameCanvas.screenId, mode = GameCanvas.gameMode;
        GameCanvas.screenId = 65;
        GameCanvas.gameMode = 1;
        // The first test opened the second stage of group 0 (rowIndices[0][0] is day 0).
        GameCanvas.buffer[418] = 1;
        // Byte 579 is stage 1 of group 0: 578 + 0 * 5 + 1.
        GameCanvas.buffer[579] = 2;
        assertTrue(ObjectPool.checkAchievement(0));
        assertTrue(GameEngine.isCodeUnlocked(3000));
        // Day 27 opens no game: no code, above all not 3026, a stage of the seventh group.
        GameCanvas.buffer[418] = 27;
        assertFalse(ObjectPool.checkAchievement(0));
        assertFalse(GameEngine.isCodeUnlocked(3026));
        // In practice stage 1 of the seventh group opens once stage 1 is open in all six groups.
        GameCanvas.screenId = 10;
        GameCanvas.gameMode = 0;
        // Stage 1 of groups 0 to 4 sits at 578 + g * 5 + 1. Group 5's byte, 604, is set next and
        // tips the check.
        for (int g = 0; g < 5; g++) GameCanvas.buffer[578 + g * 5 + 1] = 2;
        assertFalse(ObjectPool.checkAchievement(1));
        GameCanvas.buffer[578 + 5 * 5 + 1] = 2;
        assertTrue(ObjectPool.checkAchievement(1));
        assertTrue(GameEngine.isCodeUnlocked(3026));
        // The seventh group's stage 1 is at 578 + 6 * 5 + 1 = 609.
        assertEquals(2, GameCanvas.buffer[609]);
        GameCanvas.screenId = screenId;
        GameCanvas.gameMode = mode;
        GameCanvas.buffer = save;
    }

    @Test
    public void aStreakConditionWithANegativeThresholdAsksForAtMostThatStreak() {
        int[] table = GameCanvas.rewardTable;
        int streak = GameCanvas.streakCount;
        // Code 1, no phase type, condition 6 (streakCount), threshold -3.
        GameCanvas.rewardTable = new int[] {1, -1, 6, -3, 0, 0, 0, 0, 0, 0, 0, 0};
        GameCanvas.streakCount = 2;
        assertTrue(GameEngine.checkCondition(0));
        GameCanvas.streakCount = 4;
        assertFalse(GameEngine.checkCondition(0));
        GameCanvas.rewardTable = table;
        GameCanvas.streakCount = streak;
    }
}
