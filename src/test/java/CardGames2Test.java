import static org.junit.Assert.*;

import org.junit.Test;

public class CardGames2Test {
    /** Starts game m with blank sprites; animations end at once. */
    static void start(int m) {
        Emu.start();
        for (int i = 0; i < 62; i++) {
            GameCanvas.sprites[i] = GameCanvas.loadSprite(12, false);
        }
        GameCanvas.cursor = GameCanvas.animCursor = new Cursor(GameCanvas.sprites[12], 0, 0);
        GameCanvas.optionBytes = new byte[8];
        GameCanvas.paused2 = false;
        GameCanvas.animDone = true;
        GameCanvas.animState = -1;
        GameCanvas.progress = GameCanvas.gameState = GameCanvas.cardsInHand = GameCanvas.hintSearchStep = 0;
        GameCanvas.selectedRow = GameCanvas.selectedCol = -1;
        GameCanvas.autoMoveDone = GameCanvas.endFlag = GameCanvas.bossDefeated = false;
        GameCanvas.setNextMode(m, false, true);
        Emu.frames(1);
        GameCanvas.activeScreen = 200;
    }

    static byte c(int rank, int suit) {
        return (byte) (GameScreens.encodeCard(rank, suit) | 0x80);
    }

    /** Puts the cursor on (row, col) and presses select; runs n more frames. */
    static void pick(int row, int col, int n) {
        GameCanvas.activeRow = row;
        GameCanvas.activeCol = col;
        GameCanvas.activeScreen = 200;
        Emu.key(Emu.FIRE);
        Emu.frames(n);
    }

    @Test
    public void fourPiles() {
        start(25);
        assertEquals(48, GameCanvas.handCount);
        GameCanvas.boardCells = new byte[][] { { c(5, 0), 0 }, { c(7, 0), 0 }, { c(3, 1), 0 }, { c(9, 2), 0 } };
        GameCanvas.handCount = 0;
        GameCanvas.progress = 46;
        pick(2, 0, 2);
        pick(0, 0, 2);
        assertEquals(c(3, 1), GameCanvas.boardCells[2][0]);
        assertEquals(0, GameCanvas.selectedRow);
        pick(1, 0, 2);
        assertEquals(0, GameCanvas.boardCells[0][0] | GameCanvas.boardCells[1][0]);
        assertTrue(GameCanvas.autoMoveDone);
    }

    @Test
    public void pyramid() {
        start(26);
        assertTrue(GameCanvas.checkFrame(3, 6));
        assertFalse(GameCanvas.checkFrame(0, 5));
        byte[] base = GameCanvas.boardCells[6];
        base[0] = c(4, 0);
        base[1] = c(5, 1);
        base[2] = c(6, 2);
        GameCanvas.progress = 50;
        GameCanvas.activeCol = 6;
        pick(0, 6, 2);
        pick(2, 6, 2);
        pick(0, 6, 2);
        assertEquals(0, GameCanvas.selectedRow);
        pick(1, 6, 2);
        assertEquals(c(6, 2), base[2]);
        assertEquals(0, base[0] | base[1]);
        assertTrue(GameCanvas.checkFrame(0, 5));
        assertFalse(GameCanvas.checkFrame(1, 5));
        assertTrue(GameCanvas.autoMoveDone);
    }

    @Test
    public void gridCaptureRule() {
        start(22);
        byte[][] b = GameCanvas.boardCells;
        b[0][0] = c(3, 0);
        b[1][0] = c(3, 2);
        b[2][0] = c(7, 0);
        b[3][0] = c(9, 1);
        b[4][0] = 0;
        assertTrue(GameCanvas.isValidMove(0, 1));
        assertTrue(GameCanvas.isValidMove(2, 0));
        assertFalse(GameCanvas.isValidMove(2, 3));
        assertFalse(GameCanvas.isValidMove(4, 0));
        assertFalse(GameCanvas.isValidMove(0, 0));
        assertTrue(GameCanvas.canPair(1, 0));
    }

    @Test
    public void gridGame() {
        start(22);
        byte[][] b = GameCanvas.boardCells;
        b[0][0] = c(3, 0);
        b[1][0] = c(9, 1);
        b[2][0] = c(7, 0);
        GameCanvas.handCount = GameCanvas.cellCounter = 0;
        GameCanvas.progress = 16;
        pick(0, 0, 1);
        pick(1, 0, 2);
        assertEquals(c(9, 1), b[1][0]);
        assertEquals(16, GameCanvas.progress);
        pick(0, 0, 1);
        pick(2, 0, 2);
        assertEquals(c(3, 0), b[2][0]);
        assertEquals(0, b[0][0]);
        assertTrue(GameCanvas.autoMoveDone);
    }

    @Test
    public void monteCarlo() {
        start(23);
        assertTrue(GameCanvas.hasMatchingPair());
        byte[][] b = GameCanvas.boardCells;
        for (int i = 0; i < 25; i++) {
            b[i % 5][i / 5] = c(i % 13, i / 13);
        }
        b[1][1] = c(0, 2);
        b[4][4] = c(0, 3);
        GameCanvas.progress = 50;
        pick(4, 4, 2);
        pick(0, 0, 2);
        assertEquals(c(0, 3), b[4][4]);
        pick(1, 1, 2);
        assertEquals(0, b[0][0] | b[1][1]);
        assertTrue(GameCanvas.autoMoveDone);
    }

    @Test
    public void monteCarloCollapse() throws Exception {
        start(23);
        byte[][] b = GameCanvas.boardCells;
        byte last = b[3][4];
        b[2][4] = b[4][4] = 0;
        int stock = GameCanvas.handCount;
        Emu.key(Emu.SOFT_LEFT);
        for (int i = 0; i < 20 && GameCanvas.activeScreen == 202; i++) {
            Thread.sleep(110);
            Emu.frames(1);
        }
        assertEquals(last, b[2][4]);
        assertEquals(stock - 2, GameCanvas.handCount);
        assertTrue(b[3][4] != 0 && b[4][4] != 0);
    }

    @Test
    public void flowerGarden() {
        start(29);
        byte[][] b = GameCanvas.boardCells = new byte[7][16];
        b[0][0] = c(7, 0);
        b[1][0] = c(8, 1);
        b[2][0] = c(1, 2);
        b[6][0] = c(12, 3);
        GameCanvas.cardBoard = new byte[4][13];
        pick(0, 0, 0);
        assertEquals(1, GameCanvas.cardsInHand);
        pick(2, 0, 0);
        assertEquals(1, GameCanvas.cardsInHand);
        assertEquals(c(1, 2), b[2][0]);
        pick(1, 0, 1);
        assertEquals(c(7, 0), b[1][1]);
        assertEquals(0, GameCanvas.cardsInHand);
        GameCanvas.progress = 51;
        GameCanvas.gameState = 5;
        pick(6, 0, 1);
        assertEquals(c(12, 3), GameCanvas.cardBoard[3][0]);
        assertEquals(0, b[6][0]);
        assertTrue(GameCanvas.autoMoveDone);
    }

    @Test
    public void memory() {
        start(32);
        byte[][] b = GameCanvas.boardCells;
        b[0][0] = b[0][1] = (byte) GameScreens.encodeCard(4, 1);
        b[0][2] = (byte) GameScreens.encodeCard(6, 1);
        GameCanvas.idleMillis = 0;
        GameCanvas.progress = 14;
        pick(0, 0, 2);
        pick(0, 2, 2);
        GameCanvas.setTimer(0);
        Emu.frames(1);
        assertFalse(GameScreens.hasCard(b[0][2]));
        pick(0, 0, 2);
        pick(0, 1, 2);
        GameCanvas.setTimer(0);
        Emu.frames(1);
        assertEquals(0, b[0][0] | b[0][1]);
        assertTrue(GameCanvas.autoMoveDone);
        GameCanvas.idleMillis = GameCanvas.timeLimit;
        pick(0, 2, 2);
        assertTrue(GameCanvas.endFlag);
    }

    @Test
    public void shellGame() {
        GameCanvas.introShown = true;
        start(33);
        assertEquals(33, GameCanvas.currentMode);
        GameCanvas.activeScreen = 211;
        for (int i = 0; i < 60 && GameCanvas.activeScreen != 217; i++) {
            Emu.frames(1);
        }
        byte[][] b = GameCanvas.boardCells;
        assertTrue(b[0][0] != 0 && b[1][0] != 0 && b[2][0] != 0 && b[1][1] != 0);
        assertEquals(48, GameCanvas.handCount);
        GameCanvas.gameState = 0;
        pick(1, 1, 1);
        assertEquals(b[1][1], (byte) GameCanvas.firstPick);
        pick(1, 1, 1);
        assertEquals(0, GameCanvas.secondPick);
        GameCanvas.activeRow = 2;
        GameCanvas.activeCol = 0;
        GameCanvas.activeScreen = 200;
        Emu.key(Emu.FIRE);
        Emu.frames(2);
        assertEquals(122, GameCanvas.currentMode);
        assertEquals(b[2][0], (byte) GameCanvas.secondPick);
    }
}
