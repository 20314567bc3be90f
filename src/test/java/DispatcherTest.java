/*
 * Drives GameCanvas through Emu one frame at a time to check two parts of the main loop. A mode
 * change requested with setNextMode takes effect only on the next frame. latchKeys turns raw key
 * events into pressed, held, repeated and first-pressed states.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DispatcherTest {
    @Test
    public void modeSwitchRunsInitAndUpdateSeesKeys() {
        Emu.start();
        GameCanvas.playerType = 0;
        GameCanvas.tutorialActive = false;
        GameCanvas.currentMode = 20;
        GameCanvas.currentGame = 20;
        // The switch is only queued, so currentMode stays 20 until frame() applies it. That frame
        // also records the old mode in lastScreen.
        GameCanvas.setNextMode(105, false, true);
        assertEquals(20, GameCanvas.currentMode);
        Emu.frames(1);
        assertEquals(105, GameCanvas.currentMode);
        assertEquals(20, GameCanvas.lastScreen);
        assertEquals(7, GameCanvas.pauseItemCount);
        Emu.key(Emu.DOWN);
        assertEquals(1, GameCanvas.pauseSelection);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        // The selection wraps: from 1, two UP presses give 0 and then 6, the last of the seven
        // items.
        assertEquals(6, GameCanvas.pauseSelection);
        Emu.key(Emu.DOWN);
        // FIRE on item 0 queues mode 20 again, with nextInit left false.
        Emu.key(Emu.FIRE);
        assertEquals(20, GameCanvas.nextMode);
        assertFalse(GameCanvas.nextInit);
    }

    @Test
    public void keyLatch() {
        GameCanvas c = Emu.start();
        c.keyPressed('7');
        GameCanvas.latchKeys();
        // The key '7' is index 13. On the first latch after the press it counts as newly pressed
        // and as the first pressed key.
        assertTrue(GameCanvas.isKeyPressed(13));
        assertEquals(13, GameCanvas.firstPressedKey());
        // On a second latch with the key still held, the pressed edge is gone but the key still
        // reads as down.
        GameCanvas.latchKeys();
        assertFalse(GameCanvas.isKeyPressed(13));
        assertTrue(GameCanvas.isKeyDown(13));
        // After REPEAT_DELAY more latches with the key held, both repeat queries report true.
        for (int i = 0; i < GameCanvas.REPEAT_DELAY; i++) {
            GameCanvas.latchKeys();
        }
        assertTrue(GameCanvas.isKeyRepeated(13) && GameCanvas.isKeyAutoRepeated(13));
        c.keyReleased('7');
        GameCanvas.latchKeys();
        assertFalse(GameCanvas.isKeyDown(13));
        assertEquals(-1, GameCanvas.firstPressedKey());
        c.keyPressed(Emu.SOFT_RIGHT);
        GameCanvas.latchKeys();
        assertTrue(GameCanvas.isKeyPressed(19));
        // clearKeys drops the latched right soft key (index 19), so firstPressedKey falls back to
        // -1.
        GameCanvas.clearKeys();
        assertEquals(-1, GameCanvas.firstPressedKey());
    }
}
