import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The mini-games 23, 25, 29, 45 and 52, entered through their screen's setup, played with their
 * keys and painted every frame; and the header of 46, 48 and 51. The round clock (roundClockMs),
 * the level and the game actors, which the way in through screens 0 and 66 would give, are set
 * here; the games are followed up to their push of screen 9 or 10.
 */
public class GamesWithUpdateTest {
    /**
     * Null until start has first run; start then loads resources only once for the whole class.
     */
    private static Image screen;

    private static void start() {
        Phone.start();
        if (screen != null) return;
        GameEngine.queueSetScreen(0);
        frames(60);
        // Resources of group 0, loaded before any game is entered.
        for (int id : new int[] {9, 36, 42}) ObjectPool.loadResource(0, id);
        // Actors 51, 58, 63, 65 and 67; level rows for the stop-watch.
        for (int id : new int[] {5, 12, 17, 19, 21}) ObjectPool.loadResource(14, id);
        ObjectPool.loadResource(7, 2);
        screen = Image.createImage(128, 160);
        // A fixed seed makes the layouts repeat from run to run.
        GameCanvas.random = new Random(7);
    }

    /** One frame as the phone runs it: the update, then the paint. */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.step(50);
            // Painting starts only once the screen image exists.
            if (screen != null) {
                GameCanvas.graphics = screen.getGraphics();
                Display2.paintScreen();
            }
        }
    }

    private static void tap(int key) {
        // Press and release land before the same frame.
        GameCanvas.press(key, true);
        GameCanvas.press(key, false);
        frames(1);
    }

    private static void enter(int id, int level) {
        start();
        GameCanvas.level = level;
        GameCanvas.roundClockMs = 50000L;
        GameEngine.queueSetScreen(id);
        frames(1);
        assertEquals(id, GameCanvas.screenId);
    }

    /** Whether the last frame asked to push screen id over the game. */
    private static boolean pushed(int id) {
        return GameCanvas.screenCommand == 2 && GameCanvas.commandScreen == id;
    }

    /** Plays frames, at most n, until the game pushes screen 9 or 10. */
    private static void untilPushed(int n) {
        for (int i = 0; i < n && !pushed(9) && !pushed(10); i++) frames(1);
    }

    @Test
    public void stopWatchWinsAStopInTheLastSecondAndLosesAnEarlyOne() {
        enter(23, 10);
        while (GameCanvas.roundTime > 600) frames(1);
        assertTrue(!GameCanvas.showHint);
        tap(5);
        int stop = GameCanvas.stopTime;
        assertTrue(stop > 0 && stop <= 600);
        untilPushed(30);
        assertTrue(pushed(9));
        assertEquals(1, GameCanvas.answerResult);
        // The winning stop time is kept as bestTime.
        assertEquals(stop, GameCanvas.bestTime);

        enter(23, 10);
        // Two seconds into the round, a stop comes too early and loses.
        frames(40);
        tap(5);
        untilPushed(30);
        assertTrue(pushed(9));
        assertEquals(-1, GameCanvas.answerResult);
    }

    /** The lane of the obstacle that has passed the runner, else of the one furthest up. */
    private static int safeLane() {
        int[] best = null;
        for (int[] r : GameCanvas.enemyRects) {
            // A y below 144 means the obstacle has passed the runner; its lane is then the one to
            // take.
            if (r[1] > 144) return r[0];
            if (best == null || r[1] < best[1]) best = r;
        }
        return best[0];
    }

    @Test
    public void laneRunnerIsWonByDodgingAWaveAndLostByStayingInTheLane() {
        enter(25, 0);
        frames(1);
        for (int i = 0; i < 200 && !pushed(9); i++) {
            int x = GameCanvas.lanePositions[GameCanvas.laneIndex];
            // Key 4 moves the runner to a lane with a larger x, key 3 to one with a smaller x.
            if (safeLane() > x) tap(4);
            else if (safeLane() < x) tap(3);
            else frames(1);
        }
        assertTrue(pushed(9));
        assertEquals(1, GameCanvas.answerResult);
        // Dodging one wave ends the game with waveIndex 1.
        assertEquals(1, GameCanvas.waveIndex);

        enter(25, 0);
        // Standing still in the lane loses.
        untilPushed(200);
        assertTrue(pushed(9));
        assertEquals(-1, GameCanvas.answerResult);
    }

    /** The top right of the screen, where the header shows the round clock. */
    private static int[] clockPixels() {
        int[] p = new int[58 * 14];
        // A 58 x 14 strip from x 70, which reaches the right edge of the 128-pixel screen.
        screen.getRGB(p, 0, 58, 70, 0, 58, 14);
        return p;
    }

    @Test
    public void trailsAreAnsweredByTheLongestTrail() {
        enter(29, 40);
        frames(20);
        // The header's clock counts the round down.
        int[] clock = clockPixels();
        // Taking ten seconds off must change the clock's pixels.
        GameCanvas.roundClockMs -= 10000;
        frames(1);
        assertTrue(!java.util.Arrays.equals(clock, clockPixels()));
        int longest = 0;
        // On a tie the lower index stays the longest.
        for (int i = 1; i < GameCanvas.trailCount; i++) if (GameCanvas.trailLengths[i] > GameCanvas.trailLengths[longest]) longest = i;
        assertEquals(longest, GameCanvas.answerIndex);
        while (GameCanvas.trailCursor < GameCanvas.answerIndex) tap(4);
        tap(5);
        untilPushed(2);
        assertTrue(pushed(9));
        assertEquals(1, GameCanvas.answerResult);

        enter(29, 40);
        frames(20);
        // Moves to trail 1 when trail 0 is the answer, so the pick loses.
        if (GameCanvas.answerIndex == 0) tap(4);
        tap(5);
        untilPushed(2);
        assertTrue(pushed(9));
        assertEquals(-1, GameCanvas.answerResult);
    }

    @Test
    public void pegBoardShapesRowAndTwinCardsShowTheHeaderClock() {
        // Actors 60 and 70.
        for (int id : new int[] {14, 24}) ObjectPool.loadResource(14, id);
        for (int id : new int[] {46, 48, 51}) {
            // Cleared before each screen so that none starts from the last one's result.
            GameCanvas.answerResult = 0;
            enter(id, 40);
            frames(2);
            int[] clock = clockPixels();
            GameCanvas.roundClockMs -= 10000;
            frames(1);
            assertTrue("screen " + id, !java.util.Arrays.equals(clock, clockPixels()));
        }
    }

    /** Keys 3, 4, 2 of a walk from slot to the target whose total is, or is not, the target. */
    private static String path(int slot, int total, boolean[] used, boolean hit) {
        int n = GameCanvas.tileValues.length;
        // The last slot is the target: its value is compared with the total, never applied to it.
        if (slot == n - 1) return (total == GameCanvas.tileValues[n - 1]) == hit ? "" : null;
        // Slots stand three to a row: -1, +1 and +3 go left, right and down, by keys 3, 4 and 2.
        int[] steps = {-1, 1, 3};
        String keys = "342";
        for (int k = 0; k < 3; k++) {
            int next = slot + steps[k];
            // A slot in column 0 has no left move, one in column 2 no right move.
            if ((k == 0 && slot % 3 == 0) || (k == 1 && slot % 3 == 2) || next >= n || used[next]) continue;
            used[next] = true;
            int t = next == n - 1 ? total : Display2.applyOperator(total, GameCanvas.tileOps[next], GameCanvas.tileValues[next]);
            String rest = path(next, t, used, hit);
            used[next] = false;
            if (rest != null) return keys.charAt(k) + rest;
        }
        return null;
    }

    /** Taps each key, then plays until the walker has arrived or the game pushed a screen. */
    private static void walk(String keys) {
        for (int i = 0; i < keys.length() && !pushed(9); i++) {
            tap(keys.charAt(i) - '0');
            untilPushed(2);
        }
    }

    @Test
    public void operatorPathIsWonOnTheTargetTotalAndLostWhenStuckInTheCorner() {
        enter(45, 0);
        // 22 frames, 1.1 seconds: the game takes keys from its first second on.
        frames(22);
        assertEquals(1, GameCanvas.levelState);
        boolean[] used = new boolean[GameCanvas.tileValues.length];
        // The walk starts on slot 0, which can't be entered again.
        used[0] = true;
        walk(path(0, GameCanvas.accumulator, used, true));
        assertTrue(pushed(9));
        assertEquals(1, GameCanvas.answerResult);

        // 0 -> 1 -> 4 -> 7 -> 6 leaves the walker on slot 6 with its right neighbour used.
        enter(45, 0);
        frames(22);
        walk("4223");
        assertTrue(pushed(9));
        assertEquals(-1, GameCanvas.answerResult);
        assertEquals(6, GameCanvas.sequenceIndex);
    }

    /** Holds key 5, waits until the hole moves right from x in [from, from + 10], and drops. */
    private static void dropAt(int from) {
        GameCanvas.press(5, true);
        frames(1);
        Sprite hole = GameCanvas.barHoles[0];
        while (!(hole.step == 1 && hole.x >= from && hole.x <= from + 10)) frames(1);
        // Releasing key 5 drops the ball.
        GameCanvas.press(5, false);
        untilPushed(20);
    }

    @Test
    public void ballDropIsWonThroughTheHoleAndLostOnTheBar() {
        // One bar, reached after four frames of falling; the hole moves 2 pixels a frame.
        enter(52, 0);
        dropAt(50);
        assertTrue(pushed(9));
        assertEquals(1, GameCanvas.answerResult);

        enter(52, 0);
        // A drop from x 90 to 100 lands on the bar, which sets subPhase 2.
        dropAt(90);
        assertTrue(pushed(9));
        assertEquals(-1, GameCanvas.answerResult);
        assertEquals(2, GameCanvas.subPhase);
    }

    @Test
    public void everyGamePushesScreen10WhenTimeIsUp() {
        for (int id : new int[] {23, 25, 29, 45, 52}) {
            enter(id, 70);
            // The operator path takes keys, and counts time, a second after its start.
            while (GameCanvas.levelState != 1) frames(1);
            // A clock at zero must push screen 10 on the next frame.
            GameCanvas.roundClockMs = 0L;
            frames(1);
            assertTrue(pushed(10));
        }
    }
}
