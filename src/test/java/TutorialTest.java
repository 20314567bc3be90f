import static org.junit.Assert.*;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class TutorialTest {

    @Before
    public void setUp() {
        Emu.start();
        for (int i = 0; i < 62; i++) {
            GameCanvas.sprites[i] = new Sprite();
        }
        for (int i = 0; i < 28; i++) {
            GameCanvas.fonts[i] = new Sprite();
        }
        GameCanvas.cursor = new Cursor(new Sprite(), 0, 0);
        GameCanvas.playerType = 3;
        GameCanvas.paused2 = false;
        GameCanvas.initMode(20);
    }

    /** The cinematic items are read from pack /2 (resources issue). */
    static void assumePack() {
        GameCanvas.loadResource("/2");
        Assume.assumeNotNull(GameCanvas.loadTileSet(99));
        GameCanvas.closeStream();
    }

    /** Latches the keys of a frame with key k pressed (0 = none). */
    static void press(int k) {
        if (k != 0) {
            Emu.canvas.keyPressed(k);
            Emu.canvas.keyReleased(k);
        }
        GameCanvas.latchKeys();
    }

    /** One frame of the tutorial with key k pressed. */
    static boolean step(int k) {
        press(k);
        return GameScreens.runTutorialStep();
    }

    static int cardX() {
        return GameCanvas.readShort(GameCanvas.animData, GameCanvas.animIndex[GameScreens.findPileIndex(2)] + 5);
    }

    @Test
    public void klondikeTutorialRunsToItsEndAndReturnsToTheGameList() {
        assumePack();
        byte ace = GameScreens.withFaceBit(GameScreens.encodeCard(12, 0), true);
        assertTrue(GameCanvas.paused2);
        assertEquals(ace, GameCanvas.boardCells[5][5]);
        step(0);
        step(0);
        assertFalse(step(Emu.FIRE));
        step(0);
        step(0);
        assertTrue(GameCanvas.tutorialTextShown);
        step(Emu.FIRE);
        step(0);
        step(0);
        step(0);
        assertEquals(61, GameCanvas.tutValue);
        GameCanvas.boardCells[5][5] = 0;
        GameCanvas.cardBoard[0][0] = ace;
        step(0);
        step(0);
        assertEquals(43, GameCanvas.tutValue);
        press(Emu.FIRE);
        GameCanvas.updateGame(20);
        assertFalse(GameCanvas.paused2);
        assertEquals(1, GameCanvas.tutorialDone[0]);
        assertEquals(1, GameCanvas.requestedLevel);
    }

    @Test
    public void aFirstQuickGameOffersTheTutorialAndNoIsRemembered() {
        Assume.assumeNotNull(new Sprite().wrapText("", 1));
        GameCanvas.playerType = 0;
        GameCanvas.paused2 = false;
        GameCanvas.tutorialDone[0] = 0;
        GameCanvas.lastScreen = 1;
        GameCanvas.initMode(20);
        assertEquals(1, GameCanvas.dialogId);
        GameCanvas.optionMode = 1;
        press(Emu.FIRE);
        GameScreens.updateDialog();
        assertEquals(1, GameCanvas.tutorialDone[0]);
        assertFalse(GameCanvas.paused2);
        GameCanvas.dialogId = -1;
        GameCanvas.initMode(20);
        assertEquals(-1, GameCanvas.dialogId);
    }

    @Test
    public void aWrongKeyDoesNotAdvanceTheStep() {
        step(0);
        step(0);
        int at = GameCanvas.tutIndex;
        step(Emu.UP);
        assertEquals(at, GameCanvas.tutIndex);
        step(Emu.FIRE);
        assertEquals(at + 1, GameCanvas.tutIndex);
    }

    @Test
    public void cinematicPlaysToItsEndAndZeroSkipsIt() {
        assumePack();
        SolitaireScreen2.appendDigit(98);
        SolitaireScreen2.setDiaryEntry(0, true);
        int ticks = 1;
        while (!GameCanvas.updateTracks()) {
            ticks++;
        }
        assertEquals(61, ticks);
        GameScreens.readAnimState(GameScreens.findPileIndex(2));
        assertTrue(GameCanvas.animFlag);
        assertEquals(140, cardX());
        SolitaireScreen2.setDiaryEntry(0, true);
        GameCanvas.updateTracks();
        assertEquals(20, cardX());
        press('0');
        SolitaireScreen2.checkLevelEnd();
        assertEquals(-1, GameCanvas.currentLevel);
        assertEquals(140, cardX());
    }
}
