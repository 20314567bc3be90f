import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test support: MicroEmulator's device without a window, and the game canvas driven frame by frame. */
public class Emu {
    static GameCanvas canvas;

    /** Sets up the emulated device and an in-memory record store once, empties the store and makes a new game canvas (no game thread) that has run its start-up frame. */
    public static GameCanvas start() {
        // DeviceFactory keeps the device for the whole test run, so only the first start builds
        // it; later starts just empty the store and make a new canvas.
        if (DeviceFactory.getDevice() == null) {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final FontManager fm = new J2SEFontManager();
            EmulatorContext ctx = new EmulatorContext() {
                // Created inside the context so it can be handed that context as "this".
                DeviceDisplay dd = new J2SEDeviceDisplay(this);
                public DisplayComponent getDisplayComponent() { return dc; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public java.io.InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            J2SEDevice device = new J2SEDevice();
            device.init(ctx);
            DeviceFactory.setDevice(device);
            final RecordStoreManager rsm = new MemoryRecordStoreManager();
            // MIDletBridge reaches the record store through this emulator, so the game's records
            // live in memory and vanish with clearStore.
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return rsm; }
                public Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return null; }
                public java.io.InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
                public void notifyDestroyed(MIDletContext c) {}
                public void destroyMIDletContext(MIDletContext c) {}
                public int checkPermission(String p) { return 1; }
                public boolean platformRequest(String url) { return false; }
            });
        }
        clearStore();
        return restart();
    }

    /** A new game canvas through its start-up frame, with the record store kept (the program started again). */
    public static GameCanvas restart() {
        // The old canvas is dropped, but the record store is not, so saved data read at start-up
        // is whatever earlier steps wrote.
        canvas = new GameCanvas();
        // Mode 0 is the start-up mode; it is only queued and the frame below applies it.
        GameCanvas.setNextMode(0, false, false);
        GameCanvas.frame();
        return canvas;
    }

    /** Empties the record store (a first start). */
    public static void clearStore() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Runs n frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.frame();
        }
    }

    /** Presses and releases a MIDP key code, then runs one frame. */
    public static void key(int keyCode) {
        // Press and release both happen before the frame, so the key is never held across frames;
        // the frame still has to see the press.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        GameCanvas.frame();
    }

    /** Runs frames until the mode is m, at most n frames; returns whether it got there. */
    public static boolean until(int m, int n) {
        // Checks the mode before each frame, so no frame runs if the mode already matches.
        for (int i = 0; i < n && GameCanvas.currentMode != m; i++) {
            GameCanvas.frame();
        }
        return GameCanvas.currentMode == m;
    }

    /**
     * Arrows, fire and soft keys use these negative device key codes; digit keys are sent as their
     * characters.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
}
