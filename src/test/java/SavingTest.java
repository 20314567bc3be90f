/*
 * Checks what the record store keeps across a restart. Each test starts from an emptied store,
 * changes settings, statistics, career data or a saved game, then calls Emu.restart and checks the
 * values read back. Emu.restart builds a new canvas over the same store. blankSprites fills every
 * empty sprite slot and the cursor fields with one small sprite so screens can draw without the
 * loader. tearDown resets the fields the tests change.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SavingTest {

    @Before
    public void setUp() {
        Emu.start();
        blankSprites();
    }

    @After
    public void tearDown() {
        GameCanvas.playerType = 0;
        GameCanvas.bonusScript = null;
    }

    static void blankSprites() {
        Sprite s = GameCanvas.loadSprite(12, false);
        for (int i = 0; i < GameCanvas.sprites.length; i++) {
            // Only null slots are filled, so sprites already loaded stay.
            GameCanvas.sprites[i] = GameCanvas.sprites[i] == null ? s : GameCanvas.sprites[i];
        }
        GameCanvas.cursor = GameCanvas.timer = GameCanvas.animCursor = GameCanvas.anim = new Cursor(s, 0, 0);
    }

    @Test
    public void emptyOrShortStoreStartsWithDefaults() {
        assertTrue(GameCanvas.soundOn);
        // With an empty store, sound is on, there are no statistics or saved game, and the date
        // fields come from the clock.
        assertArrayEquals(new byte[] { -1, 0, 0, 0, 0, 0, 0, 0 }, GameCanvas.optionBytes);
        assertEquals(0, GameCanvas.actionStats[0][1]);
        assertEquals(-1, GameCanvas.pendingPieces[0]);
        assertEquals(0, GameCanvas.moveData[13]);
        assertFalse(GameCanvas.hasSavedGame());
        java.util.Calendar c = java.util.Calendar.getInstance();
        assertEquals(c.get(java.util.Calendar.MONTH), GameCanvas.currentMonth);
        assertEquals(c.get(java.util.Calendar.DAY_OF_MONTH), GameCanvas.selectedDay);
        // Short records are read without failing. A one-byte cfg still leaves sound on, and the
        // three-byte bnsname gives moveData[0] 5 and moveData[1] 0.
        GameCanvas.writeRecord("cfg", new byte[] { 0 }, 0, 1);
        GameCanvas.writeRecord("bnsname", new byte[] { 0, 5, 1 }, 0, 3);
        Emu.restart();
        assertTrue(GameCanvas.soundOn);
        assertEquals(5, GameCanvas.moveData[0]);
        assertEquals(0, GameCanvas.moveData[1]);
    }

    @Test
    public void settingsAndNoticesSurviveARestart() {
        // The frame run by Emu.key both applies mode 110 and handles FIRE on item 4, which turns
        // sound off.
        GameCanvas.menuCursor = 4;
        GameCanvas.setNextMode(110, false, true);
        Emu.key(Emu.FIRE);
        assertFalse(GameCanvas.soundOn);
        // tryUnlockDone in mode 100 sets optionBytes[4] to 1, which survives a restart.
        // prepareExit clears it to 0 before the next start.
        GameCanvas.currentMode = 100;
        assertTrue(GameScreens.tryUnlockDone());
        Emu.restart();
        assertFalse(GameCanvas.soundOn);
        assertEquals(1, GameCanvas.optionBytes[4]);
        GameCanvas.prepareExit();
        Emu.restart();
        assertEquals(0, GameCanvas.optionBytes[4]);
    }

    @Test
    public void gamesPlayedAndWonSurviveARestart() {
        // Entering mode 20 twice and setting the win flag gives 0, 2, 1 after the restart.
        // saveStats stores those counts together with the coins and a best time.
        CardGamesTest.start(20);
        GameCanvas.setNextMode(20, false, true);
        CardGamesTest.idle();
        GameCanvas.gameWon = true;
        Emu.frames(1);
        GameCanvas.coins = 1234;
        GameCanvas.saveStats();
        Emu.restart();
        assertArrayEquals(new int[] { 0, 2, 1 }, GameCanvas.actionStats[0]);
        assertEquals(1234, GameCanvas.coins);
        assertTrue(GameCanvas.bestTime > 0);
    }

    @Test
    public void givenUpGameCountsAsPlayed() {
        CardGamesTest.start(20);
        // The right soft key opens the pause screen. Four DOWN presses and FIRE ask dialog 12, and
        // UP then FIRE gives up. No explicit save call follows, yet the played count survives.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.frames(1);
        for (int i = 0; i < 4; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        assertEquals(12, GameCanvas.dialogId);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.restart();
        assertArrayEquals(new int[] { 0, 1, 0 }, GameCanvas.actionStats[0]);
    }

    @Test
    public void careerPiecesAndTutorialFlagsSurviveARestart() {
        // saveProgress writes the career slots, cell marks and pending pieces. saveUnlocks writes
        // the tutorial flags. The restart reads all of them back.
        GameCanvas.careerSlots[2] = 263;
        GameCanvas.cellMarks[71] = 2;
        GameCanvas.pendingPieces[0] = 7;
        GameCanvas.saveProgress();
        GameCanvas.tutorialDone[13] = 1;
        GameCanvas.saveUnlocks();
        Emu.restart();
        assertEquals(263, GameCanvas.careerSlots[2]);
        assertEquals(2, GameCanvas.cellMarks[71]);
        assertEquals(7, GameCanvas.pendingPieces[0]);
        assertEquals(1, GameCanvas.tutorialDone[13]);
    }

    @Test
    public void bonusMedalAndDisabledConditionSurviveARestart() {
        // With a streak of 3 in mode 20, checkScriptRules sets bonusScript. After the restart
        // moveData[0] is 2, and resetLevel rebuilds the same script from the store.
        GameCanvas.playerType = 1;
        GameCanvas.currentGame = 20;
        GameCanvas.resetLevel();
        GameCanvas.currentMode = 20;
        GameCanvas.streak = 3;
        GameScreens.checkScriptRules();
        short[] script = GameCanvas.bonusScript;
        Emu.restart();
        assertEquals(2, GameCanvas.moveData[0]);
        GameCanvas.currentGame = 20;
        GameCanvas.resetLevel();
        assertArrayEquals(script, GameCanvas.bonusScript);
    }

    /** A career Klondike saved from the pause dialog, the program started again, and the career entered. */
    static byte[][] saveAndEnterCareer() {
        GameCanvas.playerType = 1;
        GameCanvas.levelIndex = 0;
        GameCanvas.menuSelection = 1;
        GameCanvas.stakeAmount = 30;
        GameCanvas.targetProgress = 40;
        GameCanvas.currentGame = 20;
        GameCanvas.resetLevel();
        GameCanvas.currentMode = 20;
        GameCanvas.progress = 5;
        // The changed progress and cell make the resumed game distinct from a fresh deal. Each row
        // is cloned because cloning only the outer array would share the rows.
        GameCanvas.boardCells[6][7] = 9;
        byte[][] board = new byte[7][];
        for (int i = 0; i < 7; i++) {
            board[i] = GameCanvas.boardCells[i].clone();
        }
        // FIRE in dialog 15 saves the game. The restart then keeps only the store.
        GameScreens.openDialog(15);
        Emu.frames(1);
        Emu.key(Emu.FIRE);
        Emu.restart();
        blankSprites();
        // Different game and level values are set so the checks can show that the saved ones come
        // back.
        GameCanvas.optionBytes[2] = 1;
        GameCanvas.playerType = 1;
        GameCanvas.currentGame = 27;
        GameCanvas.levelIndex = 3;
        GameCanvas.setNextMode(7, false, true);
        Emu.frames(3);
        // Within three frames, mode 7 finds saved mode 20 and opens mode 8, whose question the
        // callers answer.
        assertEquals(20, GameCanvas.savedMode);
        assertEquals(8, GameCanvas.currentMode);
        return board;
    }

    @Test
    public void savedGameResumesWithTheSameBoard() {
        byte[][] board = saveAndEnterCareer();
        // FIRE accepts the saved game. Mode 2 runs until loadPhase 3, then FIRE enters mode 20
        // with the saved board, progress, target and selection, and the save is used up.
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(2, 3));
        for (int i = 0; i < 200 && GameCanvas.loadPhase != 3; i++) {
            Emu.frames(1);
        }
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(20, 2));
        for (int i = 0; i < 7; i++) {
            assertArrayEquals(board[i], GameCanvas.boardCells[i]);
        }
        assertEquals(5, GameCanvas.progress);
        assertEquals(40, GameCanvas.targetProgress);
        assertEquals(1, GameCanvas.menuSelection);
        assertNotNull(GameCanvas.bonusScript);
        assertFalse(GameCanvas.hasSavedGame());
    }

    @Test
    public void declinedCareerGameIsScoredAndForgotten() {
        saveAndEnterCareer();
        // Declining costs the saved stake of 30, taking coins from 100 to 70. Mode 10 follows with
        // game 20 and level 0, and no saved game remains.
        GameCanvas.coins = 100;
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(10, 2));
        assertEquals(20, GameCanvas.currentGame);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(70, GameCanvas.coins);
        assertFalse(GameCanvas.hasSavedGame());
    }
}
