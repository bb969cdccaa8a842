/*
 * Drives mini-games 27, 31, 38 and 39 without a window by calling GameCanvas.step and
 * GameCanvas.press, while the engine's screen queue switches screens. Each test sets a level,
 * enters the screen through enter, and reads the round's state from GameCanvas fields to pick the
 * right keys or the wrong ones. answered then checks the result on screen 9 and pops it so the
 * next round is built. start runs once for the whole class, so engine state carries over from one
 * test to the next.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-games 27, 31, 38 and 39: each is entered through its own setup, won, brought back by popping
 * screen 9 (which builds the next round) and lost.
 */
public class GamesSecondHalfTest {
    private static void frames(int n) {
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    /**
     * A full tap takes one frame with the key down and one frame with it up, so the release is
     * seen before the next press.
     */
    private static void key(int idx) {
        GameCanvas.press(idx, true);
        frames(1);
        GameCanvas.press(idx, false);
        frames(1);
    }

    @BeforeClass
    public static void start() {
        Phone.start();
        GameEngine.queueSetScreen(0);
        frames(60);
        GameEngine.ensureSaveRecord();
        GameCanvas.gameMode = 0;
    }

    private static void enter(int screen) {
        // Ten minutes on the clock keep the round from timing out while the keys are played; the
        // first test later sets the clock to 0 to force the timeout.
        GameCanvas.roundClockMs = 600000;
        GameCanvas.answerResult = 0;
        GameEngine.queueSetScreen(screen);
        frames(2);
        assertEquals(screen, GameCanvas.screenId);
    }

    /** The round's answer went to screen 9 with this result; popping 9 plays the next round. */
    private static void answered(int screen, int result) {
        frames(2);
        assertEquals(9, GameCanvas.screenId);
        assertEquals(result, GameCanvas.answerResult);
        // After the pop, answerResult back at 0 shows that the rebuilt round starts unanswered.
        GameEngine.queueRestoreScreen();
        frames(2);
        assertEquals(screen, GameCanvas.screenId);
        assertEquals(0, GameCanvas.answerResult);
    }

    /**
     * Moves the cursor one key press per cell, key 4 upward and key 3 downward, so going from 1 to
     * 3 takes two presses of 4. from must be where the cursor really is.
     */
    private static void moveTo(int target, int from) {
        for (; from < target; from++) key(4);
        for (; from > target; from--) key(3);
    }

    @Test
    public void freeSlotWinsAUsedSlotLosesAndTimeRunsOutToScreen10() {
        GameCanvas.level = 10;
        enter(27);
        assertEquals(4, GameCanvas.slotUsed.length);
        int free = 0;
        while (GameCanvas.slotUsed[free]) free++;
        // Counts from 0, as the round is taken to start with the cursor on slot 0.
        moveTo(free, 0);
        key(5);
        answered(27, 1);
        // Again counts from 0 in the rebuilt round; the target is slot 0 when it is used,
        // otherwise slot 1.
        moveTo(GameCanvas.slotUsed[0] ? 0 : 1, 0);
        key(11);
        answered(27, -1);
        // With the clock at 0, the next frames end the round on screen 10 instead of 9.
        GameCanvas.roundClockMs = 0;
        frames(2);
        assertEquals(10, GameCanvas.screenId);
    }

    @Test
    public void rowsFilledWithTheTargetValuesWinAndOtherValuesLose() {
        ObjectPool.loadResource(7, 0);
        GameCanvas.level = 20;
        enter(31);
        for (int round = 0; round < 2; round++) {
            assertEquals(1, GameCanvas.targetCount);
            // right is 0 when spareCells[0] matches targetSlots[0], otherwise 1. Round 0 presses
            // digit 1 + right and round 1 presses the other digit, so right 0 gives index 7 and
            // then index 8.
            int right = GameCanvas.spareCells[0] == GameCanvas.targetSlots[0] ? 0 : 1;
            // Digit key k (index 6 + k) places spare cell k.
            key(6 + 1 + (round == 0 ? right : 1 - right));
            answered(31, round == 0 ? 1 : -1);
        }
    }

    @Test
    public void lettersPickedInTheWordsOrderWinAndAnotherOrderLoses() {
        GameCanvas.level = 10;
        enter(38);
        for (int round = 0; round < 2; round++) {
            String word = GameCanvas.wordList[GameCanvas.answerIndex];
            // Round 1 rotates the word left by one place, so "abc" becomes "bca".
            String wanted = round == 0 ? word : word.substring(1) + word.charAt(0);
            for (int p = 0; p < wanted.length(); p++) {
                int tile = 0;
                while (GameCanvas.wordState[tile] || word.charAt(GameCanvas.wordOrder[tile]) != wanted.charAt(p)) tile++;
                moveTo(tile, GameCanvas.cursor);
                key(5);
            }
            answered(38, round == 0 ? 1 : -1);
        }
    }

    @Test
    public void walkingOutByTheGoalExitWinsAndByAnotherExitLoses() {
        GameCanvas.level = 10;
        enter(39);
        for (int round = 0; round < 2; round++) {
            // Exit 0 is the goal and exit 1 is another exit; each entry holds the exit cell and
            // the side to leave it by.
            int[] exit = GameCanvas.mazeExits[round == 0 ? 0 : 1];
            int start = ((Integer) GameCanvas.mazePath.lastElement()).intValue();
            int side;
            while ((side = nextStep(start, exit[0])) != -1) {
                // Maps a side to its key: up is 1, right is 4, down is 2, left is 3. These sides
                // match the offsets used in nextStep.
                key(new int[] {1, 4, 2, 3}[side]);
                start = ((Integer) GameCanvas.mazePath.lastElement()).intValue();
            }
            // Standing on the exit cell, one more press walks out through the exit's side.
            key(new int[] {1, 4, 2, 3}[exit[1]]);
            answered(39, round == 0 ? 1 : -1);
        }
    }

    /** The side of the first step from cell a towards cell b through open walls, -1 when a is b. */
    private static int nextStep(int a, int b) {
        // Breadth-first search from b over n by n cells numbered row * n + col. from holds -2 for
        // a cell not yet reached, -1 for b itself, and otherwise the side to leave by towards b.
        int n = GameCanvas.mazeGrid[0];
        int[] from = new int[n * n];
        java.util.Arrays.fill(from, -2);
        int[] queue = new int[n * n];
        int head = 0, tail = 0;
        queue[tail++] = b;
        from[b] = -1;
        while (head < tail) {
            int c = queue[head++];
            for (int side = 0; side < 4; side++) {
                int col = c % n + (side == 1 ? 1 : side == 3 ? -1 : 0);
                int row = c / n + (side == 2 ? 1 : side == 0 ? -1 : 0);
                // Bit side of mazeWalls[c] closes that side of c; side 0 is up, 1 right, 2 down, 3
                // left.
                if ((GameCanvas.mazeWalls[c] & (1 << side)) != 0 || col < 0 || row < 0 || col >= n || row >= n) continue;
                // With n at 4, cell 5 stepping right reaches cell 6, whose entry becomes 3, that
                // is, left back to 5.
                int next = row * n + col;
                if (from[next] != -2) continue;
                // Walking from next towards b goes back through the opposite side.
                from[next] = (side + 2) & 3;
                queue[tail++] = next;
            }
        }
        return from[a];
    }
}
