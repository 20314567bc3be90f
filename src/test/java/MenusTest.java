/*
 * Walks the menu screens the way a player would: each test queues a mode, runs frames and sends
 * keys, then checks the mode, cursor, dialog and setting fields. All tests share the one canvas
 * started in startUp. Each therefore sets the mode and fields it relies on instead of expecting a
 * fresh start. Emu.key runs one frame per press. The extra frames(1) calls let a mode queued
 * during that frame take effect before the check.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {
    /** Start-up (mode 0) through the loader to the sound question. */
    @BeforeClass
    public static void startUp() {
        Emu.start();
        // With timerEnd zeroed, the run must reach mode 8 with dialog 6 within 500 frames.
        GameCanvas.timerEnd = 0;
        assertTrue(Emu.until(8, 500));
        assertEquals(6, GameCanvas.dialogId);
    }

    /** The layouts the screens changed are read anew. */
    @AfterClass
    public static void restore() {
        GameCanvas.layout = null;
    }

    /** Main menu, then confirm on item i. */
    static void open(int i) {
        GameCanvas.setNextMode(3, true, true);
        Emu.frames(1);
        // The cursor is set directly rather than stepped with keys, so any item can be chosen. The
        // frame after FIRE applies the mode that FIRE queued.
        GameCanvas.menuCursor = i;
        Emu.key(Emu.FIRE);
        Emu.frames(1);
    }

    @Test
    public void soundQuestionLeadsToMainMenu() {
        // Emptying the store and reloading the config makes the sound question appear as on a
        // first start, with sound off.
        Emu.clearStore();
        GameCanvas.loadConfig();
        GameCanvas.setNextMode(218, true, true);
        assertTrue(Emu.until(8, 3));
        assertFalse(GameCanvas.soundOn);
        // UP then FIRE picks the answer that turns sound on. The main menu then opens with its
        // cursor at 0.
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertTrue(GameCanvas.soundOn);
        assertTrue(Emu.until(3, 500));
        assertEquals(0, GameCanvas.menuCursor);
        // Once answered, later starts keep the saved setting and do not ask again.
        GameCanvas.soundOn = false;
        GameCanvas.setNextMode(218, true, true);
        assertTrue(Emu.until(3, 5));
        assertFalse(GameCanvas.soundOn);
    }

    @Test
    public void mainMenuSkipsItem3AndItemsComeBack() {
        GameCanvas.setNextMode(3, true, true);
        Emu.frames(1);
        // Three DOWN presses from 0 land on 4, not 3. UP from 4 returns to 2, so item 3 is passed
        // over in both directions.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals(4, GameCanvas.menuCursor);
        Emu.key(Emu.UP);
        assertEquals(2, GameCanvas.menuCursor);
        // Pairs of a menu item and the mode it opens: item 5 opens mode 12 and item 6 opens mode
        // 19. The loop steps by two over the pairs, and the right soft key brings each one back to
        // mode 3.
        int[] items = {5, 12, 6, 19};
        for (int i = 0; i < 4; i += 2) {
            open(items[i]);
            assertEquals(items[i + 1], GameCanvas.currentMode);
            Emu.key(Emu.SOFT_RIGHT);
            Emu.frames(1);
            assertEquals(3, GameCanvas.currentMode);
        }
    }

    @Test
    public void optionsSoundStaysAndResetAsks() {
        GameCanvas.optionBytes[3] = 1;
        open(4);
        assertEquals(110, GameCanvas.currentMode);
        boolean s = GameCanvas.soundOn;
        // FIRE on the first item toggles sound. Leaving with the right soft key returns to the
        // main menu with the cursor still on item 4.
        Emu.key(Emu.FIRE);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.frames(1);
        assertEquals(4, GameCanvas.menuCursor);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(110, GameCanvas.currentMode);
        // Reopening the options screen shows the toggle was kept.
        assertEquals(!s, GameCanvas.soundOn);
        // UP moves to the item whose FIRE opens dialog 14.
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(14, GameCanvas.dialogId);
        // FIRE on the dialog's default answer returns to mode 110 with optionBytes[3] still 1.
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(110, GameCanvas.currentMode);
        assertEquals(1, GameCanvas.optionBytes[3]);
        // On the second ask, UP picks the other answer. That answer passes through mode 109 before
        // FIRE brings back mode 110 with menuId 56.
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(109, GameCanvas.currentMode);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(110, GameCanvas.currentMode);
        assertEquals(56, GameCanvas.menuId);
    }

    @Test
    public void helpTopicAndRules() {
        GameCanvas.optionBytes[3] = 0;
        open(5);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        // The third entry of mode 12 opens mode 11, and the right soft key goes back to 12.
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(11, GameCanvas.currentMode);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.frames(1);
        assertEquals(12, GameCanvas.currentMode);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.frames(2);
        assertEquals(15, GameCanvas.currentMode);
        // FIRE in mode 15 leads to mode 1, where UP leaves menuSelection at 8.
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(1, GameCanvas.currentMode);
        Emu.key(Emu.UP);
        assertEquals(8, GameCanvas.menuSelection);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(11, GameCanvas.currentMode);
        // FIRE there opens mode 11 with string 630 as its first label. Two right soft key presses
        // are needed to get back to mode 12.
        assertEquals(GameCanvas.buildString(630), GameCanvas.labelTexts[0]);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.frames(1);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.frames(1);
        assertEquals(12, GameCanvas.currentMode);
    }

    @Test
    public void longMessageScrollsAndCreditsScroll() {
        GameCanvas.setNextMode(12, true, true);
        Emu.frames(1);
        String t = "word";
        // Each pass doubles the text, so nine passes give 512 copies of "word", far more lines
        // than the box shows.
        for (int i = 0; i < 9; i++) {
            t += " " + t;
        }
        GameScreens.showMessage("t", t);
        Emu.frames(1);
        assertEquals(11, GameCanvas.currentMode);
        assertTrue(GameCanvas.messageLines > GameCanvas.visibleMessageLines);
        // The scroll is clamped at 0 going up and moves one line per key press.
        Emu.key(Emu.UP);
        assertEquals(0, GameCanvas.messageScroll);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals(2, GameCanvas.messageScroll);
        Emu.key(Emu.UP);
        assertEquals(1, GameCanvas.messageScroll);
        // Item 6 opens mode 19, whose scrollY drops by one each frame. The two UP presses move it
        // back up until it equals y again.
        open(6);
        Emu.frames(1);
        int y = GameCanvas.scrollY;
        Emu.frames(2);
        assertEquals(y - 2, GameCanvas.scrollY);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.frames(1);
        assertEquals(y, GameCanvas.scrollY);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.frames(1);
        assertEquals(3, GameCanvas.currentMode);
    }

    @Test
    public void messageBoxReturnsToCaller() {
        GameCanvas.setNextMode(19, true, true);
        Emu.frames(1);
        // A message shown from mode 19 opens mode 109. FIRE closes it and restores the calling
        // mode, with subState 1.
        GameCanvas.showMessage("m", -1, false, false);
        Emu.frames(1);
        assertEquals(109, GameCanvas.currentMode);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(19, GameCanvas.currentMode);
        assertEquals(1, GameCanvas.subState);
    }

    @Test
    public void quickPlayPauseResumeAndRestart() {
        GameCanvas.optionBytes[3] = 1;
        GameCanvas.menuSelection = 0;
        // Every tutorial is marked done so that starting a game skips the tutorial offer checked
        // in TutorialTest.
        java.util.Arrays.fill(GameCanvas.tutorialDone, (byte) 1);
        open(1);
        // LEFT from 0 wraps to 11, and DOWN from 11 lands on 3. Three LEFT presses then bring the
        // selection back to 0 before FIRE.
        Emu.key(Emu.LEFT);
        assertEquals(11, GameCanvas.menuSelection);
        Emu.key(Emu.DOWN);
        assertEquals(3, GameCanvas.menuSelection);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(2, 2));
        // FIRE is pressed frame after frame, at most 200 times, until mode 2 hands over to mode
        // 20.
        for (int i = 0; i < 200 && GameCanvas.currentMode == 2; i++) {
            Emu.key(Emu.FIRE);
        }
        assertEquals(20, GameCanvas.currentMode);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.frames(1);
        assertEquals(105, GameCanvas.currentMode);
        byte[] deal = GameCanvas.stockCards.clone();
        // activeScreen is set to 200 just before resuming, and resuming leaves it at 204.
        // applyNextMode applies the queued mode at once, without a further frame.
        GameCanvas.activeScreen = 200;
        Emu.key(Emu.SOFT_RIGHT);
        GameCanvas.applyNextMode();
        assertEquals(20, GameCanvas.currentMode);
        assertEquals(204, GameCanvas.activeScreen);
        // Resuming keeps the same stock order.
        assertArrayEquals(deal, GameCanvas.stockCards);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.frames(1);
        // The second pause item asks dialog 0. UP then FIRE confirms, and the game starts again
        // with a different stockCards order.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(0, GameCanvas.dialogId);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(20, GameCanvas.currentMode);
        assertFalse(java.util.Arrays.equals(deal, GameCanvas.stockCards));
    }

    @Test
    public void quitAsksAndYesEnds() {
        open(7);
        assertEquals(17, GameCanvas.dialogId);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(3, GameCanvas.currentMode);
        // A MIDlet instance gives the quit a context. After the yes answer the mode is 104 and
        // MIDletBridge no longer has that context.
        SolitaireMIDlet.instance = new SolitaireMIDlet();
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(SolitaireMIDlet.instance));
        open(7);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(104, GameCanvas.currentMode);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(SolitaireMIDlet.instance));
    }
}
