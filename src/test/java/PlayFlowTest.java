import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The modes that lead into the mini-games and out to their results: practice, the daily test,
 * challenge and the random game. A round's answer is given by setting the game's result, and time
 * runs out by emptying the round clock: the games' own rules have their tests.
 */
public class PlayFlowTest {
    /**
     * Each frame is 50 ms of game time.
     */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    /**
     * The release comes one frame after the press, and two more frames let the screen react before
     * the next key.
     */
    private static void tap(int key) {
        GameCanvas.press(key, true);
        frames(1);
        GameCanvas.press(key, false);
        frames(2);
    }

    /** Steps until the screen shows, at most 200 frames. */
    private static void waitFor(int screen) {
        // 200 frames is 10 seconds of game time.
        for (int i = 0; i < 200 && GameCanvas.screenId != screen; i++) frames(1);
        assertEquals(screen, GameCanvas.screenId);
    }

    /** From the instructions (66): the game, one hit, then time up (10). */
    static void playOneHitThenTimeUp() {
        waitFor(66);
        tap(5);
        // The game's screen comes from the phase that the mode chose.
        int game = GameCanvas.phaseScreenIds[GameCanvas.currentPhase];
        waitFor(game);
        // A right answer is result 1 with screen 9 pushed over the game. Back in the game, the
        // result reads 0 again.
        GameCanvas.answerResult = 1;
        GameEngine.queuePushScreen(9);
        waitFor(9);
        waitFor(game);
        assertEquals(0, GameCanvas.answerResult);
        // Emptying the clock ends the round within the next frames.
        GameCanvas.roundClockMs = 0;
        waitFor(10);
        frames(10);
    }

    /** Taps fire until the screen changes, as the text panels take a few frames to settle. */
    private static void fireUntilLeft() {
        int screen = GameCanvas.screenId;
        for (int i = 0; i < 6 && GameCanvas.screenId == screen; i++) tap(5);
    }

    /**
     * Static, so the menu is reached once per class. Each later test starts from where the last
     * one stopped, and the method finishes back to screen 2.
     */
    private static boolean loaded;

    @Before
    public void toTheMainMenu() {
        if (!loaded) {
            Phone.toTheMainMenu();
            loaded = true;
        }
        // Returns to the main menu from whatever screen the previous test left.
        GameEngine.queueFinishScreen(2);
        waitFor(2);
    }

    @Test
    public void practiceGoesFromTheGroupToTheGameAndBackToItsResult() {
        while ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) != 72) tap(2);
        tap(5);
        waitFor(5);
        tap(4);
        tap(5);
        waitFor(87);
        assertEquals(1, GameCanvas.levelGroup);
        // Only the group's first stage is open in a new record; the difficulty is the middle one.
        tap(4);
        tap(5);
        assertEquals(GameCanvas.keyMap[1][1], GameCanvas.currentPhase);
        playOneHitThenTimeUp();
        // One right answer out of one gives a win count of 1 and 100 percent.
        assertEquals(1, GameCanvas.winCount);
        assertEquals(100, GameCanvas.winPercent);
        assertTrue(GameCanvas.roundScore > 0);
        assertEquals(GameCanvas.difficultyStartLevels[1], GameCanvas.levelBase);
        // The first fire gives the reward of a first stage played (the seventh group's), the next leaves.
        fireUntilLeft();
        waitFor(87);
        assertEquals(3, GameCanvas.resultCode);
        tap(19);
        waitFor(5);
        // The rank rises with the result's score: 601 to 800 ranks between 600's 9 and 1000's 13.
        GameCanvas.roundScore = 700;
        GameEngine.queueFinishScreen(10);
        waitFor(10);
        assertEquals(11, GameCanvas.rankIndex);
    }

    @Test
    public void aLockedStageCannotBeStartedInPractice() {
        // Sets practice and group 0, then enters the stage screen directly.
        GameCanvas.gameMode = 0;
        GameCanvas.levelGroup = 0;
        GameEngine.queueFinishScreen(87);
        frames(2);
        tap(2);
        // Stage 1 of group 0 is still locked, so fire stays on 87.
        tap(5);
        assertEquals(87, GameCanvas.screenId);
        // Stage bytes sit at 578 + group * 5 + stage, so this opens stage 1 of group 0 with the 2
        // the game itself writes on opening.
        GameCanvas.buffer[578 + 1] = 2;
        tap(5);
        assertEquals(GameCanvas.keyMap[0][3], GameCanvas.currentPhase);
        assertEquals(0, GameCanvas.screenId);
    }

    @Test
    public void theDailyTestPlaysSixStagesThenShowsTheResultsAndUnlocksGames() {
        GameCanvas.gameMode = 1;
        GameEngine.queuePushScreen(63);
        frames(2);
        for (int i = 0; i < 3; i++) {
            tap(5);
            frames(3);
        }
        for (int stage = 0; stage < 6; stage++) {
            waitFor(67);
            assertEquals(stage, GameCanvas.dailyStageIndex);
            assertEquals(GameCanvas.startValues[stage], GameCanvas.currentPhase);
            tap(5);
            playOneHitThenTimeUp();
            tap(5);
        }
        waitFor(70);
        assertEquals(3, GameCanvas.resultTable[5]);
        tap(5);
        waitFor(64);
        fireUntilLeft();
        // The first test of a record opens the second stage of each group.
        assertEquals(65, GameCanvas.screenId);
        // Byte 579 is stage 1 of group 0 (578 + 0 * 5 + 1). Byte 418 is the day count.
        assertEquals(2, GameCanvas.buffer[578 + 1]);
        assertEquals(1, GameCanvas.buffer[418]);
        // Fire draws one of its two closing texts, the next fire leaves.
        tap(5);
        Object text = GameCanvas.dialogText;
        assertTrue(text.equals(GameCanvas.getText(GameCanvas.stateOneText)) || text.equals(GameCanvas.getText(GameCanvas.stateTwoText)));
        tap(5);
        waitFor(64);
        fireUntilLeft();
        assertEquals(73, GameCanvas.screenId);
        tap(5);
        waitFor(5);
    }

    @Test
    public void challengeStartsTheChosenStageThroughItsConfirmScreen() {
        while ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) != 68) tap(2);
        tap(5);
        waitFor(4);
        tap(2);
        tap(5);
        waitFor(6);
        // The counts of a game played before.
        GameCanvas.winCount = 5;
        GameCanvas.loseCount = 1;
        tap(5);
        assertEquals(GameCanvas.levelStages[7][1], GameCanvas.currentPhase);
        playOneHitThenTimeUp();
        assertEquals(100, GameCanvas.winPercent);
        assertEquals(2, GameCanvas.gameMode);
        tap(5);
        waitFor(87);
        tap(19);
        waitFor(4);
    }

    @Test
    public void theRandomGamePlaysAnOpenStageAndReturnsToTheMenus() {
        // Before the day's test the menus are the way back; after it, practice (dayTestDone).
        GameCanvas.dayTestDone = false;
        while ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) != 37) tap(2);
        GameCanvas.winCount = 5;
        GameCanvas.loseCount = 1;
        tap(5);
        assertEquals(4, GameCanvas.gameMode);
        assertEquals(GameCanvas.keyMap[GameCanvas.levelGroup][1], GameCanvas.currentPhase);
        playOneHitThenTimeUp();
        assertEquals(100, GameCanvas.winPercent);
        tap(5);
        waitFor(2);
    }

    @Test
    public void theLeftSoftKeyPausesAGameWithItsClockAndQuitLeavesIt() {
        // Group 1 opens game 30 (set up by initGrid), group 5 game 15 (set up in Display2).
        for (int group : new int[] {1, 5}) {
            GameCanvas.gameMode = 0;
            GameCanvas.levelGroup = group;
            // Mode and group are set before finishing to 87, so the stage screen opens on that
            // group.
            GameEngine.queueFinishScreen(87);
            frames(2);
            tap(5);
            playUntilPaused();
            tap(19);
            // Back from the pause menu returns to the screen of the group's first-stage game.
            assertEquals(GameCanvas.phaseScreenIds[GameCanvas.keyMap[group][1]], GameCanvas.screenId);
        }
        long clock = GameCanvas.roundClockMs;
        assertTrue(clock < 50000);
        tap(18);
        // At most 9 steps down to reach item 39 of the pause menu.
        for (int i = 0; i < 9 && (GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) != 39; i++) tap(2);
        tap(5);
        tap(1);
        tap(5);
        waitFor(0);
    }

    /** From the instructions into the game, a few frames of it, then the pause menu over it. */
    private static void playUntilPaused() {
        waitFor(66);
        tap(5);
        waitFor(GameCanvas.phaseScreenIds[GameCanvas.currentPhase]);
        frames(5);
        tap(18);
        assertEquals(11, GameCanvas.screenId);
        // Ten paused frames, 500 ms, must leave the round clock unchanged.
        long clock = GameCanvas.roundClockMs;
        frames(10);
        assertEquals(clock, GameCanvas.roundClockMs);
    }
}
