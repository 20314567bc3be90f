/*
 * Starts the game once: the first startApp fetches the display, sets the canvas's static midlet
 * link, builds, shows and starts the canvas. Later calls only show it again; pause stops sounds,
 * and destroy also stops the canvas.
 */
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

/** The MIDlet: creates the game canvas, shows it and runs the game thread. */
public class SolitaireMIDlet extends MIDlet {
    public static SolitaireMIDlet instance;
    public static Display display;
    static GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            GameCanvas.midlet = this;
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            canvas.start();
        } else {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        GameCanvas.stopSounds();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopSounds();
        canvas.stop();
    }
}
