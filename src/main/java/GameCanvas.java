import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static GameCanvas instance;
    public static String appTitle;
    public static java.util.Random random = new java.util.Random();
    public static ImageFont[] pieces;
    public static ImageFont boardSprite;
    public static ImageFont titleFont;
    public static ImageFont cursor;
    public static ImageFont bigFont;
    public static ImageFont cursorSprite;
    public static ImageFont bannerSprite;
    public static ImageFont bannerWidget;
    public static int frameCounter = -1;
    public static int[] palette = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    public static int[] barPoints = new int[320];
    public String version;
    public static Image backBuffer = Image.createImage(128, 128);
    public static ImageFont blackGuard;
    public static boolean active2 = true;
    private static Command command = new Command("", 1, 1);
    private static Command okCommand = new Command("", 1, 1);
    public static boolean gameOver = false;
    public static boolean insertingCard = false;
    public static int[] cardCosts = {129, 748, 262, 4466, 4521, 507, 507, 507, 357, 666, 108, 155, 129};
    public static int[] frameDelays = {4762, 1351, 351, 351, 108, 108, 193};
    public static boolean drawn = false;
    public static byte pieceSet = 0;
    public static boolean paused = false;
    public static boolean isDrawn = false;
    public static boolean busy3 = false;
    public static boolean dirty = false;
    public static boolean running = true;
    public static boolean gameOver4 = false;
    public static boolean busy2 = false;
    public static boolean castled = false;
    public static boolean gameOver2 = false;
    public static int club = 0;
    public static int moveNo = 0;
    public static boolean savePromptDisabled = false;
    public static boolean hintShown = false;
    public static long animDelay = 100L;
    public static long moveDelay = 100L;
    public static boolean needsRedraw = false;
    public static int selectedPiece = -1;
    public static int skillLevel = 2;
    public static int playerColor = 1;
    public static int menuIndex = 0;
    public static int visibleRows = 10;
    public static boolean firstRun = true;
    public static boolean flipBoard = false;
    public static int scrollY = 0;
    /**
     * Values come in pairs at odd/even indexes with opposite signs, such as 100 at 1 and -100 at
     * 2.
     */
    public static short[] signedPieceValues = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};
    public static long blinkInterval = 150L;
    public static String statusLine = "";
    public static ChessHelper hintMove = null;
    public static int screenState = 0;
    public static int countdown = 0;
    public static boolean soundEnabled = true;
    public static long lastSoundTime = 0L;
    public static boolean musicEnabled = true;
    public static int[] pieceKinds = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    public static int captureCount = 0;
    public static boolean wasPaused;
    /**
     * These magnitudes match signedPieceValues except at indexes 9 and 10 (955 here, 900 there),
     * so the two tables are not interchangeable.
     */
    public static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
    public static byte[] boardCells = new byte[144];
    public static byte[] boardState = new byte[144];
    public static int bookSize = 0;
    public static int[] moveHistory2 = new int[200];
    public static int cursorY = 0;
    public static byte[] keyBuffer = new byte[40];
    public static int ply;
    public static int[][] attackMap = new int[15][15];
    public static short[] pieceIds = new short[15];
    public static long[] alphaScores = new long[15];
    public static long[] betaScores = new long[15];
    public static ChessHelper[] bestLines = new ChessHelper[15];
    public static ChessHelper[] altStates = new ChessHelper[15];
    public static ChessHelper[] cardSlots = new ChessHelper[15];
    public static int iterDepth;
    public static int[] halfMoveClocks;
    public static int turnColor;
    public static int hashKey;
    public static int moveIndex2;
    public static int bonusCount;
    public static int blackKingMoved;
    public static int difficulty;
    public static int extensions;
    public static int pieceTotal;
    public static int pendingCount;
    public static boolean inCheck;
    public static int candyCount;
    public static boolean loaded;
    public static int maxDepth;
    public static int frameIndex;
    public static int alpha;
    public static int beta;
    public static int blackKingSquare;
    public static int lastIndex;
    public static int[] pieceSquares;
    public static int[] castleRights;
    public static int[] castleFlags;
    public static int[] directionTable;
    public static ChessHelper currentState;
    public static ChessHelper chosenMove;
    public static ChessHelper bestMove;
    public static int[][] boardLayout;
    public static int[] boardOwner;
    public static int[] redCastleKeys;
    public static int[] moveCounts;
    public static int[] blackCastleKeys;
    public static int[] blackCastleKeys2;
    public static int[] hashSeeds;
    public static int[] blackScores;
    public static int[] indexTable;
    public static int hashMask;
    public static long moveLimit;
    public static int delayCounter;
    public static byte[] bishopTable;
    public static byte[] saveBuffer;
    public static byte[] pawnTable;
    public static byte[] blackPawnTable;
    public static byte[] kingMasks;
    public static byte[] pawnMasks;
    public static byte[] rookMasks;
    public static byte[] bishopMasks;
    public static byte[][] directionMasks;
    public static String blankLabel;
    public static String ownLabel;
    public static String blackLabel;
    public static String messageText;
    public static String checkLabel;
    public static String blackText;
    public static boolean gameEnding;
    public static boolean boardReady;
    public static boolean boardFlipped;
    public static byte gameKind;
    public static byte columnCode;
    public static byte autoMove;
    public static long lastMoveTime;
    public static long moveStartTime;
    public static long stepDelay;
    public static int stackTop;
    public static String moveText;
    public static int[] moveStack;
    public static int[] evalHistory;
    public static int moveCount;
    public static int entryCount;
    public static int savedEntryCount;
    public static int animationStep;
    public static int[] squareScores;
    public static long whiteClock;
    public static long blackClock;
    public static boolean clockRunning;
    public static ChessHelper lastMoved;
    public static ChessHelper pickedCard;
    public static String moveNotation;
    public static ChessHelper pendingCard;
    public static boolean advicePending;
    public static int cursorPos;
    public static int selectedSquare;
    public static long frames;
    public static long lastFrame;
    public static long elapsed;
    public static long blackTime;
    public static long elapsedBase;
    public static long elapsedPrev;
    public static byte sideToMove;
    public static boolean thinking;
    public static boolean searchAborted;
    public static long searchStart;
    public static long nowTime;
    public static long timeBudget;
    public static int animFrame;
    public static boolean autoMode;
    public static long adviceStartTime;
    public static int adviceDepth;
    public static byte gameMode;
    public static byte sideToMove2;
    public static byte turnColor2;
    public static ImageFont[] menuItems;
    public static int spriteSlot;
    public static boolean screenCleared;
    public static long lastTickTime;
    public static boolean repaintNeeded;
    public static int introStep;
    public static long elapsedTime2;
    public static long baseTime;
    public static long startTime;
    public static boolean timerPaused;
    public static long lastScore;
    public static Graphics graphics;
    public static InputStream dataStream;
    public static String[] dataLines;
    public static int[] musicLengths;
    private static Player[] players;
    public static InputStream[] resourceStreams;
    private static boolean musicPlaying;
    public static int blinkStep;
    public static boolean adviceActive;
    public static boolean cursorVisible;
    public static int selection;
    public static boolean countingDown;
    public static int anim;
    public static int menuDefault;
    public static boolean hasNewBest;
    public static long lastRepaint;
    public static long frameCounter2;
    public static long lastKeyTime;
    public static boolean replayMode;
    public static boolean inKeyHandler;
    public static int lastKey;
    public static boolean keyPending;
    public boolean waiting = false;
    public static long idleStart;
    public static boolean keyHeld;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean clearHeld;
    public static long keyTime;
    public static int key_up;
    public static int hot_cleared;
    public static int selectedRow;
    public static boolean menuLocked;
    public static int messageCode;
    public static String messageArg;
    public static final byte[] rankValues;
    public static final char[][] glyphs;
    public static char[] charBuffer;
    public static String inputText;
    public static int inputLength;
    public static long lastPointerTime;
    public static int playerCount;
    public static int tapIndex;
    public static int menuResult;
    public static boolean blink;
    public static int prevCursorPos;
    public static int prevFromSquare;
    public static int timer;
    public static int angle;
    public static int glyphWidth;
    public static int scrollOffset;
    public static int barWidth;
    public static int tickCounter;
    public static byte menuSide;
    public static Calendar calendar;
    public static int delayCounter2;
    public static int counter;
    public static int highlightIndex;
    public static int menuPage;
    public static boolean showTimer;
    public static boolean pendingMenu;
    public static int resumeState;
    public static boolean dealing;
    public static int[][] attackCounts;
    public static int[] lowestAttack;
    public static int[] highestAttack;
    public static byte[] boardBytes;
    public static byte[][] rowBuffers;
    public static int rowCount;
    public static boolean[] squareMarks;
    public static String hintMessage;
    public static ChessHelper selectedMove;
    public static boolean autoMode2;
    public static byte matchDepth;
    public static int distinctCount;
    public static byte[] emptyFrame;
    public static int lockedIndex;
    public static int emptyOffsetY;
    public static int emptyWidth;
    public static int emptyHeight;
    public static int blockLeft;
    public static byte[] nextCounts;
    public static int maxNext;
    public static int secondNext;
    public static int selectedHeight;
    private static boolean busy;
    private static boolean saveFailed;
    private static int pendingDepth;
    private static int addedRecords;
    private static byte[][] itemNames;
    private static byte[] itemFlags;
    private static byte[][] itemValues;
    private static byte[] itemSubtypes;
    private static byte[] itemLevels;
    private static byte[] itemCounts;
    private static long[] itemScores;
    private static int[] menuActions;
    public static byte musicVolume;
    public static byte levelOffset;
    public static byte levelSetting;
    public static byte depthOffset;
    public static byte gridSetting;
    public static byte ghostSetting;
    public static byte bonusSetting;
    public static byte speedSetting;
    public static byte playerSetting;
    private static byte soundSetting;
    private static byte repeatCount;
    private static byte savedLevel;
    private static byte savedSpeed;
    private static byte savedGrid;
    private static byte savedSound;
    private static byte savedBonus;
    private static byte savedMode2;
    private static byte savedPlayer;
    private static byte savedMusic;
    public static short[] levelTable;
    public static int levelNumber;
    public static int gameState;
    public static byte[] boardData;
    public static int blockCount;
    private static byte savedDifficulty;
    private static byte savedAnim;
    private static byte[][] menuItemIds;
    private static byte[][] menuLabels;
    public static int blinkCounter;
    public static boolean isPlayerTurn;
    public static boolean gameOver3;
    public static Vector moveHistory;
    public static int undoCount;
    public static int continueCount;
    public static int levelRequest;
    public static int loadCount;
    public static long lastSaveTime;
    public static long lastBlinkTime;
    public static long lastFrameTime;
    public static int cutFlag;
    public static int[] highScores;
    public static byte[] resourceData;
    public static int[] scoreTable;
    public static short[] bestScores;
    public static short[] tableValues;
    public static int currentIndex;
    public static int resourceCount;
    public static short[] resourceSizes;
    public static byte[][] blockOne;
    public static byte[][] blockTwo;
    public static byte[][] blockThree;
    public static byte[] stageData;
    public static byte[] authorBytes;
    public static byte[] stageDataThree;
    public static byte[] descBytes;
    public static int roundCount;
    public static int decodedSize;
    public static byte[] compressedData;
    public static int recordCount;
    public static byte[][] recordKeys;
    public static short[] recordIds;
    public static boolean quitRequested;
    public static boolean appPaused;
    public static int savedN;
    public static int savedD;
    public static int stageIndex;
    public static int savedMode;
    public static int savedMoveCount;
    public static int savedPly;
    public static int leftCommandIndex;
    public static int rightCommandIndex;

    static {
        // One ChessHelper per depth is made up front for each of these tables, so a search deeper
        // than 15 levels would index past them.
        for (int i = 0; i < 15; i++) {
            bestLines[i] = new ChessHelper();
            altStates[i] = new ChessHelper();
            cardSlots[i] = new ChessHelper();
        }
        halfMoveClocks = new int[60];
        pieceSquares = new int[33];
        castleRights = new int[4];
        castleFlags = new int[4];
        directionTable = new int[8];
        currentState = new ChessHelper();
        chosenMove = new ChessHelper();
        bestMove = new ChessHelper();
        boardLayout = new int[14][144];
        boardOwner = new int[144];
        redCastleKeys = new int[2];
        moveCounts = new int[2];
        blackCastleKeys = new int[2];
        blackCastleKeys2 = new int[2];
        hashSeeds = new int[2];
        blackScores = new int[144];
        indexTable = new int[144];
        delayCounter = 0;
        bishopTable = new byte[144];
        saveBuffer = new byte[144];
        pawnTable = new byte[144];
        blackPawnTable = new byte[144];
        kingMasks = new byte[144];
        pawnMasks = new byte[144];
        rookMasks = new byte[144];
        bishopMasks = new byte[144];
        // All 14 entries point at shared arrays, and several entries share the same array. A write
        // through one entry changes every entry that shares it. The 14 slots line up with the 14
        // rows of boardLayout and the 14 entries of the piece value tables.
        directionMasks = new byte[][]{bishopMasks, pawnTable, blackPawnTable, saveBuffer, saveBuffer, bishopMasks,
                bishopMasks, bishopMasks, bishopMasks, bishopMasks, bishopMasks, bishopTable, bishopTable, bishopMasks};
        blankLabel = "  ";
        ownLabel = "  ";
        blackLabel = "  ";
        messageText = "";
        checkLabel = "  ";
        blackText = "  ";
        gameEnding = true;
        boardReady = true;
        boardFlipped = false;
        gameKind = 0;
        stepDelay = 100L;
        moveStack = new int[320];
        evalHistory = new int[320];
        moveCount = 0;
        entryCount = 0;
        savedEntryCount = 0;
        animationStep = 0;
        squareScores = new int[144];
        lastMoved = new ChessHelper();
        // pickedCard starts as the same object as currentState, not a copy. While they stay
        // aliased, clearing currentState in resume() also clears what pickedCard holds.
        pickedCard = currentState;
        moveNotation = new String();
        pendingCard = new ChessHelper();
        advicePending = false;
        // Each 144-entry array in this block is indexed per square, like boardCells, and must keep
        // the same size.
        cursorPos = 0;
        frames = 0L;
        lastFrame = 0L;
        elapsed = 0L;
        blackTime = 0L;
        elapsedBase = 0L;
        elapsedPrev = 0L;
        thinking = false;
        searchAborted = false;
        searchStart = 0L;
        nowTime = 0L;
        timeBudget = 10000L;
        animFrame = 0;
        autoMode = false;
        adviceStartTime = 0L;
        adviceDepth = 0;
        gameMode = 0;
        turnColor2 = 0;
        menuItems = new ImageFont[2];
        spriteSlot = 0;
        screenCleared = true;
        repaintNeeded = false;
        elapsedTime2 = 0L;
        baseTime = 0L;
        timerPaused = true;
        lastScore = 0L;
        // dataLines and musicLengths are parallel by index, with 9 entries each.
        dataLines = new String[]{"/select_piece.mid", "/move_piece.mid", "/illegal_move.mid", "/capture.mid", "/check.mid",
                "/check_mate_win.mid", "/check_mate_lose.mid", "/stale_mate.mid", "/title.mid"};
        musicLengths = new int[]{109, 145, 110, 91, 95, 272, 557, 215, 1173};
        players = null;
        resourceStreams = null;
        musicPlaying = false;
        blinkStep = 0;
        adviceActive = false;
        cursorVisible = true;
        selection = 0;
        countingDown = true;
        anim = 0;
        menuDefault = 0;
        hasNewBest = false;
        lastRepaint = 0L;
        frameCounter2 = 0L;
        lastKeyTime = 0L;
        replayMode = false;
        inKeyHandler = false;
        lastKey = 99999;
        keyPending = false;
        idleStart = 0L;
        keyHeld = false;
        downHeld = false;
        fireHeld = false;
        clearHeld = false;
        keyTime = -1L;
        key_up = -1;
        hot_cleared = -1;
        selectedRow = 2;
        menuLocked = false;
        messageCode = 0;
        messageArg = null;
        rankValues = new byte[]{1, 4, 3, 3, 3, 3, 3, 4, 3, 4, 3};
        glyphs = new char[][]{{' ', '0'}, {'1', ',', '?', '!', '+'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
                {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'},
                {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, {'*', '.', ':', '/'}};
        charBuffer = new char[12];
        inputText = "";
        inputLength = 0;
        blink = true;
        prevCursorPos = -1;
        prevFromSquare = -1;
        tickCounter = 0;
        menuSide = 0;
        calendar = Calendar.getInstance();
        menuPage = 0;
        pendingMenu = true;
        resumeState = 0;
        dealing = false;
        attackCounts = new int[2][11];
        lowestAttack = new int[11];
        highestAttack = new int[11];
        boardBytes = new byte[144];
        hintMessage = "";
        distinctCount = 0;
        emptyFrame = new byte[200];
        lockedIndex = -1;
        blockLeft = 0;
        nextCounts = new byte[200];
        busy = false;
        saveFailed = false;
        itemNames = new byte[21][];
        itemFlags = new byte[21];
        itemValues = new byte[21][];
        itemSubtypes = new byte[21];
        itemLevels = new byte[21];
        itemCounts = new byte[21];
        itemScores = new long[21];
        menuActions = new int[21];
        musicVolume = 0;
        levelOffset = 0;
        levelSetting = 4;
        depthOffset = 1;
        gridSetting = 0;
        ghostSetting = 0;
        bonusSetting = 0;
        speedSetting = 0;
        playerSetting = 1;
        soundSetting = 0;
        repeatCount = 0;
        savedLevel = 4;
        savedSpeed = 1;
        savedGrid = 0;
        savedSound = 0;
        savedBonus = 0;
        savedMode2 = 0;
        savedPlayer = 1;
        savedMusic = 0;
        levelTable = new short[81];
        levelNumber = 4;
        gameState = 1;
        blockCount = 0;
        menuItemIds = new byte[][]{{30, 0, 50, 56, 11, 10, 22, 12}, {31, 26, 23, 34, 25}, {32, 14, 15, 16, 17, 21, 19, 20},
                {34, 1, 36, 25}, {59, 47, 37, 57, 45}, {51, 18, 54, 40, 39, 53, 52}};
        menuLabels = new byte[6][8];
        blinkCounter = 0;
        isPlayerTurn = false;
        gameOver3 = false;
        moveHistory = new Vector(50);
        undoCount = 0;
        continueCount = 0;
        levelRequest = -1;
        loadCount = 0;
        lastSaveTime = 0L;
        lastBlinkTime = 0L;
        lastFrameTime = 0L;
        cutFlag = 0;
        roundCount = 0;
        decodedSize = 0;
        quitRequested = false;
        appPaused = false;
        savedN = 0;
        savedD = 0;
        stageIndex = 0;
        savedMode = 0;
        savedMoveCount = 0;
        savedPly = 0;
    }

    /**
     * instance is assigned before the thread starts, so code reached from run() can already use
     * it.
     */
    public GameCanvas() {
        instance = this;

        Display.getDisplay(ChessMIDlet.instance).setCurrent(this);

        new Thread(this).start();
    }

    /**
     * The listener is registered again on every resume. currentState is cleared and the display
     * re-set only when returning from pause().
     */
    public void resume() {
        setCommandListener(this);

        if (drawn) {
            currentState.piece = 0;
            currentState.to = 0;
            currentState.from = 0;
            currentState.moveType = 0;
            currentState.captured = 0;
            currentState.promotion = 0;
            currentState.score = 0;

            drawn = false;

            Display.getDisplay(ChessMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public void pause() {
        drawn = true;
    }


    /**
     * Picks 0 or 1 from the clock with two slots, for example 1005 % 2 = 1. This throws if
     * menuItems has been released by releaseSprites().
     */
    private static void pickSpriteSlot() {
        spriteSlot = (int) (System.currentTimeMillis() % menuItems.length);
    }

    /**
     * Every slot is given the same stream, one after another, in index order.
     */
    private static void loadSprites(InputStream stream) {
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = new ImageFont();
            menuItems[i].loadImages(stream, cardCosts, 1);
        }

        pickSpriteSlot();
    }

    /**
     * Afterwards menuItems itself is null. drawSprite checks for that, but loadSprites and
     * pickSpriteSlot would throw.
     */
    private static void releaseSprites() {
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = null;
        }

        menuItems = null;
        System.gc();
    }

    /**
     * Draws frame 0 of the chosen sprite over the full 128x128 area and leaves that clip set. The
     * black fill happens only once, until screenCleared is set again.
     */
    private static void drawSprite(Graphics graphics, int index) {
        int x = 0;
        int y = 0;
        int w = 128;
        int h = 128;

        if (menuItems != null && menuItems[index] != null) {
            if (screenCleared) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                screenCleared = false;
            }

            graphics.setClip(x, y, w, h);
            menuItems[index].drawFrame(graphics, 0, x, y, 0);
        }
    }

    /**
     * Settings are synced before any prompt. With boardFlipped set, the save is offered only while
     * continueCount is at most 10.
     */
    public void promptSave() {
        ChessHelper.syncSettings(true);

        if (!savePromptDisabled && (!boardFlipped || continueCount <= 10)) {
            saveRecord(false, 1, getString(88));
        }
    }

    /**
     * Runs the whole application in this order: splash, intro stages 1 to 7, the main loop until
     * screenState is 0, then onIdle and destroyApp.
     */
    public void run() {
        this.version = readMidletVersion();
        loadGraphics();

        screenState = 41;
        lastTickTime = System.currentTimeMillis();
        introStep = 0;

        long currentTimeMillis = System.currentTimeMillis();
        screenState = 41;

        // splash animation, one frame every 20 ms
        while (frameCounter < 143) {
            // frameCounter starts at -1 and the loop stops at 143, so the splash draws 144 frames.
            // At 20 ms each that takes at least 2880 ms.
            repaint();
            serviceRepaints();

            frameCounter++;
            // The 20 ms is measured from the end of the previous wait, so drawing time counts
            // toward it rather than being added to it.
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - currentTimeMillis < 20);
            currentTimeMillis = System.currentTimeMillis();
        }

        // introStep is incremented before the call, so stages run as 1 to 7.
        while (introStep < 7) {
            runStage(++introStep);
        }

        screenState = 3;
        lastTickTime = System.currentTimeMillis();
        introStep = 100;
        // The banner sprites are dropped and collected here so their images can be freed before
        // the main loop.
        bannerWidget = null;
        bannerSprite = null;
        System.gc();

        while (screenState != 0) {
            Thread.yield();

            // nowTime is taken once per tick so that everything run in this tick sees the same
            // time.
            long frameStart = GameCanvas.nowTime = System.currentTimeMillis();
            GameCanvas.frames++;

            // While drawn is set by pause(), only the pacing wait runs. No input, turn handling or
            // repainting happens until resume() clears it.
            if (!drawn) {
                if (isDrawn) {
                    // keyTime counts loop ticks only while it is positive, so its initial -1 means
                    // no key is held. Auto-repeat starts at tick 7 and fires only on odd counts
                    // (7, 9, 11, ...), which is every second 50 ms tick. A new key handler gets
                    // its first repeat after about 350 ms.
                    if (GameCanvas.keyTime > 0L) {
                        GameCanvas.keyTime++;
                    }

                    // auto-repeat of held keys on every second tick
                    int keyMask = 0;
                    // The assignments below overwrite each other, so only one key is reported,
                    // with down winning over up, up over clear, and clear over fire. handleKey2 is
                    // called on every repeat tick, even with a mask of 0 when no flag is set.
                    if (GameCanvas.keyTime >= 7L && GameCanvas.keyTime % 2L != 0L) {
                        if (fireHeld) {
                            keyMask = 8;
                        }
                        if (clearHeld) {
                            keyMask = 16;
                        }
                        if (GameCanvas.keyHeld) {
                            keyMask = 2;
                        }
                        if (GameCanvas.downHeld) {
                            keyMask = 4;
                        }

                        handleKey2(keyMask);
                    }

                    advanceTurn();
                }

                // State 42 is resolved here in a single tick. It either ends the game in state 8
                // or shows message 145 in state 11 with countdown 6.
                if (screenState == 42) {
                    if (ChessHelper.isMateAfter(turnColor2)) {
                        pendingCount = 7;
                        updateMenuMessage();
                        sideToMove = GameCanvas.sideToMove2;
                        lastTickTime = System.currentTimeMillis();
                        screenState = 8;
                        gameOver2 = true;
                    } else {
                        messageText = getString(145);
                        screenState = 11;
                        countdown = 6;
                        lastTickTime = System.currentTimeMillis();
                    }
                }

                repaint();
                serviceRepaints();
            }

            // Frame pacing is measured from frameStart, so work done in the tick uses up the 50
            // ms. The loop runs at most about 20 ticks per second, and a slow tick is not made up.
            while (System.currentTimeMillis() - frameStart < 50) {
                Thread.yield();
            }
        }

        onIdle();
        ChessMIDlet.instance.destroyApp(true);
    }

    public static void resetTimer() {
        lastScore = 0L;
        elapsedTime2 = 0L;
        timerPaused = true;
    }

    /**
     * Stops the clock and banks the elapsed time into lastScore, so the next updateTimer continues
     * from it. The timerPaused check keeps repeated calls from banking twice.
     */
    public static void resumeTimer() {
        if (!timerPaused) {
            timerPaused = true;
            lastScore = elapsedTime2;
        }
    }

    /**
     * The first call after a pause restarts startTime, and later calls add the banked lastScore.
     * For example, with 5000 banked, a restart at t=10000 and now=12500, elapsedTime2 becomes
     * 7500. The value is stored for the current move, so moveCount must stay below the 320 entries
     * of evalHistory. The int cast wraps once elapsed time passes Integer.MAX_VALUE milliseconds.
     */
    public static void updateTimer() {
        if (timerPaused) {
            startTime = System.currentTimeMillis();
        }

        timerPaused = false;
        elapsedTime2 = System.currentTimeMillis() - startTime + lastScore;
        evalHistory[moveCount] = (int) elapsedTime2;
    }

    /**
     * busy3 keeps a second paint from drawing into the shared back buffer while one is in
     * progress. A paint during pause only clears the flag. Drawing goes to the 128x128 back buffer
     * first and is then copied to the screen in one call.
     */
    public void paint(Graphics screen) {
        if (drawn) {
            busy3 = false;
        } else if (busy3) {
        } else {
            graphics = backBuffer.getGraphics();
            busy3 = true;

            // The clock runs only in screen states 2 or 7, with no advice pending, at the newest
            // move (moveCount == entryCount), before game over and outside auto mode. Any other
            // paint stops it.
            if ((screenState == 2 || screenState == 7) && !advicePending && moveCount == entryCount && !gameOver2 && !autoMode) {
                updateTimer();
            } else {
                resumeTimer();
            }

            updateScreen();
            busy3 = false;
            screen.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /**
     * true only means no exception was thrown. Class.getResourceAsStream returns null for a
     * missing path, so dataStream can still be null. The previous stream is closed first, and
     * ImageFont.loadedCount is reset each time.
     */
    private static boolean openStream(String path) {
        ImageFont.loadedCount = 0;
        closeStream();
        try {
            System.gc();
            dataStream = new Object().getClass().getResourceAsStream(path);

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Close errors are ignored.
     */
    private static void closeStream() {
        try {
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
            }
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one Player per entry of dataLines, at the same index, and registers this canvas as
     * the listener of each. Creation stops at the first exception: earlier players stay set and
     * the remaining slots stay null.
     */
    public void loadMusic() {
        int count = 0;
        Object loader = new Object();
        players = new Player[9];
        resourceStreams = new InputStream[9];

        try {
            // The bound 9 must match the lengths of dataLines, musicLengths and both arrays
            // created above.
            for (int i2 = 0; i2 < 9; i2++) {
                resourceStreams[i2] = loader.getClass().getResourceAsStream(dataLines[i2]);
                players[i2] = Manager.createPlayer(resourceStreams[i2], "audio/midi");
                players[i2].addPlayerListener(this);
            }
        } catch (Exception e) {
        }
        Object holder = null;
    }
}
