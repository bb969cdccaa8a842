import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator's headless mode: its own class loader runs it, keys go to the canvas,
 * and the game's fields are read through that loader.
 */
public class MidletTest {
    /**
     * Loaded through the MIDlet's own class loader, so its statics are the running game's.
     * GameCanvas named directly here would be a separate class with its own fields.
     */
    private static Class<?> canvas;

    /**
     * Reads a static field of that class by name, with any numeric type narrowed to int.
     */
    private static int field(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    private static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        // The sleeps let the emulator take the press and the release as separate events before the
        // next key.
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    @Test
    public void startsInTheEmulatorReachesTheMenuAndQuitsOnExit() throws Exception {
        Headless.main(new String[] {"GloftBRC4"});
        Object midlet = MIDletBridge.getCurrentMIDlet();
        canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        // Polls up to 100 times at 100 ms, 10 seconds, for the title (3) before asserting it.
        for (int i = 0; i < 100 && field("screenId") != 3; i++) Thread.sleep(100);
        assertEquals(3, field("screenId"));
        // The sound prompt first; "yes" is the default, and the title comes back.
        key(-5);
        assertEquals(68, field("screenId"));
        key(-5);
        for (int i = 0; i < 50 && field("screenId") != 3; i++) Thread.sleep(100);
        key(-5);
        Thread.sleep(300);
        assertEquals(2, field("screenId"));
        // Up from the first item wraps to the last, exit; "yes" is above the default "no".
        key(-1);
        key(-5);
        assertEquals(68, field("screenId"));
        key(-1);
        key(-5);
        Thread.sleep(500);
        assertEquals(-1, field("pendingAction"));
        // Exit ends the MIDlet, so the bridge no longer holds the one started above.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
