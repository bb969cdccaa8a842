/*
 * Plays mini-games 30, 46, 47 and 51 without a window. Each test sets a level, enters the screen,
 * reads the round's layout from GameCanvas fields or overwrites it, steers a cursor with the arrow
 * keys and confirms with key 5 or a digit key. assertResult checks answerResult and then expects
 * screen 9. Each new round is started by calling enter again, not by popping screen 9. The peg
 * test finds its winning moves with solve, a backtracking search that edits pegBoard in place and
 * puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mini-games 30, 46, 47 and 51, entered through their setups and played with their keys. */
public class GamesWithDrawOnlyTest {
    private static void frames(int n) {
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    /**
     * No frame follows the release, so the next press, or the next frames call, is the first to
     * see it.
     */
    private static void key(int idx) {
        GameCanvas.press(idx, true);
        frames(1);
        GameCanvas.press(idx, false);
    }

    @BeforeClass
    public static void load() {
        Phone.start();
        GameEngine.queueSetScreen(0);
        frames(60);
        ObjectPool.loadResource(14, 14);
        GameEngine.ensureSaveRecord();
    }

    private static void enter(int screen, int level) {
        GameCanvas.level = level;
        // 50000 ms is 1000 frames of 50 ms, far more than any test here plays.
        GameCanvas.roundClockMs = 50000;
        // the round flow clears the last answer before a round (Display2.resetState)
        GameCanvas.answerResult = 0;
        GameEngine.queueSetScreen(screen);
        frames(2);
        assertEquals(screen, GameCanvas.screenId);
    }

    /** Moves a cursor kept in cell by the arrow keys, cols cells to a row. */
    private static void moveTo(int target, int cols, java.util.concurrent.Callable<Integer> cell) throws Exception {
        while (cell.call() % cols < target % cols) key(4);
        while (cell.call() % cols > target % cols) key(3);
        while (cell.call() / cols < target / cols) key(2);
        while (cell.call() / cols > target / cols) key(1);
    }

    /**
     * field is read by the caller before this method runs, so the answer must already be set by
     * the last key press; the two frames then have to reach screen 9.
     */
    private static void assertResult(int result, int field) {
        assertEquals(result, field);
        frames(2);
        assertEquals(9, GameCanvas.screenId);
    }

    /**
     * The lambda reads the field again on each call, so moveTo sees the cursor move after every
     * key.
     */
    private static final java.util.concurrent.Callable<Integer> MARKED = () -> GameCanvas.markedCell;
    private static final java.util.concurrent.Callable<Integer> CURSOR = () -> GameCanvas.cursor;

    @Test
    public void gridMemoryShowsThePatternThenWinsOnItsCellsAndLosesOnAnother() throws Exception {
        for (int round = 0; round < 2; round++) {
            enter(30, 40);
            assertEquals(16, GameCanvas.cellCount);
            assertEquals(0, GameCanvas.levelState);
            // Waits out the pattern display: timeLimit / 50 frames plus one, so a limit of 2000 ms
            // gives 41 frames, after which levelState 1 takes input.
            frames(GameCanvas.timeLimit / 50 + 1);
            assertEquals(1, GameCanvas.levelState);
            for (int i = 0; i < 16; i++) {
                // Round 0 marks every cell of firstPattern on the 4 by 4 grid; round 1 marks only
                // the first cell outside it.
                if ((GameCanvas.firstPattern[i] == 1) == (round == 0)) {
                    moveTo(i, 4, MARKED);
                    key(5);
                    if (round == 1) break;
                }
            }
            assertResult(round == 0 ? 1 : -1, GameCanvas.answerResult);
        }
    }

    /** A sequence of jumps {start, end} that leaves one peg, or null. */
    private static int[] solve() {
        int pegs = 0;
        // Cells 0 to 41 map to pegBoard[c / 6][c % 6], which is seven rows of six.
        for (int c = 0; c < 42; c++) if (GameCanvas.pegBoard[c / 6][c % 6] == 1) pegs++;
        if (pegs == 1) return new int[0];
        for (int c = 0; c < 42; c++) {
            for (int[] jump : Display2.PEG_JUMPS) {
                // jump[1] is the offset from the start cell to the landing cell, and
                // canJumpBetween decides whether the move is allowed.
                if (GameCanvas.pegBoard[c / 6][c % 6] != 1 || !ObjectPool.canJumpBetween(c, c + jump[1])) continue;
                // The jumped-over cell is taken from jumpRow and jumpCol as they stand after
                // canJumpBetween.
                int e = c + jump[1], mr = GameCanvas.jumpRow, mc = GameCanvas.jumpCol;
                GameCanvas.pegBoard[c / 6][c % 6] = 0;
                GameCanvas.pegBoard[mr][mc] = 0;
                GameCanvas.pegBoard[e / 6][e % 6] = 1;
                // Recurses on the board after the jump, then undoes all three cells whatever the
                // result, so pegBoard is unchanged when solve returns.
                int[] rest = solve();
                GameCanvas.pegBoard[c / 6][c % 6] = 1;
                GameCanvas.pegBoard[mr][mc] = 1;
                GameCanvas.pegBoard[e / 6][e % 6] = 0;
                if (rest != null) {
                    // Puts c and jump[0] in front of the rest of the moves; jump[0] is added to 6
                    // to give the digit key.
                    int[] all = new int[rest.length + 2];
                    all[0] = c;
                    all[1] = jump[0];
                    System.arraycopy(rest, 0, all, 2, rest.length);
                    return all;
                }
            }
        }
        // Reached when no jump from any peg leads to a single peg.
        return null;
    }

    private static final java.util.concurrent.Callable<Integer> PEG = () -> GameCanvas.selectedCell;

    /** Moves the peg cursor: rows of 6, odd rows one cell shorter. */
    private static void movePegCursor(int target) throws Exception {
        while (GameCanvas.selectedCell / 6 < target / 6) key(2);
        while (GameCanvas.selectedCell / 6 > target / 6) key(1);
        // Rows are settled first, then the column, with 6 cells to a row.
        moveTo(target, 6, PEG);
    }

    @Test
    public void pegJumpingWinsWithOnePegLeftAndLosesWhenNoJumpIsLeft() throws Exception {
        enter(46, 70);
        int pegs = 0;
        for (int c = 0; c < 42; c++) if (GameCanvas.pegBoard[c / 6][c % 6] == 1) pegs++;
        assertEquals(5, pegs);
        int[] moves = solve();
        assertTrue(moves != null);
        for (int i = 0; i < moves.length; i += 2) {
            movePegCursor(moves[i]);
            // With the start cell selected, digit key jump[0] makes the jump.
            key(6 + moves[i + 1]);
        }
        assertResult(1, GameCanvas.answerResult);

        // Pegs at cells 0, 1 and 4 of the top row: 0 over 1 to 2 leaves 2 and 4 with no jump.
        enter(46, 0);
        // Empties every cell, so only the three pegs set below remain.
        for (int c = 0; c < 42; c++) if (GameCanvas.pegBoard[c / 6][c % 6] == 1) GameCanvas.pegBoard[c / 6][c % 6] = 0;
        GameCanvas.pegBoard[0][0] = GameCanvas.pegBoard[0][1] = GameCanvas.pegBoard[0][4] = 1;
        movePegCursor(0);
        key(6 + 6);
        // Cell 1 being empty shows the jump was made before the loss was declared.
        assertEquals(0, GameCanvas.pegBoard[0][1]);
        assertResult(-1, GameCanvas.answerResult);
    }

    @Test
    public void equationAnswerWinsWhenTheButtonMatchesTheStatement() {
        // 2 + 3 = 5 holds: the first button (519) wins. 2 + 3 > 5 does not: 519 loses.
        enter(47, 0);
        assertEquals(7, GameCanvas.equation.length);
        // Overwriting the equation after enter fixes the statement the buttons are judged against.
        GameCanvas.equation = new int[] {2, 0, 3, 0, 5, 4, 0};
        // Key 4 moves to button 1 and key 3 moves back, so key 5 confirms the first button.
        key(4);
        assertEquals(1, GameCanvas.selection);
        key(3);
        key(5);
        assertResult(1, GameCanvas.answerResult);

        enter(47, 70);
        // Only the entry at index 3 differs from the first statement.
        GameCanvas.equation = new int[] {2, 0, 3, 1, 5, 4, 0};
        // Confirms without moving the cursor, so the first button is chosen.
        key(5);
        assertResult(-1, GameCanvas.answerResult);
    }

    @Test
    public void twinPatternsWinWhenEveryTwinIsPairedAndLoseOnAWrongPair() throws Exception {
        enter(51, 70);
        assertEquals(9, GameCanvas.spriteSlots.length);
        // twins show the 0 and the 1 cells of one pattern; no card is the twin of another pattern's card
        for (int a = 0; a < 5; a++)
            for (int b = a + 1; b < 5; b++)
                for (int v = 0; v < 4; v++) assertTrue(!GameCanvas.isTwinPair(a, b, v >> 1, v & 1));

        enter(51, 0);
        for (int pair = 0; pair < 2; pair++) {
            for (int slot = 0; slot < 4; slot++) {
                // spriteSlots[slot][1] is the pair a card belongs to; the test looks for pairs 0
                // and 1 in slots 0 to 3 and moves the cursor on a grid two cells wide.
                if (GameCanvas.spriteSlots[slot][1] != pair) continue;
                moveTo(slot, 2, CURSOR);
                key(5);
            }
        }
        assertResult(1, GameCanvas.answerResult);

        enter(51, 0);
        int first = 0, other = 1;
        while (GameCanvas.spriteSlots[other][1] == GameCanvas.spriteSlots[first][1]) other++;
        moveTo(first, 2, CURSOR);
        key(5);
        moveTo(other, 2, CURSOR);
        key(5);
        assertResult(-1, GameCanvas.answerResult);
    }
}
