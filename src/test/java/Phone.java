/*
 * Sets up MicroEmulator's J2SE device and an in-memory record store manager, which the MIDP
 * classes the game calls reach through DeviceFactory and MIDletBridge. start must run before any
 * test touches the game; toTheMainMenu calls it and then steps the game by hand, pressing fire on
 * the prompts, until the main menu shows.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Gives the tests MicroEmulator's phone without a window, so that fonts measure text, and its
 * record stores, kept in memory for the test class's JVM.
 */
final class Phone {
    /**
     * Guards start so that a second call keeps the device and record stores of the first rather
     * than replacing them.
     */
    private static boolean ready;

    /**
     * Synchronized so that two callers cannot both find ready false and each install a device.
     */
    static synchronized void start() {
        if (ready) return;
        final FontManager fonts = new J2SEFontManager();
        DeviceImpl device = new J2SEDevice();
        // The null display component and input method leave no window or input hooked to the
        // device; only the display and font manager are real.
        device.init(new EmulatorContext() {
            private DeviceDisplay display;
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() {
                // Built on first request and then reused, so every caller gets the same display
                // bound to this context.
                if (display == null) display = new J2SEDeviceDisplay(this);
                return display;
            }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
        // Created once and captured by the emulator below, so a record store that a test writes
        // and closes can be opened again with the same contents.
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        // Set only after both setDevice and setMicroEmulator have run, so an exception before this
        // point lets a later call try again.
        ready = true;
    }

    /** From the start to the main menu: loading, the title, "yes" to the sound prompt, the title again. */
    static void toTheMainMenu() {
        start();
        GameEngine.queueSetScreen(0);
        // Each pass steps 100 ms of game time, so 300 passes allow at most 30 seconds; the loop
        // can end on any other screen without failing.
        for (int i = 0; i < 300 && GameCanvas.screenId != 2; i++) {
            // Only the title (3) and the sound prompt (68) get fire, so no keys reach the loading
            // screen.
            boolean ask = GameCanvas.screenId == 3 || GameCanvas.screenId == 68;
            // The press and release fall in different steps, so the game sees fire down in one
            // frame and up in the next.
            if (ask) GameCanvas.press(5, true);
            GameCanvas.step(50);
            if (ask) GameCanvas.press(5, false);
            GameCanvas.step(50);
        }
    }
}
