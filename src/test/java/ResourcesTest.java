/*
 * Checks resource loading and the helpers built on it: sprites and tile sets after start-up, the
 * run through mode 2 up to mode 3, string lookup, word wrapping, Cursor timing and the element
 * store/load round trip. Only the first test calls Emu.start. The others use whatever state the
 * canvas holds when they run.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class ResourcesTest {
    @Test
    public void startupAndLoaderReachMainMenu() {
        Emu.start();
        assertNotNull(GameCanvas.sprites[22]);
        assertNotNull(GameCanvas.sprites[51]);
        assertEquals(98, GameCanvas.tileSets.length);
        // With cursor cleared, the run started by advanceScene(3) through mode 2 must create it
        // again.
        GameCanvas.cursor = null;
        GameCanvas.advanceScene(3);
        Emu.frames(1);
        assertEquals(2, GameCanvas.currentMode);
        assertTrue(Emu.until(3, 200));
        assertNotNull(GameCanvas.sprites[1]);
        assertNotNull(GameCanvas.sprites[33]);
        assertNotNull(GameCanvas.cursor);
        // By the time mode 3 is reached, loadCount has caught up with loadTotal.
        assertEquals(GameCanvas.loadTotal, GameCanvas.loadCount);
        assertEquals("Credits", GameCanvas.buildString(43));
        GameCanvas.menuCursor = 0;
        Emu.key(Emu.DOWN);
        assertEquals(1, GameCanvas.menuCursor);
        GameCanvas.loadElement(0, 16);
        assertTrue(GameCanvas.elementVisible);
    }

    /**
     * Loads resource /1 and builds a sprite from it, used by these tests to measure and wrap text.
     */
    static Sprite font() {
        GameCanvas.loadResource("/1");
        return GameCanvas.loadSpriteWithTable(14, 9, true);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlinesAndSkipsMarkup() {
        Sprite s = font();
        // A backslash followed by a digit is markup and adds no width.
        assertEquals(s.textWidth("ab"), s.textWidth("\\1a\\0b"));
        short[] l = s.wrapText("ab \\1ab ab\n\nab", s.textWidth("ab ab"));
        // Worked example for "ab \1ab ab\n\nab" at the width of "ab ab". The first value is the
        // line count, 4, followed by start and end pairs. The pairs are 0–7, where the space
        // breaks the line and the markup takes no width; 8–10, ending at the first newline; 11–11,
        // the empty line between the two newlines; and 12–14.
        short[] want = { 4, 0, 7, 8, 10, 11, 11, 12, 14 };
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], l[i]);
        }
        // A word with no space is cut at the width limit, so "abcdef" at the width of "ab" gives
        // three lines.
        assertEquals(3, s.wrapText("abcdef", s.textWidth("ab"))[0]);
    }

    @Test
    public void cursorFinishesOneShotsButNeverLoops() {
        // With animation 1 played once, a speed of three STEP units takes it to frame 3 and stops
        // it. After a tick and a speed of one STEP it runs again. Animation 0 with -1 is stopped
        // by a speed of 100 STEP units.
        Cursor c = new Cursor(GameCanvas.loadSprite(12, false), 0, 0);
        c.setAnim(1, 1);
        c.setSpeed(3 * Cursor.STEP);
        assertFalse(c.isRunning());
        assertEquals(3, c.getFrame());
        c.tick();
        c.setSpeed(Cursor.STEP);
        assertTrue(c.isRunning());
        c.setAnim(0, -1);
        c.setSpeed(100 * Cursor.STEP);
        assertFalse(c.isRunning());
    }

    @Test
    public void buildStringPresentAndAbsent() {
        GameCanvas.loadTable("/EN", 0);
        assertEquals("Yes", GameCanvas.buildString(15));
        // An id the table lacks gives null.
        assertNull(GameCanvas.buildString(768));
        assertTrue(GameCanvas.buildString(636).indexOf('\n') > 0);
    }

    @Test
    public void scanScriptReadsBackWhatRunScriptWrote() {
        // storeElement writes the current fields back into element 2. Loading another element and
        // then element 2 again brings back the changed clipY of 3, along with the labelSlot and
        // frameWidth shown.
        GameCanvas.loadElement(18, 2);
        assertEquals(20, GameCanvas.textAnchor);
        GameCanvas.clipY = 3;
        GameCanvas.storeElement(18, 2);
        GameCanvas.loadElement(18, 1);
        GameCanvas.loadElement(18, 2);
        assertEquals(3, GameCanvas.clipY);
        assertEquals(1, GameCanvas.labelSlot);
        assertEquals(220, GameCanvas.frameWidth);
    }
}
