import static org.junit.Assert.*;
import org.junit.Test;

public class ResourcesTest {
    @Test
    public void startupAndLoaderReachMainMenu() {
        Emu.start();
        GameCanvas.currentMode = 0;
        Emu.frames(1);
        assertNotNull(GameCanvas.sprites[22]);
        assertNotNull(GameCanvas.sprites[51]);
        assertEquals(98, GameCanvas.tileSets.length);
        GameCanvas.advanceScene(3);
        Emu.frames(1);
        assertEquals(2, GameCanvas.currentMode);
        assertTrue(Emu.until(3, 200));
        assertNotNull(GameCanvas.sprites[1]);
        assertNotNull(GameCanvas.sprites[33]);
        assertEquals(GameCanvas.loadTotal, GameCanvas.loadCount);
        assertEquals("Credits", GameCanvas.buildString(43));
    }
}
