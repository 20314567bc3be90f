/*
 * Tests the career side: stakes and payouts, medals from rules, the shell-game prize and its
 * placement, the calendar screen and score sums. setUp fills the static GameCanvas state with one
 * shared sprite, one shared cursor object and zeroed arrays, in player type 1 and mode 3. tearDown
 * puts back fields that other test classes read. Tests drive modes with setNextMode, Emu keys and
 * Emu.until, or call the scoring methods directly.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CareerTest {

    @Before
    public void setUp() {
        Emu.start();
        // A single sheet serves every sprite and font.
        Sprite s = GameCanvas.loadSprite(12, false);
        java.util.Arrays.fill(GameCanvas.sprites, s);
        java.util.Arrays.fill(GameCanvas.fonts, s);
        // One Cursor object stands for cursor, timer, animation cursor and anim.
        GameCanvas.cursor = GameCanvas.timer = GameCanvas.animCursor = new Cursor(s, 0, 0);
        GameCanvas.anim = GameCanvas.cursor;
        GameCanvas.boardCells = new byte[3][2];
        GameCanvas.optionBytes = new byte[8];
        GameCanvas.labelTexts = new String[10];
        GameCanvas.actionStats = new int[14][3];
        GameCanvas.moveData = new short[14];
        GameCanvas.cellMarks = new byte[72];
        GameCanvas.pendingPieces = new byte[] { -1 };
        GameCanvas.careerSlots = new short[6];
        // Player type 1, where CardGamesTest uses 0 for quick play.
        GameCanvas.playerType = 1;
        GameCanvas.levelIndex = 0;
        GameCanvas.currentMode = 3;
    }

    @After
    public void tearDown() {
        // GameCanvas fields are static and outlive each test, so these are put back for the tests
        // that follow.
        GameCanvas.playerType = 0;
        GameCanvas.showIntro = false;
        GameCanvas.bonusScript = null;
        GameCanvas.labelStrings = null;
    }

    @Test
    public void stakeChosenAndGameWonPaysTheBank() {
        GameCanvas.coins = 100;
        GameCanvas.currentGame = 20;
        GameCanvas.menuSelection = 0;
        GameCanvas.setNextMode(9, false, true);
        Emu.frames(1);
        // Tier 0 at first; one RIGHT is expected to raise the tier to 1 and the stake to 30.
        Emu.key(Emu.RIGHT);
        assertEquals(1, GameCanvas.stakeTier);
        assertEquals(30, GameCanvas.stakeAmount);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(17, 2));
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(20, 2));
        assertNotNull(GameCanvas.bonusScript);
        GameCanvas.progress = 52;
        GameCanvas.endCareerGame(true);
        // the medal earned by the last move shows before the comment
        assertTrue(Emu.until(107, 2));
        assertEquals(1, GameCanvas.labelStrings.length);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(17, 2));
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(10, 2));
        // stake 30 back, 1 per card * tier 2 * 52 cards, and the quick-win medal (class A, 9000)
        assertEquals(100 + 30 + 104 + 9000, GameCanvas.coins);
        // The win also marks stage 0 of level 0 done.
        assertTrue(GameCanvas.isStageDone(0, 0));
    }

    @Test
    public void givingUpBelowTheTargetAfterAWinIsALoss() {
        GameCanvas.currentGame = 20;
        GameCanvas.hasLevelBonus = true;
        GameCanvas.setNextMode(9, false, true);
        Emu.frames(1);
        // Accepts the default stake and enters the game at mode 20.
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(17, 2));
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(20, 2));
        Emu.frames(1);
        // Dialog 7 over the game; the choice reached with UP is expected to lead to mode 17 with a
        // choice text index of 722 or more.
        GameScreens.openDialog(7);
        Emu.frames(1);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.until(17, 2));
        assertTrue(GameCanvas.choiceText >= 722);
    }

    @Test
    public void memoryWinPaysItsMedal() {
        GameCanvas.currentGame = 32;
        GameCanvas.levelTime = 10;
        GameCanvas.firstClassMedals = 1;
        GameCanvas.secondClassMedals = GameCanvas.thirdClassMedals = 0;
        // Level time 10 and one first-class medal are expected to give a 9000 medal bonus.
        GameScreens.calculateScore();
        assertEquals(9000, GameCanvas.medalBonus);
    }

    @Test
    public void memoryGivenUpLosesTheStake() {
        GameCanvas.coins = 100;
        GameCanvas.currentGame = 32;
        GameCanvas.stakeAmount = 40;
        GameCanvas.levelTime = GameCanvas.specialBonus = GameCanvas.cardBonus = GameCanvas.pairBonus = 0;
        GameCanvas.firstClassMedals = GameCanvas.secondClassMedals = GameCanvas.thirdClassMedals = 0;
        GameCanvas.gameWon = false;
        GameScreens.calculateScore();
        // 100 − 40: a lost memory game with no bonus takes the stake.
        assertEquals(60, GameCanvas.coins);
    }

    @Test
    public void bonusRuleFiresAndShowsItsPopup() {
        GameCanvas.currentGame = 20;
        GameCanvas.resetLevel();
        GameCanvas.currentMode = 20;
        GameCanvas.streak = 3;
        // Streak 3 is expected to fire a rule awarding one first-class medal and setting
        // moveData[0] to 2.
        GameScreens.checkScriptRules();
        assertEquals(1, GameCanvas.firstClassMedals);
        assertEquals(2, GameCanvas.moveData[0]);
        // The next frame shows mode 107; FIRE returns to mode 20.
        Emu.frames(1);
        assertEquals(107, GameCanvas.currentMode);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        assertEquals(20, GameCanvas.currentMode);
        // A second check must not award the medal again.
        GameScreens.checkScriptRules();
        assertEquals(1, GameCanvas.firstClassMedals);
    }

    @Test
    public void shellGameWinsAPieceThatTheMapPlaces() {
        GameCanvas.careerSlots[0] = 7;
        // Map cell (3, 0) starts unblocked with career slot 0 at 7.
        assertFalse(GameCanvas.isBlocked(3, 0));
        GameCanvas.introShown = false;
        SolitaireScreen.initShuffleGame();
        // Both picks set to 0x81; mode 122 is expected to show message 284.
        GameCanvas.firstPick = GameCanvas.secondPick = 0x81;
        GameCanvas.setNextMode(122, false, true);
        Emu.frames(1);
        assertEquals(GameCanvas.buildString(284), GameCanvas.messageText);
        Emu.key(Emu.FIRE);
        Emu.frames(1);
        int p = GameCanvas.pendingPieces[0];
        // The prize is a piece number from 0 to 5, and winning it blocks map cell (3, 0).
        assertTrue(p >= 0 && p < 6);
        assertTrue(GameCanvas.isBlocked(3, 0));
        GameCanvas.activeRow = GameCanvas.activeCol = 0;
        GameCanvas.setNextMode(220, false, true);
        Emu.frames(1);
        // In mode 220, p RIGHT presses from (0, 0) reach slot p; FIRE marks cellMarks[p] with 2
        // and clears the pending entry.
        for (int i = 0; i < p; i++) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.FIRE);
        assertEquals(2, GameCanvas.cellMarks[p]);
        assertEquals(-1, GameCanvas.pendingPieces[0]);
    }

    @Test
    public void shellGameFortuneDependsOnRankAndSuit() {
        GameCanvas.careerSlots[0] = 7;
        GameCanvas.introShown = false;
        SolitaireScreen.initShuffleGame();
        // Rank 4, suit 1 for both picks.
        GameCanvas.firstPick = GameCanvas.secondPick = GameScreens.encodeCard(4, 1);
        GameCanvas.setNextMode(122, false, true);
        for (int i = 0; i < 4; i++) {
            Emu.key(Emu.FIRE);
            Emu.frames(1);
        }
        // After four FIREs the expected index is 382 = 365 + rank 4 + 13 × suit 1.
        assertEquals(GameCanvas.buildString(365 + 4 + 13), GameCanvas.messageText);
    }

    @Test
    public void calendarLaysOutALeapFebruary() {
        GameCanvas.calendar = java.util.Calendar.getInstance();
        GameCanvas.calendar.set(2024, 1, 10);
        GameCanvas.currentMonth = 1;
        GameCanvas.selectedDay = 28;
        GameCanvas.setNextMode(219, false, true);
        Emu.frames(1);
        // The month has 29 days; the firstWeekday values here fit a count with Sunday as 0.
        assertEquals(29, GameCanvas.monthDays);
        assertEquals(4, GameCanvas.firstWeekday);
        Emu.key(Emu.RIGHT);
        assertEquals(29, GameCanvas.selectedDay);
        // Past the last day, RIGHT moves to day 1 of the next month and lays that month out again.
        Emu.key(Emu.RIGHT);
        assertEquals(2, GameCanvas.currentMonth);
        assertEquals(1, GameCanvas.selectedDay);
        assertEquals(5, GameCanvas.firstWeekday);
        // From day 31 of month 11, RIGHT rolls into the next year, kept in savedA.
        GameCanvas.currentMonth = 11;
        GameCanvas.selectedDay = 31;
        Emu.key(Emu.RIGHT);
        assertEquals(2025, GameCanvas.savedA);
        assertEquals(3, GameCanvas.firstWeekday);
    }

    private void score(int progress) {
        // Game 21 at tier 2, stake 40, target 30, all bonuses and medals zeroed, so only the stake
        // and per-card pay change coins.
        GameCanvas.currentGame = 21;
        GameCanvas.stakeTier = 2;
        GameCanvas.stakeAmount = 40;
        GameCanvas.targetProgress = 30;
        GameCanvas.progress = progress;
        GameCanvas.cardBonus = GameCanvas.specialBonus = GameCanvas.levelTime = GameCanvas.pairBonus = 0;
        GameCanvas.firstClassMedals = GameCanvas.secondClassMedals = GameCanvas.thirdClassMedals = 0;
        GameScreens.calculateScore();
    }

    @Test
    public void scoreTargetMetPaysStakeAndCards() {
        GameCanvas.coins = 100;
        score(30);
        // 100 + 40 stake back + 3 per card × 30; with tier 1 paying 2 per card in the first test,
        // the per-card rate fits tier + 1.
        assertEquals(100 + 40 + 3 * 30, GameCanvas.coins);
    }

    @Test
    public void scoreTargetMissedLosesTheStake() {
        GameCanvas.coins = 100;
        score(29);
        // One card short of the target: 100 − 40.
        assertEquals(60, GameCanvas.coins);
    }

    @Test
    public void scoreBankIsCapped() {
        GameCanvas.coins = 9999990;
        score(30);
        // 9999990 + 130 would pass 9999999, so coins stop there.
        assertEquals(9999999, GameCanvas.coins);
    }
}
