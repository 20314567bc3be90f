/*
 * Runs the tutorials through the emulator. setUp enters Klondike's tutorial from the main menu.
 * The tests step its script by waiting for the opcode it stops at (tutValue) and sending the keys
 * that step takes. They also check the tutorial offer on a first quick game and a cinematic's
 * length and skip key.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TutorialTest {

    /** From the main menu, help's tutorial list starts Klondike through the loader; its script then waits at its first panel. */
    @Before
    public void setUp() {
        Emu.start();
        GameCanvas.advanceScene(3);
        Emu.until(3, 300);
        GameCanvas.optionBytes = new byte[8];
        GameCanvas.animDone = true;
        GameCanvas.playerType = 3;
        GameCanvas.tutorialActive = false;
        GameCanvas.advanceScene(20);
        // The left soft key is pressed, at most 300 times, until mode 20 is current.
        for (int i = 0; i < 300 && GameCanvas.currentMode != 20; i++) {
            Emu.key(Emu.SOFT_LEFT);
        }
        CardGamesTest.idle();
    }

    /** Runs frames until the script waits at opcode op. */
    static void toStep(int op) {
        // Waits up to nine frames; the assert fails if the script has not stopped at op by then.
        for (int i = 0; i < 9 && GameCanvas.tutValue != op; i++) {
            Emu.frames(1);
        }
        assertEquals(op, GameCanvas.tutValue);
    }

    /**
     * The x position of the pile found by findPileIndex(2), read as a short at offset 5 of its
     * record in animData.
     */
    static int cardX() {
        return GameCanvas.readShort(GameCanvas.animData, GameCanvas.animIndex[GameScreens.findPileIndex(2)] + 5);
    }

    @Test
    public void klondikeTutorialRunsToItsEndAndReturnsToTheGameList() {
        assertTrue(GameCanvas.tutorialActive);
        // Before any step, row 5, column 5 holds the card encodeCard(12, 0) with its face bit set.
        assertEquals(GameScreens.withFaceBit(GameScreens.encodeCard(12, 0), true), GameCanvas.boardCells[5][5]);
        toStep(43);
        CardGamesTest.keys(Emu.SOFT_LEFT);
        toStep(43);
        assertTrue(GameCanvas.tutorialTextShown);
        CardGamesTest.keys(Emu.SOFT_LEFT);
        toStep(61);
        // At opcode 61, this sequence of moves and FIRE presses brings the script back to opcode
        // 43. The last left soft key ends the tutorial, marks tutorial 0 done and sets
        // requestedLevel to 1.
        CardGamesTest.keys(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.FIRE, Emu.UP, Emu.FIRE);
        toStep(43);
        Emu.key(Emu.SOFT_LEFT);
        assertFalse(GameCanvas.tutorialActive);
        assertEquals(1, GameCanvas.tutorialDone[0]);
        assertEquals(1, GameCanvas.requestedLevel);
    }

    @Test
    public void aWrongKeyDoesNotAdvanceTheStep() {
        toStep(43);
        int at = GameCanvas.tutIndex;
        // A key the step does not take leaves tutIndex unchanged. FIRE moves it on by one.
        Emu.key(Emu.UP);
        assertEquals(at, GameCanvas.tutIndex);
        Emu.key(Emu.FIRE);
        assertEquals(at + 1, GameCanvas.tutIndex);
        assertEquals(0, GameCanvas.activeRow);
        assertEquals(200, GameCanvas.activeScreen);
    }

    /** Every other game's tutorial: FIRE closes each panel, the left soft key skips the asked move, and the script ends. */
    @Test
    public void everyTutorialReachesItsEnd() {
        // Games 1 to 11 are modes 21 to 31. Each runs up to 60 rounds of three frames and one key,
        // FIRE at opcode 43 and the left soft key otherwise, until tutorialActive clears.
        for (int g = 1; g < 12; g++) {
            GameCanvas.advanceScene(20 + g);
            for (int i = 0; i < 300 && GameCanvas.currentMode != 20 + g; i++) {
                Emu.key(Emu.SOFT_LEFT);
            }
            for (int i = 0; i < 60 && GameCanvas.tutorialActive; i++) {
                Emu.frames(3);
                Emu.key(GameCanvas.tutValue == 43 ? Emu.FIRE : Emu.SOFT_LEFT);
            }
            assertEquals(1, GameCanvas.tutorialDone[g]);
        }
    }

    @Test
    public void aFirstQuickGameOffersTheTutorialAndNoIsRemembered() {
        // With tutorial 0 not done, entering mode 20 shows dialog 1 within three frames. The
        // answer picked with UP marks the tutorial done without starting it, and the next frame
        // counts the game as played. A second entry then goes straight to mode 20.
        GameCanvas.playerType = 0;
        GameCanvas.tutorialActive = false;
        GameCanvas.tutorialDone[0] = 0;
        GameCanvas.lastScreen = 1;
        int played = GameCanvas.actionStats[0][1];
        GameCanvas.setNextMode(20, false, true);
        assertTrue(Emu.until(8, 3));
        assertEquals(1, GameCanvas.dialogId);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertEquals(1, GameCanvas.tutorialDone[0]);
        Emu.frames(1);
        assertEquals(played + 1, GameCanvas.actionStats[0][1]);
        assertFalse(GameCanvas.tutorialActive);
        GameCanvas.lastScreen = 1;
        GameCanvas.setNextMode(20, false, true);
        Emu.frames(2);
        assertEquals(20, GameCanvas.currentMode);
    }

    @Test
    public void cinematicPlaysToItsEndAndZeroSkipsIt() {
        // updateTracks returns true on its 61st call, since ticks starts at 1 for the first call.
        // At the end the pile sits at x 140. Starting again puts it at 20 after one tick, and the
        // key '0' in updateCinematic skips to the end, giving currentCinEntry -1 and x 140.
        SolitaireScreen2.loadCinematic(98);
        SolitaireScreen2.startCinematic(0, true);
        int ticks = 1;
        while (!GameCanvas.updateTracks()) {
            ticks++;
        }
        assertEquals(61, ticks);
        GameScreens.readAnimState(GameScreens.findPileIndex(2));
        assertTrue(GameCanvas.animFlag);
        assertEquals(140, cardX());
        SolitaireScreen2.startCinematic(0, true);
        GameCanvas.updateTracks();
        assertEquals(20, cardX());
        Emu.canvas.keyPressed('0');
        Emu.canvas.keyReleased('0');
        GameCanvas.latchKeys();
        SolitaireScreen2.updateCinematic();
        assertEquals(-1, GameCanvas.currentCinEntry);
        assertEquals(140, cardX());
    }
}
