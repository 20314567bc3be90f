/*
 * Drives the four-pile, pyramid, grid, Monte Carlo, Flower Garden, memory and shell games by
 * emulated key presses, reusing start, keys, idle and assertEnded from CardGamesTest. Each test
 * starts a mode and overwrites the static GameCanvas board, stock and progress fields with a known
 * layout. It then checks a refused move, a hint, an accepted move, two undos, and the losing and
 * winning ends. After every restart the tests read boardCells again rather than keep an old array.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CardGames2Test {
    /**
     * Face-up card of the given rank and suit; every visible card in these tests is built this
     * way.
     */
    static byte c(int rank, int suit) {
        return CardGamesTest.up(rank, suit);
    }

    static void keys(int... k) {
        CardGamesTest.keys(k);
    }

    @Test
    public void fourPiles() {
        // Mode 25 is expected to leave 48 cards in stock after its deal.
        CardGamesTest.start(25);
        assertEquals(48, GameCanvas.stockCount);
        byte[][] b = GameCanvas.boardCells;
        b[0][0] = c(5, 0);
        b[1][0] = c(7, 0);
        b[2][0] = c(3, 1);
        b[3][0] = c(9, 2);
        // Picks pile 2's rank 3 suit 1 and drops it on pile 0's rank 5 suit 0; the card is
        // expected to stay where it was.
        keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE, Emu.LEFT, Emu.LEFT, Emu.FIRE);
        assertEquals(c(3, 1), b[2][0]);
        keys(Emu.STAR);
        assertTrue(GameCanvas.hintShown);
        assertEquals(1, GameCanvas.hintDstRow);
        // The two suit-0 cards on piles 0 and 1 are removed together; the OR of the two bytes is
        // zero only if both slots are empty.
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        assertEquals(0, b[0][0] | b[1][0]);
        // SOFT_LEFT deals, then two undos take back both the deal and the removal, restoring 48
        // and pile 0.
        keys(Emu.SOFT_LEFT, Emu.POUND, Emu.POUND);
        assertEquals(48, GameCanvas.stockCount);
        assertEquals(c(5, 0), b[0][0]);
        // Slots 48 to 51 get four cards, rank equal to suit, so the deal puts tops of four
        // different suits out and the game is expected to end lost.
        GameCanvas.stockCount = 4;
        for (int s = 0; s < 4; s++) {
            GameCanvas.stockCards[48 + s] = c(s, s);
        }
        keys(Emu.SOFT_LEFT);
        CardGamesTest.assertEnded();
        assertTrue(GameCanvas.gameLost);
        CardGamesTest.start(25);
        GameCanvas.stockCount = 0;
        // Empty stock and progress preset to 46: removing the last suit-0 pair is expected to end
        // the game.
        GameCanvas.progress = 46;
        b = GameCanvas.boardCells;
        b[0][0] = c(5, 0);
        b[1][0] = c(7, 0);
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        CardGamesTest.assertEnded();
    }

    @Test
    public void pyramid() {
        CardGamesTest.start(26);
        // Mode 26 lays row r with r + 1 cells and keeps 24 cards in stock; a bottom-row card
        // starts free, a row-5 card does not.
        assertEquals(7, GameCanvas.boardCells[6].length);
        assertEquals(24, GameCanvas.stockCount);
        assertTrue(GameCanvas.isPyramidCardFree(3, 6));
        assertFalse(GameCanvas.isPyramidCardFree(0, 5));
        byte[] base = GameCanvas.boardCells[6];
        base[0] = c(4, 0);
        base[1] = c(5, 1);
        base[2] = c(6, 2);
        // Tries base[2] (rank 6) against base[0] (rank 4); the pair is refused.
        keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE, Emu.LEFT, Emu.LEFT, Emu.FIRE);
        assertEquals(c(6, 2), base[2]);
        keys(Emu.STAR);
        assertTrue(GameCanvas.hintShown);
        // After the hint, base[0] and base[1] (ranks 4 and 5) go together, freeing the row-5 card
        // at index 0 but not index 1, which base[2] still covers.
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        assertEquals(0, base[0] | base[1]);
        assertTrue(GameCanvas.isPyramidCardFree(0, 5));
        assertFalse(GameCanvas.isPyramidCardFree(1, 5));
        keys(Emu.SOFT_LEFT);
        // One card has left the stock; the sum also accepts it being counted as held in hand.
        assertEquals(23, GameCanvas.stockCount + GameCanvas.cardsInHand);
        keys(Emu.POUND, Emu.POUND);
        assertEquals(24, GameCanvas.stockCount);
        assertEquals(c(4, 0), base[0]);
        CardGamesTest.start(26);
        GameCanvas.stockCount = 0;
        // Fresh empty rows of 1 to 7 cells, so only the two base cards set below are in play.
        for (int r = 0; r < 7; r++) {
            GameCanvas.boardCells[r] = new byte[r + 1];
        }
        base = GameCanvas.boardCells[6];
        base[0] = c(4, 0);
        base[1] = c(6, 1);
        // Ranks 4 and 6 do not pair and the stock is empty, so the first pick is expected to end
        // the game lost.
        keys(Emu.FIRE);
        CardGamesTest.assertEnded();
        assertTrue(GameCanvas.gameLost);
        CardGamesTest.start(26);
        GameCanvas.stockCount = 0;
        GameCanvas.progress = 50;
        base = GameCanvas.boardCells[6];
        base[0] = c(4, 0);
        base[1] = c(5, 1);
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        CardGamesTest.assertEnded();
    }

    @Test
    public void pyramidWasteTopPairsWithTheBoardCardPickedFirst() {
        CardGamesTest.start(26);
        byte[] base = GameCanvas.boardCells[6];
        // Two rank-4 cards on the base and one rank-5 card on the waste; picking base[0] first and
        // then the waste must remove exactly those two, leaving base[1].
        base[0] = c(4, 0);
        base[1] = c(4, 1);
        GameCanvas.wastePile[0] = c(5, 2);
        GameCanvas.wasteCount = 1;
        keys(Emu.FIRE, Emu.RIGHT, Emu.UP, Emu.RIGHT, Emu.FIRE);
        assertEquals(0, base[0]);
        assertEquals(c(4, 1), base[1]);
        assertEquals(0, GameCanvas.wasteCount);
    }

    /** Starts the grid game with only the given cells holding cards, and n stock cards. */
    static byte[][] grid(int n, byte... cells) {
        CardGamesTest.start(22);
        // Only slot 0 of each of the 15 cells is used; cells past the given list are cleared, so
        // grid(0) with no cards empties the board.
        for (int i = 0; i < 15; i++) {
            GameCanvas.boardCells[i][0] = i < cells.length ? cells[i] : 0;
        }
        GameCanvas.stockCount = n;
        return GameCanvas.boardCells;
    }

    @Test
    public void gridCaptureRule() {
        grid(0, c(3, 0), c(3, 2), c(7, 0), c(9, 1));
        // The assertions expect a capture between cells 0 and 1 (both rank 3) and from 2 onto 0
        // (both suit 0), but not 2 onto 3, an empty cell 4, or a cell onto itself.
        assertTrue(GameCanvas.isValidMove(0, 1));
        assertTrue(GameCanvas.isValidMove(2, 0));
        assertFalse(GameCanvas.isValidMove(2, 3));
        assertFalse(GameCanvas.isValidMove(4, 0));
        assertFalse(GameCanvas.isValidMove(0, 0));
        assertTrue(GameCanvas.canPair(1, 0));
    }

    @Test
    public void gridGame() {
        CardGamesTest.start(22);
        // Mode 22 is expected to fill all 15 cells, the last included, and keep 3 cards in stock.
        assertEquals(3, GameCanvas.stockCount);
        assertTrue(GameCanvas.boardCells[14][0] != 0);
        byte[][] b = grid(3, c(3, 0), c(9, 1), c(7, 0), c(10, 1));
        // Rank 3 suit 0 onto rank 9 suit 1 shares neither rank nor suit, so nothing moves.
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        assertEquals(c(3, 0), b[0][0]);
        keys(Emu.STAR);
        assertTrue(GameCanvas.hintShown);
        // The capture onto cell 2 (same suit 0) puts the moving card there and empties cell 0.
        keys(Emu.LEFT, Emu.FIRE, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        assertEquals(c(3, 0), b[2][0]);
        assertEquals(0, b[0][0]);
        // Picking the stock and dropping on the empty cell 0 deals one card, stock 3 to 2.
        keys(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.LEFT, Emu.LEFT, Emu.FIRE);
        assertEquals(2, GameCanvas.stockCount);
        assertTrue(b[0][0] != 0);
        keys(Emu.POUND, Emu.POUND);
        assertEquals(3, GameCanvas.stockCount);
        assertEquals(c(3, 0), b[0][0]);
        assertEquals(c(7, 0), b[2][0]);
        // One stock card, the one set at slot 17 (rank 5 suit 1), matches neither board card, so
        // dealing it is expected to end the game lost.
        grid(1, c(3, 0), c(8, 2));
        GameCanvas.stockCards[17] = c(5, 1);
        GameCanvas.progress = 3;
        keys(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        CardGamesTest.assertEnded();
        assertTrue(GameCanvas.gameLost);
        grid(0, c(3, 0), c(3, 1));
        // Progress preset to 16 and one last rank pair: the capture is expected to end the game.
        GameCanvas.progress = 16;
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        CardGamesTest.assertEnded();
    }

    /** Monte Carlo with a grid that has no pair, the stock holding n cards. */
    static byte[][] monteCarlo(int n) {
        CardGamesTest.start(23);
        byte[][] b = GameCanvas.boardCells;
        for (int i = 0; i < 25; i++) {
            // Fills the 5×5 grid with ranks 0..12 then 0..11, suit 0 for the first 13 cards and
            // suit 1 after; for example i = 13 sets b[3][2] to rank 0 suit 1.
            b[i % 5][i / 5] = c(i % 13, i / 13);
        }
        GameCanvas.stockCount = n;
        return b;
    }

    @Test
    public void monteCarlo() {
        CardGamesTest.start(23);
        // Mode 23 is expected to deal 25 cards and keep 27 in stock.
        assertEquals(27, GameCanvas.stockCount);
        assertTrue(GameCanvas.hasMatchingPair());
        byte[][] b = monteCarlo(27);
        // Puts rank-0 cards at (1,1) and (4,4) and a rank-2 card at (0,4); (0,0) is rank 0 too.
        b[1][1] = c(0, 2);
        b[4][4] = c(0, 3);
        b[0][4] = c(2, 3);
        // Digit keys move the cursor; the pick made with them must leave the rank-0 card at (4,4)
        // in place.
        keys('9', '9', '9', '9', Emu.FIRE, '1', '1', '1', '1', Emu.FIRE);
        assertEquals(c(0, 3), b[4][4]);
        keys(Emu.STAR);
        assertTrue(GameCanvas.hintShown);
        // After the hint, '9' and FIRE remove (0,0) and (1,1) together.
        keys('9', Emu.FIRE);
        assertEquals(0, b[0][0] | b[1][1]);
        // SOFT_LEFT closes the gaps: c(1,0), formerly at (1,0), moves to (0,0), and two stock
        // cards refill the grid, 27 to 25.
        keys(Emu.SOFT_LEFT);
        assertEquals(25, GameCanvas.stockCount);
        assertEquals(c(1, 0), b[0][0]);
        keys(Emu.POUND, Emu.POUND);
        assertEquals(27, GameCanvas.stockCount);
        assertEquals(c(0, 0), b[0][0]);
        // The same removal with an empty stock, then SOFT_LEFT, is expected to end the game lost.
        b = monteCarlo(0);
        b[1][1] = c(0, 2);
        keys(Emu.FIRE, '9', Emu.FIRE, Emu.SOFT_LEFT);
        CardGamesTest.assertEnded();
        assertTrue(GameCanvas.gameLost);
        b = monteCarlo(0);
        // Clears every cell but 0 and 1, then makes cell 1 (b[1][0]) rank 0 so it pairs with
        // (0,0).
        for (int i = 2; i < 25; i++) {
            b[i % 5][i / 5] = 0;
        }
        b[1][0] = c(0, 2);
        GameCanvas.progress = 50;
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        CardGamesTest.assertEnded();
    }

    /** Flower Garden with one card on each bed given (0 = empty bed) and the bouquet given. */
    static byte[][] garden(byte[] beds, byte... bouquet) {
        CardGamesTest.start(29);
        // Replaces the board with seven 16-slot rows: rows 0 to 5 get one card each, row 6 the
        // bouquet, and the cursor goes to column 0.
        byte[][] b = GameCanvas.boardCells = new byte[7][16];
        for (int r = 0; r < 6; r++) {
            b[r][0] = beds[r];
        }
        System.arraycopy(bouquet, 0, b[6], 0, bouquet.length);
        GameCanvas.activeCol = 0;
        return b;
    }

    @Test
    public void flowerGarden() {
        CardGamesTest.start(29);
        // Mode 29 is expected to put 6 cards in row 5 and 16 in the bouquet row.
        assertEquals(6, SolitaireScreen2.countCards(GameCanvas.boardCells[5]));
        assertEquals(16, SolitaireScreen2.countCards(GameCanvas.boardCells[6]));
        byte[][] b = garden(new byte[] { c(7, 0), c(8, 1), c(1, 2), 0, 0, 0 }, c(12, 3));
        // Bed 0's card is refused on bed 2 and stays in hand, with nothing added there.
        keys(Emu.FIRE, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        assertEquals(1, GameCanvas.cardsInHand);
        assertEquals(0, b[2][1]);
        // It is accepted on bed 1, above rank 8 suit 1.
        keys(Emu.RIGHT, Emu.FIRE);
        assertEquals(c(7, 0), b[1][1]);
        assertEquals(0, GameCanvas.cardsInHand);
        keys(Emu.STAR);
        assertTrue(GameCanvas.hintShown);
        // '3' then FIRE moves the bouquet card to suit pile 3, emptying slot 0 of row 6.
        keys('3', Emu.FIRE);
        assertEquals(c(12, 3), GameCanvas.foundationPiles[3][0]);
        assertEquals(0, b[6][0]);
        keys(Emu.POUND, Emu.POUND);
        assertEquals(c(12, 3), b[6][0]);
        assertEquals(c(7, 0), b[0][0]);
        // With these beds, moving the only bouquet card is expected to leave the game lost.
        garden(new byte[] { c(2, 0), c(4, 0), c(6, 1), c(8, 1), c(10, 2), c(0, 1) }, c(12, 3));
        keys('3', Emu.FIRE);
        CardGamesTest.assertEnded();
        assertTrue(GameCanvas.gameLost);
        // Empty beds and progress preset to 51: moving the last card is expected to end the game.
        garden(new byte[6], c(12, 3));
        GameCanvas.progress = 51;
        keys('3', Emu.FIRE);
        CardGamesTest.assertEnded();
    }

    /** Memory: presses key k, and when a second card turned, ends the one-second look at once. */
    static void turn(int k) {
        Emu.key(k);
        // Two frames let the turn register; zeroing the timer then ends the look so idle needs no
        // real-time wait.
        Emu.frames(2);
        GameCanvas.setTimer(0);
        CardGamesTest.idle();
    }

    @Test
    public void memory() {
        CardGamesTest.start(32);
        byte[][] b = GameCanvas.boardCells;
        // Mode 32 is expected to lay rows of four face-down cards.
        assertEquals(4, b[3].length);
        assertFalse(GameScreens.isFaceUp(b[3][3]));
        // Two equal face-down cards at (0,0) and (0,1) and a different one at (0,2).
        b[0][0] = b[0][1] = (byte) GameScreens.encodeCard(4, 1);
        b[0][2] = (byte) GameScreens.encodeCard(6, 1);
        turn(Emu.FIRE);
        assertTrue(GameScreens.isFaceUp(b[0][0]));
        // DOWN moves along the second index: two presses reach (0,2), and the mismatch turns both
        // cards back down.
        keys(Emu.DOWN, Emu.DOWN);
        turn(Emu.FIRE);
        assertFalse(GameScreens.isFaceUp(b[0][0]) || GameScreens.isFaceUp(b[0][2]));
        keys(Emu.UP);
        // (0,1) then (0,0) match; with progress preset to 14 their removal is expected to end the
        // game.
        turn(Emu.FIRE);
        GameCanvas.progress = 14;
        keys(Emu.UP);
        turn(Emu.FIRE);
        assertEquals(0, b[0][0] | b[0][1]);
        CardGamesTest.assertEnded();
        CardGamesTest.start(32);
        // the time runs out while the game waits for a pick, with no key pressed
        GameCanvas.playMillis = GameCanvas.timeLimit;
        Emu.frames(1);
        CardGamesTest.assertEnded();
        assertTrue(GameCanvas.gameLost);
    }

    /** The shell game: runs the deal, the jokers' show and the swap rounds until the player may pick. */
    static void shuffled() {
        // At most 2000 frames, the timer zeroed before each so timed steps finish at once, until
        // screen 200, the same screen idle waits for.
        for (int i = 0; i < 2000 && GameCanvas.activeScreen != 200; i++) {
            GameCanvas.setTimer(0);
            Emu.frames(1);
        }
        assertEquals(0, GameCanvas.gameState);
    }

    /** Moves the shell game's cursor from (0, 0) to cell i = 2 * column + row and picks it. */
    static void pickCell(int i) {
        GameCanvas.activeRow = GameCanvas.activeCol = 0;
        // i/2 RIGHT presses, then i % 2 DOWN presses; for example i = 5 gives two RIGHT and one
        // DOWN, reaching column 2, row 1.
        for (int k = 0; k < i / 2 + i % 2; k++) {
            keys(k < i / 2 ? Emu.RIGHT : Emu.DOWN);
        }
        keys(Emu.FIRE);
    }

    /** The cells of the shell game, in order, whose card is (or is not) a joker. */
    static int[] cells(boolean joker) {
        int[] r = new int[4];
        int n = 0;
        for (int i = 0; i < 6; i++) {
            // Masks off bit 7 and compares the value from bit 3 up with 14; cell i is read at [i /
            // 2][i % 2], the order pickCell uses.
            if (((GameCanvas.boardCells[i / 2][i % 2] & 0x7F) >> 3 == 14) == joker) {
                r[n++] = i;
            }
        }
        return r;
    }

    @Test
    public void shellGame() {
        GameCanvas.introShown = true;
        GameCanvas.showIntro = false;
        GameCanvas.cellMarks = new byte[72];
        CardGamesTest.start(33);
        shuffled();
        assertEquals(48, GameCanvas.stockCount);
        // Indices are stored in rising order and unused entries stay 0, so entry 1 is above 0 only
        // if a second joker was found; one joker at 3 gives 3, 0 and fails.
        assertTrue(cells(true)[1] > 0);
        byte[][] b = GameCanvas.boardCells;
        int card = cells(false)[0];
        pickCell(card);
        assertEquals(GameCanvas.firstPick, b[card / 2][card % 2]);
        // Picking the same cell again does not count as a second pick.
        pickCell(card);
        assertEquals(0, GameCanvas.secondPick);
        // A joker as the second card is expected to open dialog 4 in mode 8; FIRE returns to mode
        // 33 for a new round.
        pickCell(cells(true)[0]);
        assertEquals(8, GameCanvas.currentMode);
        assertEquals(4, GameCanvas.dialogId);
        keys(Emu.FIRE);
        assertEquals(33, GameCanvas.currentMode);
        shuffled();
        pickCell(cells(true)[0]);
        pickCell(cells(true)[1]);
        // Two jokers are expected to give dialog 5.
        assertEquals(5, GameCanvas.dialogId);
        keys(Emu.FIRE);
        shuffled();
        pickCell(cells(false)[0]);
        pickCell(cells(false)[1]);
        // Two plain cards are expected to leave the game: mode 109 with no current game.
        assertEquals(109, GameCanvas.currentMode);
        assertEquals(-1, GameCanvas.currentGame);
    }
}
