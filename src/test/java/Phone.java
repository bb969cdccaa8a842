import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Gives the tests MicroEmulator's phone without a window, so that fonts measure text. */
final class Phone {
    private static boolean ready;

    static synchronized void start() {
        if (ready) return;
        final FontManager fonts = new J2SEFontManager();
        DeviceImpl device = new J2SEDevice();
        device.init(new EmulatorContext() {
            private DeviceDisplay display;
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() {
                if (display == null) display = new J2SEDeviceDisplay(this);
                return display;
            }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
        ready = true;
    }
}
