/** An animation player over one Sprite: the clock runs in units, STEP units per animation frame. */
public class Cursor {
    static final int STEP = 60;
    public int x, y;
    public Sprite font;
    int anim, loops = 1, time;

    public Cursor(Sprite s, int x, int y) {
        font = s;
        setPosition(x, y);
    }

    public void setSprite(Sprite s) {
        font = s;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Starts animation a from its first frame, loops times (-1 = forever). */
    public void setAnim(int a, int loops) {
        anim = a;
        this.loops = loops;
        time = 0;
    }

    public int getAnim() {
        return anim;
    }

    int length() {
        return font == null ? 0 : font.anims[anim].length * STEP;
    }

    /** The frame index within the animation; the last one once it has finished. */
    public int getFrame() {
        int n = length();
        // While the clock runs, time % n wraps it into the loop: 3 frames (n 180) at time 250 give
        // 70, frame 1.
        return n == 0 ? 0 : (isRunning() ? n - 1 : time % n) / STEP;
    }

    /** The animation has finished its loops. */
    public boolean isRunning() {
        // True once a finite loop count has played out, never for loops <= 0: 3 frames, 2 loops
        // reach it from time 360.
        return loops > 0 && time > 0 && time >= length() * loops;
    }

    /** Advances the clock by n units. */
    public void setSpeed(int n) {
        time += n;
    }

    /** Steps the clock and draws the current frame at (x, y) to GameCanvas.graphics. */
    public void tick() {
        // Each frame lasts 6 ticks.
        time += 10;
        if (font != null) {
            font.draw(GameCanvas.graphics, font.anims[anim][getFrame()], x, y, 0);
        }
    }

    public void setDirection(int a, int b) {}

    public int index() {
        return 0;
    }

    public int offset() {
        return 0;
    }
}
