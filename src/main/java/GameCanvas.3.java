import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that runs the whole game as a state machine keyed on screenState; every frame goes
 * through update(), and nearly all state is static, so there is only ever one game.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static String infoText;
    public static SpriteFont[] pieces;
    public static SpriteFont boardSprite;
    public static SpriteFont titleFont;
    public static SpriteFont menuFont;
    public static SpriteFont iconSprites;
    public static SpriteFont digitFont;
    public static SpriteFont cursorSprite;
    public String entryText;
    public static SpriteFont bannerSprite;
    public static boolean soundOn = true;
    public static boolean gameOver = false;
    public static boolean redoing = false;
    /**
     * Sizes are in a fixed order; keep entries and their order in step with whatever reads them by
     * index.
     */
    public static int[] resourceSizes = {129, 748, 262, 4466, 4521, 507, 507, 507, 357, 666, 108, 155, 129};
    public static boolean paused = false;
    public static boolean isDrawn = false;
    public static boolean muted = false;
    // Re-entrant guard for update()
    public static boolean busy = false;
    public static boolean gameOver2 = false;
    public static int tickCount = 0;
    public static boolean demoMode = false;
    public static boolean robot = false;
    public static long frameDelay = 100L;
    // Whether the name input field is being edited
    public static boolean active = false;
    public static int level = 2;
    public static int selectedItem = 0;
    // Main screen state
    public static int screenState = 0;
    // State to go to once a timed message has been shown
    public static int nextState = 0;
    public static boolean needsRedraw = true;
    public static long lastMoveTime = 0L;
    /**
     * Used by states 14 and 80 as a one-shot flag: true means their message has not been shown
     * yet, false means the next step is due.
     */
    public static boolean drawOffered = true;
    /**
     * Indexed by captured piece code minus one, so codes 1 to 12 map to slots 0 to 11; state 10
     * draws slot i as piece i+1.
     */
    public static int[] pieceCounts = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    public static int[] historyBuffer = new int[200];
    public static int stepCount;
    public static int[][] attackMap = new int[15][15];
    public static Move[] candidateMoves = new Move[15];
    public static int searchDepth;
    public static int cursorX;
    public static int difficulty;
    public static int selectedEntry;
    public static int captureCount;
    public static boolean menuOpen;
    public static int cursorY;
    public static int selection;
    public static int[] moveScores;
    public static Move currentState;
    public static int[][] positionTable;
    public static int pieceTotal;
    public static byte[] saveData;
    public static String messageLabel;
    public static String blackLabel;
    public static String messageNote;
    public static String checkLabel;
    public static String blackText;
    public static boolean needsBackground;
    public static boolean versusMode;
    public static long elapsedTime;
    public static long totalTime;
    public static long bestScore;
    public static int[] moveStack;
    public static int moveCount;
    public static int entryCount;
    public static Move pickedCard;
    public static Move lastMoved;
    public static Move pendingCard;
    public static boolean adviceActive;
    public static int menuIndex;
    public static long timeLimit;
    public static long frameCounter;
    public static byte lastSide;
    public static long nowTime;
    public static int scoreBonus;
    public static boolean autoMove;
    public static long adviceStartTime;
    public static int adviceDepth;
    public static byte sideToMove2;
    public static byte turnColor;
    public static SpriteFont[] digitSprites;
    public static int introFrame;
    public static long lastTickTime;
    public static int loadProgress;
    public static Graphics graphics;
    public static int frameTicks;
    public static boolean moveSelected;
    public static boolean hintBlinking;
    public static int anim;
    public static boolean blinkStep;
    public static int menuDefault;
    public static int hintLevel;
    public static boolean overflow;
    public static int pendingTrack;
    public static boolean keyPending;
    public boolean loaded = false;
    public static long turnStartTime;
    public static boolean confirmPending;
    public static int maxCount;
    public static boolean saveFlag;
    public static int saveSlot;
    public static String saveName;
    public static char[] charBuffer;
    public static String inputText;
    public static int inputLength;
    public static boolean keyHeld;
    public static byte menuSide;
    public static Calendar calendar;
    public static int menuPage;
    public static int delayCounter2;
    public static int counter;
    public static boolean undoing;
    public static boolean stepPaused;
    public static int returnState;
    public static boolean loadingGame;
    public static int[][] savedBoard;
    public static String hintNote;
    private static boolean connected;
    private static int entryCount2;
    public static byte playerSetting;
    public static int blinkCounter;
    public static int modeCount;
    public static int levelRequest;
    public static int loadCount;
    public static int infoIndex;
    public static byte[][] entryTitles;
    public static byte[][] entryAuthors;
    public static byte[][] entryDates;
    public static byte[] aboutName;
    public static byte[] aboutVendor;
    public static byte[] aboutVersion;
    public static byte[] aboutContact;
    public static int pageIndex;
    public static byte[] helpText;
    public static int helpCount;
    public static byte[][] helpPages;
    public static short[] helpIds;
    public static boolean abort;
    public static boolean stepping;

    /**
     * Runs one frame. The busy flag makes a nested call return at once, and every case leaves
     * through a break that reaches the reset at the end. Cases that fall through (75, 56, 53) rely
     * on the cases below them also checking screenState.
     */
    public void update() {
        if (busy) {
            return;
        }
        busy = true;
        // A queued track plays once, at the start of the next frame; the flag is cleared first so
        // it cannot play twice.
        if (keyPending) {
            keyPending = false;
            playTrack(pendingTrack);
        }
        switch (screenState) {
            case 1:
                // Needs the null check because the splash frames are dropped once loading ends;
                // later frames must skip this drawing.
                if (pieces != null && pieces[0] != null) {
                    // Sixteen frames drawn 8 px apart, x = 0 to 120, fill the 128 px width.
                    for (int frame = 0; frame < 16; frame++) {
                        pieces[0].drawFrame(graphics, frame, 0, frame * 8, 0);
                    }
                }
                // Case 77 hands over with loadProgress at 200, so this runs loadStep(201) and
                // loadStep(202), one step per frame.
                if (loadProgress < 202) {
                    loadStep(++loadProgress);
                } else if (frameTicks < 4) {
                    titleFont.selectImage(0);
                    titleFont.drawString(graphics, getString(153), 64, 105, 1);
                }
                frameTicks++;
                if (frameTicks > 8) {
                    frameTicks = 0;
                }
                // Runs only after both the load counter and the loaded flag are done. The splash
                // is released before loadStep(203). If paused, the game is not restarted; outside
                // versus mode the return state is set to 6.
                if (loadProgress >= 202 && loaded) {
                    pieces[0] = null;
                    releaseSplash();
                    loadStep(++loadProgress);
                    isDrawn = true;
                    if (!paused) {
                        resetGame();
                        startGame(0);
                        screenState = 2;
                        break;
                    }
                    if (versusMode) {
                        break;
                    }
                    returnState = 6;
                }
                break;
            case 2:
                if (adviceActive) {
                    replayStep();
                    break;
                }
                // Outside demo mode, a player setting of 0 on a live, non-versus game opens the
                // dialog in state 4 instead of playing.
                if (!demoMode) {
                    if (playerSetting == 0 && !gameOver && !versusMode) {
                        screenState = 4;
                    }
                    drawCommands(10, 7);
                } else {
                    drawCommands(10, 7);
                }
                frameTicks++;
                updateClocks();
                // The engine moves when it is its colour's turn, or for both sides in demo mode,
                // and never after gameOver2 is set.
                if ((turnColor == sideToMove2 || demoMode) && !gameOver2) {
                    computerMove();
                }
                if (abort) {
                    resetGame();
                    startGame(0);
                    screenState = 2;
                }
                if (!autoMove) {
                    // While the hint blinks it toggles every fifth anim tick.
                    if (hintBlinking) {
                        if (anim % 5 == 0) {
                            blinkHint();
                        }
                        anim++;
                    }
                    // Small white marker in the bottom-right corner, rows 5, 3 and 1 px wide,
                    // shown only when the move is not automatic.
                    graphics.setColor(16777215);
                    graphics.drawLine(126, 123, 122, 123);
                    graphics.drawLine(125, 124, 123, 124);
                    graphics.drawLine(124, 125, 124, 125);
                }
                // Adding 20 moves anim out of the 41..49 window, and anim no longer advances once
                // blinking stops, so this block runs once. Example: 45 becomes 65.
                if (anim >= 41 && anim < 50) {
                    hintBlinking = false;
                    blinkStep = true;
                    blinkHint();
                    anim += 20;
                }
                break;
            case 3:
                drawLoading();
                if (loadProgress < 103) {
                    loadStep(++loadProgress);
                }
                // Leaves for the intro only when loading has reached 103 and at least 5 s have
                // passed; the timer restarts for state 77.
                if (System.currentTimeMillis() - lastTickTime >= 5000 && loadProgress >= 103) {
                    screenState = 77;
                    lastTickTime = System.currentTimeMillis();
                }
                break;
            case 4:
                drawBoard();
                dimScreen();
                drawCursor();
                drawDialog();
                break;
            case 6:
                drawBoard();
                // A pending hint note is shown through state 55, which comes back to 6. It is
                // cleared first, so the second pass goes on to start the turn.
                if (hintNote != "") {
                    messageNote = hintNote;
                    hintNote = "";
                    screenState = 55;
                    nextState = 6;
                    lastTickTime = System.currentTimeMillis();
                    break;
                }
                // Each turn starts with the full time allowance and a fresh start timestamp.
                frameCounter = timeLimit;
                screenState = 2;
                turnStartTime = System.currentTimeMillis();
                break;
            case 7:
                {
                    // The game ends before the move is applied when updateMenuMessage() returns
                    // true and the picked move equals currentState.
                    if (updateMenuMessage() && sameMove(pickedCard, currentState)) {
                        lastSide = sideToMove2;
                        lastTickTime = System.currentTimeMillis();
                        screenState = 8;
                        gameOver2 = true;
                        break;
                    }
                    // Automatic replies step the search one undo at a time, at most one every 500
                    // ms, until depth 6, then finish.
                    if (autoMove) {
                        if (adviceDepth < 6) {
                            if (nowTime - adviceStartTime > 500L) {
                                undoMove(pickedCard);
                            }
                            break;
                        }
                        finishSearch();
                        if (abort) {
                            resetGame();
                            startGame(0);
                            screenState = 2;
                        }
                        break;
                    }
                    makeMove2(pickedCard);
                    lastMoved = pickedCard;
                    // Regenerates moves after the move is made, so captureCount and isCheck()
                    // below describe the new position.
                    generateRootMoves(true);
                    // The move and capture sounds play only when no capture is available and there
                    // is no check; a check plays its own sound below instead.
                    int quietMove = captureCount == 0 && !isCheck() ? 1 : 0;
                    // Codes 0 and 13 are not counted as captures; any other code must be 1 to 12
                    // to fit pieceCounts.
                    if (pickedCard.capturedPiece != 13 && pickedCard.capturedPiece != 0) {
                        pieceCounts[pickedCard.capturedPiece - 1]++;
                        if (quietMove != 0) {
                            playSound(3);
                        }
                    } else if (quietMove != 0) {
                        playSound(1);
                    }
                    messageLabel = "".concat(String.valueOf(String.valueOf(Move.toNotation(pickedCard))));
                    messageLabel = "".concat(String.valueOf(String.valueOf(Move.formatMove(messageLabel, pickedCard))));
                    // The notation is stored by the colour that moved, so this must run before
                    // turnColor flips below.
                    if (turnColor == 0) {
                        checkLabel = messageLabel;
                    } else {
                        blackText = messageLabel;
                    }
                    blackLabel = messageLabel;
                    // moveStack[i] holds move i, but its flag goes to moveFlags[i + 1] because
                    // moveCount is already incremented. Undo and redo depend on this offset.
                    moveStack[moveCount] = packMove(pickedCard);
                    moveCount++;
                    entryCount++;
                    Move.moveFlags[moveCount] = (byte) difficulty;
                    // Runs before the turn flips, so the clock charged belongs to the side that
                    // just moved.
                    updateTimer();
                    turnColor = (byte) ((turnColor + 1) % 2);
                    computeValueStats();
                    // Checked again after the move, because the move itself may end the game.
                    if (updateMenuMessage()) {
                        lastSide = sideToMove2;
                        lastTickTime = System.currentTimeMillis();
                        screenState = 8;
                        gameOver2 = true;
                        break;
                    }
                    if (isCheck()) {
                        messageNote = getString(85);
                        playSound(4);
                        screenState = 11;
                        nextState = 6;
                        lastTickTime = System.currentTimeMillis();
                    } else if (!adviceActive) {
                        screenState = 6;
                    } else {
                        screenState = 2;
                    }
                    moveSelected = false;
                    break;
                }
            case 8:
                // The final position stays on screen for 1.5 s, then the result shows for 4 s in
                // state 44 before returning to 6.
                if (System.currentTimeMillis() - lastTickTime < 1500) {
                    drawBoard();
                    break;
                }
                boardSprite.measureText(messageNote);
                showMessage(messageNote);
                screenState = 44;
                lastTickTime = System.currentTimeMillis();
                break;
            case 9:
                runEditor();
                break;
            case 10:
                graphics.setColor(-12298608);
                graphics.fillRect(0, 0, 128, 128);
                drawBackground();
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(73), 20, 3, 0);
                titleFont.drawString(graphics, getString(75), 64, 24, 1);
                titleFont.drawString(graphics, getString(74), 64, 68, 1);
                boardSprite.selectImage(0);
                // Two rows of six: pieceIndex >> 1 picks the column, 20 px apart; pieceIndex & 1
                // picks the row, 45 px apart. Example: index 5 is drawn at x 46, y 93, with its
                // "Nx" label at x 48, y 80. The label shows only for counts above 1.
                for (int pieceIndex = 0; pieceIndex < 12; pieceIndex++) {
                    if (pieceCounts[pieceIndex] > 0) {
                        if (pieceCounts[pieceIndex] > 1) {
                            boardSprite.drawString(graphics, String.valueOf(String.valueOf(pieceCounts[pieceIndex])).concat("x"), 8 + 20 * (pieceIndex >> 1),
                                    35 + (pieceIndex & 1) * 45, 0);
                        }
                        drawPiece(pieceIndex + 1, 6 + 20 * (pieceIndex >> 1), 48 + (pieceIndex & 1) * 45);
                    }
                }
                drawCommands(-1, 3);
                break;
            case 11:
                // Timed message: board only for the first 600 ms, message from 600 to 2500 ms,
                // then nextState. An abort raised meanwhile restarts the game instead.
                if (System.currentTimeMillis() - lastTickTime > 600 && System.currentTimeMillis() - lastTickTime <= 2500) {
                    showMessage(messageNote);
                    break;
                }
                if (System.currentTimeMillis() - lastTickTime > 2500) {
                    screenState = nextState;
                    if (abort) {
                        resetGame();
                        startGame(0);
                        screenState = 2;
                    }
                    break;
                }
                drawBoard();
                break;
            case 12:
            case 13:
                // State 13 shows the result when updateMenuMessage() returns true; otherwise both
                // states show a timed note and go back to 6.
                if (screenState == 13 && updateMenuMessage()) {
                    showResult();
                    break;
                }
                messageNote = getString(67);
                if (screenState == 12) {
                    messageNote = getString(66);
                }
                screenState = 11;
                nextState = 6;
                lastTickTime = System.currentTimeMillis();
                break;
            case 14:
                // First frame shows the message and starts a 2 s wait. After the wait, an empty
                // list restarts the game; otherwise the list opens at its first page.
                if (drawOffered) {
                    dimScreen();
                    lastMoveTime = System.currentTimeMillis();
                    messageNote = getString(68);
                    showMessage(getString(68));
                    drawOffered = false;
                    break;
                }
                if (System.currentTimeMillis() - lastMoveTime > 2000) {
                    loadList(3);
                    if (entryCount2 <= 0) {
                        maxCount = 1;
                        screenState = 2;
                        resetGame();
                        startGame(0);
                        break;
                    }
                    menuSide = 0;
                    counter = 1;
                    menuPage = 0;
                    delayCounter2 = 0;
                    screenState = 22;
                }
                break;
            case 15:
                graphics.setColor(-12298608);
                graphics.fillRect(0, 0, 128, 128);
                drawBackground();
                titleFont.selectImage(0);
                if (robot) {
                    titleFont.drawString(graphics, getString(56), 64, 3, 1);
                } else {
                    titleFont.drawString(graphics, getString(65), 64, 3, 1);
                }
                if (!robot) {
                    drawPanel(17, 33, 92, 43, 39, 69, true);
                } else {
                    drawPanel(8, 33, 110, 43, 39, 69, true);
                }
                drawCommands(2, 3);
                break;
            // Falls through to the shared message after drawing the board underneath it.
            case 75:
                drawBoard();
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
                graphics.fillRect(0, 0, 128, 128);
                drawBackground();
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(60), 64, 3, 1);
                if (counter == 1) {
                    drawPanel(17, 33, 92, 12, 44, 44, true);
                } else {
                    drawPanel(17, 33, 92, 12, 33, 33, false);
                }
                // While editing, needsRedraw keeps frames coming so the cursor blinks. The cursor
                // shows on one frame in five, and the counter wraps after 1000.
                if (active) {
                    boardSprite.selectImage(1);
                    boardSprite.drawString(graphics, inputText, 22, 35, 0);
                    // Blinking text cursor
                    if (blinkCounter % 5 == 0) {
                        graphics.setColor(-22016);
                        // flushInput()'s return value is used as the cursor's x offset from the
                        // text start.
                        graphics.fillRect(22 + flushInput(), 36, 2, 7);
                    }
                    needsRedraw = true;
                    if (blinkCounter > 1000) {
                        blinkCounter = 0;
                    } else {
                        blinkCounter++;
                    }
                } else {
                    boardSprite.selectImage(0);
                    boardSprite.drawString(graphics, inputText, 22, 35, 0);
                }
                if (entryCount2 > 0) {
                    drawOption(getString(62), 64, 46, 1, counter == 2 ? 3 : 1);
                    drawPanel(17, 56, 92, 44, 63, 93, true);
                }
                // Soft keys: -1 hides the left key while editing an empty name; 8 is used when not
                // editing with the name field selected or empty; 9 appears only while editing with
                // text.
                if (screenState == 18) {
                    int cmdLeft;
                    if (counter == 1 && !active) {
                        cmdLeft = 8;
                    } else {
                        cmdLeft = 2;
                    }
                    int cmdRight;
                    if (active && inputLength > 0) {
                        cmdRight = 9;
                    } else {
                        cmdRight = 3;
                    }
                    if (inputLength == 0) {
                        if (active) {
                            cmdLeft = -1;
                        } else {
                            cmdLeft = 8;
                        }
                    }
                    drawCommands(cmdLeft, cmdRight);
                    break;
                }
                // State 20 dims the screen and opens the confirmation in 19, keeping the current
                // choice in menuDefault and preselecting option 1.
                dimScreen();
                screenState = 19;
                menuDefault = counter;
                counter = 1;
                break;
            case 19:
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 50, 128, 30);
                graphics.setColor(-22016);
                graphics.drawLine(0, 50, 128, 50);
                graphics.drawLine(0, 80, 128, 80);
                drawOption(getString(72), 64, 55, 1, counter == 0 ? 3 : 1);
                drawOption(getString(71), 64, 67, 1, counter == 1 ? 3 : 1);
                drawDialog();
                break;
            case 22:
            case 24:
                graphics.setColor(-12298608);
                graphics.fillRect(0, 0, 128, 128);
                drawBackground();
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(69), 64, 3, 1);
                drawPanel(17, 33, 92, 43, 39, 69, true);
                if (screenState == 22) {
                    drawCommands(2, 3);
                    break;
                }
                dimScreen();
                counter = 1;
                screenState = 23;
                break;
            case 23:
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 50, 128, 30);
                graphics.setColor(-22016);
                graphics.drawLine(0, 50, 128, 50);
                graphics.drawLine(0, 80, 128, 80);
                drawOption(getString(70), 64, 55, 1, counter == 0 ? 3 : 1);
                drawOption(getString(71), 64, 67, 1, counter == 1 ? 3 : 1);
                drawDialog();
                break;
            // For 8 s this falls into case 25 while still in state 56, so it draws the score panel
            // (the lower branch); after that, state 25 draws the progress screen.
            case 56:
                if (System.currentTimeMillis() - lastTickTime > 8000) {
                    screenState = 25;
                }
            case 25:
                {
                    // hintLevel rises once per frame and stops at 3.
                    if (hintLevel < 3) {
                        hintLevel++;
                    }
                    drawBoard();
                    dimScreen();
                    needsBackground = false;
                    graphics.setColor(2, 79, 253);
                    if (screenState == 25) {
                        graphics.fillRect(0, 25, 128, 80);
                        graphics.setColor(-22016);
                        graphics.drawLine(0, 25, 128, 25);
                        graphics.drawLine(0, 105, 128, 105);
                        // The message holds "title%body"
                        int split = messageNote.indexOf(37);
                        String progress = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getString(76))))
                                .append(modeCount).append("/").append(10)));
                        String title = messageNote.substring(0, split);
                        boardSprite.selectImage(3);
                        boardSprite.drawString(graphics, progress, 64, 30, 1);
                        titleFont.selectImage(0);
                        titleFont.drawString(graphics, title, 64, 40, 1);
                        Move.drawLines(messageNote.substring(split + 1), 64, 55, 8, 1);
                        drawOption(getString(overflow ? 160 : 77), 64, 92, 1, 3);
                        drawDialog();
                        break;
                    }
                    graphics.fillRect(0, 25, 128, 61);
                    graphics.setColor(-22016);
                    graphics.drawLine(0, 25, 128, 25);
                    graphics.drawLine(0, 86, 128, 86);
                    // The text holds "title%score label%body"
                    String localeString = getString(141);
                    int first = localeString.indexOf(37);
                    String topic = localeString.substring(0, first);
                    boardSprite.selectImage(3);
                    titleFont.selectImage(0);
                    titleFont.drawString(graphics, topic, 64, 30, 1);
                    int second = localeString.indexOf(37, first + 1);
                    boardSprite.drawString(graphics,
                            String.valueOf(String.valueOf(localeString.substring(first + 1, second)))
                            .concat(String.valueOf(String.valueOf(bestScore))), 64, 76, 1);
                    Move.drawLines(localeString.substring(second + 1), 64, 42, 8, 1);
                    break;
                }
            case 26:
            case 32:
                // The dimmed board is drawn once, on the first frame; later frames only redraw the
                // panel over it.
                if (needsBackground) {
                    drawBoard();
                    dimScreen();
                    needsBackground = false;
                }
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 30, 128, 55);
                graphics.setColor(-22016);
                graphics.drawLine(0, 30, 128, 30);
                graphics.drawLine(0, 85, 128, 85);
                titleFont.selectImage(0);
                if (screenState == 26) {
                    titleFont.drawString(graphics, getString(78), 64, 35, 1);
                } else {
                    titleFont.drawString(graphics, getString(123), 64, 35, 1);
                }
                boardSprite.selectImage(3);
                boardSprite.drawString(graphics, getString(79), 33, 47, 0);
                boardSprite.drawString(graphics, getString(80), 33, 55, 0);
                boardSprite.drawString(graphics, getString(112), 33, 63, 0);
                boardSprite.drawString(graphics, "".concat(String.valueOf(String.valueOf(elapsedTime))), 83, 47, 0);
                boardSprite.drawString(graphics, "".concat(String.valueOf(String.valueOf(totalTime))), 83, 55, 0);
                boardSprite.drawString(graphics, "".concat(String.valueOf(String.valueOf(bestScore))), 83, 63, 0);
                // Label 160 replaces 81 once modeCount reaches 10; state 25 makes the same switch
                // on overflow.
                drawOption(getString(modeCount == 10 ? 160 : 81), 64, 74, 1, 3);
                drawDialog();
                break;
            case 27:
                if (needsBackground) {
                    drawBoard();
                    dimScreen();
                    needsBackground = false;
                }
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 40, 128, 42);
                graphics.setColor(-22016);
                graphics.drawLine(0, 40, 128, 40);
                graphics.drawLine(0, 82, 128, 82);
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(82), 64, 45, 1);
                drawOption(getString(83), 64, 60, 1, counter == 0 ? 3 : 1);
                drawOption(getString(84), 64, 70, 1, counter == 1 ? 3 : 1);
                drawDialog();
                break;
            case 28:
                // Same stepping as the automatic reply in state 7, but paced at 1.5 s; at depth 6
                // the result panel opens.
                if (adviceDepth < 6) {
                    if (nowTime - adviceStartTime > 1500L) {
                        undoMove(pendingCard);
                    }
                    break;
                }
                screenState = 32;
                needsBackground = true;
                elapsedTime = 0L;
                break;
            case 29:
            case 30:
                if (needsBackground) {
                    drawBoard();
                    dimScreen();
                    needsBackground = false;
                }
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 35, 128, 50);
                graphics.setColor(-22016);
                graphics.drawLine(0, 35, 128, 35);
                graphics.drawLine(0, 85, 128, 85);
                titleFont.selectImage(0);
                if (screenState == 29) {
                    titleFont.drawString(graphics, getString(113), 64, 38, 1);
                    boardSprite.selectImage(3);
                    boardSprite.drawString(graphics, getString(114), 33, 53, 0);
                    boardSprite.drawString(graphics, getString(115), 33, 60, 0);
                } else {
                    titleFont.drawString(graphics, getString(116), 64, 38, 1);
                    boardSprite.selectImage(3);
                    boardSprite.drawString(graphics, getString(117), 33, 53, 0);
                    boardSprite.drawString(graphics, getString(118), 33, 60, 0);
                }
                boardSprite.drawString(graphics, "".concat(String.valueOf(String.valueOf(totalTime))), 83, 53, 0);
                boardSprite.drawString(graphics, "".concat(String.valueOf(String.valueOf(bestScore))), 83, 60, 0);
                drawOption(getString(119), 64, 72, 1, 3);
                drawDialog();
                break;
            case 31:
                showPage(125);
                break;
            case 40:
                showScrollPage(129);
                break;
            case 41:
                drawAbout();
                break;
            case 42:
                drawBoard();
                dimScreen();
                graphics.setColor(2, 79, 253);
                graphics.fillRect(0, 50, 128, 27);
                graphics.setColor(-22016);
                graphics.drawLine(0, 50, 128, 50);
                graphics.drawLine(0, 77, 128, 77);
                titleFont.selectImage(0);
                titleFont.drawString(graphics, getString(120), 64, 53, 1);
                drawOption(getString(154), 64, 66, 1, 3);
                drawDialog();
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
                    graphics.fillRect(0, 0, 128, 128);
                    drawBackground();
                    String title = getString(56);
                    titleFont.selectImage(0);
                    titleFont.drawString(graphics, title, 64, 3, 1);
                    if (screenState != 50) {
                        String text = null;
                        if (screenState == 51) {
                            text = decodeText(helpText);
                        } else {
                            for (int entry = 0; entry < helpCount; entry++) {
                                // When several ids match, the last one wins.
                                if (helpIds[entry] + 1 == selectedEntry) {
                                    text = decodeText(helpPages[entry]);
                                }
                            }
                        }
                        // With no text nothing more is drawn, not even the soft keys.
                        if (text == null) {
                            break;
                        }
                        String fullText = text;
                        int part = 0;
                        int start = 0;
                        int lastIndex = -1;
                        System.out.println("s = ".concat(String.valueOf(String.valueOf(text))));
                        // Pages are separated by '$'
                        String page;
                        // Picks part pageIndex of the '$'-separated text, or the last part if
                        // pageIndex runs past the end. Example: "a$b$c" gives "b" for 1 and "c"
                        // for 5.
                        while (true) {
                            int separator = text.indexOf(36, start);
                            if (separator == -1) {
                                page = text.substring(start);
                                break;
                            }
                            if (part == pageIndex) {
                                page = text.substring(start, separator);
                                break;
                            }
                            part++;
                            start = separator + 1;
                        }
                        boardSprite.selectImage(1);
                        Move.drawLines(page, 3, 20, 9, 0);
                    } else {
                        boardSprite.selectImage(1);
                        String name = decodeText(aboutName);
                        // Empty fields are skipped and rows move up 12 px from y 20, so no blank
                        // rows are left.
                        if (name != null && name.length() > 0) {
                            boardSprite.drawString(graphics, String.valueOf(String.valueOf(getString(132))).concat(":"), 5, lineY, 0);
                            boardSprite.drawString(graphics, name, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String vendor = decodeText(aboutVendor);
                        if (vendor != null && vendor.length() > 0) {
                            boardSprite.drawString(graphics, String.valueOf(String.valueOf(getString(133))).concat(":"), 5, lineY, 0);
                            boardSprite.drawString(graphics, vendor, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String version = decodeText(aboutVersion);
                        if (version != null && version.length() > 0) {
                            boardSprite.drawString(graphics, String.valueOf(String.valueOf(getString(134))).concat(":"), 5, lineY, 0);
                            boardSprite.drawString(graphics, version, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String contact = decodeText(aboutContact);
                        if (contact != null && contact.length() > 0) {
                            boardSprite.drawString(graphics, String.valueOf(String.valueOf(getString(135))).concat(":"), 5, lineY, 0);
                            boardSprite.drawString(graphics, decodeText(aboutContact), 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String entryTitle = decodeText(entryTitles[infoIndex]);
                        if (entryTitle != null && entryTitle.length() > 0) {
                            boardSprite.drawString(graphics, String.valueOf(String.valueOf(getString(136))).concat(":"), 5, lineY, 0);
                            boardSprite.drawString(graphics, entryTitle, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String entryAuthor = decodeText(entryAuthors[infoIndex]);
                        if (entryAuthor != null && entryAuthor.length() > 0) {
                            boardSprite.drawString(graphics, String.valueOf(String.valueOf(getString(137))).concat(":"), 5, lineY, 0);
                            boardSprite.drawString(graphics, entryAuthor, 35, lineY, 0);
                            lineY += lineStep;
                        }
                        String entryDate = decodeText(entryDates[infoIndex]);
                        if (entryDate != null && entryDate.length() > 0) {
                            boardSprite.drawString(graphics, String.valueOf(String.valueOf(getString(138))).concat(":"), 5, lineY, 0);
                            boardSprite.drawString(graphics, entryDate, 35, lineY, 0);
                        }
                    }
                    // Paging keys appear on help pages, except on page 0 of state 52; the about
                    // screen in 50 always gets keys 3 and 4.
                    if (screenState != 50 && pageIndex >= 0 && (screenState != 52 || pageIndex != 0)) {
                        drawCommands(5, 4);
                        break;
                    }
                    drawCommands(3, 4);
                    break;
                }
            case 54:
                {
                    processInput();
                    // processInput() may switch to 53; any other result returns to the game.
                    if (screenState != 53) {
                        screenState = 6;
                    }
                    break;
                }
            case 55:
                if (System.currentTimeMillis() - lastTickTime > 600 && System.currentTimeMillis() - lastTickTime <= 3000) {
                    showMessage(messageNote);
                    break;
                }
                if (System.currentTimeMillis() - lastTickTime > 3000) {
                    screenState = nextState;
                    break;
                }
                drawBoard();
                break;
            case 66:
                {
                    stepping = true;
                    // With four or more moves left the progress message shows. A set stepPaused
                    // uses up one frame that shows only the message.
                    if (moveCount >= 4) {
                        showMessage(getString(120));
                        if (stepPaused) {
                            stepPaused = false;
                            break;
                        }
                    }
                    // Take back at most ten moves per frame
                    int steps = 0;
                    undoing = true;
                    // Stops above 1 so the last step is taken below, once, followed by a single
                    // status refresh and redraw. Example: 25 moves take frames to 15, 5, then 1,
                    // and the final step.
                    for (; moveCount > 1 && steps < 10; steps++) {
                        stepBack();
                    }
                    undoing = false;
                    if (moveCount == 1) {
                        screenState = returnState;
                        stepBack();
                        refreshStatus();
                        drawBoard();
                        stepping = false;
                        break;
                    }
                    if (moveCount == 0) {
                        screenState = returnState;
                        stepBack();
                        stepping = false;
                        break;
                    }
                    screenState = 66;
                    break;
                }
            case 67:
                {
                    stepping = true;
                    // Same batching as undo, bounded by entryCount. While a game is loading, the
                    // loading message shows and the final redraw is skipped, because state 69
                    // draws.
                    if (entryCount - moveCount >= 4) {
                        if (loadingGame) {
                            showMessage(getString(152));
                        } else {
                            showMessage(getString(120));
                        }
                        if (stepPaused) {
                            stepPaused = false;
                            break;
                        }
                    }
                    // Replay at most ten moves per frame
                    int steps = 0;
                    redoing = true;
                    for (; moveCount < entryCount - 1 && steps < 10; steps++) {
                        stepForward();
                    }
                    redoing = false;
                    if (moveCount == entryCount - 1) {
                        screenState = returnState;
                        stepForward();
                        if (!loadingGame) {
                            drawBoard();
                        }
                        stepping = false;
                        break;
                    }
                    if (moveCount == entryCount) {
                        screenState = returnState;
                        stepForward();
                        stepping = false;
                        break;
                    }
                    screenState = 67;
                    break;
                }
            case 68:
                // The board is drawn one frame before loadGame(), which replays moves through
                // state 67 with loadingGame set. State 69 then restores the board and clears the
                // flag.
                drawBoard();
                screenState = 69;
                loadingGame = true;
                loadGame();
                break;
            case 69:
                restoreBoard();
                loadingGame = false;
                drawBoard();
                screenState = 13;
                break;
            case 70:
                if (robot) {
                    loadPuzzles();
                } else {
                    loadList(0);
                }
                counter = 1;
                menuPage = 0;
                delayCounter2 = 0;
                maxCount = 1;
                screenState = 15;
                break;
            case 71:
                openHelpPage(menuPage + delayCounter2);
                screenState = 50;
                break;
            case 73:
                loadList(3);
                menuSide = 0;
                counter = 1;
                menuPage = 0;
                delayCounter2 = 0;
                maxCount = 1;
                screenState = 22;
                break;
            case 74:
                // charBuffer must hold the name plus the '\0' terminator.
                inputText = defaultName();
                for (int pos = 0; pos < inputText.length(); pos++) {
                    charBuffer[pos] = inputText.charAt(pos);
                }
                charBuffer[inputText.length()] = '\0';
                inputLength = inputText.length();
                loadList(versusMode ? 2 : 1);
                menuSide = 0;
                // With ten or more entries the list is treated as full: a note shows for 3 s via
                // state 156, then the name screen opens with the input cleared and the second item
                // selected.
                if (entryCount2 < 10) {
                    counter = 1;
                    screenState = 18;
                } else {
                    counter = 2;
                    messageNote = getString(151);
                    screenState = 156;
                    nextState = 18;
                    lastTickTime = System.currentTimeMillis();
                    inputText = "";
                }
                menuPage = 0;
                delayCounter2 = 0;
                maxCount = 2;
                break;
            case 76:
                // Stays in 76, calling loadLevel() each frame, until loadCount is 1. Then the 8 s
                // summary in state 56 starts.
                loadLevel(levelRequest);
                if (loadCount == 1) {
                    screenState = 56;
                    lastTickTime = System.currentTimeMillis();
                }
                keyPending = false;
                hintLevel = 0;
                break;
            case 77:
                if (loadProgress < 105) {
                    loadStep(++loadProgress);
                }
                // Needs both load steps up to 105 and 4 s since state 3 set lastTickTime. Setting
                // loadProgress to 200 makes the splash continue at step 201.
                if (System.currentTimeMillis() - lastTickTime >= 4000 && loadProgress >= 105) {
                    releaseSprites();
                    screenState = 1;
                    playSound(8);
                    lastTickTime = System.currentTimeMillis();
                    loadProgress = 200;
                    break;
                }
                drawIntro(graphics, introFrame);
                break;
            case 80:
                // First frame paints the message; the save runs on the next frame and re-arms the
                // flag.
                if (drawOffered) {
                    drawOffered = false;
                    showMessage(getString(120));
                    break;
                }
                drawOffered = true;
                saveGame(saveFlag, saveSlot, saveName);
                screenState = 12;
                break;
            case 156:
                // Shows the note for 3 s, then continues to nextState.
                if (System.currentTimeMillis() - lastTickTime <= 3000) {
                    showMessage(messageNote);
                    break;
                }
                screenState = nextState;
                break;
            default:
                break;
        }
        busy = false;
    }
}
