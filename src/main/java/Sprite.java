/** A sprite sheet from pack /1: frames, palettes and, for fonts, the character table. */
import javax.microedition.lcdui.*;
public class Sprite {
    public String[] labels;
    public void draw(Graphics g, int frame, int x, int y, int flags) {}
    public void drawText(Graphics g, String s, int x, int y, int anchor) {}
    public void drawText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {}
    public short[] wrapText(String s, int width) { return null; }
    public int textWidth(String s) { return 0; }
    public void setPalette(int p) {}
    public int getFrameWidth(int f) { return 0; }
    public int getFrameHeight(int f) { return 0; }
    public int getLineHeight() { return 0; }
    public int getSpacing() { return 0; }
    public void setStyle(int s) {}
    public void setRegion(int a, int b, int c, int d) {}
    public void reset() {}
    public void release() {}
    public void clearFrames() {}
}
