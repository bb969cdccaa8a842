import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet from pack /2 or /8: frame boxes with anchor points, and animations of timed
 * frames. The art itself is a blank placeholder, so frames paint nothing; actor 0 is the font and
 * draws its text with the platform font, its current palette choosing the colour.
 */
final class Actor {
    /** Pixel width of the last text passed to setText. */
    static int width;
    /** Working copy of the widths of the last text laid out by buildWidths. */
    static short[] pendingTextWidths;
    private static final int[] COLORS = {0xFFFFFF, 0xFFE000, 0x80C0FF, 0xFF8080, 0x80FF80, 0xC0C0C0, 0xFFA040, 0xFF80FF, 0x404040};
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private int palettes;
    private int[][] frames;
    private int[][] anims;
    private int frame;
    private int layer;
    private int x;
    int y;
    private int priority;
    private short[] palette;

    /** Reads an entry laid out as: u8 palettes; u16 F, F x {s8 ox, s8 oy, u8 w, u8 h, u8 k, k x (s8, s8)}; u16 A, A x {u8 n, n x {u8 frame, u8 dur, s8 dx, s8 dy}}. */
    Actor(byte[] data) {
        int p = 0;
        palettes = data[p++] & 255;
        frames = new int[GameCanvas.readShort(data, p) & 0xFFFF][];
        p += 2;
        for (int i = 0; i < frames.length; i++) {
            // The anchor count is the fifth header byte, so it is read before p moves past the
            // five header bytes; each anchor then takes two signed bytes.
            int k = data[p + 4] & 255;
            int[] f = frames[i] = new int[4 + 2 * k];
            // The offsets keep their sign; width and height below are masked to 0-255.
            f[0] = data[p];
            f[1] = data[p + 1];
            f[2] = data[p + 2] & 255;
            f[3] = data[p + 3] & 255;
            p += 5;
            for (int j = 0; j < 2 * k; j++) f[4 + j] = data[p++];
        }
        anims = new int[GameCanvas.readShort(data, p) & 0xFFFF][];
        p += 2;
        for (int i = 0; i < anims.length; i++) {
            // Each timed frame is four ints: frame and duration unsigned, dx and dy signed, and (j
            // & 3) picks the column.
            int[] a = anims[i] = new int[4 * (data[p++] & 255)];
            for (int j = 0; j < a.length; j++) a[j] = (j & 3) < 2 ? data[p++] & 255 : data[p++];
        }
    }

    private int[] box(int n) {
        return n >= 0 && n < frames.length ? frames[n] : null;
    }

    private int[] anim(int n) {
        // A missing or empty animation reads as one frame of box 0 lasting 1, with no offset, so
        // callers never get an empty array.
        return n >= 0 && n < anims.length && anims[n].length > 0 ? anims[n] : new int[] {0, 1, 0, 0};
    }

    int frameWidth(int n) {
        int[] f = box(n);
        return f == null ? 0 : f[2];
    }

    int frameHeight(int n) {
        int[] f = box(n);
        return f == null ? 0 : f[3];
    }

    int getFrameCount(int a) {
        return anim(a).length >> 2;
    }

    int getFrameDuration(int a, int n) {
        int[] an = anim(a);
        return n >= 0 && 4 * n < an.length ? an[4 * n + 1] : 0;
    }

    /** Paints frame n at x,y. The placeholder art is blank, so only the frame's existence is checked. */
    void draw(Graphics g, int n, int x, int y, int flags, int dx, int dy) {
        if (g == null || box(n) == null) return;
    }

    void paintFrame(Graphics g, int a, int n, int x, int y, int flags, int dx) {
        int[] an = anim(a);
        if (n < 0 || 4 * n >= an.length) return;
        draw(g, an[4 * n], x + an[4 * n + 2], y + an[4 * n + 3], flags, 0, 0);
    }

    /** Fills rect with the box of the given animation frame, relative to the sprite's position. */
    void getBounds(int a, int n, int unused, int[] rect, int unused2, boolean unused3) {
        int[] an = anim(a);
        // A frame index past the animation's end falls back to box 0, and a missing box fills rect
        // with zeros.
        int[] f = box(4 * n < an.length ? an[4 * n] : 0);
        if (f == null) f = new int[4];
        rect[0] = f[0];
        rect[1] = f[1];
        rect[2] = f[2];
        rect[3] = f[3];
    }

    int[] getAnchorPoints(int n, int[] out, int unused, int unused2) {
        int[] f = box(n);
        // k is twice the anchor count, as (x, y) pairs; the result is always a new array and out
        // is never written.
        int k = f == null ? 0 : f.length - 4;
        int[] r = new int[k];
        if (k > 0) System.arraycopy(f, 4, r, 0, k);
        return r;
    }

    int getFrame() {
        return frame;
    }

    void setFrame(int v) {
        // With two or more palettes v is clamped to 0..palettes-1, so 5 with 3 palettes gives 2;
        // with 0 or 1 palette any value is kept.
        frame = palettes <= 1 ? v : Math.max(0, Math.min(v, palettes - 1));
    }

    int getLayer() {
        return layer;
    }

    void setLayer(int v) {
        layer = v;
    }

    void setPalette(short[] p) {
        palette = p;
    }

    int getX() {
        return x;
    }

    void setX(int v) {
        x = v;
    }

    int getY() {
        return y;
    }

    void setPriority(int p) {
        priority = p;
    }

    void resetFrame() {
        frame = 0;
    }

    void updateFrame() {
        // Wraps frame into the palette range, so frame 4 with 3 palettes becomes 1.
        if (palettes > 0) frame %= Math.max(1, palettes);
    }

    void release() {
        frames = new int[0][];
        anims = new int[0][];
    }

    /** Drops the cached image of a tile entry; placeholder art keeps no images. */
    static void clearEntry(int idx) {
    }

    /** Draws text with the platform font; mode holds the lcdui anchor bits. */
    void drawLabel(Graphics g, String text, int x, int y, int mode) {
        if (!GameCanvas.hasDrawn || g == null) return;
        g.setFont(FONT);
        // A negative layer uses its absolute value, and a layer past the table takes the last
        // colour: layer 12 draws 0x404040.
        g.setColor(COLORS[Math.min(COLORS.length - 1, Math.abs(layer))]);
        // Bit 1 centres and wins over bit 8 (right); bit 2 lifts the text by half the font height,
        // so y marks its middle.
        int anchor = (mode & 1) != 0 ? Graphics.HCENTER : (mode & 8) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        if ((mode & 2) != 0) y -= FONT.getHeight() >> 1;
        g.drawString(text, x, y, anchor | Graphics.TOP);
    }

    void setText(String text, Object unused) {
        width = text == null ? 0 : FONT.stringWidth(text);
    }

    /** Widths of each character of text, as the layout of a text widget. */
    short[] buildWidths(String text, int style, boolean unused) {
        // At most 700 widths are kept; a null text throws.
        short[] w = new short[Math.min(700, text.length())];
        for (int i = 0; i < w.length; i++) w[i] = (short) FONT.charWidth(text.charAt(i));
        pendingTextWidths = w;
        return w;
    }

    /** Breaks text into lines no wider than max: [0] is the line count, then the start and end of each line. */
    int[] wrapText(String text, int max, boolean unused) {
        // Every line takes at least one character, so there are never more lines than characters;
        // slot 0 holds the count.
        int[] out = new int[1 + 2 * (text.length() + 1)];
        int start = 0;
        while (start < text.length()) {
            int end = start, lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n' && FONT.substringWidth(text, start, end - start + 1) <= max) {
                if (text.charAt(end) == ' ') lastSpace = end;
                end++;
            }
            // A line cut for width breaks at its last space: "ab cd" too wide at 'd' gives the
            // line [0, 2). A space at start itself is not used.
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) end = lastSpace;
            // A single character wider than max still forms a line, so start always advances.
            if (end == start) end++;
            out[1 + 2 * out[0]] = start;
            out[2 + 2 * out[0]] = end;
            out[0]++;
            // The space or newline that ended the line is skipped, so the next line does not start
            // with it.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        return out;
    }
}
