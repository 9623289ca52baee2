import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static Random random = new Random();
    public static ImageFont[] pieces;
    public static ImageFont titleFont;
    public static ImageFont cursor;
    public static ImageFont bigFont;
    public static ImageFont cursorSprite;
    public static ImageFont bannerSprite;
    public static ImageFont bannerWidget;
    public static Image backBuffer = Image.createImage(128, 128);
    public static ImageFont whiteGuard;
    private static Command okCommand = new Command("", 1, 1);
    public static byte promotePiece = 0;
    public static boolean castled = false;
    public static int level = 0;
    public static boolean demoMode = false;
    public static boolean supportEnPassant = false;
    public static int difficulty2 = 2;
    public static int speedPhase = 0;
    public static int screenState = 0;
    public static boolean needsRedraw = true;
    public static boolean checkPending;
    public static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
    public static byte[] boardCells = new byte[144];
    public static int ply;
    public static int[][] attackMap = new int[15][15];
    public static short[] pieceIds = new short[15];
    public static ChessHelper[] bestLines = new ChessHelper[15];
    public static ChessHelper[] altStates = new ChessHelper[15];
    public static ChessHelper[] cardSlots = new ChessHelper[15];
    public static int iterDepth;
    public static int hashKey;
    public static int moveIndex2;
    public static int sideToMove;
    public static int difficulty;
    public static int baseIndex;
    public static boolean inCheck;
    public static int captureCount;
    public static int beta;
    public static int blackKingSquare;
    public static ChessHelper currentState;
    public static int[][] boardLayout;
    public static int[] boardOwner;
    public static int[] hashSeeds;
    public static String blackLabel;
    public static String messageText;
    public static boolean autoMove;
    public static byte questionIndex;
    public static byte columnCode;
    public static byte rowCode;
    public static int gamesPlayed;
    public static String playerName;
    public static int moveCount;
    public static int animationStep;
    public static boolean advicePending;
    public static int cursorPos;
    public static boolean cutoff;
    public static boolean enPassantPossible;
    public static long deadline;
    public static long nowTime;
    public static long timeBudget;
    public static byte gameMode;
    public static byte sideToMove2;
    public static byte turnColor;
    public static ImageFont[] menuItems;
    public static long lastTickTime;
    public static long elapsedTime2;
    public static long baseTime;
    public static long lastScore;
    public static Graphics graphics;
    public static InputStream[] resourceStreams;
    public static int hintLevel;
    public static char[] charBuffer;
    public static byte questionOffset;
    public static byte levelOffset;
    public static byte levelSetting;
    public static byte depthOffset;
    public static byte gridSetting;
    public static byte ghostSetting;
    public static byte bonusSetting;
    public static byte defaultDifficulty;
    public static byte playerSetting;
    public static byte[] boardData;
    public static int blockCount;
    private static byte menuIndex;
    private static byte exitCode;
    private static byte[][] menuItemIds;
    private static byte[][] menuEnabled;
    public static boolean isPlayerTurn;
    public static boolean gameOver3;
    public static Vector moveHistory;
    public static int currentQuestion;
    public static int continueCount;
    public static int cutFlag;

    /**
     * Draws the current menu into the back buffer when a redraw is pending.
     */
    private void drawMenu() {
        int textX = 7;
        // The flag is cleared before anything is drawn, so the next frame skips this work unless
        // something sets needsRedraw again.
        int textY = 3;
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        graphics.setColor(-12298608);
        graphics.fillRect(0, 0, 128, 128);
        // The menu state is refreshed before the enabled flags and the selection below are read.
        refreshMenuState();
        // In menu 5 the selected row sets isPlayerTurn before the rows are laid out, so items 18
        // and 52 below show or hide by the new value.
        if (menuIndex == 5) {
            if (exitCode <= 1) {
                isPlayerTurn = false;
            }
            if (exitCode == 6) {
                isPlayerTurn = true;
            }
        }
        for (int row = 0; row < menuItemIds[menuIndex].length; row++) {
            byte itemId = menuItemIds[menuIndex][row];
            int style;
            // 4 = disabled, 3 = selected, 1 = normal
            if (menuEnabled[menuIndex][row] == 0) {
                style = 4;
            } else if (exitCode == row) {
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
                titleFont.setPalette(0);
                titleFont.drawString(graphics, getString(itemId), 64, textY, 1);
                // The title row takes 13 pixels. Other rows take 14, and 10 + 2 more when a value
                // line is drawn under the label.
                textY += 13;
            } else {
                switch (itemId) {
                    case 1:
                        drawMenuItem(getString(110), textX, textY, 0, style);
                        textY += 10;
                        // Setting values are read from consecutive entries after the item id. With
                        // item id 1 this reads entry levelSetting, so a setting of 3 reads entry
                        // 3.
                        drawMenuValue(getString(itemId + levelSetting - 1), textX, textY, style);
                        textY += 2;
                        break;
                    case 15:
                        {
                            String label;
                            // The move count label appears only in normal play with a running
                            // animation and at least 2 moves.
                            if (!demoMode && !autoMove && animationStep != 0 && moveCount >= 2) {
                                label = getString(155) + " " + moveCount + " " + getString(156);
                            } else {
                                label = getString(itemId);
                            }
                            drawMenuItem(label, textX, textY, 0, style);
                            break;
                        }
                    case 18:
                        if (!autoMove && !demoMode && isPlayerTurn) {
                            // Hidden item: cancel the row advance below
                            textY -= 14;
                            break;
                        }
                        drawMenuItem(getString(itemId), textX, textY, 0, style);
                        break;
                    case 23:
                        drawMenuItem(getString(98), textX, textY, 0, style);
                        // Disabled rows get no value line and keep the single 14-pixel height.
                        if (menuEnabled[menuIndex][row] != 0) {
                            textY += 10;
                            drawMenuValue(getString(itemId + levelOffset), textX, textY, style);
                            textY += 2;
                        }
                        break;
                    case 26:
                        drawMenuItem(getString(99), textX, textY, 0, style);
                        textY += 10;
                        drawMenuValue(getString(itemId + questionOffset), textX, textY, style);
                        break;
                    case 36:
                        drawMenuItem(getString(itemId), textX, textY, 0, style);
                        textY += 10;
                        drawMenuValue(formatSetting(levelSetting, depthOffset, false), textX, textY, style);
                        textY += 2;
                        break;
                    case 37:
                        drawMenuItem(getString(33), textX, textY, 0, style);
                        textY += 10;
                        drawMenuValue(getString(itemId + ghostSetting), textX, textY, style);
                        textY += 2;
                        break;
                    case 40:
                        drawMenuItem(getString(102), textX, textY, 0, style);
                        if (menuEnabled[menuIndex][row] != 0) {
                            textY += 10;
                            drawMenuValue(getString(itemId + defaultDifficulty), textX, textY, style);
                            textY += 2;
                        }
                        break;
                    case 45:
                        drawMenuItem(getString(104), textX, textY, 0, style);
                        textY += 10;
                        drawMenuValue(getString(itemId + bonusSetting), textX, textY, style);
                        textY += 2;
                        break;
                    case 47:
                        drawMenuItem(getString(111), textX, textY, 0, style);
                        textY += 10;
                        drawMenuValue(getString(itemId + gridSetting), textX, textY, style);
                        textY += 2;
                        break;
                    case 52:
                        // Unlike item 18, this hidden row keeps its 14-pixel slot.
                        if (!autoMove && !demoMode && !isPlayerTurn) {
                            break;
                        }
                        drawMenuItem(getString(itemId), textX, textY, 0, style);
                        break;
                    case 54:
                        drawMenuItem(getString(149), textX, textY, 0, style);
                        if (menuEnabled[menuIndex][row] != 0) {
                            textY += 10;
                            drawMenuValue(getString(itemId + playerSetting), textX, textY, style);
                            textY += 2;
                        }
                        break;
                    case 57:
                        drawMenuItem(getString(159), textX, textY, 0, style);
                        textY += 10;
                        drawMenuValue(getString(itemId + promotePiece), textX, textY, style);
                        textY += 2;
                        break;
                    default:
                        drawMenuItem(getString(itemId), textX, textY, 0, style);
                        break;
                }
                textY += 14;
            }
        }
        // Frame 0 or 1 shows whose turn it is, only in menu 5 and only outside auto and demo play.
        if (menuIndex == 5 && !autoMove && !demoMode) {
            if (isPlayerTurn) {
                cursorSprite.drawFrame(graphics, 0, 60, 121, 0);
            } else {
                cursorSprite.drawFrame(graphics, 1, 60, 121, 0);
            }
        }
        endMenuDraw(2, 3);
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
        byte[] boardCells = new byte[144];

        // Defaults used when the quiz record holds no piece coded 5 or 6. On the 12-wide board, 30
        // is row 0 column 4 and 114 is row 7 column 4 of the 8x8 area.
        byte blackRukoPos = (byte) (2 * 15 + 0);
        byte blackOuPos = (byte) 114;
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                // Cell code 13 marks an empty playable square. The two-cell border around the 8x8
                // area stays 0. For example, row 0 column 0 is cell 26 and row 7 column 7 is cell
                // 26 + 7 * 12 + 7 = 117.
                boardCells[26 + j * 12 + i] = (byte) 13;
            }
        }

        Object arrayOfObject;
        try {
            InputStream is;

            this.gamesPlayed = 0;
            byte byQ;
            Object tempO = new Object();
            is = tempO.getClass().getResourceAsStream("/quiz.bin");

            this.messageText = "";
            // continueCount is kept in the range 1 to 10.
            if ((this.continueCount < 1) || (this.continueCount > 10)) {
                this.continueCount = 1;
            }

            byte qPos;

            // Choose the quiz id.
            if (requestedQuizId < 0) {
                // Avoid repeating recently shown quiz ids while staying within the bundled quiz range.
                int curNo = 0;
                do {
                    currentQuestion = random.nextInt();
                    // A negative value is made positive before taking the remainder, so the id
                    // falls in 0 to 199.
                    if (currentQuestion < 0) {
                        currentQuestion = -currentQuestion;
                    }
                    currentQuestion = currentQuestion % 200;
                    curNo = currentQuestion;
                } while (moveHistory.contains(new Integer(curNo)));

                // The history holds at most 49 ids after the trim, so at least 151 of the 200 ids
                // stay open and the loop above always finds one.
                moveHistory.addElement(new Integer(curNo));
                if (moveHistory.size() >= 50) {
                    moveHistory.removeElementAt(0);
                }
            } else {
                currentQuestion = requestedQuizId;
            }

            // Load the selected quiz record into the board buffer.
            int quizNo = 0;
            // Each record has a 4-byte header (message index, two squares, piece count) followed
            // by one (code, cell) byte pair per piece. All 200 records are walked even after a
            // match, so the stream ends at the message table.
            do {
                byQ = (byte) (is.read() & 0xff);
                byte airando = (byte) (is.read() & 0xff);
                byte sashite = (byte) (is.read() & 0xff);
                byte pWhat = (byte) (is.read() & 0xff);

                if (quizNo == currentQuestion) {
                    questionIndex = byQ;
                    columnCode = airando;
                    rowCode = sashite;
                    // Builds a four-character label from the two header squares. The letter comes
                    // from fileOf, so file 1 becomes 'a'.
                    this.blackLabel = "" + (char) (fileOf(columnCode) + 'a' - 1) + rankOf(columnCode) +
                            (char) (fileOf(rowCode) + 'a' - 1) + rankOf(rowCode);

                    for (int i = 0; i < pWhat; i++) {
                        byte qVal = (byte) (is.read() & 0xff);
                        qPos = (byte) (is.read() & 0xff);
                        boardCells[qPos] = qVal;
                        // Pieces coded 5 and 6 override the default positions set above.
                        if (qVal == 5) {
                            blackRukoPos = qPos;
                        } else if (qVal == 6) {
                            blackOuPos = qPos;
                        }
                    }
                } else {
                    // Skip the piece entries of the other quizzes
                    is.skip(pWhat * 2);
                }

                quizNo++;
            } while (quizNo < 200);

            // Read the message text for the selected quiz.
            byte mNo = (byte) (is.read() & 0xff);
            for (int m = 0; m < mNo; m++) {
                byte mLen = (byte) (is.read() & 0xff);
                if (questionIndex == m) {
                    for (int n = 0; n < mLen; n++) {
                        this.messageText += (char) is.read();
                    }
                } else {
                    is.skip(mLen);
                }
            }

            is.close();
            arrayOfObject = null;
        } catch (Exception e) {
        }

        // This runs even when reading failed, so play starts from whatever cells and text were
        // filled in before the failure.
        demoMode = false;
        ChessHelper.clearCaches();
        lastTickTime = System.currentTimeMillis();
        beta = blackRukoPos;
        blackKingSquare = blackOuPos;
        autoMove = true;
        resetGame(boardCells);
        // Quiz records whose message index is 6 set gameOver3.
        gameOver3 = this.questionIndex == 6;
        // Set again after resetGame so the quiz positions hold whatever resetGame did with these
        // fields.
        beta = blackRukoPos;
        blackKingSquare = blackOuPos;
        generateRootMoves(false);
        sideToMove = 1;

        this.sideToMove2 = 0;
        turnColor = 0;
        this.playerName = this.messageText.concat("");
        advicePending = false;
        screenState = 25;

        lastScore = baseTime;
        elapsedTime2 = baseTime;

        animationStep = 0;
    }

    /**
     * Reads a text entry from the message data.
     *
     * @param messageId index of the text entry
     * @return the text, or an empty string for an index beyond the table
     */
    public static String getString(int messageId) {
        // An id equal to blockCount is still read, so the offset table needs an entry at
        // blockCount + 1 to end it.
        if (messageId > blockCount) {
            return "";
        }

        // Offsets are two bytes, low byte first. Bytes 0x10, 0x01 give 0x0110 = 272. An entry ends
        // where the next one starts.
        int offset = ((boardData[messageId * 2] & 0xff) + ((boardData[messageId * 2 + 1] & 0xff) << 8));
        int nextOffset = ((boardData[(messageId + 1) * 2] & 0xff) +
                         ((boardData[(messageId + 1) * 2 + 1] & 0xff) << 8));

        StringBuffer sb = new StringBuffer();

        for (int i = offset; i < nextOffset; ++i) {
            // The cast sign-extends bytes above 127 into high char values.
            sb.append((char)boardData[i]);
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

        ChessHelper bMove = unpackMove(attackMap[1][ply]);

        if (checkPending) {
            checkPending = false;

            for (index = 0; index < number; ++index) {
                from = ChessHelper.getMove(index).from;
                to = ChessHelper.getMove(index).to;
                promotion = ChessHelper.getMove(index).promotion;
                type = ChessHelper.getMove(index).moveType;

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
                // checkPending, so the next ply also tries its line move first.
                if ((from == bMove.from) && (to == bMove.to) && (promotion == bMove.promotion)) {
                    checkPending = true;
                    ChessHelper.moveScores[start + index] += 1000000;
                } else {
                    // The history score is scaled down as iterDepth grows.
                    ChessHelper.moveScores[start + index] += getCell(from, to) >> iterDepth;

                    // In gameMode 1 the three stored per-ply moves get no bonus on this path.
                    if (gameMode != 1) {
                        if ((from == bestLines[ply].from) && (to == bestLines[ply].to) &&
                                (promotion == bestLines[ply].promotion)) {
                            ChessHelper.moveScores[start + index] += 1000;
                        } else if ((from == altStates[ply].from) && (to == altStates[ply].to) &&
                                (promotion == altStates[ply].promotion)) {
                            ChessHelper.moveScores[start + index] += 500;
                        } else if ((from == cardSlots[ply].from) && (to == cardSlots[ply].to) &&
                                (promotion == cardSlots[ply].promotion)) {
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
                type = ChessHelper.getMove(index).moveType;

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

                ChessHelper.moveScores[start + index] += getCell(from, to) >> iterDepth;

                if ((from == bestLines[ply].from) && (to == bestLines[ply].to) &&
                        (promotion == bestLines[ply].promotion)) {
                    ChessHelper.moveScores[start + index] += 1000;
                } else if ((from == altStates[ply].from) && (to == altStates[ply].to) &&
                        (promotion == altStates[ply].promotion)) {
                    ChessHelper.moveScores[start + index] += 500;
                } else if ((from == cardSlots[ply].from) && (to == cardSlots[ply].to) &&
                        (promotion == cardSlots[ply].promotion)) {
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
        long value, money = -1000000;
        boolean legal, valid, noMoves = true;

        idleLoop();

        // On timeout or an external stop, cutoff is set and 0 is returned. Callers must discard
        // that value.
        if ((((nowTime - deadline) >= timeBudget) && (timeBudget > 0)) || castled || enPassantPossible) {
            cutoff = true;
            return (0);
        }

        // Leaf node found. Apply static evaluation
        if (level == 0) {
            return evaluate();
        }

        // An empty line at this ply. The line is attackMap[ply][ply] up to pieceIds[ply] - 1.
        pieceIds[ply] = (short) ply;

        hash = hashKey;
        pmIndex = moveIndex2;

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
        scoreMoves(ChessHelper.getOffset(), number, currentState);

        while ((index = findBestMoveIndex(index, ChessHelper.getOffset(), number)) != -1) {
            valid = false;
            makeMove2(ChessHelper.getMove(index));
            // ply is raised after the move is made and lowered before it is undone. The two steps
            // must stay mirrored.
            ++ply;
            legal = isLegal(ChessHelper.getMove(index));

            if (legal) {
                money = -searchDepthLimited(-beta, -alpha, level - 1);
                noMoves = false;
                valid = true;
            }

            --ply;
            makeMove(ChessHelper.getMove(index));
            // The hash and moveIndex2 are restored from the saved copies instead of being undone
            // step by step.
            moveIndex2 = pmIndex;
            hashKey = hash;

            if ((money > alpha) && valid) {
                if (money >= beta) // Fail high
                {
                    insertLine(ChessHelper.getMove(index), money);
                    ChessHelper.leaveLevel();

                    // Returns beta, not the higher score found.
                    return (beta);
                }

                alpha = money;
                attackMap[ply][ply] = packMove(ChessHelper.getMove(index));

                // Update the line
                for (i = ply + 1; i < pieceIds[ply + 1]; ++i) {
                    attackMap[ply][i] = attackMap[ply + 1][i];
                }

                pieceIds[ply] = pieceIds[ply + 1];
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
        long temp = -1;

        for (i = 0; i < number; ++i) {
            // Only scores above -1 can be picked. The chosen score is set to -1, so each call
            // returns the next best unpicked move until none remain. A full pass costs number
            // squared comparisons.
            if (ChessHelper.moveScores[start + i] > temp) {
                index = i;
                temp = ChessHelper.moveScores[start + i];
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
        ChessHelper bMove = new ChessHelper();
        int extension = 0, start = 0, number, index = 0, i;
        int hash, temp;
        long savedAlpha, probed = 0;
        long value, money = -1000000, bestMoveValue = -1000000;
        boolean legal, valid, noMoves = true;

        idleLoop();

        if ((((nowTime - deadline) >= timeBudget) && (timeBudget > 0)) || enPassantPossible || castled) {
            cutoff = true;
            return (0);
        }

        // A repetition or insufficient material skips the search and returns the draw score 0 at
        // the end.
        if (!isRepetition() && !ChessHelper.hasInsufficientMaterial()) {
            /* Set Stack level. */
            pieceIds[ply] = (short) ply;

            // GameCanvas.level is the static setting, not the depth parameter. When it is 1 or
            // more, the table is not probed and probed stays 0.
            if (GameCanvas.level >= 1) {
                allowNullMove = false;
            } else {
                probed = probeTableBound(alpha, beta, level, start, bMove);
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
            temp = moveIndex2;
            savedAlpha = alpha;

            if (isInCheck()) {
                // With difficulty2 = 2 this extends at plies 0, 1 and 2, and at ply 3 only when
                // speedPhase is 1. The third clause needs ply == 2, which cannot equal difficulty2
                // + 1 then.
                if ((ply < (difficulty2 + 1)) || ((ply == (difficulty2 + 1)) && (difficulty2 == 2) &&
                        (speedPhase == 1)) || ((ply == (difficulty2 + 1)) && (ply == 2))) {
                    ++extension;
                }
            } else if (allowNullMove && (captureCount >= 5) && (level >= 3)) {
                // The current hash is pushed for repetition checks, and the counter tested against
                // 100 below rises as for a quiet move.
                ChessHelper.moveBuffer[baseIndex++] = hashKey;
                difficulty++;

                // Toggles the same four keys that are toggled back after the search. moveIndex2
                // must be restored to temp first so that boardOwner[moveIndex2] is the same key
                // both times.
                hashKey ^= hashSeeds[0];
                hashKey ^= hashSeeds[1];
                hashKey ^= boardOwner[moveIndex2];
                hashKey ^= boardOwner[0];
                sideToMove ^= 1;

                ++ply;
                moveIndex2 = 0;

                // A zero-width window at beta with depth reduced by 3 in total.
                value = -negamax(-beta, -beta + 1, level - 2 - 1, false);
                moveIndex2 = temp;
                --ply;
                sideToMove ^= 1;
                baseIndex--;
                difficulty--;
                hashKey ^= hashSeeds[0];
                hashKey ^= hashSeeds[1];
                hashKey ^= boardOwner[moveIndex2];
                hashKey ^= boardOwner[0];

                if (cutoff) {
                    ChessHelper.leaveLevel();

                    return (0);
                }

                if (value >= beta) // Fail high
                {
                    ChessHelper.leaveLevel();
                    bMove = null;

                    return (beta);
                }

                // A null-move score near a mate means a threat, so the node is extended. With
                // difficulty2 = 2 the limit is -999980.
                if (value < (-1000000 + (10 * difficulty2))) {
                    ++extension;
                }
            }

            // Leaf node found. Continue with the quiescence search
            if ((level + extension) == 0) {
                inCheck = true;
                value = searchDepthLimited(alpha, beta, difficulty2);
                inCheck = false;
                ChessHelper.leaveLevel();
                bMove = null;

                return (value);
            }

            number = generateMoves(ChessHelper.getOffset(), start);
            ChessHelper.addMoves(number);
            scoreMoves(ChessHelper.getOffset(), number, bMove);

            while ((index = findBestMoveIndex(index, ChessHelper.getOffset(), number)) != -1) {
                valid = false;
                makeMove2(ChessHelper.getMove(index));
                ++ply;
                legal = isLegal(ChessHelper.getMove(index));

                if (legal) {
                    bestMoveValue = -negamax(-beta, -alpha, level - 1 + extension, true);
                    noMoves = false;
                    valid = true;
                }

                --ply;
                makeMove(ChessHelper.getMove(index));
                moveIndex2 = temp;
                hashKey = hash;

                if (cutoff) {
                    ChessHelper.leaveLevel();

                    return (0);
                }

                if ((bestMoveValue > alpha) && valid) {
                    // History is credited with the remaining depth whenever a move raises alpha.
                    setCell(ChessHelper.getMove(index).from, ChessHelper.getMove(index).to, level);

                    if (bestMoveValue >= beta) // Fail high
                    {
                        insertLine(ChessHelper.getMove(index), bestMoveValue);
                        // Flags 2, 3 and 4 stored here match the cutFlag values that make the
                        // probe return at once.
                        storeTableEntry(savedAlpha, level, bestMoveValue, 4, ChessHelper.getMove(index));
                        ChessHelper.leaveLevel();
                        bMove = null;

                        return (beta);
                    }

                    alpha = bestMoveValue;
                    attackMap[ply][ply] = packMove(ChessHelper.getMove(index));

                    // Update the line
                    for (i = ply + 1; i < pieceIds[ply + 1]; ++i) {
                        attackMap[ply][i] = attackMap[ply + 1][i];
                    }

                    pieceIds[ply] = pieceIds[ply + 1];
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
            } else if (difficulty > 100) // Cannot capture, promotion or move pawn for 50 times
            {
                ChessHelper.leaveLevel();
                bMove = null;

                return (0);
            }

            if (alpha > savedAlpha) {
                storeTableEntry(savedAlpha, level, alpha, 2, unpackMove(attackMap[ply][ply]));
            } else {
                storeTableEntry(savedAlpha, level, alpha, 3, currentState);
            }

            ChessHelper.leaveLevel();
            bMove = null;

            return (alpha); // Legal moves exist, return the normal value.
        }

        bMove = null;
        long drawBound = -2 * currentScore();
        return (0);
    }

}
