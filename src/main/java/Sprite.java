/** A sprite sheet from pack /1: frame sizes, animations and, for fonts, the character table. */
import javax.microedition.lcdui.*;
public class Sprite {
    public String[] labels = new String[1];
    /** Frame widths and heights; animation frame lists; font characters (glyph i = frame i), or null. */
    short[] w, h;
    short[][] anims;
    String table;
    int palette, spacing;

    /** Parses a /1 item: groups (count, w, h) of frames, then animations (length, frames). */
    Sprite(int[] d) {
        // First pass: d[0] groups of (count, w, h) give the frame total n and leave p on the
        // animation count. For example, d = {2, 3,9,9, 1,5,7, ...} gives 4 frames and p = 7.
        int p = 1, n = 0;
        for (int i = 0; i < d[0]; i++, p += 3) {
            n += d[p];
        }
        w = new short[n];
        h = new short[n];
        n = 0;
        // Second pass walks the same group starts and copies each group's size to its run of
        // frames.
        for (int i = 1; i < p; i += 3) {
            for (int k = 0; k < d[i]; k++, n++) {
                w[n] = (short) d[i + 1];
                h[n] = (short) d[i + 2];
            }
        }
        anims = new short[d[p++]][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[d[p++]];
            for (int k = 0; k < anims[a].length; k++) {
                anims[a][k] = (short) d[p++];
            }
        }
    }

    /** The art is missing: every frame is a blank placeholder. */
    public void draw(Graphics g, int frame, int x, int y, int flags) {}

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, new short[] { 1, 0, (short) (s == null ? 0 : s.length()) }, x, y, 0, 1, anchor);
    }

    /** Draws lines first.. of a wrapText result; "\N" switches to palette N. */
    public void drawText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        // A negative count, or one that runs past the last line, draws all remaining lines.
        if (count < 0 || first + count > lines[0]) {
            count = lines[0] - first;
        }
        int lh = getLineHeight() + spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * lh / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * lh;
        }
        // "\N" palette switches last only for this call; the caller's palette is put back at the
        // end.
        int p = palette;
        for (int i = first; i < first + count; i++, y += lh) {
            int a = lines[2 * i + 1], b = lines[2 * i + 2];
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= width(s, a, b) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= width(s, a, b);
            }
            for (int k = a; k < b; k++) {
                int c = glyph(s.charAt(k));
                // A backslash and the digit after it are consumed and never drawn or measured.
                if (s.charAt(k) == '\\') {
                    setPalette(s.charAt(++k) - '0');
                } else if (c >= 0) {
                    draw(g, c, cx, y, 0);
                    cx += w[c];
                }
            }
        }
        palette = p;
    }

    /** Breaks s into lines no wider than width at spaces and at "\n"; [0] = line count, then start, end per line. */
    public short[] wrapText(String s, int width) {
        int len = s == null ? 0 : s.length();
        // Holds the line count plus a start and an end for at most len + 1 lines.
        short[] r = new short[2 * len + 3];
        int n = 0, start = 0, sp = -1, lw = 0;
        // The end of the string acts as a final "\n", so the last line is always closed; a null or
        // empty string gives one empty line (0, 0).
        for (int i = 0; i <= len; i++) {
            char c = i < len ? s.charAt(i) : '\n';
            if (c == '\\') {
                i++;
                continue;
            }
            lw += glyph(c) < 0 ? 0 : w[glyph(c)];
            if (c == ' ') {
                sp = i;
            }
            // The break needs i > start, so each line keeps at least one character even when that
            // glyph alone is too wide.
            if (c == '\n' || lw > width && i > start) {
                // The last space on the line is preferred. With glyphs 4 wide and width 10, "ab
                // cd" gives lines (0, 2) and (3, 5).
                int end = c == '\n' ? i : sp > start ? sp : i;
                r[2 * n + 1] = (short) start;
                r[2 * n + 2] = (short) end;
                n++;
                // A newline or the breaking space is skipped. A hard cut starts the next line at
                // the overflowing character, which is read again because i = start - 1.
                start = c == '\n' || end == sp ? end + 1 : end;
                i = start - 1;
                lw = 0;
                sp = -1;
            }
        }
        r[0] = (short) n;
        return r;
    }

    public int textWidth(String s) {
        return s == null ? 0 : width(s, 0, s.length());
    }

    int width(String s, int a, int b) {
        int n = 0;
        for (int k = a; k < b; k++) {
            int c = glyph(s.charAt(k));
            if (s.charAt(k) == '\\') {
                k++;
            } else if (c >= 0) {
                n += w[c];
            }
        }
        return n;
    }

    int glyph(char c) {
        // Without a character table every glyph is -1, so text draws nothing and measures 0.
        return table == null ? -1 : table.indexOf(c);
    }

    public void setPalette(int p) {
        palette = p;
    }

    public int getFrameWidth(int f) {
        return w[f];
    }

    public int getFrameHeight(int f) {
        return h[f];
    }

    public int getLineHeight() {
        return h[0];
    }

    public int getSpacing() {
        return spacing;
    }

    /** Sets the extra pixels between lines. */
    public void setStyle(int s) {
        spacing = s;
    }

    /** Frames are prepared when drawn, so there is nothing to prepare ahead. */
    public void setRegion(int palette, int first, int last, int part) {}

    public void reset() {}

    public void release() {
        anims = null;
    }

    public void clearFrames() {
        w = h = null;
    }
}
