import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-games 17, 24, 40, 48 and 49: each is entered through its own set-up (GameEngine.enterState),
 * played with its keys through its own update, and must ask for screen 9 after an answer, with
 * the result flag set, or for screen 10 when the clock runs out. The screen-9 and screen-10 set-ups
 * belong to the scoring, so the tests stop at the request (screenCommand 2, commandScreen 9 or 10).
 */
public class GamesWithDrawTest {
    /**
     * Runs once for the class: every test below enters its game from screen 0, after sixty frames.
     */
    @BeforeClass
    public static void load() {
        Phone.start();
        GameEngine.queueSetScreen(0);
        frames(60);
    }

    private static void frames(int n) {
        // Each frame advances the game by 50 ms.
        for (int i = 0; i < n; i++) GameCanvas.step(50);
    }

    /** Presses key idx for one frame; the release is seen by the next frame. */
    private static void tap(int idx) {
        GameCanvas.press(idx, true);
        frames(1);
        GameCanvas.press(idx, false);
    }

    /** Enters screen id at the given level with a full round clock. */
    private static void enter(int id, int level) {
        // Level and clock are set before the screen is queued, so the set-up of the entered screen
        // sees them.
        GameCanvas.level = level;
        GameCanvas.roundClockMs = 50000;
        GameEngine.queueSetScreen(id);
        frames(1);
        assertEquals(id, GameCanvas.screenId);
    }

    private static void assertPushed(int screen) {
        // Command 2 is the request to push commandScreen over the game.
        assertEquals(2, GameCanvas.screenCommand);
        assertEquals(screen, GameCanvas.commandScreen);
    }

    @Test
    public void cards17PickingTheCardThatSumsToTenWinsAnotherLosesAndTheClockEndsTheRound() {
        enter(17, 10);
        assertEquals(4, GameCanvas.cardCount);
        // The second row of cards stands below the first, as at the other levels.
        assertEquals(41, GameCanvas.cardSpacing);
        // Each card holds three values; the answer card's values sum to 10.
        int[] answer = GameCanvas.cardValues[GameCanvas.answerIndex];
        assertEquals(10, answer[0] + answer[1] + answer[2]);
        // Cards stand two to a row from index 0: key 4 moves one card right, key 2 one row down.
        // For example, answerIndex 3 takes both taps.
        if (GameCanvas.answerIndex % 2 == 1) tap(4);
        if (GameCanvas.answerIndex / 2 == 1) tap(2);
        assertEquals(GameCanvas.answerIndex, GameCanvas.selection);
        // Key 5 answers with the selected card.
        tap(5);
        assertEquals(1, GameCanvas.answerResult);
        // The push shows up one frame after the answer.
        frames(1);
        assertPushed(9);

        enter(17, 70);
        assertEquals(7, GameCanvas.cardCount);
        tap(4);
        tap(2);
        tap(2);
        assertEquals(6, GameCanvas.selection);
        // Key 1 moves the selection off card 6 when it is the answer, so the pick is a wrong one.
        if (GameCanvas.answerIndex == 6) tap(1);
        tap(5);
        assertEquals(-1, GameCanvas.answerResult);
        frames(1);
        assertPushed(9);

        enter(17, 40);
        // 40 ms is less than one 50 ms frame, so the next frame runs the clock out.
        GameCanvas.roundClockMs = 40;
        frames(1);
        assertPushed(10);
    }

    /** Runs frames until the game asks for another screen; fails after limit frames. */
    private static void playUntilPushed(int limit) {
        for (int i = 0; i < limit && GameCanvas.screenCommand != 2; i++) frames(1);
        assertEquals(2, GameCanvas.screenCommand);
    }

    private static void waitForCups() {
        // The cups can be picked only once shuffleState reaches 3; at most 300 frames are allowed.
        for (int i = 0; i < 300 && GameCanvas.shuffleState != 3; i++) frames(1);
        assertEquals(3, GameCanvas.shuffleState);
    }

    @Test
    public void cups49TheDigitOfTheCupHoldingTheItemWinsAnotherDigitLoses() {
        enter(49, 50);
        assertEquals(3, GameCanvas.cupCount);
        waitForCups();
        int[] order = GameCanvas.slotOrder;
        assertTrue(order[0] != order[1] && order[1] != order[2] && order[0] != order[2]);
        int item = 0;
        while (order[item] != GameCanvas.targetValue) item++;
        // Keys 7, 8 and 9 pick cups 0, 1 and 2.
        tap(6 + item + 1);
        playUntilPushed(30);
        assertEquals(1, GameCanvas.answerResult);
        assertEquals(9, GameCanvas.commandScreen);

        enter(49, 0);
        assertEquals(2, GameCanvas.cupCount);
        waitForCups();
        // With two cups, this picks the cup that does not hold the target.
        tap(GameCanvas.slotOrder[0] == GameCanvas.targetValue ? 8 : 7);
        playUntilPushed(30);
        assertEquals(-1, GameCanvas.answerResult);
        assertEquals(9, GameCanvas.commandScreen);
    }

    /** Keys of screen 48 act when they are released. */
    private static void click(int idx) {
        tap(idx);
        frames(1);
    }

    @Test
    public void hiddenShape48ChoosingTheShapeThatWasUnderTheMarkWinsAnotherLosesAndRevealsIt() {
        // Loaded before screen 48 is entered.
        ObjectPool.loadResource(14, 24);
        enter(48, 70);
        assertEquals(5, GameCanvas.iconCount);
        assertEquals(4, GameCanvas.itemCount);
        assertEquals(GameCanvas.iconIds[GameCanvas.hiddenIndex], GameCanvas.targetId);
        // 40 frames, two seconds, bring screen 48 to levelState 2.
        frames(40);
        assertEquals(2, GameCanvas.levelState);
        int right = 0;
        while (GameCanvas.itemIdList[right] != GameCanvas.targetId) right++;
        // Key 4 moves the cursor one item; each press acts on its release, hence click.
        for (int i = 0; i < right; i++) click(4);
        click(5);
        assertEquals(1, GameCanvas.answerResult);
        assertPushed(9);

        enter(48, 0);
        assertEquals(3, GameCanvas.itemCount);
        frames(40);
        // Moves off item 0 when it is the target, so the pick loses.
        if (GameCanvas.itemIdList[0] == GameCanvas.targetId) click(4);
        click(5);
        assertEquals(-1, GameCanvas.answerResult);
        assertTrue(GameCanvas.wasLoaded);
        assertPushed(9);
    }

    @Test
    public void chain24LightingTheFuseThatLightsTheTargetCountWinsAnotherFuseLoses() {
        enter(24, 10);
        assertEquals(2, GameCanvas.slotOrder.length);
        assertTrue(GameCanvas.targetLit == 4 || GameCanvas.targetLit == 2);
        while (GameCanvas.slotOrder[GameCanvas.cursorIndex] != GameCanvas.selectedRow) tap(4);
        tap(5);
        // levelState 1 follows the lighting; the result comes only when the chain has burnt,
        // within 40 frames.
        assertEquals(1, GameCanvas.levelState);
        playUntilPushed(40);
        assertEquals(1, GameCanvas.answerResult);
        assertEquals(GameCanvas.targetLit, GameCanvas.litCount);
        assertEquals(9, GameCanvas.commandScreen);

        enter(24, 80);
        assertEquals(4, GameCanvas.slotOrder.length);
        if (GameCanvas.slotOrder[0] == GameCanvas.selectedRow) tap(3);
        tap(11);
        playUntilPushed(40);
        assertEquals(-1, GameCanvas.answerResult);
        assertEquals(9, GameCanvas.commandScreen);
    }

    /** Extends path from node until every line is used, trying the moves in turn. */
    private static boolean stroke(int node, boolean[][] used, int left, List<Integer> path) {
        path.add(node);
        if (left == 0) return true;
        // Columns 4 to 8 of a node's row hold its neighbours, with negatives for none; a line is
        // marked used in both directions.
        for (int k = 4; k < 9; k++) {
            int next = GameCanvas.linkItems[node][k];
            if (next < 0 || used[node][next]) continue;
            used[node][next] = used[next][node] = true;
            if (stroke(next, used, left - 1, path)) return true;
            // Unmarks the line so that another branch can use it.
            used[node][next] = used[next][node] = false;
        }
        path.remove(path.size() - 1);
        return false;
    }

    private static int degree(int node) {
        int d = 0;
        for (int k = 4; k < 9; k++) if (GameCanvas.linkItems[node][k] >= 0) d++;
        return d;
    }

    /** The first node whose degree has the given parity. */
    private static int nodeOfParity(int parity) {
        int i = 0;
        while (degree(i) % 2 != parity) i++;
        return i;
    }

    @Test
    public void oneStroke40DrawingEveryLineOnceWinsStartingAtAnEvenNodeLoses() {
        enter(40, 40);
        int n = GameCanvas.linkItems.length, lines = 0;
        // Each line adds to the degree of both its ends, so lines / 2 counts it once.
        for (int i = 0; i < n; i++) lines += degree(i);
        List<Integer> path = new ArrayList<Integer>();
        // A stroke that draws every line of a figure with two odd nodes must start at one of them.
        assertTrue(stroke(nodeOfParity(1), new boolean[n][n], lines / 2, path));
        for (int node : path) {
            // The result stays 0 until the last line is drawn.
            assertEquals(0, GameCanvas.answerResult);
            // Key 6 + n selects node n.
            tap(6 + node);
        }
        assertEquals(1, GameCanvas.answerResult);
        assertPushed(9);

        // Both figures of the band have two odd nodes, so a stroke from an even node cannot
        // draw every line: the walk ends stuck.
        enter(40, 0);
        tap(6 + nodeOfParity(0));
        // Ten taps are allowed; each goes to the lowest node with a line still undrawn.
        for (int step = 0; step < 10 && GameCanvas.answerResult == 0; step++) {
            int next = 0;
            while (!Display2.hasUndrawnLine(next)) next++;
            tap(6 + next);
        }
        assertEquals(-1, GameCanvas.answerResult);
        assertPushed(9);
    }
}
