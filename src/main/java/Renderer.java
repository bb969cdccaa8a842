/**
 * Releases what the screen drawing holds before the MIDlet ends.
 */
final class Renderer {
    /**
     * Clears static state only, so a later start finds no running animations and no graphics
     * reference.
     */
    static void reset() {
        Animation.stopAll();
        GameCanvas.graphics = null;
    }
}
