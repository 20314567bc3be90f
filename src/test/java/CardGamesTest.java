/*
 * Runs solitaire modes in the emulator with key presses and checks deal sizes, move rules, hand
 * counts, undo and the game end. start readies the static GameCanvas state and sets the mode, idle
 * steps frames until the game waits for input, and keys feeds one key per idle. The board helpers
 * write cards straight into the static arrays, and cursorTo then sets the cursor row and lets the
 * game settle. CardGames2Test calls these same helpers, so a change here affects both classes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CardGamesTest {
    /** Starts game m as quick play with blank sprites, and runs until it waits for input. */
    static void start(int m) {
        Emu.start();
        // Every sprite is the same loadSprite(12) sheet; Sprite.draw draws nothing, so frames run
        // without art.
        for (int i = 0; i < GameCanvas.sprites.length; i++) {
            GameCanvas.sprites[i] = GameCanvas.loadSprite(12, false);
        }
        // One cursor with no sprite serves as both cursor and animation cursor.
        GameCanvas.cursor = GameCanvas.animCursor = new Cursor(null, 0, 0);
        // Zeroed options, player type 0, tutorial off and animation done, all set before the mode
        // is requested.
        GameCanvas.optionBytes = new byte[8];
        GameCanvas.playerType = 0;
        GameCanvas.tutorialActive = false;
        GameCanvas.animDone = true;
        // The deal runs over frames, so boards are read only after idle returns.
        GameCanvas.setNextMode(m, false, true);
        idle();
    }

    /** Runs frames (timed deals included) until the game waits for input or has left. */
    static void idle() {
        // Runs at least one frame. Stops after 300 frames, once currentMode falls below 20, or on
        // screen 200 with no move script running.
        int i = 0;
        do {
            Emu.frames(1);
            try {
                // On screen 202 each frame sleeps 20 ms so time-driven steps advance in real time;
                // at the 300-frame cap that is about 6 seconds.
                Thread.sleep(GameCanvas.activeScreen == 202 ? 20 : 0);
            } catch (InterruptedException e) {
            }
        } while (++i < 300 && GameCanvas.currentMode >= 20 && (GameCanvas.activeScreen != 200 || GameCanvas.moveScriptActive));
    }

    static void keys(int... k) {
        for (int i = 0; i < k.length; i++) {
            // Each key is followed by idle so the next key meets a settled state.
            Emu.key(k[i]);
            idle();
        }
    }

    static byte up(int rank, int suit) {
        // Sets the face bit on the encoded card; a card from encodeCard alone stays face down,
        // which the tests' down cards use.
        return GameScreens.withFaceBit(GameScreens.encodeCard(rank, suit), true);
    }

    /** Puts cards into a column from its bottom, the rest empty. */
    static void column(int c, byte... cards) {
        byte[] col = GameCanvas.boardCells[c];
        // Slot 0 is the bottom; cards past the column's length are dropped, and with no cards the
        // column is emptied.
        for (int i = 0; i < col.length; i++) {
            col[i] = i < cards.length ? cards[i] : 0;
        }
    }

    /** Fills the four suit piles A..K, leaving out the King of suit 3, and clears columns and stock. */
    static void nearlyWon() {
        // Slot 0 of each suit pile gets rank 12 and slots 1 to 12 ranks 0 to 11. Suit 3's rank 11
        // is left out and put on column 0 instead, so moving that one card is expected to finish
        // the game.
        for (int s = 0; s < 4; s++) {
            GameCanvas.foundationPiles[s][0] = up(12, s);
            for (int r = 0; r < 12; r++) {
                GameCanvas.foundationPiles[s][r + 1] = (byte) (s == 3 && r == 11 ? 0 : up(r, s));
            }
        }
        for (int c = 0; c < GameCanvas.boardCells.length; c++) {
            column(c);
        }
        column(0, up(11, 3));
        // No stock or waste, so column 0's card is the only one left in play.
        GameCanvas.stockCount = GameCanvas.wasteCount = 0;
        cursorTo(0);
    }

    static void cursorTo(int row) {
        // Resets the game state and row before moving the cursor, then idles so the move settles.
        GameCanvas.gameState = 0;
        GameCanvas.activeRow = row;
        GameCanvas.moveCursorColumn(1, false);
        idle();
    }

    static void assertEnded() {
        // One frame lets the end take effect; then a win or loss must be set, with mode 8 and
        // dialog 13.
        Emu.frames(1);
        assertTrue(GameCanvas.gameWon || GameCanvas.gameLost);
        assertEquals(8, GameCanvas.currentMode);
        assertEquals(13, GameCanvas.dialogId);
    }

    @Test
    public void klondike() {
        start(20);
        // Column c holds c + 1 cards, card c face up. The face-down check on card c - 1 applies
        // only for c > 0; index 1 for column 0 is discarded by the &&.
        for (int c = 0; c < 7; c++) {
            assertEquals(c + 1, SolitaireScreen2.countCards(GameCanvas.boardCells[c]));
            assertFalse(GameScreens.isFaceUp(GameCanvas.boardCells[c][c - 1 < 0 ? 1 : c - 1]) && c > 0);
            assertTrue(GameScreens.isFaceUp(GameCanvas.boardCells[c][c]));
        }
        // 24 = 52 − 28 cards dealt to the columns (1 + 2 + … + 7).
        assertEquals(24, GameCanvas.stockCount);
        byte down = (byte) GameScreens.encodeCard(3, 3), seven = up(5, 2);
        column(0, down, seven);
        column(1, up(6, 0));
        column(2, up(6, 3));
        cursorTo(0);
        // Rank 5 suit 2 is refused on rank 6 suit 3 and stays in hand; column 2 slot 1 stays
        // empty.
        keys(Emu.FIRE, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        assertEquals(1, GameCanvas.cardsInHand);
        assertEquals(0, GameCanvas.boardCells[2][1]);
        // It is accepted on rank 6 suit 0, and the face-down card left on column 0 turns face up.
        keys(Emu.RIGHT, Emu.FIRE);
        assertEquals(seven, GameCanvas.boardCells[1][1]);
        assertEquals(GameScreens.withFaceBit(down, true), GameCanvas.boardCells[0][0]);
        // UP and FIRE draw one stock card to the waste.
        keys(Emu.UP, Emu.FIRE);
        assertEquals(1, GameCanvas.wasteCount);
        assertEquals(23, GameCanvas.stockCount);
        // Two undos take back the draw and the move, face bit included.
        keys(Emu.POUND, Emu.POUND);
        assertEquals(24, GameCanvas.stockCount);
        assertEquals(seven, GameCanvas.boardCells[0][1]);
        assertEquals(down, GameCanvas.boardCells[0][0]);
        keys(Emu.STAR);
        assertTrue(GameCanvas.hintShown);
        nearlyWon();
        keys(Emu.FIRE, Emu.UP, Emu.FIRE);
        assertEnded();
    }

    @Test
    public void yukon() {
        start(27);
        // Mode 27 is expected to give column 0 one card and column 6 eleven, slot 5 down and slot
        // 6 up.
        assertEquals(1, SolitaireScreen2.countCards(GameCanvas.boardCells[0]));
        assertEquals(11, SolitaireScreen2.countCards(GameCanvas.boardCells[6]));
        assertFalse(GameScreens.isFaceUp(GameCanvas.boardCells[6][5]));
        assertTrue(GameScreens.isFaceUp(GameCanvas.boardCells[6][6]));
        byte down = (byte) GameScreens.encodeCard(3, 3);
        column(0, down, up(5, 2), up(4, 0));
        column(1, up(6, 0));
        column(2, up(6, 2));
        cursorTo(0);
        // DOWN widens the pick to the two face-up cards (ranks 5 and 4); they are refused on rank
        // 6 suit 2 and stay in hand.
        keys(Emu.FIRE, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        assertEquals(2, GameCanvas.cardsInHand);
        keys(Emu.RIGHT, Emu.FIRE);
        // Both land on column 1's rank 6 suit 0, the rank 4 at slot 2.
        assertEquals(up(4, 0), GameCanvas.boardCells[1][2]);
        assertTrue(GameScreens.isFaceUp(GameCanvas.boardCells[0][0]));
        nearlyWon();
        keys(Emu.FIRE, Emu.UP, Emu.FIRE);
        assertEnded();
    }

    @Test
    public void yukonSuitCardIsCheckedOnTheColumnOfAnUndoneMove() {
        start(27);
        column(0, up(5, 2));
        column(1, up(6, 0));
        GameCanvas.foundationPiles[1][0] = up(0, 1);
        cursorTo(0);
        // Moves rank 5 onto column 1 and undoes it, putting it back on column 0.
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE, Emu.POUND);
        assertEquals(up(5, 2), GameCanvas.boardCells[0][0]);
        cursorTo(0);
        // The card then picked and dropped on column 0 is refused: the cursor ends on row 0, the
        // card stays in hand and column 0 slot 1 stays empty.
        keys(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.FIRE);
        assertEquals(0, GameCanvas.activeRow);
        assertEquals(1, GameCanvas.cardsInHand);
        assertEquals(0, GameCanvas.boardCells[0][1]);
    }

    @Test
    public void canfield() {
        start(28);
        // Mode 28 is expected to put 13 cards in cellData and 34 in stock; cellData[12] is the
        // card that refills an emptied column.
        assertEquals(13, SolitaireScreen2.countCards(GameCanvas.cellData));
        assertEquals(34, GameCanvas.stockCount);
        byte reserveTop = GameCanvas.cellData[12];
        column(0, up(5, 0));
        column(1, up(8, 1));
        column(2, up(6, 0));
        cursorTo(0);
        // Rank 5 suit 0 is refused on rank 8 suit 1 and stays in hand.
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        assertEquals(1, GameCanvas.cardsInHand);
        // It is accepted on rank 6 suit 0; column 0 is refilled from cellData, which drops to 12
        // cards.
        keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        assertEquals(up(5, 0), GameCanvas.boardCells[2][1]);
        assertEquals(reserveTop, GameCanvas.boardCells[0][0]);
        assertEquals(12, SolitaireScreen2.countCards(GameCanvas.cellData));
        nearlyWon();
        // An empty 13-slot cellData, so no card is left there.
        GameCanvas.cellData = new byte[13];
        keys(Emu.FIRE, Emu.UP, Emu.FIRE);
        assertEnded();
    }

    @Test
    public void freeCell() {
        start(24);
        int n = 0;
        for (int c = 0; c < 8; c++) {
            // Cards in the 8 columns plus the first four suit piles must total 52.
            n += SolitaireScreen2.countCards(GameCanvas.boardCells[c]) + (c < 4 ? SolitaireScreen2.countCards(GameCanvas.foundationPiles[c]) : 0);
        }
        assertEquals(52, n);
        column(0, up(7, 0), up(6, 2), up(5, 1), up(4, 3), up(3, 0));
        column(1, up(7, 1));
        GameCanvas.cellData = new byte[] { up(9, 0), up(9, 1), up(9, 2), 0 };
        // The expected limits match (free cells + 1) doubled per empty column: 2 with one free
        // cell, 4 once column 3 is emptied.
        assertEquals(2, GameCanvas.maxMovableCards());
        cursorTo(0);
        // Two DOWN presses try to widen the pick; the hand is expected to hold 2.
        keys(Emu.FIRE, Emu.DOWN, Emu.DOWN);
        assertEquals(2, GameCanvas.cardsInHand);
        keys(Emu.POUND);
        column(3);
        assertEquals(4, GameCanvas.maxMovableCards());
        // With the limit at 4, four DOWN presses give a hand of ranks 6 down to 3, which lands on
        // rank 7 suit 1.
        keys(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        assertEquals(4, GameCanvas.cardsInHand);
        keys(Emu.RIGHT, Emu.FIRE);
        assertEquals(up(6, 2), GameCanvas.boardCells[1][1]);
        assertEquals(up(7, 1), GameCanvas.boardCells[1][0]);
        nearlyWon();
        GameCanvas.cellData = new byte[4];
        // With all cells empty, key '0' alone is expected to end the game.
        keys('0');
        assertEnded();
    }

    @Test
    public void golf() {
        start(21);
        // Mode 21 is expected to deal 5 cards to column 6 and keep 16 in stock.
        assertEquals(5, SolitaireScreen2.countCards(GameCanvas.boardCells[6]));
        assertEquals(16, GameCanvas.stockCount);
        for (int c = 0; c < 7; c++) {
            column(c, up(0, 0), up(2, 0));
        }
        column(1, up(5, 1));
        // Base rank 4: column 0's top rank 2 is refused, column 1's rank 5 is taken and becomes
        // the base.
        GameCanvas.baseCard = up(4, 2);
        cursorTo(0);
        keys(Emu.FIRE);
        assertEquals(up(2, 0), GameCanvas.boardCells[0][1]);
        keys(Emu.RIGHT, Emu.FIRE);
        assertEquals(0, GameCanvas.boardCells[1][0]);
        assertEquals(up(5, 1), (byte) GameCanvas.baseCard);
        // Undo puts rank 5 back on column 1; SOFT_LEFT then takes one stock card, 16 to 15.
        keys(Emu.POUND);
        assertEquals(up(5, 1), GameCanvas.boardCells[1][0]);
        keys(Emu.SOFT_LEFT);
        assertEquals(15, GameCanvas.stockCount);
        for (int c = 0; c < 7; c++) {
            column(c);
        }
        // The only card left, rank 6, is one below base rank 7, and taking it is expected to end
        // the game.
        column(0, up(6, 3));
        GameCanvas.baseCard = up(7, 0);
        cursorTo(0);
        keys(Emu.FIRE);
        assertEnded();
    }

    @Test
    public void blackHole() {
        start(31);
        // Mode 31 is expected to leave column 3 empty and put 3 cards on column 20.
        assertEquals(0, GameCanvas.boardCells[3][0]);
        assertEquals(3, SolitaireScreen2.countCards(GameCanvas.boardCells[20]));
        column(0, up(0, 0), up(5, 0));
        column(1, up(0, 1));
        column(2, up(12, 2));
        cursorTo(0);
        // Column 0's top rank 5 is refused; column 1's rank 0 is accepted and becomes the base.
        keys(Emu.FIRE);
        assertEquals(up(5, 0), GameCanvas.boardCells[0][1]);
        keys(Emu.RIGHT, Emu.FIRE);
        assertEquals(up(0, 1), (byte) GameCanvas.baseCard);
        for (int c = 0; c < 21; c++) {
            column(c);
        }
        // One card, rank 1 next to base rank 0, with progress preset to 50; taking it is expected
        // to end the game.
        column(2, up(1, 3));
        GameCanvas.progress = 50;
        cursorTo(2);
        keys(Emu.FIRE);
        assertEnded();
    }

    @Test
    public void spider() {
        start(30);
        // Mode 30 is expected to give column 0 six cards, slot 4 face down, with 50 in stock.
        assertEquals(6, SolitaireScreen2.countCards(GameCanvas.boardCells[0]));
        assertFalse(GameScreens.isFaceUp(GameCanvas.boardCells[0][4]));
        assertEquals(50, GameCanvas.stockCount);
        // SOFT_LEFT deals 10 cards, one of them to column 0.
        keys(Emu.SOFT_LEFT);
        assertEquals(40, GameCanvas.stockCount);
        assertEquals(7, SolitaireScreen2.countCards(GameCanvas.boardCells[0]));
        // A run of suit 0 from rank 11 down to rank 0.
        byte[] run = new byte[12];
        for (int r = 0; r < 12; r++) {
            run[r] = up(11 - r, 0);
        }
        column(0, run);
        // Column 1 holds a face-down rank 5 under rank 12 suit 0.
        column(1, (byte) GameScreens.encodeCard(5, 2), up(12, 0));
        column(2, up(3, 2));
        // Seven suit piles preset with rank 12 suit 0.
        for (int s = 0; s < 7; s++) {
            GameCanvas.foundationPiles[s][0] = up(12, 0);
        }
        cursorTo(1);
        // Rank 12 is refused on column 2's rank 3 and stays in hand.
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        assertEquals(1, GameCanvas.cardsInHand);
        // LEFT and FIRE are then expected to end the game, with column 1's remaining card face up.
        keys(Emu.LEFT, Emu.FIRE);
        assertEnded();
        assertTrue(GameScreens.isFaceUp(GameCanvas.boardCells[1][0]));
    }

    @Test
    public void moveRule() {
        // Rank 5 suit 0 is accepted on rank 6 suit 2 but not on suit 1, on rank 7, or on a
        // face-down card; of ranks 11 and 10, only 11 goes on an empty cell.
        assertTrue(GameCanvas.isValidMove(up(5, 0), up(6, 2)));
        assertFalse(GameCanvas.isValidMove(up(5, 0), up(6, 1)));
        assertFalse(GameCanvas.isValidMove(up(5, 0), up(7, 2)));
        assertFalse(GameCanvas.isValidMove(up(5, 0), (byte) GameScreens.encodeCard(6, 2)));
        assertTrue(GameCanvas.isValidMove(up(11, 0), (byte) 0));
        assertFalse(GameCanvas.isValidMove(up(10, 0), (byte) 0));
    }

    @Test
    public void cardPutBackIsNoMove() {
        start(20);
        cursorTo(0);
        // Picking a card and dropping it back on its own column must not count as an undoable
        // move.
        keys(Emu.FIRE, Emu.FIRE);
        assertEquals(0, GameCanvas.undoCount);
    }

    @Test
    public void undoStopsAtLastDeal() {
        start(30);
        // Ten stock cards with slots 94 and 95 set face down; the later asserts show them dealt
        // face up to slot 6 of columns 0 and 1.
        GameCanvas.stockCount = 10;
        GameCanvas.stockCards[94] = (byte) GameScreens.encodeCard(4, 0);
        GameCanvas.stockCards[95] = (byte) GameScreens.encodeCard(5, 0);
        keys(Emu.SOFT_LEFT);
        cursorTo(0);
        // Moves the rank 4 onto column 1's rank 5, at slot 7.
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        assertEquals(up(4, 0), GameCanvas.boardCells[1][7]);
        // The first undo takes back that move; the second must not undo the deal, so stock stays 0
        // and the dealt cards stay.
        keys(Emu.POUND, Emu.POUND);
        assertEquals(0, GameCanvas.stockCount);
        assertEquals(up(4, 0), GameCanvas.boardCells[0][6]);
        assertEquals(up(5, 0), GameCanvas.boardCells[1][6]);
        assertEquals(0, GameCanvas.boardCells[1][7]);
    }
}
