/** An animation player over one Sprite. */
public class Cursor {
    public int x, y;
    public Sprite font;
    public Cursor(Sprite s, int x, int y) {}
    public void setSprite(Sprite s) {}
    public void setPosition(int x, int y) {}
    public void setAnim(int a, int loops) {}
    public int getAnim() { return 0; }
    public int getFrame() { return 0; }
    public boolean isRunning() { return false; }
    public void setSpeed(int n) {}
    public void tick() {}
    public void setDirection(int a, int b) {}
    public int index() { return 0; }
    public int offset() { return 0; }
}
