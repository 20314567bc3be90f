import javax.microedition.lcdui.*;
import javax.microedition.media.*;

public class GameCanvas extends Canvas implements Runnable {

    // ---- Shared game state ----
    public static int[][] actionStats;
    public static int activeCol;
    public static int activeFoundation;
    public static int activeMoveDst;
    public static int activeMoveSrc;
    public static int activeRow;
    public static int activeScreen;
    public static int activeSetting;
    public static boolean allSolved;
    public static Cursor anim;
    public static byte[] animBuffer;
    public static Cursor animCursor;
    public static byte[] animData;
    public static boolean animDone = true;
    public static boolean animFlag;
    public static int animFrame;
    public static int animFrame2;
    public static short[] animIndex;
    public static int animState;
    public static int animStep;
    public static int animX;
    public static int animY;
    public static boolean autoAllMoves;
    public static boolean gameWon;
    public static boolean autoMoveFlag;
    public static Graphics backGraphics;
    public static Image backgroundImage;
    public static int coins;
    public static int coinsBeforeGame;
    public static int bestTime;
    public static int blinkLevel;
    public static int blinkTimer;
    public static boolean boardActive;
    public static byte[][] boardCells;
    public static int boxWidth;
    public static int boxHeight;
    public static int redealCount;
    public static int specialBonus;
    public static int medalBonus;
    public static boolean bonusCheckActive;
    public static int borderLeft;
    public static int borderTop;
    public static boolean moveScriptActive;
    public static int boxX;
    public static int boxY;
    public static boolean busy;
    public static java.util.Calendar calendar;
    public static boolean canDraw;
    public static byte[][] foundationPiles;
    public static int cardCount;
    public static int turnedCardIndex;
    public static int cardsInHand;
    public static int dragSource;
    public static int wasteCount;
    public static int[] cellCounts;
    public static byte[] cellData;
    public static int[] trackValue;
    public static int[] cellLimits;
    public static byte[] cellMarks;
    public static int[] trackEnd;
    public static int[] trackPos;
    public static int[] cellValues;
    public static boolean choiceClose;
    public static boolean choiceDone;
    public static int choiceScene;
    public static int choiceText;
    public static int chosenSetting;
    public static int cinCount;
    public static short[] cinShorts;
    public static int clipH;
    public static int clipW;
    public static int listClipX;
    public static int clipY;
    public static int listClipY;
    public static int columnLength;
    public static int cardBonus;
    public static int gameTotal;
    public static int completedCount;
    public static int contentHeight;
    public static int moveScriptStep;
    public static int curFrame;
    public static int completedLocation;
    public static int currentCol;
    public static int currentIndex;
    public static int currentCinEntry;
    public static int currentGame;
    public static int currentMode;
    public static int currentMonth;
    public static int currentScene;
    public static String currentTrackName;
    public static Cursor cursor;
    public static int cursorLimit;
    public static int cursorPos;
    public static int cursorPosX;
    public static int cursorPosY;
    public static int cursorRow;
    public static int cursorX;
    public static int cursorY;
    public static int dayColumn;
    public static String[] labelTexts = new String[10];
    public static int textOffsetX;
    public static int labelSlot;
    public static int dealCount;
    public static int dealIndex;
    public static int dealMode;
    public static int deckIndex;
    public static byte[] pieceMap;
    public static int dialogCount;
    public static boolean dialogFlag;
    public static int dialogId;
    public static int dialogMode;
    public static Cursor[] dialogs;
    public static int diaryTab;
    public static String diaryText;
    public static int deckSize;
    public static boolean unlockNoticePending;
    public static boolean dirtyFlag;
    public static int dividerY;
    public static byte[] dragStack;
    public static int drawCount;
    public static int drawIndex;
    public static int drawSubIndex;
    public static int cinTrackCount;
    public static int targetProgress;
    public static long elapsedTime;
    public static byte[] iconElements;
    public static boolean gameLost;
    public static int baseCard;
    public static Sprite extraSprite;
    public static int textAnchor;
    public static int faceUpCount;
    public static boolean fastMode;
    public static int firstLine;
    public static int firstPick;
    public static int firstWeekday;
    public static boolean autoCollectRuns;
    public static boolean elementVisible;
    public static int elementFrame;
    public static boolean cursorShown;
    public static boolean hintShown;
    public static boolean flipped;
    public static Sprite[] fonts;
    public static int fontsPosY;
    public static StringBuffer formatBuffer;
    public static int frameAnim;
    public static int frameClipY;
    public static int cinFirstTrack;
    public static int frameHeight;
    public static int frameWidth;
    public static boolean freshStart;
    public static int gameState;
    public static int tutorialFrame;
    public static Graphics graphics;
    public static int secondClassMedals;
    public static int stockCount;
    public static byte[] stockCards;
    public static boolean hasBackdrop;
    public static boolean hasLevelBonus;
    public static int highlightRow = -1;
    public static int hintCol;
    public static int hintDstCol;
    public static int hintIndex;
    public static int hintRow;
    public static int hintDstRow;
    public static int hintSearchStep;
    public static int hintTimer;
    public static int hoverRow;
    public static int hudDirty;
    public static int iconIndex;
    public static int playMillis;
    public static boolean rowCleared;
    public static int inputMode;
    public static boolean instantMove;
    public static boolean introShown;
    public static boolean isAnimating;
    public static boolean isDemoScreen;
    public static boolean isSolving;
    public static int thirdClassMedals;
    public static byte[] labelPalettes;
    public static int labelIndex;
    public static String[] labelStrings;
    public static int lastAction;
    public static int lastActionArg;
    public static int argBeforeLast;
    public static boolean lastFlag;
    public static boolean prevLastFlag;
    public static int lastFrame;
    public static int lastKey;
    public static boolean lastPlaced;
    public static int lastScreen;
    public static int actionBeforeLast;
    public static int stateBeforeLast;
    public static int leftIndex;
    public static int[][] stakeTargets;
    public static short[] bonusScript;
    public static int levelIndex;
    public static byte[] buttonElements;
    public static int levelTime;
    public static int lineCount;
    public static short[] creditLineY;
    public static int loadCount;
    public static int loadIndex;
    public static int loadPhase;
    public static int loadTotal;
    public static Cursor loader;
    public static int markCol;
    public static int markRow;
    public static int maxIndex;
    public static int firstClassMedals;
    public static int menuCursor;
    public static Cursor[] menuCursors;
    public static int coinGrantDone;
    public static int menuId;
    public static int stakeAmount;
    public static byte[] menuOptions;
    public static int menuSelection;
    public static int stakeTier;
    public static int introPage = 1;
    public static int messageLines;
    public static int messageScroll;
    public static String messageText;
    public static javax.microedition.midlet.MIDlet midlet;
    public static int minIndex;
    public static int minTicks;
    public static int monthDays;
    public static byte[] monthLengths;
    public static byte[] moveCells = new byte[56];
    public static int usedSourceMask;
    public static int moveCellsLength;
    public static short[] moveData;
    public static int[] moveInfo;
    public static String msgTitle;
    public static boolean needsRedraw;
    public static boolean lowOnCoins;
    public static int nextScene;
    public static int menuFrame;
    public static StringBuffer numberBuffer;
    public static int offsetX;
    public static int offsetY;
    public static byte[] optionBytes;
    public static int optionCount;
    public static short[] optionIds;
    public static int selectedOption;
    public static short[] pageLengths;
    public static int pageTotal;
    public static int paletteIndex;
    public static int panelHeight;
    public static boolean turnedSuitCleared;
    public static boolean tutorialActive;
    public static int pairBonus;
    public static byte pendingCard;
    public static boolean pendingEnd;
    public static int pendingFrame;
    public static int pendingMode;
    public static byte[] pendingPieces;
    public static boolean liftingCards;
    public static int cardStyle;
    public static int bouquetSelection;
    public static int playCount;
    public static int playLimit = 1;
    public static int playerType;
    public static byte[] locationMultiplier;
    public static byte[] presetCards;
    public static int prevAction;
    public static int savedSoftKeyLeft;
    public static int savedSoftKeyRight;
    public static int progress;
    public static int progressTop;
    public static boolean redrawDone;
    public static boolean redrawFoundation;
    public static boolean reloadNeeded;
    public static boolean repaintPending;
    public static int requestedLevel;
    public static int requiredCount;
    public static int reserveIndex;
    public static boolean restartFlag;
    public static boolean restoreRequested;
    public static int autoPlayMoves;
    public static byte[] rewardTable;
    public static int rightIndex;
    public static int rowIndex;
    public static byte[] saveBuffer;
    public static byte[] trackBytes;
    public static byte[] saveBytes2;
    public static int menuRowShift;
    public static int savedA;
    public static int savedB;
    public static int selectedDay;
    public static int savedLevelIndex;
    public static int savedMode;
    public static int sceneOffsetY;
    public static boolean scriptRewound;
    public static byte[] scoreThresholds;
    public static int foundationsFull;
    public static Graphics screenGraphics;
    public static int scrollThumbHeight;
    public static int scrollMax;
    public static int scrollPos;
    public static int scrollSpeed;
    public static int scrollY;
    public static int secondPick;
    public static boolean selectFirstFaceUp;
    public static int selectMode;
    public static int selectedCol;
    public static int selectedRow;
    public static boolean showBorders;
    public static boolean showIntro;
    public static boolean showRewards;
    public static int skillLevel;
    public static boolean skipNextPress;
    public static boolean skipStats;
    public static int slotCol;
    public static int slotRow;
    public static int softKeyLeft = -1;
    public static int softKeyRight = -1;
    public static int sound;
    public static boolean soundOn;
    public static int spareCount;
    public static Sprite[] sprites;
    public static byte[] trackCounts;
    public static byte[] stageRewards;
    public static byte[][] stageTable;
    public static short[][] stageText;
    public static int columnScroll;
    public static long startTime;
    public static int startX;
    public static int startY;
    public static int textStringId;
    public static byte[] recentCards;
    public static boolean stateChanged;
    public static byte[][] statusTable;
    public static int stepX;
    public static int stepY;
    public static boolean stockEmpty;
    public static int streak;
    public static int rankStreak;
    public static boolean stockUsed;
    public static int subState;
    public static int subStep;
    public static int targetColumn;
    public static int targetX;
    public static int targetY;
    public static int textId;
    public static int dialogTextHeight;
    public static byte[] wastePile;
    public static byte[][] tileSets;
    public static int foundationsStarted;
    public static int timeLimit;
    public static Cursor timer;
    public static int pauseItemCount;
    public static int pauseFrame;
    public static boolean pauseCursorShown;
    public static int pauseSelection;
    public static int toCol;
    public static int toRow;
    public static int todayIndex;
    public static int totalTracks;
    public static boolean[] trackActive;
    public static byte[] trackData;
    public static short[] trackStarts;
    public static int[] trackTime;
    public static byte[] trackType;
    public static short[] tutData;
    public static int tutIndex;
    public static int tutFirst;
    public static int tutSecond;
    public static int tutValue;
    public static byte[] tutorialDone = new byte[14];
    public static int[] cinEntryFlags;
    public static boolean tutorialTextShown;
    public static boolean useDefault;
    public static int visibleLines;
    public static int visibleMessageLines;

    // ---- Frame loop, keys, timer and screen dispatcher ----

    /** Milliseconds per frame. */
    static final int FRAME_MS = 60;
    /** Frames a key is held before it repeats, and frames between repeats. */
    static final int REPEAT_DELAY = 5, REPEAT_RATE = 2;

    public static GameCanvas instance;
    public static Image screenImage;
    static volatile boolean running;
    static Thread thread;

    /** Key state written by the event thread: held now, and pressed since the last frame. */
    static final boolean[] keyDown = new boolean[20];
    static final boolean[] keyHit = new boolean[20];
    /** The latch the frame reads: pressed this frame, auto-repeated this frame, frames held. */
    static final boolean[] pressed = new boolean[20];
    static final boolean[] repeated = new boolean[20];
    static final int[] heldFrames = new int[20];
    static long timerEnd;
    static int nextMode = -1;
    static boolean nextPrepare, nextInit;

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        // Everything is drawn at a fixed 240x320 into screenImage, which paint only copies.
        backgroundImage = Image.createImage(240, 320);
        backGraphics = backgroundImage.getGraphics();
        screenImage = Image.createImage(240, 320);
        screenGraphics = screenImage.getGraphics();
        graphics = screenGraphics;
        sprites = new Sprite[62];
        fonts = new Sprite[28];
        dialogs = new Cursor[1];
        // The loader's cursor has no sprite yet; Cursor draws nothing and reports frame 0 for a
        // null sprite.
        loader = new Cursor(null, 120, 160);
    }

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long t0 = System.currentTimeMillis();
            frame();
            // quit() clears running during frame(); leaving here skips the repaint after
            // notifyDestroyed.
            if (!running) {
                break;
            }
            repaint();
            serviceRepaints();
            long dt = System.currentTimeMillis() - t0;
            try {
                // At least 5 ms, so the event thread gets time even when a frame took longer than
                // FRAME_MS.
                Thread.sleep(Math.max(5, FRAME_MS - dt));
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: latch the keys, switch mode, run the mode's update, render. */
    public static void frame() {
        latchKeys();
        applyNextMode();
        // A screen may leave a narrower clip, so each frame starts from the full screen.
        screenGraphics.setClip(0, 0, 240, 320);
        if (reloadNeeded) {
            reloadNeeded = false;
            stateChanged = dirtyFlag = needsRedraw = true;
        }
        updateMode(currentMode);
        // Modes 0 and 8 are not rendered here.
        if (currentMode != 0 && currentMode != 8) {
            GameScreens.renderIfDirty();
        }
        lastFrame = currentMode;
        // subState is 0 only on the first frame after an init, so updates use it for one-time
        // setup.
        if (subState == 0) {
            subState = 1;
        }
        repaintPending = false;
        elapsedTime++;
        startTime++;
        // Play time grows by 60 a frame in the card games, not by wall time, so a slow frame still
        // adds 60 ms.
        if (currentMode >= 20 && currentMode <= 33) {
            playMillis += FRAME_MS;
        }
    }

    public void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        repaintPending = true;
        needsRedraw = true;
    }

    protected void keyPressed(int keyCode) {
        int k = mapKey(keyCode);
        // keyDown is the lock shared with latchKeys, as the event thread and the frame thread both
        // touch these arrays.
        synchronized (keyDown) {
            keyDown[k] = true;
            keyHit[k] = true;
        }
    }

    protected void keyReleased(int keyCode) {
        int k = mapKey(keyCode);
        synchronized (keyDown) {
            keyDown[k] = false;
        }
    }

    /** Maps a MIDP key code to the game's key number 0-19 (0 = a key with no use). */
    int mapKey(int keyCode) {
        // Digits 0-9 become keys 6-15. They are matched before getGameAction, which may also map
        // number keys to directions and fire.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        // Key 18 confirms alongside fire (5), and key 19 goes back, as the screens read them.
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return 18;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return 19;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code that is no valid key; such a
        // key maps to 0.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
        }
        return 0;
    }

    static void latchKeys() {
        synchronized (keyDown) {
            for (int k = 0; k < 20; k++) {
                pressed[k] = keyHit[k];
                keyHit[k] = false;
                // pressed comes from keyHit, so a tap pressed and released between two frames
                // still counts once, and as held for that frame. With REPEAT_DELAY 5 and
                // REPEAT_RATE 2, a held key repeats on its 7th, 9th, 11th frame held, and so on.
                heldFrames[k] = keyDown[k] || pressed[k] ? heldFrames[k] + 1 : 0;
                repeated[k] = heldFrames[k] > REPEAT_DELAY && (heldFrames[k] - REPEAT_DELAY) % REPEAT_RATE == 0;
                // Any press resets startTime, which frame() counts up as idle frames.
                if (pressed[k]) {
                    startTime = 0;
                }
            }
        }
    }

    /** Key k was pressed this frame. */
    public static boolean isKeyPressed(int k) {
        return pressed[k];
    }

    /** Key k was pressed, or auto-repeats while held. */
    public static boolean isKeyRepeated(int k) {
        return pressed[k] || repeated[k];
    }

    /** Key k auto-repeats while held, not counting the first press. */
    public static boolean isKeyAutoRepeated(int k) {
        return repeated[k];
    }

    /** Key k is down. */
    public static boolean isKeyDown(int k) {
        // Also true for a tap released before the frame, since the press counts as held.
        return heldFrames[k] > 0;
    }

    /** The lowest key pressed this frame, or -1. */
    public static int firstPressedKey() {
        // When several keys were pressed, the lowest index wins.
        for (int k = 0; k < 20; k++) {
            if (pressed[k]) {
                return k;
            }
        }
        return -1;
    }

    public static void clearKeys() {
        // heldFrames is kept, so a key still held goes on repeating later.
        for (int k = 0; k < 20; k++) {
            pressed[k] = false;
            repeated[k] = false;
        }
    }

    public static void setTimer(long ms) {
        timerEnd = System.currentTimeMillis() + ms;
    }

    /** The timer set by setTimer has run out. */
    public static boolean isTimerDone() {
        // True before any setTimer, since timerEnd starts at 0.
        return System.currentTimeMillis() >= timerEnd;
    }

    public static int getScreenWidth() {
        return 240;
    }

    public static int getScreenHeight() {
        return 320;
    }

    /** A random number from lo up to hi - 1. */
    public static int randomInt(int lo, int hi) {
        // The shift clears the sign bit, so the remainder is never negative. hi must be greater
        // than lo, or the remainder divides by zero. E.g. randomInt(0, 6) gives 0..5.
        return lo + (int) ((RANDOM.nextLong() >>> 1) % (hi - lo));
    }

    static final java.util.Random RANDOM = new java.util.Random();

    public static int absValue(int a) {
        return a < 0 ? -a : a;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
    }

    public static void restoreClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /** Switches to mode m at the start of the next frame; prepare rebuilds its screen, init starts it anew. */
    public static void setNextMode(int m, boolean prepare, boolean init) {
        // The last request in a frame wins, and it takes effect at the start of the next frame.
        nextMode = m;
        nextPrepare = prepare;
        nextInit = init;
    }

    static void applyNextMode() {
        if (nextMode < 0) {
            return;
        }
        int m = nextMode;
        nextMode = -1;
        // Leaving the loader (mode 2) or entering the same mode again keeps lastScreen, so a later
        // back skips the loader.
        if (currentMode != 2 && currentMode != m) {
            lastScreen = currentMode;
        }
        currentMode = m;
        if (nextPrepare) {
            prepareScene(m);
        }
        // startGame runs after the init so that a restored game overwrites the fresh deal.
        // subState 0 gives the mode's update one first-frame pass.
        if (nextInit) {
            subState = 0;
            initMode(m);
            startGame(m);
        }
        hudDirty = 1;
        needsRedraw = true;
    }

    /** Loads what mode m needs through the loader (mode 2), then switches to it. */
    public static void advanceScene(int m) {
        requestedLevel = m;
        // loadTotal counts every entry but the -2 pack openers, e.g. 12 for the 13-entry list of
        // modes 3 and 218.
        menuOptions = loadList(m);
        loadTotal = 0;
        for (int i = 0; i < menuOptions.length; i++) {
            if (menuOptions[i] != -2) {
                loadTotal++;
            }
        }
        loadPhase = 1;
        loadIndex = 0;
        loadCount = 0;
        // Marks a card-game target (modes 20-33).
        isDemoScreen = m >= 20 && m <= 33;
        setNextMode(2, false, true);
    }

    static void initMode(int m) {
        if (m >= 20 && m <= 33) {
            startTutorial(m - 20);
        }
        switch (m) {
            case 1: case 6: GameScreens.setupSelect(); break;
            case 3: initMainMenu(); break;
            case 9: SolitaireScreen2.initStakeMenu(); break;
            case 10: SolitaireScreen2.initResultsScreen(); break;
            case 12: GameScreens.enterSettings(); break;
            case 16: initLocationIntro(); break;
            case 18: GameScreens.updateCharacterMenu(); break;
            case 20: LevelSetup.initKlondikeGame(); break;
            case 21: LevelSetup.initGolfGame(); break;
            case 22: SolitaireScreen.initGridGame(); break;
            case 23: LevelSetup.initMonteCarloGame(); break;
            case 24: LevelSetup.initFreeCellGame(); break;
            case 25: SolitaireScreen.initFourPilesGame(); break;
            case 26: SolitaireScreen.initPyramidGame(); break;
            case 27: LevelSetup.initYukonGame(); break;
            case 28: LevelSetup.checkAutoMove(); break;
            case 29: SolitaireScreen.initColumnGame(); break;
            case 30: SolitaireScreen.initSpiderGame(); break;
            case 31: SolitaireScreen.initPileGame(); break;
            case 32: LevelSetup.initMemoryGame(); break;
            case 33: SolitaireScreen.initShuffleGame(); break;
            case 100: GameScreens.updateDiaryTabs(); break;
            case 102: GameScreens.buildStatsText(); break;
            case 103: GameScreens.updateStatsView(); break;
            case 105: SolitaireScreen2.openPauseMenu(); break;
            case 107: GameScreens.layoutLabels(); break;
            case 110: GameScreens.enterMenu(); break;
            case 122: SolitaireScreen.finishShuffleGame(); break;
            case 219: GameScreens.enterStats(); break;
        }
    }

    static void updateMode(int m) {
        // An init that already switched away (a message, a dialog) skips its mode's update.
        if (nextMode >= 0) {
            return;
        }
        if (m >= 20 && m <= 33) {
            updateGame(m);
            return;
        }
        switch (m) {
            case 0: GameScreens.startupFrame(); break;
            case 1: updateGameList(); break;
            case 2: GameScreens.updateLoader(); break;
            case 3: SolitaireScreen2.updateMainMenu(); break;
            case 5: updateTitle(); break;
            case 6: updateStageMap(); break;
            case 7: GameScreens.updateSelectCursor(); break;
            case 8: GameScreens.updateDialog(); break;
            case 9: SolitaireScreen2.updateStakeMenu(); break;
            case 10: SolitaireScreen2.updateResultsScreen(); break;
            case 11: GameScreens.updateMessage(); break;
            case 12: GameScreens.updateSettings(); break;
            case 15: case 16: GameScreens.updateHint(); break;
            case 17: GameScreens.closeScene(); break;
            case 18: updateBackdropPage(); break;
            case 19: GameScreens.updateList(); break;
            case 100: updateDiary(); break;
            case 102: updateDiaryGames(); break;
            case 103: updateDiaryPage(); break;
            case 104: quit(); break;
            case 105: SolitaireScreen2.updatePauseMenu(); break;
            case 107: updateBonusPopup(); break;
            case 109: case 140: case 141: updateMessageBox(); break;
            case 110: GameScreens.updateMenu(); break;
            case 122: SolitaireScreen.updateShuffleResult(); break;
            case 218: updateSoundQuestion(); break;
            case 219: updateCalendar(); break;
            case 220: updatePictureMap(); break;
            case 222: updateEnding(); break;
        }
    }

    /** A card game's frame: the tutorial script first, then the game, then the bonus rules. */
    static void updateGame(int m) {
        // Read before the tutorial step runs, so a frame that starts at tutorial op 43 skips the
        // game's update even when the step moves on.
        boolean wait = tutValue == 43;
        if (tutorialActive && GameScreens.runTutorialStep()) {
            endTutorial();
            return;
        }
        if (nextMode >= 0 || tutorialActive && (tutorialTextShown || wait)) {
            return;
        }
        switch (m) {
            case 20: LevelSetup.updateKlondikeGame(); break;
            case 21: LevelSetup.updateGolfGame(); break;
            case 22: SolitaireScreen.updateGridGame(); break;
            case 23: LevelSetup.updateMonteCarloGame(); break;
            case 24: LevelSetup.updateFreeCellGame(); break;
            case 25: SolitaireScreen.updateFourPilesGame(); break;
            case 26: SolitaireScreen.updatePyramidGame(); break;
            case 27: LevelSetup.updateYukonGame(); break;
            case 28: LevelSetup.updateCanfieldGame(); break;
            case 29: SolitaireScreen.updateColumnGame(); break;
            case 30: SolitaireScreen.updateSpiderGame(); break;
            case 31: SolitaireScreen.updatePileGame(); break;
            case 32: LevelSetup.updateMemoryGame(); break;
            case 33: SolitaireScreen.updateShuffleGame(); break;
        }
        // The target reached so far (a give-up reads it), and Memory's time limit.
        hasLevelBonus = m == 32 ? gameWon : progress >= targetProgress;
        if (m == 32 && playMillis >= timeLimit) {
            gameLost = true;
        }
        // animateCards sets screen 200 when a card's flight ends. The move is closed only when no
        // mode switch is pending.
        if (activeScreen == 200 && nextMode < 0) {
            endMove();
        }
        GameScreens.checkScriptRules();
    }

    /** Mode 104: ends the program. */
    static void quit() {
        stopSounds();
        // running is cleared before notifyDestroyed, so run() leaves its loop without another
        // repaint.
        running = false;
        SolitaireMIDlet.instance.notifyDestroyed();
    }

    // ---- Resources, sprites, text and layouts ----

    /** The open pack's items (one a line), the string table, and the layout elements [frame][element]. */
    static String[] pack, strings;
    static short[][][] layout;

    /** The loading list of loader target m: -2, n opens pack n; -1 closes it; k loads sprite slot k. */
    static byte[] loadList(int m) {
        byte[] b = { -2, 1, 33, 1, 12, 19, 28, 29, 38, 39, 42, 43, 45, 0, 3, 10, 11, 18, 48, 58, 61, 34, 14, -1 };
        // Modes 3 and 218 load only the first 13 entries. The last kept entry is always replaced
        // by -1, so the pack is closed.
        byte[] r = new byte[m == 3 || m == 218 ? 13 : b.length];
        System.arraycopy(b, 0, r, 0, r.length);
        r[r.length - 1] = -1;
        return r;
    }

    /** The lines of a text resource. */
    static String[] readLines(String name) {
        try {
            java.io.InputStream in = GameCanvas.class.getResourceAsStream(name);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            in.close();
            String s = new String(out.toByteArray(), "UTF-8");
            int n = 1;
            // n is one more than the newlines, so a trailing newline gives an empty last line:
            // "a\nb\n" gives a, b and an empty string. A \r before a newline stays in the line.
            for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
                n++;
            }
            String[] r = new String[n];
            for (int i = 0, p = 0; i < n; i++) {
                int q = s.indexOf('\n', p);
                r[i] = s.substring(p, q < 0 ? s.length() : q);
                p = q + 1;
            }
            return r;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The numbers of a line, separated by spaces. */
    static int[] parseInts(String s) {
        // There is at most one number per two characters, counting its separator, e.g. "1 2 3" (5
        // characters) gets 3 slots. Repeated spaces give no number.
        int[] r = new int[s.length() / 2 + 1];
        int n = 0;
        for (int p = 0; p < s.length();) {
            int q = s.indexOf(' ', p);
            if (q < 0) {
                q = s.length();
            }
            if (q > p) {
                r[n++] = Integer.parseInt(s.substring(p, q));
            }
            p = q + 1;
        }
        int[] t = new int[n];
        System.arraycopy(r, 0, t, 0, n);
        return t;
    }

    public static String buildString(int id) {
        // Any id outside the table, such as -1 for no soft key, gives null.
        return id >= 0 && id < strings.length ? strings[id] : null;
    }

    public static void closeStream() {
        pack = null;
    }

    /** Lines of text in the font and width of element (f, e). */
    public static int countLines(String text, int f, int e) {
        loadElement(f, e);
        // wrapText's first entry is the line count.
        return fonts[curFrame].wrapText(text, frameWidth)[0];
    }

    /** Fills a rectangle with an ARGB colour, blending its alpha. */
    public static void fillColorRect(Graphics g, int argb, int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // Scan length 0 repeats the one row for all h lines, so a w-long row is enough. The alpha
        // flag makes 0xC0000000 a three-quarter dark tint.
        g.drawRGB(row, 0, 0, x, y, w, h, true);
    }

    /** The register text: label labelSlot, or string textStringId. */
    static String elementText() {
        return labelSlot >= 0 ? labelTexts[labelSlot] : buildString(textStringId);
    }

    public static int fontWidth() {
        return fonts[curFrame].textWidth(elementText());
    }

    public static String formatNumber(int n) {
        return String.valueOf(n);
    }

    /** Height of the register text wrapped to frameWidth. */
    public static int getTextY() {
        Sprite s = fonts[curFrame];
        // Pixel height: lines times line height plus spacing, e.g. 3 lines of 12 + 2 give 42.
        return s.wrapText(elementText(), frameWidth)[0] * (s.getLineHeight() + s.getSpacing());
    }

    /** Every frame is read at once by layout(), so a screen has nothing more to load. */
    public static void loadLayout(int m) {}

    public static void loadResource(String name) {
        pack = readLines(name);
    }

    public static Sprite loadSpriteWithTable(int item, int table, boolean all) {
        Sprite s = loadSprite(item, all);
        s.table = pack[table];
        return s;
    }

    /** Sprite item of pack /1, which is opened again when no pack is open. */
    public static Sprite loadSprite(int item, boolean all) {
        // A pack dropped by closeStream is opened again on demand.
        if (pack == null) {
            loadResource("/1");
        }
        return new Sprite(parseInts(pack[item]));
    }

    /** The string table, one entry a line: "\n" marks a line break, an empty line is null. */
    public static void loadTable(String name, int a1) {
        strings = readLines(name);
        for (int i = 0; i < strings.length; i++) {
            // The two characters backslash and n become a line break, every occurrence.
            strings[i] = strings[i].length() == 0 ? null : replaceToken(strings[i], "\\n", "\n");
        }
    }

    /** Item i of the open pack: bytes written as numbers. */
    public static byte[] loadTileSet(int i) {
        int[] d = parseInts(pack[i]);
        byte[] b = new byte[d.length];
        for (int k = 0; k < d.length; k++) {
            // Values wrap to a byte, e.g. 200 becomes -56.
            b[k] = (byte) d[k];
        }
        return b;
    }

    public static void paintBackground(Graphics g) {
        sprites[1].draw(g, 0, 0, 0, 0);
    }

    public static void paintCommon(Graphics g) {
        sprites[0].draw(g, 0, 0, 0, 0);
    }

    /** Draws the visible elements of frame f offset by (x, y): dark panels (type 1), then sprite frames (2), then texts (3). */
    public static void paintFrame(Graphics g, int f, int x, int y) {
        // Three passes over the 48 elements put panels under sprites under texts, whatever the
        // element order. The registers are left holding the last element read.
        for (int t = 1; t < 4; t++) {
            for (int e = 0; e < 48; e++) {
                // layout() builds the table on first use, so the field can be read directly after
                // it.
                if (layout()[f][e] == null || layout[f][e][0] != t) {
                    continue;
                }
                loadElement(f, e);
                Sprite s = fonts[curFrame];
                if (!elementVisible) {
                    continue;
                }
                if (t == 1) {
                    fillColorRect(g, 0xC0000000, x + offsetX, y + offsetY, frameWidth, frameHeight);
                } else if (t == 2) {
                    s.setPalette(paletteIndex);
                    s.draw(g, elementFrame, x + offsetX, y + offsetY, 0);
                } else {
                    if (pendingFrame >= 0) {
                        s.setStyle(pendingFrame);
                    }
                    s.setPalette(paletteIndex);
                    String text = elementText();
                    // A VCENTER anchor places the text at half the frame's height.
                    s.drawText(g, text, s.wrapText(text, frameWidth), x + offsetX + textOffsetX,
                            y + offsetY + ((textAnchor & Graphics.VCENTER) != 0 ? frameHeight / 2 : 0), clipY, frameClipY, textAnchor);
                }
            }
        }
    }

    /** The soft-key labels: strings softKeyLeft and softKeyRight (none when negative). */
    public static void paintHudLabels(Graphics g) {
        sprites[22].setPalette(0);
        // Anchored at the bottom corners, 2 px in from each side.
        sprites[22].drawText(g, buildString(softKeyLeft), 2, 318, Graphics.LEFT | Graphics.BOTTOM);
        sprites[22].drawText(g, buildString(softKeyRight), 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** A big-endian short. */
    public static short readShort(byte[] b, int off) {
        // Masking the low byte keeps its sign from spreading, and the cast drops the extra high
        // bits. E.g. bytes 0xFF, 0x80 give -128.
        return (short) (b[off] << 8 | b[off + 1] & 0xFF);
    }

    public static String replaceToken(String src, String token, String value) {
        int i = src.indexOf(token);
        // Replaces every occurrence from the left, and inserted text is not searched again. The
        // token must not be empty, or the recursion never ends.
        return i < 0 ? src : src.substring(0, i) + value + replaceToken(src.substring(i + token.length()), token, value);
    }

    public static void resetAccumulator() {}

    /** The layout file /L, read on first use: frame, element, then the 14 fields of a record. */
    static short[][][] layout() {
        if (layout == null) {
            String[] ls = readLines("/L");
            layout = new short[64][48][];
            // Up to 64 frames of 48 elements. Empty lines and lines starting with # are skipped.
            for (int i = 0; i < ls.length; i++) {
                if (ls[i].length() > 0 && ls[i].charAt(0) != '#') {
                    int[] d = parseInts(ls[i]);
                    // Fields 2..15 of a line fill r[0..13], with r[0] the element type. r[14]
                    // (clipY) stays 0, r[15] (frameClipY) starts at -1 and r[16] (textOffsetX) at
                    // 0. A line needs at least 16 numbers.
                    short[] r = layout[d[0]][d[1]] = new short[17];
                    for (int k = 2; k < 16; k++) {
                        r[k - 2] = (short) d[k];
                    }
                    r[15] = -1;
                }
            }
        }
        return layout;
    }

    /** Writes the registers back into element e of frame f. */
    public static void storeElement(int f, int e) {
        short[] r = layout()[f][e];
        needsRedraw = true;
        // r[0], the type, is never written back, and the order must match loadElement.
        r[1] = (short) offsetX;
        r[2] = (short) offsetY;
        r[3] = (short) frameWidth;
        r[4] = (short) frameHeight;
        r[5] = (short) curFrame;
        r[6] = (short) elementFrame;
        r[7] = (short) frameAnim;
        r[8] = (short) paletteIndex;
        r[9] = (short) textStringId;
        r[10] = (short) labelSlot;
        r[11] = (short) (elementVisible ? 1 : 0);
        r[12] = (short) textAnchor;
        r[13] = (short) pendingFrame;
        r[14] = (short) clipY;
        r[15] = (short) frameClipY;
        r[16] = (short) textOffsetX;
    }

    /** Reads element e of frame f into the registers. */
    public static void loadElement(int f, int e) {
        short[] r = layout()[f][e];
        // The registers are globals: read an element, change a register, then storeElement, as
        // onMessageClosed does.
        offsetX = r[1];
        offsetY = r[2];
        frameWidth = r[3];
        frameHeight = r[4];
        curFrame = r[5];
        elementFrame = r[6];
        frameAnim = r[7];
        paletteIndex = r[8];
        textStringId = r[9];
        labelSlot = r[10];
        elementVisible = r[11] != 0;
        textAnchor = r[12];
        pendingFrame = r[13];
        clipY = r[14];
        frameClipY = r[15];
        textOffsetX = r[16];
    }

    public static void setColor(Graphics g, int argb) {
        g.setColor(argb);
    }

    public static void setSoftKeys(int left, int right) {
        softKeyLeft = left;
        softKeyRight = right;
    }

    public static void startLevel() {}

    // ---- Menus, messages and common screens ----

    static void initMainMenu() {
        menuCursor = 0;
        prepareScene(3);
    }

    /** Mode 1: the 12 game buttons, 4 to a row. */
    static void updateGameList() {
        if (subState == 0 && GameScreens.tryUnlockDone()) {
            return;
        }
        int s = menuSelection;
        if (isKeyRepeated(3)) {
            s--;
        } else if (isKeyRepeated(4)) {
            s++;
        } else if (isKeyRepeated(1)) {
            // Up and down move by a row of 4.
            s -= 4;
        } else if (isKeyRepeated(2)) {
            s += 4;
        } else if (isKeyPressed(5) || isKeyPressed(18)) {
            // Player type 2 only reads the game's two description strings, and nothing is started.
            if (playerType == 2) {
                GameScreens.showMessage(buildString(622 + s), buildString(636 + s));
                return;
            }
            // Player type 3 always plays the tutorial.
            tutorialActive = playerType == 3;
            advanceScene(20 + s);
            return;
        } else if (isKeyPressed(19)) {
            // s is reused as the target mode: 3 is the main menu, and 12 is the settings, after
            // which the player type is 2.
            s = 3;
            if (playerType > 0) {
                playerType = 2;
                s = 12;
            }
            setNextMode(s, true, true);
            return;
        }
        if (s != menuSelection) {
            // Wraps over the 12 games, e.g. up from 1 gives -3, then 9.
            menuSelection = (s + 12) % 12;
            GameScreens.setupSelect();
            needsRedraw = true;
        }
    }

    /** Mode 5, after the sound question: on to the main menu, loaded with 218's list. */
    static void updateTitle() {
        saveConfig();
        setNextMode(3, true, true);
    }

    /** Mode 218, the first screen after start-up: on the first start, asks whether to play sound. */
    static void updateSoundQuestion() {
        // A cfg record exists once updateTitle has saved it, so the question is asked only on the
        // first start.
        if (readRecord("cfg") != null) {
            setNextMode(5, false, true);
            return;
        }
        // Sound stays off until the dialog is answered.
        soundOn = false;
        GameScreens.openDialog(6);
    }

    /** Modes 109, 140, 141: on confirm, goes to the target that showMessage stored (-1 = back). */
    static void updateMessageBox() {
        if (isKeyPressed(5) || isKeyPressed(18)) {
            if (choiceDone) {
                advanceScene(choiceScene);
            } else {
                // -1 returns to lastScreen. reloadNeeded makes the next frame redraw the screen
                // under the box in full.
                setNextMode(choiceScene < 0 ? lastScreen : choiceScene, false, choiceClose);
                reloadNeeded = true;
            }
        }
    }

    /** Clears the scroll arrows of the message frame. */
    public static void onMessageClosed() {
        // i takes the values 3 and 11.
        for (int i = 3; i < 12; i += 8) {
            loadElement(18, i);
            elementVisible = false;
            storeElement(18, i);
        }
    }

    /** Rebuilds mode m's screen: the main menu's rows, or the game left for the pause menu. */
    public static void prepareScene(int m) {
        if (m == 3) {
            SolitaireScreen2.layoutMenu();
            setSoftKeys(1, -1);
        } else if (lastScreen == 105 && m != 105) {
            SolitaireScreen2.closePauseMenu();
        }
    }

    /** Shows text in a box over the current screen; confirm goes to mode (load through the loader, init). */
    public static void showMessage(String text, int mode, boolean load, boolean init) {
        messageText = text;
        choiceScene = mode;
        choiceDone = load;
        choiceClose = init;
        setSoftKeys(4, -1);
        // updateMessageBox reads choiceScene, choiceDone and choiceClose on confirm.
        setNextMode(109, false, true);
    }

    // ---- Card games I: helpers, undo ----

    /** Snapshots taken before each player move; undoOpen while the move is still going on. */
    static byte[][] undoStack = new byte[40][];
    static int undoCount, undoPos;
    static boolean undoOpen;
    static byte[] undoBuf;

    /** Steps the cursor half way to startX, startY; once there, input resumes and the move ends. */
    public static void animateCards() {
        int dx = startX - cursor.x, dy = startY - cursor.y;
        // Moves half the distance, rounded away from zero, so the cursor always arrives: 40 px
        // takes steps of 20, 10, 5, 3, 1 and 1.
        cursor.x += dx / 2 + dx % 2;
        cursor.y += dy / 2 + dy % 2;
        // dx and dy are measured before this step, so screen 200 is set on the call after arrival.
        if (dx != 0 || dy != 0) {
            return;
        }
        activeScreen = 200;
    }

    /** Called by the dispatcher while a game waits for input: closes the move's undo step and ends a won or stuck game. */
    static void endMove() {
        // Not while a move script runs or cards are held, as the move is not over yet.
        if (moveScriptActive || cardsInHand > 0) {
            return;
        }
        // undoState(true) writes the present state into undoBuf. The step is dropped only when
        // that state has the snapshot's length and the same bytes.
        if (undoOpen && undoCount > 0 && undoState(true) == undoStack[undoCount - 1].length) {
            byte[] top = undoStack[undoCount - 1];
            int i = 0;
            // Byte top.length - 15 is dragSource, the fourth of the 18 trailing counters. It is
            // left out so that a card picked up and put back, which changes nothing else, leaves
            // no undo step.
            while (i < top.length && (top[i] == undoBuf[i] || i == top.length - 15)) {
                i++;
            }
            if (i == top.length) {
                undoCount--;
            }
        }
        undoOpen = false;
        // A tutorial never ends through here.
        if ((gameWon || gameLost) && !tutorialActive) {
            if (gameWon) {
                countGame(2);
            }
            // A career game drops its save before endCareerGame scores it.
            if (playerType == 1) {
                clearGame(true);
                endCareerGame(gameWon);
            } else {
                GameScreens.openDialog(13);
            }
        }
    }

    public static void applyHint() {
        boxX = 15;
        boxY = 50;
        boxWidth = 210;
        boxHeight = 45;
        hudDirty = 2;
    }

    public static void checkBoardState() {
        gameWon = true;
        for (int c = 0; c < boardCells.length; c++) {
            // Won when every column's first cell is empty.
            gameWon &= boardCells[c][0] == 0;
        }
    }

    public static void checkNewCard() {
        // Lost only when the stock is empty and no move is left.
        if (stockCount == 0 && !GameScreens.findSpiderMove()) {
            gameLost = true;
        }
    }

    public static void clearSlot(int a0) {}

    public static void redrawCellBox(int kind, int row0, int col0, int row1, int col1) {
        hudDirty = 2;
        needsRedraw = true;
    }

    /** Queues the first card that can go to its foundation: bed tops, then any bouquet card. */
    public static void computeMoves() {
        for (int r = 0; r < boardCells.length; r++) {
            int n = SolitaireScreen2.countCards(boardCells[r]);
            // Beds 0-5 offer only their top card, since the loop ends after c = n - 1; rows from 6
            // offer every card.
            for (int c = r < 6 ? n - 1 : 0; c >= 0 && c < n; c++) {
                byte card = boardCells[r][c];
                // Bits 1-2 give the suit and bits 3-6 the rank.
                byte[] pile = foundationPiles[(card & 6) >> 1];
                int k = SolitaireScreen2.countCards(pile), rank = (card & 0x7F) >> 3;
                // An empty foundation takes rank 12, and each next card must be one rank higher.
                // Rank 12 is the ace and rank 0 the two (see isFullSequence), so the two needs its
                // own case on a pile of one.
                if (k == 0 ? rank == 12 : rank - ((pile[k - 1] & 0x7F) >> 3) == 1 || rank == 0 && k == 1) {
                    moveInfo = new int[] { 2, r < 6 ? 0 : 5, r, c, 7 };
                    moveScriptStep = 0;
                    moveScriptActive = true;
                    return;
                }
            }
        }
    }

    public static void findColumnTop(int row) {
        // -1 when the row is empty.
        currentCol = SolitaireScreen2.countCards(boardCells[row]) - 1;
    }

    public static void finishSelection() {
        // Won once the last foundation's first cell holds a card.
        gameWon = foundationPiles[foundationPiles.length - 1][0] != 0;
    }

    public static boolean hasPendingInput() { return false; }

    public static boolean isRepeatingScript() {
        return moveInfo[0] == 2;
    }

    /** A card goes on a face-up card one rank higher of the other colour; only a King on an empty cell. */
    public static boolean isValidMove(byte moving, byte target) {
        if (target == 0) {
            return (moving & 0x7F) >> 3 == 11;
        }
        // Bit 2 carries the colour, so the XOR test requires opposite colours.
        return GameScreens.isFaceUp(target) && ((target & 0x7F) >> 3) - ((moving & 0x7F) >> 3) == 1 && ((moving ^ target) & 4) != 0;
    }

    /** Cards that can move as one run: one more than the empty free cells, doubled per empty column. */
    public static int maxMovableCards() {
        int n = 1;
        for (int i = 0; i < cellData.length; i++) {
            if (cellData[i] == 0) {
                n++;
            }
        }
        for (int c = 0; c < boardCells.length; c++) {
            if (boardCells[c][0] == 0) {
                n <<= 1;
            }
        }
        // E.g. 2 empty free cells and 1 empty column: (1 + 2) * 2 = 6.
        return n;
    }

    public static void paintPlayfield(Graphics g, boolean a1, boolean a2) {
        paintBackground(g);
    }

    public static void prepareScreen() {
        needsRedraw = true;
    }

    /** A deal that cannot be taken back: undo stops here. */
    public static void pushUndoMarker(int a0, int a1) {
        // Clears every snapshot. It also opens the move, so the deal itself takes none until
        // endMove closes it.
        undoCount = 0;
        undoOpen = true;
    }

    public static void resetCursor() {
        // -1 makes the step right land on column 0, or on the first non-empty column after it.
        activeRow = -1;
        moveCursorColumn(3, false);
    }

    public static void resetGame() {
        gameState = cardsInHand = wasteCount = progress = moveScriptStep = hintSearchStep = baseCard = redealCount = 0;
        dragSource = selectedRow = selectedCol = animState = highlightRow = -1;
        gameWon = gameLost = hintShown = moveScriptActive = false;
        activeScreen = 204;
        playMillis = 0;
        undoCount = 0;
        undoOpen = false;
        // Counted as played unless a save is being restored, a tutorial runs, the player type is
        // 3, or a dialog (mode 8) is about to open.
        if (!restoreRequested && !tutorialActive && playerType != 3 && nextMode != 8) {
            countGame(1);
        }
    }

    /** Takes a snapshot before the first change of a player move; later calls in the same move add none. */
    public static void saveUndo(int kind, boolean inHand) {
        // Only the first call of a move takes a snapshot; endMove closes the move.
        if (!undoOpen) {
            undoOpen = true;
            byte[] s = new byte[undoState(true)];
            System.arraycopy(undoBuf, 0, s, 0, s.length);
            // When the stack is full, the oldest snapshot is dropped, so at most 40 moves can be
            // taken back.
            if (undoCount == undoStack.length) {
                System.arraycopy(undoStack, 1, undoStack, 0, --undoCount);
            }
            undoStack[undoCount++] = s;
        }
    }

    /** Writes the game state into undoBuf (save) or reads it back from there; returns its length. */
    static int undoState(boolean save) {
        if (save) {
            // Each save makes a new 4096-byte buffer, so snapshots already on the stack are never
            // written over. The whole state must fit in it.
            undoBuf = new byte[4096];
        }
        undoPos = 0;
        for (int i = 0; i < boardCells.length; i++) {
            undoBytes(boardCells[i], save);
        }
        for (int i = 0; foundationPiles != null && i < foundationPiles.length; i++) {
            undoBytes(foundationPiles[i], save);
        }
        undoBytes(wastePile, save);
        undoBytes(stockCards, save);
        undoBytes(cellData, save);
        undoBytes(dragStack, save);
        // Each counter is kept as one byte, so it comes back right only within -128..127. This
        // order is also the saved board's layout (ioRecord list 6). An added field makes older
        // saves too short, and a reordered one makes them read into the wrong counters.
        byte[] v = { (byte) stockCount, (byte) wasteCount, (byte) cardsInHand, (byte) dragSource, (byte) progress, (byte) baseCard,
                (byte) redealCount, (byte) reserveIndex, (byte) gameState, (byte) activeRow, (byte) activeCol, (byte) activeFoundation,
                (byte) selectedRow, (byte) selectedCol, (byte) dealCount, (byte) hintIndex, (byte) (gameWon ? 1 : 0), (byte) (gameLost ? 1 : 0) };
        undoBytes(v, save);
        if (!save) {
            stockCount = v[0];
            wasteCount = v[1];
            cardsInHand = v[2];
            dragSource = v[3];
            progress = v[4];
            baseCard = v[5];
            redealCount = v[6];
            reserveIndex = v[7];
            gameState = v[8];
            activeRow = v[9];
            activeCol = v[10];
            activeFoundation = v[11];
            selectedRow = v[12];
            selectedCol = v[13];
            dealCount = v[14];
            hintIndex = v[15];
            gameWon = v[16] != 0;
            gameLost = v[17] != 0;
        }
        return undoPos;
    }

    static void undoBytes(byte[] a, boolean save) {
        // A null array adds nothing, so the layout depends on which piles the game has.
        for (int i = 0; a != null && i < a.length; i++, undoPos++) {
            if (save) {
                undoBuf[undoPos] = a[i];
            } else {
                a[i] = undoBuf[undoPos];
            }
        }
    }

    /** Canfield: with a column empty and reserve cards left, the reserve top goes to it. */
    public static void scheduleAutoMoves() {
        for (int c = 0; c < boardCells.length; c++) {
            if (boardCells[c][0] == 0 && cellData[0] != 0) {
                moveInfo = new int[] { 5, 8 };
                moveScriptStep = 0;
                moveScriptActive = true;
                return;
            }
        }
    }

    /** The cursor column: 1 stays, 2 steps left, 3 steps right, with wrap, past empty columns unless allowed. */
    public static void moveCursorColumn(int code, boolean allowEmpty) {
        int n = boardCells.length;
        for (int i = 0; code > 1 && i < n; i++) {
            // Adding n - 1 steps left without a negative remainder. At most n steps, so a board
            // with no cards stops after one round.
            activeRow = (activeRow + (code == 2 ? n - 1 : 1)) % n;
            if (allowEmpty || boardCells[activeRow][0] != 0) {
                break;
            }
        }
        // The top card of the column, or 0 when it is empty.
        activeCol = Math.max(0, SolitaireScreen2.countCards(boardCells[activeRow]) - 1);
        activeScreen = 204;
    }

    public static void setPaused(boolean pause) {}

    /** Canfield auto play: the foundation move findCanfieldMove(true) found, as a script. */
    public static void startAutoMoves() {
        moveScriptStep = 0;
        moveScriptActive = true;
        activeRow = hintRow;
        activeCol = hintCol;
        moveInfo = activeMoveSrc == 3 ? new int[] { 4, 7 } : activeMoveSrc == 4 ? new int[] { 5, 7 } : new int[] { 6, 0, 7 };
    }

    /** Spider: deals a row from the stock. */
    public static void startMove() {
        if (stockCount > 0 && cardsInHand == 0) {
            // The snapshot is taken before the deal changes anything.
            saveUndo(15, false);
            SolitaireScreen2.setAnimState(5);
            activeScreen = 206;
        } else {
            GameScreens.playSoundEffect(2);
        }
    }

    /** Takes back the last player move, never past a deal marked by pushUndoMarker. */
    public static void undo() {
        if (undoCount == 0) {
            GameScreens.playSoundEffect(2);
            return;
        }
        // The popped snapshot becomes undoBuf, to be read back.
        undoBuf = undoStack[--undoCount];
        undoState(false);
        // Hints, scripts and card flights of the undone move are cancelled.
        undoOpen = hintShown = moveScriptActive = false;
        hintSearchStep = moveScriptStep = 0;
        SolitaireScreen2.setAnimState(-1);
        activeScreen = 204;
        hudDirty = 1;
        needsRedraw = true;
    }

    public static void updateHud() {
        hudDirty = 1;
        needsRedraw = true;
    }

    public static void refreshHud() {
        hudDirty = 1;
        needsRedraw = true;
    }

    // ---- Card games II: helpers ----

    /** Mode 29: after every move the cursor is put back on a card or bed (the bouquet is row 6, gameState 5). */
    public static void settleCursor() {
        // An empty bouquet cannot hold the cursor, so it goes to bed 5.
        if (activeRow == 6 && boardCells[6][0] == 0) {
            activeRow = 5;
        }
        gameState = activeRow == 6 ? 5 : 0;
        int n = SolitaireScreen2.countCards(boardCells[activeRow]);
        // On a bed the cursor is always on the top card; in the bouquet it moves only when past
        // the end.
        if (gameState == 0 || activeCol >= n) {
            activeCol = n > 0 ? n - 1 : 0;
        }
    }

    /** Mode 22: the two cells can take one another (the capture rule is symmetric). */
    public static boolean canPair(int a, int b) {
        // a and b are ints, so this calls the mode 22 rule isValidMove(int, int), not the card
        // rule.
        return isValidMove(a, b);
    }

    /** Mode 26: pyramid card [row][pos] is there and no card of the next row covers it. */
    public static boolean isPyramidCardFree(int pos, int row) {
        // A card at pos is covered by pos and pos + 1 of the row below; the last row is never
        // covered.
        return boardCells[row][pos] != 0 && (row == boardCells.length - 1
                || boardCells[row + 1][pos] == 0 && boardCells[row + 1][pos + 1] == 0);
    }

    /** Mode 23: packs the grid; screen 202 moves the cards. */
    public static void collapseGrid() {
        // The snapshot comes before the grid changes. Board input is off, and the timer gives
        // screen 202 100 ms.
        saveUndo(15, false);
        boardActive = false;
        setTimer(100L);
        activeScreen = 202;
    }

    /** Mode 29: the bouquet as a column; card sel is drawn whole on top, pick and a bouquet hint are lit. */
    public static void drawPile(Graphics g, int row, byte[] cards, int x, int y, int sel, int pick, boolean wide) {
        int n = SolitaireScreen2.countCards(cards);
        // One pass more than there are cards draws card sel again on top. A card is drawn wide
        // when it is last, on that extra pass, or when wide is set.
        for (int k = 0; k <= n; k++) {
            int i = k < n ? k : sel;
            if (i >= 0 && i < n) {
                currentIndex = i;
                // 13 px per card, the same spacing placeColumnCursor uses for the bouquet.
                SolitaireScreen2.drawCard(g, cards[i], x, y + i * 13, i == sel || i == pick
                        || hintShown && activeMoveSrc == 5 && hintCol == i, wide || i == n - 1 || k == n);
            }
        }
    }

    /** Mode 29: the next legal move after the last hint (foundation moves first); src/dst 0 bed, 5 bouquet, 1 foundation. */
    public static boolean findHint() {
        int count = 0;
        // t = -1 tries the foundations, then beds 0-5.
        for (int t = -1; t < 6; t++) {
            // i 0-5 are the bed tops and 6-21 the 16 bouquet cards.
            for (int i = 0; i < 22; i++) {
                int r = i < 6 ? i : 6;
                int c = i < 6 ? SolitaireScreen2.countCards(boardCells[i]) - 1 : i - 6;
                byte card = c < 0 ? 0 : boardCells[r][c];
                int n = t < 0 ? 0 : SolitaireScreen2.countCards(boardCells[t]);
                // The only card of a bed may not move to an empty bed, which would change nothing.
                if (card != 0 && r != t && (t < 0 ? toFoundation(card) : onBed(card, t) && (n > 0 || c > 0 || r == 6))
                        && ++count > hintSearchStep) {
                    activeMoveSrc = r == 6 ? 5 : 0;
                    hintRow = r;
                    hintCol = c;
                    activeMoveDst = t < 0 ? 1 : 0;
                    hintDstRow = t;
                    hintDstCol = n > 0 ? n - 1 : 0;
                    hintSearchStep = count;
                    return true;
                }
            }
        }
        // Past the last move the search starts over once. It returns false only when there is no
        // move at all.
        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return findHint();
        }
        return false;
    }

    /** Mode 29: card c is the next one on the foundation of its suit. */
    static boolean toFoundation(byte c) {
        return SolitaireScreen2.faceValue(c) == SolitaireScreen2.countCards(foundationPiles[(c & 6) >> 1]) + 1;
    }

    /** Mode 29: card c may go onto bed r: an empty bed, or a top card one higher of any suit. */
    static boolean onBed(byte c, int r) {
        int n = SolitaireScreen2.countCards(boardCells[r]);
        return n == 0 || SolitaireScreen2.faceValue(boardCells[r][n - 1]) == SolitaireScreen2.faceValue(c) + 1;
    }

    /** Mode 25: won when only one card of each suit is left. */
    public static void finishDeal() {
        // E.g. with 52 cards, the game is won at 48 removed.
        if (progress >= deckSize - 4) {
            gameWon = true;
        }
    }

    /** Mode 33 entered again: the game goes on at once, without its intro. */
    public static void handleKey(int m) {
        setNextMode(m, false, false);
    }

    /** Mode 23: the next pair of touching cards (diagonals too) of the same rank after the last hint. */
    public static boolean hasMatchingPair() {
        int count = 0;
        for (int a = 0; a < 25; a++) {
            for (int b = a + 1; b < 25; b++) {
                // Cell a is row a % 5, column a / 5 of the 5x5 grid.
                byte x = boardCells[a % 5][a / 5];
                byte y = boardCells[b % 5][b / 5];
                // b > a, so the column difference is never negative. Bits 3-6 (0x78) hold the
                // rank.
                if (GameScreens.isCard(x) && GameScreens.isCard(y) && absValue(a % 5 - b % 5) <= 1
                        && b / 5 - a / 5 <= 1 && (x & 0x78) == (y & 0x78) && ++count > hintSearchStep) {
                    hintRow = a % 5;
                    hintCol = a / 5;
                    hintDstRow = b % 5;
                    hintDstCol = b / 5;
                    hintSearchStep = count;
                    return true;
                }
            }
        }
        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return hasMatchingPair();
        }
        return false;
    }

    /** Mode 29: every bed runs down from its base, so the auto moves can finish the game. */
    public static boolean isRunConsecutive() {
        for (int r = 0; r < 6; r++) {
            for (int c = 1; c < 16 && boardCells[r][c] != 0; c++) {
                // Face values must fall strictly down each bed.
                if (SolitaireScreen2.faceValue(boardCells[r][c]) >= SolitaireScreen2.faceValue(boardCells[r][c - 1])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Mode 22: the card in src may take the card in dst when they share a suit or a rank. */
    public static boolean isValidMove(int dst, int src) {
        byte d = boardCells[dst][0];
        byte s = boardCells[src][0];
        // 0x06 masks the suit and 0x78 the rank.
        return dst != src && d != 0 && s != 0 && (((d ^ s) & 6) == 0 || ((d ^ s) & 0x78) == 0);
    }

    /** Mode 29: cursor target of bed r (activeRow) or of bouquet card c. */
    public static void placeColumnCursor(int r, int c) {
        if (r == 6) {
            startX = 198;
            startY = 50 + c * 13;
        } else {
            SolitaireScreen2.computeCardPosition(16, 110, 30, 12, optionBytes[6] != 0 && r < 2 ? 8 : 14);
        }
    }

    public static void markLostIfNoMoves() {
        // The search starts from the first move, so any move at all keeps the game going.
        hintSearchStep = 0;
        if (!findHint()) {
            gameLost = true;
        }
    }

    public static void markWonIfComplete() {
        gameWon = progress >= deckSize;
    }

    /** Mode 29: 1 left, 2 right (beds and bouquet), 3 up, 4 down (bouquet), 7 bouquet, 8 first bed, 9 last bed, 5 pick or put back, 10 (held) pick the next card of a run. */
    public static void moveCursor(int code) {
        int n = SolitaireScreen2.countCards(boardCells[6]);
        switch (code) {
            case 1:
            case 2:
                do {
                    // Adding 6 of 7 steps left. The bouquet (row 6) is skipped while it is empty.
                    activeRow = (activeRow + (code == 1 ? 6 : 1)) % 7;
                } while (activeRow == 6 && n == 0);
                activeCol = n - 1;
                break;
            case 3:
            case 4:
                if (gameState == 5 && (code == 3 ? activeCol > 0 : activeCol < n - 1)) {
                    activeCol += code == 3 ? -1 : 1;
                }
                break;
            case 7:
                if (n > 0) {
                    activeRow = 6;
                    activeCol = n - 1;
                }
                break;
            case 8:
            case 9:
                activeRow = code == 8 ? 0 : 5;
                break;
            case 10:
                if (cardsInHand > 0) {
                    byte b = boardCells[activeRow][activeCol];
                    // Only a card one higher than the last one held, from the same bed, with at
                    // most 12 in hand.
                    if (gameState == 0 && activeRow == dragSource && cardsInHand < 12 && b != 0
                            && SolitaireScreen2.faceValue(b) == SolitaireScreen2.faceValue(dragStack[cardsInHand - 1]) + 1) {
                        SolitaireScreen2.pickUpCard();
                    }
                    break;
                }
            // With nothing in hand, code 10 falls through to a pick like code 5.
            case 5:
                if (cardsInHand > 0) {
                    // A held card goes back into the bouquet only if it came from there; otherwise
                    // the cursor jumps back to its source.
                    if (activeRow == 6 && dragSource == 6) {
                        boardCells[6][n] = dragStack[0];
                        dragStack[0] = 0;
                        cardsInHand = 0;
                        dragSource = -1;
                        SolitaireScreen2.setAnimState(-1);
                    } else {
                        GameScreens.playSoundEffect(2);
                        activeRow = dragSource;
                    }
                } else if (boardCells[activeRow][activeCol] != 0) {
                    dragSource = activeRow;
                    int c = activeCol;
                    gameState = 0;
                    SolitaireScreen2.pickUpCard();
                    if (dragSource == 6) {
                        // activeCol is set back to the picked card before resetDrag closes its
                        // gap.
                        activeCol = c;
                        resetDrag();
                    }
                    SolitaireScreen2.setAnimState(3);
                } else {
                    GameScreens.playSoundEffect(2);
                }
                break;
        }
        settleCursor();
        activeScreen = 204;
    }

    /** Mode 22: the suits still on the board, one bit each. */
    public static int boardSuitMask() {
        int m = 0;
        for (int i = 0; i < boardCells.length; i++) {
            if (boardCells[i][0] != 0) {
                // One bit per suit 0-3, so 15 means all four suits are left.
                m |= 1 << ((boardCells[i][0] & 6) >> 1);
            }
        }
        return m;
    }

    /** Mode 22: cursor target of cell activeRow. */
    public static void placeGridCursor() {
        // 5 cells to a row, 30 px apart, with rows 47 px apart, e.g. cell 7 is at 110, 107.
        startX = 50 + activeRow % 5 * 30;
        startY = 60 + activeRow / 5 * 47;
    }

    /** Mode 31: cursor on the top card of slot activeRow. Mode 32: cursor on the card about to turn, which is redrawn. */
    public static void placeSlotCursor() {
        if (currentGame == 31) {
            // 7 slots to a row, 31 px apart, with rows 90 px apart and 12 px per card below the
            // first.
            startX = 14 + activeRow % 7 * 31;
            startY = 50 + activeRow / 7 * 90 + Math.max(0, SolitaireScreen2.countCards(boardCells[activeRow]) - 1) * 12;
        } else {
            startX = 90 + activeRow * 30;
            startY = 52 + activeCol * 45;
            boxX = 87;
            boxY = 42;
            boxWidth = 125;
            boxHeight = 182;
        }
    }

    /** Mode 29: closes the gap that bouquet card activeCol left. */
    public static void resetDrag() {
        byte[] b = boardCells[6];
        // Shifts the later cards down by one, and the freed last cell is emptied.
        System.arraycopy(b, activeCol + 1, b, activeCol, b.length - activeCol - 1);
        b[b.length - 1] = 0;
    }

    /** Mode 23 after an undo: no pick is pending and the cursor is placed again. */
    public static void restoreLevel(int m) {
        selectedRow = -1;
        selectedCol = -1;
        activeScreen = 204;
    }

    /** Mode 29: the bouquet card under the cursor is the one drawPile shows whole. */
    public static void saveBoardState() {
        bouquetSelection = gameState == 5 ? activeCol : -1;
    }

    /** Mode 33: a card flies from (x0,y0) to (x1,y1) in six steps (screen 216). */
    public static void startAnimation(int x0, int y0, int x1, int y1) {
        animX = x0;
        animY = y0;
        targetX = x1;
        targetY = y1;
        // Integer steps drop the remainder: 0 to 100 moves 16 a step and reaches 96 after six.
        // targetX and targetY keep the exact end.
        stepX = (x1 - x0) / 6;
        stepY = (y1 - y0) / 6;
    }

    /** Mode 29: drops the held cards on the bed under the cursor, or sends the card under it to its foundation. */
    public static boolean tryMove() {
        if (cardsInHand > 0) {
            // The source bed always takes its cards back.
            if (gameState != 0 || activeRow != dragSource && !onBed(dragStack[cardsInHand - 1], activeRow)) {
                return false;
            }
            SolitaireScreen2.setAnimState(4);
        } else {
            byte c = boardCells[activeRow][activeCol];
            if (c == 0 || !toFoundation(c)) {
                return false;
            }
            // Only a foundation move takes a snapshot here.
            saveUndo(8, false);
            SolitaireScreen2.setAnimState(5);
        }
        activeScreen = 206;
        return true;
    }

    // ---- Saving: record store, settings, statistics, progress, saved game, date ----

    private static final String SAVE = "sav";
    private static byte[] readBuf, writeBuf;
    private static int readPos, writePos;
    private static boolean writing;

    /** Deletes the saved game (an empty record reads as none). */
    public static void clearGame(boolean a0) {
        writeRecord(SAVE, new byte[0], 0, 0);
    }

    /** A saved game exists; fills savedMode and savedLevelIndex from it. */
    public static boolean hasSavedGame() {
        return store(SAVE, 4, false);
    }

    public static void loadConfig() {
        // Defaults come first, and store replaces them only when a long enough record exists.
        soundOn = true;
        optionBytes = new byte[8];
        optionBytes[0] = -1;
        store("cfg", 0, false);
    }

    /** Loads the career, the pieces, the tutorial flags and the bonus medals. */
    public static void loadProgress() {
        // Fresh arrays in the saved shapes, since store reads into them in place. pendingPieces -1
        // means no piece waits.
        tutorialDone = new byte[14];
        cellMarks = new byte[72];
        pendingPieces = new byte[] { -1 };
        store("prg", 2, false);
        store("unl", 3, false);
        GameScreens.loadBonusState();
    }

    public static void loadStats() {
        actionStats = new int[14][3];
        // 100 coins when there are no saved statistics.
        coins = 100;
        store("sts", 1, false);
    }

    /** Options' reset: the one-time notices show again. */
    public static void prepareExit() {
        optionBytes[2] = optionBytes[3] = optionBytes[4] = 0;
        saveConfig();
    }

    public static int readInt() {
        // Two shorts, high first; the mask keeps the low one's sign from spreading.
        return readNextShort() << 16 | readNextShort() & 0xffff;
    }

    /** The next big-endian short, or 0 past the end. */
    public static short readNextShort() {
        readPos += 2;
        // readPos moves on even past the end, so a short record reads zeros for the rest.
        return readPos > readBuf.length ? 0 : (short) (readBuf[readPos - 2] << 8 | readBuf[readPos - 1] & 0xff);
    }

    /** The bytes of record store name, or null when it is missing. */
    public static byte[] readRecord(String name) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            // Only record 1 is used, and an error of any kind reads as a missing store.
            byte[] d = rs.getRecord(1);
            rs.closeRecordStore();
            return d;
        } catch (Throwable e) {
            return null;
        }
    }

    public static void readSaveBlock(byte[] data, int offset) {
        readBuf = data;
        readPos = offset;
    }

    public static void saveConfig() {
        store("cfg", 0, true);
    }

    /** Declining the saved career game: its round comes back for scoring and the save is dropped. */
    public static void declineSavedGame() {
        // List 5 loads the round's stake and counters into the globals; only the header fields
        // need copying by hand.
        store(SAVE, 5, false);
        currentGame = savedMode;
        levelIndex = savedLevelIndex;
        clearGame(true);
    }

    public static void saveProgress() {
        store("prg", 2, true);
    }

    public static void saveStats() {
        store("sts", 1, true);
    }

    public static void saveUnlocks() {
        store("unl", 3, true);
    }

    public static void setWriteTarget(byte[] data, int offset) {
        writeBuf = data;
        writePos = offset;
    }

    /** Today's month, day and year. */
    public static boolean updateToday() {
        calendar = java.util.Calendar.getInstance();
        // Calendar fields 2, 5 and 1 are MONTH (from 0), DAY_OF_MONTH and YEAR.
        currentMonth = calendar.get(2);
        selectedDay = calendar.get(5);
        savedA = calendar.get(1);
        return true;
    }

    public static void writeInt(int value) {
        // High short first, matching readInt.
        writeNextShort((short) (value >> 16));
        writeNextShort((short) value);
    }

    public static void writeNextShort(short value) {
        writeShort(writeBuf, writePos, value);
        writePos += 2;
    }

    /** Stores length bytes of data from offset as the only record of store name. */
    public static void writeRecord(String name, byte[] data, int offset, int length) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // A new store gets record 1 added, and later writes replace it. Errors are swallowed.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, offset, length);
            } else {
                rs.setRecord(1, data, offset, length);
            }
            rs.closeRecordStore();
        } catch (Throwable e) {
        }
    }

    public static void writeSaveData() {
        store(SAVE, 6, true);
    }

    /** A count, then the shorts. */
    public static void writeShortArray(short[] values) {
        // The count is a short, so at most 32767 values.
        writeNextShort((short) values.length);
        for (int i = 0; i < values.length; i++) {
            writeNextShort(values[i]);
        }
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /** After mode m's init: the game saved comes back when dialog 16 asked for it, a career game with its bonus script. */
    static void startGame(int m) {
        // Only for the mode the save was made in. A career game first rebuilds its level, then
        // list 6 overwrites the board, and the save is deleted so it comes back only once.
        if (restoreRequested && m == savedMode) {
            if (playerType == 1) {
                resetLevel();
            }
            restoreRequested = false;
            store(SAVE, 6, false);
            clearGame(true);
            activeScreen = 204;
        }
    }

    /** Counts the current game as played (k 1) or won (k 2, its time kept when best) and saves the statistics. */
    static void countGame(int k) {
        // Index 1 counts plays and index 2 wins, per game (mode - 20). bestTime 0 means none yet,
        // and it is one value across all games.
        actionStats[currentGame - 20][k]++;
        if (k == 2 && (bestTime == 0 || playMillis < bestTime)) {
            bestTime = playMillis;
        }
        saveStats();
    }

    /**
     * Saves record n from field list p, or loads it back when it is there and at least as long as
     * the current values take (arrays are read in place, so they must have their saved shape).
     */
    private static boolean store(String n, int p, boolean save) {
        // writing stays true for the sizing pass and for a save; only a load turns it off for the
        // second pass.
        writing = true;
        // 8000 bytes leave room for the largest list, the board included (undoState uses up to
        // 4096).
        setWriteTarget(new byte[8000], 0);
        ioRecord(p);
        if (save) {
            writeRecord(n, writeBuf, 0, writePos);
            return true;
        }
        byte[] d = readRecord(n);
        // The first pass wrote the current values only to learn the record's size. A missing or
        // shorter record is refused before anything is read, so the defaults the caller set stay.
        // E.g. header list 4 takes 8 bytes, so the empty record of clearGame is refused.
        if (d == null || d.length < writePos) {
            return false;
        }
        writing = false;
        readSaveBlock(d, 0);
        ioRecord(p);
        return true;
    }

    /** The field lists: 0 config, 1 statistics, 2 career and pieces, 3 tutorial flags, 4-6 saved game (header, round, board). */
    private static void ioRecord(int p) {
        if (p == 0) {
            soundOn = readOrWrite(soundOn);
            readOrWrite(optionBytes);
        } else if (p == 1) {
            coins = readOrWrite(coins);
            bestTime = readOrWrite(bestTime);
            // 14 games by 3 counters.
            for (int i = 0; i < 42; i++) {
                actionStats[i / 3][i % 3] = readOrWrite(actionStats[i / 3][i % 3]);
            }
        } else if (p == 2) {
            for (int i = 0; i < 6; i++) {
                careerSlots[i] = (short) readOrWrite(careerSlots[i]);
            }
            readOrWrite(cellMarks);
            readOrWrite(pendingPieces);
        } else if (p == 3) {
            readOrWrite(tutorialDone);
        } else {
            // On load the header fills savedMode and savedLevelIndex. currentGame and levelIndex
            // keep their values.
            savedMode = readOrWrite(currentGame);
            savedLevelIndex = readOrWrite(levelIndex);
            if (p > 4) {
                menuSelection = readOrWrite(menuSelection);
                stakeTier = readOrWrite(stakeTier);
                coinsBeforeGame = readOrWrite(coinsBeforeGame);
                targetProgress = readOrWrite(targetProgress);
                stakeAmount = readOrWrite(stakeAmount);
                levelTime = readOrWrite(levelTime);
                playMillis = readOrWrite(playMillis);
                firstClassMedals = readOrWrite(firstClassMedals);
                secondClassMedals = readOrWrite(secondClassMedals);
                thirdClassMedals = readOrWrite(thirdClassMedals);
                pairBonus = readOrWrite(pairBonus);
                specialBonus = readOrWrite(specialBonus);
                progress = readOrWrite(progress);
            }
            if (p > 5) {
                playerType = readOrWrite(playerType);
                // This also runs when loading, to size the board from the arrays as they are now.
                // The game's init must already have built them in the saved shape.
                int n = undoState(true);
                if (writing) {
                    System.arraycopy(undoBuf, 0, writeBuf, writePos, n);
                    writePos += n;
                } else {
                    System.arraycopy(readBuf, readPos, undoBuf, 0, n);
                    undoState(false);
                }
            }
        }
    }

    /** Writes v, or reads it back. */
    private static int readOrWrite(int v) {
        if (writing) {
            writeInt(v);
            return v;
        }
        return readInt();
    }

    private static boolean readOrWrite(boolean v) {
        return readOrWrite(v ? 1 : 0) != 0;
    }

    private static void readOrWrite(byte[] a) {
        for (int i = 0; i < a.length; i++) {
            // Each byte takes 4 bytes, as an int.
            a[i] = (byte) readOrWrite(a[i]);
        }
    }

    // ---- Career: stages, stakes, scoring, bonuses, pieces, diary, calendar ----

    /** Per location: bits 0-7 stage done, bit 8 unlocked, bit 9 intro seen. */
    static short[] careerSlots = new short[6];
    /** The default bonus script of every game: 9 conditions, one per medal bit (format: checkScriptRules). */
    private static final short[] BONUS_SCRIPT = { 1, 260, 5, 2, 261, 3, 4, 261, 5, 8, 263, 3, 16, 263, 5, 32, 282,
            64, 283, 3, 128, 281, 3, 256, 283, 4 };
    /** Per bonus op (260..289): its message id (-1 = taken from its last operand) and its operand count. */
    private static final short[] BONUS_MSG = { 242, 196, 194, 243, 197, 208, 210, 213, -1, -1, 223, -1, -1, 207, 224,
            225, -1, -1, -1, -1, 0, 250, 247, 244, 258, 241, 252, 0, 259, 260 };
    /**
     * Per op, how many operands follow it; formatLabel steps 2 plus that count. E.g. in 1, 260, 5,
     * op 260 takes one operand, 5, so the next entry starts at 2, 261.
     */
    private static final byte[] BONUS_ARGS = { 1, 1, 0, 1, 0, 1, 1, 1, 2, 2, 0, 2, 2, 0, 0, 0, 2, 2, 2, 1, 0, 1, 0, 1,
            0, 0, 1, 0, 0, 0 };

    static {
        int[] t = { 10, 20, 30, 40, 52 };
        // One entry per game (mode - 20).
        stakeTargets = new int[][] { t, t, { 5, 9, 13, 17 }, t, t, t, t, t, t, t, { 20, 40, 60, 80, 104 }, t,
                { 16, 16, 16 }, { 0 } };
        rewardTable = new byte[] { 20, 40, 60, 80, 100, 120 };
        locationMultiplier = new byte[] { 1, 2, 3, 4, 5, 6 };
        scoreThresholds = new byte[] { 20 };
        // Per location, the game modes of its 8 stages; stage 3 is always 33.
        stageTable = new byte[][] { { 20, 21, 22, 33, 23, 24, 25, 26 }, { 27, 28, 29, 33, 30, 31, 32, 20 },
                { 21, 22, 23, 33, 24, 25, 26, 27 }, { 28, 29, 30, 33, 31, 32, 20, 21 },
                { 22, 23, 24, 33, 25, 26, 27, 28 }, { 29, 30, 31, 33, 32, 20, 21, 22 } };
        stageRewards = stageTable[0];
        byte[] s = { 0, 0, 0, 0, 0, 2, 0, 0 };
        statusTable = new byte[][] { s, s, s, s, s, s };
        stageText = new short[14][2];
        pieceMap = new byte[72];
        for (int i = 0; i < 72; i++) {
            // Negative on alternate squares of a 9-wide grid; updatePictureMap reads only the
            // absolute value.
            pieceMap[i] = (byte) ((i / 9 + i) % 2 == 0 ? i : -i);
            if (i < 14) {
                // Text ids come in pairs: 928 and 929 for entry 0, 930 and 931 for entry 1.
                stageText[i][0] = (short) (928 + 2 * i);
                stageText[i][1] = (short) (929 + 2 * i);
            }
        }
        buttonElements = new byte[] { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41 };
        monthLengths = new byte[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        requiredCount = 3;
    }

    private static boolean confirmed() {
        return isKeyPressed(5) || isKeyPressed(18);
    }

    /** -1, 1 or 0 as the key minus or the key plus is pressed or repeats. */
    private static int keyDelta(int minus, int plus) {
        return isKeyRepeated(minus) ? -1 : isKeyRepeated(plus) ? 1 : 0;
    }

    /** Index v of n moved by the arrows (up/left back, down/right on), wrapping. */
    private static int moveIndex(int v, int n) {
        // Adding n keeps the sum non-negative, and both arrow pairs step the same way, e.g. index
        // 0 of 8 with up gives 7.
        return (v + keyDelta(1, 2) + keyDelta(3, 4) + n) % n;
    }

    /** Mode 6: the stages of location levelIndex. */
    static void updateStageMap() {
        // On the first frame only: the location's stage modes are picked and its done stages
        // counted.
        if (subState == 0) {
            stageRewards = stageTable[levelIndex];
            completedCount = 0;
            // completedCount counts only stages 0-2.
            for (int i = 0; i < 3; i++) {
                if (isStageDone(levelIndex, i)) {
                    completedCount++;
                }
            }
            // Bit 9: the location's intro (mode 16) shows on the first visit only, and the bit is
            // saved at once.
            if ((careerSlots[levelIndex] & 512) == 0) {
                careerSlots[levelIndex] |= 512;
                saveProgress();
                setNextMode(16, false, true);
                return;
            }
            GameScreens.setupSelect();
            return;
        }
        int m = moveIndex(menuSelection, 8);
        if (m != menuSelection) {
            menuSelection = m;
            GameScreens.setupSelect();
            needsRedraw = true;
        } else if (confirmed() && !isStageDone(levelIndex, m) && !isBlocked(m, levelIndex)) {
            currentGame = stageRewards[m];
            // The shell game (33) goes straight to the loader; the other games go through the
            // stake menu (9).
            advanceScene(currentGame == 33 ? 33 : 9);
        } else if (isKeyPressed(19)) {
            advanceScene(7);
        }
    }

    /** Mode 16: the first page of the location's intro; updateHint shows the second. */
    static void initLocationIntro() {
        introPage = 0;
        messageText = buildString(686 + 2 * levelIndex);
        needsRedraw = true;
    }

    /** Mode 18: the game card; up/down pick the row, the first row toggles the backdrop. */
    static void updateBackdropPage() {
        if (keyDelta(1, 2) != 0) {
            // rowIndex toggles between rows 0 and 1.
            rowIndex ^= 1;
        } else if (confirmed() && rowIndex == 0) {
            hasBackdrop = !hasBackdrop;
        } else if (confirmed() || isKeyPressed(19)) {
            setNextMode(lastScreen, false, true);
            return;
        } else {
            // With no key pressed, the page is not rebuilt.
            return;
        }
        GameScreens.updateCharacterMenu();
    }

    /** Mode 100: the diary's four tabs: calendar, picture map, bonus list and statistics (both by game). */
    static void updateDiary() {
        if (subState == 0 && GameScreens.tryUnlockDone()) {
            return;
        }
        // Four tabs, wrapping.
        int t = (diaryTab + keyDelta(3, 4) + 4) % 4;
        if (t != diaryTab) {
            diaryTab = t;
            GameScreens.updateDiaryTabs();
            needsRedraw = true;
        } else if (confirmed()) {
            // Tabs 2 and 3 both open the game list (102).
            setNextMode(t == 0 ? 219 : t == 1 ? 220 : 102, false, true);
        } else if (isKeyPressed(19)) {
            setNextMode(3, true, true);
        }
    }

    /** Mode 102: the games, for the bonus list or the statistics page. */
    static void updateDiaryGames() {
        int m = moveIndex(menuSelection, 12);
        if (m != menuSelection) {
            menuSelection = m;
            GameScreens.buildStatsText();
            needsRedraw = true;
        } else if (confirmed()) {
            setNextMode(103, false, true);
        } else if (isKeyPressed(19)) {
            setNextMode(100, false, true);
        }
    }

    /** Mode 103: a diary page; up/down scroll it. */
    static void updateDiaryPage() {
        int d = keyDelta(1, 2);
        if (d != 0) {
            // 8 px per step, clamped to 0..scrollMax.
            scrollPos += 8 * d;
            if (scrollPos > scrollMax) {
                scrollPos = scrollMax;
            }
            if (scrollPos < 0) {
                scrollPos = 0;
            }
            needsRedraw = true;
        } else if (isKeyPressed(19)) {
            setNextMode(lastScreen, false, true);
        }
    }

    /** Mode 107: the queued bonus labels one by one, then back to the game, or on to the comment when it has ended. */
    static void updateBonusPopup() {
        if (confirmed()) {
            if (++labelIndex < labelStrings.length) {
                GameScreens.layoutLabels();
                needsRedraw = true;
            } else {
                labelStrings = null;
                // Once all labels are shown: back to the game while its script still runs, or else
                // on to mode 17 with init.
                setNextMode(bonusScript == null ? 17 : lastScreen, false, bonusScript == null);
                reloadNeeded = true;
            }
        }
    }

    /** Mode 219: the month with the selected day; moving past its ends changes the month. */
    static void updateCalendar() {
        if (subState == 0) {
            savedA = calendar.get(1);
            GameScreens.setCalendarMonth(currentMonth);
        }
        int d = keyDelta(3, 4) + 7 * keyDelta(1, 2);
        if (d != 0) {
            selectedDay += d;
            if (selectedDay < 1 || selectedDay > monthDays) {
                // Crossing a month end: month -1 moves a year back, month 12 a year on (12 / 12 =
                // 1), and any other month keeps the year, before wrapping into 0..11. E.g. going
                // past the end of month 11 gives month 0 of the next year.
                currentMonth += selectedDay < 1 ? -1 : 1;
                savedA += currentMonth < 0 ? -1 : currentMonth / 12;
                currentMonth = (currentMonth + 12) % 12;
                calendar.set(1, savedA);
                GameScreens.setCalendarMonth(currentMonth);
            }
            showSelectedDay();
        } else if (confirmed()) {
            setNextMode(103, false, true);
        } else if (isKeyPressed(19)) {
            setNextMode(100, false, true);
        }
    }

    /** Mode 220: the picture map; confirm places the pending piece or opens a collected piece's page. */
    static void updatePictureMap() {
        // Left and right move over 9 columns and up and down over 8 rows, wrapping; the piece is
        // pieceMap[activeCol * 9 + activeRow].
        int r = (activeRow + keyDelta(3, 4) + 9) % 9;
        int c = (activeCol + keyDelta(1, 2) + 8) % 8;
        // p is taken before the move and used only when the cursor stayed put.
        int p = absValue(pieceMap[activeCol * 9 + activeRow]);
        if (subState == 0 || r != activeRow || c != activeCol) {
            activeRow = r;
            activeCol = c;
            GameScreens.updatePieceSoftKeys();
        } else if (confirmed() && p == pendingPieces[0]) {
            // Marks are 0 not yet winnable, 1 winnable and 2 collected.
            cellMarks[p] = 2;
            pendingPieces[0] = -1;
            saveProgress();
            subState = 0;
            needsRedraw = true;
        } else if (confirmed() && cellMarks[p] == 2) {
            setNextMode(103, false, true);
        } else if (isKeyPressed(19)) {
            setNextMode(100, false, true);
        }
    }

    /** Mode 222: the ending picture, then the credits. */
    static void updateEnding() {
        if (confirmed()) {
            setNextMode(19, false, true);
        }
    }

    /** The end of a career game: the bank, the stage and the unlocks, then a medal's pop-up, the comment and the results. */
    static void endCareerGame(boolean won) {
        hasLevelBonus = currentGame == 32 ? won : progress >= targetProgress;
        if (currentGame == 32) {
            if (won) {
                // Seconds left of the limit, e.g. a 90000 ms limit with 62000 played gives 28.
                levelTime = (timeLimit - playMillis) / 1000;
            }
        }
        bonusCheckActive = hasLevelBonus;
        GameScreens.checkScriptRules();
        if (hasLevelBonus) {
            // 247 masks stage bits 0-2 and 4-7, all but the shell game (3). pendingEnd is set only
            // by the game that completes them.
            int done = careerSlots[levelIndex] & 247;
            careerSlots[levelIndex] |= 1 << menuSelection;
            if (done != 247 && (careerSlots[levelIndex] & 247) == 247) {
                pendingEnd = true;
                // Location 5 is the last.
                if (levelIndex == 5) {
                    allSolved = true;
                } else if (isLocationLocked(levelIndex + 1)) {
                    unlockLocation(levelIndex + 1);
                    unlockNoticePending = true;
                    completedLocation = levelIndex;
                }
            }
            saveProgress();
        }
        GameScreens.calculateScore();
        // One of six comments: 716-721 after a target reached, 722-727 otherwise.
        GameScreens.showComment(randomInt(0, 6) + (hasLevelBonus ? 716 : 722), 10, false, true);
        playMusic(hasLevelBonus ? 2 : 1);
        // Cleared after checkScriptRules so that no bonus rule fires again; updateBonusPopup then
        // goes to mode 17.
        bonusScript = null;
        // Queued medal labels show first, in mode 107.
        if (labelStrings != null) {
            setNextMode(107, false, true);
        }
    }

    public static void addMessage(String text, int a1, int palette) {
        if (labelStrings == null) {
            labelStrings = new String[0];
            labelPalettes = new byte[0];
            labelIndex = 0;
        }
        // Grows by one per call, and labelPalettes stays parallel to labelStrings.
        int n = labelStrings.length;
        String[] s = new String[n + 1];
        byte[] b = new byte[n + 1];
        System.arraycopy(labelStrings, 0, s, 0, n);
        System.arraycopy(labelPalettes, 0, b, 0, n);
        s[n] = text;
        b[n] = (byte) palette;
        labelStrings = s;
        labelPalettes = b;
    }

    /** Points for a removed pair; the results show them in the third row. */
    public static void addScore(int points) {
        pairBonus += points;
    }

    public static int countMarks(int mark) {
        int n = 0;
        for (int p = 0; p < 72; p++) {
            if (cellMarks[p] == mark) {
                n++;
            }
        }
        return n;
    }

    /** Face-up cards in a pile. */
    public static int countMovable(byte[] pile) {
        int n = 0;
        for (int i = 0; i < pile.length; i++) {
            if (GameScreens.isFaceUp(pile[i])) {
                n++;
            }
        }
        return n;
    }

    public static void unlockLocation(int location) {
        careerSlots[location] |= 256;
    }

    /** The piece of the n-th (from 0) mark 1, or -1. */
    public static int findMarkIndex(int n) {
        for (int p = 0; p < 72; p++) {
            // n counts down, so n = 2 gives the third piece with mark 1.
            if (cellMarks[p] == 1 && n-- == 0) {
                return p;
            }
        }
        return -1;
    }

    /** The text of a bonus condition (medal bit 1 << condition) of a game's default script. */
    public static String formatLabel(int game, int condition) {
        short[] s = BONUS_SCRIPT;
        // Each entry is a medal bit, an op, then BONUS_ARGS[op - 260] operands.
        for (int p = 0; p < s.length; p += 2 + BONUS_ARGS[s[p + 1] - 260]) {
            int k = s[p + 1] - 260;
            if (s[p] == 1 << condition) {
                // A -1 message takes its id from the entry's last operand, and %s gets the first
                // operand.
                return replaceToken(buildString(BONUS_MSG[k] < 0 ? s[p + 1 + BONUS_ARGS[k]] : BONUS_MSG[k]), "%s",
                        s[p + 2] + "");
            }
        }
        return null;
    }

    /** Milliseconds as m:ss. */
    public static String formatTime(int millis) {
        millis /= 1000;
        // Seconds are padded to two digits: 75500 ms gives 1:15 and 65000 gives 1:05.
        return millis / 60 + (millis % 60 < 10 ? ":0" : ":") + millis % 60;
    }

    public static boolean isStageDone(int location, int stage) {
        return (careerSlots[location] >> stage & 1) != 0;
    }

    /** Stage 3, the shell game, opens once stages 0-2 are done, while no piece waits and one is left to win. */
    public static boolean isBlocked(int stage, int location) {
        if (stage != 3) {
            return false;
        }
        int n = 0;
        for (int p = 0; p < 72; p++) {
            // A piece counts when it belongs to this location, is not collected, and its stage is
            // done.
            if (pieceLevel(p) == location && cellMarks[p] < 2 && isStageDone(location, pieceColumn(p))) {
                n++;
            }
        }
        // Bits 0-2 (7) are stages 0-2.
        return (careerSlots[location] & 7) != 7 || pendingPieces[0] != -1 || n == 0;
    }

    /** Leap year. */
    public static boolean isLeapYear(int year) {
        // Every fourth year, except centuries not divisible by 400.
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    /** The last 13 cards of the pile run face up in one suit from King down to Ace. */
    public static boolean isFullSequence(byte[] pile) {
        int n = SolitaireScreen2.countCards(pile) - 13;
        if (n < 0) {
            return false;
        }
        for (int i = 0; i < 13; i++) {
            int e = pile[n + i];
            // (24 - i) % 13 runs 11 down to 0 and then 12, so the King is rank 11 and the Ace 12.
            // Bits 1-2 must match the first card's suit.
            if (!GameScreens.isFaceUp(e) || (e & 0x7f) >> 3 != (24 - i) % 13 || (e & 6) != (pile[n] & 6)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLocationLocked(int location) {
        return (careerSlots[location] & 256) == 0;
    }

    public static int iconLocation(int index) {
        return index;
    }

    /** Makes the pieces of the location's done stages winnable. */
    public static void markPiecesWinnable(int location) {
        for (int p = 0; p < 72; p++) {
            if (pieceLevel(p) == levelIndex && cellMarks[p] == 0 && isStageDone(levelIndex, pieceColumn(p))) {
                // Only a 0 moves to 1; collected pieces stay as they are.
                cellMarks[p] = 1;
            }
        }
    }

    public static int pieceLevel(int piece) {
        // 12 pieces per location, 72 in all.
        return piece / 12;
    }

    public static int pieceStage(int piece) {
        // Two pieces per stage, for stages 0-5.
        return piece % 12 / 2;
    }

    /** The stage button of piece p: pieceStage skips the shell game (3) and the special stage (5). */
    private static int pieceColumn(int p) {
        int s = pieceStage(p);
        // Stages 0, 1, 2, 3, 4 and 5 map to buttons 0, 1, 2, 4, 6 and 7.
        return s >= 4 ? s + 2 : s >= 3 ? s + 1 : s;
    }

    /** The payout of a game-32 stage, whose target is its time, and its medals. */
    public static void calculateMemoryScore(int stage) {
        // E.g. location 2 (multiplier 3), stake tier 1 and progress 10 give 3 * 2 * 10 = 60.
        cardBonus = locationMultiplier[levelIndex] * (stakeTier + 1) * progress;
        // E.g. one first-class and two third-class medals give 9000 + 6000 = 15000.
        medalBonus = firstClassMedals * 9000 + secondClassMedals * 6000 + thirdClassMedals * 3000;
        // statusTable holds 2 only at stage 5, for every location.
        if (statusTable[levelIndex][stage] == 2) {
            specialBonus = levelTime;
        }
    }

    /** A fresh career game: its bonus script (the saved one if any), zero counters, the deal. */
    public static void resetLevel() {
        int g = currentGame - 20;
        // A saved script per game in record bnr plus the game number: a count, then the shorts, as
        // writeShortArray writes them.
        byte[] r = readRecord("bnr" + g);
        if (r != null) {
            readSaveBlock(r, 0);
            bonusScript = new short[readNextShort()];
            for (int i = 0; i < bonusScript.length; i++) {
                bonusScript[i] = readNextShort();
            }
        } else {
            // A copy, so the game can change its script without touching BONUS_SCRIPT.
            bonusScript = new short[BONUS_SCRIPT.length];
            System.arraycopy(BONUS_SCRIPT, 0, bonusScript, 0, bonusScript.length);
        }
        recentCards = new byte[4];
        progress = streak = rankStreak = firstClassMedals = secondClassMedals = thirdClassMedals = redealCount = usedSourceMask = playMillis = 0;
        levelTime = specialBonus = medalBonus = cardBonus = foundationsStarted = foundationsFull = 0;
        stockUsed = lastFlag = prevLastFlag = turnedSuitCleared = rowCleared = bonusCheckActive = false;
        // The deal comes last, after the counters are cleared.
        initMode(currentGame);
    }

    /** The results screen starts without the game's border. */
    public static void resetScreen(boolean redraw) {
        cursorShown = false;
        needsRedraw = redraw;
    }

    /** The game is over: no more bonus rules, no queued labels. */
    public static void resetStatsMenu() {
        bonusScript = null;
        labelStrings = null;
    }

    public static void showEffect(int a0, int a1) {}

    /** The selected day as the day page's text. */
    public static void showSelectedDay() {
        diaryText = selectedDay + "/" + (currentMonth + 1) + "/" + savedA;
        needsRedraw = true;
    }

    /** Reloads the given sprite slot for the current location. */
    public static void reloadSpriteSlot(int slot) {
        if (sprites[slot] != null) {
            GameScreens.unloadSpriteSlot(slot);
        }
        // Pack /1 is opened for the load and closed again after it.
        loadResource("/1");
        GameScreens.loadSpriteSlot(slot);
        closeStream();
    }

    /** Foundations begun (foundationsStarted) and full (foundationsFull). */
    public static void countFoundations() {
        foundationsStarted = foundationsFull = 0;
        // Only the first four piles count, and 13 cards make one full.
        for (int i = 0; foundationPiles != null && i < 4; i++) {
            int n = SolitaireScreen2.countCards(foundationPiles[i]);
            if (n > 0) {
                foundationsStarted++;
            }
            if (n == 13) {
                foundationsFull++;
            }
        }
    }

    /** The location cursor, drawn where it slides. */
    public static void drawLocationCursor() {
        if (timer != null) {
            paintFrame(backGraphics, 4, 0, 0);
            timer.setPosition(cursorPosX, cursorPosY);
            // Cursor.tick draws to graphics, so graphics is pointed at the back image first; tick
            // also moves the animation on.
            graphics = backGraphics;
            timer.tick();
            needsRedraw = true;
        }
    }

    // ---- Tutorial and cinematics ----

    /** Per game (mode - 20): the tutorial script that GameScreens.runTutorialStep plays. */
    static final short[][] TUTORIALS = {
        {47, 16, 52, 622, 636, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 61, 1, 52, 959, -1, 43},
        {47, 16, 52, 623, 637, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 49, 34, 52, 959, -1, 43},
        {47, 16, 52, 624, 638, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 49, 14, 52, 959, -1, 43},
        {47, 16, 52, 625, 639, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 49, 23, 52, 959, -1, 43},
        {47, 16, 52, 626, 640, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 61, 1, 52, 959, -1, 43},
        {47, 16, 52, 627, 641, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 49, 3, 52, 959, -1, 43},
        {47, 16, 52, 628, 642, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 49, 27, 52, 959, -1, 43},
        {47, 16, 52, 629, 643, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 61, 1, 52, 959, -1, 43},
        {47, 16, 52, 630, 644, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 61, 2, 52, 959, -1, 43},
        {47, 16, 52, 631, 645, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 61, 1, 52, 959, -1, 43},
        {47, 16, 52, 632, 646, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 59, 4, 1, 0, 6, 1, 52, 959, -1, 43},
        {47, 16, 52, 633, 647, 43, 52, -1, -1, 39, 957, 958, 98, 0, 0, 60, 43, 40, 52, 956, -1, 49, 50, 52, 959, -1, 43}};
    /** Per game: the stacked deck is the fill order (2..A of each suit) from this card on; -1 = none. */
    static final byte[] TUTORIAL_DECKS = {0, 0, 0, -1, 0, 0, 3, 0, -1, 0, 0, 0};

    /**
     * Before a card game's init: starts its tutorial when one is asked for, or offers it (dialog 1)
     * when the quick game list starts a game not yet tried.
     */
    static void startTutorial(int g) {
        if (g >= TUTORIALS.length) {
            return;
        }
        if (playerType == 3) {
            tutorialActive = true;
        }
        if (tutorialActive) {
            tutData = TUTORIALS[g];
            // 52 (rank, suit) pairs from the given card on, wrapping, e.g. start 3 gives (3, 0)
            // first and (0, 0) after (12, 3).
            presetCards = new byte[TUTORIAL_DECKS[g] < 0 ? 0 : 104];
            for (int k = 0; k < presetCards.length; k += 2) {
                int c = (k / 2 + TUTORIAL_DECKS[g]) % 52;
                presetCards[k] = (byte) (c % 13);
                presetCards[k + 1] = (byte) (c / 13);
            }
            tutIndex = 0;
            tutValue = tutData[0];
            tutorialFrame = tutFirst = toRow = toCol = markRow = markCol = -1;
            tutorialTextShown = false;
        } else if (playerType == 0 && lastScreen == 1 && tutorialDone[g] == 0) {
            GameScreens.openDialog(1);
        }
    }

    /** The tutorial's script has ended: it counts as seen, and the game list comes back. */
    static void endTutorial() {
        tutorialActive = false;
        tutorialDone[currentGame - 20] = 1;
        // tutorialDone is kept in record unl.
        saveUnlocks();
        resetStatsMenu();
        advanceScene(1);
    }

    /**
     * One tick of the running cinematic entry: each track applies the keyframes whose time has come
     * to its page record (command 21 x, y moves it, 100 v shows or hides it); true when all ended.
     */
    public static boolean updateTracks() {
        boolean done = true;
        for (int t = cinFirstTrack; t < cinFirstTrack + cinTrackCount; t++) {
            int p = trackPos[t];
            trackTime[t]++;
            // Keyframes are in time order: a short time, a byte count of commands, then the
            // commands. The loop stops at the first keyframe still in the future. trackTime is
            // raised first, so a keyframe at time 1 applies on the track's first tick.
            while (trackActive[t] && p < trackEnd[t] && readShort(trackData, p) <= trackTime[t]) {
                int r = GameScreens.findPileIndex(trackValue[t]);
                GameScreens.readAnimState(r);
                // Skips the 3 header bytes: the time and the command count.
                p += 3;
                for (int n = trackData[p - 1]; n > 0; n--) {
                    int c = trackData[p++];
                    if (c == 21) {
                        GameScreens.setAnimShorts(r, readShort(trackData, p), readShort(trackData, p + 2));
                    } else if (c == 100) {
                        animFlag = trackData[p] != 0;
                    }
                    // Operand bytes per command: 22 and 100 take 1; 21, 23 and 24 take 4; any
                    // other takes none.
                    p += c == 22 || c == 100 ? 1 : c == 21 || c == 23 || c == 24 ? 4 : 0;
                }
                GameScreens.writeAnimState(r);
            }
            trackPos[t] = p;
            // A track stops once its data is used up. The entry is done only when every one of its
            // tracks has stopped.
            trackActive[t] &= p < trackEnd[t];
            done &= !trackActive[t];
        }
        return done;
    }

    // ---- Sound ----

    /** Players of sounds 1..9 (resources /N.mid) and the one playing. */
    static Player[] players = new Player[10];
    static Player music;

    /** Creates the missing players; a player the device closed at its end is made again. */
    public static void loadMidiTracks() {
        // Sounds 1-9; slot 0 is never filled. A failed creation leaves the slot to be tried again
        // on the next call.
        for (int i = 1; i < 10; i++) {
            try {
                if (players[i] == null || players[i].getState() == Player.CLOSED) {
                    players[i] = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/" + i + ".mid"), "audio/midi");
                    players[i].realize();
                }
            } catch (Throwable t) {
            }
        }
    }

    public static void playMusic(int id) {
        playSound(id, 1);
    }

    /** Stops the sound playing and plays sound id; loops < 0 repeats until stopped, 0 plays once. */
    public static void playSound(int id, int loops) {
        loadMidiTracks();
        stopMusic();
        if (soundOn) {
            try {
                music = players[id];
                // Player.setLoopCount does not accept 0, so 0 plays once; -1 loops until stopped.
                music.setLoopCount(loops == 0 ? 1 : loops);
                music.start();
            } catch (Throwable t) {
            }
        }
    }

    public static void stopMusic() {
        try {
            // The catch also covers music still being null before the first sound.
            music.stop();
        } catch (Throwable t) {
        }
    }

    public static void stopSounds() {
        for (int i = 1; i < 10; i++) {
            music = players[i];
            stopMusic();
        }
    }

    /** Feedback tone of a move: 1 success (short high), 2 failure (low). */
    static void playTone(int n) {
        if (soundOn) {
            try {
                // MIDI notes 84 and 48, lasting 100 ms for success and 200 ms for failure, at
                // volume 80.
                Manager.playTone(n == 1 ? 84 : 48, n * 100, 80);
            } catch (Throwable t) {
            }
        }
    }

    // ---- end ----
}
