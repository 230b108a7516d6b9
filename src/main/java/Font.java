// Font: text in the MIDP system font or 3x5 digits, palette colours, blank frames, animation timings.
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * lastWidth and height are static, so all Font instances share them and every layout call
 * overwrites height.
 */
public final class Font {
    public static int lastWidth;
    public static int height;
    public int variant;
    public int spacing;
    int[] animSteps = {};
    int[] animTicks = {};
    private int mode;
    /**
     * Line height for 3x5 text; system text always uses 10 px.
     */
    private int tinyPitch;
    private int[] slots = {};
    /**
     * -1 means no colour has been set, so layout falls back to palette slot 0, or to index 1 when
     * there are no slots.
     */
    private int color = -1;
    // Strings made only of these (carets are breaks) use the 3x5 glyphs in a mode 2 Font
    private static final String tinyCharacters = "0123456789+=/:%*#^";
    // 3x5 glyphs, bit 14 = top-left pixel, row by row
    private static final int[] glyphs = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef,
            0x7bcf, 0x5d0, 0xe38, 0x12a4, 0x410, 0x52a5, 0xaa8, 0x5f7d};

    // Entry: mode (0 none, 1 system font, 2 plus 3x5 digits), 3x5 line pitch, spacing, frame count,
    // animation count A, then A x (steps, ticks per step)
    public final void load(String pack, int index) {
        // On any failure the message is printed and the fields keep their earlier values. Example
        // with res.dat's SMALL entry {2, 6, 1, 0, 0}: mode 2, 6 px pitch, spacing 1, no
        // animations. Byte 3, the frame count, is not stored.
        try {
            GameCanvas.packInit(pack);
            byte[] d = GameCanvas.packReadAll(index);
            mode = d[0];
            tinyPitch = d[1];
            spacing = d[2];
            animSteps = new int[d[4]];
            animTicks = new int[d[4]];
            for (int a = 0; a < d[4]; a++) {
                animSteps[a] = d[5 + 2 * a];
                animTicks[a] = d[6 + 2 * a];
            }
        } catch (Exception e) {
            System.out.println("\n!!ERROR!! font_load::" + pack + "::" + index + "::" + e);
        }
    }

    public final void free() {
        animSteps = animTicks = new int[0];
    }

    public final void setPaletteCount(int n) {
        // Must run before setPaletteColor, whose slot has to be below n.
        slots = new int[n];
    }

    public final void setPaletteColor(int slot, int colorIndex) {
        slots[slot] = colorIndex;
    }

    public final void buildPalette(int which) {
    }

    public final void setColor(int colorIndex) {
        color = colorIndex;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        layout(g, s, x, y, anchor);
    }

    public final void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        layout(g, s, x, y, anchor);
    }

    public final int stringWidth(String s) {
        // Measures without drawing: layout returns the widest line and also sets height.
        return layout(null, s, 0, 0, 0);
    }

    public final void measure(String s) {
        // Like stringWidth, but keeps the width in the static lastWidth.
        lastWidth = layout(null, s, 0, 0, 0);
    }

    // Variants 1-6 (digit styles) pick plain, bold, italic, bold italic, underlined, bold underlined
    private final javax.microedition.lcdui.Font sys() {
        return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, variant > 0 ? variant - 1 : 0,
                javax.microedition.lcdui.Font.SIZE_SMALL);
    }

    private final int width(String line, boolean tiny) {
        // Each 3x5 glyph advances 4 px, with no gap after the last, so two digits are 7 px wide
        // and empty text is 0.
        return tiny ? Math.max(0, 4 * line.length() - 1) : sys().stringWidth(line);
    }

    // Splits at '\n' and '^' runs (n carets = (n + 1) / 2 breaks), sets height, returns the widest
    // line, and draws when g is set; g's colour is kept
    private final int layout(Graphics g, String s, int x, int y, int anchor) {
        Vector lines = new Vector();
        boolean tiny = mode == 2;
        for (int i = 0; i < s.length(); i++) {
            // 3x5 glyphs are used only if every character has one, so a single letter switches the
            // whole string to the system font; this also means paintLine's glyph lookup never
            // misses.
            tiny &= tinyCharacters.indexOf(s.charAt(i)) >= 0;
        }
        // i runs one past the end, where a virtual '\n' closes the last line, so text ending in
        // '\n' gets a trailing empty line.
        for (int i = 0, start = 0; i <= s.length();) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (c != '^' && c != '\n') {
                i++;
                continue;
            }
            lines.addElement(s.substring(start, i));
            int run = 0;
            while (i < s.length() && s.charAt(i) == '^') {
                run++;
                i++;
            }
            // A single '\n' is consumed here; a caret run has already been consumed by the loop
            // above.
            i += run == 0 ? 1 : 0;
            // Adds empty lines for longer caret runs: three carets make two breaks, so "12^^^34"
            // becomes "12", "", "34".
            for (int b = 1; b < (run + 1) / 2; b++) {
                lines.addElement("");
            }
            start = i;
        }
        int pitch = tiny ? tinyPitch : 10;
        int w = 0;
        for (int k = 0; k < lines.size(); k++) {
            w = Math.max(w, width((String) lines.elementAt(k), tiny));
        }
        // Example: three system-font lines give a height of 30.
        height = lines.size() * pitch;
        if (g == null) {
            return w;
        }
        int top = (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
        int colorIndex = color >= 0 ? color : slots.length > 0 ? slots[0] : 1;
        int saved = g.getColor();
        g.setFont(sys());
        for (int k = 0; k < lines.size(); k++, top += pitch) {
            String line = (String) lines.elementAt(k);
            int lw = width(line, tiny);
            // 3x5 text centres on its advance (4 px a glyph): two-digit sums stay inside an 11 px cell
            int left = (anchor & Graphics.HCENTER) != 0 ? x - (tiny ? lw + 1 : lw) / 2 : (anchor & Graphics.RIGHT) != 0 ? x - lw : x;
            // White text gets a black shadow 1 px down-right for contrast on light bars
            if (colorIndex == 0) {
                paintLine(g, line, left + 1, top + 1, 0, tiny);
            }
            paintLine(g, line, left, top, GameCanvas.palette[colorIndex], tiny);
        }
        g.setColor(saved);
        return w;
    }

    // System-font lines sit with their baseline 8 px below the line top, so capitals and
    // descenders stay inside the 10 px line the callers lay out (the font's own ascent is larger)
    private static final void paintLine(Graphics g, String line, int x, int y, int rgb, boolean tiny) {
        g.setColor(rgb);
        if (!tiny) {
            g.drawString(line, x, y + 8, Graphics.BASELINE | Graphics.LEFT);
            return;
        }
        for (int j = 0; j < line.length(); j++) {
            // Pixel p of a glyph is drawn at column p % 3 and row p / 3, and is read from bit 14 -
            // p.
            for (int p = 0, bits = glyphs[tinyCharacters.indexOf(line.charAt(j))]; p < 15; p++) {
                if ((bits >> 14 - p & 1) != 0) {
                    g.fillRect(x + 4 * j + p % 3, y + p / 3, 1, 1);
                }
            }
        }
    }
}
