import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-games 12, 13, 15 and 22: each is entered through its own set-up, answered right and then,
 * after screen 9 is popped and the round rebuilt, answered wrong.
 */
public class GamesFirstHalfTest {
    private static void frames(int n) {
        // Each step is 50 ms, so 20 frames are one second.
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    /**
     * There is no frame after the release; the next frames call is the first to see the key up.
     */
    private static void tap(int key) {
        GameCanvas.press(key, true);
        frames(1);
        GameCanvas.press(key, false);
    }

    @BeforeClass
    public static void load() {
        Phone.start();
        GameEngine.queueSetScreen(0);
        frames(60);
        GameEngine.ensureSaveRecord();
    }

    /**
     * Starts a round of the screen as the practice flow does: its sprite (actor 46 + sprite) and
     * /3 rows loaded, the scores cleared as screen 87 clears them, level 0, the clock running.
     */
    private static void enter(int screen, int sprite) {
        ObjectPool.loadResource(14, sprite);
        ObjectPool.loadResource(7, 0);
        GameCanvas.level = 0;
        GameCanvas.resetScores();
        // 50000 ms is 1000 frames, far more than one round here takes, so the clock never ends a
        // round in these tests.
        GameCanvas.roundClockMs = 50000;
        GameEngine.queueSetScreen(screen);
        // One frame applies the queued screen change.
        frames(1);
        assertEquals(screen, GameCanvas.screenId);
    }

    /** The answer shows on screen 9 two frames later; popping 9 rebuilds the round. */
    private static void expectResult(int result, int screen) {
        frames(2);
        assertEquals(9, GameCanvas.screenId);
        assertEquals(result, GameCanvas.answerResult);
        GameEngine.queueRestoreScreen();
        frames(1);
        assertEquals(screen, GameCanvas.screenId);
        assertEquals(0, GameCanvas.answerResult);
    }

    @Test
    public void walkersAnswerTheWayOfTheMiddleOne() {
        enter(12, 8);
        frames(5);
        Sprite middle = GameCanvas.middleWalker;
        // The middle walker stands at x 70 or 58 depending on lastPlanDirection, and the right key
        // is 4 or 3 to match.
        assertEquals(!GameCanvas.lastPlanDirection ? 70 : 58, middle.x);
        tap(!GameCanvas.lastPlanDirection ? 4 : 3);
        expectResult(1, 12);
        // The other arrow is always the wrong way.
        tap(!GameCanvas.lastPlanDirection ? 3 : 4);
        expectResult(-1, 12);
    }

    @Test
    public void digitBoardTakesTheNumberFromTheDigitKeys() {
        enter(13, 9);
        // Digit keys start at index 6. (target + 1) % 10 turns 9 into 0, so the wrong digit always
        // differs.
        tap(6 + GameCanvas.targetNumber);
        expectResult(1, 13);
        tap(6 + (GameCanvas.targetNumber + 1) % 10);
        expectResult(-1, 13);
    }

    @Test
    public void pathIsWalkedWithTheArrowsOnceShown() {
        enter(15, 2);
        int[] keys = GameCanvas.pathSegments;
        assertEquals(3, keys.length);
        tap(keys[0]);
        // A key pressed before the path has shown is ignored, and the cursor stays at 0.
        assertEquals(0, GameCanvas.pathCursor);
        frames(20);
        assertTrue(GameCanvas.pathReady);
        for (int i = 0; i < keys.length; i++) tap(keys[i]);
        expectResult(1, 15);
        frames(20);
        // Any arrow other than the first segment's is wrong: key 2 when that segment is 1,
        // otherwise key 1.
        tap(GameCanvas.pathSegments[0] == 1 ? 2 : 1);
        expectResult(-1, 15);
    }

    @Test
    public void ringPicksThePlaceOfTheCentreItem() {
        enter(22, 0);
        int[] data = GameCanvas.ringState;
        // ringState[0] presses of key 4 bring the cursor to the centre item's place.
        for (int i = 0; i < data[0]; i++) tap(4);
        tap(5);
        expectResult(1, 22);
        data = GameCanvas.ringState;
        // One step off the place before submitting; key 11 submits as key 5 does.
        tap(data[0] == 5 ? 4 : 3);
        tap(11);
        expectResult(-1, 22);
        // Leaving releases the ring's pool.
        GameEngine.queueFinishScreen(2);
        frames(1);
        assertEquals(2, GameCanvas.screenId);
        // The pool is null once screen 2 is shown.
        assertEquals(null, GameCanvas.particlePool);
    }
}
