import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The mode-3 "6-hour" test, screen 69: entered from the main menu's section 2 through screens 0
 * and 66, played with the keys to its result, which recordSixHourResult writes to the 8-entry
 * history at 1392-1431, then back to the main menu. The menu's section and save flags
 * (menuSection, hasSave), which the main menu sets, an empty save (which the start loads), and
 * gameStarted 5, without which screen 66 paints the mini-game header through actors that mode 3
 * never loads, are set here.
 */
public class SixHourTestTest {
    private static Image screen;

    /**
     * Frames are painted only once the screen image exists.
     */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.step(50);
            if (screen != null) {
                GameCanvas.graphics = screen.getGraphics();
                Display2.paintScreen();
            }
        }
    }

    /** A key pressed in one frame and let go in the next, as on the phone. */
    private static void tap(int key) {
        GameCanvas.press(key, true);
        frames(1);
        GameCanvas.press(key, false);
        frames(1);
    }

    /** From the main menu through 0 and 66 into 69. */
    private static void enterTest() {
        // These are the fields the main menu would set. They must be in place before fire opens
        // the test.
        GameCanvas.menuSection = 2;
        GameCanvas.hasSave = true;
        GameCanvas.gameStarted = 5;
        tap(5);
        // Up to 100 frames, 5 seconds, to pass through 0 and reach 66.
        for (int i = 0; i < 100 && GameCanvas.screenId != 66; i++) frames(1);
        assertEquals(66, GameCanvas.screenId);
        tap(5);
        frames(1);
        assertEquals(69, GameCanvas.screenId);
    }

    /** Every value into the box of digit key box + 1, dropped with fire. */
    private static void playAllInto(int box) {
        // Nine values, each moved with its key and then dropped with fire.
        for (int i = 0; i < 9; i++) {
            tap(7 + box);
            tap(5);
        }
    }

    @Test
    public void aPlayedTestRecordsTheFullestBoxOnceInSixHoursAndReturnsToTheMenu() {
        Phone.toTheMainMenu();
        screen = Image.createImage(128, 160);
        // A fixed seed, so the order and step values come out the same on every run.
        GameCanvas.random = new Random(3);

        enterTest();
        int type = GameCanvas.orderValues[0];
        int sum = 0;
        // Once all nine values go in, the box should hold the sum of the step values.
        for (int v : GameCanvas.stepValues) sum += v;
        int runs = GameCanvas.buffer[1164];
        playAllInto(0);
        assertEquals(sum, GameCanvas.boxTotals[type]);
        assertEquals(1, GameCanvas.levelState);
        assertEquals(runs + 1, GameCanvas.buffer[1164]);
        assertEquals(type, GameCanvas.buffer[1424]);
        assertTrue(GameCanvas.readShort(GameCanvas.buffer, 1392) > 2000);
        // The release of the last drop did not leave the result; fire, after it has shown, does.
        assertEquals(69, GameCanvas.screenId);
        frames(10);
        tap(5);
        frames(5);
        assertEquals(2, GameCanvas.screenId);

        // Again at once: the 6-hour wait is not over, so nothing is written.
        enterTest();
        // The left soft key pauses the test; back goes on with it.
        tap(18);
        frames(1);
        assertEquals(11, GameCanvas.screenId);
        tap(19);
        frames(1);
        assertEquals(69, GameCanvas.screenId);
        playAllInto(0);
        // The second play ends too, but the run count stays the same: the 6-hour wait holds back
        // the write.
        assertEquals(1, GameCanvas.levelState);
        assertEquals(runs + 1, GameCanvas.buffer[1164]);
        assertTrue(GameCanvas.sixHourWaiting);
        frames(10);
        tap(5);
        frames(5);

        // Six hours later (no stamp), the eighth result also sums up the history: with 3 on
        // seven entries and another type new, the summary is the pair of the two.
        GameCanvas.writeShort(GameCanvas.buffer, 1432, (short) 0);
        // All eight history entries are set to 3, with byte 1444 at 7, so this result is the
        // eighth.
        for (int k = 0; k < 8; k++) GameCanvas.buffer[1424 + k] = 3;
        GameCanvas.buffer[1444] = 7;
        enterTest();
        // Box 1 is chosen when box 0 holds type 3, so the new result is of another type.
        int box = GameCanvas.orderValues[0] == 3 ? 1 : 0;
        type = GameCanvas.orderValues[box];
        playAllInto(box);
        assertEquals(type, GameCanvas.buffer[1424]);
        // The summary byte at 1445 indexes edgePairs from 15. The pair holds the two types,
        // smaller first.
        int[] pair = GameCanvas.edgePairs[GameCanvas.buffer[1445] - 15];
        assertEquals(Math.min(3, type) + "," + Math.max(3, type), pair[0] + "," + pair[1]);
    }
}
