import javax.microedition.lcdui.*;

public class GameCanvas extends Canvas implements Runnable {

    // ---- Shared game state ----
    public static int[][] actionStats;
    public static int activeCol;
    public static int activeColumn;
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
    public static boolean animDone;
    public static boolean animFlag;
    public static int animFrame;
    public static int animFrame2;
    public static short[] animIndex;
    public static int animState;
    public static int animStep;
    public static int animX;
    public static int animY;
    public static boolean autoAllMoves;
    public static boolean autoMoveDone;
    public static boolean autoMoveFlag;
    public static Graphics backGraphics;
    public static Image backgroundImage;
    public static int bestScore;
    public static int bestScore2;
    public static int bestTime;
    public static int blinkLevel;
    public static int blinkTimer;
    public static boolean boardActive;
    public static byte[][] boardCells;
    public static int bodyX;
    public static int bodyY;
    public static int bonus;
    public static int bonusA;
    public static int bonusB;
    public static boolean bonusCheckActive;
    public static int borderLeft;
    public static int borderTop;
    public static boolean bossDefeated;
    public static int boxX;
    public static int boxY;
    public static boolean busy;
    public static java.util.Calendar calendar;
    public static boolean canDraw;
    public static byte[][] cardBoard;
    public static int cardCount;
    public static int cardCount2;
    public static int cardsInHand;
    public static int cellCount;
    public static int cellCounter;
    public static int[] cellCounts;
    public static byte[] cellData;
    public static int[] cellFlags;
    public static int[] cellLimits;
    public static byte[] cellMarks;
    public static int[] cellScores;
    public static int[] cellStates;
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
    public static int clipX2;
    public static int clipY;
    public static int clipY2;
    public static int columnLength;
    public static int comboA;
    public static int comboB;
    public static int completedCount;
    public static int contentHeight;
    public static int credits;
    public static int curFrame;
    public static int curIndex;
    public static int currentCol;
    public static int currentIndex;
    public static int currentLevel;
    public static int currentLevel2;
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
    public static String[] dayLabels;
    public static int dayScrollX;
    public static int dayScrollY;
    public static int dealCount;
    public static int dealIndex;
    public static int dealMode;
    public static int deckIndex;
    public static byte[] deckMap;
    public static int dialogCount;
    public static boolean dialogFlag;
    public static int dialogId;
    public static int dialogMode;
    public static Cursor[] dialogs;
    public static int diaryTab;
    public static String diaryText;
    public static int difficulty;
    public static boolean dirty2;
    public static boolean dirtyFlag;
    public static int dividerY;
    public static byte[] dragStack;
    public static int drawCount;
    public static int drawIndex;
    public static int drawSubIndex;
    public static int effectVolume;
    public static int elapsedA;
    public static long elapsedTime;
    public static byte[] elapsedTime2;
    public static boolean endFlag;
    public static int enemyCount;
    public static Sprite extraSprite;
    public static int extraWord;
    public static int faceUpCount;
    public static boolean fastMode;
    public static int firstLine;
    public static int firstPick;
    public static int firstWeekday;
    public static boolean fixedDeal;
    public static boolean flagState;
    public static int flagState2;
    public static boolean flashing;
    public static boolean flipFlag;
    public static boolean flipped;
    public static Sprite[] fonts;
    public static int fontsPosY;
    public static StringBuffer formatBuffer;
    public static int frameAnim;
    public static int frameClipY;
    public static int frameCounter;
    public static int frameHeight;
    public static int frameWidth;
    public static boolean freshStart;
    public static int gameState;
    public static int gameState2;
    public static Graphics graphics;
    public static int gravity;
    public static int handCount;
    public static byte[] handStack;
    public static boolean hasBackdrop;
    public static boolean hasLevelBonus;
    public static int highlightRow;
    public static int hintCol;
    public static int hintCol2;
    public static int hintIndex;
    public static int hintRow;
    public static int hintRow2;
    public static int hintSearchStep;
    public static int hintTimer;
    public static int hoverRow;
    public static int hudDirty;
    public static int iconIndex;
    public static int idleMillis;
    public static boolean inMenu;
    public static int inputMode;
    public static boolean instantMove;
    public static boolean introShown;
    public static boolean isAnimating;
    public static boolean isDemoScreen;
    public static boolean isSolving;
    public static int jumpForce;
    public static byte[] labelBytes;
    public static int labelIndex;
    public static String[] labelStrings;
    public static int lastAction;
    public static int lastCard0;
    public static int lastCard2;
    public static boolean lastFlag;
    public static boolean lastFlag2;
    public static int lastFrame;
    public static int lastKey;
    public static boolean lastPlaced;
    public static int lastScreen;
    public static int lastSlot;
    public static int lastSlot2;
    public static int leftIndex;
    public static int[][] levelCosts;
    public static short[] levelData2;
    public static int levelIndex;
    public static byte[] levelMap;
    public static int levelTime;
    public static int lineCount;
    public static short[] lineSpriteArr;
    public static int loadCount;
    public static int loadIndex;
    public static int loadPhase;
    public static int loadTotal;
    public static Cursor loader;
    public static int markCol;
    public static int markRow;
    public static int maxIndex;
    public static int maxSpeed;
    public static int menuCursor;
    public static Cursor[] menuCursors;
    public static int menuDirty;
    public static int menuId;
    public static int menuItem;
    public static byte[] menuOptions;
    public static int menuSelection;
    public static int menuSelection2;
    public static int menuSlot;
    public static int messageLines;
    public static int messageScroll;
    public static String messageText;
    public static javax.microedition.midlet.MIDlet midlet;
    public static int minIndex;
    public static int minTicks;
    public static int monthDays;
    public static byte[] monthLengths;
    public static byte[] moveCells;
    public static int moveCount;
    public static int moveCount2;
    public static short[] moveData;
    public static int[] moveInfo;
    public static String msgTitle;
    public static boolean needsRedraw;
    public static boolean newBest;
    public static int nextScene;
    public static int nextScreen;
    public static StringBuffer numberBuffer;
    public static int offsetX;
    public static int offsetY;
    public static byte[] optionBytes;
    public static int optionCount;
    public static short[] optionIds;
    public static int optionMode;
    public static short[] pageLengths;
    public static int pageTotal;
    public static int paletteIndex;
    public static int panelHeight;
    public static boolean paused;
    public static boolean paused2;
    public static int penaltyA;
    public static byte pendingCard;
    public static boolean pendingEnd;
    public static int pendingFrame;
    public static int pendingMode;
    public static byte[] pendingPieces;
    public static boolean pendingPieces2;
    public static int pieceCount;
    public static int pileStyle;
    public static int playCount;
    public static int playLimit;
    public static int playerType;
    public static byte[] playerTypeCost;
    public static byte[] presetCards;
    public static int prevAction;
    public static int prevX;
    public static int prevY;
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
    public static int retryCount;
    public static byte[] rewardTable;
    public static int rightIndex;
    public static int rowIndex;
    public static byte[] saveBuffer;
    public static byte[] saveBytes;
    public static byte[] saveBytes2;
    public static int saveVersion;
    public static int savedA;
    public static int savedB;
    public static int savedC;
    public static int savedLevelIndex;
    public static int savedMode;
    public static int sceneOffsetY;
    public static boolean sceneStopped;
    public static byte[] scoreThresholds;
    public static int scoreTotal;
    public static Graphics screenGraphics;
    public static int scrollBase;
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
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int sound;
    public static boolean soundOn;
    public static int spareCount;
    public static Sprite[] sprites;
    public static byte[] stackBytes;
    public static byte[] stageRewards;
    public static byte[][] stageTable;
    public static short[][] stageText;
    public static int stallCount;
    public static long startTime;
    public static int startX;
    public static int startY;
    public static int statText;
    public static byte[] stateBytes;
    public static boolean stateChanged;
    public static byte[][] statusTable;
    public static int stepX;
    public static int stepY;
    public static boolean stockEmpty;
    public static int streak;
    public static int streak2;
    public static boolean stuckFlag;
    public static int subState;
    public static int subStep;
    public static int targetColumn;
    public static int targetX;
    public static int targetY;
    public static int textId;
    public static int textWidth;
    public static byte[] tileData;
    public static byte[][] tileSets;
    public static int timeBonus;
    public static int timeLimit;
    public static Cursor timer;
    public static int titleCount;
    public static int titleRows;
    public static boolean titleSaved;
    public static int titleSel;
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
    public static int tutLast;
    public static int tutSecond;
    public static int tutValue;
    public static byte[] tutorialDone = new byte[14];
    public static int[] tutorialSteps;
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
        backgroundImage = Image.createImage(240, 320);
        backGraphics = backgroundImage.getGraphics();
        screenImage = Image.createImage(240, 320);
        screenGraphics = screenImage.getGraphics();
        graphics = screenGraphics;
        sprites = new Sprite[62];
        fonts = new Sprite[28];
        dialogs = new Cursor[1];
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
            repaint();
            serviceRepaints();
            long dt = System.currentTimeMillis() - t0;
            try {
                Thread.sleep(Math.max(5, FRAME_MS - dt));
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: latch the keys, switch mode, run the mode's update, render. */
    public static void frame() {
        latchKeys();
        applyNextMode();
        updateMode(currentMode);
        if (currentMode != 0 && currentMode != 8) {
            GameScreens.renderIfDirty();
        }
        lastFrame = currentMode;
        if (subState == 0) {
            subState = 1;
        }
        repaintPending = false;
        elapsedTime++;
        startTime++;
        if (currentMode >= 20 && currentMode <= 33) {
            idleMillis += FRAME_MS;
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
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return 18;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return 19;
        }
        int action = 0;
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
                heldFrames[k] = keyDown[k] || pressed[k] ? heldFrames[k] + 1 : 0;
                repeated[k] = heldFrames[k] > REPEAT_DELAY && (heldFrames[k] - REPEAT_DELAY) % REPEAT_RATE == 0;
                if (pressed[k]) {
                    startTime = 0;
                }
            }
        }
    }

    /** Key k was pressed this frame. */
    public static boolean isKeyHeld(int k) {
        return pressed[k];
    }

    /** Key k was pressed, or auto-repeats while held. */
    public static boolean isKeyRepeated(int k) {
        return pressed[k] || repeated[k];
    }

    /** Key k auto-repeats while held, not counting the first press. */
    public static boolean isKeyHeld2(int k) {
        return repeated[k];
    }

    /** Key k is down. */
    public static boolean isKeyDown(int k) {
        return heldFrames[k] > 0;
    }

    /** The lowest key pressed this frame, or -1. */
    public static int firstPressedKey() {
        for (int k = 0; k < 20; k++) {
            if (pressed[k]) {
                return k;
            }
        }
        return -1;
    }

    public static void clearKeys() {
        for (int k = 0; k < 20; k++) {
            pressed[k] = false;
            repeated[k] = false;
        }
    }

    public static void setTimer(long ms) {
        timerEnd = System.currentTimeMillis() + ms;
    }

    /** The timer set by setTimer has run out. */
    public static boolean isTapped() {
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
        if (currentMode != 2 && currentMode != m) {
            lastScreen = currentMode;
        }
        currentMode = m;
        if (nextPrepare) {
            prepareScene(m);
        }
        if (nextInit) {
            subState = 0;
            initMode(m);
        }
        hudDirty = 1;
        needsRedraw = true;
    }

    /** Loads what mode m needs through the loader (mode 2), then switches to it. */
    public static void advanceScene(int m) {
        requestedLevel = m;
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
            case 9: SolitaireScreen2.advanceState(); break;
            case 10: SolitaireScreen2.paintState(); break;
            case 12: GameScreens.enterSettings(); break;
            case 16: initLocationIntro(); break;
            case 18: GameScreens.updateCharacterMenu(); break;
            case 20: LevelSetup.paintState(); break;
            case 21: LevelSetup.initMode21(); break;
            case 22: SolitaireScreen.initGridGame(); break;
            case 23: LevelSetup.initMode23(); break;
            case 24: LevelSetup.initMode24(); break;
            case 25: SolitaireScreen.paintState(); break;
            case 26: SolitaireScreen.advanceState(); break;
            case 27: LevelSetup.advanceState(); break;
            case 28: LevelSetup.checkAutoMove(); break;
            case 29: SolitaireScreen.initColumnGame(); break;
            case 30: SolitaireScreen.initSpiderGame(); break;
            case 31: SolitaireScreen.initPileGame(); break;
            case 32: LevelSetup.initMode32(); break;
            case 33: SolitaireScreen.initShuffleGame(); break;
            case 100: GameScreens.updateSlots(); break;
            case 102: GameScreens.buildStatsText(); break;
            case 103: GameScreens.updateStatsView(); break;
            case 105: SolitaireScreen2.updateTitleView(); break;
            case 107: GameScreens.layoutLabels(); break;
            case 110: GameScreens.enterMenu(); break;
            case 122: SolitaireScreen.finishShuffleGame(); break;
            case 219: GameScreens.enterStats(); break;
        }
    }

    static void updateMode(int m) {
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
            case 9: SolitaireScreen2.checkUnlocks(); break;
            case 10: SolitaireScreen2.updateFrame(); break;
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
            case 105: SolitaireScreen2.updateTitleInput(); break;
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
        if (paused2 && GameScreens.runTutorialStep()) {
            endTutorial();
            return;
        }
        if (nextMode >= 0) {
            return;
        }
        switch (m) {
            case 20: LevelSetup.updateFrame(); break;
            case 21: LevelSetup.updateMode21(); break;
            case 22: SolitaireScreen.updateGridGame(); break;
            case 23: LevelSetup.updateMode23(); break;
            case 24: LevelSetup.updateMode24(); break;
            case 25: SolitaireScreen.updateFrame(); break;
            case 26: SolitaireScreen.checkUnlocks(); break;
            case 27: LevelSetup.checkUnlocks(); break;
            case 28: LevelSetup.updateMode28(); break;
            case 29: SolitaireScreen.updateColumnGame(); break;
            case 30: SolitaireScreen.updateSpiderGame(); break;
            case 31: SolitaireScreen.updatePileGame(); break;
            case 32: LevelSetup.updateMode32(); break;
            case 33: SolitaireScreen.updateShuffleGame(); break;
        }
        GameScreens.checkScriptRules();
    }

    /** Mode 104: ends the program. */
    static void quit() {
        stopSounds();
        running = false;
        SolitaireMIDlet.instance.notifyDestroyed();
    }

    // ---- Resources, sprites, text and layouts ----

    /** The loading list of loader target m: -2, n opens pack n; -1 closes it; k loads sprite slot k. */
    static byte[] loadList(int m) { return new byte[] { -2, 1, 33, -1 }; }
    public static String buildString(int a0) { return null; }
    public static void closeStream() {}
    public static int countLines(String a0, int a1, int a2) { return 0; }
    public static void fillColorRect(Graphics a0, int a1, int a2, int a3, int a4, int a5) {}
    public static int fontWidth() { return 0; }
    public static String formatNumber(int a0) { return null; }
    public static int getTextY() { return 0; }
    public static void loadLayout(int a0) {}
    public static void loadResource(String a0) {}
    public static Sprite loadSpriteWithTable(int a0, int a1, boolean a2) { return null; }
    public static Sprite loadSprite(int a0, boolean a1) { return null; }
    public static void loadTable(String a0, int a1) {}
    public static byte[] loadTileSet(int a0) { return null; }
    public static void paintBackground(Graphics a0) {}
    public static void paintCommon(Graphics a0) {}
    public static void paintFrame(Graphics a0, int a1, int a2, int a3) {}
    public static void paintHudLabels(Graphics a0) {}
    public static short readShort(byte[] a0, int a1) { return 0; }
    public static String replaceToken(String a0, String a1, String a2) { return null; }
    public static void resetAccumulator() {}
    public static void runScript(int a0, int a1) {}
    public static void scanScript(int a0, int a1) {}
    public static void setColor(Graphics a0, int a1) {}
    public static void setSoftKeys(int a0, int a1) {}
    public static void startLevel() {}

    // ---- Menus, messages and common screens ----

    static void initMainMenu() {}
    static void updateGameList() {}
    static void updateTitle() {}
    static void updateSoundQuestion() {}
    static void updateMessageBox() {}
    public static void onMessageClosed() {}
    public static void prepareScene(int a0) {}
    public static void showMessage(String a0, int a1, boolean a2, boolean a3) {}

    // ---- Card games I: helpers, undo ----

    public static void animateCards() {}
    public static void applyHint() {}
    public static void checkBoardState() {}
    public static void checkNewCard() {}
    public static void clearSlot(int a0) {}
    public static void computeBoxLayout(int a0, int a1, int a2, int a3, int a4) {}
    public static void computeMoves() {}
    public static void findColumnTop(int a0) {}
    public static void finishSelection() {}
    public static boolean hasPendingInput() { return false; }
    public static boolean isSceneDone() { return false; }
    public static boolean isValidMove(byte a0, byte a1) { return false; }
    public static int maxMovableCards() { return 0; }
    public static void paintPlayfield(Graphics a0, boolean a1, boolean a2) {}
    public static void prepareScreen() {}
    public static void pushUndoMarker(int a0, int a1) {}
    public static void resetCursor() {}
    public static void resetGame2() {}
    public static void saveUndo(int a0, boolean a1) {}
    public static void scheduleAutoMoves() {}
    public static void setFlag(int a0, boolean a1) {}
    public static void setPaused(boolean a0) {}
    public static void startAutoMoves() {}
    public static void startMove() {}
    public static void undo() {}
    public static void updateHud() {}
    public static void updateLevelState() {}

    // ---- Card games II: helpers ----

    public static void applyGravity() {}
    public static boolean canPair(int a0, int a1) { return false; }
    public static boolean checkFrame(int a0, int a1) { return false; }
    public static void collapseGrid() {}
    public static void drawPile(Graphics a0, int a1, byte[] a2, int a3, int a4, int a5, int a6, boolean a7) {}
    public static boolean findHint() { return false; }
    public static void finishDeal() {}
    public static void handleKey(int a0) {}
    public static boolean hasMatchingPair() { return false; }
    public static boolean isRunConsecutive() { return false; }
    public static boolean isValidMove(int a0, int a1) { return false; }
    public static void layoutPanel(int a0, int a1) {}
    public static void markLostIfNoMoves() {}
    public static void markWonIfComplete() {}
    public static void moveCursor(int a0) {}
    public static int primeInRow() { return 0; }
    public static void refreshBoard2() {}
    public static void refreshBoard() {}
    public static void resetDrag() {}
    public static void restoreLevel(int a0) {}
    public static void saveBoardState() {}
    public static void startAnimation(int a0, int a1, int a2, int a3) {}
    public static boolean tryMove() { return false; }

    // ---- Saving: record store, settings, statistics, progress, saved game, date ----

    public static void clearGame(boolean a0) {}
    public static boolean isAnimating2() { return false; }
    public static void loadConfig() {}
    public static void loadProgress() {}
    public static void loadStats() {}
    public static void prepareExit() {}
    public static int readInt() { return 0; }
    public static short readNextShort() { return 0; }
    public static byte[] readRecord(String a0) { return null; }
    public static void readSaveBlock(byte[] a0, int a1) {}
    public static void saveConfig() {}
    public static void saveGame2() {}
    public static void saveProgress() {}
    public static void saveStats() {}
    public static void saveUnlocks() {}
    public static void setWriteTarget(byte[] a0, int a1) {}
    public static boolean updateToday() { return true; }
    public static void writeInt(int a0) {}
    public static void writeNextShort(short a0) {}
    public static void writeRecord(String a0, byte[] a1, int a2, int a3) {}
    public static void writeSaveData() {}
    public static void writeShortArray(short[] a0) {}
    public static void writeShort(byte[] a0, int a1, short a2) {}

    // ---- Career: stages, stakes, scoring, bonuses, pieces, diary, calendar ----

    static void updateStageMap() {}
    static void initLocationIntro() {}
    static void updateBackdropPage() {}
    static void updateDiary() {}
    static void updateDiaryGames() {}
    static void updateDiaryPage() {}
    static void updateBonusPopup() {}
    static void updateCalendar() {}
    static void updatePictureMap() {}
    static void updateEnding() {}
    public static void addMessage(String a0, int a1, int a2) {}
    public static void addScore(int a0) {}
    public static int countMarks(int a0) { return 0; }
    public static int countMovable(byte[] a0) { return 0; }
    public static void fillSlot(int a0) {}
    public static int findMarkIndex(int a0) { return 0; }
    public static String formatLabel(int a0, int a1) { return null; }
    public static String formatTime(int a0) { return null; }
    public static boolean hasItem(int a0, int a1) { return false; }
    public static boolean isBlocked(int a0, int a1) { return false; }
    public static boolean isFlagSet(int a0) { return false; }
    public static boolean isFullSequence(byte[] a0) { return false; }
    public static boolean isSlotEmpty(int a0) { return false; }
    public static int mapDirection(int a0) { return 0; }
    public static void markCard(int a0) {}
    public static int pieceLevel(int a0) { return 0; }
    public static int pieceStage(int a0) { return 0; }
    public static void resetGame2(int a0) {}
    public static void resetLevel() {}
    public static void resetScreen(boolean a0) {}
    public static void resetStatsMenu() {}
    public static void showEffect(int a0, int a1) {}
    public static void showSelectedDay() {}
    public static void triggerEvent(int a0) {}
    public static void updateChannelCount() {}
    public static void updateTitleAnim() {}

    // ---- Tutorial and cinematics ----

    /** Per game (mode - 20): the tutorial script that GameScreens.runTutorialStep plays. */
    static final short[][] TUTORIALS = {
        {47, 16, 52, 622, 636, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 61, 1, 52, 931, -1, 43},
        {47, 16, 52, 623, 637, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 49, 34, 52, 931, -1, 43},
        {47, 16, 52, 624, 638, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 49, 14, 52, 931, -1, 43},
        {47, 16, 52, 625, 639, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 49, 23, 52, 931, -1, 43},
        {47, 16, 52, 626, 640, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 61, 1, 52, 931, -1, 43},
        {47, 16, 52, 627, 641, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 49, 3, 52, 931, -1, 43},
        {47, 16, 52, 628, 642, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 49, 27, 52, 931, -1, 43},
        {47, 16, 52, 629, 643, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 61, 1, 52, 931, -1, 43},
        {47, 16, 52, 630, 644, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 61, 2, 52, 931, -1, 43},
        {47, 16, 52, 631, 645, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 61, 1, 52, 931, -1, 43},
        {47, 16, 52, 632, 646, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 59, 4, 1, 0, 6, 1, 52, 931, -1, 43},
        {47, 16, 52, 633, 647, 43, 52, -1, -1, 39, 929, 930, 98, 0, 0, 60, 43, 40, 52, 928, -1, 49, 50, 52, 931, -1, 43}};
    /** Per game: the stacked deck is the fill order (2..A of each suit) from this card on; -1 = a shuffled deck. */
    static final byte[] TUTORIAL_DECKS = {0, 0, -1, -1, 0, 0, 3, 0, -1, 0, 0, 0};

    /** Before a card game's init: starts its tutorial when one is asked for, or offers it (dialog 1) on a first quick game. */
    static void startTutorial(int g) {
        if (g >= TUTORIALS.length) {
            return;
        }
        if (playerType == 3) {
            paused2 = true;
        }
        if (paused2) {
            tutData = TUTORIALS[g];
            presetCards = new byte[TUTORIAL_DECKS[g] < 0 ? 0 : 104];
            for (int k = 0; k < presetCards.length; k += 2) {
                int c = (k / 2 + TUTORIAL_DECKS[g]) % 52;
                presetCards[k] = (byte) (c % 13);
                presetCards[k + 1] = (byte) (c / 13);
            }
            tutIndex = 0;
            tutValue = tutData[0];
            gameState2 = tutLast = toRow = toCol = markRow = markCol = -1;
            tutorialTextShown = false;
        } else if (playerType == 0 && tutorialDone[g] == 0) {
            GameScreens.openDialog(1);
        }
    }

    /** The tutorial's script has ended: it counts as seen, and the game list comes back. */
    static void endTutorial() {
        paused2 = false;
        tutorialDone[currentLevel2 - 20] = 1;
        saveUnlocks();
        resetStatsMenu();
        advanceScene(1);
    }

    /** One tick of the running cinematic entry's tracks: each applies the keyframes whose time has come to its page record; true when all have ended. */
    public static boolean updateTracks() {
        boolean done = true;
        for (int t = frameCounter; t < frameCounter + effectVolume; t++) {
            int p = cellStates[t];
            trackTime[t]++;
            while (trackActive[t] && p < cellScores[t] && readShort(trackData, p) <= trackTime[t]) {
                int r = GameScreens.findPileIndex(cellFlags[t]);
                GameScreens.readAnimState(r);
                p += 3;
                for (int n = trackData[p - 1]; n > 0; n--) {
                    int c = trackData[p++];
                    if (c == 21) {
                        GameScreens.setAnimShorts(r, readShort(trackData, p), readShort(trackData, p + 2));
                    } else if (c == 22) {
                        animStep = animFrame2 = trackData[p];
                    } else if (c == 100) {
                        animFlag = trackData[p] != 0;
                    }
                    p += c == 22 || c == 100 ? 1 : c == 21 || c == 23 || c == 24 ? 4 : 0;
                }
                GameScreens.writeAnimState(r);
            }
            cellStates[t] = p;
            trackActive[t] &= p < cellScores[t];
            done &= !trackActive[t];
        }
        return done;
    }

    // ---- Sound ----

    public static void loadMidiTracks() {}
    public static void playMusic(int a0) {}
    public static void playSound(int a0, int a1) {}
    public static void stopMusic() {}
    public static void stopSounds() {}

    // ---- end ----
}
