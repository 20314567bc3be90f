import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

/**
 * Stand-in for the operator's "more games" portal service, which is not part of this project.
 * It offers nothing: no portal item in the main menu, no exit through the portal, nothing painted.
 */
public class PlatformSupport {
    public static void initPlatform(MIDlet midlet, Display display, int width, int height) {
    }

    public static boolean hasFeature() {
        return false;
    }

    public static boolean canExit() {
        return false;
    }

    public static void paint(Graphics g) {
    }
}
