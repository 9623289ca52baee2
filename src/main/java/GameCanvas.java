import java.io.DataInputStream;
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
import java.io.IOException;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Canvas that runs the whole game as a state machine keyed on screenState; every frame goes
 * through update(), and nearly all state is static, so there is only ever one game.
 * Main canvas holding the whole game state in static fields. Painting, key handling and the
 * busy-wait frame pacing in next() all share these fields, so only one instance is expected,
 * reached through instance.
 * Holds the chess position as static state shared by move generation, attack tests and makeMove,
 * so only one game can be searched at a time.
 * Menu, settings and game state live in static fields shared by every method. menuEnabled rows
 * mirror menuItemIds rows, and 0 makes an item unselectable.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static GameCanvas instance;
    public static String midletVersion;
    public static Random random = new Random();
    public static ImageFont[] pieces;
    public static ImageFont smallFont;
    public static ImageFont titleFont;
    public static ImageFont cursor;
    public static ImageFont blinkSprite;
    public static ImageFont cursorSprite;
    public static ImageFont bannerSprite;
    public static ImageFont bannerWidget;
    public static int frameCounter = -1;
    public static int[] palette = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * 8 bars times 20 rows times a left/right pair gives 320 values.
     */
    public static int[] barPoints = new int[320];
    public String version;
    public static Image backBuffer = Image.createImage(128, 128);
    public static ImageFont markerSprite;
    public static boolean overlayShown = true;
    /**
     * Both commands share an empty label, type and priority, so commandAction tells them apart
     * only by reference.
     */
    private static Command leftCommand = new Command("", 1, 1);
    private static Command rightCommand = new Command("", 1, 1);
    public static boolean startInfoShown = false;
    public static boolean batchReplay = false;
    /**
     * Sizes are in a fixed order; keep entries and their order in step with whatever reads them by
     * index.
     */
    public static int[] imageSizes = {129, 748, 262, 4466, 4521, 507, 507, 507, 357, 666, 108, 155, 129};
    public static int[] spriteSizes = {4762, 1351, 351, 351, 108, 108, 193};
    public static boolean suspended = false;
    public static byte markerSetting = 0;
    public static boolean autosaveLoaded = false;
    public static boolean gameStarted = false;
    public static boolean inPaint = false;
    // Re-entrant guard for update()
    public static boolean inUpdate = false;
    public static boolean pacingEnabled = true;
    public static boolean gameOver4 = false;
    // volatile: pauseSearch waits on it in the key thread while the run loop searches
    public static volatile boolean engineBusy = false;
    public static boolean stopRequested = false;
    public static boolean gameEnded = false;
    public static int repetitionCount = 0;
    public static int rootMovesSearched = 0;
    public static boolean classicReplay = false;
    public static boolean showingClassicGames = false;
    public static long frameInterval = 100L;
    public static long spinsPerPoll = 100L;
    // Whether the name input field is being edited
    public static boolean editingName = false;
    public static int clashingSlot = -1;
    public static int skillLevel = 2;
    public static int playerColor = 1;
    public static int levelParity = 0;
    public static int secondsPerMove = 10;
    public static boolean hashTableEnabled = true;
    public static boolean skipBook = false;
    public static int scrollY = 0;
    /**
     * Values come in pairs at odd/even indexes with opposite signs, such as 100 at 1 and -100 at
     * 2.
     * Indexed by piece code: odd codes are white and positive, even codes are black and negative.
     * Kings and code 13 score 0.
     */
    public static short[] signedPieceValues = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};
    public static long blinkInterval = 150L;
    public static String statusLine = "";
    public static ChessHelper historyMove = null;
    // Main screen state
    public static int screenState = 0;
    // State to go to once a timed message has been shown
    public static int stateAfterMessage = 0;
    public static boolean redrawPending = true;
    public static long messageStartTime = 0L;
    /**
     * Used by states 14 and 80 as a one-shot flag: true means their message has not been shown
     * yet, false means the next step is due.
     */
    public static boolean messagePending = true;
    /**
     * Indexed by captured piece code minus one, so codes 1 to 12 map to slots 0 to 11; state 10
     * draws slot i as piece i+1.
     * loadPosition resets these counts to zero, so the starting values last only until the first
     * load.
     */
    public static int[] capturedPieceCounts = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    public static int infoPage = 0;
    public static boolean followPrincipalLine;
    /**
     * These magnitudes match signedPieceValues except at indexes 9 and 10 (955 here, 900 there),
     * so the two tables are not interchangeable.
     */
    public static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
    /**
     * 12x12 mailbox board: 0 = off board, 13 = empty, odd codes = white pieces, even codes = black pieces.
     * Rows are twelve cells wide, as the ±12 en passant steps show. 0 marks a cell off the board,
     * 13 an empty square, and 1 to 12 the pieces. Odd codes are one side and even codes the other,
     * which the %2 test in appendRayMoves relies on.
     * 12x12 mailbox. loadPosition scans indexes 26 to 117, the inner 8x8 from row 2 column 2 to
     * row 9 column 9, and treats 0 and 13 as holding no piece.
     */
    public static byte[] boardCells = new byte[144];
    /**
     * 12 x 12 mailbox board: the 8 x 8 playing squares start at index 26, and border cells hold 0
     * so board scans can skip them. Piece code 13 is drawn as nothing.
     */
    public static byte[] displayBoard = new byte[144];
    public static int legalMoveCount = 0;
    public static int[] legalMoves = new int[200];
    public static int threatenedCount = 0;
    public static byte[] threatenedSquares = new byte[40];
    public static int ply;
    public static int[][] principalLines = new int[15][15];
    public static short[] principalLineEnds = new short[15];
    public static long[] firstKillerScores = new long[15];
    public static long[] secondKillerScores = new long[15];
    public static ChessHelper[] firstKillers = new ChessHelper[15];
    public static ChessHelper[] secondKillers = new ChessHelper[15];
    public static ChessHelper[] thirdKillers = new ChessHelper[15];
    public static int iterDepth;
    /**
     * Indexed by ply; holds halfMoveClock as it was before the move at that ply.
     */
    public static int[] halfMoveClocks;
    /**
     * 1 when white is to move, 0 for black; makeMove flips it with XOR 1.
     */
    public static int turnColor;
    // hash of the current position
    public static int hashKey;
    public static int enPassantSquare;
    public static int whiteCastled;
    public static int blackCastled;
    public static int halfMoveClock;
    /**
     * Next free slot in ChessHelper.hashHistory. makeMove pushes the current hash there before
     * changing it.
     */
    public static int hashHistoryCount;
    public static int pieceTotal;
    public static int gameResult;
    public static boolean capturesOnly;
    public static int nonPawnPieceCount;
    public static boolean loaded;
    public static int maxDepth;
    public static int frameIndex;
    public static int alpha;
    public static int whiteKingSquare;
    public static int blackKingSquare;
    public static int pieceListCount;
    /**
     * Piece list from index 1 upward. Each entry is the square of a piece, or 0 once it is
     * captured. squareSlots maps a square back to its slot, with 0 on squares without a piece.
     * makeMove keeps the two in step.
     */
    public static int[] pieceSquares;
    public static int[] straightDirections;
    public static int[] diagonalDirections;
    public static int[] knightOffsets;
    public static ChessHelper noMove;
    public static ChessHelper chosenMove;
    public static ChessHelper bestMove;
    public static int[][] zobristPieces;
    public static int[] zobristEnPassant;
    public static int[] zobristWhiteKingside;
    public static int[] zobristWhiteQueenside;
    public static int[] zobristBlackKingside;
    public static int[] zobristBlackQueenside;
    public static int[] zobristSide;
    /**
     * Per-square count of moves made from or to that square. A zero on a king or rook home square
     * is what castling rights are derived from.
     */
    public static int[] squareMoveCounts;
    public static int[] squareSlots;
    public static int hashMask;
    public static long rootNonPawnPieceCount;
    public static int highlightMode;
    public static byte[] bishopTable;
    public static byte[] knightTable;
    public static byte[] pawnTable;
    public static byte[] blackPawnTable;
    public static byte[] whiteKingTable;
    public static byte[] blackKingTable;
    public static byte[] kingEndgameTable;
    public static byte[] zeroTable;
    public static byte[][] pieceSquareTables;
    public static String playedMoveText;
    public static String ownLabel;
    public static String lastMoveText;
    public static String messageText;
    public static String whiteMoveText;
    public static String blackMoveText;
    public static boolean backdropPending;
    public static boolean noticePending;
    public static boolean quizMode;
    public static byte quizMessageIndex;
    public static byte solutionFrom;
    public static byte solutionTo;
    public static long questionScore;
    public static long quizTotal;
    public static long quizRecord;
    public static int retryCount;
    public static String quizText;
    public static int[] moveStack;
    public static int[] moveTimes;
    public static int moveCount;
    public static int entryCount;
    public static int savedEntryCount;
    public static int droppedMoves;
    public static int[] mirroredRanks;
    public static long rootScore;
    public static long bestMoveScore;
    public static boolean scoreDropped;
    public static ChessHelper lastMoved;
    public static ChessHelper lastPlayedMove;
    public static String moveNotation;
    public static ChessHelper pendingMove;
    public static boolean menuShown;
    public static int cursorPos;
    public static int selectedSquare;
    public static long frames;
    public static long lastFrame;
    public static long whiteTime;
    public static long blackTime;
    public static long whiteTimeBase;
    public static long blackTimeBase;
    public static byte finalPlayerSide;
    public static boolean searchStopped;
    public static boolean searchAborted;
    public static long searchStart;
    public static long nowTime;
    public static long timeBudget;
    public static int savedEnPassantSquare;
    public static boolean quickAdviceMode;
    public static long adviceStartTime;
    public static int adviceStep;
    public static byte gameMode;
    public static byte playerSide;
    public static byte turnSide;
    public static ImageFont[] splashSprites;
    public static int spriteSlot;
    public static boolean clearPending;
    public static long lastTickTime;
    public static boolean repaintNeeded;
    public static int introStep;
    public static long clockTime;
    public static long baseTime;
    public static long startTime;
    public static boolean timerPaused;
    public static long bankedTime;
    public static Graphics graphics;
    public static InputStream dataStream;
    public static String[] trackPaths;
    public static int[] musicLengths;
    private static Player[] players;
    public static InputStream[] resourceStreams;
    private static boolean musicPlaying;
    public static int blinkStep;
    public static boolean engineMovePending;
    public static boolean cursorVisible;
    public static int selection;
    public static boolean iconBlinking;
    public static int iconBlinkTicks;
    public static int savedFocusedItem;
    public static boolean questionReshown;
    public static long lastRepaint;
    public static long spinCount;
    public static long lastKeyTime;
    public static boolean replayMode;
    public static boolean inKeyHandler;
    public static int lastKey;
    public static boolean keyPending;
    public boolean splashSkipped = false;
    public static long idleStart;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static long keyTime;
    public static int selectedCursorPos;
    public static int hot_cleared;
    public static int listFocusItem;
    public static boolean pendingSaveAddNew;
    public static int pendingSaveRecordId;
    public static String pendingSaveName;
    public static final byte[] keyTapLimits;
    public static final char[][] keyChars;
    public static char[] charBuffer;
    public static String inputText;
    public static int inputLength;
    public static long lastTapTime;
    public static int lastTapKey;
    public static int tapIndex;
    public static int inputWidth;
    public static boolean blink;
    public static int prevCursorPos;
    public static int prevFromSquare;
    public static int timer;
    public static int angle;
    public static int maxProgress;
    public static int progressValue;
    public static int progressStep;
    public static int tickCounter;
    public static byte menuSide;
    public static Calendar calendar;
    public static int listCursorRow;
    public static int focusedItem;
    public static int promotionChoice;
    public static int listTop;
    public static boolean undoingBatch;
    public static boolean messageFramePending;
    public static int resumeState;
    public static boolean loadingGame;
    // pawn counts per file: [0] for black pawns, [1] for white pawns
    public static int[][] pawnFileCounts;
    // lowest rank of a white pawn on every file
    public static int[] whitePawnMinRank;
    // highest rank of a black pawn on every file
    public static int[] blackPawnMaxRank;
    public static byte[] boardBytes;
    public static byte[][] bookLines;
    public static int bookLineCount;
    public static boolean[] bookLineActive;
    public static String hintMessage;
    public static ChessHelper bookMove;
    public static boolean inBook;
    public static byte matchDepth;
    public static int distinctCount;
    public static byte[] fromCounts;
    public static int lockedIndex;
    public static int maxFrom;
    public static int secondFrom;
    public static int thirdFrom;
    public static int distinctNextCount;
    public static byte[] nextCounts;
    public static int maxNext;
    public static int secondNext;
    public static int thirdNext;
    private static boolean defaultRecordCreated;
    private static boolean saveFailed;
    private static int listSize;
    private static int addedRecords;
    private static byte[][] itemNames;
    private static byte[] itemTypes;
    private static byte[][] itemDates;
    private static byte[] itemLevelNumbers;
    private static byte[] itemTimeColumns;
    private static byte[] itemQuizRounds;
    private static long[] itemScores;
    private static int[] itemRecordIds;
    public static byte modeSetting;
    public static byte sideSetting;
    public static byte levelSetting;
    public static byte timeSetting;
    public static byte soundSetting;
    public static byte coordinateSetting;
    public static byte flipSetting;
    public static byte highlightSetting;
    public static byte startInfoSetting;
    private static byte savedModeSetting;
    private static byte savedSideSetting;
    private static byte savedLevel;
    private static byte savedTimeSetting;
    private static byte savedSoundSetting;
    private static byte savedCoordinateSetting;
    private static byte savedFlipSetting;
    private static byte savedHighlightSetting;
    private static byte savedStartInfoSetting;
    private static byte savedMarkerSetting;
    public static short[] levelTable;
    public static int levelNumber;
    public static int timeColumn;
    public static byte[] stringTable;
    public static int lastStringId;
    private static byte currentMenu;
    private static byte menuCursor;
    private static byte[][] menuItemIds;
    private static byte[][] menuEnabled;
    public static int blinkCounter;
    public static boolean menuScrolledDown;
    public static boolean gameOver3;
    public static Vector recentQuizIds;
    public static int quizId;
    public static int quizRound;
    public static int nextQuizId;
    public static int loadCount;
    public static long lastSaveTime;
    public static long lastBlinkTime;
    public static long lastFrameTime;
    public static int cutFlag;
    public static int[] hashTableKeys;
    public static byte[] hashTableDepthTypes;
    public static int[] hashTableScores;
    public static short[] hashTableMoves;
    public static short[] tableValues;
    public static int classicIndex;
    public static int classicCount;
    public static short[] classicOffsets;
    public static byte[][] blockOne;
    public static byte[][] blockTwo;
    public static byte[][] blockThree;
    public static byte[] stageData;
    public static byte[] authorBytes;
    public static byte[] stageDataThree;
    public static byte[] descBytes;
    public static int textPage;
    public static int textPageCount;
    public static byte[] introText;
    public static int noteCount;
    public static byte[][] noteTexts;
    public static short[] notePlies;
    public static boolean menuRequested;
    public static boolean steppingMoves;
    public static int adviceEntryCount;
    public static int adviceHalfMoveClock;
    public static int adviceEnPassantSquare;
    public static int adviceTurnColor;
    public static int adviceHashKey;
    public static int savedPly;
    public static int leftCommandIndex;
    public static int rightCommandIndex;

    public static int questionFrames;
	public static final int BOARD_SIZE = 8;
	public static final int WINDOW_WIDTH = 128;
	public static final int WINDOW_HEIGHT = 128;
	public static final int BOARD_X_OFFSET = 26;
	public static final int BOARD_Y_OFFSET = 26;
	public static final int CELL_SIZE = 12;
    public static boolean skipLegalCheck;

    static {
        // One ChessHelper per depth is made up front for each of these tables, so a search deeper
        // than 15 levels would index past them.
        for (int i = 0; i < 15; i++) {
            firstKillers[i] = new ChessHelper();
            secondKillers[i] = new ChessHelper();
            thirdKillers[i] = new ChessHelper();
        }
        halfMoveClocks = new int[60];
        pieceSquares = new int[33];
        straightDirections = new int[4];
        diagonalDirections = new int[4];
        knightOffsets = new int[8];
        noMove = new ChessHelper();
        chosenMove = new ChessHelper();
        bestMove = new ChessHelper();
        zobristPieces = new int[14][144];
        zobristEnPassant = new int[144];
        zobristWhiteKingside = new int[2];
        zobristWhiteQueenside = new int[2];
        zobristBlackKingside = new int[2];
        zobristBlackQueenside = new int[2];
        zobristSide = new int[2];
        squareMoveCounts = new int[144];
        squareSlots = new int[144];
        highlightMode = 0;
        bishopTable = new byte[144];
        knightTable = new byte[144];
        pawnTable = new byte[144];
        blackPawnTable = new byte[144];
        whiteKingTable = new byte[144];
        blackKingTable = new byte[144];
        kingEndgameTable = new byte[144];
        zeroTable = new byte[144];
        // All 14 entries point at shared arrays, and several entries share the same array. A write
        // through one entry changes every entry that shares it. The 14 slots line up with the 14
        // rows of zobristPieces and the 14 entries of the piece value tables.
        pieceSquareTables = new byte[][]{zeroTable, pawnTable, blackPawnTable, knightTable, knightTable, zeroTable,
                zeroTable, zeroTable, zeroTable, zeroTable, zeroTable, bishopTable, bishopTable, zeroTable};
        playedMoveText = "  ";
        ownLabel = "  ";
        lastMoveText = "  ";
        messageText = "";
        whiteMoveText = "  ";
        blackMoveText = "  ";
        backdropPending = true;
        noticePending = true;
        quizMode = false;
        quizMessageIndex = 0;
        quizRecord = 100L;
        moveStack = new int[320];
        moveTimes = new int[320];
        moveCount = 0;
        entryCount = 0;
        savedEntryCount = 0;
        droppedMoves = 0;
        mirroredRanks = new int[144];
        lastMoved = new ChessHelper();
        // lastPlayedMove starts as the same object as noMove, not a copy. While they stay
        // aliased, clearing noMove in resume() also clears what lastPlayedMove holds.
        lastPlayedMove = noMove;
        moveNotation = new String();
        pendingMove = new ChessHelper();
        menuShown = false;
        // Each 144-entry array in this block is indexed per square, like boardCells, and must keep
        // the same size.
        cursorPos = 0;
        frames = 0L;
        lastFrame = 0L;
        whiteTime = 0L;
        blackTime = 0L;
        whiteTimeBase = 0L;
        blackTimeBase = 0L;
        searchStopped = false;
        searchAborted = false;
        searchStart = 0L;
        nowTime = 0L;
        timeBudget = 10000L;
        savedEnPassantSquare = 0;
        quickAdviceMode = false;
        adviceStartTime = 0L;
        adviceStep = 0;
        gameMode = 0;
        turnSide = 0;
        splashSprites = new ImageFont[2];
        spriteSlot = 0;
        clearPending = true;
        repaintNeeded = false;
        clockTime = 0L;
        baseTime = 0L;
        timerPaused = true;
        bankedTime = 0L;
        // trackPaths and musicLengths are parallel by index, with 9 entries each.
        trackPaths = new String[]{"/select_piece.mid", "/move_piece.mid", "/illegal_move.mid", "/capture.mid", "/check.mid",
                "/check_mate_win.mid", "/check_mate_lose.mid", "/stale_mate.mid", "/title.mid"};
        musicLengths = new int[]{109, 145, 110, 91, 95, 272, 557, 215, 1173};
        players = null;
        resourceStreams = null;
        musicPlaying = false;
        blinkStep = 0;
        engineMovePending = false;
        cursorVisible = true;
        selection = 0;
        iconBlinking = true;
        iconBlinkTicks = 0;
        savedFocusedItem = 0;
        questionReshown = false;
        lastRepaint = 0L;
        spinCount = 0L;
        lastKeyTime = 0L;
        replayMode = false;
        inKeyHandler = false;
        lastKey = 99999;
        keyPending = false;
        idleStart = 0L;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        keyTime = -1L;
        selectedCursorPos = -1;
        hot_cleared = -1;
        listFocusItem = 2;
        pendingSaveAddNew = false;
        pendingSaveRecordId = 0;
        pendingSaveName = null;
        keyTapLimits = new byte[]{1, 4, 3, 3, 3, 3, 3, 4, 3, 4, 3};
        keyChars = new char[][]{{' ', '0'}, {'1', ',', '?', '!', '+'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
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
        listTop = 0;
        messageFramePending = true;
        resumeState = 0;
        loadingGame = false;
        pawnFileCounts = new int[2][11];
        whitePawnMinRank = new int[11];
        blackPawnMaxRank = new int[11];
        boardBytes = new byte[144];
        hintMessage = "";
        distinctCount = 0;
        fromCounts = new byte[200];
        lockedIndex = -1;
        distinctNextCount = 0;
        nextCounts = new byte[200];
        defaultRecordCreated = false;
        saveFailed = false;
        itemNames = new byte[21][];
        itemTypes = new byte[21];
        itemDates = new byte[21][];
        itemLevelNumbers = new byte[21];
        itemTimeColumns = new byte[21];
        itemQuizRounds = new byte[21];
        itemScores = new long[21];
        itemRecordIds = new int[21];
        modeSetting = 0;
        sideSetting = 0;
        levelSetting = 4;
        timeSetting = 1;
        soundSetting = 0;
        coordinateSetting = 0;
        flipSetting = 0;
        highlightSetting = 0;
        startInfoSetting = 1;
        savedModeSetting = 0;
        savedSideSetting = 0;
        savedLevel = 4;
        savedTimeSetting = 1;
        savedSoundSetting = 0;
        savedCoordinateSetting = 0;
        savedFlipSetting = 0;
        savedHighlightSetting = 0;
        savedStartInfoSetting = 1;
        savedMarkerSetting = 0;
        levelTable = new short[81];
        levelNumber = 4;
        timeColumn = 1;
        lastStringId = 0;
        menuItemIds = new byte[][]{{30, 0, 50, 56, 11, 10, 22, 12}, {31, 26, 23, 34, 25}, {32, 14, 15, 16, 17, 21, 19, 20},
                {34, 1, 36, 25}, {59, 47, 37, 57, 45}, {51, 18, 54, 40, 39, 53, 52}};
        menuEnabled = new byte[6][8];
        blinkCounter = 0;
        menuScrolledDown = false;
        gameOver3 = false;
        recentQuizIds = new Vector(50);
        quizId = 0;
        quizRound = 0;
        nextQuizId = -1;
        loadCount = 0;
        lastSaveTime = 0L;
        lastBlinkTime = 0L;
        lastFrameTime = 0L;
        cutFlag = 0;
        textPage = 0;
        textPageCount = 0;
        menuRequested = false;
        steppingMoves = false;
        adviceEntryCount = 0;
        adviceHalfMoveClock = 0;
        adviceEnPassantSquare = 0;
        adviceTurnColor = 0;
        adviceHashKey = 0;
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
     * The listener is registered again on every resume. noMove is cleared and the display
     * re-set only when returning from pause().
     */
    public void resume() {
        setCommandListener(this);

        if (suspended) {
            noMove.enPassant = 0;
            noMove.to = 0;
            noMove.from = 0;
            noMove.capturedPiece = 0;
            noMove.castling = 0;
            noMove.promotion = 0;
            noMove.capturedIndex = 0;

            suspended = false;

            Display.getDisplay(ChessMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public void pause() {
        suspended = true;
    }


    /**
     * Picks 0 or 1 from the clock with two slots, for example 1005 % 2 = 1. This throws if
     * splashSprites has been released by releaseSprites().
     */
    private static void pickSpriteSlot() {
        spriteSlot = (int) (System.currentTimeMillis() % splashSprites.length);
    }

    /**
     * Every slot is given the same stream, one after another, in index order.
     */
    private static void loadSprites(InputStream stream) {
        for (int i = 0; i < splashSprites.length; i++) {
            splashSprites[i] = new ImageFont();
            splashSprites[i].loadImages(stream, imageSizes, 1);
        }

        pickSpriteSlot();
    }

    /**
     * Afterwards splashSprites itself is null. drawSprite checks for that, but loadSprites and
     * pickSpriteSlot would throw.
     */
    private static void releaseSprites() {
        for (int i = 0; i < splashSprites.length; i++) {
            splashSprites[i] = null;
        }

        splashSprites = null;
        System.gc();
    }

    /**
     * Draws frame 0 of the chosen sprite over the full 128x128 area and leaves that clip set. The
     * black fill happens only once, until clearPending is set again.
     */
    private static void drawSprite(Graphics graphics, int index) {
        int x = 0;
        int y = 0;
        int w = WINDOW_WIDTH;
        int h = WINDOW_HEIGHT;

        if (splashSprites != null && splashSprites[index] != null) {
            if (clearPending) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
                clearPending = false;
            }

            graphics.setClip(x, y, w, h);
            splashSprites[index].drawFrame(graphics, 0, x, y, 0);
        }
    }

    /**
     * Settings are synced before any prompt. With quizMode set, the save is offered only while
     * quizRound is at most 10.
     */
    public void autoSave() {
        ChessHelper.syncSettings(true);

        if (!classicReplay && (!quizMode || quizRound <= 10)) {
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

        long splashTick = System.currentTimeMillis();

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
            } while (System.currentTimeMillis() - splashTick < 20);
            splashTick = System.currentTimeMillis();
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

            // While suspended is set by pause(), only the pacing wait runs. No input, turn handling or
            // repainting happens until resume() clears it.
            if (!suspended) {
                if (gameStarted) {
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
                    // with down winning over up, up over clear, and clear over fire. dispatchAction is
                    // called on every repeat tick, even with a mask of 0 when no flag is set.
                    if (GameCanvas.keyTime >= 7L && GameCanvas.keyTime % 2L != 0L) {
                        if (leftHeld) {
                            keyMask = 8;
                        }
                        if (rightHeld) {
                            keyMask = 16;
                        }
                        if (GameCanvas.upHeld) {
                            keyMask = 2;
                        }
                        if (GameCanvas.downHeld) {
                            keyMask = 4;
                        }

                        dispatchAction(keyMask);
                    }

                    advanceTurn();
                }

                // State 42 is resolved here in a single tick. It either ends the game in state 8
                // or shows message 145 in state 11 with stateAfterMessage 6.
                if (screenState == 42) {
                    if (ChessHelper.isMateAfter(turnSide)) {
                        gameResult = 7;
                        checkGameOver();
                        finalPlayerSide = GameCanvas.playerSide;
                        lastTickTime = System.currentTimeMillis();
                        screenState = 8;
                        gameEnded = true;
                    } else {
                        messageText = getString(145);
                        screenState = 11;
                        stateAfterMessage = 6;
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
        bankedTime = 0L;
        clockTime = 0L;
        timerPaused = true;
    }

    /**
     * Stops the clock and banks the elapsed time into bankedTime, so the next updateTimer continues
     * from it. The timerPaused check keeps repeated calls from banking twice.
     */
    public static void pauseTimer() {
        if (!timerPaused) {
            timerPaused = true;
            bankedTime = clockTime;
        }
    }

    /**
     * The first call after a pause restarts startTime, and later calls add the banked bankedTime.
     * For example, with 5000 banked, a restart at t=10000 and now=12500, clockTime becomes
     * 7500. The value is stored for the current move, so moveCount must stay below the 320 entries
     * of moveTimes. The int cast wraps once elapsed time passes Integer.MAX_VALUE milliseconds.
     */
    public static void updateTimer() {
        if (timerPaused) {
            startTime = System.currentTimeMillis();
        }

        timerPaused = false;
        clockTime = System.currentTimeMillis() - startTime + bankedTime;
        moveTimes[moveCount] = (int) clockTime;
    }

    /**
     * inPaint keeps a second paint from drawing into the shared back buffer while one is in
     * progress. A paint during pause only clears the flag. Drawing goes to the 128x128 back buffer
     * first and is then copied to the screen in one call.
     */
    public void paint(Graphics screen) {
        if (suspended) {
            inPaint = false;
        } else if (inPaint) {
        } else {
            graphics = backBuffer.getGraphics();
            inPaint = true;

            // The clock runs only in screen states 2 or 7, with no advice pending, at the newest
            // move (moveCount == entryCount), before game over and outside auto mode. Any other
            // paint stops it.
            if ((screenState == 2 || screenState == 7) && !menuShown && moveCount == entryCount && !gameEnded && !quickAdviceMode) {
                updateTimer();
            } else {
                pauseTimer();
            }

            update();
            inPaint = false;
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
     * Builds one Player per entry of trackPaths, at the same index, and registers this canvas as
     * the listener of each. Creation stops at the first exception: earlier players stay set and
     * the remaining slots stay null.
     */
    public void loadMusic() {
        Object loader = new Object();
        players = new Player[9];
        resourceStreams = new InputStream[9];

        try {
            // The bound 9 must match the lengths of trackPaths, musicLengths and both arrays
            // created above.
            for (int trackIndex = 0; trackIndex < 9; trackIndex++) {
                resourceStreams[trackIndex] = loader.getClass().getResourceAsStream(trackPaths[trackIndex]);
                players[trackIndex] = Manager.createPlayer(resourceStreams[trackIndex], "audio/midi");
                players[trackIndex].addPlayerListener(this);
            }
        } catch (Exception e) {
        }
    }

  /**
   * Setting 0 silences all tracks. Setting 1 allows only tracks 5 to 7 and those above 8. No new
   * track starts while playerUpdate reports one playing.
   */
  public static synchronized void playTrack(int track) {
    if (soundSetting == 0 || musicPlaying)
      return; 
    if (soundSetting == 1 && (track < 5 || track == 8))
      return; 
    try {
      players[track].start();
    } catch (Exception e) {
      System.out.println(e);
    } 
  }

  
  /**
   * Only track 8 is stopped, and any failure is ignored.
   */
  public static void stopTrack() {
    try {
      players[8].stop();
    } catch (Exception e) {}
  }

  
  public void playerUpdate(Player player, String event, Object data) {
    // The same monitor as playTrack, which reads musicPlaying.
    synchronized (GameCanvas.class) {
      if (event == "started") {
        musicPlaying = true;
      } else if (event == "endOfMedia" || event == "stopped") {
        musicPlaying = false;
      }
    }
  }

  
  /**
   * Each value is a random 0..49 plus bar * 20 plus (point - 10) squared, so bars sit further in
   * as they go down the list and are narrowest at the middle row. For example, bar 1 at point 0
   * gives 120 to 169.
   */
  public static void randomizeBars() {
    int index = 0;
    for (int bar = 0; bar < 8; bar++) {
      for (int point = 0; point < 20; point++) {
        int delta = point - 10;
        if (delta < 0)
          delta = -delta; 
        int squared = delta * delta;
        barPoints[index++] = Math.abs(random.nextInt() % 50) + bar * 20 + squared;
        barPoints[index++] = Math.abs(random.nextInt() % 50) + bar * 20 + squared;
      } 
    } 
  }

  
  /**
   * Reads the pairs in the same order randomizeBars wrote them, so count must stay at 8 or below,
   * which is also the palette length. A larger shift moves both ends outward by 10 pixels per
   * unit, and a row whose ends cross is skipped.
   */
  public static void drawBars(int count, int shift) {
    int index = 0;
    for (int bar = 0; bar < count; bar++) {
      graphics.setColor(palette[bar]);
      for (int point = 0; point < 20; point++) {
        int left = barPoints[index++] - shift * 10;
        int right = WINDOW_WIDTH - barPoints[index++] + shift * 10;
        if (left < right)
          graphics.drawLine(left, 54 + point, right, 54 + point); 
      } 
    } 
  }

  
  /**
   * Stages 11 to 14 draw 2, 4, 6 and 8 bars with shifts 14, 10, 6 and 2. Stages 15 to 18 draw the
   * same counts with the shift equal to the count. The band cleared from y 44 to 83 covers bar
   * rows 54 to 73.
   */
  public static void drawSplash() {
    if (frameCounter == 10) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
    } 
    if (frameCounter == 10)
      randomizeBars(); 
    if (frameCounter >= 11 && frameCounter <= 19) {
      graphics.setColor(0);
      graphics.fillRect(0, 44, WINDOW_WIDTH, 40);
    } 
    if (frameCounter >= 11 && frameCounter <= 14) {
      int step = (frameCounter - 10) * 2;
      drawBars(step, 2 * (9 - step));
    } 
    if (frameCounter >= 15 && frameCounter <= 18) {
      int step = (frameCounter - 14) * 2;
      drawBars(step, step);
    } 
    if (frameCounter == 19)
      bannerSprite.drawFrame(graphics, 0, 0, 44, 0); 
  }

  
  /**
   * The three images and the sprites are read one after another from the stream, so their order
   * must match the file.
   */
  private static void loadGraphics() {
    openStream("/d");
    cursor = new ImageFont();
    cursor.loadImages(dataStream, imageSizes, 1);
    bannerSprite = new ImageFont();
    bannerSprite.loadImages(dataStream, imageSizes, 1);
    bannerWidget = new ImageFont();
    bannerWidget.loadImages(dataStream, imageSizes, 1);
    loadSprites(dataStream);
  }

  
  private static void loadScreenImages() {
    midletVersion = ChessMIDlet.instance.getAppProperty("MIDlet-Version");
    try {
      openStream("/s");
      pieces = new ImageFont[5];
      for (int i = 0; i < 5; i++) {
        pieces[i] = new ImageFont();
        int scale = 1;
        int frameCount = 1;
        switch (i) {
          case 2:
            scale = 6;
            frameCount = 2;
            break;
          case 3:
            frameCount = 2;
            break;
          case 4:
            scale = 2;
            break;
          default:
            break;
        } 
        pieces[i].loadImages(dataStream, spriteSizes, frameCount);
        pieces[i].scale = scale;
      } 
      closeStream();
    } catch (Exception e) {}
    System.gc();
  }

  
  /**
   * These offsets step across a 12-wide board of 144 squares: plus or minus 12 moves one row, 1
   * moves one column, 11 and 13 move diagonally, and 10, 14, 23 and 25 are the knight jumps.
   */
  public void resetBoardState() {
    for (int square = 0; square < 144; square++) {
      zobristEnPassant[square] = 0;
      for (int pieceCode = 0; pieceCode < 14; pieceCode++)
        zobristPieces[pieceCode][square] = 0; 
    } 
    for (int side = 0; side < 2; side++) {
      zobristWhiteKingside[side] = 0;
      zobristWhiteQueenside[side] = 0;
      zobristBlackKingside[side] = 0;
      zobristBlackQueenside[side] = 0;
      zobristSide[side] = 0;
    } 
    for (int i = 0; i < ChessHelper.hashHistory.length; i++)
      ChessHelper.hashHistory[i] = 0; 
    mirroredRanks[0] = 0;
    // mirroredRanks[1] through mirroredRanks[8] become 8 down to 1.
    for (int i = 1; i < 9; i++)
      mirroredRanks[i] = 9 - i; 
    straightDirections[0] = 12;
    straightDirections[1] = -12;
    straightDirections[2] = 1;
    straightDirections[3] = -1;
    diagonalDirections[0] = 11;
    diagonalDirections[1] = -11;
    diagonalDirections[2] = 13;
    diagonalDirections[3] = -13;
    knightOffsets[0] = 10;
    knightOffsets[1] = -10;
    knightOffsets[2] = 14;
    knightOffsets[3] = -14;
    knightOffsets[4] = 23;
    knightOffsets[5] = -23;
    knightOffsets[6] = 25;
    knightOffsets[7] = -25;
  }

  
  /**
   * The file holds 144 interleaved 8-byte square records, then two little-endian 16-bit counts,
   * then the board data, then one little-endian short per levelTable entry. Every target array
   * must already be allocated, with at least 144 entries for the per-square tables.
   */
  private static void loadDataFile() {
    try {
      DataInputStream dataIn = new DataInputStream(new Object().getClass().getResourceAsStream("/data.bin"));
      for (int i = 0; i < 144; i++) {
        bishopTable[i] = (byte)dataIn.read();
        knightTable[i] = (byte)dataIn.read();
        pawnTable[i] = (byte)dataIn.read();
        blackPawnTable[i] = (byte)dataIn.read();
        whiteKingTable[i] = (byte)dataIn.read();
        blackKingTable[i] = (byte)dataIn.read();
        kingEndgameTable[i] = (byte)dataIn.read();
        boardBytes[i] = (byte)dataIn.read();
      } 
      // Low byte first: bytes 0x34, 0x12 give 0x34 + 0x12 * 256 = 4660.
      int length = (dataIn.read() & 0xFF) + (dataIn.read() & 0xFF) * 256;
      lastStringId = (dataIn.read() & 0xFF) + (dataIn.read() & 0xFF) * 256;
      stringTable = new byte[length];
      dataIn.readFully(stringTable);
      for (int i = 0; i < levelTable.length; i++)
        levelTable[i] = (short)(dataIn.read() & 0xFF | (dataIn.read() & 0xFF) << 8); 
      dataIn.close();
    } catch (Exception e) {}
  }

  
  /**
   * Stages 2 to 4 read successive images from the same dataStream, so they must run in this order
   * before stage 5 closes it.
   */
  public void runStage(int stageId) {
    switch (stageId) {
      case 2:
        smallFont = new ImageFont();
        smallFont.loadImages(dataStream, imageSizes, 4);
        break;
      case 3:
        titleFont = new ImageFont();
        titleFont.loadImages(dataStream, imageSizes, 1);
        break;
      case 4:
        markerSprite = new ImageFont();
        markerSprite.loadImages(dataStream, imageSizes, 1);
        markerSprite.scale = 4;
        blinkSprite = new ImageFont();
        blinkSprite.loadImages(dataStream, imageSizes, 1);
        cursorSprite = new ImageFont();
        cursorSprite.loadImages(dataStream, imageSizes, 1);
        cursorSprite.scale = 2;
        break;
      case 5:
        loadMusic();
        closeStream();
        break;
      case 6:
        timer = 0;
        angle = 120;
        maxProgress = 47;
        progressValue = 0;
        progressStep = 7;
        loadScreenImages();
        ChessHelper.syncSettings(false);
        stepProgress(false);
        break;
      case 7:
        resetBoardState();
        break;
      case 101:
        loadBook();
        break;
      case 102:
        loadDataFile();
        break;
      case 103:
        initZobristTables();
      // No break after the table setup, so stage 103 also runs the position load of stage 104.
      case 104:
        loadPosition(boardBytes);
        break;
      case 105:
        stepProgress(true);
        playerSide = 0;
        setStartCursor(playerSide);
        break;
      case 201:
        loadRecords(0);
        // Index of the last record loaded by the stage above; it goes negative when there are
        // none.
        addedRecords = listSize - 1;
        break;
      case 202:
        // MicroEmulator gives the first of two screen commands the right soft key, so rightCommand,
        // the right one, is added first.
        addCommand(rightCommand);
        addCommand(leftCommand);
        if (listSize == 0) {
          saveRecord(true, 1, getString(88));
          defaultRecordCreated = true;
          addedRecords = 0;
        } 
        break;
      case 203:
        // Stage 202 sets defaultRecordCreated when it has just written the first default record, so that record is
        // not loaded back here and the game starts from the initial board instead.
        if (listSize >= 1 && !defaultRecordCreated) {
          autosaveLoaded = true;
          loadRecord(1);
          break;
        } 
        resetGame(boardBytes);
        break;
    } 
  }

  
  /**
   * Each call flips between drawing the frame and painting over the same 7x28 area.
   */
  public static void toggleCursor() {
    if (!cursorVisible) {
      blinkSprite.drawFrame(graphics, 0, 121, 94, 0);
    } else {
      graphics.setColor(-16711631);
      graphics.fillRect(121, 94, 7, 28);
    } 
    cursorVisible = !cursorVisible;
  }

  
  /**
   * Returns the lowest-numbered free name, comparing without case. With GAME.1 and game.2 saved,
   * this gives GAME.3.
   */
  public String nextSaveName() {
    loadRecords(0);
    int number = 1;
    String prefix = quizMode ? "QUIZ." : "GAME.";
    while (true) {
      String candidate = String.valueOf(prefix).concat(String.valueOf(number));
      int found = -1;
      for (int i = 0; i < listSize; i++) {
        if (bytesToString(itemNames[i]).toLowerCase().compareTo(candidate.toLowerCase()) == 0) {
          found = i;
          break;
        } 
      } 
      if (found < 0)
        return candidate; 
      number++;
    } 
  }

  
  /**
   * Clears a 9x5 area, then draws rows 7, 5, 3 and 1 pixels wide to form a downward triangle.
   */
  private void drawArrowIcon() {
    graphics.setColor(0);
    graphics.fillRect(0, 121, 9, 5);
    graphics.setColor(16711680);
    graphics.drawLine(7, 122, 1, 122);
    graphics.drawLine(6, 123, 2, 123);
    graphics.drawLine(5, 124, 3, 124);
    graphics.drawLine(4, 125, 4, 125);
  }

    /**
     * Runs one frame. The inUpdate flag makes a nested call return at once, and every case leaves
     * through a break that reaches the reset at the end. Cases that fall through (75, 56, 53) rely
     * on the cases below them also checking screenState.
     */
    public void update() {
        if (inUpdate) {
            return;
        }
        inUpdate = true;
        // A queued key is handled once, at the start of the next frame; the flag is cleared first so
        // it cannot be handled twice.
        if (keyPending) {
            keyPending = false;
            handleKey(lastKey);
        }
        switch (screenState) {
            case 1:
                // Needs the null check because the splash frames are dropped once loading ends;
                // later frames must skip this drawing.
                if (pieces != null && pieces[0] != null) {
                    // Sixteen frames drawn 8 px apart, y = 0 to 120, fill the 128 px height.
                    for (int frame = 0; frame < 16; frame++) {
                        pieces[0].drawFrame(graphics, frame, 0, frame * 8, 0);
                    }
                }
                // Case 77 hands over with introStep at 200, so this runs runStage(201) and
                // runStage(202), one step per frame.
                if (introStep < 202) {
                    runStage(++introStep);
                } else if (blinkStep < 4) {
                    titleFont.selectImage(0);
                    titleFont.drawString(graphics, getString(153), 64, 105, 1);
                }
                blinkStep++;
                if (blinkStep > 8) {
                    blinkStep = 0;
                }
                // Runs only after both the load counter and the splashSkipped flag are done. The splash
                // is released before runStage(203). If autosaveLoaded, the game is not restarted; outside
                // versus mode the return state is set to 6.
                if (introStep >= 202 && splashSkipped) {
                    pieces[0] = null;
                    stopTrack();
                    runStage(++introStep);
                    gameStarted = true;
                    if (!autosaveLoaded) {
                        updateMenuMask();
                        setMenuState(0);
                        screenState = 2;
                        break;
                    }
                    if (quizMode) {
                        break;
                    }
                    resumeState = 6;
                }
                break;
            case 2:
                if (menuShown) {
                    drawMenu();
                    break;
                }
                // Outside demo mode, a player setting of 0 on a live, non-versus game opens the
                // dialog in state 4 instead of playing.
                if (!classicReplay) {
                    if (startInfoSetting == 0 && !startInfoShown && !quizMode) {
                        screenState = 4;
                    }
                    drawCommandLabels(10, 7);
                } else {
                    drawCommandLabels(10, 7);
                }
                blinkStep++;
                drawStatus();
                // The engine moves when it is its colour's turn, or for both sides in demo mode,
                // and never after gameEnded is set.
                if ((turnSide == playerSide || classicReplay) && !gameEnded) {
                    drawBoard();
                }
                if (menuRequested) {
                    updateMenuMask();
                    setMenuState(0);
                    screenState = 2;
                }
                if (!quickAdviceMode) {
                    // While the hint blinks it toggles every fifth iconBlinkTicks tick.
                    if (iconBlinking) {
                        if (iconBlinkTicks % 5 == 0) {
                            toggleCursor();
                        }
                        iconBlinkTicks++;
                    }
                    // Small white marker in the bottom-right corner, rows 5, 3 and 1 px wide,
                    // shown only when the move is not automatic.
                    graphics.setColor(16777215);
                    graphics.drawLine(126, 123, 122, 123);
                    graphics.drawLine(125, 124, 123, 124);
                    graphics.drawLine(124, 125, 124, 125);
                }
                // Adding 20 moves iconBlinkTicks out of the 41..49 window, and iconBlinkTicks no longer advances once
                // blinking stops, so this block runs once. Example: 45 becomes 65.
                if (iconBlinkTicks >= 41 && iconBlinkTicks < 50) {
                    iconBlinking = false;
                    cursorVisible = true;
                    toggleCursor();
                    iconBlinkTicks += 20;
                }
                break;
            case 3:
                drawLoadingScreen();
                if (introStep < 103) {
                    runStage(++introStep);
                }
                // Leaves for the intro only when loading has reached 103 and at least 5 s have
                // passed; the timer restarts for state 77.
                if (System.currentTimeMillis() - lastTickTime >= 5000 && introStep >= 103) {
                    screenState = 77;
                    lastTickTime = System.currentTimeMillis();
                }
                break;
            case 4:
                renderBoard();
                dimScreen();
                drawStartInfo();
                drawArrowIcon();
                break;
            case 6:
                renderBoard();
                // A pending hint note is shown through state 55, which comes back to 6. It is
                // cleared first, so the second pass goes on to start the turn.
                if (hintMessage != "") {
                    messageText = hintMessage;
                    hintMessage = "";
                    screenState = 55;
                    stateAfterMessage = 6;
                    lastTickTime = System.currentTimeMillis();
                    break;
                }
                // Each turn restarts the cursor blink and the idle time, as startTurn() does.
                lastFrame = frames;
                screenState = 2;
                idleStart = System.currentTimeMillis();
                break;
            case 7:
                {
                    // The game ends before the move is applied when checkGameOver() returns
                    // true and the picked move equals noMove.
                    if (checkGameOver() && sameMove(lastMoved, noMove)) {
                        finalPlayerSide = playerSide;
                        lastTickTime = System.currentTimeMillis();
                        screenState = 8;
                        gameEnded = true;
                        break;
                    }
                    // Automatic replies step the search one undo at a time, at most one every 500
                    // ms, until depth 6, then finish.
                    if (quickAdviceMode) {
                        if (adviceStep < 6) {
                            if (nowTime - adviceStartTime > 500L) {
                                blinkMove(lastMoved);
                            }
                            break;
                        }
                        endQuickAdvice();
                        if (menuRequested) {
                            updateMenuMask();
                            setMenuState(0);
                            screenState = 2;
                        }
                        break;
                    }
                    makeMove(lastMoved);
                    lastPlayedMove = lastMoved;
                    // Regenerates moves after the move is made, so gameResult and isInCheck()
                    // below describe the new position.
                    generateRootMoves(true);
                    // The move and capture sounds play only while the game goes on (gameResult 0)
                    // and there is no check; a check plays its own sound below instead.
                    int quietMove = gameResult == 0 && !isInCheck() ? 1 : 0;
                    // Codes 0 and 13 are not counted as captures; any other code must be 1 to 12
                    // to fit capturedPieceCounts.
                    if (lastMoved.capturedPiece != 13 && lastMoved.capturedPiece != 0) {
                        capturedPieceCounts[lastMoved.capturedPiece - 1]++;
                        if (quietMove != 0) {
                            playTrack(3);
                        }
                    } else if (quietMove != 0) {
                        playTrack(1);
                    }
                    playedMoveText = "".concat(String.valueOf(ChessHelper.toNotation(lastMoved)));
                    playedMoveText = "".concat(String.valueOf(ChessHelper.formatMove(playedMoveText, lastMoved)));
                    // The notation is stored by the colour that moved, so this must run before
                    // turnSide flips below.
                    if (turnSide == 0) {
                        whiteMoveText = playedMoveText;
                    } else {
                        blackMoveText = playedMoveText;
                    }
                    lastMoveText = playedMoveText;
                    // moveStack[i] holds move i, but its flag goes to gameHalfMoveClocks[i + 1] because
                    // moveCount is already incremented. Undo and redo depend on this offset.
                    moveStack[moveCount] = packMove(lastMoved);
                    moveCount++;
                    entryCount++;
                    ChessHelper.gameHalfMoveClocks[moveCount] = (byte) halfMoveClock;
                    // Runs before the turn flips, so the clock charged belongs to the side that
                    // just moved.
                    updateTimer();
                    turnSide = (byte) ((turnSide + 1) % 2);
                    countBookFromSquares();
                    // Checked again after the move, because the move itself may end the game.
                    if (checkGameOver()) {
                        finalPlayerSide = playerSide;
                        lastTickTime = System.currentTimeMillis();
                        screenState = 8;
                        gameEnded = true;
                        break;
                    }
                    if (isInCheck()) {
                        messageText = getString(85);
                        playTrack(4);
                        screenState = 11;
                        stateAfterMessage = 6;
                        lastTickTime = System.currentTimeMillis();
                    } else if (!menuShown) {
                        screenState = 6;
                    } else {
                        screenState = 2;
                    }
                    engineMovePending = false;
                    break;
                }
            case 8:
                // The final position stays on screen for 1.5 s, then the result shows for 4 s in
                // state 44 before returning to 6.
                if (System.currentTimeMillis() - lastTickTime < 1500) {
                    renderBoard();
                    break;
                }
                smallFont.measureText(messageText);
                showMessage(messageText);
                screenState = 44;
                lastTickTime = System.currentTimeMillis();
                break;
            case 9:
                drawPromotionChoice();
                break;
            case 10:
                graphics.setColor(-12298608);
                graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
                drawLogo();
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(73), 20, 3, 0);
                titleFont.drawString(graphics, getString(75), 64, 24, 1);
                titleFont.drawString(graphics, getString(74), 64, 68, 1);
                smallFont.selectImage(0);
                // Two rows of six: pieceIndex >> 1 picks the column, 20 px apart; pieceIndex & 1
                // picks the row, 45 px apart. Example: index 5 is drawn at x 46, y 93, with its
                // "Nx" label at x 48, y 80. The label shows only for counts above 1.
                for (int pieceIndex = 0; pieceIndex < 12; pieceIndex++) {
                    if (capturedPieceCounts[pieceIndex] > 0) {
                        if (capturedPieceCounts[pieceIndex] > 1) {
                            smallFont.drawString(graphics, String.valueOf(capturedPieceCounts[pieceIndex]).concat("x"), 8 + 20 * (pieceIndex >> 1),
                                    35 + (pieceIndex & 1) * 45, 0);
                        }
                        drawPiece(pieceIndex + 1, 6 + 20 * (pieceIndex >> 1), 48 + (pieceIndex & 1) * 45);
                    }
                }
                drawCommandLabels(-1, 3);
                break;
            case 11:
                // Timed message: board only for the first 600 ms, message from 600 to 2500 ms,
                // then stateAfterMessage. An abort raised meanwhile restarts the game instead.
                if (System.currentTimeMillis() - lastTickTime > 600 && System.currentTimeMillis() - lastTickTime <= 2500) {
                    showMessage(messageText);
                    break;
                }
                if (System.currentTimeMillis() - lastTickTime > 2500) {
                    screenState = stateAfterMessage;
                    if (menuRequested) {
                        updateMenuMask();
                        setMenuState(0);
                        screenState = 2;
                    }
                    break;
                }
                renderBoard();
                break;
            case 12:
            case 13:
                // State 13 shows the result when checkGameOver() returns true; otherwise both
                // states show a timed note and go back to 6.
                if (screenState == 13 && checkGameOver()) {
                    showResult();
                    break;
                }
                messageText = getString(67);
                if (screenState == 12) {
                    messageText = getString(66);
                }
                screenState = 11;
                stateAfterMessage = 6;
                lastTickTime = System.currentTimeMillis();
                break;
            case 14:
                // First frame shows the message and starts a 2 s wait. After the wait, an empty
                // list restarts the game; otherwise the list opens at its first page.
                if (messagePending) {
                    dimScreen();
                    messageStartTime = System.currentTimeMillis();
                    messageText = getString(68);
                    showMessage(getString(68));
                    messagePending = false;
                    break;
                }
                if (System.currentTimeMillis() - messageStartTime > 2000) {
                    loadRecords(3);
                    if (listSize <= 0) {
                        listFocusItem = 1;
                        screenState = 2;
                        updateMenuMask();
                        setMenuState(0);
                        break;
                    }
                    menuSide = 0;
                    focusedItem = 1;
                    listTop = 0;
                    listCursorRow = 0;
                    screenState = 22;
                }
                break;
            case 15:
                graphics.setColor(-12298608);
                graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
                drawLogo();
                titleFont.selectImage(0);
                if (showingClassicGames) {
                    titleFont.drawString(graphics, getString(56), 64, 3, 1);
                } else {
                    titleFont.drawString(graphics, getString(65), 64, 3, 1);
                }
                if (!showingClassicGames) {
                    drawListPanel(17, 33, 92, 43, 39, 69, true);
                } else {
                    drawListPanel(8, 33, 110, 43, 39, 69, true);
                }
                drawCommandLabels(2, 3);
                break;
            // Falls through to the shared message after drawing the board underneath it.
            case 75:
                renderBoard();
            case 16:
            case 17:
            case 21:
            case 72:
                // The message is painted for one frame, then each entry state moves to its loading
                // state. The load in the next frame therefore runs with the message already on
                // screen.
                showMessage(getString(152));
                switch (screenState) {
                    case 16:
                        screenState = 70;
                        break;
                    case 17:
                        screenState = 74;
                        break;
                    case 21:
                        screenState = 73;
                        break;
                    case 72:
                        screenState = 71;
                        break;
                    case 75:
                        screenState = 76;
                        break;
                    default:
                        break;
                }
                break;
            case 18:
            case 20:
                graphics.setColor(-12298608);
                graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
                drawLogo();
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(60), 64, 3, 1);
                if (focusedItem == 1) {
                    drawListPanel(17, 33, 92, 12, 44, 44, true);
                } else {
                    drawListPanel(17, 33, 92, 12, 33, 33, false);
                }
                // While editing, editingName keeps frames coming so the cursor blinks. The cursor
                // shows on one frame in five, and the counter wraps after 1000.
                if (editingName) {
                    smallFont.selectImage(1);
                    smallFont.drawString(graphics, inputText, 22, 35, 0);
                    // Blinking text cursor
                    if (blinkCounter % 5 == 0) {
                        graphics.setColor(-22016);
                        // inputTextWidth()'s return value is used as the cursor's x offset from the
                        // text start.
                        graphics.fillRect(22 + inputTextWidth(), 36, 2, 7);
                    }
                    redrawPending = true;
                    if (blinkCounter > 1000) {
                        blinkCounter = 0;
                    } else {
                        blinkCounter++;
                    }
                } else {
                    smallFont.selectImage(0);
                    smallFont.drawString(graphics, inputText, 22, 35, 0);
                }
                if (listSize > 0) {
                    drawText(getString(62), 64, 46, 1, focusedItem == 2 ? 3 : 1);
                    drawListPanel(17, 56, 92, 44, 63, 93, true);
                }
                // Soft keys: -1 hides the left key while editing an empty name; 8 is used when not
                // editing with the name field selected or empty; 9 appears only while editing with
                // text.
                if (screenState == 18) {
                    int cmdLeft;
                    if (focusedItem == 1 && !editingName) {
                        cmdLeft = 8;
                    } else {
                        cmdLeft = 2;
                    }
                    int cmdRight;
                    if (editingName && inputLength > 0) {
                        cmdRight = 9;
                    } else {
                        cmdRight = 3;
                    }
                    if (inputLength == 0) {
                        if (editingName) {
                            cmdLeft = -1;
                        } else {
                            cmdLeft = 8;
                        }
                    }
                    drawCommandLabels(cmdLeft, cmdRight);
                    break;
                }
                // State 20 dims the screen and opens the confirmation in 19, keeping the current
                // choice in savedFocusedItem and preselecting option 1.
                dimScreen();
                screenState = 19;
                savedFocusedItem = focusedItem;
                focusedItem = 1;
                break;
            case 19:
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 50, WINDOW_WIDTH, 30);
                graphics.setColor(-22016);
                graphics.drawLine(0, 50, WINDOW_WIDTH, 50);
                graphics.drawLine(0, 80, WINDOW_WIDTH, 80);
                drawText(getString(72), 64, 55, 1, focusedItem == 0 ? 3 : 1);
                drawText(getString(71), 64, 67, 1, focusedItem == 1 ? 3 : 1);
                drawArrowIcon();
                break;
            case 22:
            case 24:
                graphics.setColor(-12298608);
                graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
                drawLogo();
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(69), 64, 3, 1);
                drawListPanel(17, 33, 92, 43, 39, 69, true);
                if (screenState == 22) {
                    drawCommandLabels(2, 3);
                    break;
                }
                dimScreen();
                focusedItem = 1;
                screenState = 23;
                break;
            case 23:
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 50, WINDOW_WIDTH, 30);
                graphics.setColor(-22016);
                graphics.drawLine(0, 50, WINDOW_WIDTH, 50);
                graphics.drawLine(0, 80, WINDOW_WIDTH, 80);
                drawText(getString(70), 64, 55, 1, focusedItem == 0 ? 3 : 1);
                drawText(getString(71), 64, 67, 1, focusedItem == 1 ? 3 : 1);
                drawArrowIcon();
                break;
            // For 8 s this falls into case 25 while still in state 56, so it draws the score panel
            // (the lower branch); after that, state 25 draws the progress screen.
            case 56:
                if (System.currentTimeMillis() - lastTickTime > 8000) {
                    screenState = 25;
                }
            case 25:
                {
                    // questionFrames rises once per frame and stops at 3.
                    if (questionFrames < 3) {
                        questionFrames++;
                    }
                    renderBoard();
                    dimScreen();
                    backdropPending = false;
                    graphics.setColor(2, 79, 253);
                    if (screenState == 25) {
                        graphics.fillRect(0, 25, WINDOW_WIDTH, 80);
                        graphics.setColor(-22016);
                        graphics.drawLine(0, 25, WINDOW_WIDTH, 25);
                        graphics.drawLine(0, 105, WINDOW_WIDTH, 105);
                        // The message holds "title%body"
                        int split = messageText.indexOf(37);
                        String progress = String.valueOf(new StringBuffer(String.valueOf(getString(76)))
                                .append(quizRound).append("/").append(10));
                        String title = messageText.substring(0, split);
                        smallFont.selectImage(3);
                        smallFont.drawString(graphics, progress, 64, 30, 1);
                        titleFont.selectImage(0);
                        titleFont.drawString(graphics, title, 64, 40, 1);
                        ChessHelper.drawLines(messageText.substring(split + 1), 64, 55, 8, 1);
                        drawText(getString(questionReshown ? 160 : 77), 64, 92, 1, 3);
                        drawArrowIcon();
                        break;
                    }
                    graphics.fillRect(0, 25, WINDOW_WIDTH, 61);
                    graphics.setColor(-22016);
                    graphics.drawLine(0, 25, WINDOW_WIDTH, 25);
                    graphics.drawLine(0, 86, WINDOW_WIDTH, 86);
                    // The text holds "title%score label%body"
                    String panelText = getString(141);
                    int first = panelText.indexOf(37);
                    String topic = panelText.substring(0, first);
                    smallFont.selectImage(3);
                    titleFont.selectImage(0);
                    titleFont.drawString(graphics, topic, 64, 30, 1);
                    int second = panelText.indexOf(37, first + 1);
                    smallFont.drawString(graphics,
                            String.valueOf(panelText.substring(first + 1, second))
                            .concat(String.valueOf(quizRecord)), 64, 76, 1);
                    ChessHelper.drawLines(panelText.substring(second + 1), 64, 42, 8, 1);
                    break;
                }
            case 26:
            case 32:
                // The dimmed board is drawn once, on the first frame; later frames only redraw the
                // panel over it.
                if (backdropPending) {
                    renderBoard();
                    dimScreen();
                    backdropPending = false;
                }
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 30, WINDOW_WIDTH, 55);
                graphics.setColor(-22016);
                graphics.drawLine(0, 30, WINDOW_WIDTH, 30);
                graphics.drawLine(0, 85, WINDOW_WIDTH, 85);
                titleFont.selectImage(0);
                if (screenState == 26) {
                    titleFont.drawString(graphics, getString(78), 64, 35, 1);
                } else {
                    titleFont.drawString(graphics, getString(123), 64, 35, 1);
                }
                smallFont.selectImage(3);
                smallFont.drawString(graphics, getString(79), 33, 47, 0);
                smallFont.drawString(graphics, getString(80), 33, 55, 0);
                smallFont.drawString(graphics, getString(112), 33, 63, 0);
                smallFont.drawString(graphics, "".concat(String.valueOf(questionScore)), 83, 47, 0);
                smallFont.drawString(graphics, "".concat(String.valueOf(quizTotal)), 83, 55, 0);
                smallFont.drawString(graphics, "".concat(String.valueOf(quizRecord)), 83, 63, 0);
                // Label 160 replaces 81 once quizRound reaches 10; state 25 makes the same switch
                // on overflow.
                drawText(getString(quizRound == 10 ? 160 : 81), 64, 74, 1, 3);
                drawArrowIcon();
                break;
            case 27:
                if (backdropPending) {
                    renderBoard();
                    dimScreen();
                    backdropPending = false;
                }
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 40, WINDOW_WIDTH, 42);
                graphics.setColor(-22016);
                graphics.drawLine(0, 40, WINDOW_WIDTH, 40);
                graphics.drawLine(0, 82, WINDOW_WIDTH, 82);
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(82), 64, 45, 1);
                drawText(getString(83), 64, 60, 1, focusedItem == 0 ? 3 : 1);
                drawText(getString(84), 64, 70, 1, focusedItem == 1 ? 3 : 1);
                drawArrowIcon();
                break;
            case 28:
                // Same stepping as the automatic reply in state 7, but paced at 1.5 s; at depth 6
                // the result panel opens.
                if (adviceStep < 6) {
                    if (nowTime - adviceStartTime > 1500L) {
                        blinkMove(pendingMove);
                    }
                    break;
                }
                screenState = 32;
                backdropPending = true;
                questionScore = 0L;
                break;
            case 29:
            case 30:
                if (backdropPending) {
                    renderBoard();
                    dimScreen();
                    backdropPending = false;
                }
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 35, WINDOW_WIDTH, 50);
                graphics.setColor(-22016);
                graphics.drawLine(0, 35, WINDOW_WIDTH, 35);
                graphics.drawLine(0, 85, WINDOW_WIDTH, 85);
                titleFont.selectImage(0);
                if (screenState == 29) {
                    titleFont.drawString(graphics, getString(113), 64, 38, 1);
                    smallFont.selectImage(3);
                    smallFont.drawString(graphics, getString(114), 33, 53, 0);
                    smallFont.drawString(graphics, getString(115), 33, 60, 0);
                } else {
                    titleFont.drawString(graphics, getString(116), 64, 38, 1);
                    smallFont.selectImage(3);
                    smallFont.drawString(graphics, getString(117), 33, 53, 0);
                    smallFont.drawString(graphics, getString(118), 33, 60, 0);
                }
                smallFont.drawString(graphics, "".concat(String.valueOf(quizTotal)), 83, 53, 0);
                smallFont.drawString(graphics, "".concat(String.valueOf(quizRecord)), 83, 60, 0);
                drawText(getString(119), 64, 72, 1, 3);
                drawArrowIcon();
                break;
            case 31:
                drawAboutPage(125);
                break;
            case 40:
                drawHelpPage(129);
                break;
            case 41:
                drawSplash();
                break;
            case 42:
                renderBoard();
                dimScreen();
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 50, WINDOW_WIDTH, 27);
                graphics.setColor(-22016);
                graphics.drawLine(0, 50, WINDOW_WIDTH, 50);
                graphics.drawLine(0, 77, WINDOW_WIDTH, 77);
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(120), 64, 53, 1);
                drawText(getString(154), 64, 66, 1, 3);
                drawArrowIcon();
                break;
            case 44:
                if (System.currentTimeMillis() - lastTickTime > 4000) {
                    screenState = 6;
                }
                break;
            case 53:
                // Waits 1 s, then falls through to draw page state 52.
                if (System.currentTimeMillis() - lastTickTime < 1000) {
                    break;
                }
                screenState = 52;
            case 50:
            case 51:
            case 52:
                {
                    int lineY = 20;
                    int lineStep = 12;
                    graphics.setColor(-12298608);
                    graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
                    drawLogo();
                    String title = getString(56);
                    titleFont.selectImage(0);
                    titleFont.drawString(graphics, title, 64, 3, 1);
                    if (screenState != 50) {
                        String text = null;
                        if (screenState == 51) {
                            text = bytesToString(introText);
                        } else {
                            for (int entry = 0; entry < noteCount; entry++) {
                                // When several ids match, the last one wins.
                                if (notePlies[entry] + 1 == hashHistoryCount) {
                                    text = bytesToString(noteTexts[entry]);
                                }
                            }
                        }
                        // With no text nothing more is drawn, not even the soft keys.
                        if (text == null) {
                            break;
                        }
                        int part = 0;
                        int start = 0;
                        System.out.println("s = ".concat(String.valueOf(text)));
                        // Pages are separated by '$'
                        String page;
                        // Picks part textPage of the '$'-separated text, or the last part if
                        // textPage runs past the end. Example: "a$b$c" gives "b" for 1 and "c"
                        // for 5.
                        while (true) {
                            int separator = text.indexOf(36, start);
                            if (separator == -1) {
                                page = text.substring(start);
                                break;
                            }
                            if (part == textPage) {
                                page = text.substring(start, separator);
                                break;
                            }
                            part++;
                            start = separator + 1;
                        }
                        smallFont.selectImage(1);
                        ChessHelper.drawLines(page, 3, 20, 9, 0);
                    } else {
                        smallFont.selectImage(1);
                        String name = bytesToString(stageData);
                        // Empty fields are skipped and rows move up 12 px from y 20, so no blank
                        // rows are left.
                        if (name != null && name.length() > 0) {
                            smallFont.drawString(graphics, String.valueOf(getString(132)).concat(":"), 5, lineY, 0);
                            smallFont.drawString(graphics, name, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String vendor = bytesToString(authorBytes);
                        if (vendor != null && vendor.length() > 0) {
                            smallFont.drawString(graphics, String.valueOf(getString(133)).concat(":"), 5, lineY, 0);
                            smallFont.drawString(graphics, vendor, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String version = bytesToString(stageDataThree);
                        if (version != null && version.length() > 0) {
                            smallFont.drawString(graphics, String.valueOf(getString(134)).concat(":"), 5, lineY, 0);
                            smallFont.drawString(graphics, version, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String contact = bytesToString(descBytes);
                        if (contact != null && contact.length() > 0) {
                            smallFont.drawString(graphics, String.valueOf(getString(135)).concat(":"), 5, lineY, 0);
                            smallFont.drawString(graphics, bytesToString(descBytes), 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String entryTitle = bytesToString(blockOne[classicIndex]);
                        if (entryTitle != null && entryTitle.length() > 0) {
                            smallFont.drawString(graphics, String.valueOf(getString(136)).concat(":"), 5, lineY, 0);
                            smallFont.drawString(graphics, entryTitle, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String entryAuthor = bytesToString(blockTwo[classicIndex]);
                        if (entryAuthor != null && entryAuthor.length() > 0) {
                            smallFont.drawString(graphics, String.valueOf(getString(137)).concat(":"), 5, lineY, 0);
                            smallFont.drawString(graphics, entryAuthor, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String entryDate = bytesToString(blockThree[classicIndex]);
                        if (entryDate != null && entryDate.length() > 0) {
                            smallFont.drawString(graphics, String.valueOf(getString(138)).concat(":"), 5, lineY, 0);
                            smallFont.drawString(graphics, entryDate, 35, lineY, 0);
                        }
                    }
                    // Paging keys appear on help pages, except on page 0 of state 52; the about
                    // screen in 50 always gets keys 3 and 4.
                    if (screenState != 50 && textPage >= 0 && (screenState != 52 || textPage != 0)) {
                        drawCommandLabels(5, 4);
                        break;
                    }
                    drawCommandLabels(3, 4);
                    break;
                }
            case 54:
                {
                    showMoveComment();
                    // showMoveComment() may switch to 53; any other result returns to the game.
                    if (screenState != 53) {
                        screenState = 6;
                    }
                    break;
                }
            case 55:
                if (System.currentTimeMillis() - lastTickTime > 600 && System.currentTimeMillis() - lastTickTime <= 3000) {
                    showMessage(messageText);
                    break;
                }
                if (System.currentTimeMillis() - lastTickTime > 3000) {
                    screenState = stateAfterMessage;
                    break;
                }
                renderBoard();
                break;
            case 66:
                {
                    steppingMoves = true;
                    // With four or more moves left the progress message shows. A set messageFramePending
                    // uses up one frame that shows only the message.
                    if (moveCount >= 4) {
                        showMessage(getString(120));
                        if (messageFramePending) {
                            messageFramePending = false;
                            break;
                        }
                    }
                    // Take back at most ten moves per frame
                    int steps = 0;
                    undoingBatch = true;
                    // Stops above 1 so the last step is taken below, once, followed by a single
                    // status refresh and redraw. Example: 25 moves take frames to 15, 5, then 1,
                    // and the final step.
                    for (; moveCount > 1 && steps < 10; steps++) {
                        undoMove();
                    }
                    undoingBatch = false;
                    if (moveCount == 1) {
                        screenState = resumeState;
                        undoMove();
                        drawStatus();
                        renderBoard();
                        steppingMoves = false;
                        break;
                    }
                    if (moveCount == 0) {
                        screenState = resumeState;
                        undoMove();
                        steppingMoves = false;
                        break;
                    }
                    screenState = 66;
                    break;
                }
            case 67:
                {
                    steppingMoves = true;
                    // Same batching as undo, bounded by entryCount. While a game is loading, the
                    // loading message shows and the final redraw is skipped, because state 69
                    // draws.
                    if (entryCount - moveCount >= 4) {
                        if (loadingGame) {
                            showMessage(getString(152));
                        } else {
                            showMessage(getString(120));
                        }
                        if (messageFramePending) {
                            messageFramePending = false;
                            break;
                        }
                    }
                    // Replay at most ten moves per frame
                    int steps = 0;
                    batchReplay = true;
                    for (; moveCount < entryCount - 1 && steps < 10; steps++) {
                        redoMove();
                    }
                    batchReplay = false;
                    if (moveCount == entryCount - 1) {
                        screenState = resumeState;
                        redoMove();
                        if (!loadingGame) {
                            renderBoard();
                        }
                        steppingMoves = false;
                        break;
                    }
                    if (moveCount == entryCount) {
                        screenState = resumeState;
                        redoMove();
                        steppingMoves = false;
                        break;
                    }
                    screenState = 67;
                    break;
                }
            case 68:
                // The board is drawn one frame before requestRedoAll(), which replays moves through
                // state 67 with loadingGame set. State 69 then restores the board and clears the
                // flag.
                renderBoard();
                screenState = 69;
                loadingGame = true;
                requestRedoAll();
                break;
            case 69:
                restoreClock();
                loadingGame = false;
                renderBoard();
                screenState = 13;
                break;
            case 70:
                if (showingClassicGames) {
                    loadClassicList();
                } else {
                    loadRecords(0);
                }
                focusedItem = 1;
                listTop = 0;
                listCursorRow = 0;
                listFocusItem = 1;
                screenState = 15;
                break;
            case 71:
                loadClassicGame(listTop + listCursorRow);
                screenState = 50;
                break;
            case 73:
                loadRecords(3);
                menuSide = 0;
                focusedItem = 1;
                listTop = 0;
                listCursorRow = 0;
                listFocusItem = 1;
                screenState = 22;
                break;
            case 74:
                // charBuffer must hold the name plus the '\0' terminator.
                inputText = nextSaveName();
                for (int pos = 0; pos < inputText.length(); pos++) {
                    charBuffer[pos] = inputText.charAt(pos);
                }
                charBuffer[inputText.length()] = '\0';
                inputLength = inputText.length();
                loadRecords(quizMode ? 2 : 1);
                menuSide = 0;
                // With ten or more entries the list is treated as full: a note shows for 3 s via
                // state 156, then the name screen opens with the input cleared and the second item
                // selected.
                if (listSize < 10) {
                    focusedItem = 1;
                    screenState = 18;
                } else {
                    focusedItem = 2;
                    messageText = getString(151);
                    screenState = 156;
                    stateAfterMessage = 18;
                    lastTickTime = System.currentTimeMillis();
                    inputText = "";
                }
                listTop = 0;
                listCursorRow = 0;
                listFocusItem = 2;
                break;
            case 76:
                // Stays in 76, calling loadQuiz() each frame, until loadCount is 1. Then the 8 s
                // summary in state 56 starts.
                loadQuiz(nextQuizId);
                if (loadCount == 1) {
                    screenState = 56;
                    lastTickTime = System.currentTimeMillis();
                }
                keyPending = false;
                questionFrames = 0;
                break;
            case 77:
                if (introStep < 105) {
                    runStage(++introStep);
                }
                // Needs both load steps up to 105 and 4 s since state 3 set lastTickTime. Setting
                // introStep to 200 makes the splash continue at step 201.
                if (System.currentTimeMillis() - lastTickTime >= 4000 && introStep >= 105) {
                    releaseSprites();
                    screenState = 1;
                    playTrack(8);
                    lastTickTime = System.currentTimeMillis();
                    introStep = 200;
                    break;
                }
                drawSprite(graphics, spriteSlot);
                break;
            case 80:
                // First frame paints the message; the save runs on the next frame and re-arms the
                // flag.
                if (messagePending) {
                    messagePending = false;
                    showMessage(getString(120));
                    break;
                }
                messagePending = true;
                saveRecord(pendingSaveAddNew, pendingSaveRecordId, pendingSaveName);
                screenState = 12;
                break;
            case 156:
                // Shows the note for 3 s, then continues to stateAfterMessage.
                if (System.currentTimeMillis() - lastTickTime <= 3000) {
                    showMessage(messageText);
                    break;
                }
                screenState = stateAfterMessage;
                break;
            default:
                break;
        }
        inUpdate = false;
    }

    // drops the oldest 20 entries of the move history
    private void trimHistory() {
        disableBook(20);
        // The clock values are snapshotted at the moment of the cut, next to the trimmed history.
        blackTimeBase = blackTime;
        whiteTimeBase = whiteTime;
        // Each array must hold at least 320 entries. This runs only once moveCount reaches 300, so
        // indices 20..319 are copied down to 0..299.
        System.arraycopy(moveStack, 20, moveStack, 0, 300);
        System.arraycopy(moveTimes, 20, moveTimes, 0, 300);
        System.arraycopy(ChessHelper.hashHistory, 20, ChessHelper.hashHistory, 0, 300);
        System.arraycopy(ChessHelper.gameHalfMoveClocks, 20, ChessHelper.gameHalfMoveClocks, 0, 300);
        // The counters shift by the same 20 as the arrays, so every index still points at the same
        // move. droppedMoves keeps the running total that was cut off.
        entryCount -= 20;
        moveCount -= 20;
        hashHistoryCount -= 20;
        droppedMoves += 20;
    }

    /**
     * The opening book's lines are matched from the first move of the game, which a trimmed
     * history no longer holds, so the book is switched off.
     */
    private static void disableBook(int dropped) {
        inBook = false;
    }

    public void advanceTurn() {
        if (!gameEnded && !inKeyHandler && !inUpdate && screenState == 2 && (gameMode != 1 || quickAdviceMode)) {
            if (!classicReplay && !quizMode && !menuShown && !engineMovePending && (entryCount == moveCount || quickAdviceMode)) {
                if (turnSide != playerSide && gameResult == 0) {
                    ply = 0;
                    int savedSkillLevel = skillLevel;
                    if (quickAdviceMode) {
                        // Remote games search at level 1 or 2 only, so the level-0 branch below
                        // runs only for local games. The caller's level is restored after the
                        // search.
                        skillLevel = skillLevel > 1 ? 2 : 1;
                    }
                    if (skillLevel == 0) {
                        engineBusy = true;
                        chooseNextMove();
                        engineBusy = false;
                        lastMoved.copyFrom(chosenMove);
                        // State 8 after chooseNextMove means the game ended during the engine turn,
                        // so no move animation starts.
                        if (screenState == 8) {
                            return;
                        }
                    } else {
                        engineBusy = true;
                        frameInterval = 100L;
                        // Fewer spins per frame poll while searching, so pollDuringSearch() repaints more
                        // often during the search.
                        spinsPerPoll = 50L;
                        // In remote games the opening move is cleared on the first reply, so the
                        // search chooses that move itself.
                        if (inBook && quickAdviceMode && entryCount == 1) {
                            bookMove = null;
                        }
                        lastMoved.copyFrom(findBestMove());
                        engineBusy = false;
                        if (quickAdviceMode) {
                            adviceStartTime = nowTime;
                            gameResult = 0;
                            adviceStep = 0;
                            skillLevel = savedSkillLevel;
                        }
                        // A stop requested during the search discards the result before any move
                        // animation or state change.
                        if (stopRequested) {
                            return;
                        }
                    }
                    searchAborted = false;
                    engineMovePending = true;
                    screenState = 7;
                    drawStatus();
                    idleStart = System.currentTimeMillis();
                }
            }
        }
    }

    public static void pollDuringSearch() {
        if (!pacingEnabled) {
            return;
        }
        boolean again = true;
        while (again) {
            again = false;
            // While a menu or one of states 10-24, 31 or 40 is up, this repaints about every 50 ms
            // by spinning on the clock, not sleeping. Repaints are skipped while a key is being
            // handled.
            while ((menuShown || screenState == 31 || screenState == 40 || screenState >= 10 && screenState <= 24) && !stopRequested) {
                Thread.yield();
                long start = System.currentTimeMillis();
                if (!suspended && !inKeyHandler) {
                    instance.repaint();
                    instance.serviceRepaints();
                }
                while (System.currentTimeMillis() - start < 50) {
                    Thread.yield();
                }
            }
            if (!stopRequested) {
                // until enough spins have passed, this call ends here
                if (spinCount < spinsPerPoll) {
                    spinCount += 1L;
                    continue;
                }
                // The first call only records the time, so the first frame is painted one full
                // frameInterval later.
                if (lastRepaint == 0) {
                    lastRepaint = System.currentTimeMillis();
                    spinCount = 0L;
                } else {
                    nowTime = System.currentTimeMillis();
                    spinCount = 0L;
                    // A repaint happens only when more than frameInterval has passed since the
                    // last one. During a key press it runs only in state 42.
                    if (nowTime - lastRepaint > frameInterval) {
                        frames += 1L;
                        Thread.yield();
                        if (!inKeyHandler || screenState == 42) {
                            instance.repaint();
                            instance.serviceRepaints();
                        }
                        lastRepaint = nowTime;
                    }
                }
                // The loop repeats only while showingClassicGames is set and no stop has been requested.
                again = !stopRequested && showingClassicGames;
            }
        }
        // stringTable is loaded on the first call that ends without a stop request.
        if (!stopRequested && stringTable == null) {
            loadDataFile();
        }
    }

    // the board array is 12 squares wide with a 2-square border
    public static int getRankIndex(int square) {
        // Worked example: square 26 gives rank 1, file 1, and square 33 gives rank 1, file 8.
        // Border squares give values outside 1..8.
        return (square - 26) / 12 + 1;
    }

    public static int getFileIndex(int square) {
        return (square - 26) % 12 + 1;
    }

    /**
     * square is 0..63 with row 0 at the top. from is 1-based: 0 means no source square, and -1
     * draws the square as empty (code 13). mode 1 draws the cursor, mode 2 an outline in the
     * colour of the side to move.
     */
    public void drawSquare(int square, int from, int mode) {
        int fromIndex = 0;
        if (square < 0) {
            return;
        }
        int row = square >> 3;
        int col = square % 8;
        // Row 0 maps to index 110..117, which is rank 8, and row 7 maps to 26..33, which is rank
        // 1. As a result fileCol and rankRow below equal col and row.
        int index = 120 - (row + 1) * 12 + 2 + col;
        if (from > 0) {
            from--;
            fromIndex = 120 - ((from >> 3) + 1) * 12 + 2 + from % 8;
        } else if (from == -1) {
            fromIndex = -1;
        }
        boolean marked = false;
        // The highlight is worked out before the border check below, using the same index.
        if (highlightMode == 2 && displayBoard[index] != 13 && !quizMode) {
            marked = isThreatened(index);
        } else if (highlightMode == 1 && selectedCursorPos >= 0 && !quizMode) {
            marked = isLegalTarget(cursorToSquare(selectedCursorPos), index);
        }
        if (displayBoard[index] == 0) {
            return;
        }
        int fileCol = getFileIndex(index) - 1;
        int rankRow = 7 - (getRankIndex(index) - 1);
        byte piece = displayBoard[index];
        if (fromIndex > 0) {
            piece = displayBoard[fromIndex];
        } else if (fromIndex == -1) {
            piece = 13;
        }
        graphics.setColor((fileCol + rankRow) % 2 == 0 ? -52 : -10066279);
        if (flipSetting == 0) {
            graphics.fillRect(8 + 14 * fileCol, 8 + 14 * rankRow, 14, 14);
        } else {
            graphics.fillRect(8 + 14 * (7 - fileCol), 8 + 14 * (7 - rankRow), 14, 14);
        }
        if (marked) {
            if (flipSetting == 0) {
                drawMarker(8 + fileCol * 14, 8 + rankRow * 14);
            } else {
                drawMarker(8 + (7 - fileCol) * 14, 8 + (7 - rankRow) * 14);
            }
        }
        boolean showCursor = false;
        // after 10 seconds without input and no selection the cursor stops blinking
        boolean active = !(System.currentTimeMillis() - idleStart > 10000 && selectedCursorPos == -1);
        // The blink state flips once every three frames. When the player is idle, blinking is
        // forced off.
        if (frames - lastFrame > 2) {
            lastFrame = frames;
            if (active) {
                blink = !blink;
            } else {
                blink = false;
            }
        }
        if (mode == 1) {
            // With no selection, the cursor sprite is drawn after the piece. Once a square is
            // selected, a filled box is drawn under the piece instead.
            if (selectedCursorPos == -1 && active) {
                showCursor = true;
            } else {
                graphics.setColor(2729761);
                if (active) {
                    if (flipSetting == 0) {
                        graphics.fillRect(8 + col * 14, 8 + row * 14, 13, 13);
                    } else {
                        graphics.fillRect(8 + (7 - col) * 14, 8 + (7 - row) * 14, 13, 13);
                    }
                }
                graphics.setColor(0);
                if (active) {
                    if (flipSetting == 0) {
                        graphics.drawRect(8 + col * 14, 8 + row * 14, 13, 13);
                    } else {
                        graphics.drawRect(8 + (7 - col) * 14, 8 + (7 - row) * 14, 13, 13);
                    }
                }
            }
        } else if (mode == 2) {
            graphics.setColor(turnSide == 0 ? -65536 : -16776961);
            if (flipSetting == 0) {
                graphics.drawRect(8 + col * 14, 8 + row * 14, 13, 13);
            } else {
                graphics.drawRect(8 + (7 - col) * 14, 8 + (7 - row) * 14, 13, 13);
            }
        }
        if (flipSetting == 0) {
            drawPiece(piece, 8 + fileCol * 14, 8 + rankRow * 14);
        } else {
            drawPiece(piece, 8 + (7 - fileCol) * 14, 8 + (7 - rankRow) * 14);
        }
        if (showCursor) {
            if (flipSetting == 0) {
                cursorSprite.drawFrame(graphics, 0, 8 + col * 14, 8 + row * 14, 0);
            } else {
                cursorSprite.drawFrame(graphics, 0, 8 + (7 - col) * 14, 8 + (7 - row) * 14, 0);
            }
        }
    }

    public void drawPiece(int piece, int x, int y) {
        if (piece == 13) {
            return;
        }
        // Odd piece codes use palette 0 and even codes palette 1. The switch below then folds each
        // pair onto one sprite frame.
        pieces[2].selectImage((piece & 1) == 1 ? 0 : 1);
        // map piece codes of both colours to the sprite frame
        switch (piece) {
            case 1:
            case 2:
                piece = 0;
                break;
            case 3:
            case 4:
                piece = 3;
                break;
            case 5:
            case 6:
                piece = 5;
                break;
            case 7:
            case 8:
                piece = 1;
                break;
            case 9:
            case 10:
                piece = 4;
                break;
            case 11:
            case 12:
                piece = 2;
                break;
            default:
                break;
        }
        pieces[2].drawFrame(graphics, piece, x, y, 0);
    }

    public void drawMarker(int x, int y) {
        pieces[3].selectImage(highlightMode == 1 ? 0 : 1);
        pieces[3].drawFrame(graphics, 0, x, y, 0);
    }

    private void renderBoard() {
        graphics.setColor(-16711631);
        graphics.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        if (coordinateSetting == 0) {
            smallFont.selectImage(2);
            smallFont.drawString(graphics, getString(24), 7, flipSetting == 0 ? 0 : 119, 0);
            smallFont.selectImage(1);
            smallFont.drawString(graphics, getString(23), 7, flipSetting == 0 ? 119 : 0, 0);
        } else {
            smallFont.selectImage(1);
            // The label string must be at least 16 characters long. Each pass draws one file label
            // along the bottom and one rank label down the left, because i advances twice per
            // iteration.
            String labels = getString(122);
            // the label string alternates file and rank characters
            for (int i = 0; i < 16; i++) {
                smallFont.drawString(graphics, "".concat(String.valueOf(labels.charAt(i))),
                        flipSetting == 0 ? 12 + 7 * i : 12 + 7 * (14 - i), 120, 0);
                i++;
                smallFont.drawString(graphics, "".concat(String.valueOf(labels.charAt(i))), 1,
                        flipSetting == 1 ? 117 - 7 * i : 5 + 7 * i, 0);
            }
        }
        // The flag is cleared before the status refresh, so a redraw request raised there
        // survives.
        overlayShown = false;
        drawStatus();
        int file = 0;
        int x = 8;
        while (file < 8) {
            int rank = 0;
            int y = 8;
            while (rank < 8) {
                graphics.setColor((file + rank) % 2 == 0 ? -52 : -10066279);
                graphics.fillRect(x, y, 14, 14);
                rank++;
                y += 14;
            }
            file++;
            x += 14;
        }
        for (int rank = 1; rank <= 8; rank++) {
            // Columns 0..11 include the border, whose cells must be 0 to be skipped. A code-13
            // square gets only the legal-target marker, never a piece.
            for (int column = 0; column <= 11; column++) {
                int index = 120 - rank * 12 + column;
                byte piece = displayBoard[index];
                if (piece != 0) {
                    int fileCol = getFileIndex(index) - 1;
                    int rankRow = 7 - (getRankIndex(index) - 1);
                    // Flipping mirrors both axes, so the board turns 180 degrees rather than being
                    // reflected.
                    if (flipSetting == 1) {
                        fileCol = 7 - fileCol;
                        rankRow = 7 - rankRow;
                    }
                    if (highlightMode == 1 && isLegalTarget(cursorToSquare(selectedCursorPos), index)) {
                        drawMarker(8 + fileCol * 14, 8 + rankRow * 14);
                    }
                    if (piece != 13) {
                        if (highlightMode == 2 && isThreatened(index)) {
                            drawMarker(8 + fileCol * 14, 8 + rankRow * 14);
                        }
                        drawPiece(piece, 8 + fileCol * 14, 8 + rankRow * 14);
                    }
                }
            }
        }
        graphics.setColor(-16777216);
        graphics.drawRect(7, 7, 113, 113);
        if (classicReplay) {
            drawReview();
        }
        // The last move is highlighted from the history entry just before moveCount.
        if (moveCount > 0 && !quizMode && (gameMode != 0 || turnSide == playerSide)) {
            ChessHelper.drawMoveMarkers(moveStack[moveCount - 1], -65536);
        }
        if ((screenState == 2 || screenState == 6) && !quickAdviceMode) {
            if (iconBlinking) {
                toggleCursor();
                iconBlinkTicks += 4;
                cursorVisible = false;
            }
            graphics.setColor(16777215);
            graphics.drawLine(126, 123, 122, 123);
            graphics.drawLine(125, 124, 123, 124);
            graphics.drawLine(124, 125, 124, 125);
        }
        if (quickAdviceMode && screenState != 7) {
            showMessage(getString(120));
        }
    }

    /**
     * A classic-game replay has no clocks; their place on the bottom row shows how far the replay
     * has got, as moves played out of moves stored.
     */
    private void drawReview() {
        smallFont.selectImage(1);
        smallFont.drawString(graphics, moveCount + "/" + entryCount, 92, 119, 0);
    }

    private void finishMove() {
        clearHighlights();
        applyMove(pendingMove);
        updateClock(!quizMode && !classicReplay);
        playedMoveText = "".concat(String.valueOf(moveNotation));
        if (!quizMode) {
            playedMoveText = "".concat(String.valueOf(ChessHelper.formatMove(playedMoveText, pendingMove)));
        }
        // Move sounds are skipped in puzzles, once the game has ended (gameResult not 0), or when isInCheck
        // returns true. The check case plays its own sound after the side switch.
        boolean playSounds = !quizMode && gameResult == 0 && !isInCheck();
        // Codes 0 and 13 both mean nothing was captured. Any other code must be 1..12 to stay
        // inside capturedPieceCounts.
        if (pendingMove.capturedPiece != 13 && pendingMove.capturedPiece != 0) {
            capturedPieceCounts[pendingMove.capturedPiece - 1]++;
            if (playSounds) {
                playTrack(3);
            }
        } else if (playSounds) {
            playTrack(1);
        }
        ownLabel = playedMoveText;
        lastPlayedMove = pendingMove;
        if (turnSide == 0) {
            whiteMoveText = playedMoveText;
        } else {
            blackMoveText = playedMoveText;
        }
        // The move is stored at the current index before the increment, but its flag goes into
        // gameHalfMoveClocks at the incremented index.
        moveStack[moveCount] = packMove(pendingMove);
        // Playing a move after stepping back restores the turn clock from the previous move's
        // recorded time. Setting entryCount to moveCount below then drops the replaced moves.
        if (moveCount != entryCount) {
            if (moveCount > 0) {
                clockTime = moveTimes[moveCount - 1];
            } else if (!quizMode) {
                clockTime = 0L;
            }
            bankedTime = clockTime;
        }
        updateTimer();
        moveCount++;
        ChessHelper.gameHalfMoveClocks[moveCount] = (byte) halfMoveClock;
        entryCount = moveCount;
        moveNotation = "";
        if (quizMode) {
            backdropPending = true;
            if (playedMoveText.compareTo(lastMoveText) == 0) {
                screenState = 26;
                playTrack(0);
                // Worked example: whiteTime 25000 with one hint gives 1000 - 250 - 300 = 450.
                // The score never drops below 100.
                questionScore = 1000 - whiteTime / 100 - retryCount * 300;
                if (questionScore < 100) {
                    questionScore = 100L;
                }
                quizTotal += questionScore;
                // A hyphen is inserted after the first two characters, so "abcd" becomes "ab-cd".
                // playedMoveText needs at least two characters here.
                playedMoveText = ""
                        .concat(String.valueOf(new StringBuffer(String.valueOf(playedMoveText.substring(0,
                        2))).append("-").append(playedMoveText.substring(2))));
                return;
            }
            playedMoveText = ""
                    .concat(String.valueOf(new StringBuffer(String.valueOf(playedMoveText.substring(0,
                    2))).append("-").append(playedMoveText.substring(2))));
            playTrack(2);
            puzzleFailed();
            screenState = 27;
            focusedItem = 0;
            return;
        }
        // Puzzle moves return above, so only normal games reach the history trim.
        if (entryCount >= 300) {
            trimHistory();
        }
        if (gameMode == 1) {
            switchPlayer();
        }
        if (checkGameOver()) {
            // The winner is taken from playerSide before turnSide is switched. turnSide is
            // switched in both the game-over path and the normal path.
            finalPlayerSide = playerSide;
            lastTickTime = System.currentTimeMillis();
            screenState = 8;
            gameEnded = true;
            hot_cleared = -1;
            selectedCursorPos = -1;
            turnSide = (byte) ((turnSide + 1) % 2);
            return;
        }
        prepareResponse(lastPlayedMove);
        hot_cleared = -1;
        selectedCursorPos = -1;
        turnSide = (byte) ((turnSide + 1) % 2);
        if (isInCheck()) {
            messageText = getString(85);
            playTrack(4);
            // A check goes through state 11 first, with stateAfterMessage 6 as the state to resume.
            screenState = 11;
            stateAfterMessage = 6;
            lastTickTime = System.currentTimeMillis();
        } else {
            screenState = 6;
        }
        startTurn();
    }

    /**
     * The book's markers for the piece that was selected go with the selection.
     */
    private static void clearHighlights() {
        distinctNextCount = 0;
    }

    /**
     * Plays the move on the engine's board and works out the replies, as state 7 does for the
     * engine's own move.
     */
    private static void applyMove(ChessHelper move) {
        makeMove(move);
        generateRootMoves(true);
    }

    /**
     * The clock runs on after a move of a normal game and stops otherwise.
     */
    private static void updateClock(boolean running) {
        if (running) {
            updateTimer();
        } else {
            pauseTimer();
        }
    }

    /**
     * A wrong answer scores nothing for the round unless a retry gets it right.
     */
    private static void puzzleFailed() {
        questionScore = 0L;
    }

    /**
     * Follows the opening book with the move just played and marks the book's replies, as a
     * replayed move does.
     */
    private static void prepareResponse(ChessHelper move) {
        followBook(move);
        countBookFromSquares();
    }

    /**
     * Restarts the cursor blink and the idle time for the side to move, as state 6 does.
     */
    private static void startTurn() {
        lastFrame = frames;
        idleStart = System.currentTimeMillis();
    }

    private void scrollListUp(int visible) {
        // scrollListUp undoes what scrollListDown does. listTop is the first visible row and
        // listCursorRow the row inside the window.
        if (listTop == 0 && listCursorRow >= 0) {
            if (listCursorRow > 0) {
                listCursorRow--;
                return;
            }
        } else if (listTop > 0 && listCursorRow <= visible / 2) {
            listTop--;
        } else if (listCursorRow > 0) {
            listCursorRow--;
        }
        if (focusedItem > 1 && focusedItem <= 5 && listTop == 0 && (listCursorRow == 0 || listCursorRow == -1)) {
            focusedItem--;
        }
    }

    private void scrollListDown(int visible) {
        if (focusedItem == listFocusItem - 1) {
            listCursorRow = -1;
        }
        focusedItem++;
        if (focusedItem >= listFocusItem) {
            focusedItem = listFocusItem;
            // The cursor moves down until the middle of the window. After that the window scrolls
            // until its end meets listSize, and only then does the cursor move to the last row.
            // focusedItem is capped at listFocusItem.
            if (listTop == 0 && listCursorRow < visible / 2) {
                if (listCursorRow < listSize - 1) {
                    listCursorRow++;
                }
            } else if (listTop + visible != listSize && listSize > visible) {
                listTop++;
            } else if (listCursorRow < visible - 1 && listCursorRow < listSize - 1) {
                listCursorRow++;
            }
        }
    }

    public void keyPressed(int keyCode) {
        // On the splash state a key only marks it as skipped.
        if (screenState == 1) {
            splashSkipped = true;
            return;
        }
        if (screenState != 67 && screenState != 66) {
            idleStart = System.currentTimeMillis();
            // While the engine is searching, keys are handled at once. Otherwise only the latest
            // key is queued, and a newer press overwrites an unhandled one.
            if (engineBusy) {
                handleKey(keyCode);
            } else {
                lastKey = keyCode;
                keyPending = true;
            }
            switch (keyCode) {
                // Both the game-action codes and the digit keys 2, 4, 6 and 8 set the held flags
                // used for key repeat.
                case 1:
                case KEY_NUM2:
                    upHeld = true;
                    keyTime = 1L;
                    break;
                case 2:
                case KEY_NUM4:
                    leftHeld = true;
                    keyTime = 1L;
                    break;
                case 5:
                case KEY_NUM6:
                    rightHeld = true;
                    keyTime = 1L;
                    break;
                case 6:
                case KEY_NUM8:
                    downHeld = true;
                    keyTime = 1L;
                    break;
                default:
                    break;
            }
        }
    }

    public void handleKey(int keyCode) {
        inKeyHandler = true;
        int action = 0;
        // Codes 21 and 22 are moved to 2111 and 2112 so they don't clash with the codes below.
        // Code 8 is treated like the 5 key.
        if (keyCode == 21) {
            keyCode = 2111;
        } else if (keyCode == 22) {
            keyCode = 2112;
        } else if (keyCode == 8) {
            keyCode = KEY_NUM5;
        }
        // In text input, every key except 2112 and -5 becomes a typed character and never reaches
        // the action mapping.
        if (editingName && keyCode != 2112 && keyCode != -5) {
            typeChar(keyCode);
            inKeyHandler = false;
            return;
        }
        // translate key codes into action bits
        switch (keyCode) {
            case -5:
            case KEY_NUM5:
                action = 1;
                break;
            case -4:
            case 5:
                action = 16;
                break;
            case -3:
            case 2:
                action = 8;
                break;
            case -2:
            case 6:
                action = 4;
                break;
            case -1:
            case 1:
                action = 2;
                break;
            case KEY_POUND:
                action = 4096;
                break;
            case KEY_STAR:
                if (!quizMode && !classicReplay) {
                    action = 1024;
                    break;
                }
                action = 8388608;
                break;
            case KEY_NUM1:
                if (!quizMode) {
                    action = 64;
                }
                break;
            case KEY_NUM2:
                action = 2;
                break;
            case KEY_NUM3:
                if (!quizMode) {
                    action = 256;
                }
                break;
            case KEY_NUM4:
                action = 8;
                break;
            case KEY_NUM6:
                action = 16;
                break;
            case KEY_NUM7:
                if (!quizMode) {
                    action = 128;
                }
                break;
            case KEY_NUM8:
                action = 4;
                break;
            case KEY_NUM9:
                if (!quizMode) {
                    action = 512;
                }
                break;
            case 2111:
                action = 4194304;
                break;
            case 2112:
                action = 32768;
                break;
            default:
                break;
        }
        dispatchAction(action);
        inKeyHandler = false;
    }

    /**
     * Hands action bits to the open menu or to the screen's own handler. The run loop's key repeat
     * calls this with bare direction bits.
     */
    public void dispatchAction(int action) {
        if (!menuShown) {
            handleAction(action);
        } else {
            handleMenuKey(action);
            redrawPending = true;
        }
    }

    public void storeGame(boolean asNewRecord, int recordSlot, String text) {
        // Once the history is full or has been trimmed, the dialog is stored and deferred to state
        // 80. Otherwise it opens right away in state 12.
        if (!quizMode && (entryCount >= 300 || droppedMoves != 0)) {
            messagePending = true;
            screenState = 80;
            pendingSaveAddNew = asNewRecord;
            pendingSaveRecordId = recordSlot;
            pendingSaveName = text;
        } else {
            messagePending = true;
            screenState = 12;
            saveRecord(asNewRecord, recordSlot, text);
        }
    }

  // Dispatches an input action according to the current stage.
  private void handleAction(int action) {
    switch(screenState) {
      case 2:
        switch(action) {
          case 1:
          case 32768:
            if(!classicReplay && !gameEnded && !engineBusy && turnSide == playerSide) {
              if(selectedCursorPos == -1) {
                // 12x12 board with a two-square border, rank 8 at the top
                byte piece = displayBoard[120 - ((cursorPos >> 3) + 1) * 12 + 2 + cursorPos % 8];
                // Values 0 and 13 are never selectable. The low bit of the piece must differ from
                // playerSide.
                if(piece != 0 && piece != 13 && (piece & 1) != playerSide) {
                  selectedSquare = 120 - ((cursorPos >> 3) + 1) * 12 + 2 + cursorPos % 8;
                  countBookToSquares();
                  selectedCursorPos = cursorPos;
                  // Cursor index to square text: the file letter is 'a' + cursor % 8 and the rank
                  // digit is '8' - cursor / 8. So cursor 0 is "a8" and cursor 63 is "h1".
                  moveNotation += (char) (97 + cursorPos % 8);
                  moveNotation += (char) (56 - cursorPos / 8);
                  playTrack(0);
                  screenState = 6;
                }
              } else {
                moveNotation += (char) (97 + cursorPos % 8);
                moveNotation += (char) (56 - cursorPos / 8);
                // Choosing the already selected square again cancels the selection.
                if(cursorPos == selectedCursorPos) {
                  hot_cleared = -1;
                  selectedCursorPos = -1;
                  moveNotation = "";
                  screenState = 6;
                } else {
                  if(quizMode) {
                    turnColor = 1;
                  }
                  if(findLegalMove(moveNotation).from != 0) {
                    pendingMove = findLegalMove(moveNotation);
                    // Only these eight piece values lead to the promotion choice in stage 9. Any
                    // other accepted move is made at once.
                    if(pendingMove.promotion != 4 && pendingMove.promotion != 8 && pendingMove.promotion != 10
                        && pendingMove.promotion != 12 && pendingMove.promotion != 3
                        && pendingMove.promotion != 7 && pendingMove.promotion != 9 && pendingMove.promotion != 11) {
                      finishMove();
                      break;
                    }
                    promotionChoice = 0;
                    screenState = 9;
                    return;
                  }
                  if(isMoveNotation(moveNotation)) {
                    pendingMove = findLegalMove(moveNotation);
                    if(!sameMove(pendingMove, noMove)) {
                      finishMove();
                    } else {
                      messageText = getString(86);
                      playTrack(2);
                      screenState = 11;
                      stateAfterMessage = 6;
                      lastTickTime = System.currentTimeMillis();
                      // After a rejected move the cursor returns to the origin square.
                      cursorPos = selectedCursorPos;
                      hot_cleared = -1;
                      selectedCursorPos = -1;
                      moveNotation = "";
                    }
                  } else {
                    selectedCursorPos = -1;
                    hot_cleared = -1;
                    moveNotation = "";
                    screenState = 6;
                  }
                }
              }
            }
            break;
          case 2:
            if(turnSide != playerSide) {
              break;
            }
            // The row step is mirrored when the board is flipped. Rows and columns are clamped to
            // 0..7, so the cursor never leaves the 64 squares.
            if(flipSetting == 0) {
              cursorPos = cursorPos >= 8 ? cursorPos - 8 : cursorPos;
              break;
            }
            cursorPos = cursorPos < 56 ? cursorPos + 8 : cursorPos;
            break;
          case 4:
            if(turnSide != playerSide) {
              break;
            }
            if(flipSetting == 0) {
              cursorPos = cursorPos < 56 ? cursorPos + 8 : cursorPos;
              break;
            }
            cursorPos = cursorPos >= 8 ? cursorPos - 8 : cursorPos;
            break;
          case 8:
            if(turnSide != playerSide) {
              break;
            }
            if(flipSetting == 0) {
              cursorPos = cursorPos % 8 > 0 ? cursorPos - 1 : cursorPos;
              break;
            }
            cursorPos = cursorPos % 8 < 7 ? cursorPos + 1 : cursorPos;
            break;
          case 16:
            if(turnSide != playerSide) {
              break;
            }
            if(flipSetting == 0) {
              cursorPos = cursorPos % 8 < 7 ? cursorPos + 1 : cursorPos;
              break;
            }
            cursorPos = cursorPos % 8 > 0 ? cursorPos - 1 : cursorPos;
            break;
          case 64:
            // Undo and navigation are blocked only when gameStarted and engineBusy are both set.
            if(!quizMode && !quickAdviceMode && (!gameStarted || !engineBusy)) {
              resetSelection();
              undoMove();
            }
            break;
          case 128:
            if(!quizMode && !quickAdviceMode && (!gameStarted || !engineBusy)) {
              resetSelection();
              requestUndoAll();
            }
            break;
          case 256:
            if(!quizMode && !quickAdviceMode && (!gameStarted || !engineBusy)) {
              resetSelection();
              // Taken before redoMove, because redoMove changes moveCount.
              boolean atLastMove = moveCount == entryCount - 1;
              redoMove();
              if((atLastMove || moveCount < entryCount) && classicReplay) {
                showMoveComment();
              }
            }
            break;
          case 512:
            if(!quizMode && !quickAdviceMode && (!gameStarted || !engineBusy)) {
              resetSelection();
              requestRedoAll();
            }
            break;
          case 1024:
            if(!classicReplay && !quizMode && !gameEnded && !menuShown && turnSide == playerSide && !engineMovePending) {
              beginQuickAdvice();
              return;
            }
            break;
          case 2048:
            // The computer may move only when the game is at the end of its history, with no
            // undone moves pending.
            if(classicReplay || menuShown || turnSide != playerSide || engineMovePending || entryCount != moveCount) {
              break;
            }
            resetSelection();
            switchPlayer();
            screenState = 6;
            return;
          case 4096:
            // Interrupting is allowed only while the other side is to move and not searching.
            if(classicReplay || gameEnded || menuShown || turnSide == playerSide || engineMovePending
                || entryCount != moveCount || quickAdviceMode) {
              break;
            }
            requestMoveNow();
            return;
          case 4194304:
            if(!quickAdviceMode) {
              updateMenuMask();
              setMenuState(0);
            }
            break;
          case 8388608:
            if(classicReplay) {
              if(showMoveComment()) {
                screenState = 52;
              }
              break;
            }
            if(quizMode) {
              endRound();
              lastTickTime = System.currentTimeMillis();
              messageText = "" + quizText;
              questionReshown = true;
              screenState = 25;
            }
            break;
          default:
            break;
        }
        break;
      case 4:
        if(action != 32768 && action != 131072 && action != 1) {
          break;
        }
        screenState = 6;
        break;
      case 9:
        // choosing the piece for a pawn promotion
        if((action & 0x28001) != 0) {
          // Choices 0..3 append q, r, b or n to the move text. Both directions wrap around.
          switch(promotionChoice) {
            case 0:
              moveNotation += 'q';
              break;
            case 1:
              moveNotation += 'r';
              break;
            case 2:
              moveNotation += 'b';
              break;
            case 3:
              moveNotation += 'n';
              break;
            default:
              break;
          }
          pendingMove = findLegalMove(moveNotation);
          if(pendingMove.from != 0) {
            finishMove();
          }
          break;
        }
        if((action & 0x86002) != 0) {
          if(promotionChoice > 0) {
            promotionChoice--;
            break;
          }
          promotionChoice = 3;
          break;
        }
        if((action & 0x140004) != 0) {
          if(promotionChoice < 3) {
            promotionChoice++;
            break;
          }
          promotionChoice = 0;
        }
        break;
      case 10:
        if((action & 0x400000) != 0) {
          screenState = 2;
          updateMenuMask();
          setMenuState(5);
          menuCursor = 4;
          return;
        }
        break;
      case 15:
        if((action & 0x28001) != 0) {
          if(focusedItem == listFocusItem) {
            resetSelection();
            if(!showingClassicGames) {
              loadRecord(itemRecordIds[listTop + listCursorRow]);
            } else {
              screenState = 72;
            }
            redrawPending = true;
          }
          break;
        }
        if((action & 0x400000) != 0) {
          listFocusItem = 1;
          screenState = 2;
          updateMenuMask();
          if(showingClassicGames) {
            leaveClassicList(3);
          }
          setMenuState(0);
          if(showingClassicGames) {
            menuCursor = 3;
          } else {
            menuCursor = 5;
          }
          showingClassicGames = false;
          if(!quizMode && !classicReplay) {
            updateTimer();
          }
          break;
        }
        if((action & 0x86002) != 0) {
          scrollListUp(3);
          break;
        }
        if((action & 0x140004) != 0) {
          scrollListDown(3);
        }
        break;
      case 18:
        if((action & 0x28001) != 0 && !editingName && focusedItem == 1) {
          editingName = true;
          break;
        }
        // && binds tighter than ||. Choice 1 needs a non-empty name (at least 3 characters in
        // challenge mode), while choices above 1 pass regardless.
        if((action & 0x8001) != 0 && (inputText.length() > (quizMode ? 2 : 0) && focusedItem == 1 || focusedItem > 1)) {
          if(focusedItem == 2) {
            screenState = 20;
            return;
          }
          editingName = false;
          for(int slot = 0; slot < listSize; slot++) {
            // Names are compared ignoring case. A clash goes to stage 20 with clashingSlot pointing
            // at the existing slot.
            if(bytesToString(itemNames[slot]).toLowerCase().compareTo(inputText.toLowerCase()) == 0) {
              clashingSlot = slot;
              break;
            }
          }
          if(clashingSlot != -1) {
            screenState = 20;
            return;
          }
          storeGame(true, 0, inputText);
        } else if((action & 0x400000) != 0 && (inputLength == 0 || focusedItem != 1 || !editingName)) {
          editingName = false;
          screenState = 2;
          updateMenuMask();
          setMenuState(0);
          menuCursor = 4;
        } else if(listSize > 0 && (action & 0x86002) != 0) {
          scrollListUp(3);
        } else if(listSize > 0 && (action & 0x140004) != 0) {
          scrollListDown(3);
        }
        // With 10 or more slots only choice 2 is possible. With none, only choice 1 is. These run
        // after the input, so they override it.
        if(listSize >= 10) {
          focusedItem = 2;
        }
        if(listSize <= 0) {
          focusedItem = 1;
        }
        break;
      case 19:
        if((action & 0x86002) == 0 && (action & 0x140004) == 0) {
          if((action & 0x8001) != 0) {
            if(focusedItem == 0) {
              if(clashingSlot == -1) {
                // Choice 0 overwrites a slot: the one found by name if clashingSlot is set,
                // otherwise the highlighted list entry.
                storeGame(false, itemRecordIds[listTop + listCursorRow], bytesToString(itemNames[listTop + listCursorRow]));
              } else {
                storeGame(false, itemRecordIds[clashingSlot], bytesToString(itemNames[clashingSlot]));
              }
              focusedItem = savedFocusedItem;
            } else {
              focusedItem = savedFocusedItem;
              screenState = 18;
            }
            clashingSlot = -1;
          }
          break;
        }
        // + binds tighter than &, so this toggles choice between 0 and 1.
        focusedItem = focusedItem + 1 & 1;
        break;
      case 22:
        if((action & 0x28001) != 0) {
          screenState = 24;
          break;
        }
        if((action & 0x400000) != 0) {
          listFocusItem = 1;
          screenState = 2;
          updateMenuMask();
          setMenuState(0);
          menuCursor = 6;
          break;
        }
        if((action & 0x86002) != 0) {
          scrollListUp(3);
          break;
        }
        if((action & 0x140004) != 0) {
          scrollListDown(3);
        }
        break;
      case 23:
        if((action & 0x86002) == 0 && (action & 0x140004) == 0) {
          if((action & 0x28001) != 0) {
            if(focusedItem == 0) {
              deleteRecord(itemRecordIds[listTop + listCursorRow]);
              screenState = 14;
              redrawPending = true;
              focusedItem = 1;
              break;
            }
            focusedItem = 1;
            screenState = 22;
          }
          break;
        }
        focusedItem = focusedItem + 1 & 1;
        break;
      case 25:
        if(questionFrames < 2) {
          break;
        }
        if((action & 0x28001) != 0) {
          screenState = 6;
          break;
        }
        if((action & 0x800000) != 0) {
          screenState = 6;
        }
        break;
      case 26:
      case 32:
        if((action & 0x28001) != 0) {
          // Round 10 is the last. Confirming it moves round to 11, ends the series and shows stage
          // 29 only for a new record.
          if(quizRound == 10) {
            quizRound++;
            backdropPending = true;
            if(quizTotal > quizRecord) {
              screenState = 29;
              break;
            }
            screenState = 30;
            break;
          }
          endRound();
          quizRound++;
          nextQuizId = -1;
          loadCount = 0;
          baseTime = 0L;
          questionReshown = false;
          screenState = 75;
        }
        break;
      case 27:
        if((action & 0x28001) != 0) {
          // Takes back the last recorded move. moveCount and entryCount both drop by one, so
          // no redo stays available.
          moveCount--;
          historyMove = unpackMove(moveStack[moveCount]);
          unmakeMove(historyMove);
          entryCount--;
          generateRootMoves(false);
          historyMove = null;
          hot_cleared = -1;
          selectedCursorPos = -1;
          moveNotation = "";
          // Choice 0 just counts the undo. Otherwise the turn clock is reset and the move from
          // lastMoveText is set up again for stage 28.
          if(focusedItem == 0) {
            retryCount++;
            ChessHelper.updateStatus(legalMoveCount);
            screenState = 6;
            break;
          }
          adviceStartTime = nowTime;
          adviceStep = 0;
          turnColor = 1;
          pendingMove = findLegalMove(lastMoveText);
          screenState = 28;
          break;
        }
        if((action & 0x86002) == 0 && (action & 0x140004) == 0) {
          break;
        }
        focusedItem = 1 - focusedItem;
        break;
      case 29:
        if((action & 0x28001) != 0) {
          quizRecord = quizTotal;
          ChessHelper.syncSettings(true);
          hot_cleared = -1;
          selectedCursorPos = -1;
          screenState = 6;
          updateMenuMask();
          setMenuState(0);
        }
        break;
      case 30:
        if((action & 0x28001) != 0) {
          hot_cleared = -1;
          selectedCursorPos = -1;
          screenState = 6;
          updateMenuMask();
          setMenuState(0);
        }
        break;
      case 31:
        {
          boolean leave = false;
          if((action & 0x8000) != 0) {
            // Pages 0..3. Paging forward past the last page, or back from the first, leaves to
            // menu 5.
            if(infoPage < 3) {
              infoPage++;
            } else {
              leave = true;
            }
          }
          if((action & 0x400000) != 0) {
            if(infoPage > 0) {
              infoPage--;
            } else {
              leave = true;
            }
          }
          if(leave) {
            screenState = 2;
            updateMenuMask();
            setMenuState(5);
            menuCursor = 6;
            return;
          }
          break;
        }
      case 40:
        {
          boolean leave = false;
          if((action & 0x8000) != 0) {
            // Pages 0..2 here, with menuCursor 5 instead of 6.
            if(infoPage < 2) {
              infoPage++;
            } else {
              leave = true;
            }
          }
          if((action & 0x400000) != 0) {
            if(infoPage > 0) {
              infoPage--;
            } else {
              leave = true;
            }
          }
          if(leave) {
            screenState = 2;
            updateMenuMask();
            setMenuState(5);
            menuCursor = 5;
            return;
          }
          break;
        }
      case 42:
        // Any of the menu key, action 32768 or action 1 requests a skip.
        if((action & 0x408001) != 0) {
          searchAborted = true;
        }
        break;
      case 50:
        if((action & 0x8000) != 0) {
          screenState = 51;
          textPage = 0;
          break;
        }
        if((action & 0x400000) != 0) {
          messageText = getString(124);
          screenState = 55;
          stateAfterMessage = 6;
          lastTickTime = System.currentTimeMillis();
          noticePending = false;
          menuShown = false;
        }
        break;
      case 52:
        if((action & 0x800000) != 0) {
          screenState = 6;
          break;
        }
        // falls through to the page handling of stage 51
      case 51:
        // Reaching textPageCount closes the pages. A pending notice is shown once and then
        // cleared.
        if((action & 0x8100) != 0) {
          textPage++;
          if(textPage == textPageCount) {
            if(noticePending) {
              messageText = getString(124);
              screenState = 55;
              stateAfterMessage = 6;
              lastTickTime = System.currentTimeMillis();
              noticePending = false;
            } else {
              screenState = 6;
            }
          }
          menuShown = false;
        } else if((action & 0x400040) != 0) {
          textPage--;
          // Stepping back before page 0 returns stage 51 to 50. Stage 52 also takes back the last
          // move before returning.
          if(textPage < 0) {
            if(screenState == 51) {
              screenState = 50;
            } else {
              if(screenState == 52) {
                undoMove();
              }
              screenState = 6;
            }
          }
        }
        break;
      case 56:
        screenState = 25;
        break;
      default:
        break;
    }
  }

    /**
     * Pauses the quiz clock when the board is left for a quiz panel; the next round restarts it.
     */
    private static void endRound() {
        pauseTimer();
    }

    /**
     * Leaving the classic-games list: its loader dropped the search tables, so they are built
     * again, and the menu cursor goes back to the row that opened the list.
     */
    private static void leaveClassicList(int menuRow) {
        initTranspositionTable();
        menuCursor = (byte) menuRow;
    }

  public void keyRepeated(int key) {
    keyPressed(key);
  }

  public void keyReleased(int key) {
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    // -1 marks that no key is held.
    keyTime = -1L;
  }

  // Multi-tap text entry: repeated presses of one key within the timeout cycle through its characters.
  private void typeChar(int key) {
    // Multi-tap entry holds at most 12 characters. Once the buffer is full, only a repeat tap of
    // the same key within its timeout is accepted, so the last character can still be cycled.
    // Index 10 is used for KEY_STAR; KEY_NUM0..KEY_NUM9 map to 0..9.
    if(inputLength < 12 && (key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_STAR)
        || inputLength == 12 && lastTapKey == key && System.currentTimeMillis() - lastTapTime <
            keyTapLimits[lastTapKey == KEY_STAR ? 10 : lastTapKey - KEY_NUM0] * 500) {
      if(lastTapKey == key && System.currentTimeMillis() - lastTapTime <
          keyTapLimits[lastTapKey == KEY_STAR ? 10 : lastTapKey - KEY_NUM0] * 500) {
        tapIndex++;
        // tapIndex can reach the key's keyTapLimits entry before wrapping, so each keyChars row needs
        // that count + 1 entries. On wrap, the step back here and the reset to 0 together
        // overwrite the last character with the key's first one.
        if(tapIndex > keyTapLimits[lastTapKey == KEY_STAR ? 10 : lastTapKey - KEY_NUM0]) {
          tapIndex = 0;
          lastTapTime = System.currentTimeMillis();
          inputLength--;
        }
      } else {
        lastTapTime = System.currentTimeMillis();
        tapIndex = 0;
      }
      lastTapKey = key;
      // A repeat tap steps back one slot so the new character replaces the previous one instead of
      // being appended.
      if(tapIndex > 0) {
        inputLength--;
      }
      charBuffer[inputLength] =
          keyChars[lastTapKey == KEY_STAR ? 10 : lastTapKey - KEY_NUM0][tapIndex];
      inputLength++;
    }
    // Key 2111 deletes one character. On an empty buffer it leaves editing instead.
    if(key == 2111) {
      if(inputLength > 0) {
        inputLength--;
      } else {
        editingName = false;
      }
    }
    inputText = "";
    for(int i = 0; i < inputLength; i++) {
      inputText += charBuffer[i];
    }
    // measureText leaves its result in the static ImageFont.textWidth, which must be read before
    // anything else is measured.
    smallFont.measureText(inputText);
    inputWidth = ImageFont.textWidth;
  }

  public static int inputTextWidth() {
    smallFont.measureText(inputText);
    return ImageFont.textWidth;
  }

  public void onIdle() {
  }

  private void drawBookMarkers(byte[] buf, int count, int firstKind, int secondKind,
      int thirdKind) {
    if(highlightSetting != 1 && !quizMode) {
      for(int i = 0; i < count; i++) {
        // buf holds count pairs of (square, kind). The row is inverted so higher ranks draw nearer
        // the top, and flipping mirrors both axes.
        int column = getFileIndex(buf[i * 2]) - 1;
        int row = 7 - (getRankIndex(buf[i * 2]) - 1);
        if(flipSetting == 1) {
          column = 7 - column;
          row = 7 - row;
        }
        byte kind = buf[i * 2 + 1];
        if(kind == firstKind) {
          // Squares are 14 px apart from an 8 px margin, and the marker sits 7 px into the square.
          // For example, column 0, row 0 draws at (8, 15). Kinds other than the three given use
          // frame 3.
          markerSprite.drawFrame(graphics, 0, column * 14 + 8, row * 14 + 8 + 14 - 7, 0);
        } else if(kind == secondKind) {
          markerSprite.drawFrame(graphics, 1, column * 14 + 8, row * 14 + 8 + 14 - 7, 0);
        } else if(kind == thirdKind) {
          markerSprite.drawFrame(graphics, 2, column * 14 + 8, row * 14 + 8 + 14 - 7, 0);
        } else {
          markerSprite.drawFrame(graphics, 3, column * 14 + 8, row * 14 + 8 + 14 - 7, 0);
        }
      }
    }
  }

  public void drawBoard() {
    // prevCursorPos and prevFromSquare remember the squares painted last time so they can be restored before
    // the new cursor and selection are painted.
    if(prevCursorPos != cursorPos) {
      if(prevCursorPos != -1) {
        drawSquare(prevCursorPos, 0, 0);
      }
      prevCursorPos = cursorPos;
    }
    if(prevFromSquare != selectedCursorPos) {
      if(prevFromSquare != -1) {
        drawSquare(prevFromSquare, 0, 0);
      }
      prevFromSquare = selectedCursorPos;
    }
    if(moveCount > 0) {
      ChessHelper.drawMoveMarkers(moveStack[moveCount - 1], 0xFFFF0000);
    }
    // In the tutorial only the last-move markers are drawn.
    if(classicReplay) {
      return;
    }
    int previewFrom = 0;
    if((selectedCursorPos != -1) && (cursorPos != selectedCursorPos)) {
      // The cursor is painted with selectedCursorPos + 1 while a different square is selected, and with 0
      // otherwise.
      previewFrom = selectedCursorPos + 1;
      drawSquare(selectedCursorPos, -1, 2);
    } else {
      drawSquare(selectedCursorPos, 0, selectedCursorPos != -1 ? 2 : 0);
    }
    drawSquare(cursorPos, previewFrom, 1);
    // Board markers are shown while nothing is selected, and the selected piece's move markers
    // otherwise.
    if(selectedCursorPos == -1) {
      drawBookMarkers(fromCounts, distinctCount, maxFrom, secondFrom, thirdFrom);
    } else {
      drawBookMarkers(nextCounts, distinctNextCount, maxNext, secondNext, thirdNext);
    }
  }

  public static void setStartCursor(byte side) {
    if(side == 0) {
      // Side 0 starts on cursor 52 ("e2") and the other side on 12 ("e7"). prevCursorPos is set equal
      // so no stale square is repainted.
      prevCursorPos = 52;
      cursorPos = 52;
    } else {
      prevCursorPos = 12;
      cursorPos = 12;
    }
  }

	public void stepProgress(boolean finish) {
		// A step that would reach or pass maxProgress is skipped, so only finish reaches the
		// maximum. With a maximum of 100 and a step of 30, progressValue stops at 90.
		if (!finish) {
			// Advance progress bar by one step, capped at the maximum width
			if (progressValue + progressStep < maxProgress) {
				progressValue += progressStep;
			}
		} else {
			progressValue = maxProgress;
		}

		// Request a screen repaint and flush pending paint operations immediately
		repaint();
		// serviceRepaints blocks until the pending paint has run, so the bar updates even while
		// the caller keeps working.
		serviceRepaints();
	}

	public static void drawTime(long millis, int y, int fontIndex) {
		// Break elapsed milliseconds into hours, minutes, and seconds
		long seconds = millis / 1000;
		// 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as " 1:02:05". Hours are not
		// capped, so 100 h or more widens the string.
		long hours = seconds / 3600;
		long rem = seconds % 3600;
		long minutes = rem / 60;
		long secs = rem % 60;

		// Pad hours: single-digit values get a leading space, always appended with a colon
		String text = "";
		if (hours < 10) {
			text = text + " " + hours + ":";
		} else {
			text = text + hours + ":";
		}

		// Pad minutes: single-digit values are preceded by a zero, always appended with a colon
		if (minutes < 10) {
			text = text + "0" + minutes + ":";
		} else {
			text = text + minutes + ":";
		}

		// Append seconds with leading zero for single-digit values
		if (secs < 10) {
			text = text + "0" + secs;
		} else {
			text = text + secs;
		}

		// Render the formatted time string using the requested font
		smallFont.selectImage(fontIndex);

		if (coordinateSetting == 0) {
			// Standard layout: clear the background and draw the time at a fixed x position
			graphics.setColor(-16711631);
			// Clears a 29 by 6 area first, because the time is redrawn in place.
			graphics.fillRect(92, y + 1, 29, 6);
			smallFont.drawString(graphics, text, 92, y, 0);
		} else {
			// Alternate layout: the passed value is used as the x position on the top row
			graphics.setColor(-16711631);
			graphics.fillRect(y, 1, 29, 6);
			smallFont.drawString(graphics, text, y, 0, 0);
		}
	}

	/**
	 * Splits clock time between the two sides using the timestamps in moveTimes. Intervals that
	 * end at even indices go to whiteTime, and the rest go to blackTime. Example: both bases are 0,
	 * moveTimes is {5, 8, 12, 20}, and moveIndex is 3 but not the latest move. Then whiteTime = 5
	 * + (12 - 8) = 9 and blackTime = 12 - 9 = 3, which is the 5-to-8 interval.
	 */
	private static void splitClockTime(int moveIndex) {
		long total = whiteTimeBase + blackTimeBase;

		if (moveCount == entryCount && !quickAdviceMode) {
			updateTimer();
		}

		blackTime = blackTimeBase;
		whiteTime = whiteTimeBase;

		if (moveIndex == 0) {
			if (entryCount == 0 && !quickAdviceMode) {
				// The cast narrows clockTime to 32 bits before the base times are subtracted.
				whiteTime = (int) clockTime - total;
			}
		} else {
			whiteTime += moveTimes[0] - total;

			for (int k = 2; k < moveIndex; k += 2) {
				whiteTime += moveTimes[k] - moveTimes[k - 1];
			}

			// At the latest move the entry at moveIndex itself is read, so moveTimes must hold
			// moveIndex + 1 entries. An even index also closes one more interval for whiteTime.
			if (moveIndex == entryCount && !quickAdviceMode) {
				if (moveIndex % 2 == 0) {
					whiteTime += moveTimes[moveIndex] - moveTimes[moveIndex - 1];
				}
				blackTime = moveTimes[moveIndex] - whiteTime;
			} else {
				blackTime = moveTimes[moveIndex - 1] - whiteTime;
			}
		}
	}

	public static void drawStatus() {
		// Nothing is drawn while a message box is shown
		if (overlayShown) {
			return;
		}

		if (!quickAdviceMode) {
			splitClockTime(moveCount);
		}

		// Rows for the two clocks
		int ROW0 = 119;
		int ROW1 = 0;
		int turnTextDrawn = 0;
		if (coordinateSetting == 1) {
			ROW0 = 0;
			ROW1 = 119;
		}

		// Draw player and opponent elapsed clocks when not in demo mode
		if (!classicReplay) {
			if (coordinateSetting == 1) {
				// With coordinateSetting 1, drawTime uses this argument as an x position on the top
				// row, so 92 and 7 are columns, not rows.
				drawTime(whiteTime, flipSetting != 1 ? 92 : 7, 1);
				drawTime(blackTime, flipSetting != 1 ? 7 : 92, 2);
			} else {
				drawTime(whiteTime, flipSetting != 1 ? ROW0 : ROW1, 1);
				drawTime(blackTime, flipSetting != 1 ? ROW1 : ROW0, 2);
			}

			// measureText stores its result in the static ImageFont.textWidth, so it must run
			// just before that field is read. A width of 40 centres the text at (128 - 40) / 2 =
			// 44.
			smallFont.measureText(getString(120));
			int tw = ImageFont.textWidth;
			if (quickAdviceMode || screenState == 42) {
				if (!quickAdviceMode || screenState != 7) {
					// showMessage sets overlayShown, so later drawStatus calls return at once until it
					// is cleared.
					showMessage(getString(120));
				}
			} else if (!classicReplay && !gameEnded && moveCount == entryCount) {
				if (playerSide == 0 && (turnSide == 1 || screenState == 42)) {
					// Marks that a turn text was drawn, so the side labels below are skipped.
					turnTextDrawn = 1;
					smallFont.selectImage(2);
					smallFont.drawString(graphics, getString(120), (WINDOW_WIDTH - tw) / 2, flipSetting != 1 && coordinateSetting != 1 ? ROW1 : ROW0, 0);
				} else if (playerSide == 1 && (turnSide == 0 || screenState == 42)) {
					turnTextDrawn = 1;
					smallFont.selectImage(1);
					smallFont.drawString(graphics, getString(120), (WINDOW_WIDTH - tw) / 2, flipSetting == 1 && coordinateSetting == 0 ? ROW1 : ROW0, 0);
				}
			}
		}

		// Fallback: side labels, drawn if no indicator was shown above
		if (turnTextDrawn == 0) {
			if (coordinateSetting == 0) {
				smallFont.selectImage(1);
				smallFont.drawString(graphics, whiteMoveText, 53, flipSetting == 0 ? 119 : 0, 0);
				smallFont.selectImage(2);
				smallFont.drawString(graphics, blackMoveText, 53, flipSetting == 1 ? 119 : 0, 0);
			} else {
				int len = flipSetting == 1 ? blackMoveText.length() : whiteMoveText.length();
				System.out.println("l=" + len);
				int labelShift = 0;
				// Labels longer than five characters move 6 px left. The five-space playedMoveText set
				// in resetGame does not move.
				if (len > 5) {
					labelShift = 6;
				}

				smallFont.selectImage(1);
				smallFont.drawString(graphics, whiteMoveText, flipSetting == 1 ? 40 - labelShift : 70 - labelShift, 0, 0);
				smallFont.selectImage(2);
				smallFont.drawString(graphics, blackMoveText, flipSetting == 0 ? 40 - labelShift : 70 - labelShift, 0, 0);
			}
		}
	}

	/**
	 * Draws a framed list of up to three 10 px rows, starting 6 px below posY at entry listTop.
	 * Detail text for the highlighted entry goes below the frame. The highlight shows only when
	 * focusedItem equals listField.
	 */
	public static void drawListPanel(int posX, int posY, int width, int height, int topBarY, int bottomBarY, boolean isActive) {
		// Layout constants
		final int ITEM_HEIGHT = 10;
		final int TOP_Y = 6;
		final int BORDER_INSET = 1;
		final boolean SHOW_DETAIL = true;

		int captionStyle = focusedItem == 1 ? 3 : 1;

		int listCount = 0;
		int listField = 0;

		switch (screenState) {
		case 15:
			listCount = 3;
			listField = 1;
			break;
		case 22:
			listCount = 3;
			listField = 1;
			break;
		default:
			if (listSize >= 10) {
				captionStyle = 4;
			}
			listCount = 3;
			listField = 2;
			break;
		}

		drawText(getString(61), 64, 22, 1, captionStyle);

		graphics.setColor(255, 156, 0);
		graphics.drawLine(posX + BORDER_INSET, posY,          posX + width - BORDER_INSET, posY);
		graphics.drawLine(posX,                posY + BORDER_INSET, posX,                 posY + height - 2);
		graphics.drawLine(posX + BORDER_INSET, posY + height - 1, posX + width - BORDER_INSET, posY + height - 1);
		graphics.drawLine(posX + width,        posY + height - 2, posX + width,         posY + BORDER_INSET);

		graphics.drawLine(posX + 1, topBarY, posX + width - 1, topBarY);
		graphics.drawLine(posX + 1, bottomBarY, posX + width - 1, bottomBarY);

		if (isActive) {
		graphics.setColor(2, 79, 253);
		graphics.fillRect(posX+1, posY + 1, width -1, topBarY - posY - 1);   // top rect
		graphics.fillRect(posX+1 , bottomBarY + 1, width - 1, posY + height - bottomBarY - 2);   // bottom rect
		}

		if (topBarY != bottomBarY) {
			// The up arrow appears when earlier entries are scrolled off.
			if (listTop != 0) {
					graphics.setColor(254, 211, 116);
					graphics.drawLine(posX + width / 2 - 1, posY + 2, posX + width / 2 + 1, posY + 2);
					graphics.drawLine(posX + width / 2 - 2, posY + 3, posX + width / 2 + 2, posY + 3);
					graphics.setColor(0, 39, 134);
					graphics.drawLine(posX + width / 2 - 2, posY + 4, posX + width / 2 + 2, posY + 4);
				}
			// The down arrow appears only when entries remain beyond the three shown.
			if (listSize > listCount - 1 && focusedItem < listSize && listTop + listCount < listSize) {
					graphics.setColor(0, 39, 134);
					graphics.drawLine(posX + width / 2 - 2, bottomBarY + 3, posX + width / 2 + 2, bottomBarY + 3);
					graphics.drawLine(posX + width / 2 - 1, bottomBarY + 4, posX + width / 2 + 1, bottomBarY + 4);
					graphics.setColor(254, 211, 116);
					graphics.drawLine(posX + width / 2 - 2, bottomBarY + 2, posX + width / 2 + 2, bottomBarY + 2);
					graphics.drawLine(posX + width / 2 - 1, bottomBarY + 3, posX + width / 2 + 1, bottomBarY + 3);
				}

			if (SHOW_DETAIL && showingClassicGames) {
				drawText(getString(136) + ": ", posX, posY + height + 4, 0, 1);
				drawText(getString(137) + ": ", posX, posY + height + 10 + 2, 0, 1);
				drawText(getString(138) +  ": ", posX, posY + height + 16 + 4, 0, 1);
			}

			int slot = listTop;
			for (int j = 0; slot < listSize && j != listCount; j++, slot++) {
				// Here j equals listCursorRow, so row offsets taken from listCursorRow and from
				// slot - listTop agree.
				if (j == listCursorRow && focusedItem == listField) {
					// Highlighted item
					graphics.setColor(0, 0, 254);
					graphics.fillRect(posX, posY + 6 + 10 * listCursorRow, width, 10);
					graphics.setColor(255, 156, 0);
					graphics.drawRect(posX, posY + 6 + 10 * listCursorRow, width, 10);
					if (SHOW_DETAIL) {
						if (!showingClassicGames) {
							smallFont.selectImage(3);
							smallFont.drawString(graphics, bytesToString(itemNames[slot]), posX + 8, posY + 8 + 10 * (slot - listTop) - 1, 0);

							if (itemTypes[slot] == 1) {
								drawText(getString(89), posX + 6, posY + height + 2, 0, 1);
								drawText(bytesToString(itemDates[slot]), posX + 54, posY + height + 2, 0, 1);
								drawText(getString(157), posX + 6, posY + height + ITEM_HEIGHT, 0, 1);
								if (itemLevelNumbers[slot] == 0) {
									String s1 = getString(91);
									// Drops the last character of the string; an empty string here
									// would throw.
									drawText("" + s1.substring(0, s1.length() - 1), posX + 54, posY + height + ITEM_HEIGHT, 0, 1);
								} else {
									drawText("" + getString(itemLevelNumbers[slot]), posX + 54, posY + height + ITEM_HEIGHT, 0, 1);
									drawText(getString(158), posX + 6, posY + height + 18, 0, 1);
									drawText("" + formatMoveTime(itemLevelNumbers[slot], itemTimeColumns[slot], true), posX + 54, posY + height + 18, 0, 1);
								}
							} else {
								smallFont.selectImage(3);
								smallFont.drawString(graphics, "Q", 128 - posX - 12 - 3, posY + 8 + 10 * (slot - listTop) - 1, 0);
								drawText(getString(139), posX + 6, posY + height + 2, 0, 1);
								drawText(getString(79), posX + 6, posY + height + ITEM_HEIGHT, 0, 1);
								drawText("" + itemQuizRounds[slot] + "/" + 10, posX + 54, posY + height + 2, 0, 1);
								drawText("" + itemScores[slot], posX + 54, posY + height + ITEM_HEIGHT, 0, 1);
							}
						} else {
							// Bonus round detail layout
							smallFont.selectImage(3);
							smallFont.drawString(graphics, "" + bytesToString(blockOne[slot]) + "-" + bytesToString(blockTwo[slot]), posX + 2, posY + 8 + 10 * (slot - listTop) - 1, 0);
							drawText(bytesToString(blockOne[slot]), posX + 28, posY + height + 4, 0, 1);
							drawText(bytesToString(blockTwo[slot]), posX + 28, posY + height + ITEM_HEIGHT + 2, 0, 1);
							drawText(bytesToString(blockThree[slot]), posX + 28, posY + height + 20, 0, 1);
						}
					}
				} else {
					// Normal item
					graphics.setColor(253, 188, 0);
					graphics.fillRect(posX, posY + 6 + 10 * (slot - listTop), width, 10);
					graphics.setColor(255, 156, 0);
					graphics.drawRect(posX, posY + 6 + 10 * (slot - listTop), width, 10);
					if (!showingClassicGames) {
						smallFont.selectImage(0);
						smallFont.drawString(graphics, bytesToString(itemNames[slot]), posX + 8, posY + TOP_Y + 1 + 10 * (slot - listTop), 0);
						if (itemTypes[slot] == 2) {
							smallFont.drawString(graphics, "Q", 128 - posX - 12 - 3, posY + 6 + 2 + 10 * (slot - listTop), 0);
						}
					} else {
						// bonus round normal item
						smallFont.selectImage(0);
						smallFont.drawString(graphics, "" + bytesToString(blockOne[slot]) + "-" + bytesToString(blockTwo[slot]), posX + 2, posY + 6 + 2 + 10 * (slot - listTop), 0);
					}
				}
			}
		}
	}

	public void drawAboutPage(int textIndex) {
		int top = 3;
		graphics.setColor(-12298608);
		graphics.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		drawLogo();
		titleFont.selectImage(0);
		titleFont.drawString(graphics, getString(52), 64, top, 1);
		messageText = getString(textIndex + infoPage);
		int y = 20;
		// The text must contain at least one '%'; with none, substring(0, -1) throws. The piece
		// after the last '%' is drawn after the loop.
		int delim = messageText.indexOf('%');
		String part = "";
		String rest = messageText;
		// Each '%'-separated piece goes on its own line; "~" stands for the caption
		while (true) {
			part = rest.substring(0, delim);
			rest = rest.substring(delim + 1);
			if (part.compareTo("~") == 0) {
				part = getString(121) + ": " + version;
			}

			smallFont.selectImage(1);
			smallFont.drawString(graphics, "" + part, 64, y, 1);
			delim = rest.indexOf('%');

			// Pieces of five characters or fewer advance only 5 px, so short or empty pieces act
			// as half-line gaps.
			if (part.length() > 5) {
				y += 10;
			} else {
				y += 5;
			}
			if (delim == -1) {
				break;
			}
		}

		smallFont.selectImage(1);
		smallFont.drawString(graphics, "" + rest, 64, y, 1);

		// Soft-key labels for this page
		if (infoPage == 0) {
			drawCommandLabels(3, 4);
		} else if (infoPage == 3) {
			drawCommandLabels(5, 6);
		} else {
			drawCommandLabels(5, 4);
		}
	}

	public void drawHelpPage(int textIndex) {
		graphics.setColor(-12298608);
		graphics.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		drawLogo();
		titleFont.selectImage(0);
		titleFont.drawString(graphics, getString(53), 64, 3, 1);
		messageText = getString(textIndex + infoPage);
		int y = 30;
		int x = 0;
		int delim = messageText.indexOf('%');
		String part = "";
		int partCount = 0;
		// The first piece is the heading. The text needs at least two '%'; otherwise the loop
		// calls substring with -1 and throws.
		part = messageText.substring(0, delim);
		String rest = messageText.substring(delim + 1);
		delim = rest.indexOf('%');
		titleFont.drawString(graphics, part, 64, 20, 1);

		// Starting position depends on the page
		if (infoPage == 0) {
			x = 63;
			y = 40;
		} else if (infoPage == 1) {
			x = 27;
			y = 50;
		} else if (infoPage == 2) {
			x = 30;
			y = 40;
		}
		// Pieces alternate between two columns; a new row starts after each pair
		while (true) {
			part = rest.substring(0, delim);
			rest = rest.substring(delim + 1);
			smallFont.selectImage(1);
			if ((partCount & 1) == 0) {
				smallFont.drawString(graphics, "" + part, x, y, 8);
			} else {
				smallFont.drawString(graphics, "" + part, x + 10, y, 4);
			}

			delim = rest.indexOf('%');
			if ((partCount & 1) == 0) {
				y += 0;
			} else {
				y += 10;
			}
			partCount++;
			if (delim == -1) {
				break;
			}
		}

		smallFont.selectImage(1);
		if ((partCount & 1) == 0) {
			smallFont.drawString(graphics, "" + rest, x, y, 8);
		} else {
			smallFont.drawString(graphics, "" + rest, x + 10, y, 4);
		}

		// Soft-key labels for this page
		if (infoPage == 0) {
			drawCommandLabels(3, 4);
		} else if (infoPage == 2) {
			drawCommandLabels(5, 6);
		} else {
			drawCommandLabels(5, 4);
		}
	}

	public void drawPromotionChoice() {
		int x = 7;
		int y = 0;
		graphics.setColor(-12298608);
		graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		drawLogo();
		titleFont.selectImage(0);
		titleFont.drawString(graphics, getString(92), 30 + x, 3 + y, 0);
		// Each step adds 25 px, so the heading sits at y 28 and the four options at 50, 65, 80 and
		// 95. promotionChoice 0 to 3 picks which option uses font 3.
		y += 25;
		smallFont.selectImage(0);
		smallFont.drawString(graphics, getString(93), x, y + 3, 0);
		y += 25;
		int idx = 0;
		String name = getString(94);
		int optionStyle = idx++ == promotionChoice ? 3 : 1;
		drawText(name, x, y, 0, optionStyle);
		y += 15;
		name = getString(95);
		optionStyle = idx++ == promotionChoice ? 3 : 1;
		drawText(name, x, y, 0, optionStyle);
		y += 15;
		name = getString(96);
		optionStyle = idx++ == promotionChoice ? 3 : 1;
		drawText(name, x, y, 0, optionStyle);
		y += 15;
		name = getString(97);
		optionStyle = idx++ == promotionChoice ? 3 : 1;
		drawText(name, x, y, 0, optionStyle);
		drawCommandLabels(1, -1);
	}

	public static void resetGame(byte[] data) {
		turnSide = 0;
		startInfoShown = false;

		if (!quizMode && !classicReplay) {
			initTranspositionTable();
		}

		gameOver3 = false;
		resetTimer();

		whiteTimeBase = 0L;
		blackTimeBase = 0L;
		selectedCursorPos = -1;
		hot_cleared = -1;
		moveNotation = "";
		// Five spaces, so both side labels start five characters wide.
		playedMoveText = "     ";

		whiteMoveText = playedMoveText;
		blackMoveText = playedMoveText;
		iconBlinking = true;
		iconBlinkTicks = 0;
		cursorVisible = false;
		gameEnded = false;
		engineMovePending = false;
		loadPosition(data);

		// Runs after loadPosition, so it overrides the side to move read from data. It also runs
		// before setStartCursor reads that side.
		if (gameMode == 1) {
			playerSide = 0;
		}

		setStartCursor(playerSide);
		generateRootMoves(false);
		resetSequences();

		// Quiz and demo games get highlightMode 0; otherwise highlightSetting sets it.
		if (quizMode || classicReplay) {
			highlightMode = 0;
		} else {
			highlightMode = highlightSetting;
		}
	}

	public static void switchPlayer() {
		// Toggle the side to move between 0 and 1
		playerSide = (byte) ((playerSide + 1) % 2);

		// Clear the current selection
		hot_cleared = -1;
		selectedCursorPos = -1;

		// Clear the pending input text
		moveNotation = "";
	}

	public static void dimScreen() {
		// Select stroke style 1 (dotted)
		graphics.setStrokeStyle(1);

		// Black stroke colour for the grid lines
		graphics.setColor(0);

		// Draw horizontal dotted lines down the window, skipping every other row
		for (int i = 1; i < WINDOW_HEIGHT; i += 2) {
			// Pixels on even rows and even columns are never drawn, so the screen below stays
			// partly visible.
			graphics.drawLine(0, i, WINDOW_WIDTH, i);
		}

		// Draw vertical dotted lines across the window, skipping every other column
		for (int i = 1; i < WINDOW_WIDTH; i += 2) {
			graphics.drawLine(i, 0, i, WINDOW_HEIGHT);
		}

		// Restore stroke style 0 (solid lines)
		graphics.setStrokeStyle(0);
	}

	public static void showMessage(String boxText) {
		// Set first, so drawStatus draws nothing over the box.
		overlayShown = true;
		// Cover the screen with a dotted black grid
		dimScreen();

		// Count the number of '%'-delimited lines to calculate modal height
		String restOfText = boxText;
		int n = boxText.indexOf('%');
		int lines = 1;
		while (n != -1) {
			restOfText = restOfText.substring(n + 1);
			n = restOfText.indexOf('%');
			lines++;
		}

		// Calculate modal box height: 12px per line plus 6px padding
		int h = lines * 12 + 6;
		graphics.setColor(2, 79, 253);
		graphics.fillRect(0, (WINDOW_HEIGHT - h) / 2, WINDOW_WIDTH, h);
		graphics.setColor(0xffffaa00);
		graphics.drawLine(0, (WINDOW_HEIGHT - h) / 2, WINDOW_WIDTH, (WINDOW_HEIGHT - h) / 2);
		graphics.drawLine(0, (WINDOW_HEIGHT + h) / 2, WINDOW_WIDTH, (WINDOW_HEIGHT + h) / 2);

		// Draw each line of the message at 12 pixel intervals
		String curr = boxText;
		int idx = 0;
		while (true) {
			n = curr.indexOf('%');
			String seg;
			if (n != -1) {
				seg = curr.substring(0, n);
				curr = curr.substring(n + 1);
			} else {
				seg = curr;
				curr = null;
			}

			titleFont.selectImage(0);
			titleFont.drawString(graphics, "" + seg, 64, (WINDOW_HEIGHT - h) / 2 + 12 * idx + 5, 1);
			idx++;
			if (n == -1) {
				break;
			}
		}
	}

	public void drawLogo() {
		pieces[1].drawFrame(graphics, 0, 13, 15, 0);
	}

	/**
	 * Gets cell.
	 * 
	 * @param x The x
	 * @param y The y
	 * @return the value.
	 */
	public static int getHistoryScore(int x, int y) {
		// x is a 12-wide mailbox square (the move's from square); 26 is the first board square
		x -= BOARD_X_OFFSET;
		// Rows of 12 squares become rows of 8. x = 50 gives 24 after the offset, so 2 *
		// 8 + 0 = 16, and x = 61 gives 35, so 2 * 8 + 11 = 27. Squares below 26
		// give negative values, because Java division truncates toward zero.
		int fromCell = x / CELL_SIZE * BOARD_SIZE + x % CELL_SIZE;

		// y, the move's to square, is mapped the same way
		y -= BOARD_Y_OFFSET;
		// Same mapping for y. Rows are 64 entries apart in the table, so y = 38 in the x = 50
		// column reads index 16 + (8 << 6) = 528.
		int toCell = y / CELL_SIZE * BOARD_SIZE + y % CELL_SIZE;

		// Look up the table entry for this position
		return ChessHelper.historyScores[fromCell + (toCell << 6)];
	}

	/**
	 * Sets the cell.
	 * 
	 * @param x The x
	 * @param y The y
	 * @param col The col
	 */
	public static void addHistoryScore(int x, int y, int col) {
		// x is a 12-wide mailbox square (the move's from square); 26 is the first board square
		x -= BOARD_X_OFFSET;
		// Same mapping as getHistoryScore. col is narrowed to short before being added.
		int fromCell = x / CELL_SIZE * BOARD_SIZE + x % CELL_SIZE;

		// y, the move's to square, is mapped the same way
		y -= BOARD_Y_OFFSET;
		int toCell = y / CELL_SIZE * BOARD_SIZE + y % CELL_SIZE;

		// Add the value to the table entry for this position
		ChessHelper.historyScores[fromCell + (toCell << 6)] += (short) col;

	}

    /**
     * Runs after makeMove has flipped turnColor, so it tests the side that just moved. Castling
     * codes 1 to 4 test the king's start, passed-over and landing squares against the opponent.
     * The landing square is among them, so the plain king test is not needed then, and
     * skipLegalCheck does not apply. Any other castling code is rejected.
     */
    public static boolean isLegal(ChessHelper move) {
        switch (move.castling) {        // castling type of the move, 0 for none
            case 1:
                // White kingside tests e1 (30), f1 (31) and g1 (32) against black attackers (side
                // 0). Queenside tests 30, 29 and 28 instead.
                if (isAttacked(30, 0))
                    return false;
                if (isAttacked(31, 0))
                    return false;
                if (isAttacked(32, 0))
                    return false;
                break;
            case 2:
                if (isAttacked(30, 0))
                    return false;
                if (isAttacked(29, 0))
                    return false;
                if (isAttacked(28, 0))
                    return false;
                break;
            case 3:
                // Black tests e8 (114) with 115 and 116, or with 113 and 112, against white
                // attackers (side 1).
                if (isAttacked(114, 1))
                    return false;
                if (isAttacked(115, 1))
                    return false;
                if (isAttacked(116, 1))
                    return false;
                break;
            case 4:
                if (isAttacked(114, 1))
                    return false;
                if (isAttacked(113, 1))
                    return false;
                if (isAttacked(112, 1))
                    return false;
                break;
            case 0:
                // When set, ordinary moves skip the king test, but the castling square tests above
                // still run.
                if (skipLegalCheck) {
                    return true;
                }
                // the side that just moved must not leave its king attacked
                if (turnColor % 2 == 1) {
                    if (isAttacked(blackKingSquare, 1))
                        return false;
                }
                else if (isAttacked(whiteKingSquare, 0))
                    return false;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Appends pseudo-legal moves for the side to move (nonzero means white) into ChessHelper.moves
     * from index base+count, and returns the new count. The caller must leave room there. King
     * safety is not checked here. With capturesOnly set, quiet moves are dropped but pawn pushes
     * to the last rank are kept.
     */
    public static int generateMoves(int base, int count) {
        if (turnColor != 0) {
                // Slot 0 of the piece list is never read. A slot holding square 0 belongs to a
                // captured piece.
                for (int i = 1; i <= pieceListCount; i++) {
                             int square = pieceSquares[i];
                             if (square != 0) {

                                  switch (boardCells[square]) {
                                      case 1:
                                          // A double push needs both the skipped square and the
                                          // landing square empty.
                                          if (getRankIndex(square) == 2
                                            && boardCells[square + 24] == 13
                                            && boardCells[square + 12] == 13
                                            && !capturesOnly) {
                                            count = appendMoves(base, count, square, square + 24, false);
                                          }
                                          // Black pieces are even and nonzero; code 0 is
                                          // off-board. Empty (13) is odd, so it never matches.
                                          if (boardCells[square + 13] % 2 == 0
                                            && boardCells[square + 13] != 0) {
                                            count = appendMoves(base, count, square, square + 13, false);
                                          }
                                          if (boardCells[square + 11] % 2 == 0
                                            && boardCells[square + 11] != 0) {
                                            count = appendMoves(base, count, square, square + 11, false);
                                          }
                                          // enPassantSquare is 0 when unset, and no on-board
                                          // square plus 11 or 13 equals 0.
                                          if (enPassantSquare == square + 13) {
                                              count = appendMoves(base, count, square, square + 13, true);
                                          }
                                          if (enPassantSquare == square + 11) {
                                              count = appendMoves(base, count, square, square + 11, true);
                                          }
                                          if (boardCells[square + 12] == 13) {
                                              // promotions are generated even when only captures are wanted
                                              if (getRankIndex(square) == 7) {
                                                  count = appendMoves(base, count, square, square + 12, false);
                                                  break;
                                              }
                                              if (!capturesOnly) {
                                                  count = appendMoves(base, count, square, square + 12, false);
                                              }
                                          }
                                   break;
                                   case 3:
                                      // Knight offsets: ±10 and ±14 are one rank and two files,
                                      // ±23 and ±25 two ranks and one file. The two-square border
                                      // means every offset from an on-board square stays inside
                                      // the array. Example: 117 + 25 = 142. Border targets read
                                      // code 0 and are dropped by addMove.
                                      count = addMove(base, count, square, square + 10);
                                      count = addMove(base, count, square, square - 10);
                                      count = addMove(base, count, square, square + 14);
                                      count = addMove(base, count, square, square - 14);
                                      count = addMove(base, count, square, square + 23);
                                      count = addMove(base, count, square, square - 23);
                                      count = addMove(base, count, square, square + 25);
                                      count = addMove(base, count, square, square - 25);
                                   break;
                                   case 5:
                                       count = addMove(base, count, square, square + 13, 0);
                                       count = addMove(base, count, square, square - 13, 0);
                                       count = addMove(base, count, square, square + 11, 0);
                                       count = addMove(base, count, square, square - 11, 0);
                                       count = addMove(base, count, square, square + 12, 0);
                                       count = addMove(base, count, square, square - 12, 0);
                                       count = addMove(base, count, square, square + 1, 0);
                                       count = addMove(base, count, square, square - 1, 0);
                                       // Castling is offered only from e1 (30). Neither the king's
                                       // square nor the rook's square may ever have been touched
                                       // (squareMoveCounts 0), the rook must still be there, and the
                                       // squares between must be empty. Attacked-square tests are
                                       // left to isLegal.
                                       if (square == 30 && squareMoveCounts[30] == 0 && !capturesOnly) {
                                           if (squareMoveCounts[33] == 0 && boardCells[33] == 7
                                             && boardCells[31] == 13 && boardCells[32] == 13) {
                                               count = addMove(base, count, square, square + 2, 1);
                                           }
                                           if (squareMoveCounts[26] == 0 && boardCells[26] == 7
                                             && boardCells[27] == 13 && boardCells[28] == 13 && boardCells[29] == 13) {
                                               count = addMove(base, count, square, square - 2, 2);
                                           }
                                       }
                                   break;
                                   case 7:
                                      count = appendRayMoves(base, count, square, square + 12);
                                      count = appendRayMoves(base, count, square, square - 12);
                                      count = appendRayMoves(base, count, square, square + 1);
                                      count = appendRayMoves(base, count, square, square - 1);
                                   break;
                                   case 9:
                                      count = appendRayMoves(base, count, square, square + 13);
                                      count = appendRayMoves(base, count, square, square - 13);
                                      count = appendRayMoves(base, count, square, square + 11);
                                      count = appendRayMoves(base, count, square, square - 11);
                                      count = appendRayMoves(base, count, square, square + 12);
                                      count = appendRayMoves(base, count, square, square - 12);
                                      count = appendRayMoves(base, count, square, square + 1);
                                      count = appendRayMoves(base, count, square, square - 1);
                                   break;
                                   case 11:
                                      count = appendRayMoves(base, count, square, square + 13);
                                      count = appendRayMoves(base, count, square, square - 13);
                                      count = appendRayMoves(base, count, square, square + 11);
                                      count = appendRayMoves(base, count, square, square - 11);
                                   break;
                                   default:
                                   break;
                              }
                          }
                              }
        }
        else {
                for (int i = 1; i <= pieceListCount; i++) {
                             int square = pieceSquares[i];
                             if (square != 0) {

                                  switch (boardCells[square]) {
                                      case 2:
                                          if (getRankIndex(square) == 7
                                            && boardCells[square - 24] == 13
                                            && boardCells[square - 12] == 13
                                            && !capturesOnly) {
                                            count = appendMoves(base, count, square, square - 24, false);
                                          }
                                          // White pieces are odd, but empty (13) is odd too, so it
                                          // is excluded explicitly.
                                          if (boardCells[square - 13] % 2 == 1
                                            && boardCells[square - 13] != 13) {
                                            count = appendMoves(base, count, square, square - 13, false);
                                          }
                                          if (boardCells[square - 11] % 2 == 1
                                            && boardCells[square - 11] != 13) {
                                            count = appendMoves(base, count, square, square - 11, false);
                                          }
                                          if (enPassantSquare == square - 13) {
                                              count = appendMoves(base, count, square, square - 13, true);
                                          }
                                          if (enPassantSquare == square - 11) {
                                              count = appendMoves(base, count, square, square - 11, true);
                                          }
                                          if (boardCells[square - 12] == 13) {
                                              // promotions are generated even when only captures are wanted
                                              if (getRankIndex(square) == 2) {
                                                  count = appendMoves(base, count, square, square - 12, false);
                                                  break;
                                              }
                                              if (!capturesOnly) {
                                                  count = appendMoves(base, count, square, square - 12, false);
                                              }
                                          }
                                   break;
                                   case 4:
                                      count = addMove(base, count, square, square + 10);
                                      count = addMove(base, count, square, square - 10);
                                      count = addMove(base, count, square, square + 14);
                                      count = addMove(base, count, square, square - 14);
                                      count = addMove(base, count, square, square + 23);
                                      count = addMove(base, count, square, square - 23);
                                      count = addMove(base, count, square, square + 25);
                                      count = addMove(base, count, square, square - 25);
                                   break;
                                   case 6:
                                       count = addMove(base, count, square, square + 13, 0);
                                       count = addMove(base, count, square, square - 13, 0);
                                       count = addMove(base, count, square, square + 11, 0);
                                       count = addMove(base, count, square, square - 11, 0);
                                       count = addMove(base, count, square, square + 12, 0);
                                       count = addMove(base, count, square, square - 12, 0);
                                       count = addMove(base, count, square, square + 1, 0);
                                       count = addMove(base, count, square, square - 1, 0);
                                       // This mirrors the white rule from e8 (114), with rooks on
                                       // 117 and 110.
                                       if (square == 114 && squareMoveCounts[114] == 0 && !capturesOnly) {
                                           if (squareMoveCounts[117] == 0 && boardCells[117] == 8
                                             && boardCells[115] == 13 && boardCells[116] == 13) {
                                               count = addMove(base, count, square, square + 2, 3);
                                           }
                                           if (squareMoveCounts[110] == 0 && boardCells[110] == 8
                                             && boardCells[111] == 13 && boardCells[112] == 13 && boardCells[113] == 13) {
                                               count = addMove(base, count, square, square - 2, 4);
                                           }
                                       }
                                   break;
                                   case 8:
                                      count = appendRayMoves(base, count, square, square + 12);
                                      count = appendRayMoves(base, count, square, square - 12);
                                      count = appendRayMoves(base, count, square, square + 1);
                                      count = appendRayMoves(base, count, square, square - 1);
                                   break;
                                   case 10:
                                      count = appendRayMoves(base, count, square, square + 13);
                                      count = appendRayMoves(base, count, square, square - 13);
                                      count = appendRayMoves(base, count, square, square + 11);
                                      count = appendRayMoves(base, count, square, square - 11);
                                      count = appendRayMoves(base, count, square, square + 12);
                                      count = appendRayMoves(base, count, square, square - 12);
                                      count = appendRayMoves(base, count, square, square + 1);
                                      count = appendRayMoves(base, count, square, square - 1);
                                   break;
                                   case 12:
                                      count = appendRayMoves(base, count, square, square + 13);
                                      count = appendRayMoves(base, count, square, square - 13);
                                      count = appendRayMoves(base, count, square, square + 11);
                                      count = appendRayMoves(base, count, square, square - 11);
                                   break;
                                   default:
                                   break;
                              }
                          }
                              }
        }
        return count;
    }

    /**
     * Tests the king of the side to move (1 = white) against the other side's pieces.
     */
    public static boolean isInCheck() {
        if (turnColor == 1) {
            if (isAttacked(whiteKingSquare, 0))
                return true;
        }
        else
        if (isAttacked(blackKingSquare, 1))
            return true;
        return false;
    }

    // attackerSide odd: attacked by white pieces, even: attacked by black pieces
    public static boolean isAttacked(int square, int attackerSide) {
        // For each direction, the first step also checks for the enemy king. The slide then starts
        // on that same square and stops at the first off-board or non-empty square.
        if (attackerSide % 2 != 0) {
            for (int dir = 0; dir < 4; dir++) {
                int target = square + straightDirections[dir];
                if (boardCells[target] == 5)
                    return true;
                for (; boardCells[target] != 0; target += straightDirections[dir]) {
                    if (boardCells[target] == 7 || boardCells[target] == 9)
                        return true;
                    if (boardCells[target] != 13)
                        break;
                }
            }
            for (int dir = 0; dir < 4; dir++) {
                int target = square + diagonalDirections[dir];
                // A white pawn counts only on odd-indexed diagonal directions, so
                // diagonalDirections must hold the two downward steps at odd indices. The black
                // branch below uses the even ones.
                if (boardCells[target] == 1 && dir % 2 != 0)
                    return true;
                if (boardCells[target] == 5)
                    return true;
                for (; boardCells[target] != 0; target += diagonalDirections[dir]) {
                    if (boardCells[target] == 11 || boardCells[target] == 9)
                        return true;
                    if (boardCells[target] != 13)
                        break;
                }
            }
            for (int dir = 0; dir < 8; dir++) {
                int target = square + knightOffsets[dir];
                if (boardCells[target] == 3)
                    return true;
            }
            return false;
        }
        for (int dir = 0; dir < 4; dir++) {
            int target = square + straightDirections[dir];
            if (boardCells[target] == 6)
                return true;
            for (; boardCells[target] != 0; target += straightDirections[dir]) {
                if (boardCells[target] == 8 || boardCells[target] == 10)
                    return true;
                if (boardCells[target] != 13)
                    break;
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            int target = square + diagonalDirections[dir];
            if (boardCells[target] == 2 && dir % 2 == 0)
                return true;
            if (boardCells[target] == 6)
                return true;
            for (; boardCells[target] != 0; target += diagonalDirections[dir]) {
                if (boardCells[target] == 12 || boardCells[target] == 10)
                    return true;
                if (boardCells[target] != 13)
                    break;
            }
        }
        for (int dir = 0; dir < 8; dir++) {
            int target = square + knightOffsets[dir];
            if (boardCells[target] == 4)
                return true;
        }
        return false;
    }

    public static ChessHelper makeMove(ChessHelper move) {
        byte enPassant = move.enPassant;
        byte from = move.from;
        byte to = move.to;
        byte promotion = move.promotion;
        byte castling = move.castling;

        ChessHelper.hashHistory[hashHistoryCount++] = hashKey;

        // The hash is updated before the board changes. The mover comes out of from, then whatever
        // sits on to comes out, then the mover goes in on to. An empty target is code 13, so
        // zobristPieces needs a row for it. Promotion and castling correct this afterwards.
        hashKey ^= zobristPieces[boardCells[from]][from];
        hashKey ^= zobristPieces[boardCells[to]][to];
        hashKey ^= zobristPieces[boardCells[from]][to];
        // This has to read the old square before it is cleared below. When there was no en passant
        // square, it toggles zobristEnPassant[0].
        hashKey ^= zobristEnPassant[enPassantSquare];
        // XORing both side keys swaps which one is in the hash, whichever side moved.
        hashKey ^= zobristSide[0];
        hashKey ^= zobristSide[1];

        enPassantSquare = 0;

        // The counter is saved per ply before it changes, so the previous value can be restored;
        // ply itself is not advanced here.
        halfMoveClocks[ply] = halfMoveClock;

         // Only a quiet non-pawn move extends the count; any pawn move or capture resets it to 0.
         if (boardCells[from] != 1 && boardCells[from] != 2 && boardCells[to] == 13) {
         halfMoveClock++;
         }
         else
         {
         halfMoveClock = 0;
         }

        // When the target square is empty, squareSlots[to] is 0, so this and the next write land in
        // slot 0 of pieceSquares. The generator loops start at 1, so slot 0 is scratch, and a
        // move.capturedIndex of 0 means nothing was taken.
        move.capturedIndex = (byte) squareSlots[to];
        pieceSquares[squareSlots[to]] = 0;
        pieceSquares[squareSlots[from]] = to;
        squareSlots[to] = squareSlots[from];
        squareSlots[from] = 0;

         // Capturing a piece other than a pawn lowers nonPawnPieceCount. An empty target (13)
         // leaves it alone.
         switch (boardCells[to]) {
         case 1:
         case 2:
         case 13:
         break;
         default:
            nonPawnPieceCount--;
            break;
         }

                 if (boardCells[from] == 1) {

                     if (promotion != 0) {
                       // The generic step above hashed a pawn onto to, so that key is swapped for
                       // the promoted piece's key. The promotion code is written straight onto the
                       // board.
                       hashKey ^= zobristPieces[boardCells[from]][to];
                       hashKey ^= zobristPieces[promotion][to];

                       boardCells[to] = promotion;
                       boardCells[from] = 13;

                       squareMoveCounts[to]++;
                       squareMoveCounts[from]++;

                       turnColor ^= 1;
                       return move;
                     }

                     if (enPassant != 0) {
                      // remove the black pawn captured en passant
                      hashKey ^= zobristPieces[2][to - 12];

                      boardCells[to] = 1;
                      boardCells[from] = 13;
                      boardCells[to - 12] = 13;

                      squareMoveCounts[to]++;
                      squareMoveCounts[from]++;
                      squareMoveCounts[to - 12]++;

                      turnColor ^= 1;
                      // move.capturedIndex is replaced by the slot of the pawn behind the target,
                      // because the generic step above only saw the empty target square.
                      move.capturedIndex = (byte) squareSlots[to - 12];
                      pieceSquares[squareSlots[to - 12]] = 0;
                      squareSlots[to - 12] = 0;
                      return move;
                   }

                   // A double push leaves the skipped square as the en passant square and hashes
                   // it in, whether or not a black pawn can take. Example: 38 to 62 sets 50.
                   if (to == from + 24) {
                       enPassantSquare = from + 12;
                       hashKey ^= zobristEnPassant[enPassantSquare];
                   }
               boardCells[to] = 1;
               boardCells[from] = 13;
               squareMoveCounts[to]++;
               squareMoveCounts[from]++;
               turnColor ^= 1;
               return move;
         }

         if (boardCells[from] == 2) {

             if (promotion != 0) {
                    hashKey ^= zobristPieces[boardCells[from]][to];
                    hashKey ^= zobristPieces[promotion][to];

                    boardCells[to] = promotion;
                    boardCells[from] = 13;

                    squareMoveCounts[to]++;
                    squareMoveCounts[from]++;

                    turnColor ^= 1;
                    return move;
                 }

                 if (enPassant != 0) {
                      // remove the white pawn captured en passant
                      hashKey ^= zobristPieces[1][to + 12];

                      boardCells[to] = 2;
                      boardCells[from] = 13;
                      boardCells[to + 12] = 13;

                      squareMoveCounts[to]++;
                      squareMoveCounts[from]++;
                      squareMoveCounts[to + 12]++;

                      turnColor ^= 1;
                      move.capturedIndex = (byte) squareSlots[to + 12];
                      pieceSquares[squareSlots[to + 12]] = 0;
                      squareSlots[to + 12] = 0;
                      return move;
                 }

                 // Example: 98 to 74 sets 86.
                 if (to == from - 24) {
                       enPassantSquare = from - 12;
                       hashKey ^= zobristEnPassant[enPassantSquare];
                 }
               boardCells[to] = 2;
               boardCells[from] = 13;
               squareMoveCounts[to]++;
               squareMoveCounts[from]++;
               turnColor ^= 1;
               return move;
         }

          if (boardCells[from] != 5 && boardCells[from] != 6) {
                 boardCells[to] = boardCells[from];
                 boardCells[from] = 13;

                 if (squareMoveCounts[30] == 0 && boardCells[to] == 7) {
                        hashKey ^= zobristWhiteKingside[squareMoveCounts[33] == 0 ? 1 : 0];
                        hashKey ^= zobristWhiteQueenside[squareMoveCounts[26] == 0 ? 1 : 0];
                        squareMoveCounts[to]++;
                        squareMoveCounts[from]++;
                        hashKey ^= zobristWhiteKingside[squareMoveCounts[33] == 0 ? 1 : 0];
                        hashKey ^= zobristWhiteQueenside[squareMoveCounts[26] == 0 ? 1 : 0];
                 }
                 else if (squareMoveCounts[114] == 0 && boardCells[to] == 8) {
                        hashKey ^= zobristBlackKingside[squareMoveCounts[117] == 0 ? 1 : 0];
                        hashKey ^= zobristBlackQueenside[squareMoveCounts[110] == 0 ? 1 : 0];
                        squareMoveCounts[to]++;
                        squareMoveCounts[from]++;
                        hashKey ^= zobristBlackKingside[squareMoveCounts[117] == 0 ? 1 : 0];
                        hashKey ^= zobristBlackQueenside[squareMoveCounts[110] == 0 ? 1 : 0];
                 }
                 else {
                      squareMoveCounts[to]++;
                      squareMoveCounts[from]++;
                 }

                 turnColor ^= 1;
                 return move;
         }

                       if (boardCells[from] == 5) {
                          // white king moves: castling rights are lost
                          if (squareMoveCounts[30] == 0) {
                                     hashKey ^= zobristWhiteKingside[squareMoveCounts[33] == 0 ? 1 : 0];
                                     hashKey ^= zobristWhiteQueenside[squareMoveCounts[26] == 0 ? 1 : 0];

                                     hashKey ^= zobristWhiteKingside[0];
                                     hashKey ^= zobristWhiteQueenside[0];
                          }
                              whiteKingSquare = to;
                              boardCells[to] = 5;
                              boardCells[from] = 13;

                              squareMoveCounts[to]++;
                              squareMoveCounts[from]++;

                              turnColor ^= 1;

                                  // The king was already hashed and placed by the generic steps;
                                  // only the rook moves here. Example: kingside castling takes the
                                  // king from 30 to 32 and the rook from 33 to 31.
                                  if (castling == 1) {
                                          // rook h1 -> f1
                                          hashKey ^= zobristPieces[7][33];
                                          hashKey ^= zobristPieces[7][31];
                                          boardCells[33] = 13;
                                          boardCells[31] = 7;

                                          squareMoveCounts[33]++;
                                          squareMoveCounts[31]++;
                                          // Records which castling white played: 1 kingside, 2
                                          // queenside.
                                          whiteCastled = 1;
                                          pieceSquares[squareSlots[33]] = 31;
                                          squareSlots[31] = squareSlots[33];
                                          squareSlots[33] = 0;
                                          return move;
                                  }

                                  if (castling == 2) {
                                          // rook a1 -> d1
                                          hashKey ^= zobristPieces[7][26];
                                          hashKey ^= zobristPieces[7][29];
                                          boardCells[26] = 13;
                                          boardCells[29] = 7;

                                          squareMoveCounts[26]++;
                                          squareMoveCounts[29]++;
                                          whiteCastled = 2;
                                          pieceSquares[squareSlots[26]] = 29;
                                          squareSlots[29] = squareSlots[26];
                                          squareSlots[26] = 0;
                                          return move;
                                  }
                             // A plain king move with no rook to shift.
                             return move;
                       }

                          // black king moves: castling rights are lost
                          if (squareMoveCounts[114] == 0) {
                                     hashKey ^= zobristBlackKingside[squareMoveCounts[117] == 0 ? 1 : 0];
                                     hashKey ^= zobristBlackQueenside[squareMoveCounts[110] == 0 ? 1 : 0];

                                     hashKey ^= zobristBlackKingside[0];
                                     hashKey ^= zobristBlackQueenside[0];
                          }
                              // Only black king moves reach this point; white king moves and all
                              // other pieces returned above.
                              blackKingSquare = to;
                              boardCells[to] = 6;
                              boardCells[from] = 13;

                              squareMoveCounts[to]++;
                              squareMoveCounts[from]++;

                              turnColor ^= 1;

                            if (castling == 3) {
                                    // rook h8 -> f8
                                    hashKey ^= zobristPieces[8][117];
                                    hashKey ^= zobristPieces[8][115];
                                    boardCells[117] = 13;
                                    boardCells[115] = 8;

                                    squareMoveCounts[117]++;
                                    squareMoveCounts[115]++;
                                    // Records which castling black played: 3 kingside, 4
                                    // queenside.
                                    blackCastled = 3;
                                    pieceSquares[squareSlots[117]] = 115;
                                    squareSlots[115] = squareSlots[117];
                                    squareSlots[117] = 0;
                                    return move;
                            }

                            if (castling == 4) {
                                    // rook a8 -> d8
                                    hashKey ^= zobristPieces[8][110];
                                    hashKey ^= zobristPieces[8][113];
                                    boardCells[110] = 13;
                                    boardCells[113] = 8;

                                    squareMoveCounts[110]++;
                                    squareMoveCounts[113]++;
                                    blackCastled = 4;
                                    pieceSquares[squareSlots[110]] = 113;
                                    squareSlots[113] = squareSlots[110];
                                    squareSlots[110] = 0;
                                    return move;
                            }
                            return move;
        }

    /**
     * Used for king steps. Castling moves are recorded with capturedPiece 13 and their code in castling.
     * An off-board target adds nothing, and in captures-only mode a move to an empty square adds
     * nothing. Entries of ChessHelper.moves are overwritten in place at base+count.
     */
    public static int addMove(int base, int count, int from, int to, int castling) {
        if (boardCells[to] == 0)
            return count;
        if (boardCells[to] == 13)
                 if (capturesOnly)
                    return count;
        if (castling != 0) {
                 ChessHelper.moves[base + count].from = (byte) from;
                 ChessHelper.moves[base + count].to = (byte) to;
                 ChessHelper.moves[base + count].capturedPiece = 13;
                 ChessHelper.moves[base + count].castling = (byte) castling;
                 ChessHelper.moves[base + count].promotion = 0;
                 ChessHelper.moves[base + count].enPassant = 0;
                 count++;
                 return count;
        }

                 if (boardCells[to] == 13) {
                     ChessHelper.moves[base + count].from = (byte) from;
                     ChessHelper.moves[base + count].to = (byte) to;
                     ChessHelper.moves[base + count].capturedPiece = 13;
                     ChessHelper.moves[base + count].castling = 0;
                     ChessHelper.moves[base + count].promotion = 0;
                     ChessHelper.moves[base + count].enPassant = 0;
                     count++;
                     return count;
                 }

                 // Empty was handled above, so parity now separates friend from foe: odd is white,
                 // even is black. A target of the mover's own colour adds nothing.
                 if (boardCells[to] % 2 != boardCells[from] % 2) {
                     ChessHelper.moves[base + count].from = (byte) from;
                     ChessHelper.moves[base + count].to = (byte) to;
                     ChessHelper.moves[base + count].capturedPiece = boardCells[to];
                     ChessHelper.moves[base + count].castling = 0;
                     ChessHelper.moves[base + count].promotion = 0;
                     ChessHelper.moves[base + count].enPassant = 0;
                     count++;
                     return count;
                 }
        return count;
    }

    /**
     * The knight form, with no castling code. It follows the same off-board, captures-only and
     * colour rules.
     */
    public static int addMove(int base, int count, int from, int to) {
        if (boardCells[to] == 0)
            return count;
        if (boardCells[to] == 13)
                 if (capturesOnly)
                    return count;

                 if (boardCells[to] == 13) {
                     ChessHelper.moves[base + count].from = (byte) from;
                     ChessHelper.moves[base + count].to = (byte) to;
                     ChessHelper.moves[base + count].capturedPiece = 13;
                     ChessHelper.moves[base + count].castling = 0;
                     ChessHelper.moves[base + count].promotion = 0;
                     ChessHelper.moves[base + count].enPassant = 0;
                     count++;
                     return count;
                 }

                 if (boardCells[to] % 2 != boardCells[from] % 2) {
                     ChessHelper.moves[base + count].from = (byte) from;
                     ChessHelper.moves[base + count].to = (byte) to;
                     ChessHelper.moves[base + count].capturedPiece = boardCells[to];
                     ChessHelper.moves[base + count].castling = 0;
                     ChessHelper.moves[base + count].promotion = 0;
                     ChessHelper.moves[base + count].enPassant = 0;
                     count++;
                     return count;
                 }
        return count;
    }

    // Adds the move from 'from' to 'to' to the move list (four entries for a promotion); returns the new count.
    public static int appendMoves(int base, int count, int from, int to, boolean pawn)
    {
        if (boardCells[to] == 0)
        {
            return count;
        }
        // With pawn set, one entry is written with enPassant = 1 and capturedPiece holding the other side's
        // pawn code (2 when the mover is code 1). unmakeMove reads enPassant != 0 to put that pawn back
        // at to - 12 or to + 12 instead of on 'to'.
        if (pawn)
        {
            if (boardCells[from] == 1)
            {
                ChessHelper.moves[base + count].from = (byte) from;
                ChessHelper.moves[base + count].to = (byte) to;
                ChessHelper.moves[base + count].capturedPiece = 2;
                ChessHelper.moves[base + count].castling = 0;
                ChessHelper.moves[base + count].promotion = 0;
                ChessHelper.moves[base + count].enPassant = 1;
                count++;
                return count;
            }
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = 1;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 0;
            ChessHelper.moves[base + count].enPassant = 1;
            count++;
            return count;
        }
        byte targetPiece = boardCells[to];
        // A code-1 piece moving from rank 7, as getRankIndex reports it, yields four entries. Their
        // promotion fields are 9, 7, 3 and 11, the codes evaluateEndgame scores 900, 500, 310 and
        // 325. Callers must leave room for four entries past base + count.
        if (boardCells[from] == 1 && getRankIndex(from) == 7)
        {
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = targetPiece;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 9;
            ChessHelper.moves[base + count].enPassant = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = targetPiece;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 7;
            ChessHelper.moves[base + count].enPassant = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = targetPiece;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 3;
            ChessHelper.moves[base + count].enPassant = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = targetPiece;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 11;
            ChessHelper.moves[base + count].enPassant = 0;
            count++;
            return count;
        }
        // Same as above for code 2 moving from rank 2, using the even codes 10, 8, 4 and 12.
        if (boardCells[from] == 2 && getRankIndex(from) == 2)
        {
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = targetPiece;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 10;
            ChessHelper.moves[base + count].enPassant = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = targetPiece;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 8;
            ChessHelper.moves[base + count].enPassant = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = targetPiece;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 4;
            ChessHelper.moves[base + count].enPassant = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].capturedPiece = targetPiece;
            ChessHelper.moves[base + count].castling = 0;
            ChessHelper.moves[base + count].promotion = 12;
            ChessHelper.moves[base + count].enPassant = 0;
            count++;
            return count;
        }
        // capturedPiece records what stood on 'to' (13 when it was empty) so unmakeMove can put it back.
        // castling stays 0 here, because makeMove reads values 1 to 4 in that field as castling.
        ChessHelper.moves[base + count].from = (byte) from;
        ChessHelper.moves[base + count].to = (byte) to;
        ChessHelper.moves[base + count].capturedPiece = targetPiece;
        ChessHelper.moves[base + count].castling = 0;
        ChessHelper.moves[base + count].promotion = 0;
        ChessHelper.moves[base + count].enPassant = 0;
        count++;
        return count;
    }

    // Adds the sliding moves along the direction given by 'from' -> 'to'; returns the new count.
    public static int appendRayMoves(int base, int count, int from, int to)
    {
        if (boardCells[to] == 0)
        {
            return count;
        }
        // step is the ray direction. For example, from 50 to 62 gives 12, so the scan visits 62,
        // 74, 86 and so on until it leaves the board or meets a piece.
        int step = to - from;
        boolean blocked = false;
        do
        {
            // An empty square lets the ray continue. While capturesOnly, empty squares are stepped over
            // without being recorded, so only the capture that ends the ray is listed.
            if (boardCells[to] == 13)
            {
                if (!capturesOnly)
                {
                    ChessHelper.moves[base + count].from = (byte) from;
                    ChessHelper.moves[base + count].to = (byte) to;
                    ChessHelper.moves[base + count].capturedPiece = 13;
                    ChessHelper.moves[base + count].castling = 0;
                    ChessHelper.moves[base + count].promotion = 0;
                    ChessHelper.moves[base + count].enPassant = 0;
                    count++;
                }
                to += step;
            }
            else if (boardCells[to] % 2 != boardCells[from] % 2)
            {
                ChessHelper.moves[base + count].from = (byte) from;
                ChessHelper.moves[base + count].to = (byte) to;
                ChessHelper.moves[base + count].capturedPiece = boardCells[to];
                ChessHelper.moves[base + count].castling = 0;
                ChessHelper.moves[base + count].promotion = 0;
                ChessHelper.moves[base + count].enPassant = 0;
                count++;
                blocked = true;
            }
            else
            {
                blocked = true;
            }
        }
        while (!blocked && boardCells[to] != 0);
        return count;
    }

    // Moves the piece on 'to' back to 'from' and restores the captured piece (and the rook after castling).
    public static ChessHelper unmakeMove(ChessHelper playedMove)
    {
        byte enPassant = playedMove.enPassant;
        byte from = playedMove.from;
        byte to = playedMove.to;
        byte capturedPiece = playedMove.capturedPiece;
        byte promotion = playedMove.promotion;
        byte castling = playedMove.castling;
        // ply is not changed here, so it must already point at the halfMoveClocks entry for the
        // position being returned to.
        hashHistoryCount--;
        halfMoveClock = halfMoveClocks[ply];
        // squareSlots maps a square to a piece slot, and pieceSquares maps the slot back to its
        // square, so both must change together. playedMove.capturedIndex holds the slot of whatever stood on 'to'.
        // When it is 0, pieceSquares[0] is overwritten, a slot that evaluateEndgame never reads
        // because its loops start at 1.
        squareSlots[from] = squareSlots[to];
        squareSlots[to] = playedMove.capturedIndex;
        pieceSquares[squareSlots[to]] = to;
        pieceSquares[squareSlots[from]] = from;

        // Taking back any move whose capturedPiece is not 1, 2 or 13 raises nonPawnPieceCount, which
        // evaluateEndgame compares with rootNonPawnPieceCount.
        switch (capturedPiece)
        {
            case 1:
            case 2:
            case 13:
                break;
            default:
                nonPawnPieceCount++;
                break;
        }

        // The enPassant now on 'to' decides how the move is taken back. Code 1 with enPassant set is an en
        // passant capture: 'to' becomes empty and the code-2 pawn returns to to - 12, since code 1
        // advances by +12 per row.
        if (boardCells[to] == 1)
        {
            if (enPassant != 0)
            {
                boardCells[to] = 13;
                boardCells[from] = 1;
                boardCells[to - 12] = 2;
                // Every square the undo changes has its squareMoveCounts entry lowered by one.
                squareMoveCounts[to]--;
                squareMoveCounts[from]--;
                squareMoveCounts[to - 12]--;
                turnColor ^= 1;
                squareSlots[to - 12] = playedMove.capturedIndex;
                pieceSquares[playedMove.capturedIndex] = to - 12;
                squareSlots[to] = 0;
                return playedMove;
            }
            else
            {
                boardCells[to] = capturedPiece;
                boardCells[from] = 1;
                squareMoveCounts[to]--;
                squareMoveCounts[from]--;
                turnColor ^= 1;
                return playedMove;
            }
        }
        if (boardCells[to] == 2)
        {
            if (enPassant != 0)
            {
                boardCells[to] = 13;
                boardCells[from] = 2;
                boardCells[to + 12] = 1;
                squareMoveCounts[to]--;
                squareMoveCounts[from]--;
                squareMoveCounts[to + 12]--;
                turnColor ^= 1;
                squareSlots[to + 12] = playedMove.capturedIndex;
                pieceSquares[playedMove.capturedIndex] = to + 12;
                squareSlots[to] = 0;
                return playedMove;
            }
            else
            {
                boardCells[to] = capturedPiece;
                boardCells[from] = 2;
                squareMoveCounts[to]--;
                squareMoveCounts[from]--;
                turnColor ^= 1;
                return playedMove;
            }
        }
        // This path swaps an ordinary piece back. Promotions must not take it, because the piece
        // on 'to' is the promoted one and has to become a pawn again. Codes 5 and 6 are excluded
        // because taking them back also sets whiteKingSquare or blackKingSquare and may return a castled
        // rook.
        if (boardCells[to] != 5 && boardCells[to] != 6 && promotion == 0)
        {
            boardCells[from] = boardCells[to];
            boardCells[to] = capturedPiece;
            squareMoveCounts[to]--;
            squareMoveCounts[from]--;
            turnColor ^= 1;
            return playedMove;
        }
        // The promoted piece's parity tells which pawn code to restore: odd gives 1, even gives 2.
        if (promotion != 0)
        {
            if ((boardCells[to] % 2) != 0)
            {
                boardCells[to] = capturedPiece;
                boardCells[from] = 1;
                squareMoveCounts[to]--;
                squareMoveCounts[from]--;
                turnColor ^= 1;
                return playedMove;
            }
            else
            {
                boardCells[to] = capturedPiece;
                boardCells[from] = 2;
                squareMoveCounts[to]--;
                squareMoveCounts[from]--;
                turnColor ^= 1;
                return playedMove;
            }
        }

        // castling values 1 and 2 mark castling for code 5. The code-7 rook returns from 31 to 33
        // or from 29 to 26, and its slot follows it in squareSlots and pieceSquares. whiteKingSquare keeps the
        // square of code 5.
        if (boardCells[to] == 5)
        {
            whiteKingSquare = from;
            boardCells[to] = capturedPiece;
            boardCells[from] = 5;
            squareMoveCounts[to]--;
            squareMoveCounts[from]--;
            turnColor ^= 1;
            if (castling == 1)
            {
                boardCells[33] = 7;
                boardCells[31] = 13;
                squareMoveCounts[33]--;
                squareMoveCounts[31]--;
                whiteCastled = 0;
                squareSlots[33] = squareSlots[31];
                squareSlots[31] = 0;
                pieceSquares[squareSlots[33]] = 33;
                return playedMove;
            }
            if (castling == 2)
            {
                boardCells[26] = 7;
                boardCells[29] = 13;
                squareMoveCounts[26]--;
                squareMoveCounts[29]--;
                whiteCastled = 0;
                squareSlots[26] = squareSlots[29];
                squareSlots[29] = 0;
                pieceSquares[squareSlots[26]] = 26;
                return playedMove;
            }
            return playedMove;
        }
        // Same as above for code 6, with castling values 3 and 4 and the code-8 rook returning
        // from 115 to 117 or from 113 to 110. blackKingSquare keeps the square of code 6.
        blackKingSquare = from;
        boardCells[to] = capturedPiece;
        boardCells[from] = 6;
        squareMoveCounts[to]--;
        squareMoveCounts[from]--;
        turnColor ^= 1;
        if (castling == 3)
        {
            boardCells[117] = 8;
            boardCells[115] = 13;
            squareMoveCounts[117]--;
            squareMoveCounts[115]--;
            blackCastled = 0;
            squareSlots[117] = squareSlots[115];
            squareSlots[115] = 0;
            pieceSquares[squareSlots[117]] = 117;
            return playedMove;
        }
        if (castling == 4)
        {
            boardCells[110] = 8;
            boardCells[113] = 13;
            squareMoveCounts[110]--;
            squareMoveCounts[113]--;
            blackCastled = 0;
            squareSlots[110] = squareSlots[113];
            squareSlots[113] = 0;
            pieceSquares[squareSlots[110]] = 110;
            return playedMove;
        }
        return playedMove;
    }

    /**
     * Two moves match only when all seven fields agree, capturedIndex included.
     */
    public static boolean sameMove(ChessHelper firstMove, ChessHelper secondMove)
    {
        if ((firstMove.capturedPiece == secondMove.capturedPiece && firstMove.capturedIndex == secondMove.capturedIndex && firstMove.castling == secondMove.castling && firstMove.enPassant == secondMove.enPassant && firstMove.from == secondMove.from && firstMove.to == secondMove.to && firstMove.promotion == secondMove.promotion))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * With no moves to take back, message 143 shows in state 11 with a stateAfterMessage of 6. Otherwise
     * state 66 is entered, and resumeState keeps the state to return to.
     */
    public static void requestUndoAll()
    {
        if (moveCount == 0)
        {
            messageText = getString(143);
            screenState = 11;
            stateAfterMessage = 6;
            lastTickTime = System.currentTimeMillis();
        }
        else
        {
            messageFramePending = true;
            resumeState = screenState;
            screenState = 66;
        }
    }

    public static void requestRedoAll()
    {
        // When moveCount equals entryCount, redo refuses with message 140, except while loadingGame.
        if (moveCount == entryCount && !loadingGame)
        {
            messageText = getString(140);
            screenState = 11;
            stateAfterMessage = 6;
            lastTickTime = System.currentTimeMillis();
        }
        else
        {
            messageFramePending = true;
            resumeState = screenState;
            screenState = 67;
        }
    }

    public static void undoMove()
    {
        hot_cleared = -1;
        selectedCursorPos = -1;
        moveNotation = "";
        if (moveCount == 0)
        {
            messageText = getString(143);
            screenState = 11;
            stateAfterMessage = 6;
            lastTickTime = System.currentTimeMillis();
            return;
        }
        gameEnded = false;
        gameResult = 0;
        // The two latest hashHistory entries are saved here and written back to the same slots at
        // the end (moveCount drops by one in between). Whatever the calls below leave in those
        // slots is replaced.
        int restoredHash = ChessHelper.hashHistory[moveCount - 1];
        int savedPrev = moveCount > 1 ? ChessHelper.hashHistory[moveCount - 2] : 0;
        moveCount--;
        historyMove = unpackMove(moveStack[moveCount]);
        unmakeMove(historyMove);
        switch (historyMove.capturedPiece)
        {
            case 13:
            case 0:
                break;
            default:
                // capturedPiece is the captured code, so code - 1 indexes the twelve capturedPieceCounts
                // entries. Codes 0 and 13 are skipped because they mean nothing was captured.
                capturedPieceCounts[historyMove.capturedPiece - 1]--;
                break;
        }
        if (moveCount != 0)
        {
            // unmakeMove first takes the previous move back, so makeMove is handed it on the
            // position before it.
            historyMove = unpackMove(moveStack[moveCount - 1]);
            unmakeMove(historyMove);
            makeMove(historyMove);
            if (moveCount > 1)
            {
                historyMove = unpackMove(moveStack[moveCount - 2]);
                playedMoveText = "".concat(String.valueOf(ChessHelper.toNotation(historyMove)));
                playedMoveText = "".concat(String.valueOf(ChessHelper.formatMove(playedMoveText, historyMove)));
            }
            else
            {
                playedMoveText = "      ";
            }
            if (turnSide != 0)
            {
                whiteMoveText = playedMoveText;
            }
            else
            {
                blackMoveText = playedMoveText;
            }
        }
        else
        {
            enPassantSquare = 0;
            playedMoveText = "      ";
            whiteMoveText = playedMoveText;
            blackMoveText = playedMoveText;
        }
        byte savedTurn = turnSide;
        turnSide = playerSide;
        // Unless undoingBatch is set, the analysis is rebuilt: resetSequences runs, then each
        // remaining move goes to followBook (only when inBook is set). During this, turnSide is
        // playerSide and batchReplay is held true; turnSide is put back afterwards.
        if (!undoingBatch)
        {
            resetSequences();
            batchReplay = true;
            for (int i = 0; i < moveCount; i++)
            {
                if (inBook)
                {
                    followBook(unpackMove(moveStack[i]));
                }
            }
            batchReplay = false;
            countBookFromSquares();
            generateRootMoves(false);
        }
        turnSide = savedTurn;
        screenState = 6;
        if (playerSide == turnSide)
        {
            ownLabel = playedMoveText;
        }
        else
        {
            lastMoveText = playedMoveText;
        }
        turnSide = (byte) ((turnSide + 1) % 2);
        engineMovePending = false;
        screenState = 6;
        historyMove = null;
        if (gameMode == 1)
        {
            switchPlayer();
        }
        // redoMove stores halfMoveClock in gameHalfMoveClocks at the count it reaches, so this reads back the
        // value saved when play last stood at this count.
        halfMoveClock = ChessHelper.gameHalfMoveClocks[moveCount];
        if (moveCount > 0)
        {
            ChessHelper.hashHistory[moveCount - 1] = savedPrev;
        }
        ChessHelper.hashHistory[moveCount] = restoredHash;
        hashKey = restoredHash;
        // Reaching the start shows the same message as asking to undo with nothing left.
        if (moveCount == 0)
        {
            messageText = getString(143);
            screenState = 11;
            stateAfterMessage = 6;
            lastTickTime = System.currentTimeMillis();
            return;
        }
    }

    public static void redoMove()
    {
        hot_cleared = -1;
        selectedCursorPos = -1;
        moveNotation = "";
        if (moveCount == entryCount)
        {
            if (!loadingGame)
            {
                messageText = getString(140);
                screenState = 11;
                stateAfterMessage = 6;
                lastTickTime = System.currentTimeMillis();
            }
            return;
        }
        gameResult = 0;
        gameEnded = false;
        historyMove = unpackMove(moveStack[moveCount]);
        makeMove(historyMove);
        // The stack entry is repacked after makeMove runs, so undoMove later unpacks the move as
        // it stands at that point.
        moveStack[moveCount] = packMove(historyMove);
        // While batchReplay is set, followBook, countBookFromSquares and generateRootMoves are
        // skipped.
        if (!batchReplay)
        {
            byte savedTurn = turnSide;
            turnSide = playerSide;
            if (inBook)
            {
                followBook(historyMove);
            }
            turnSide = savedTurn;
            countBookFromSquares();
            generateRootMoves(!quizMode);
        }
        playedMoveText = "".concat(String.valueOf(ChessHelper.toNotation(historyMove)));
        playedMoveText = "".concat(String.valueOf(ChessHelper.formatMove(playedMoveText, historyMove)));
        // This label choice mirrors undoMove, which assigns whiteMoveText when turnSide != 0.
        if (turnSide == 0)
        {
            whiteMoveText = playedMoveText;
        }
        else
        {
            blackMoveText = playedMoveText;
        }
        switch (historyMove.capturedPiece)
        {
            case 13:
            case 0:
                break;
            default:
                capturedPieceCounts[historyMove.capturedPiece - 1]++;
                break;
        }
        moveCount++;
        // The value is saved at the new count for undoMove to read back.
        ChessHelper.gameHalfMoveClocks[moveCount] = (byte) halfMoveClock;
        hot_cleared = -1;
        selectedCursorPos = -1;
        if (playerSide == turnSide)
        {
            ownLabel = playedMoveText;
        }
        else
        {
            lastMoveText = playedMoveText;
        }
        turnSide = (byte) ((turnSide + 1) % 2);
        engineMovePending = false;
        historyMove = null;
        if (!loadingGame)
        {
            screenState = 6;
        }
        if (gameMode == 1)
        {
            switchPlayer();
        }
        // A finished game shows the result and returns before the end-of-history message. This
        // check is skipped for automatic moves, while loadingGame and while inserting.
        if (!quizMode && !loadingGame && !batchReplay)
        {
            if (checkGameOver())
            {
                showResult();
                return;
            }
        }
        if (moveCount == entryCount && !loadingGame)
        {
            messageText = getString(140);
            screenState = 11;
            stateAfterMessage = 6;
            lastTickTime = System.currentTimeMillis();
            return;
        }
    }

    public static void requestMoveNow()
    {
        // This only sets the flag; nothing here clears it.
        if (turnSide != playerSide)
        {
            searchAborted = true;
        }
    }

    public static void showResult()
    {
        finalPlayerSide = playerSide;
        lastTickTime = System.currentTimeMillis();
        // In demo mode the message leads on to state 54 when gameResult is 0 and to state 6
        // otherwise. Outside demo mode the game is marked over and state 8 is shown.
        if (classicReplay)
        {
            if (gameResult == 0)
            {
                stateAfterMessage = 54;
            }
            else
            {
                stateAfterMessage = 6;
            }
            screenState = 11;
        }
        else
        {
            screenState = 8;
            lastTickTime = System.currentTimeMillis();
            stateAfterMessage = 6;
            gameEnded = true;
        }
    }

    // Material and pawn-structure score, signed for the side to move.
    public static long evaluateEndgame()
    {
        long score = 0;
        // The per-file tables use getFileIndex + 1, so index 0 is a neighbour column that
        // never holds a pawn. Any index without pawns keeps count 0, lowest 7 and highest 2, and
        // with these defaults an empty neighbour file never blocks the tests below.
        for (int i = 0; i < 11; ++i)
        {
            pawnFileCounts[0][i] = 0;
            pawnFileCounts[1][i] = 0;
            whitePawnMinRank[i] = 7;
            blackPawnMaxRank[i] = 2;
        }
        for (int i = 1; i <= pieceListCount; ++i)
        {
            int square = pieceSquares[i];
            if (square != 0)
            {
                int file = getFileIndex(square) + 1;
                int rank = getRankIndex(square);
                if (boardCells[square] == 1)
                {
                    // pawnFileCounts[1] and whitePawnMinRank track code-1 pawns; pawnFileCounts[0] and
                    // blackPawnMaxRank track code-2 pawns.
                    ++pawnFileCounts[1][file];
                    if (rank < whitePawnMinRank[file])
                    {
                        whitePawnMinRank[file] = rank;
                    }
                }
                else if (boardCells[square] == 2)
                {
                    ++pawnFileCounts[0][file];
                    if (rank > blackPawnMaxRank[file])
                    {
                        blackPawnMaxRank[file] = rank;
                    }
                }
            }
        }
        for (int i = 1; i <= pieceListCount; ++i)
        {
            int square = pieceSquares[i];
            if (square != 0)
            {
                int file = getFileIndex(square) + 1;
                int rank = getRankIndex(square);
                switch (boardCells[square])
                {
                    case 1:
                    {
                        boolean isBackward = false;
                        boolean isIsolated = false;
                        // Worked example: a lone code-1 pawn below rank 7 with no other pawns on
                        // the board and table value d scores 100 + d - 8 - 5 - 3 - 5 + 3d = 79 +
                        // 4d. The +18 is skipped because isIsolated is set.
                        score = score
                                + 100
                                + pawnTable[square];
                        // Having no code-1 pawn at or below this rank on either adjacent file
                        // costs 8. Having none at all on those files costs 5 more.
                        if (whitePawnMinRank[file + 1] > rank && whitePawnMinRank[file - 1] > rank)
                        {
                            score -= 8;
                            isBackward = true;
                            if (pawnFileCounts[1][file + 1] == 0 && pawnFileCounts[1][file - 1] == 0)
                            {
                                score -= 5;
                                isIsolated = true;
                            }
                        }
                        // Without a code-2 pawn on this file, the two penalties above are joined
                        // by 3 and 5 more.
                        if (pawnFileCounts[0][file] == 0)
                        {
                            if (isBackward)
                            {
                                score -= 3;
                            }
                            if (isIsolated)
                            {
                                score -= 5;
                            }
                        }
                        // On a file with n code-1 pawns, each pawn pays 3 * (n - 1). Three on one
                        // file cost 6 each, 18 together.
                        if (pawnFileCounts[1][file] > 1)
                        {
                            score -= 3 * (pawnFileCounts[1][file] - 1);
                        }
                        // When there is no code-2 pawn on this file and none higher on the
                        // adjacent files, the pawn gets three times its table value. It also gets
                        // 18 unless it already counted as having no neighbours.
                        if (pawnFileCounts[0][file] == 0 && rank >= blackPawnMaxRank[file - 1] && rank >= blackPawnMaxRank[file + 1])
                        {
                            score += 3 * pawnTable[square];
                            if (!isIsolated)
                            {
                                score += 18;
                            }
                        }
                    }
                    break;
                    case 2:
                    {
                        boolean isBackward = false;
                        boolean isIsolated = false;
                        // Mirror image of code 1, with the signs and rank comparisons reversed.
                        score = score
                                - 100
                                - blackPawnTable[square];
                        if (blackPawnMaxRank[file + 1] < rank && blackPawnMaxRank[file - 1] < rank)
                        {
                            score += 8;
                            isBackward = true;
                            if (pawnFileCounts[0][file + 1] == 0 && pawnFileCounts[0][file - 1] == 0)
                            {
                                score += 5;
                                isIsolated = true;
                            }
                        }
                        if (pawnFileCounts[1][file] == 0)
                        {
                            if (isBackward)
                            {
                                score += 3;
                            }
                            if (isIsolated)
                            {
                                score += 5;
                            }
                        }
                        if (pawnFileCounts[0][file] > 1)
                        {
                            score += 3 * (pawnFileCounts[0][file] - 1);
                        }
                        if (pawnFileCounts[1][file] == 0 && rank <= whitePawnMinRank[file - 1] && rank <= whitePawnMinRank[file + 1])
                        {
                            score -= 3 * blackPawnTable[square];
                            if (!isIsolated)
                            {
                                score -= 18;
                            }
                        }
                    }
                    break;
                    case 3:
                    {
                        score = score + (310 + knightTable[square]);
                    }
                    break;
                    case 4:
                    {
                        score = score - (310 + knightTable[square]);
                    }
                    break;
                    case 5:
                    {
                        // Codes 5 and 6 add only their table value, with no material.
                        score = score + kingEndgameTable[square];
                    }
                    break;
                    case 6:
                    {
                        score = score - kingEndgameTable[square];
                    }
                    break;
                    case 7:
                    {
                        score = score + 500;

                        // Rook bonuses are 12 on rank 7 (rank 2 for code 8), 5 with no own pawn on
                        // the file, and 3 more when neither side has a pawn there.
                        if (rank == 7)
                        {
                            score += 12;
                        }
                        if (pawnFileCounts[1][file] == 0)
                        {
                            score = score + 5;
                            if (pawnFileCounts[0][file] == 0)
                            {
                                score += 3;
                            }
                        }
                    }
                    break;
                    case 8:
                    {
                        score = score - 500;
                        if (rank == 2)
                        {
                            score -= 12;
                        }
                        if (pawnFileCounts[0][file] == 0)
                        {
                            score = score - 5;
                            if (pawnFileCounts[1][file] == 0)
                            {
                                score -= 3;
                            }
                        }
                    }
                    break;
                    case 9:
                    {
                        score = score + 900;
                    }
                    break;
                    case 10:
                    {
                        score = score - 900;
                    }
                    break;
                    case 11:
                    {
                        score = score + (325 + bishopTable[square]);
                    }
                    break;
                    case 12:
                    {
                        score = score - (325 + bishopTable[square]);
                    }
                    break;
                    default:
                        break;
                }
            }
        }

        // Once the lead passes 90 either way and nonPawnPieceCount exceeds rootNonPawnPieceCount, the leader gains
        // 10 more.
        if (score > 90 && rootNonPawnPieceCount < nonPawnPieceCount)
        {
            score += 10;
        }
        else if (score < -90 && rootNonPawnPieceCount < nonPawnPieceCount)
        {
            score -= 10;
        }
        // The score is returned from the view of the side to move: unchanged when turnColor is 1,
        // negated otherwise.
        if (turnColor == 1)
        {
            return score;
        }
        return -score;
    }

    // material plus piece-square score, seen from the side to move
    public static long scorePosition() {
        int i;
        long score = 0;

        // Piece list entries run from 1 to pieceListCount, and index 0 is not read. With turnColor 1
        // the white-positive sign is kept; otherwise it is flipped.
        for (i = 1; i <= pieceListCount; i++)
            score += signedPieceValues[boardCells[pieceSquares[i]]] + 
                   pieceSquareTables[boardCells[pieceSquares[i]]][pieceSquares[i]];

        if (turnColor == 1)
            return score;
        return -score;
    }

    // evaluate position
    public static long evaluate () {
		// loadPosition sets nonPawnPieceCount to 14, so a freshly loaded position uses evaluateOpening.
		// Values 5 to 11 use evaluateMiddlegame.
		if(nonPawnPieceCount > 11) 
			return evaluateOpening();
		else if(nonPawnPieceCount < 5) 
			return evaluateEndgame();
		else 
			return evaluateMiddlegame();

    }

    // evaluation with pawn structure, king shelter and king distance terms
    public static long evaluateMiddlegame () {
        int i, square, file, rank;
        long score = 0;
        boolean backward, isolated;

        // Files are stored at getFileIndex+1 so file-1 and file+1 stay in range for edge files. The
        // defaults 7 and 2 stand for a file with no pawn of that colour, so the rank comparisons
        // below need no count check.
        for (i=0; i<11; i++) {/* set pawnFileCounts, whitePawnMinRank, blackPawnMaxRank for eval */
           pawnFileCounts[0][i] = 0; pawnFileCounts[1][i] = 0;
           whitePawnMinRank[i] = 7; blackPawnMaxRank[i] = 2;
        }
        for (i=1; i<=pieceListCount; i++) {
           square = pieceSquares[i];
           if (square != 0) {
				file = getFileIndex(square) + 1; rank = getRankIndex(square);
				if (boardCells[square] == 1) { pawnFileCounts[1][file]++;
					if (rank < whitePawnMinRank[file]) whitePawnMinRank[file] = rank;
				}
				else if (boardCells[square] == 2) { pawnFileCounts[0][file]++;
					if (rank > blackPawnMaxRank[file]) blackPawnMaxRank[file] = rank;
				}
           }
        }
        for (i=1; i<=pieceListCount; i++) {
           square = pieceSquares[i];
           if (square != 0) {
				file = getFileIndex(square) + 1; rank = getRankIndex(square);
				switch (boardCells[square]) {
					case 1: // white pawn
						score += 100 + pawnTable[square];
						backward = false; isolated = false;
						// Backward means no white pawn on either neighbour file at or below this
						// rank. Isolated is only tested inside this block, so an isolated pawn is
						// always also counted as backward.
						if (whitePawnMinRank[file+1] > rank && whitePawnMinRank[file-1] > rank) {
							score -= 5; backward = true;
							if (pawnFileCounts[1][file+1] == 0 && pawnFileCounts[1][file-1] == 0) {
								score -= 3; isolated = true;
							}
						}
						// The extra penalty applies only when the file holds no black pawn.
						if (pawnFileCounts[0][file] == 0) {
							if (backward) score -= 4;
							if (isolated) score -= 8;
						}
						// Doubled pawns: each of n pawns on a file pays 2*(n-1), so three pawns on
						// one file cost 12 in total.
						if (pawnFileCounts[1][file] > 1) score -= 2 * (pawnFileCounts[1][file] - 1);
						// Passed pawn: no black pawn on the file, and this rank is at least the
						// highest black pawn rank on both neighbour files. It adds the table value
						// twice more, plus 15 unless isolated.
						if (pawnFileCounts[0][file] == 0 && rank >= blackPawnMaxRank[file-1] && rank >= blackPawnMaxRank[file+1]) {
							score += 2 * pawnTable[square];
							if (!isolated) score += 15;
						}
						break;
					// This mirrors the white pawn terms with the signs flipped and blackPawnMaxRank
					// used in place of whitePawnMinRank.
					case 2: // black pawn
						score -= 100 + blackPawnTable[square];
						backward = false; isolated = false;
						if (blackPawnMaxRank[file+1] < rank && blackPawnMaxRank[file-1] < rank) { 
							score += 5; backward = true;
							if (pawnFileCounts[0][file+1] == 0 && pawnFileCounts[0][file-1] == 0) {
								score += 3; isolated = true;
							}
						}
						if (pawnFileCounts[1][file] == 0) {
							if (backward) score += 4;
							if (isolated) score += 8;
						}
						if (pawnFileCounts[0][file] > 1) score += 2 * (pawnFileCounts[0][file] - 1);
						if (pawnFileCounts[1][file] == 0 && rank <= whitePawnMinRank[file-1] && rank <= whitePawnMinRank[file+1]) {
							score -= 2 * blackPawnTable[square];
							if (!isolated) score -= 15;
						}
						break;
					case 3: // white knight
						score += 310 + knightTable[square];
						break;
					case 4: // black knight
						score -= 310 + knightTable[square];
						break;
					case 5: // white king
						score += whiteKingTable[square];
						if (whiteCastled != 0)
							score += 20;
						else if (squareMoveCounts[0x1e] != 0) {
							score -= 7;
							if (pawnFileCounts[1][file] == 0)
								score -= 8;
						}
						// Shelter: a white pawn on a higher rank of this file costs 8 per rank of
						// gap beyond the first, so a pawn three ranks up costs 16. No such pawn
						// costs a flat 12. Neighbour files use 7 per rank.
						if (rank < whitePawnMinRank[file] && pawnFileCounts[1][file] != 0)
							score -= 8*(whitePawnMinRank[file] - rank - 1);
						else
							score -= 12;
						if (rank < whitePawnMinRank[file+1] && pawnFileCounts[1][file+1] != 0)
							score -= 7*(whitePawnMinRank[file+1] - rank - 1);
						else
							score -= 12;
						if (rank < whitePawnMinRank[file-1] && pawnFileCounts[1][file-1] != 0)
							score -= 7*(whitePawnMinRank[file-1] - rank - 1);
						else
							score -= 12;
						break;
					case 6: // black king
						score -= blackKingTable[square];
						if (blackCastled != 0)
							score -= 20;
						else if (squareMoveCounts[0x72] != 0) {
							score += 7;
							if (pawnFileCounts[0][file] == 0)
								score += 8;
						}
						if (rank > blackPawnMaxRank[file] && pawnFileCounts[0][file] != 0)
							score += 8*(rank - blackPawnMaxRank[file] - 1);
						else
							score += 12;
						if (rank > blackPawnMaxRank[file+1] && pawnFileCounts[0][file+1] != 0)
							score += 7*(rank - blackPawnMaxRank[file+1] - 1);
						else
							score += 12;
						if (rank > blackPawnMaxRank[file-1] && pawnFileCounts[0][file-1] != 0)
							score += 7*(rank - blackPawnMaxRank[file-1] - 1);
						else
							score += 12;
						break;
					case 7: // white rook
						score += 500;
						if (rank == 7) score += 8;
						if (pawnFileCounts[1][file] == 0) {
							score += 5;
							if (pawnFileCounts[0][file] == 0)
								score += 3;
						}
						break;
					case 8: // black rook
						score -= 500;
						if (rank == 2) score -= 8;
						if (pawnFileCounts[0][file] == 0) {
							score -= 5;
							if (pawnFileCounts[1][file] == 0)
								score -= 3;
						}
						break;
					case 9: // white queen
						score += 900;
						break;
					case 10: // black queen
						score -= 900;
						break;
					case 11: // white bishop
						score += 325 + bishopTable[square];
						break;
					case 12: // black bishop
						score -= 325 + bishopTable[square];
						break;
				} // switch pieceType
			} // square is not empty
        } // for

        // Each test pairs a square with the one 12 indexes away, which is one row on the 12-wide
        // board: 0x29 with 0x35, and 0x65 with 0x59.
        if (squareMoveCounts[0x29] == 0 && boardCells[0x35] != 13) {
            score -= 5;
        }
        if(squareMoveCounts[0x2a] == 0 && boardCells[0x36] != 13) {
            score -= 5;
        }
        if(squareMoveCounts[0x65] == 0 && boardCells[0x59] != 13) {
            score += 5;
        }
        if(squareMoveCounts[0x66] == 0 && boardCells[0x5a] != 13) {
            score += 5;
        }

		// whiteKingSquare and blackKingSquare start at 0x1e and 0x72 in loadPosition, the same indexes the
		// king cases test in squareMoveCounts. These terms apply only when their files are more than
		// two apart.
		file = getFileIndex(whiteKingSquare) + 1;
		int king = getFileIndex(blackKingSquare) + 1;
		if (file - king > 2 || king - file > 2) {
			score -= 3*(mirroredRanks[blackPawnMaxRank[file]] -2);
			score -= 3*(mirroredRanks[blackPawnMaxRank[file+1]] -2);
			score -= 3*(mirroredRanks[blackPawnMaxRank[file-1]] -2);
			score += 3*(whitePawnMinRank[king] -2);
			score += 3*(whitePawnMinRank[king+1] -2);
			score += 3*(whitePawnMinRank[king-1] -2);
			if (pawnFileCounts[0][file] == 0) score -= 8;
			if (pawnFileCounts[0][file+1] == 0) score -= 6;
			if (pawnFileCounts[0][file-1] == 0) score -= 6;
			if (pawnFileCounts[1][king] == 0) score += 8;
			if (pawnFileCounts[1][king+1] == 0) score += 6;
			if (pawnFileCounts[1][king-1] == 0) score += 6;
		}
		// A lead over 90 for either side is widened by 10, but only while rootNonPawnPieceCount is below
		// nonPawnPieceCount.
		if (score > 90 && rootNonPawnPieceCount < nonPawnPieceCount)
		    score += 10;
		else if (score < -90 && rootNonPawnPieceCount < nonPawnPieceCount)
	            	score -= 10;
		if (turnColor == 1)
		    	return score;
		return -score;

    } // evaluateMiddlegame()

    // evaluation used while nonPawnPieceCount is above 11
    public static long evaluateOpening () {
	int i, square, file, rank;
        long score = 0;
        boolean backward, isolated;

        // Same table setup as evaluateMiddlegame; the terms below use smaller weights.
        for (i=0; i<11; i++) {/* set pawnFileCounts, whitePawnMinRank, blackPawnMaxRank for eval */
           pawnFileCounts[0][i] = 0; pawnFileCounts[1][i] = 0;
           whitePawnMinRank[i] = 7; blackPawnMaxRank[i] = 2;
        }
        for (i=1; i<=pieceListCount; i++) {
           square = pieceSquares[i];
           if (square != 0) {
				file = getFileIndex(square) + 1; rank = getRankIndex(square);
				if (boardCells[square] == 1) { pawnFileCounts[1][file]++;
					if (rank < whitePawnMinRank[file]) whitePawnMinRank[file] = rank;
				}
				else if (boardCells[square] == 2) { pawnFileCounts[0][file]++;
					if (rank > blackPawnMaxRank[file]) blackPawnMaxRank[file] = rank;
				}
           }
        }
        for (i=1; i<=pieceListCount; i++) {
           square = pieceSquares[i];
           if (square != 0) {
					file = getFileIndex(square) + 1; rank = getRankIndex(square);
					switch (boardCells[square]) {
						case 1: // white pawn
							score += 100 + pawnTable[square];
							backward = false; isolated = false;
							if (whitePawnMinRank[file+1] > rank && whitePawnMinRank[file-1] > rank) {
								// Only the -3 depends on rank != 2. The if has no braces, so
								// backward is set either way, and the open-file and isolated terms
								// below still apply on rank 2.
								if (rank != 2) score -= 3; backward = true;
								if (pawnFileCounts[1][file+1] == 0 && pawnFileCounts[1][file-1] == 0) {
									score -= 2; isolated = true;
								}
							}
							if (pawnFileCounts[0][file] == 0) {
								if (backward) score -= 3;
								if (isolated) score -= 5;
							}
							if (pawnFileCounts[1][file] > 1) score -= 2 * (pawnFileCounts[1][file] - 1);
							if (pawnFileCounts[0][file] == 0 && rank >= blackPawnMaxRank[file-1] && rank >= blackPawnMaxRank[file+1]) {
								score += pawnTable[square];
								if (!isolated) score += 10;
							}
							break;
						case 2: // black pawn
							score -= 100 + blackPawnTable[square];
							backward = false; isolated = false;
							if (blackPawnMaxRank[file+1] < rank && blackPawnMaxRank[file-1] < rank) { 
								if (rank != 7) score += 3; backward = true;
								if (pawnFileCounts[0][file+1] == 0 && pawnFileCounts[0][file-1] == 0) {
									score += 2; isolated = true;
								}
							}
							if (pawnFileCounts[1][file] == 0) {
								if (backward) score += 3;
								if (isolated) score += 5;
							}
							if (pawnFileCounts[0][file] > 1) score += 2 * (pawnFileCounts[0][file] - 1);
							if (pawnFileCounts[1][file] == 0 && rank <= whitePawnMinRank[file-1] && rank <= whitePawnMinRank[file+1]) {
								score -= blackPawnTable[square];
								if (!isolated) score -= 10;
							}
							break;
						case 3: // white knight
							score += 310 + knightTable[square];
							break;
						case 4: // black knight
							score -= 310 + knightTable[square];
							break;
						case 5: // white king
							score += whiteKingTable[square];
							if (whiteCastled != 0)
								score += 12;
							else if (squareMoveCounts[0x1e] != 0) {
								score -= 4;
								if (pawnFileCounts[1][file] == 0)
									score -= 6;
							}
							if (rank < whitePawnMinRank[file] && pawnFileCounts[1][file] != 0)
								score -= 5*(whitePawnMinRank[file] - rank - 1);
							else
								score -= 8;
							if (rank < whitePawnMinRank[file+1] && pawnFileCounts[1][file+1] != 0)
								score -= 4*(whitePawnMinRank[file+1] - rank - 1);
							else
								score -= 8;
							if (rank < whitePawnMinRank[file-1] && pawnFileCounts[1][file-1] != 0)
								score -= 4*(whitePawnMinRank[file-1] - rank - 1);
							else
								score -= 8;
							break;
						case 6: // black king
							score -= blackKingTable[square];
							if (blackCastled != 0)
								score -= 12;
							else if (squareMoveCounts[0x72] != 0) {
								score += 4;
								if (pawnFileCounts[0][file] == 0)
									score += 6;
							}
							if (rank > blackPawnMaxRank[file] && pawnFileCounts[0][file] != 0)
								score += 5*(rank - blackPawnMaxRank[file] - 1);
							else
								score += 8;
							if (rank > blackPawnMaxRank[file+1] && pawnFileCounts[0][file+1] != 0)
								score += 4*(rank - blackPawnMaxRank[file+1] - 1);
							else
								score += 8;
							if (rank > blackPawnMaxRank[file-1] && pawnFileCounts[0][file-1] != 0)
								score += 4*(rank - blackPawnMaxRank[file-1] - 1);
							else
								score += 8;
							break;
						case 7: // white rook
							score += 500;
							if (rank == 7) score += 8;
							if (pawnFileCounts[1][file] == 0) {
								score += 5;
								if (pawnFileCounts[0][file] == 0)
									score += 3;
							}
							break;
						case 8: // black rook
							score -= 500;
							if (rank == 2) score -= 8;
							if (pawnFileCounts[0][file] == 0) {
								score -= 5;
								if (pawnFileCounts[1][file] == 0)
									score -= 3;
							}
							break;
						case 9: // white queen
							score += 900;
							// Small penalty when the queen is off 0x1d while any of 0x1b, 0x1c,
							// 0x1f or 0x20 has a zero squareMoveCounts entry.
							if (square != 0x1d && (squareMoveCounts[0x1c] == 0
										                      || squareMoveCounts[0x1b] == 0
											  || squareMoveCounts[0x1f] == 0
											  || squareMoveCounts[0x20] == 0))
								score -= 4;
							break;
						case 10: // black queen
							score -= 900;
							if (square != 0x71 && (squareMoveCounts[0x70] == 0
										      || squareMoveCounts[0x6f] == 0
										      || squareMoveCounts[0x73] == 0
										      || squareMoveCounts[0x74] == 0))
								score += 4;
							break;
						case 11: // white bishop
							score += 325 + bishopTable[square];
							break;
						case 12: // black bishop
							score -= 325 + bishopTable[square];
							break;
				} // switch pieceType
			} // square is not empty
		} // for

		if (squareMoveCounts[0x29] == 0 && boardCells[0x35] != 13) {
			score -= 7;
		}
		if (squareMoveCounts[0x2a] == 0 && boardCells[0x36] != 13) {
			score -= 7;
		}
		if (squareMoveCounts[0x65] == 0 && boardCells[0x59] != 13) {
			score += 7;
		}
		if (squareMoveCounts[0x66] == 0 && boardCells[0x5a] != 13) {
			score += 7;
		}

		file = getFileIndex(whiteKingSquare) + 1;
		int king = getFileIndex(blackKingSquare) + 1;
		if (file - king > 2 || king - file > 2) {
			score -= (mirroredRanks[blackPawnMaxRank[file]] - 2);
			score -= (mirroredRanks[blackPawnMaxRank[file+1]] - 2);
			score -= (mirroredRanks[blackPawnMaxRank[file-1]] - 2);
			score += (whitePawnMinRank[king] - 2);
			score += (whitePawnMinRank[king+1] - 2);
			score += (whitePawnMinRank[king-1] - 2);
			if (pawnFileCounts[0][file] == 0) score -= 6;
			if (pawnFileCounts[0][file+1] == 0) score -= 4;
			if (pawnFileCounts[0][file-1] == 0) score -= 4;
			if (pawnFileCounts[1][king] == 0) score += 6;
			if (pawnFileCounts[1][king+1] == 0) score += 4;
			if (pawnFileCounts[1][king-1] == 0) score += 4;
		}

		if (turnColor == 1)
	 		return score;
		return -score;
    } // evaluateOpening

    //board set up and reset
    public static void loadPosition(byte[] position) {
       int i;

        // set board position:

        for (i=0; i<144; i++) {
           // position must hold at least 144 bytes; displayBoard and boardCells start out identical.
           displayBoard[i] = boardCells[i] = position[i];
        }

        // squareMoveCounts must have at least 144 entries.
        for (i=0; i<=143; i++) squareMoveCounts[i] = 0;
        turnColor = 1; enPassantSquare = 0; whiteKingSquare = 0x1e; blackKingSquare = 0x72; whiteCastled = 0;
        blackCastled = 0; halfMoveClock = 0;
    	ChessHelper.gameHalfMoveClocks[0] = 0;
        hashHistoryCount = 0; gameResult = 0; capturesOnly = false; nonPawnPieceCount = 14;
        loaded = true; maxDepth = 30; frameIndex = 10; alpha = 0; searchStopped = false;
        searchAborted = false; entryCount = 0;

        moveCount = 0;

        droppedMoves = 0;
        // clear piece counts:
        for (i=0; i<capturedPieceCounts.length; i++) capturedPieceCounts[i] = 0;

        // Piece numbers start at 1, so an squareSlots value of 0 means no piece on that square.
        pieceSquares[0] = 0; pieceListCount = 0;
        //set up pointers (1,2,3,..., pieceListCount) to occupied squares
        /* also set initial index values for the squares */
        for (i=26; i<118; i++) {
            if (boardCells[i] == 0 || boardCells[i] == 13) squareSlots[i] = 0;
            else {
               pieceSquares[++pieceListCount] = i;
               squareSlots[i] = pieceListCount;
            }
        }

        whiteTimeBase = 0; blackTimeBase = 0;
        resetTimer();
        // The hash is taken only after board and the piece list are set up. It is stored as
        // hashHistory[0] so that isRepetition can see the starting position.
        hashKey = computeHash();
        ChessHelper.hashHistory[0] = hashKey;													
    }

    public static boolean isRepetition() {
		int i, position, count = 0;
		repetitionCount = 0;
		if (halfMoveClock >= 4) {

			// any earlier occurrence of the current position within the recent plies
			int higherLimit;
			// The window starts at whichever is nearer of hashHistoryCount-halfMoveClock and the first
			// position of the current search path. For example, hashHistoryCount 20, ply 3 and halfMoveClock
			// 10 give 18, so only hashHistory[18] is checked.
			if (hashHistoryCount-ply+1 < hashHistoryCount-halfMoveClock) higherLimit = hashHistoryCount-halfMoveClock;
			else higherLimit = hashHistoryCount-ply+1;

			// Stepping by 2 from hashHistoryCount-2 compares only positions with the same side to move.
			for (i=hashHistoryCount-2; i>=0 && i>=higherLimit; i-=2) {
				if (hashKey == ChessHelper.hashHistory[i])
					return true;
			}
		}
		if (halfMoveClock >= 6) { // two occurrences in the older positions
			// This starts just before the search path on the same parity: hashHistoryCount 20 with ply 3
			// gives 16, and with ply 2 gives 18. Two earlier matches plus the current position
			// make three occurrences.
			position = hashHistoryCount - ply - ply % 2;
			int lowerLimit = hashHistoryCount - halfMoveClock;
			for(i=position; i>=0; i-=2) {
				if (i < lowerLimit) break;
				if (hashKey == ChessHelper.hashHistory[i]) {
					count++;
				}
				if (count >= 2) return true;
			}
		}

		// repetitionCount is written only on a false return; a true return leaves it at 0.
		repetitionCount = count;
		return false;
    }

// OPENING BOOK FUNCTIONS


    public static boolean isMoveNotation (String moveName) {
        // Accepts a lowercase letter followed by a digit 1 to 9, twice, as in e2e4. A string
        // shorter than four characters throws StringIndexOutOfBoundsException.
        if(moveName.charAt(0)>96 && moveName.charAt(0)<123 && moveName.charAt(1)>48 && moveName.charAt(1)<58 &&
              moveName.charAt(2)>96 && moveName.charAt(2)<123 && moveName.charAt(3)>48 && moveName.charAt(3)<58)
             return true;
        return false;
    }

    public static ChessHelper findLegalMove(String pgnText) {
		int i = 0;
		ChessHelper match = new ChessHelper();

		// One ChessHelper is reused for every unpacked entry, so the returned object holds the
		// last entry unpacked. indexOf == 0 means the entry's notation starts with pgnText.
		for (i=0; i<legalMoveCount; i++) {
			if (ChessHelper.toNotation(unpackMoveInto(legalMoves[i], match)).
				indexOf(pgnText) == 0)
					return match;
			}

		// When no entry matches, the method returns noMove rather than null.
		match = null;
		return noMove;
	}

  /**
   * Returns false only when gameResult is 0. Any other value returns true, and values outside
   * 1..7 leave messageText unchanged.
   */
  public static boolean checkGameOver() {
    if (gameResult == 0) {
      return false;
    }
    switch (gameResult) {
      case 1:
        messageText = getString(105);
      break;
      case 2:
        messageText = getString(108);
        // The track choice for cases 2 and 3 depends on the side and game mode; no sound plays
        // while loadingGame.
        if (!loadingGame) {
          if (playerSide != 0 || gameMode == 1) {
            playTrack(5);
          } else {
            playTrack(6);
          }
        }
      break;
      case 3:
        messageText = getString(109);
        if (!loadingGame) {
          if (playerSide != 1 || gameMode == 1) {
            playTrack(5);
          } else {
            playTrack(6);
          }
        }
      break;
      case 4:
        messageText = getString(106);
      break;
      case 5:
        messageText = getString(107);
      break;
      case 6:
        messageText = getString(142);
      break;
      case 7:
        messageText = getString(144);
      break;
    }
    return true;
  }

  /**
   * Only the first threatenedCount entries of threatenedSquares are searched.
   */
  public static boolean isThreatened(int targetSquare) {
    for (int index = 0; index < threatenedCount; index++) {
      if (threatenedSquares[index] == targetSquare) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each entry packs first in the low byte and second in bits 8..15. For example, 0x0C05 gives
   * first 5 and second 12. Only the first legalMoveCount entries count.
   */
  public static boolean isLegalTarget(int first, int second) {
    for (int index = 0; index < legalMoveCount; index++) {
      if (first == (legalMoves[index] & 0xff) &&
          second == (legalMoves[index] >> 8 & 0xff)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Picks uniformly among legal moves, keeping at most 100 candidates. enPassantSquare, turnColor and
   * hashKey are saved because generation and search change them, and they are restored after
   * leaveLevel.
   */
  public static void chooseNextMove() {
    byte[] candidates = new byte[100];
    Random generator = new Random();

    chosenMove = noMove;
    int savedMoveIndex = enPassantSquare;
    int savedSide = turnColor;
    int savedHashKey = hashKey;

    ChessHelper.enterLevel();
    int count = generateMoves(ChessHelper.getOffset(), 0);

    ChessHelper.addMoves(count);
    int candidateCount = 0;

    for (int index = 0; index < count; index++) {

      // makeMove and unmakeMove bracket each legality test; keep them paired so every candidate is
      // tested from the same position.
      makeMove(ChessHelper.getMove(index));

      if (isLegal(ChessHelper.getMove(index))) {

        if (candidateCount < 100) {
          candidates[candidateCount++] = (byte) index;
        }
      }
      unmakeMove(ChessHelper.getMove(index));
    }
    if (candidateCount != 0) {

      int nextInt = generator.nextInt();

      // Negated so the modulo below yields an index in 0..candidateCount-1.
      if (nextInt < 0) {
        nextInt = -nextInt;
      }
      chosenMove = ChessHelper.getMove(candidates[nextInt % candidateCount]);
    }
    else {
      // With no legal candidate, a depth-1 search runs with pacingEnabled cleared. chosenMove stays
      // noMove unless the search replaces it.
      iterDepth = 1;
      pacingEnabled = false;

      searchRoot(-1000000L, 1000000L, iterDepth);

      pacingEnabled = true;
    }

    ChessHelper.leaveLevel();

    hashKey = savedHashKey;
    enPassantSquare = savedMoveIndex;
    turnColor = savedSide;

    ChessHelper result = new ChessHelper();
    result.copyFrom(chosenMove);
    int matches = 0;

    // keep only the book lines that continue with the chosen move
    for (int row = 0; row < bookLines.length; row++) {

      // A line is dropped once matchDepth reaches its last pair, so matchDepth + 1 below stays
      // inside the row.
      if (matchDepth >= bookLines[row].length - 2) {
        bookLineActive[row] = false;
      }
      if (bookLineActive[row]) {

        if (result.from == bookLines[row][matchDepth] &&
            result.to == bookLines[row][matchDepth + 1]) {
          inBook = true;
          matches++;
        }
        else {
          bookLineActive[row] = false;
        }
      }
    }
    if (matches == 0) {
      inBook = false;
    }

    advanceMatchDepth();
    countBookFromSquares();

    // A pending message ends the game: the side and the time are recorded for the result screen.
    if (checkGameOver()) {
      finalPlayerSide = playerSide;
      lastTickTime = System.currentTimeMillis();
      screenState = 8;
      gameEnded = true;
    }
  }

  /**
   * Little-endian layout. Bytes 03 00 mean 3 lines. Any read error is swallowed, so bookLines
   * may be partly filled or unchanged.
   */
  private static void loadBook() {
    try {
      DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/book1.bin"));

      // 16-bit line count, then per line a 16-bit move count and two bytes per move
      bookLineCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
      bookLines = new byte[bookLineCount][];
      bookLineActive = new boolean[bookLineCount];
      int offset = 2;

      for (int index = 0; index < bookLineCount; index++) {
        int length = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
        offset += 2;
        bookLines[index] = new byte[length * 2];
        stream.readFully(bookLines[index]);
        offset += length * 2;
      }
      stream.close();
    }
    catch (Exception e) {}

    System.gc();
  }

  /**
   * With droppedMoves nonzero the book is switched off entirely. Otherwise every line is
   * reactivated from depth 0.
   */
  public static void resetSequences() {
    if (droppedMoves != 0) {
      inBook = false;
      for (int index = 0; index < bookLineActive.length; index++) {
        bookLineActive[index] = false;
      }
      hintMessage = "";

      return;
    }
    inBook = true;
    bookMove = null;
    matchDepth = 0;
    hintMessage = "";

    for (int index = 0; index < bookLineActive.length; index++) {
      bookLineActive[index] = true;
    }
    lockedIndex = -1;
    batchReplay = false;
    countBookFromSquares();
  }

  /**
   * Each move takes two bytes, from and to, so the depth steps by 2. Lines that have run out are
   * deactivated.
   */
  public static void advanceMatchDepth() {
    matchDepth += 2;

    for (int index = 0; index < bookLines.length; index++) {
      if (matchDepth >= bookLines[index].length) {
        bookLineActive[index] = false;
      }
    }
  }

  /**
   * fromCounts holds (value, count) pairs for the active lines at matchDepth. The three fields end
   * as the largest, second and third distinct counts, with -1 when absent. For example, counts 3,
   * 3, 1 give 3, 1, -1.
   */
  public static void countBookFromSquares() {
    distinctCount = 0;
    maxFrom = -1;
    secondFrom = -1;
    thirdFrom = -1;

    // count how many active lines share each value at the current depth (pairs of value, count)
    for (int index = 0; index < bookLines.length; index++) {
      if (bookLineActive[index]) {
        byte value = bookLines[index][matchDepth];
        int slot;

        for (slot = 0; slot < distinctCount; slot++) {
          if (fromCounts[slot * 2] == value) {
            fromCounts[slot * 2 + 1]++;

            break;
          }
        }
        if (slot == distinctCount) {
          fromCounts[slot * 2] = value;
          fromCounts[slot * 2 + 1] = 1;
          distinctCount++;
        }
      }
    }
    for (int index = 0; index < distinctCount; index++) {
      byte value = fromCounts[index * 2 + 1];

      if (maxFrom < value) {
      maxFrom = value;}
    }
    for (int index = 0; index < distinctCount; index++) {
      byte value = fromCounts[index * 2 + 1];

      if (secondFrom < value && value != maxFrom) {
      secondFrom = value;}
    }
    for (int index = 0; index < distinctCount; index++) {
      byte value = fromCounts[index * 2 + 1];

      if (thirdFrom < value && value != maxFrom && value != secondFrom) {
      thirdFrom = value;}
    }
  }

  /**
   * Same ranking as countBookFromSquares, but over the to-squares of lines whose from-square at
   * matchDepth is selectedSquare.
   */
  public static void countBookToSquares() {
    distinctNextCount = 0;
    maxNext = -1;
    secondNext = -1;
    thirdNext = -1;

    for (int index = 0; index < bookLines.length; index++) {
      if (bookLineActive[index] && matchDepth < bookLines[index].length &&
          bookLines[index][matchDepth] == selectedSquare) {
        byte value = bookLines[index][matchDepth + 1];
        int slot;

        for (slot = 0; slot < distinctNextCount; slot++) {
          if (nextCounts[slot * 2] == value) {
            nextCounts[slot * 2 + 1]++;

            break;
          }
        }
        if (slot == distinctNextCount) {
          nextCounts[slot * 2] = value;
          nextCounts[slot * 2 + 1] = 1;
          distinctNextCount++;
        }
      }
    }

    for (int index = 0; index < distinctNextCount; index++) {
      byte value = nextCounts[index * 2 + 1];

      if (maxNext < value) {
      maxNext = value;}
    }
    for (int index = 0; index < distinctNextCount; index++) {
      byte value = nextCounts[index * 2 + 1];

      if (secondNext < value && value != maxNext) {
      secondNext = value;}
    }
    for (int index = 0; index < distinctNextCount; index++) {
      byte value = nextCounts[index * 2 + 1];

      if (thirdNext < value && value != maxNext && value != secondNext) {
      thirdNext = value;}
    }
  }

  /**
   * Returns null when the book is off or no generated move matches the picked line. It returns
   * noMove when no line fits.
   */
  public static ChessHelper followBook(ChessHelper source) {
    if (!inBook) {
      return null;
    }
    bookMove = null;
    // On the engine's turn a random active line is followed; otherwise the given move is matched
    // against the lines.
    if (turnSide != playerSide && gameMode != 1) {
      int fullMatch = -1;

      int activeCount = 0;
      for (int index = 0; index < bookLines.length; index++) {
        if (matchDepth >= bookLines[index].length) {
          bookLineActive[index] = false;
        }
        if (bookLineActive[index]) {
          activeCount++;
        }
      }
      if (activeCount == 0) {
        if (!quickAdviceMode) {
          inBook = false;
        }
        return noMove;
      }
      // pick a random active book line
      int pick = Math.abs(random.nextInt()) % activeCount;
      int scan = 0;

      // The scan turns pick into the row index of the pick-th active line. The body always ends in
      // break, so it runs once.
      while (true) {
        if (scan < bookLines.length) {
          if (!bookLineActive[scan]) {
            scan++;

            continue;
          }
          if (pick != 0) {
            pick--;
            scan++;

            continue;
          }
          pick = scan;
        }
        for (int other = 0; other < bookLines.length; other++) {
          if (bookLineActive[other]) {

            if (bookLines[pick][matchDepth] != bookLines[other][matchDepth] ||
                bookLines[pick][matchDepth + 1] != bookLines[other][matchDepth + 1]) {
              // Outside quickAdviceMode, lines that disagree with the picked move are dropped. A line
              // whose last move is this one is remembered as fullMatch.
              if (!quickAdviceMode) {
                activeCount--;
                bookLineActive[other] = false;
              }
            }
            else if (matchDepth == bookLines[other].length - 2) {
              fullMatch = other;
            }
          }
        }
        ChessHelper.enterLevel();
        int count = generateMoves(ChessHelper.getOffset(), 0);
        ChessHelper.addMoves(count);

        for (int moveIndex = 0; moveIndex < count; moveIndex++) {
          if (bookLines[pick][matchDepth] == ChessHelper.getMove(moveIndex).from &&
              bookLines[pick][matchDepth + 1] == ChessHelper.getMove(moveIndex).to) {
            bookMove = ChessHelper.getMove(moveIndex);

            break;
          }
        }
        ChessHelper.leaveLevel();
        if (bookMove != null) {
          // The hint is string 171 plus the line index. It is set once, when a single line
          // remains, and that line is then locked.
          if (lockedIndex == -1) {
            if (activeCount == 1) {
              if (!batchReplay) {
                hintMessage = getString(171 + pick);
              }

              lockedIndex = pick;
            }
            else if (fullMatch != -1 && !batchReplay) {
              hintMessage = getString(171 + fullMatch);
            }
          }
          if (!quickAdviceMode) {
            advanceMatchDepth();
          }
          break;
        }
        break;
      }
    }
    else {
      int fullMatch = -1;
      int lastMatch = -1;
      ChessHelper probe = new ChessHelper();
      probe.copyFrom(source);
      int matchCount = 0;

      for (int index = 0; index < bookLines.length; index++) {
        if (bookLineActive[index]) {

          if (probe.from == bookLines[index][matchDepth] &&
              probe.to == bookLines[index][matchDepth + 1]) {
            inBook = true;
            lastMatch = index;
            matchCount++;
            if (matchDepth == bookLines[index].length - 2) {
              fullMatch = index;
            }
          }
          else if (!quickAdviceMode) {
            bookLineActive[index] = false;
          }
        }
      }
      if (matchCount == 0) {
        if (!quickAdviceMode) {
          inBook = false;
        }
        return noMove;
      }

      if (!quickAdviceMode) {
        advanceMatchDepth();
      }
      if (matchCount == 1) {
        if (lockedIndex == -1) {
          if (!batchReplay) {
            hintMessage = getString(171 + lastMatch);
          }

          lockedIndex = lastMatch;
        }
      }
      else if (fullMatch != -1 && !batchReplay) {
        hintMessage = getString(171 + fullMatch);
      }
    }
    return bookMove;
  }

  /**
   * Mode 0 takes every record. Mode 3 takes every record except id 1. Any other mode takes records
   * whose type byte equals mode, again skipping id 1. Errors are swallowed, leaving listSize at
   * its previous value.
   */
  private static void loadRecords(int mode) {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore(getString(87), true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      for (int slot = 0; slot < 21; slot++) {
        itemRecordIds[slot] = 0;
        itemNames[slot] = null;
        itemDates[slot] = null;
      }
      int count = 0;

      while (enumeration.hasNextElement()) {
        int recordId = enumeration.nextRecordId();
        byte[] record = store.getRecord(recordId);

        if (record != null &&
            (mode == 0 ||
             (mode == 3 || record[0] == mode) &&
             recordId != 1)) {

          itemRecordIds[count] = recordId;
          byte[] item = new byte[15];

          // byte 0 is the record type, bytes 1..15 the name
          for (int k = 0; k < 15; k++) {
            item[k] = record[1 + k];
          }
          itemTypes[count] = record[0];
          itemNames[count] = item;
          int offset = 16;

          // Type 1 bytes 16..19 hold the date written by encodeNamedState, shown as
          // "day.month.year". The year is rebuilt little-endian. Bytes 21 and 22 are where
          // levelNumber and timeColumn were written.
          if (itemTypes[count] == 1) {
            int recordYear = (record[offset + 2] & 0xff) +
                (record[offset + 3] & 0xff) * 256;

            itemDates[count] = String.valueOf(new StringBuffer("").
                append(record[offset]).append(".").
                append(record[offset + 1]).
                append(".").append(recordYear)).getBytes();
            offset += 5;
            itemLevelNumbers[count] = record[offset];
            itemTimeColumns[count] = record[offset + 1];
          }
          else {
            // Type 2: byte 17 is quizRound, and bytes 26..33 are quizTotal as written by
            // encodeShortRecord.
            offset++;
            itemQuizRounds[count] = record[offset];
            offset += 9;
            itemScores[count] = readLong(record, offset);
          }

          count++;
        }
      }
      listSize = count;
      enumeration.destroy();
    }
    catch (Exception e) {}
    // Closed in its own try so that a failure while reading still closes the store.
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {}
  }

  /**
   * addNew appends a record; otherwise record recordIndex is overwritten. A full store shows
   * message 150 and sets saveFailed. A full store on record 1 does so silently, and other errors
   * are always ignored.
   */
  public static void saveRecord(boolean addNew, int recordIndex, String text) {

    RecordStore store = null;
    saveFailed = false;

    byte[] data;
    if (!quizMode) {
      data = encodeNamedState(text);
    } else {
      data = encodeShortRecord(text);
    }
    try {
      store = RecordStore.openRecordStore(getString(87), true);

      if (!addNew) {
        store.setRecord(recordIndex, data, 0, data.length);
      }
      else {
        store.addRecord(data, 0, data.length);
        addedRecords++;
      }
    }
    catch (RecordStoreFullException e) {
      if (recordIndex != 1) {
        updateMenuMask();
        setMenuState(0);
        saveFailed = true;
        messageText = getString(150);
        screenState = 156;
        stateAfterMessage = 2;
        lastTickTime = System.currentTimeMillis();
      }
    }
    catch (Exception e) {}

    try {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {}

    System.gc();
  }

  /**
   * Writes only the low byte of each value, so only values 0..255 survive. For example, 300 is
   * stored and read back as 44.
   */
  private static int writeIntArray(int[] values, byte[] data, int offset) {
    for (int index = 0; index < values.length; index++) {
      data[offset++] = (byte) (values[index] & 0xff);
    }
    return offset;
  }

  /**
   * Little-endian. 0x01020304 becomes 04 03 02 01, and the return value is offset + 4.
   */
  private static int writeInt(int value, byte[] data, int offset) {
    data[offset++] = (byte) (value & 0xff);
    data[offset++] = (byte) (value >>> 8 & 0xff);
    data[offset++] = (byte) (value >>> 16 & 0xff);
    data[offset++] = (byte) (value >>> 24 & 0xff);
    return offset;
  }

  /**
   * Little-endian over 8 bytes; returns offset + 8.
   */
  private static int writeLong(long value, byte[] data, int offset) {
    data[offset++] = (byte) (value & 255L);
    data[offset++] = (byte) (value >>> 8 & 255L);
    data[offset++] = (byte) (value >>> 16 & 255L);
    data[offset++] = (byte) (value >>> 24 & 255L);
    data[offset++] = (byte) (value >>> 32 & 255L);
    data[offset++] = (byte) (value >>> 40 & 255L);
    data[offset++] = (byte) (value >>> 48 & 255L);
    data[offset++] = (byte) (value >>> 56 & 255L);
    return offset;
  }

  /**
   * Rewinds to move 0, writes the starting position, then replays up to entryCount. The caller is
   * left at the last recorded move, which may differ from where it started.
   */
  public static int serializeState(byte[] data, int offset) {
    // rewind to the start position, write it out, then replay the moves
    batchReplay = true;

    while (moveCount > 1) {
      undoMove();
    }

    batchReplay = false;
    if (moveCount > 0) {
      undoMove();
    }

    System.arraycopy(boardCells, 0, data, offset, boardCells.length);
    int pos = offset + boardCells.length;

    // Only squares 24..119 are stored, 96 bytes, and each keeps just its low byte.
    for (int index = 24; index < 120; index++) {
      data[pos++] = (byte) (squareMoveCounts[index] & 0xff);
    }

    int afterCapturedCounts = writeIntArray(capturedPieceCounts, data, pos);
    int afterSquareSlots = writeIntArray(squareSlots, data, afterCapturedCounts);
    int afterSquares = writeIntArray(pieceSquares, data, afterSquareSlots);
    int afterPieceListCount = writeInt(pieceListCount, data, afterSquares);
    int afterWhiteKingSquare = writeInt(whiteKingSquare, data, afterPieceListCount);
    int afterKingSquare = writeInt(blackKingSquare, data, afterWhiteKingSquare);
    int afterWhiteCastled = writeInt(whiteCastled, data, afterKingSquare);
    int afterBlackCastled = writeInt(blackCastled, data, afterWhiteCastled);
    int afterWhiteTimeBase = writeLong(whiteTimeBase, data, afterBlackCastled);
    int end = writeLong(blackTimeBase, data, afterWhiteTimeBase);

    data[end++] = (byte) enPassantSquare;
    data[end++] = (byte) halfMoveClock;

    batchReplay = true;

    while (moveCount < entryCount - 2) {
      redoMove();
    }

    batchReplay = false;
    if (moveCount < entryCount) {
      redoMove();
    }

    if (moveCount < entryCount) {
      redoMove();
    }

    return end;
  }

  /**
   * Record type 1. The fixed header is 29 bytes: type 1, name 15, date 4, flags 1, level 1,
   * timeColumn 1, entryCount 2, moveCount 2, droppedMoves 2. After it come 8 bytes per history
   * entry, plus the serializeState block when droppedMoves > 0.
   */
  private static byte[] encodeNamedState(String name) {
    int pos = 0;
    int extra = 0;

    if (droppedMoves > 0) {
      // Must match what serializeState writes: 96 squareMoveCounts bytes, five 4-byte ints (20), two
      // 8-byte longs (16) and 2 trailing bytes. Changing either side breaks the other.
      extra = boardCells.length + 96 + capturedPieceCounts.length + squareSlots.length +
          pieceSquares.length + 20 + 16 + 2;
    }

    byte[] data = new byte[29 + 8 * entryCount + extra];
    data[pos++] = 1;

    byte[] nameBytes = name.getBytes();
    for (int index = 0; index < nameBytes.length; index++) {
      data[pos++] = nameBytes[index];
    }

    // Names up to 15 bytes are zero-padded, so the fields always start at byte 16. loadRecords
    // relies on this position.
    int fieldPos = pos + (15 - nameBytes.length);
    // MONTH is 0-based, hence the +1.
    // The year is split into a low byte and a high byte.
    data[fieldPos++] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
    data[fieldPos++] = (byte) (calendar.get(Calendar.MONTH) + 1);
    data[fieldPos++] = (byte) (calendar.get(Calendar.YEAR) % 256);
    data[fieldPos++] = (byte) (calendar.get(Calendar.YEAR) / 256);

    // In quickAdviceMode, this restores turn, entry count and halfMoveClock into the globals themselves
    // before encoding, not only into the record.
    if (quickAdviceMode) {
      playerSide = turnSide;
      entryCount = adviceEntryCount;
      halfMoveClock = adviceHalfMoveClock;
    }
    // Bit 0 is turnSide, bit 1 is playerSide, bit 2 is gameMode. For example, turnSide 1,
    // playerSide 0 and gameMode 1 give 5.
    byte flags = (byte) ((turnSide & 1) | (playerSide & 1) << 1 |
        (gameMode & 1) << 2);

    data[fieldPos++] = flags;
    data[fieldPos++] = (byte) levelNumber;
    data[fieldPos++] = (byte) timeColumn;
    data[fieldPos++] = (byte) (entryCount & 0xff);
    data[fieldPos++] = (byte) (entryCount >> 8 & 0xff);

    data[fieldPos++] = (byte) (moveCount & 0xff);
    data[fieldPos++] = (byte) (moveCount >> 8 & 0xff);
    data[fieldPos++] = (byte) (droppedMoves & 0xff);
    data[fieldPos++] = (byte) (droppedMoves >> 8 & 0xff);
    if (droppedMoves > 0) {
      fieldPos = serializeState(data, fieldPos);
    }

    for (int index = 0; index < entryCount; index++) {
      int after = writeInt(moveStack[index], data, fieldPos);
      fieldPos = writeInt(moveTimes[index], data, after);
    }
    return data;
  }

  /**
   * Record type 2 is 42 bytes: type 1, name 15, quizId 1, quizRound 1, then three
   * 8-byte longs.
   */
  private static byte[] encodeShortRecord(String name) {
    int pos = 0;
    byte[] data = new byte[42];
    data[pos++] = 2;

    byte[] nameBytes = name.getBytes();
    for (int index = 0; index < nameBytes.length; index++) {
      data[pos++] = nameBytes[index];
    }

    int fieldPos = pos + (15 - nameBytes.length);
    data[fieldPos++] = (byte) quizId;

    data[fieldPos++] = (byte) quizRound;

    int afterQuestionScore = writeLong(questionScore, data, fieldPos);
    int afterQuizTotal = writeLong(quizTotal, data, afterQuestionScore);

    writeLong(clockTime, data, afterQuizTotal);

    return data;
  }

  /**
   * A missing or unreadable record starts a fresh game from boardBytes. Type 1 is a full game, and
   * every other type is treated as a session record.
   */
  public static void loadRecord(int index) {
    RecordStore store = null;
    classicReplay = false;
    ChessHelper.clearCaches();
    byte[] record;
    try {
      store = RecordStore.openRecordStore(getString(87), true);
      record = store.getRecord(index);
    }
    catch (Exception e) {
      record = null;
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {}

    if (record == null) {
      quizMode = false;
      resetGame(boardBytes);

      return;
    }
    if (record[0] == 1) {
      loadGame(record);
    }
    else {
      restoreSession(record);
    }
  }

  /**
   * Inverse of writeIntArray; every value comes back in 0..255.
   */
  private static int readIntArray(int[] values, byte[] data, int offset) {
    for (int index = 0; index < values.length; index++) {
      values[index] = data[offset++] & 0xff;
    }
    return offset;
  }

    /**
     * Little-endian 32 bits: bytes 01 02 00 00 give 0x0201 = 513.
     */
    private static int readInt(byte data[], int pos)
    {
        return (data[pos + 0] & 0xFF) |
                ((data[pos + 1] & 0xFF) << 8) |
                ((data[pos + 2] & 0xFF) << 16) |
                ((data[pos + 3] & 0xFF) << 24);
    }

    // Combines eight little-endian bytes; the shifts from byte 3 on are evaluated as long.
    private static long readLong(byte data[], int pos)
    {
        return (data[pos + 0] & 0xFF) |
                ((data[pos + 1] & 0xFF) << 8) |
                ((data[pos + 2] & 0xFF) << 16) |
                ((data[pos + 3] & 0xFFL) << 24) |
                ((data[pos + 4] & 0xFFL) << 32) |
                ((data[pos + 5] & 0xFFL) << 40) |
                ((data[pos + 6] & 0xFFL) << 48) |
                ((data[pos + 7] & 0xFFL) << 56);
    }

    /**
     * Reads 144 board bytes, then 96 bytes into squareMoveCounts[24..119], then three int arrays,
     * five ints, two longs and two single bytes. Returns the position just past them.
     */
    public static int restoreState(byte data[], int pos)
    {
        System.arraycopy(data, pos, boardCells, 0, boardCells.length);
        pos += boardCells.length;
        // squareMoveCounts must have at least 120 entries.
        for (int i = 24; i < 120; i++)
        {
            squareMoveCounts[i] = data[pos++] & 0xFF;
        }

        pos = readIntArray(capturedPieceCounts, data, pos);
        pos = readIntArray(squareSlots, data, pos);
        pos = readIntArray(pieceSquares, data, pos);
        pieceListCount = readInt(data, pos);
        pos += 4;
        whiteKingSquare = readInt(data, pos);
        pos += 4;
        blackKingSquare = readInt(data, pos);
        pos += 4;
        whiteCastled = readInt(data, pos);
        pos += 4;
        blackCastled = readInt(data, pos);
        pos += 4;
        whiteTimeBase = readLong(data, pos);
        pos += 8;
        blackTimeBase = readLong(data, pos);
        pos += 8;
        enPassantSquare = data[pos++] & 0xFF;
        halfMoveClock = data[pos++] & 0xFF;
        // The restored halfMoveClock is also copied into ChessHelper.gameHalfMoveClocks[0].
        ChessHelper.gameHalfMoveClocks[0] = (byte)halfMoveClock;
        return pos;
    }

    public static void loadGame(byte data[])
    {
        quizMode = false;
        resetGame(boardBytes);
        int pos = 0;
        // Skips a 20-byte header (1 + 15 + 4). Byte 20 packs three flags: bit 0 turnSide, bit 1
        // playerSide, bit 2 gameMode.
        pos++;
        pos += 15;
        pos += 4;
        byte flagBits = data[pos++];
        turnSide = (byte)(flagBits & 1);
        playerSide = (byte)(flagBits >> 1 & 1);
        gameMode = (byte)(flagBits >> 2 & 1);
        levelNumber = data[pos++] & 0xFF;
        timeColumn = data[pos++] & 0xFF;
        entryCount = data[pos++] & 0xFF;
        entryCount |= (data[pos++] & 0xFF) << 8;
        moveCount = data[pos++] & 0xFF;
        moveCount |= (data[pos++] & 0xFF) << 8;
        droppedMoves = data[pos++] & 0xFF;
        droppedMoves |= (data[pos++] & 0xFF) << 8;
        // The board block follows only when droppedMoves is positive. Without it, the move and
        // evaluation pairs start right after the 16-bit counts.
        if (droppedMoves > 0)
        {
            pos = restoreState(data, pos);
        }
        // moveStack and moveTimes must have at least entryCount slots. The count is 16 bits, so
        // it can reach 65535.
        for (int i = 0; i < entryCount; i++)
        {
            moveStack[i] = readInt(data, pos);
            pos += 4;
            moveTimes[i] = readInt(data, pos);
            pos += 4;
        }

        data = null;
        System.gc();
        resetTimer();
        // setLevelParams indexes levelTable with 9 * (levelNumber - 1), which needs levelNumber >=
        // 1. Mode 1 runs with levelNumber 0, so it is skipped.
        if (gameMode != 1)
        {
            setLevelParams();
        }
        // The stored moveCount and turnSide are replaced here, so play resumes at move 0 with
        // turnSide 0 whatever the data held.
        moveCount = 0;
        turnSide = 0;
        turnColor = 1;
        screenState = 68;
        return;
    }

    public static void restoreClock()
    {
        if (gameMode == 1)
        {
            playerSide = turnSide;
        }
        clockTime = 0L;
        if (entryCount > 0)
        {
            // The last evaluation entry becomes the score. With no entries the score stays 0.
            clockTime = moveTimes[entryCount - 1];
            bankedTime = clockTime;
        }
    }

    public static void restoreSession(byte data[])
    {
        int pos = 0;
        // Skips a 16-byte header. The record is then 2 bytes and three 8-byte values, 42 bytes in
        // all.
        pos++;
        pos += 15;
        quizId = data[pos++] & 0xFF;
        quizRound = data[pos++] & 0xFF;
        questionScore = readLong(data, pos);
        pos += 8;
        quizTotal = readLong(data, pos);
        pos += 8;
        baseTime = readLong(data, pos);
        pos += 8;
        data = null;
        System.gc();
        quizMode = true;
        questionReshown = true;
        nextQuizId = quizId;
        loadCount = 1;
        screenState = 75;
    }

    public static void deleteRecord(int index)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(getString(87), true);
            rs.deleteRecord(index);
            // Reached only when deleteRecord did not throw, so the counter drops only for a record
            // that was actually removed.
            addedRecords--;
        } catch (Exception e)
        {
        }
        // The close is attempted even when opening or deleting failed. All exceptions here are
        // discarded.
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        } catch (Exception e)
        {
        }
    }

    public static void updateMenuMask()
    {
        menuRequested = false;
        overlayShown = true;
        // Every item is re-enabled first. The checks below only clear entries, so their order does
        // not matter.
        for (int i = 0; i < 6; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                menuEnabled[i][j] = 1;
            }

        }

        menuEnabled[1][0] = 0;
        menuEnabled[3][0] = 0;
        if (quizMode)
        {
            for (int i = 1; i < menuItemIds[2].length; i++)
            {
                menuEnabled[2][i] = 0;
            }

            menuEnabled[5][4] = 0;
            menuEnabled[5][2] = 0;
            menuEnabled[5][3] = 0;
            menuEnabled[5][1] = 0;
        }
        if (classicReplay)
        {
            menuEnabled[5][2] = 0;
            menuEnabled[5][3] = 0;
        }
        if (addedRecords <= 0)
        {
            menuEnabled[0][6] = 0;
        }
        // Matches the close path in handleMenuKey, which ends the game instead once quizRound
        // exceeds 10 while quizMode is set.
        if (classicReplay || quizMode && quizRound > 10)
        {
            menuEnabled[0][4] = 0;
        }
        if (gameMode == 1)
        {
            menuEnabled[2][5] = 0;
            menuEnabled[2][6] = 0;
            menuEnabled[2][7] = 0;
        }
        if (engineBusy)
        {
            menuEnabled[2][5] = 0;
            menuEnabled[2][6] = 0;
            menuEnabled[5][1] = 0;
        } else
        {
            menuEnabled[2][7] = 0;
        }
        if (moveCount == 0 || quickAdviceMode)
        {
            menuEnabled[2][1] = 0;
            menuEnabled[2][2] = 0;
        }
        if (moveCount == entryCount)
        {
            menuEnabled[2][3] = 0;
            menuEnabled[2][4] = 0;
        } else
        {
            menuEnabled[2][5] = 0;
            menuEnabled[2][6] = 0;
        }
        if (turnSide != playerSide)
        {
            menuEnabled[5][1] = 0;
        }
        if (gameEnded || classicReplay)
        {
            menuEnabled[2][5] = 0;
            menuEnabled[2][6] = 0;
            menuEnabled[2][7] = 0;
            menuEnabled[5][1] = 0;
        }
        menuShown = true;
    }

    private static void setMenuState(int index)
    {
        switch (index)
        {
            default:
                return;

            case 0:
                if (addedRecords <= 0)
                {
                    menuEnabled[index][6] = 0;
                } else
                {
                    menuEnabled[index][6] = 1;
                }
                break;

            case 2:
                break;

            case 1:
                // The snapshot is taken only when entering from menu 0. Returning here from menu 3
                // must not overwrite it with values already edited, or cancel could no longer
                // restore them.
                if (currentMenu == 0)
                {
                    savedModeSetting = modeSetting;
                    savedSideSetting = sideSetting;
                    savedLevel = levelSetting;
                    savedTimeSetting = timeSetting;
                }
                if (modeSetting == 1)
                {
                    menuEnabled[index][2] = 0;
                    menuEnabled[index][3] = 0;
                } else
                {
                    menuEnabled[index][2] = 1;
                    menuEnabled[index][3] = 1;
                }
                break;

            case 3:
                savedLevel = levelSetting;
                savedTimeSetting = timeSetting;
                break;

            case 4:
                savedSoundSetting = soundSetting;
                savedCoordinateSetting = coordinateSetting;
                savedFlipSetting = flipSetting;
                savedMarkerSetting = markerSetting;
                break;

            case 5:
                savedHighlightSetting = highlightSetting;
                savedStartInfoSetting = startInfoSetting;
                break;
        }
        currentMenu = (byte)index;
        menuCursor = 0;
        // Parks the cursor on the first enabled item. This never ends, or runs past the row, if
        // the row has no enabled item.
        for (; menuEnabled[currentMenu][menuCursor] == 0; menuCursor++)
        {
        }
    }

    private static void setLevelParams()
    {
        skillLevel = levelNumber / 2;
        levelParity = levelNumber % 2;
        // levelTable holds 9 shorts per level and levels start at 1. For example, levelNumber 5
        // gives skillLevel 2, levelParity 1 and index 36 + timeColumn.
        secondsPerMove = levelTable[9 * (levelNumber - 1) + timeColumn];
        if (levelParity == 0 && skillLevel != 0 && skillLevel != 2)
        {
            // Integer arithmetic truncates. For example, levelNumber 6 gives skillLevel 3 and
            // levelParity 0, so a delay of 25 becomes 22.
            secondsPerMove = secondsPerMove * 9 / 10;
        }
    }

    private static void startGame()
    {
        pauseSearch();
        quizMode = false;
        classicReplay = false;
        ChessHelper.clearCaches();
        selectedCursorPos = -1;
        hot_cleared = -1;
        moveNotation = "";
        gameMode = modeSetting;
        playerSide = sideSetting;
        // Mode 1 runs without level parameters, so levelNumber stays 0.
        if (gameMode != 1)
        {
            levelNumber = levelSetting;
            timeColumn = timeSetting;
            setLevelParams();
        } else
        {
            levelNumber = 0;
            timeColumn = 0;
        }
        // Settings are synced before the board is reset.
        ChessHelper.syncSettings(true);
        resetGame(boardBytes);
        menuShown = false;
        screenState = 6;
    }

    private void activateMenuItem(int keys)
    {
        switch (menuItemIds[currentMenu][menuCursor])
        {
            case 0:
                setMenuState(1);
                break;

            case 1:
                // 0x48 matches keys 8 and 64 (left), and 0x111 matches keys 1, 16 and 256. Key 1
                // therefore raises the value, while 0x8000 returns to item 3 of menu 1.
                if ((keys & 0x48) != 0)
                {
                    levelSetting--;
                    if (levelSetting < 1)
                    {
                        levelSetting = 9;
                    }
                    // A new level may have a different number of columns, so timeSetting restarts
                    // at 1.
                    timeSetting = 1;
                    break;
                }
                if ((keys & 0x111) != 0)
                {
                    levelSetting++;
                    if (levelSetting > 9)
                    {
                        levelSetting = 1;
                    }
                    timeSetting = 1;
                    break;
                }
                if ((keys & 0x8000) != 0)
                {
                    setMenuState(1);
                    menuCursor = 3;
                }
                break;

            case 10:
                menuShown = false;
                screenState = 16;
                break;

            case 11:
                menuShown = false;
                screenState = 17;
                break;

            case 12:
                pauseSearch();
                screenState = 0;
                break;

            case 14:
                pauseSearch();
                menuShown = false;
                undoMove();
                break;

            case 15:
                pauseSearch();
                menuShown = false;
                requestUndoAll();
                break;

            case 16:
                pauseSearch();
                menuShown = false;
                redoMove();
                if (classicReplay)
                {
                    showMoveComment();
                }
                break;

            case 17:
                pauseSearch();
                menuShown = false;
                requestRedoAll();
                finishTurn();
                break;

            case 18:
                if (turnSide == playerSide && !engineMovePending)
                {
                    beginQuickAdvice();
                }
                break;

            case 19:
                pauseSearch();
                menuShown = false;
                // Hands the move to the other side: turnSide 0 gives 1, and 1 gives 0.
                playerSide = (byte)((turnSide + 1) % 2);
                selectedCursorPos = -1;
                hot_cleared = -1;
                moveNotation = "";
                screenState = 6;
                break;

            case 20:
                menuShown = false;
                screenState = 6;
                requestMoveNow();
                break;

            case 21:
                menuShown = false;
                screenState = 42;
                break;

            case 22:
                menuShown = false;
                screenState = 21;
                break;

            case 23:
                if ((keys & 0x8000) == 0)
                {
                    sideSetting = sideSetting != 0 ? (byte)0 : 1;
                    break;
                }
                startGame();
                break;

            case 25:
                startGame();
                break;

            case 26:
                if ((keys & 0x8000) == 0)
                {
                    // Must keep items 2 and 3 in step with setMenuState case 1.
                    modeSetting = modeSetting != 1 ? (byte)1 : 0;
                    if (modeSetting == 1)
                    {
                        menuEnabled[currentMenu][2] = 0;
                        menuEnabled[currentMenu][3] = 0;
                    } else
                    {
                        menuEnabled[currentMenu][2] = 1;
                        menuEnabled[currentMenu][3] = 1;
                    }
                    break;
                }
                startGame();
                break;

            case 34:
                setMenuState(3);
                break;

            case 36:
                if ((keys & 0x48) != 0)
                {
                    if (timeSetting == 1)
                    {
                        // Stepping down from 1 wraps to the value in column 0 of the level's row.
                        timeSetting = (byte)(levelTable[9 * (levelSetting - 1)] & 0xff);
                    } else
                    {
                        timeSetting--;
                    }
                } else
                if ((keys & 0x111) != 0)
                {
                    // Stepping up wraps to 1 once the current column holds -1. The same -1 is
                    // shown as getString(100) by formatMoveTime.
                    if (levelTable[9 * (levelSetting - 1) + timeSetting] == -1)
                    {
                        timeSetting = 1;
                    } else
                    {
                        timeSetting++;
                    }
                } else
                if ((keys & 0x8000) != 0)
                {
                    setMenuState(1);
                    menuCursor = 3;
                }
                break;

            case 37:
                coordinateSetting = coordinateSetting != 0 ? (byte)0 : 1;
                break;

            case 39:
                menuShown = false;
                screenState = 10;
                break;

            case 40:
                if ((keys & 0x48) != 0)
                {
                    highlightSetting--;
                    if (highlightSetting < 0)
                    {
                        highlightSetting = 2;
                    }
                } else
                if ((keys & 0x28111) != 0)
                {
                    highlightSetting++;
                    if (highlightSetting > 2)
                    {
                        highlightSetting = 0;
                    }
                }
                break;

            case 45:
                flipSetting = flipSetting != 0 ? (byte)0 : 1;
                break;

            case 47:
                if ((keys & 0x48) != 0)
                {
                    soundSetting--;
                    if (soundSetting < 0)
                    {
                        soundSetting = 2;
                    }
                } else
                if ((keys & 0x28111) != 0)
                {
                    soundSetting++;
                    if (soundSetting > 2)
                    {
                        soundSetting = 0;
                    }
                }
                break;

            case 50:
                classicReplay = false;
                ChessHelper.clearCaches();
                pauseSearch();
                // Cached tables are dropped before screen 75. nextQuizId -1 marks a fresh start,
                // whereas restoreSession passes a stored question.
                hashTableKeys = null;
                hashTableDepthTypes = null;
                hashTableScores = null;
                hashTableMoves = null;
                System.gc();
                quizRound = 1;
                quizTotal = 0L;
                questionReshown = false;
                nextQuizId = -1;
                loadCount = 1;
                baseTime = 0L;
                screenState = 75;
                menuShown = false;
                break;

            case 52:
                menuShown = false;
                infoPage = 0;
                screenState = 31;
                break;

            case 53:
                menuShown = false;
                infoPage = 0;
                screenState = 40;
                break;

            case 54:
                startInfoSetting = startInfoSetting != 1 ? (byte)1 : 0;
                startInfoShown = false;
                break;

            case 56:
                showingClassicGames = true;
                menuShown = false;
                screenState = 16;
                break;

            case 57:
                // Flips between 0 and 1, so markerSetting must already be 0 or 1.
                markerSetting = (byte)(1 - markerSetting);
                break;

            default:
                break;
        }
    }

    /**
     * After "replay all" the game goes on through the start of a turn, as after one replayed move.
     */
    private static void finishTurn() {
        resumeState = 6;
    }

    private void selectPrevItem()
    {
        // Wraps around and skips disabled items. It never ends if the whole row is disabled.
        do
        {
            menuCursor--;
            if (menuCursor < 0)
            {
                menuCursor = (byte)(menuItemIds[currentMenu].length - 1);
            }
        } while (menuEnabled[currentMenu][menuCursor] == 0);
    }

    private void selectNextItem()
    {
        do
        {
            menuCursor++;
            if (menuCursor >= menuItemIds[currentMenu].length)
            {
                menuCursor = 0;
            }
        } while (menuEnabled[currentMenu][menuCursor] == 0);
    }

    private void handleLeftKey(int keys)
    {
        if (currentMenu == 0)
        {
            setMenuState(5);
        } else
        if (currentMenu == 1 && menuCursor <= 2)
        {
            activateMenuItem(keys);
        } else
        if (currentMenu == 3 && menuCursor <= 2)
        {
            activateMenuItem(keys);
        } else
        if (currentMenu == 2)
        {
            setMenuState(0);
        } else
        if (currentMenu == 4)
        {
            if (menuCursor == 0)
            {
                ChessHelper.syncSettings(true);
                setMenuState(2);
            } else
            {
                activateMenuItem(keys);
            }
        } else
        if (currentMenu == 5)
        {
            if (menuCursor == 2 || menuCursor == 3)
            {
                activateMenuItem(keys);
            } else
            {
                setMenuState(4);
            }
        }
    }

    /**
     * Right cycles menus 0, 2, 4, 5 and back to 0, and handleLeftKey walks the same ring in
     * reverse. Menus 1 and 3 are outside the ring, where left and right only change items 0 to 2.
     */
    private void handleRightKey(int keys)
    {
        if (currentMenu == 0)
        {
            setMenuState(2);
        } else
        if (currentMenu == 1 && menuCursor <= 2)
        {
            activateMenuItem(keys);
        } else
        if (currentMenu == 3 && menuCursor <= 2)
        {
            activateMenuItem(keys);
        } else
        if (currentMenu == 2)
        {
            setMenuState(4);
        } else
        if (currentMenu == 4)
        {
            // Settings are synced before leaving menu 4 by left or right.
            if (menuCursor == 0)
            {
                ChessHelper.syncSettings(true);
                setMenuState(5);
            } else
            {
                activateMenuItem(keys);
            }
        } else
        if (currentMenu == 5)
        {
            if (menuCursor == 2 || menuCursor == 3)
            {
                activateMenuItem(keys);
            } else
            {
                setMenuState(0);
            }
        }
    }

    private void handleMenuKey(int keys)
    {
        switch (keys)
        {
            default:
                break;

            case 2:
                selectPrevItem();
                break;

            case 4:
                selectNextItem();
                break;

            case 1:
            case 32768:
                // Activates the item only when it is not item 0 and either key 1 was pressed or
                // the item is outside menu 4 and outside items 2 and 3 of menu 5. Otherwise the
                // menu closes, so key 32768 on those items closes the menu while key 1 activates
                // them.
                if (menuCursor != 0 && ((currentMenu != 5 || menuCursor != 2 && menuCursor != 3) && currentMenu != 4 || keys != 32768))
                {
                    activateMenuItem(keys);
                    break;
                }
                menuShown = false;
                ChessHelper.syncSettings(true);
                if (!quizMode && !classicReplay)
                {
                    // highlightMode takes the chosen setting only when neither quizMode nor
                    // classicReplay is set.
                    highlightMode = highlightSetting;
                }
                if (quizMode && quizRound > 10)
                {
                    backdropPending = true;
                    screenState = 30;
                } else
                if (checkGameOver())
                {
                    showResult();
                } else
                {
                    screenState = 6;
                }
                break;

            case 8:
            case 64:
                handleLeftKey(keys);
                break;

            case 16:
            case 256:
                handleRightKey(keys);
                break;

            case 4194304: 
                if (currentMenu == 1)
                {
                    modeSetting = savedModeSetting;
                    sideSetting = savedSideSetting;
                    levelSetting = savedLevel;
                    timeSetting = savedTimeSetting;
                    setMenuState(0);
                    menuCursor = 1;
                    break;
                }
                // Cancel in menus 1 and 3 restores the snapshot and steps back one level (to menu
                // 0 item 1, or to menu 1 item 3). In menus 4 and 5 it restores and closes the
                // menu.
                if (currentMenu == 3)
                {
                    levelSetting = savedLevel;
                    timeSetting = savedTimeSetting;
                    // currentMenu is still 3 here, so setMenuState(1) keeps menu 1's snapshot.
                    setMenuState(1);
                    menuCursor = 3;
                    break;
                }
                if (currentMenu == 4)
                {
                    soundSetting = savedSoundSetting;
                    coordinateSetting = savedCoordinateSetting;
                    flipSetting = savedFlipSetting;
                    markerSetting = savedMarkerSetting;
                } else
                if (currentMenu == 5)
                {
                    highlightSetting = savedHighlightSetting;
                    startInfoSetting = savedStartInfoSetting;
                }
                menuShown = false;
                ChessHelper.syncSettings(true);
                if (quizMode && quizRound > 10)
                {
                    backdropPending = true;
                    screenState = 30;
                } else
                if (checkGameOver())
                {
                    showResult();
                } else
                {
                    screenState = 6;
                }
                break;
        }
    }

    private static void drawText(String text, int x, int y, int anchor, int style)
    {
        switch (style)
        {
            default:
                break;

            case 2:
                titleFont.selectImage(0);
                titleFont.drawString(graphics, text, x, y, anchor);
                break;

            case 3:
                // Seven stripes across 128 px, alternating blue shades, are drawn under the text.
                // setColor ignores the top byte.
                for (int line = 0; line < 7; line++)
                {
                    graphics.setColor((line & 1) != 1 ? (255 << 24) + (0 << 16) + (0 << 8) + 160 : (255 << 24) + (0 << 16) + (0 << 8) + 255);
                    graphics.drawLine(0, y + 1 + line, WINDOW_WIDTH, y + 1 + line);
                }

                titleFont.selectImage(0);
                titleFont.drawString(graphics, text, x, y, anchor);
                break;

            case 1:
                smallFont.selectImage(0);
                smallFont.drawString(graphics, text, x, y, anchor);
                break;

            case 4:
                smallFont.selectImage(2);
                smallFont.drawString(graphics, text, x, y, anchor);
                break;
        }
    }

    // Draws the triangle (x1,y1)-(x2,y2)-(x3,y3), filled with fillColor and outlined with borderColor.
    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int borderColor, int fillColor)
    {
        graphics.setColor(fillColor);
        // Rows run from the apex (x3,y3) up to y1 and down to y2, and each row's far end moves 2
        // px toward x1. This assumes x1 == x2 and y1 <= y3 <= y2.
        int step = x3 >= x1 ? -2 : 2;
        int x = x3;
        for (int y = y3; y >= y1; y--)
        {
            graphics.drawLine(x, y, x1, y);
            x += step;
        }

        x = x3;
        for (int y = y3; y <= y2; y++)
        {
            graphics.drawLine(x, y, x1, y);
            x += step;
        }

        graphics.setColor(borderColor);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x3, y3, x1, y1);
        graphics.drawLine(x3, y3, x2, y2);
    }

    private static void drawButton(String text, int x, int y, int style)
    {
        // Leaves room for the left arrow. Its base is at x - 2 and its apex at x - 12, and the 5
        // rows above and below the apex at 2 px each span that 10 px.
        x += 12;
        int borderColor = (255 << 24) + (0 << 16) + (0 << 8) + 255;
        int fillColor = (255 << 24) + (255 << 16) + (170 << 8) + 0;
        if (style == 3)
        {
            borderColor = (255 << 24) + (0 << 16) + (0 << 8) + 0;
            fillColor = (255 << 24) + (255 << 16) + (255 << 8) + 255;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, 89, 10);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, 89, 10);
        GameCanvas.fillTriangle(x - 2, y, x - 2, y + 10, x - 2 - 10, y + 5, borderColor, fillColor);
        // The right arrow mirrors the left one: its base is at x + 91 and its apex at x + 101.
        GameCanvas.fillTriangle(x + 2 + 89, y, x + 2 + 89, y + 10, x + 2 + 89 + 10, y + 5, borderColor, fillColor);
        if (style == 3)
        {
            smallFont.selectImage(1);
        } else
        {
            smallFont.selectImage(0);
        }
        smallFont.drawString(graphics, text, x + 3, y + 1, 0);
    }

    private static String formatMoveTime(byte levelPart, byte column, boolean shortForm)
    {
        String result = null;
        // Indexes the same 9-column levelTable rows. An entry of -1 shows getString(100).
        short moveSeconds = levelTable[9 * (levelPart - 1) + column];
        if (moveSeconds != -1)
        {
            if (shortForm)
            {
                result = moveSeconds + " ''";
            } else if (moveSeconds != 1)
            {
                result = moveSeconds + getString(101);
            } else
            {
                String pluralForm = getString(101);
                result = moveSeconds + pluralForm.substring(0, pluralForm.length() - 1);
            }
        } else
        {
            result = getString(100);
        }
        return result;
    }

    /**
     * Draws the current menu into the back buffer when a redraw is pending.
     */
    private void drawMenu() {
        int textX = 7;
        int textY = 3;
        // The flag is cleared before anything is drawn, so the next frame skips this work unless
        // something sets redrawPending again.
        if (!redrawPending) {
            return;
        }
        redrawPending = false;
        graphics.setColor(-12298608);
        graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        // The menu state is refreshed before the enabled flags and the selection below are read.
        refreshMenuState();
        // In menu 5 the selected row sets menuScrolledDown before the rows are laid out, so items 18
        // and 52 below show or hide by the new value.
        if (currentMenu == 5) {
            if (menuCursor <= 1) {
                menuScrolledDown = false;
            }
            if (menuCursor == 6) {
                menuScrolledDown = true;
            }
        }
        for (int row = 0; row < menuItemIds[currentMenu].length; row++) {
            byte itemId = menuItemIds[currentMenu][row];
            int style;
            // 4 = disabled, 3 = selected, 1 = normal
            if (menuEnabled[currentMenu][row] == 0) {
                style = 4;
            } else if (menuCursor == row) {
                style = 3;
            } else {
                style = 1;
            }
            if (row == 0) {
                // The first row is the menu title
                if (style != 4) {
                    if (style == 3) {
                        // The selection bar is 7 one-pixel lines from textY + 1 to textY + 7,
                        // alternating between two colours on odd and even lines.
                        for (int line = 0; line < 7; line++) {
                            graphics.setColor((line & 1) == 1 ? -16776961 : -16777056);
                            graphics.drawLine(12, textY + line + 1, 116, textY + line + 1);
                        }
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(63, 127, 202);
                    }
                    // Small wedges at both ends of the title bar, drawn in the colour set just
                    // above, so they turn white when the title is selected.
                    graphics.drawLine(8, 7, 8, 7);
                    graphics.drawLine(9, 6, 9, 8);
                    graphics.drawLine(10, 5, 10, 9);
                    graphics.drawLine(117, 5, 117, 9);
                    graphics.drawLine(118, 6, 118, 8);
                    graphics.drawLine(119, 7, 119, 7);
                    graphics.setColor(0, 39, 134);
                    graphics.drawLine(11, 5, 11, 9);
                    graphics.drawLine(116, 5, 116, 9);
                }
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(itemId), 64, textY, 1);
                // The title row takes 13 pixels. Other rows take 14, and 10 + 2 more when a value
                // line is drawn under the label.
                textY += 13;
            } else {
                switch (itemId) {
                    case 1:
                        drawText(getString(110), textX, textY, 0, style);
                        textY += 10;
                        // Setting values are read from consecutive entries after the item id. With
                        // item id 1 this reads entry levelSetting, so a setting of 3 reads entry
                        // 3.
                        drawButton(getString(itemId + levelSetting - 1), textX, textY, style);
                        textY += 2;
                        break;
                    case 15:
                        {
                            String label;
                            // The move count label appears only in normal play with a running
                            // animation and at least 2 moves.
                            if (!classicReplay && !quizMode && droppedMoves != 0 && moveCount >= 2) {
                                label = getString(155) + " " + moveCount + " " + getString(156);
                            } else {
                                label = getString(itemId);
                            }
                            drawText(label, textX, textY, 0, style);
                            break;
                        }
                    case 18:
                        if (!quizMode && !classicReplay && menuScrolledDown) {
                            // Hidden item: cancel the row advance below
                            textY -= 14;
                            break;
                        }
                        drawText(getString(itemId), textX, textY, 0, style);
                        break;
                    case 23:
                        drawText(getString(98), textX, textY, 0, style);
                        // Disabled rows get no value line and keep the single 14-pixel height.
                        if (menuEnabled[currentMenu][row] != 0) {
                            textY += 10;
                            drawButton(getString(itemId + sideSetting), textX, textY, style);
                            textY += 2;
                        }
                        break;
                    case 26:
                        drawText(getString(99), textX, textY, 0, style);
                        textY += 10;
                        drawButton(getString(itemId + modeSetting), textX, textY, style);
                        textY += 2;
                        break;
                    case 36:
                        drawText(getString(itemId), textX, textY, 0, style);
                        textY += 10;
                        drawButton(formatMoveTime(levelSetting, timeSetting, false), textX, textY, style);
                        textY += 2;
                        break;
                    case 37:
                        drawText(getString(33), textX, textY, 0, style);
                        textY += 10;
                        drawButton(getString(itemId + coordinateSetting), textX, textY, style);
                        textY += 2;
                        break;
                    case 40:
                        drawText(getString(102), textX, textY, 0, style);
                        if (menuEnabled[currentMenu][row] != 0) {
                            textY += 10;
                            drawButton(getString(itemId + highlightSetting), textX, textY, style);
                            textY += 2;
                        }
                        break;
                    case 45:
                        drawText(getString(104), textX, textY, 0, style);
                        textY += 10;
                        drawButton(getString(itemId + flipSetting), textX, textY, style);
                        textY += 2;
                        break;
                    case 47:
                        drawText(getString(111), textX, textY, 0, style);
                        textY += 10;
                        drawButton(getString(itemId + soundSetting), textX, textY, style);
                        textY += 2;
                        break;
                    case 52:
                        // Unlike item 18, this hidden row keeps its 14-pixel slot.
                        if (!quizMode && !classicReplay && !menuScrolledDown) {
                            break;
                        }
                        drawText(getString(itemId), textX, textY, 0, style);
                        break;
                    case 54:
                        drawText(getString(149), textX, textY, 0, style);
                        if (menuEnabled[currentMenu][row] != 0) {
                            textY += 10;
                            drawButton(getString(itemId + startInfoSetting), textX, textY, style);
                            textY += 2;
                        }
                        break;
                    case 57:
                        drawText(getString(159), textX, textY, 0, style);
                        textY += 10;
                        drawButton(getString(itemId + markerSetting), textX, textY, style);
                        textY += 2;
                        break;
                    default:
                        drawText(getString(itemId), textX, textY, 0, style);
                        break;
                }
                textY += 14;
            }
        }
        // Frame 0 or 1 shows whose turn it is, only in menu 5 and only outside auto and demo play.
        if (currentMenu == 5 && !quizMode && !classicReplay) {
            if (menuScrolledDown) {
                cursorSprite.drawFrame(graphics, 0, 60, 121, 0);
            } else {
                cursorSprite.drawFrame(graphics, 1, 60, 121, 0);
            }
        }
        drawCommandLabels(2, 3);
    }

    /**
     * The enabled rows are worked out again for each redraw, since a search may have started or
     * ended; in menu 1 the two-player mode also disables the colour and level rows.
     */
    private static void refreshMenuState() {
        updateMenuMask();
        if (modeSetting == 1) {
            menuEnabled[1][2] = 0;
            menuEnabled[1][3] = 0;
        }
    }

    /**
     * Chooses a quiz and moves the game into quiz play. The quiz id is selected first, then the quiz
     * record and its message text are read from the bundled quiz data, and finally the board and the
     * game state are reset for the quiz.
     *
     * @param requestedQuizId quiz index to play, or a negative value to choose one by limited random selection
     */
    public void loadQuiz(int requestedQuizId) {
        // Quiz mode starts from an empty board and fills it from the quiz record.
        byte[] quizBoard = new byte[144];

        // Defaults used when the quiz record holds no piece coded 5 or 6. On the 12-wide board, 30
        // is row 0 column 4 and 114 is row 7 column 4 of the 8x8 area.
        byte whiteKingPos = (byte) 30;
        byte blackKingPos = (byte) 114;
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                // Cell code 13 marks an empty playable square. The two-cell border around the 8x8
                // area stays 0. For example, row 0 column 0 is cell 26 and row 7 column 7 is cell
                // 26 + 7 * 12 + 7 = 117.
                quizBoard[26 + j * 12 + i] = (byte) 13;
            }
        }

        DataInputStream is = null;
        try {
            this.retryCount = 0;
            byte msgIndex;
            is = new DataInputStream(new Object().getClass().getResourceAsStream("/quiz.bin"));

            this.messageText = "";
            // quizRound is kept in the range 1 to 10.
            if ((this.quizRound < 1) || (this.quizRound > 10)) {
                this.quizRound = 1;
            }

            byte pieceCell;

            // Choose the quiz id.
            if (requestedQuizId < 0) {
                // Avoid repeating recently shown quiz ids while staying within the bundled quiz range.
                int candidateId = 0;
                do {
                    quizId = random.nextInt();
                    // A negative value is made positive before taking the remainder, so the id
                    // falls in 0 to 199.
                    if (quizId < 0) {
                        quizId = -quizId;
                    }
                    quizId = quizId % 200;
                    candidateId = quizId;
                } while (recentQuizIds.contains(new Integer(candidateId)));

                // The history holds at most 49 ids after the trim, so at least 151 of the 200 ids
                // stay open and the loop above always finds one.
                recentQuizIds.addElement(new Integer(candidateId));
                if (recentQuizIds.size() >= 50) {
                    recentQuizIds.removeElementAt(0);
                }
            } else {
                quizId = requestedQuizId;
            }

            // Load the selected quiz record into the board buffer.
            int quizNo = 0;
            // Each record has a 4-byte header (message index, two squares, piece count) followed
            // by one (code, cell) byte pair per piece. All 200 records are walked even after a
            // match, so the stream ends at the message table.
            do {
                msgIndex = (byte) (is.read() & 0xff);
                byte answerFrom = (byte) (is.read() & 0xff);
                byte answerTo = (byte) (is.read() & 0xff);
                byte quizPieceCount = (byte) (is.read() & 0xff);

                if (quizNo == quizId) {
                    quizMessageIndex = msgIndex;
                    solutionFrom = answerFrom;
                    solutionTo = answerTo;
                    // Builds a four-character label from the two header squares. The letter comes
                    // from getFileIndex, so file 1 becomes 'a'.
                    this.lastMoveText = "" + (char) (getFileIndex(solutionFrom) + 'a' - 1) + getRankIndex(solutionFrom) +
                            (char) (getFileIndex(solutionTo) + 'a' - 1) + getRankIndex(solutionTo);

                    for (int i = 0; i < quizPieceCount; i++) {
                        byte pieceCode = (byte) (is.read() & 0xff);
                        pieceCell = (byte) (is.read() & 0xff);
                        quizBoard[pieceCell] = pieceCode;
                        // Pieces coded 5 and 6 override the default positions set above.
                        if (pieceCode == 5) {
                            whiteKingPos = pieceCell;
                        } else if (pieceCode == 6) {
                            blackKingPos = pieceCell;
                        }
                    }
                } else {
                    // Skip the piece entries of the other quizzes
                    is.skipBytes(quizPieceCount * 2);
                }

                quizNo++;
            } while (quizNo < 200);

            // Read the message text for the selected quiz.
            byte msgCount = (byte) (is.read() & 0xff);
            for (int m = 0; m < msgCount; m++) {
                byte msgLength = (byte) (is.read() & 0xff);
                if (quizMessageIndex == m) {
                    for (int n = 0; n < msgLength; n++) {
                        this.messageText += (char) is.read();
                    }
                } else {
                    is.skipBytes(msgLength);
                }
            }
        } catch (Exception e) {
        }
        // Closed here so that a failure while reading still closes the stream.
        closeStream(is);

        // This runs even when reading failed, so play starts from whatever cells and text were
        // filled in before the failure.
        classicReplay = false;
        ChessHelper.clearCaches();
        lastTickTime = System.currentTimeMillis();
        whiteKingSquare = whiteKingPos;
        blackKingSquare = blackKingPos;
        quizMode = true;
        resetGame(quizBoard);
        // Quiz records whose message index is 6 set gameOver3.
        gameOver3 = this.quizMessageIndex == 6;
        // Set again after resetGame so the quiz positions hold whatever resetGame did with these
        // fields.
        whiteKingSquare = whiteKingPos;
        blackKingSquare = blackKingPos;
        generateRootMoves(false);
        turnColor = 1;

        this.playerSide = 0;
        turnSide = 0;
        this.quizText = this.messageText.concat("");
        menuShown = false;
        screenState = 25;

        bankedTime = baseTime;
        clockTime = baseTime;

        droppedMoves = 0;
    }

    /**
     * Reads a text entry from the message data.
     *
     * @param messageId index of the text entry
     * @return the text, or an empty string for an index beyond the table
     */
    public static String getString(int messageId) {
        // An id equal to lastStringId is still read, so the offset table needs an entry at
        // lastStringId + 1 to end it.
        if (messageId > lastStringId) {
            return "";
        }

        // Offsets are two bytes, low byte first. Bytes 0x10, 0x01 give 0x0110 = 272. An entry ends
        // where the next one starts.
        int offset = ((stringTable[messageId * 2] & 0xff) + ((stringTable[messageId * 2 + 1] & 0xff) << 8));
        int nextOffset = ((stringTable[(messageId + 1) * 2] & 0xff) +
                         ((stringTable[(messageId + 1) * 2 + 1] & 0xff) << 8));

        StringBuffer sb = new StringBuffer();

        for (int i = offset; i < nextOffset; ++i) {
            // The cast sign-extends bytes above 127 into high char values.
            sb.append((char)stringTable[i]);
        }

        // Entry 87 is always replaced by a fixed text
        return (messageId == 87
                ? "Test"
                : sb.toString());
    }

    // Reads a zero-terminated byte string
    public static String bytesToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0)
                sb.append((char) bytes[i]);
            else
                break;
        }
        return sb.toString();
    }

    /**
     * Scores candidate moves with a simple heuristic. Order matters because
     * the strongest candidates should be searched first in alpha-beta search.
     *
     * @param start  the start index to the global move pool
     * @param number the moves count in the pool
     * @param move   the pending move
     */
    public static void scoreMoves(int start, int number, ChessHelper move) {
        int index, from, to, promotion, type;

        ChessHelper lineMove = unpackMove(principalLines[1][ply]);

        if (followPrincipalLine) {
            followPrincipalLine = false;

            for (index = 0; index < number; ++index) {
                from = ChessHelper.getMove(index).from;
                to = ChessHelper.getMove(index).to;
                promotion = ChessHelper.getMove(index).promotion;
                type = ChessHelper.getMove(index).capturedPiece;

                if (type != 13) {
                    // The captured value minus the mover's value, plus 1000. A piece of value 100
                    // taking one of value 500 scores 1400. The lowest is 0 - 955 + 1000 = 45, so
                    // every capture stays above quiet moves.
                    ChessHelper.moveScores[start + index] = pieceValues[type] - pieceValues[boardCells[from]] + 1000;
                } else {
                    ChessHelper.moveScores[start + index] = 0;
                }

                if ((from == move.from) && (to == move.to) && (promotion == move.promotion)) {
                    ChessHelper.moveScores[start + index] += 990000;
                }

                // The move from the previous best line at this ply gets the top bonus and re-arms
                // followPrincipalLine, so the next ply also tries its line move first.
                if ((from == lineMove.from) && (to == lineMove.to) && (promotion == lineMove.promotion)) {
                    followPrincipalLine = true;
                    ChessHelper.moveScores[start + index] += 1000000;
                } else {
                    // The history score is scaled down as iterDepth grows.
                    ChessHelper.moveScores[start + index] += getHistoryScore(from, to) >> iterDepth;

                    // In gameMode 1 the three stored per-ply moves get no bonus on this path.
                    if (gameMode != 1) {
                        if ((from == firstKillers[ply].from) && (to == firstKillers[ply].to) &&
                                (promotion == firstKillers[ply].promotion)) {
                            ChessHelper.moveScores[start + index] += 1000;
                        } else if ((from == secondKillers[ply].from) && (to == secondKillers[ply].to) &&
                                (promotion == secondKillers[ply].promotion)) {
                            ChessHelper.moveScores[start + index] += 500;
                        } else if ((from == thirdKillers[ply].from) && (to == thirdKillers[ply].to) &&
                                (promotion == thirdKillers[ply].promotion)) {
                            ChessHelper.moveScores[start + index] += 250;
                        }
                    }
                }
            }
        } else {
            for (index = 0; index < number; ++index) {
                from = ChessHelper.getMove(index).from;
                to = ChessHelper.getMove(index).to;
                promotion = ChessHelper.getMove(index).promotion;
                type = ChessHelper.getMove(index).capturedPiece;

                if (type != 13) {
                    ChessHelper.moveScores[start + index] = pieceValues[type] - pieceValues[boardCells[from]] + 1000;
                } else {
                    ChessHelper.moveScores[start + index] = 0;
                }

                if ((from == move.from) && (to == move.to) && (promotion == move.promotion)) {
                    // Equal to 1000000 + 1000 from the other branch, ranking the pending move
                    // above all captures.
                    ChessHelper.moveScores[start + index] += 1001000;
                }

                ChessHelper.moveScores[start + index] += getHistoryScore(from, to) >> iterDepth;

                if ((from == firstKillers[ply].from) && (to == firstKillers[ply].to) &&
                        (promotion == firstKillers[ply].promotion)) {
                    ChessHelper.moveScores[start + index] += 1000;
                } else if ((from == secondKillers[ply].from) && (to == secondKillers[ply].to) &&
                        (promotion == secondKillers[ply].promotion)) {
                    ChessHelper.moveScores[start + index] += 500;
                } else if ((from == thirdKillers[ply].from) && (to == thirdKillers[ply].to) &&
                        (promotion == thirdKillers[ply].promotion)) {
                    ChessHelper.moveScores[start + index] += 250;
                }
            }
        }
        move = null;
    }

    /**
     * Quiescence search run when negamax reaches its leaf depth.
     *
     * @param alpha the maxmizer value
     * @param beta  the minimizer value
     * @param level the current level
     * @return the expected alpha-beta value
     */
    public static long searchDepthLimited(long alpha, long beta, int level) {
        int i, hash, pmIndex, start, number, index = 0;
        long value, captureScore = -1000000;
        boolean legal, valid, noMoves = true;

        pollDuringSearch();

        // On timeout or an external stop, cutoff is set and 0 is returned. Callers must discard
        // that value.
        if ((((nowTime - searchStart) >= timeBudget) && (timeBudget > 0)) || stopRequested || searchAborted) {
            searchStopped = true;
            return (0);
        }

        // Leaf node found. Apply static evaluation
        if (level == 0) {
            return evaluate();
        }

        // An empty line at this ply. The line is principalLines[ply][ply] up to principalLineEnds[ply] - 1.
        principalLineEnds[ply] = (short) ply;

        hash = hashKey;
        pmIndex = enPassantSquare;

        // The static score serves as the stand-pat bound, so the side to move may decline every
        // move.
        value = evaluate();

        if (value >= beta) // Fail high
        {
            return (value);
        }

        // The static score is the lower bound
        if (value > alpha) {
            alpha = value;
        }

        start = 0;

        ChessHelper.enterLevel();

        number = generateMoves(ChessHelper.getOffset(), start);
        ChessHelper.addMoves(number);
        scoreMoves(ChessHelper.getOffset(), number, noMove);

        while ((index = findBestMoveIndex(index, ChessHelper.getOffset(), number)) != -1) {
            valid = false;
            makeMove(ChessHelper.getMove(index));
            // ply is raised after the move is made and lowered before it is undone. The two steps
            // must stay mirrored.
            ++ply;
            legal = isLegal(ChessHelper.getMove(index));

            if (legal) {
                captureScore = -searchDepthLimited(-beta, -alpha, level - 1);
                noMoves = false;
                valid = true;
            }

            --ply;
            unmakeMove(ChessHelper.getMove(index));
            // The hash and enPassantSquare are restored from the saved copies instead of being undone
            // step by step.
            enPassantSquare = pmIndex;
            hashKey = hash;

            if ((captureScore > alpha) && valid) {
                if (captureScore >= beta) // Fail high
                {
                    saveKillerMove(ChessHelper.getMove(index), captureScore);
                    ChessHelper.leaveLevel();

                    // Returns beta, not the higher score found.
                    return (beta);
                }

                alpha = captureScore;
                principalLines[ply][ply] = packMove(ChessHelper.getMove(index));

                // Update the line
                for (i = ply + 1; i < principalLineEnds[ply + 1]; ++i) {
                    principalLines[ply][i] = principalLines[ply + 1][i];
                }

                principalLineEnds[ply] = principalLineEnds[ply + 1];
            }
        }

        ChessHelper.leaveLevel();

        if (noMoves) // No legal move, keep the static score
        {
            // With no legal move the static score is kept, not a mate or stalemate score.
            return (value);
        } else {
            return (alpha);
        }
    }

    public static int findBestMoveIndex(int startIndex, int start, int number) {
        int i, index = -1;
        long bestSoFar = -1;

        for (i = 0; i < number; ++i) {
            // Only scores above -1 can be picked. The chosen score is set to -1, so each call
            // returns the next best unpicked move until none remain. A full pass costs number
            // squared comparisons.
            if (ChessHelper.moveScores[start + i] > bestSoFar) {
                index = i;
                bestSoFar = ChessHelper.moveScores[start + i];
            }
        }

        if (index > -1) {
            ChessHelper.moveScores[start + index] = -1;
        }

        return (index);
    }

    /**
     * Negamax alpha-beta search with null-move pruning and check extensions.
     *
     * @param alpha         the maxmizer value
     * @param beta          the minimizer value
     * @param level         the level
     * @param allowNullMove whether to allow null move
     * @return the expected alpha-beta value
     */
    public static long negamax(long alpha, long beta, int level, boolean allowNullMove) {
        ChessHelper tableMove = new ChessHelper();
        int extension = 0, start = 0, number, index = 0, i;
        int hash, savedEnPassant;
        long savedAlpha, probed = 0;
        long value, moveScore = -1000000;
        boolean legal, valid, noMoves = true;

        pollDuringSearch();

        if ((((nowTime - searchStart) >= timeBudget) && (timeBudget > 0)) || searchAborted || stopRequested) {
            searchStopped = true;
            return (0);
        }

        // A repetition or insufficient material skips the search and returns the draw score 0 at
        // the end.
        if (!isRepetition() && !ChessHelper.hasInsufficientMaterial()) {
            /* Set Stack level. */
            principalLineEnds[ply] = (short) ply;

            // GameCanvas.repetitionCount is the repetition count from isRepetition, not the depth parameter.
            // When it is 1 or more, the table is not probed and probed stays 0.
            if (GameCanvas.repetitionCount >= 1) {
                allowNullMove = false;
            } else {
                probed = probeTableBound(alpha, beta, level, start, tableMove);
            }

            // cutFlag 1 only forbids the null move. Values 2 to 4 end the node with the probed
            // score.
            if (cutFlag != 0) {
                switch (cutFlag) {
                    case 1:
                        allowNullMove = false;
                        break;
                    case 2:
                        return (probed);
                    case 3:
                        return (probed);
                    case 4:
                        return (probed);
                    default:
                        break;
                }
            }

            ChessHelper.enterLevel();
            hash = hashKey;
            savedEnPassant = enPassantSquare;
            savedAlpha = alpha;

            if (isInCheck()) {
                // With skillLevel = 2 this extends at plies 0, 1 and 2, and at ply 3 only when
                // levelParity is 1. The third clause needs ply == 2, which cannot equal skillLevel
                // + 1 then.
                if ((ply < (skillLevel + 1)) || ((ply == (skillLevel + 1)) && (skillLevel == 2) &&
                        (levelParity == 1)) || ((ply == (skillLevel + 1)) && (ply == 2))) {
                    ++extension;
                }
            } else if (allowNullMove && (nonPawnPieceCount >= 5) && (level >= 3)) {
                // The current hash is pushed for repetition checks, and the counter tested against
                // 100 below rises as for a quiet move.
                ChessHelper.hashHistory[hashHistoryCount++] = hashKey;
                halfMoveClock++;

                // Toggles the same four keys that are toggled back after the search. enPassantSquare
                // must be restored to temp first so that zobristEnPassant[enPassantSquare] is the same key
                // both times.
                hashKey ^= zobristSide[0];
                hashKey ^= zobristSide[1];
                hashKey ^= zobristEnPassant[enPassantSquare];
                hashKey ^= zobristEnPassant[0];
                turnColor ^= 1;

                ++ply;
                enPassantSquare = 0;

                // A zero-width window at beta with depth reduced by 3 in total.
                value = -negamax(-beta, -beta + 1, level - 2 - 1, false);
                enPassantSquare = savedEnPassant;
                --ply;
                turnColor ^= 1;
                hashHistoryCount--;
                halfMoveClock--;
                hashKey ^= zobristSide[0];
                hashKey ^= zobristSide[1];
                hashKey ^= zobristEnPassant[enPassantSquare];
                hashKey ^= zobristEnPassant[0];

                if (searchStopped) {
                    ChessHelper.leaveLevel();

                    return (0);
                }

                if (value >= beta) // Fail high
                {
                    ChessHelper.leaveLevel();
                    tableMove = null;

                    return (beta);
                }

                // A null-move score near a mate means a threat, so the node is extended. With
                // skillLevel = 2 the limit is -999980.
                if (value < (-1000000 + (10 * skillLevel))) {
                    ++extension;
                }
            }

            // Leaf node found. Continue with the quiescence search
            if ((level + extension) == 0) {
                capturesOnly = true;
                value = searchDepthLimited(alpha, beta, skillLevel);
                capturesOnly = false;
                ChessHelper.leaveLevel();
                tableMove = null;

                return (value);
            }

            number = generateMoves(ChessHelper.getOffset(), start);
            ChessHelper.addMoves(number);
            scoreMoves(ChessHelper.getOffset(), number, tableMove);

            while ((index = findBestMoveIndex(index, ChessHelper.getOffset(), number)) != -1) {
                valid = false;
                makeMove(ChessHelper.getMove(index));
                ++ply;
                legal = isLegal(ChessHelper.getMove(index));

                if (legal) {
                    moveScore = -negamax(-beta, -alpha, level - 1 + extension, true);
                    noMoves = false;
                    valid = true;
                }

                --ply;
                unmakeMove(ChessHelper.getMove(index));
                enPassantSquare = savedEnPassant;
                hashKey = hash;

                if (searchStopped) {
                    ChessHelper.leaveLevel();

                    return (0);
                }

                if ((moveScore > alpha) && valid) {
                    // History is credited with the remaining depth whenever a move raises alpha.
                    addHistoryScore(ChessHelper.getMove(index).from, ChessHelper.getMove(index).to, level);

                    if (moveScore >= beta) // Fail high
                    {
                        saveKillerMove(ChessHelper.getMove(index), moveScore);
                        // Flags 2, 3 and 4 stored here match the cutFlag values that make the
                        // probe return at once.
                        storeTableEntry(savedAlpha, level, moveScore, 4, ChessHelper.getMove(index));
                        ChessHelper.leaveLevel();
                        tableMove = null;

                        return (beta);
                    }

                    alpha = moveScore;
                    principalLines[ply][ply] = packMove(ChessHelper.getMove(index));

                    // Update the line
                    for (i = ply + 1; i < principalLineEnds[ply + 1]; ++i) {
                        principalLines[ply][i] = principalLines[ply + 1][i];
                    }

                    principalLineEnds[ply] = principalLineEnds[ply + 1];
                }
            }

            if (noMoves) // No valid move
            {
                if (isInCheck()) {
                    // Adding ply makes nearer mates score lower. Mated at ply 3 scores -999997,
                    // mated at ply 5 scores -999995.
                    alpha = -1000000L + ply; // Checkmate
                } else {
                    alpha = 0; // Stalemate
                }
            } else if (halfMoveClock > 100) // Cannot capture, promotion or move pawn for 50 times
            {
                ChessHelper.leaveLevel();
                tableMove = null;

                return (0);
            }

            if (alpha > savedAlpha) {
                storeTableEntry(savedAlpha, level, alpha, 2, unpackMove(principalLines[ply][ply]));
            } else {
                storeTableEntry(savedAlpha, level, alpha, 3, noMove);
            }

            ChessHelper.leaveLevel();
            tableMove = null;

            return (alpha); // Legal moves exist, return the normal value.
        }

        tableMove = null;
        return (0);
    }

	public static ChessHelper searchRoot(long alpha, long beta, int depth)
    {
		ChessHelper.enterLevel();

        ChessHelper bestRootMove = noMove;
        ChessHelper storedMove = new ChessHelper();

        int triedIndex = 0;
        int checkExtension = 0;
        long rootMoveScore = -1000000L;
        long initialBound = -1000000L;
        long bestScoreSoFar = -1000000L;

        rootMovesSearched = 0;

        // The root is ply 1. principalLineEnds[ply] is the end index of the principal line at that ply, so
        // setting it equal to ply marks an empty line.
        ply = 1;

		if (!isRepetition() && !ChessHelper.hasInsufficientMaterial())
		{
            boolean noLegalMove = true;

            followPrincipalLine = true;
            searchStopped = false;
            rootNonPawnPieceCount = nonPawnPieceCount;
            scoreDropped = false;

            // initialize search ply
            principalLineEnds[ply] = (short)ply;

            int savedIndex = enPassantSquare;
            int savedHash = hashKey;

            probeTableBound(alpha, beta, depth, 0, storedMove);

            // search one ply deeper when in check
            if (isInCheck())
                checkExtension++;

            int rootMoveCount = generateMoves(ChessHelper.getOffset(), 0);
            ChessHelper.addMoves(rootMoveCount);

            scoreMoves(ChessHelper.getOffset(), rootMoveCount, storedMove);

            while ((triedIndex = findBestMoveIndex(triedIndex, ChessHelper.getOffset(), rootMoveCount)) != -1)
            {
                makeMove(ChessHelper.getMove(triedIndex));

                ply++;

                boolean legal = false;

                if (isLegal(ChessHelper.getMove(triedIndex)))
                {
                    rootMovesSearched++;
                    rootMoveScore = -negamax(-beta, -alpha, depth - 1 + checkExtension, true);
                    noLegalMove = false;
                    legal = true;
                }
                ply--;

                unmakeMove(ChessHelper.getMove(triedIndex));
                // makeMove and unmakeMove change enPassantSquare and hashKey, so both are restored from
                // the values saved before the loop.
                enPassantSquare = savedIndex;
                hashKey = savedHash;

                // The search stops because of pauseSearch (stopRequested) or because of the
                // searchStopped/searchAborted flags. It returns the best root move found so far, as
                // long as some real move was found.
                if ((searchStopped || searchAborted) && (!sameMove(bestRootMove, noMove) || !sameMove(bestMove, noMove)) || stopRequested)
                {
                    ChessHelper.leaveLevel();

                    return bestRootMove;
                }

                if ((rootMoveScore > alpha || rootMoveScore > bestScoreSoFar) && legal)
                {
                    saveKillerMove(ChessHelper.getMove(triedIndex), rootMoveScore);

                    drawMoveMarkers(ChessHelper.getMove(triedIndex).from, ChessHelper.getMove(triedIndex).to, depth);
                    alpha = rootMoveScore;
                    bestRootMove = ChessHelper.getMove(triedIndex);
                    rootScore = alpha;
                    bestScoreSoFar = rootMoveScore;

                    // scoreDropped marks a root score more than 40 below the previous iteration's
                    // result.
                    if ((rootScore + 40) < bestMoveScore)
                        scoreDropped = true;
                    storeTableEntry(initialBound, depth, alpha, 2, bestRootMove);

                    // store best move found and copy the line below it
                    principalLines[ply][ply] = packMove(ChessHelper.getMove(triedIndex));

                    for (int i = ply + 1; i < principalLineEnds[ply + 1]; i++)
                        principalLines[ply][i] = principalLines[ply + 1][i];

                    principalLineEnds[ply] = principalLineEnds[ply + 1];
                }
            }

            // gameResult codes: 1 means no legal move and not in check, 2 or 3 means no legal
            // move while in check (chosen by side), 4 means halfMoveClock > 100, 5 means the position
            // fails isRepetition, and 6 means hasInsufficientMaterial.
            if (noLegalMove)
            {
                if (isInCheck())
                {
                    if (turnColor == 1)
                        gameResult = 2;
                    else
                        gameResult = 3;
                }
                else
                    gameResult = 1;
            }
            else if (halfMoveClock > 100)
            {
                gameResult = 4;
                rootScore = 0L;
                ChessHelper.leaveLevel();

                return noMove;
            }

            // Any score above 999990 is treated as a mate score. This exact value also sets
            // gameResult 2 or 3, depending on side.
            if (bestScoreSoFar == 999998L)
            {
                if (turnColor == 1)
                    gameResult = 3;
                else
                    gameResult = 2;
            }

            ChessHelper.leaveLevel();

            return bestRootMove;
		}

        gameResult = 5;
        if (ChessHelper.hasInsufficientMaterial())
            gameResult = 6;
        rootScore = -2 * scorePosition();
        principalLineEnds[ply] = 0;

        ChessHelper.leaveLevel();

        return noMove;
    }

    /**
     * Marks the best root move found so far while the engine thinks.
     */
    private static void drawMoveMarkers(int from, int to, int depth) {
        ChessHelper.drawMoveMarkers((from & 255) | (to & 255) << 8, -16776961);
    }

	public static ChessHelper findBestMove()
	{
		ChessHelper resultMove = noMove;

		bestMoveScore = -1000000L;
        bestMove.copyFrom(noMove);

		if (!skipBook)
		{
			if (quickAdviceMode && moveCount > 1 && inBook)
                followBook(lastMoved);

            resultMove = followBook(lastMoved);

			if ((resultMove != null) && (resultMove.from != 0))
				return resultMove;
		}

        // secondsPerMove is in seconds, so 10 gives 10000 ms.
        timeBudget = secondsPerMove * 1000;

		searchStart = nowTime = System.currentTimeMillis();
        resetSearchState();
        // Iterative deepening from depth 1 to skillLevel. Each depth restores enPassantSquare and
        // resets the per-ply score pairs.
        for (iterDepth = 1; iterDepth <= skillLevel; iterDepth++)
		{
			int savedIndex = enPassantSquare;
			ChessHelper searchResult = searchRoot(-1000000L, 1000000L, iterDepth);
			enPassantSquare = savedIndex;

			if (stopRequested)
				return searchResult;

			// When the search was interrupted, found a mate score or had only one move to search,
			// the newest result is kept only if it is a real move and scores higher. Otherwise the
			// previous iteration's best move is returned.
			if (searchStopped || searchAborted || Math.abs(rootScore) > 999990L || rootMovesSearched == 1)
			{
				if (!sameMove(searchResult, noMove) && rootScore > bestMoveScore)
				{
                    bestMove.copyFrom(searchResult);
					bestMoveScore = rootScore;
                    return bestMove;
				}
                if (!sameMove(bestMove, noMove))
                {
                    rootScore = bestMoveScore;
                    return bestMove;
                }
				if (searchStopped || searchAborted)
				{
					return resultMove;
				}
			}

            bestMove.copyFrom(searchResult);
			resultMove = bestMove;
			bestMoveScore = rootScore;

			// Short principal lines (end index <= 2) are lengthened from the table, unless the
			// score is a mate score or gameResult says the game has ended.
			if (hashTableEnabled && (principalLineEnds[1] <= 2) && (iterDepth > 1) && (Math.abs(rootScore) < 999900L) && (gameResult != 1) && (gameResult != 4) && (gameResult != 5) && (gameResult != 6))
			{
				extendPrincipalLine(iterDepth);
			}
			for (int i = 0; i < 15; i++)
			{
				firstKillerScores[i] = -1000000L;
				secondKillerScores[i] = -1000000L;
			}
		}

		return resultMove;
	}

	public static void saveKillerMove(ChessHelper move, long score)
	{
		// Keeps the two best scores per ply. A new best shifts firstKillers into secondKillers and
		// secondKillers into thirdKillers.
		if (score > firstKillerScores[ply]) {
			secondKillerScores[ply] = firstKillerScores[ply];
			firstKillerScores[ply] = score;
            thirdKillers[ply].copyFrom(secondKillers[ply]);
            secondKillers[ply].copyFrom(firstKillers[ply]);
            firstKillers[ply].copyFrom(move);
		}
		else if (score > secondKillerScores[ply])
		{
			secondKillerScores[ply] = score;
            thirdKillers[ply].copyFrom(secondKillers[ply]);
            secondKillers[ply].copyFrom(move);
		}
	}

    // Zobrist hash of the current position
    public static int computeHash() {
        // Cell codes 0 and 13 have all-zero keys, so they add nothing to the hash. zobristEnPassant[0]
        // is also zero, so enPassantSquare == 0 adds no key.
        int hash = 0;
        for (int i = 1; i <= pieceListCount; i++) {
            int square = pieceSquares[i];
            hash ^= zobristPieces[boardCells[square]][square];
        }
        return hash ^ zobristEnPassant[enPassantSquare]
                ^ zobristWhiteKingside[squareMoveCounts[30] == 0 && squareMoveCounts[33] == 0 ? 1 : 0]
                ^ zobristWhiteQueenside[squareMoveCounts[30] == 0 && squareMoveCounts[26] == 0 ? 1 : 0]
                ^ zobristBlackKingside[squareMoveCounts[114] == 0 && squareMoveCounts[117] == 0 ? 1 : 0]
                ^ zobristBlackQueenside[squareMoveCounts[114] == 0 && squareMoveCounts[110] == 0 ? 1 : 0]
                ^ zobristSide[turnColor];
    }

	public static void extendPrincipalLine(int depth)
	{
        ChessHelper storedMove = new ChessHelper();
		ChessHelper candidateMove = noMove;

		if (depth == 0)
			return;

		int entry = hashMask & hashKey;

		// The stored move is played only if it matches a legal generated move, because a key match
		// alone can come from a different position.
		if (hashTableKeys[entry] == hashKey)
		{
            loadTableMove(entry, storedMove);

			boolean discovered = false;

            ChessHelper.enterLevel();

            int generatedCount = generateMoves(ChessHelper.getOffset(), 0);

            ChessHelper.addMoves(generatedCount);

			for (int i = 0; i < generatedCount; i++)
			{
				candidateMove = ChessHelper.getMove(i);

                int savedHash = hashKey;
                int savedIndex = enPassantSquare;

                makeMove(candidateMove);

				if (sameMove(storedMove, candidateMove))
				{
					if (isLegal(candidateMove))
						discovered = true;
				}

				unmakeMove(candidateMove);
				hashKey = savedHash;
                enPassantSquare = savedIndex;
			}

            ChessHelper.leaveLevel();

			if (discovered)
			{
				// For example, with iterDepth 4 and depth 4 the move goes to index 1 and the line
				// end becomes 2.
				principalLines[1][iterDepth - depth + 1] = packMove(storedMove);

				principalLineEnds[1] = (short)(iterDepth - depth + 2);

				int savedHash = hashKey;
                int savedIndex = enPassantSquare;

                candidateMove = makeMove(storedMove);

				ply++;

                extendPrincipalLine(depth - 1);

				ply--;
				unmakeMove(candidateMove);
				enPassantSquare = savedIndex;
				hashKey = savedHash;
			}
		}
	}

	public static void initTranspositionTable()
	{
		int j, size;

		// if transposition table disabled create dummy table of 2 entries
        size = hashTableEnabled ? 2048 : 2;

		// hashMask is used for fast modulo operations
		hashMask = size - 1;

		// if table does not yet exist, create it
		if (hashTableKeys == null)
		{
			hashTableKeys = new int[size];
			hashTableDepthTypes = new byte[size];
			hashTableScores = new int[size];
			hashTableMoves = new short[size];
		}

		// initialize table with 0 values
		for (j = 0; j < size; j++)
		{
			hashTableKeys[j] = 0;
			hashTableDepthTypes[j] = 0;
			hashTableScores[j] = 0;
			hashTableMoves[j] = 0;
		}
	}

	public static void initZobristTables()
	{
		int i, j;
		Random rnd = new Random();

		// initialize Zobrist key tables with random numbers
		for (i = 0; i < 144; i++)
		{
			zobristPieces[0][i] = 0;
			zobristPieces[13][i] = 0;
		}
		// Only piece codes 1..12 get random keys.
		for (i = 1; i <= 12; i++)
			for (j = 0; j < 144; j++)
			{
				zobristPieces[i][j] = rnd.nextInt();
			}
		zobristEnPassant[0] = 0;
		for (i = 1; i < 144; i++)
			zobristEnPassant[i] = rnd.nextInt();
		for (i = 0; i <= 1; i++)
		{
			zobristWhiteKingside[i] = rnd.nextInt();
			zobristWhiteQueenside[i] = rnd.nextInt();
			zobristBlackKingside[i] = rnd.nextInt();
			zobristBlackQueenside[i] = rnd.nextInt();
		}
		zobristSide[0] = rnd.nextInt();
		zobristSide[1] = rnd.nextInt();
	}

	public static long probeTableBound(long alpha, long beta, int depth, int npDepth, ChessHelper storedMove)
	{
		long currentScore;
		int storedDepth;
		int nodeType;

		if (!hashTableEnabled) return 0L;

		cutFlag = 0;

		int entry = hashKey & hashMask;

		// check if we have stored information about this position in the table
		if (hashTableKeys[entry] == hashKey)
		{
			loadTableMove(entry, storedMove);

            currentScore = hashTableScores[entry] >> 8;
            storedDepth = tableDepth(entry);
            nodeType = hashTableDepthTypes[entry] & 7;

			// mate scores are stored relative to the position, correct for current ply
			if (Math.abs(currentScore) > 999900L)
			{
			   // This reverses the ply added in storeTableEntry. For example, 999995 stored from
			   // ply 3 is kept as 999998 and read back at ply 5 as 999993.
			   if (currentScore > 0) currentScore -= ply;
			   else                  currentScore += ply;
			}

			// The node type here marks an upper bound. It sets cutFlag 1 even when the stored
			// depth is up to two plies short.
			if ((storedDepth >= (depth - 2)) && (currentScore < beta) && (nodeType == 3))
                cutFlag = 1;

			if (storedDepth >= depth)
			{
				switch (nodeType)
				{
				// Node type 2 is an exact score, 3 is an upper bound (score <= alpha) and 4 is a
				// lower bound (score >= beta).
				case 2:
                        cutFlag = 2;
						return currentScore;
				case 3:
						if (currentScore <= alpha)
						{
                            cutFlag = 3;
							return alpha;
						}
						break;
				case 4:
					   if (currentScore >= beta)
					   {
                            cutFlag = 4;
					 	    return beta;
					   }
					   break;
				default:
					   break;
				}
			}
		}
		return 0L;
	}

	public static void storeTableEntry(long alpha, int depth, long score, int nodeType, ChessHelper storedMove)
	{
		if (!hashTableEnabled) return;
		// determine index into hash tables
		int entry = hashKey & hashMask;
		// skip if we already have a deeper entry in the table
		if (depth < tableDepth(entry)) return;

		// if checkmate score, correct for current ply
		if (Math.abs(score) > 999900L)
		  if (score > 0) score += ply;
		  else           score -= ply;

		hashTableKeys[entry] = hashKey;

		// The depth must be written before the node type, because setTableDepth does not keep all
		// three low bits and the line below writes the node type back.
		setTableDepth(entry, depth);
		// The score sits above bit 8 and the low 8 bits keep the move fields written by
		// saveTableMove. Scores up to ±1000000 fit in the 24 bits, and the arithmetic shift in
		// probeTableBound restores the sign.
		hashTableScores[entry] = (((int)score) << 8) | (hashTableScores[entry] & 255);

		saveTableMove(entry, storedMove);

		// replace the node type in the lowest three bits
		hashTableDepthTypes[entry] = (byte)((hashTableDepthTypes[entry] & 248) | (nodeType & 7));
	}

	 public static int tableDepth(int entry)
	 {
		 // depth is kept in bits 3..7 of the entry flags
		 return (hashTableDepthTypes[entry] >> 3) & 31;
	 }

	 public static void setTableDepth(int entry, int depth)
	 {
		 // Depth takes five bits, so 0..31. A depth of 16 or more gives a negative byte, and
		 // tableDepth masks with 31 so the sign extension is dropped.
		 hashTableDepthTypes[entry] = (byte)((hashTableDepthTypes[entry] & 3) | (depth << 3));
	 }

	public static void loadTableMove(int entry, ChessHelper tableMove)
	{
		// an empty entry holds no move
		if (hashTableMoves[entry] == 0)
		{
			tableMove.copyFrom(noMove);
			return;
		}

		tableMove.capturedIndex = 0;
		// Squares run 26..117 on the 144-cell board. Subtracting 26 gives 0..91, which fits in
		// seven bits: bits 0..6 hold from, bits 7..13 hold to, bit 14 holds enPassant and bit 15 marks
		// a capture.
		tableMove.from = (byte)((hashTableMoves[entry] & 127) + 26);
        tableMove.to = (byte)(((hashTableMoves[entry] >> 7) & 127) + 26);

		if ((hashTableMoves[entry] & 32768) != 0)
		{
			tableMove.capturedPiece = 13;
			tableMove.promotion = 0;
			tableMove.castling = (byte)((hashTableScores[entry] >> 4) & 15);
			tableMove.enPassant = 0;
		}
		else
		{
            tableMove.enPassant = (byte)((hashTableMoves[entry] >> 14) & 1);
            tableMove.capturedPiece = (byte)(hashTableScores[entry] & 15);
            tableMove.promotion = (byte)((hashTableScores[entry] >> 4) & 15);
            tableMove.castling = 0;
		}
	}

	public static void saveTableMove(int entry, ChessHelper storedMove)
	{
		if (sameMove(storedMove, noMove))
			hashTableMoves[entry] = 0;
		else
		{
            // The noMove sentinel is stored as 0, which loadTableMove turns back into the
            // sentinel.
            hashTableMoves[entry] = (short)((storedMove.from - 26) & 127);
			hashTableMoves[entry] |= (short)(((storedMove.to - 26) & 127) << 7);

			// clear the old move bits
			hashTableScores[entry] &= ~255;

			if (storedMove.castling != 0)
			{
				// For captures, bits 4..7 of hashTableScores hold the captured code instead of the
				// promotion, so only one of the two survives.
				hashTableMoves[entry] |= 32768;
				hashTableScores[entry] |= (storedMove.castling << 4) | (storedMove.capturedPiece & 15);
			}
			else
			{
				hashTableMoves[entry] |= (short)(storedMove.enPassant << 14);
				hashTableScores[entry] |= (storedMove.promotion << 4) | (storedMove.capturedPiece & 15);
			}
		}
	}

	public static ChessHelper unpackMove(int data) {
        ChessHelper move = new ChessHelper();
        move.from = (byte)(data & 255);
        move.to = (byte)(data >> 8 & 255);
        move.capturedPiece = (byte)(data >> 16 & 15);
        move.promotion = (byte)(data >> 20 & 15);
        move.enPassant = 0;

        if (move.promotion == 15) {
            move.promotion = 0;
            move.enPassant = 1;
        }

        // Move types 0 and 13 carry no capturedIndex, so those bits are ignored for them.
        move.capturedIndex = move.capturedPiece == 13 || move.capturedPiece == 0 ? (byte)0 : (byte)((data >> 24 & 31) + 1);
        move.castling = (byte)(data >> 29 & 7);
        return move;
    }

    public static ChessHelper unpackMoveInto(int data, ChessHelper target) {
        target.from = (byte)(data & 255);
        target.to = (byte)(data >> 8 & 255);
        target.capturedPiece = (byte)(data >> 16 & 15);
        target.promotion = (byte)(data >> 20 & 15);
        target.enPassant = 0;
        if (target.promotion == 15) {
            target.promotion = 0;
            target.enPassant = 1;
        }

        target.capturedIndex = target.capturedPiece == 13 || target.capturedPiece == 0 ? (byte)0 : (byte)((data >> 24 & 31) + 1);
        target.castling = (byte)(data >> 29 & 7);
        return target;
    }

    public static int packMove(ChessHelper move) {
        // Layout: bits 0..7 from, 8..15 to, 16..19 capturedPiece, 20..23 promotion, 24..28 capturedIndex-1,
        // 29..31 castling. A set enPassant flag ORs 15 into the promotion field, which unpack turns
        // back into enPassant=1. capturedIndex is saved as 1..32, except for move types 0 and 13.
        return move.from | move.to << 8 | move.capturedPiece << 16 | move.promotion << 20 | (move.capturedPiece == 13 || move.capturedPiece == 0 ? 0 : move.capturedIndex - 1) << 24 | move.castling << 29 | (-move.enPassant & 15) << 20;
    }

	public static void generateRootMoves(boolean detectGameEnd)
    {
		int passMoveCount;
		int i, j;
		int legal;

        // displayBoard keeps a copy of boardCells as it was before these moves were tried.
        System.arraycopy(boardCells, 0, displayBoard, 0, 144);

		int savedIndex = enPassantSquare;
        int savedSide = turnColor;
        int savedHash = hashKey;
        legalMoveCount = 0;
        threatenedCount = 0;

        // Pass 0 packs the legal moves of the side to move into legalMoves. Pass 1 runs for the
        // other side and records in threatenedSquares each target square whose cell code is not 13.
        // turnColor is flipped after each pass and restored afterwards.
        for (j = 0; j < 2; j++)
		{
			ChessHelper.enterLevel();

			passMoveCount = generateMoves(ChessHelper.getOffset(), 0);

			ChessHelper.addMoves(passMoveCount);

			for (i = 0; i < passMoveCount; i++)
			{
				legal = 0;
				makeMove(ChessHelper.getMove(i));
				if (isLegal(ChessHelper.getMove(i)))
					legal = 1;
				unmakeMove(ChessHelper.getMove(i));
				if (j == 0)
				{
					if (legal != 0)
					{
                        legalMoves[legalMoveCount] = packMove(ChessHelper.getMove(i));
                        legalMoveCount++;
					}
				}
				else
				{
					if (boardCells[ChessHelper.getMove(i).to] != 13)
					{
						threatenedSquares[threatenedCount] = ChessHelper.getMove(i).to;
                        threatenedCount++;
					}
				}
			}
			ChessHelper.leaveLevel();
			turnColor ^= 1;
			// The other side has no en passant square; makeMove left the last move's one here.
			enPassantSquare = 0;
		}

        hashKey = savedHash;
        enPassantSquare = savedIndex;
		turnColor = savedSide;

		if (detectGameEnd)
			ChessHelper.updateStatus(legalMoveCount);
	}

    public int cursorToSquare(int index) {
        // Column index within the row
        int col = index % 8;
        // Board row
        int boardRow = index >> 3;
        // 12 cells per mailbox row; board row 0 starts at cell 110 (a8)
        int rowStartCell = 120 - (boardRow + 1) * 12 + 2;
        // For example, index 10 gives col 2 and boardRow 1, so 120 - 24 + 2 = 98, plus 2 gives
        // 100.
        return rowStartCell + col;
    }

    /**
     * Pause and stop the engine
     */
	public static void pauseSearch()
	{
		// stopRequested makes searchRoot and findBestMove return early. This waits until engineBusy is
		// cleared.
		stopRequested = true;
		while (engineBusy);
		stopRequested = false;
	}

    public static void resetSearchState() {
        int i;
        int j;

        for (i = 0; i < 15; i++) {
            for (j = 0; j < 15; j++)
                principalLines[i][j] = 0;
        }

        for (i = 0; i < 4096; i++)
            ChessHelper.historyScores[i] = 0;

        // Reset move stack
        for (i = 0; i < 15; i++) {
            firstKillerScores[i] = -1000000L;
            secondKillerScores[i] = -1000000L;

			firstKillers[i].copyFrom(noMove);
			secondKillers[i].copyFrom(noMove);
			thirdKillers[i].copyFrom(noMove);
        }
    }

    public static void loadClassicList() {
        int position = 0;
        // The table arrays are dropped and collected before loading to free memory.
        // initTranspositionTable creates them again when they are null.
        hashTableKeys = null;
        hashTableDepthTypes = null;
        hashTableScores = null;
        hashTableMoves = null;
        System.gc();

        DataInputStream is = null;
        try {
            is = new DataInputStream("a".getClass().getResourceAsStream("/ClassicGames.dat"));
            quizText = "";
            // Header: a 16-bit little-endian entry count, followed by one 16-bit start offset per
            // entry.
            classicCount = (is.read() & 255) + (is.read() & 255) * 256;
            listSize = classicCount;
            position += 2;
            if (classicOffsets == null) {
                classicOffsets = new short[classicCount];
                blockTwo = new byte[classicCount][];
                blockOne = new byte[classicCount][];
                blockThree = new byte[classicCount][];
            }

            // Table of 16-bit little-endian start offsets, one per entry
            for (int entry = 0; entry < classicCount; ++entry) {
                classicOffsets[entry] = (short)((is.read() & 255) + (is.read() & 255) * 256);
                position += 2;
            }

            // Read the data of each entry
            for (int entry = 0; entry < classicCount; ++entry) {
                int length;
                // position tracks the bytes already read, so the skip moves from the current spot
                // to the entry's start offset.
                is.skipBytes(classicOffsets[entry] - position);
                int offset = classicOffsets[entry];

                // skip the first four length-prefixed blocks
                for (int k = 0; k < 4; ++k) {
                    length = (is.read() & 255) + (is.read() & 255) * 256;
                    is.skipBytes(length);
                    offset += length + 2;
                }

                length = (is.read() & 255) + (is.read() & 255) * 256;
                blockOne[entry] = new byte[length];

                int ix;
                for (ix = 0; ix < length; ++ix) {
                    blockOne[entry][ix] = (byte)(is.read() & 255);
                }

                offset += length + 2;
                bytesToString(blockOne[entry]);
                length = (is.read() & 255) + (is.read() & 255) * 256;
                blockTwo[entry] = new byte[length];

                for (ix = 0; ix < length; ++ix) {
                    blockTwo[entry][ix] = (byte)(is.read() & 255);
                }

                offset += length + 2;
                bytesToString(blockTwo[entry]);
                length = (is.read() & 255) + (is.read() & 255) * 256;
                blockThree[entry] = new byte[length];

                for (ix = 0; ix < length; ++ix) {
                    blockThree[entry][ix] = (byte)(is.read() & 255);
                }

                offset += length + 2;
                bytesToString(blockThree[entry]);
                position = offset;
            }

            System.gc();
        } catch (Exception e) {
        }
        // Closed here so that a failure while reading still closes the stream.
        closeStream(is);
    }

    public static void loadClassicGame(int gameIndex) {
        int index = 0;
        int offset = 0;
        // Every failure is swallowed here, including a missing resource (getResourceAsStream
        // returns null) or an index past an array. Fields assigned before the failure keep their
        // new values, and screenState is not set to 50.
        DataInputStream stream = null;
        try {
            if ((gameIndex < 0) || (gameIndex >= classicCount)) { return; }

            stream = new DataInputStream(new Object().getClass().getResourceAsStream("/ClassicGames.dat"));

            messageText = "";

            // The entry in classicOffsets is used as an absolute byte offset from the start of the
            // file.
            offset = classicOffsets[gameIndex];
            classicIndex = gameIndex;

            stream.skipBytes(offset);
            quizMode = false;
            classicReplay = true;
            resetGame(boardBytes);

            // Each block starts with a little-endian 16-bit length
            int length = stream.read() & 0xFF;
            // read() returns -1 at end of stream, and & 0xFF turns that into 255, so a truncated
            // file yields 255-valued bytes rather than an error. Bytes 0x10 0x02 give 16 + 2 * 256
            // = 528.
            length += (stream.read() & 0xFF) * 256;

            stageData = new byte[length];
            for (index = 0; index < length; index++) stageData[index] = ((byte)(stream.read() & 0xFF));
            offset += length + 2;

            length = stream.read() & 0xFF;
            length += (stream.read() & 0xFF) * 256;

            authorBytes = new byte[length];
            for (index = 0; index < length; index++) authorBytes[index] = ((byte)(stream.read() & 0xFF));
            offset += length + 2;

            length = stream.read() & 0xFF;
            length += (stream.read() & 0xFF) * 256;

            stageDataThree = new byte[length];
            for (index = 0; index < length; index++) stageDataThree[index] = ((byte)(stream.read() & 0xFF));

            length = stream.read() & 0xFF;
            length += (stream.read() & 0xFF) * 256;

            descBytes = new byte[length];
            for (index = 0; index < length; index++) {
                descBytes[index] = ((byte)(stream.read() & 0xFF));
            }

            // Three blocks that are not needed here
            for (int block = 0; block < 3; block++) {
                length = stream.read() & 0xFF;
                length += (stream.read() & 0xFF) * 256;
                stream.skipBytes(length);
                offset += length + 2;
            }

            length = stream.read() & 0xFF;
            length += (stream.read() & 0xFF) * 256;

            introText = new byte[length];
            for (index = 0; index < length; index++) introText[index] = ((byte)(stream.read() & 0xFF));
            textPageCount = ChessHelper.paginate(introText, 115, 103, false);

            entryCount = (stream.read() & 0xFF);
            entryCount += ((stream.read() & 0xFF) * 256);

            // Moves are stored as little-endian 32-bit values
            for (int entry = 0; entry < entryCount; entry++) {
                // Each move is 32-bit little-endian, so bytes 01 00 00 80 give 0x80000001, a
                // negative int. moveStack must already hold entryCount slots, or the exception
                // ends loading.
                moveStack[entry] = (stream.read() & 0xFF);
                moveStack[entry] |= (stream.read() & 0xFF) << 8 & 0xFF00;
                moveStack[entry] |= (stream.read() & 0xFF) << 16 & 0xFF0000;
                moveStack[entry] |= (stream.read() & 0xFF) << 24 & 0xFF000000;
            }
            noteCount = (stream.read() & 0xFF);
            noteCount += ((stream.read() & 0xFF) * 256);

            noteTexts = new byte[noteCount][];
            notePlies = new short[noteCount];
            for (int record = 0; record < noteCount; record++) {
                /**
                 * Ids are stored as unsigned 16-bit values but cast to short, so values from 32768
                 * upward become negative.
                 */
                notePlies[record] = (short)((stream.read() & 0xFF) + (stream.read() & 0xFF) * 256);
                length = (stream.read() & 0xFF) + (stream.read() & 0xFF) * 256;
                noteTexts[record] = new byte[length];
                for (index = 0; index < length; index++) noteTexts[record][index] = ((byte)(stream.read() & 0xFF));
                ChessHelper.paginate(noteTexts[record], 115, 103, false);
            }

            showingClassicGames = false;
            textPage = (moveCount = 0);

            noticePending = true;
            turnSide = 0;
            turnColor = 1;
            droppedMoves = 0;

            screenState = 50;
        } catch (Exception e) { }
        // Closed here so that a failure while reading still closes the stream.
        closeStream(stream);
    }

    private static void closeStream(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) { }
    }

    public boolean showMoveComment() {
        if (!classicReplay) { return false; }
        for (int record = 0; record < noteCount; record++) {
            /**
             * Stored ids are one below hashHistoryCount, so hashHistoryCount 5 matches id 4. Only the first
             * matching record is used.
             */
            if (notePlies[record] + 1 == hashHistoryCount) {
                textPageCount = ChessHelper.countSegments(noteTexts[record]);
                textPage = 0;
                // In state 11 the switch to 53 is queued in stateAfterMessage instead of being applied at
                // once.
                if (screenState != 11) {
                    screenState = 53;
                } else {
                    stateAfterMessage = 53;
                }
                lastTickTime = System.currentTimeMillis();
                renderBoard();
                return true;
            }
        }
        return false;
    }

    public void hideNotify() {
        // Only these states react to being hidden. Pending advice keeps the state and asks for a
        // redraw, auto mode asks to quit, and anything else falls back to menu state 2.
        if (screenState == 2 || screenState == 7 || screenState == 6 || screenState == 11 || screenState == 55 || screenState == 156 || screenState == 12 || screenState == 13) {
            if (menuShown) {
                redrawPending = true;
            } else if (quickAdviceMode) {
                menuRequested = true;
            } else {
                updateMenuMask();
                setMenuState(0);
                screenState = 2;
            }
        }
        // A pending pause asks to quit whatever the current state is.
        if (steppingMoves) {
            menuRequested = true;
        }
    }

    public static void blinkMove(ChessHelper adviceMove) {
        // The parity of adviceStep alternates the two calls. enPassantSquare is saved into savedEnPassantSquare
        // on the even step and restored after the odd one, so a pair leaves it unchanged.
        // endQuickAdvice resets the depth to 0, so the next call takes the even branch.
        if ((adviceStep & 0x1) == 0) {
            savedEnPassantSquare = enPassantSquare;
            makeMove(adviceMove);
        } else {
            unmakeMove(adviceMove);
            enPassantSquare = savedEnPassantSquare;
        }

        generateRootMoves(false);

        instance.renderBoard();

        ChessHelper.drawMoveMarkers(packMove(adviceMove), -65536);

        adviceStartTime = nowTime;
        adviceStep += 1;
    }

    public static void beginQuickAdvice() {
        // These values are restored by endQuickAdvice, so the calls must be paired. A second begin
        // overwrites the saved copies.
        adviceEnPassantSquare = enPassantSquare;
        adviceTurnColor = turnColor;
        adviceHashKey = hashKey;

        savedPly = ply;

        System.out.println("quick_advice(): ply " + String.valueOf(ply));

        // (turnSide + 1) % 2 maps 0 to 1 and 1 to 0.
        playerSide = ((byte)((turnSide + 1) % 2));
        resetSelection();

        adviceEntryCount = entryCount;
        adviceHalfMoveClock = halfMoveClock;

        // entryCount is limited to moveCount while advice runs and restored from adviceEntryCount
        // afterwards.
        entryCount = moveCount;
        quickAdviceMode = true;

        menuShown = false;

        screenState = 6;
    }

    public static void endQuickAdvice() {
        enPassantSquare = adviceEnPassantSquare;
        turnColor = adviceTurnColor;
        hashKey = adviceHashKey;

        System.out.println(String.valueOf(new StringBuffer("end_quick_advice(): ply ").append(ply).append("...")));
        ply = savedPly;

        System.out.println("end_quick_advice(): ply " + String.valueOf(ply));

        quickAdviceMode = false;
        entryCount = adviceEntryCount;
        halfMoveClock = adviceHalfMoveClock;
        adviceStartTime = 0L;
        adviceStep = 0;
        playerSide = turnSide;
        hintMessage = "";

        screenState = 6;
        engineMovePending = false;
    }

    public static void resetSelection() {
        selectedCursorPos = -1;
        hot_cleared = -1;
        moveNotation = "";
    }

    public void commandAction(Command pressedCommand, Displayable displayable) {
        // An index of -1 marks a soft key with no action.
        if (((pressedCommand == leftCommand) && (leftCommandIndex == -1)) || ((pressedCommand == rightCommand) && (rightCommandIndex == -1))) {
            return;
        }

        if (((pressedCommand == leftCommand) && ((leftCommandIndex == 3) || (leftCommandIndex == 5) || (leftCommandIndex == 7) || (leftCommandIndex == 9))) || ((pressedCommand == rightCommand) && ((rightCommandIndex == 3) || (rightCommandIndex == 5) || (rightCommandIndex == 7) || (rightCommandIndex == 9)))) {
            keyPressed(21);
        } else {
            keyPressed(22);
        }
    }

    public static void drawCommandLabels(int leftIndex, int right) {
        String label = null;
        int x = 0;

        leftCommandIndex = leftIndex;
        rightCommandIndex = right;
        smallFont.selectImage(1);

        x = 1;
        // Indices 7 and 10 are stored but draw no label, yet commandAction still maps 7 to key 21.
        if ((leftIndex != -1) && (leftIndex != 7) && (leftIndex != 10)) {
            // The string id is the index plus 161, so index 3 reads string 164.
            label = getString(leftIndex + 161);
            smallFont.drawString(graphics, label, x, 118, 0);
        }

        if ((right != -1) && (right != 7) && (right != 10)) {
            label = getString(right + 161);
            smallFont.measureText(label);
            // The label is right-aligned using the width that measureText leaves in
            // ImageFont.textWidth, so the measure must come first. A width of 30 gives x = 97.
            x = 127 - ImageFont.textWidth;
            smallFont.drawString(graphics, label, x, 118, 0);
        }
    }

    public void drawLoadingScreen() {
        if (stringTable == null) {
            return;
        }

        graphics.setColor(127);
        graphics.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        smallFont.selectImage(1);

        messageText = getString(146);

        int y = 5;
        // Lines of the text are separated by '%'
        int separator = messageText.indexOf('%');
        String line = "";
        String rest = messageText;
        int lineCount = 0;
        do {
            line = rest.substring(0, separator);
            rest = rest.substring(separator + 1);
            smallFont.drawString(graphics, line, 64, y, 1);
            separator = rest.indexOf('%');
            y += 15;
            lineCount++;
        } while (separator != -1);

        smallFont.selectImage(1);
        smallFont.drawString(graphics, rest, 64, y, 1);
    }

    public void drawStartInfo() {
        graphics.setColor(255);
        graphics.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        graphics.fillRect(0, 14, WINDOW_WIDTH, 100);

        graphics.setColor(-22016);
        graphics.drawLine(0, 14, WINDOW_WIDTH, 14);
        graphics.drawLine(0, 114, WINDOW_WIDTH, 114);

        smallFont.selectImage(1);

        int y = 17;
        titleFont.drawString(graphics, getString(147), 64, y, 1);
        y += 15;

        messageText = getString(148);

        // Lines of the text are separated by '%'
        int separator = messageText.indexOf('%');
        String line = "";
        String rest = messageText;
        int lineCount = 0;
        do {
            line = rest.substring(0, separator);
            rest = rest.substring(separator + 1);
            smallFont.drawString(graphics, line, 64, y, 1);
            separator = rest.indexOf('%');
            y += 12;
            lineCount++;
        } while (separator != -1);

        smallFont.selectImage(1);
        smallFont.drawString(graphics, rest, 64, y, 1);

        markerSprite.drawFrame(graphics, 0, 104, 81, 0);
        markerSprite.drawFrame(graphics, 3, 85, 105, 0);

        // Drawing this screen sets startInfoShown every time.
        startInfoShown = true;
    }

    private String readMidletVersion() {
        InputStream manifest = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
        if (manifest == null) {
            return null;
        }
        InputStreamReader reader = new InputStreamReader(manifest);
        char[] buffer = new char[512];
        int read;
        try {
            read = reader.read(buffer, 0, 512);
            reader.close();
        } catch (IOException e) {
            return null;
        }
        if (read == 0) {
            return null;
        }

        String text = new String(buffer, 0, read);

        int start = -1;
        int end = -1;

        // The leading newline means only a key at the start of a line matches, so a key on the
        // manifest's first line is not found. Only the first 512 chars are searched.
        if ((start = text.indexOf("\nMIDlet-Version:")) < 0) {
            return null;
        }

        // This skips the newline, the key and the colon, 1 + 14 + 1 = 16 chars, landing just after
        // the colon.
        if ((start += 2 + "MIDlet-Version".length()) >= read) {
            return null;
        }

        // 10 is '\n'. Without one, the value runs to the end of the buffer.
        if ((end = text.indexOf(10, start)) < 0) {
            end = read - 1;
        }

        while ((start < read) && (text.charAt(start) == ' ')) {
            start++;
        }

        char ch;
        while ((end > 0) && (((ch = text.charAt(end)) == '\n') || (ch == '\r') || (ch == ' '))) {
            end--;
        }

        // substring's end is exclusive, so end is moved one past the last kept char.
        end++;

        if (start > end) {
            return null;
        }

        return text.substring(start, end);
    }
}
