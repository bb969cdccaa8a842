/*
 * Acts as the MIDlet entry point: the first startApp creates the one GameCanvas and starts its
 * loop, each startApp calls onShow, pauseApp requests a redraw, and destroyApp calls
 * syncSaveRecord(true) and sets pendingAction to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBRC4
extends MIDlet {
    static GloftBRC4 instance;
    static GameCanvas game = null;

    public GloftBRC4() {
        instance = this;
    }

    public final void startApp() {
        if (game == null) {
            game = new GameCanvas(this, Display.getDisplay(this));
            game.startLoop();
        }
        game.onShow();
    }

    public final void pauseApp() {
        GameCanvas.requestRedraw();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameEngine.syncSaveRecord(true);
            GameCanvas.pendingAction = -1;
        }
    }
}
