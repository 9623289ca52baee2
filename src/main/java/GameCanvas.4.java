import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Main canvas holding the whole game state in static fields. Painting, key handling and the
 * busy-wait frame pacing in next() all share these fields, so only one instance is expected,
 * reached through instance.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static GameCanvas instance;
    public static SpriteSheet[] sprites;
    public static SpriteSheet font;
    public static SpriteSheet cursorSprite;
    public static SpriteSheet panelSprite;
    public static SpriteSheet iconSprite;
    public static int[] fadeColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    public static boolean fullRedraw = true;
    public static boolean paintSuspended = false;
    public static boolean optionFlag = false;
    public static boolean menuActive = false;
    public static boolean loopEnabled = true;
    public static boolean engineBusy = false;
    public static boolean stopRequested = false;
    public static boolean gameOver = false;
    public static int stepCount = 0;
    public static boolean reviewMode = false;
    public static boolean keepLooping = false;
    public static long frameInterval = 100L;
    public static long pollSpins = 100L;
    public static boolean textInputMode = false;
    public static int level = 2;
    public static boolean confirmEnabled = true;
    public static boolean demoMode = false;
    public static int state = 0;
    public static int returnState = 0;
    public static boolean menuDirty = true;
    public static boolean dialogDirty = true;
    /**
     * One counter per piece code 1..12, indexed by code minus one and incremented on every capture
     * in finishMove.
     */
    public static int[] capturedCounts = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    /**
     * 12 x 12 mailbox board: the 8 x 8 playing squares start at index 26, and border cells hold 0
     * so board scans can skip them. Piece code 13 is drawn as nothing.
     */
    public static byte[] board = new byte[144];
    public static int[] generatedMoves = new int[200];
    public static int thinkCounter;
    public static ChessHelper[] legalMoves = new ChessHelper[15];
    public static ChessHelper[] candidateMoves = new ChessHelper[15];
    public static int menuIndex;
    public static int moveFlag;
    public static int listOffset;
    public static int pendingAction;
    public static boolean moved;
    public static int scrollPos;
    public static ChessHelper selectedMove;
    public static ChessHelper engineMove;
    public static int menuCount;
    public static int highlightMode;
    public static String moveText;
    public static String lastMoveText;
    public static String solutionText;
    public static String statusText;
    public static String whiteMoveText;
    public static String blackMoveText;
    public static boolean puzzleAnswered;
    public static boolean puzzleMode;
    public static long puzzleScore;
    public static long totalScore;
    public static int hintsUsed;
    public static int[] moveHistory;
    public static int[] timeHistory;
    public static int moveIndex;
    public static int moveCount;
    public static int droppedMoves;
    public static ChessHelper currentMove;
    public static ChessHelper lastMove;
    public static String inputText;
    public static ChessHelper pendingMove;
    public static boolean menuShown;
    public static int menuSelection;
    public static long frameCount;
    public static long lastBlinkFrame;
    public static long elapsedTime;
    public static long clockBase;
    public static long elapsedSnapshot;
    public static long clockSnapshot;
    public static byte winner;
    public static boolean moveShown;
    public static long now;
    public static int animStep;
    public static boolean remoteGame;
    public static long lastRemoteTime;
    public static int remoteRetries;
    public static byte gameMode;
    public static byte playerSide;
    public static byte sideToMove;
    public static long stateTime;
    public static long turnTime;
    public static long turnTimeStart;
    public static Graphics graphics;
    public static InputStream inputStream;
    public static String[] texts;
    public static boolean moveAnimating;
    public static boolean indicatorActive;
    public static int indicatorOffset;
    public static boolean indicatorShown;
    public static long lastFrameTime;
    public static long spinCount;
    public static boolean handlingKey;
    public static int pendingKey;
    public static boolean keyPending;
    public boolean splashSkipped = false;
    public static long lastInputTime;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static long keyRepeat;
    public static int selectedSquare;
    public static int targetSquare;
    public static int visibleRows;
    public static boolean dialogFlag;
    public static int dialogCode;
    public static String dialogText;
    public static char[] inputChars;
    public static boolean blinkOn;
    public static int scrollTop;
    public static int scrollCursor;
    public static int scrollStep;
    public static ChessHelper openingMove;
    public static boolean useOpening;
    private static int listSize;
    public static byte coordinateStyle;
    public static byte flipped;
    public static byte[] saveData;

    // drops the oldest 20 entries of the move history
    private void trimHistory() {
        shiftLines(20);
        // The clock values are snapshotted at the moment of the cut, next to the trimmed history.
        clockSnapshot = clockBase;
        elapsedSnapshot = elapsedTime;
        // Each array must hold at least 320 entries. This runs only once moveCount reaches 300, so
        // indices 20..319 are copied down to 0..299.
        System.arraycopy(moveHistory, 20, moveHistory, 0, 300);
        System.arraycopy(timeHistory, 20, timeHistory, 0, 300);
        System.arraycopy(ChessHelper.moveBuffer, 20, ChessHelper.moveBuffer, 0, 300);
        System.arraycopy(ChessHelper.moveFlags, 20, ChessHelper.moveFlags, 0, 300);
        // The counters shift by the same 20 as the arrays, so every index still points at the same
        // move. droppedMoves keeps the running total that was cut off.
        moveCount -= 20;
        moveIndex -= 20;
        listOffset -= 20;
        droppedMoves += 20;
    }

    public void advanceTurn() {
        if (!gameOver && !handlingKey && !menuActive && state == 2 && (gameMode != 1 || remoteGame)) {
            if (!reviewMode && !puzzleMode && !menuShown && !moveAnimating && (moveCount == moveIndex || remoteGame)) {
                if (sideToMove != playerSide && pendingAction == 0) {
                    thinkCounter = 0;
                    int savedLevel = level;
                    if (remoteGame) {
                        // Remote games search at level 1 or 2 only, so the level-0 branch below
                        // runs only for local games. The caller's level is restored after the
                        // search.
                        level = level > 1 ? 2 : 1;
                    }
                    if (level == 0) {
                        engineBusy = true;
                        computeMove();
                        engineBusy = false;
                        currentMove.copy(engineMove);
                        // State 8 after computeMove means the game ended during the engine turn,
                        // so no move animation starts.
                        if (state == 8) {
                            return;
                        }
                    } else {
                        engineBusy = true;
                        frameInterval = 100L;
                        // Fewer spins per frame poll while searching, so next() repaints more
                        // often during the search.
                        pollSpins = 50L;
                        // In remote games the opening move is cleared on the first reply, so the
                        // search chooses that move itself.
                        if (useOpening && remoteGame && moveCount == 1) {
                            openingMove = null;
                        }
                        currentMove.copy(searchMove());
                        engineBusy = false;
                        if (remoteGame) {
                            lastRemoteTime = now;
                            pendingAction = 0;
                            remoteRetries = 0;
                            level = savedLevel;
                        }
                        // A stop requested during the search discards the result before any move
                        // animation or state change.
                        if (stopRequested) {
                            return;
                        }
                    }
                    moveShown = false;
                    moveAnimating = true;
                    state = 7;
                    refreshStatus();
                    lastInputTime = System.currentTimeMillis();
                }
            }
        }
    }

    public static void next() {
        if (!loopEnabled) {
            return;
        }
        boolean again = true;
        while (again) {
            again = false;
            // While a menu or one of states 10-24, 31 or 40 is up, this repaints about every 50 ms
            // by spinning on the clock, not sleeping. Repaints are skipped while a key is being
            // handled.
            while ((menuShown || state == 31 || state == 40 || state >= 10 && state <= 24) && !stopRequested) {
                Thread.yield();
                long start = System.currentTimeMillis();
                if (!paintSuspended && !handlingKey) {
                    instance.repaint();
                    instance.serviceRepaints();
                }
                while (System.currentTimeMillis() - start < 50) {
                    Thread.yield();
                }
            }
            if (!stopRequested) {
                // until enough spins have passed, this call ends here
                if (spinCount < pollSpins) {
                    spinCount += 1L;
                    continue;
                }
                // The first call only records the time, so the first frame is painted one full
                // frameInterval later.
                if (lastFrameTime == 0) {
                    lastFrameTime = System.currentTimeMillis();
                    spinCount = 0L;
                } else {
                    now = System.currentTimeMillis();
                    spinCount = 0L;
                    // A repaint happens only when more than frameInterval has passed since the
                    // last one. During a key press it runs only in state 42.
                    if (now - lastFrameTime > frameInterval) {
                        frameCount += 1L;
                        Thread.yield();
                        if (!handlingKey || state == 42) {
                            instance.repaint();
                            instance.serviceRepaints();
                        }
                        lastFrameTime = now;
                    }
                }
                if (!stopRequested && keepLooping) {
                    boolean menuStillOpen = menuShown && !stopRequested && keepLooping;
                }
                // The loop repeats only while keepLooping is set and no stop has been requested.
                again = !stopRequested && keepLooping;
            }
        }
        // Save data is created lazily on the first call that ends without a stop request.
        if (!stopRequested && saveData == null) {
            initSaveData();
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
        if (highlightMode == 2 && board[index] != 13 && !puzzleMode) {
            marked = isTargetHighlighted(index);
        } else if (highlightMode == 1 && selectedSquare >= 0 && !puzzleMode) {
            marked = isLegalTarget(selectionIndex(selectedSquare), index);
        }
        if (board[index] == 0) {
            return;
        }
        int fileCol = getFileIndex(index) - 1;
        int rankRow = 7 - (getRankIndex(index) - 1);
        byte piece = board[index];
        if (fromIndex > 0) {
            piece = board[fromIndex];
        } else if (fromIndex == -1) {
            piece = 13;
        }
        int pieceColor = (piece + 1) % 2;
        graphics.setColor((fileCol + rankRow) % 2 == 0 ? -52 : -10066279);
        if (flipped == 0) {
            graphics.fillRect(8 + 14 * fileCol, 8 + 14 * rankRow, 14, 14);
        } else {
            graphics.fillRect(8 + 14 * (7 - fileCol), 8 + 14 * (7 - rankRow), 14, 14);
        }
        if (marked) {
            if (flipped == 0) {
                drawMarker(8 + fileCol * 14, 8 + rankRow * 14);
            } else {
                drawMarker(8 + (7 - fileCol) * 14, 8 + (7 - rankRow) * 14);
            }
        }
        boolean showCursor = false;
        // after 10 seconds without input and no selection the cursor stops blinking
        boolean active = !(System.currentTimeMillis() - lastInputTime > 10000 && selectedSquare == -1);
        // The blink state flips once every three frames. When the player is idle, blinking is
        // forced off.
        if (frameCount - lastBlinkFrame > 2) {
            lastBlinkFrame = frameCount;
            if (active) {
                blinkOn = !blinkOn;
            } else {
                blinkOn = false;
            }
        }
        if (mode == 1) {
            // With no selection, the cursor sprite is drawn after the piece. Once a square is
            // selected, a filled box is drawn under the piece instead.
            if (selectedSquare == -1 && active) {
                showCursor = true;
            } else {
                graphics.setColor(2729761);
                if (active) {
                    if (flipped == 0) {
                        graphics.fillRect(8 + col * 14, 8 + row * 14, 13, 13);
                    } else {
                        graphics.fillRect(8 + (7 - col) * 14, 8 + (7 - row) * 14, 13, 13);
                    }
                }
                graphics.setColor(0);
                if (active) {
                    if (flipped == 0) {
                        graphics.drawRect(8 + col * 14, 8 + row * 14, 13, 13);
                    } else {
                        graphics.drawRect(8 + (7 - col) * 14, 8 + (7 - row) * 14, 13, 13);
                    }
                }
            }
        } else if (mode == 2) {
            graphics.setColor(sideToMove == 0 ? -65536 : -16776961);
            if (flipped == 0) {
                graphics.drawRect(8 + col * 14, 8 + row * 14, 13, 13);
            } else {
                graphics.drawRect(8 + (7 - col) * 14, 8 + (7 - row) * 14, 13, 13);
            }
        }
        if (flipped == 0) {
            drawPiece(piece, 8 + fileCol * 14, 8 + rankRow * 14);
        } else {
            drawPiece(piece, 8 + (7 - fileCol) * 14, 8 + (7 - rankRow) * 14);
        }
        if (showCursor) {
            if (flipped == 0) {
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
        sprites[2].setPalette((piece & 1) == 1 ? 0 : 1);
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
        sprites[2].drawFrame(graphics, piece, x, y, 0);
    }

    public void drawMarker(int x, int y) {
        sprites[3].setPalette(highlightMode == 1 ? 0 : 1);
        sprites[3].drawFrame(graphics, 0, x, y, 0);
    }

    private void renderBoard() {
        int unusedRow = 0;
        int unusedCol = 0;
        int unusedSquare = 0;
        graphics.setColor(-16711631);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        if (coordinateStyle == 0) {
            font.setPalette(2);
            font.drawString(graphics, getText(24), 7, flipped == 0 ? 0 : 119, 0);
            font.setPalette(1);
            font.drawString(graphics, getText(23), 7, flipped == 0 ? 119 : 0, 0);
        } else {
            font.setPalette(1);
            // The label string must be at least 16 characters long. Each pass draws one file label
            // along the bottom and one rank label down the left, because i advances twice per
            // iteration.
            String labels = getText(122);
            // the label string alternates file and rank characters
            for (int i = 0; i < 16; i++) {
                font.drawString(graphics, "".concat(String.valueOf(String.valueOf(labels.charAt(i)))),
                        flipped == 0 ? 12 + 7 * i : 12 + 7 * (14 - i), 120, 0);
                i++;
                font.drawString(graphics, "".concat(String.valueOf(String.valueOf(labels.charAt(i)))), 1,
                        flipped == 1 ? 117 - 7 * i : 5 + 7 * i, 0);
            }
        }
        // The flag is cleared before the status refresh, so a redraw request raised there
        // survives.
        fullRedraw = false;
        refreshStatus();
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
                byte piece = board[index];
                if (piece != 0) {
                    int fileCol = getFileIndex(index) - 1;
                    int rankRow = 7 - (getRankIndex(index) - 1);
                    // Flipping mirrors both axes, so the board turns 180 degrees rather than being
                    // reflected.
                    if (flipped == 1) {
                        fileCol = 7 - fileCol;
                        rankRow = 7 - rankRow;
                    }
                    int pieceColor = (piece + 1) % 2;
                    if (highlightMode == 1 && isLegalTarget(selectionIndex(selectedSquare), index)) {
                        drawMarker(8 + fileCol * 14, 8 + rankRow * 14);
                    }
                    if (piece != 13) {
                        if (highlightMode == 2 && isTargetHighlighted(index)) {
                            drawMarker(8 + fileCol * 14, 8 + rankRow * 14);
                        }
                        drawPiece(piece, 8 + fileCol * 14, 8 + rankRow * 14);
                    }
                }
            }
        }
        graphics.setColor(-16777216);
        graphics.drawRect(7, 7, 113, 113);
        if (reviewMode) {
            drawReview();
        }
        // The last move is highlighted from the history entry just before moveIndex.
        if (moveIndex > 0 && !puzzleMode && (gameMode != 0 || sideToMove == playerSide)) {
            ChessHelper.highlightMove(moveHistory[moveIndex - 1], -65536);
        }
        if ((state == 2 || state == 6) && !remoteGame) {
            if (indicatorActive) {
                animateIndicator();
                indicatorOffset += 4;
                indicatorShown = false;
            }
            graphics.setColor(16777215);
            graphics.drawLine(126, 123, 122, 123);
            graphics.drawLine(125, 124, 123, 124);
            graphics.drawLine(124, 125, 124, 125);
        }
        if (remoteGame && state != 7) {
            drawNotice(getText(120));
        }
    }

    private void finishMove() {
        clearHighlights();
        applyMove(pendingMove);
        updateClock(!puzzleMode && !reviewMode);
        moveText = "".concat(String.valueOf(String.valueOf(inputText)));
        if (!puzzleMode) {
            moveText = "".concat(String.valueOf(String.valueOf(ChessHelper.annotate(moveText, pendingMove))));
        }
        // Move sounds are skipped in puzzles, while an action is pending, or when isInCheck
        // returns true. The check case plays its own sound after the side switch.
        boolean playSounds = !puzzleMode && pendingAction == 0 && !isInCheck();
        // Codes 0 and 13 both mean nothing was captured. Any other code must be 1..12 to stay
        // inside capturedCounts.
        if (pendingMove.captured != 13 && pendingMove.captured != 0) {
            capturedCounts[pendingMove.captured - 1]++;
            if (playSounds) {
                playSound(3);
            }
        } else if (playSounds) {
            playSound(1);
        }
        lastMoveText = moveText;
        lastMove = pendingMove;
        if (sideToMove == 0) {
            whiteMoveText = moveText;
        } else {
            blackMoveText = moveText;
        }
        // The move is stored at the current index before the increment, but its flag goes into
        // moveFlags at the incremented index.
        moveHistory[moveIndex] = encodeMove(pendingMove);
        // Playing a move after stepping back restores the turn clock from the previous move's
        // recorded time. Setting moveCount to moveIndex below then drops the replaced moves.
        if (moveIndex != moveCount) {
            if (moveIndex > 0) {
                turnTime = timeHistory[moveIndex - 1];
            } else if (!puzzleMode) {
                turnTime = 0L;
            }
            turnTimeStart = turnTime;
        }
        recordTime();
        moveIndex++;
        ChessHelper.moveFlags[moveIndex] = (byte) moveFlag;
        moveCount = moveIndex;
        inputText = "";
        if (puzzleMode) {
            puzzleAnswered = true;
            if (moveText.compareTo(solutionText) == 0) {
                state = 26;
                playSound(0);
                // Worked example: elapsedTime 25000 with one hint gives 1000 - 250 - 300 = 450.
                // The score never drops below 100.
                puzzleScore = 1000 - elapsedTime / 100 - hintsUsed * 300;
                if (puzzleScore < 100) {
                    puzzleScore = 100L;
                }
                totalScore += puzzleScore;
                // A hyphen is inserted after the first two characters, so "abcd" becomes "ab-cd".
                // moveText needs at least two characters here.
                moveText = ""
                        .concat(String.valueOf(String.valueOf(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(moveText.substring(0,
                        2)))).append("-").append(moveText.substring(2)))))));
                Object cleared = null;
                return;
            }
            moveText = ""
                    .concat(String.valueOf(String.valueOf(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(moveText.substring(0,
                    2)))).append("-").append(moveText.substring(2)))))));
            Object cleared = null;
            playSound(2);
            puzzleFailed();
            state = 27;
            scrollStep = 0;
            return;
        }
        // Puzzle moves return above, so only normal games reach the history trim.
        if (moveCount >= 300) {
            trimHistory();
        }
        if (gameMode == 1) {
            swapSides();
        }
        if (isGameOver()) {
            // winner is taken from playerSide before sideToMove is switched. sideToMove is
            // switched in both the game-over path and the normal path.
            winner = playerSide;
            stateTime = System.currentTimeMillis();
            state = 8;
            gameOver = true;
            targetSquare = -1;
            selectedSquare = -1;
            sideToMove = (byte) ((sideToMove + 1) % 2);
            return;
        }
        prepareResponse(lastMove);
        targetSquare = -1;
        selectedSquare = -1;
        sideToMove = (byte) ((sideToMove + 1) % 2);
        if (isInCheck()) {
            statusText = getText(85);
            playSound(4);
            // A check goes through state 11 first, with returnState 6 as the state to resume.
            state = 11;
            returnState = 6;
            stateTime = System.currentTimeMillis();
        } else {
            state = 6;
        }
        startTurn();
    }

    private void decayCounter(int visible) {
        // decayCounter undoes what bumpCounter does. scrollTop is the first visible row and
        // scrollCursor the row inside the window.
        if (scrollTop == 0 && scrollCursor >= 0) {
            if (scrollCursor > 0) {
                scrollCursor--;
                return;
            }
        } else if (scrollTop > 0 && scrollCursor <= visible / 2) {
            scrollTop--;
        } else if (scrollCursor > 0) {
            scrollCursor--;
        }
        if (scrollStep > 1 && scrollStep <= 5 && scrollTop == 0 && (scrollCursor == 0 || scrollCursor == -1)) {
            scrollStep--;
        }
    }

    private void bumpCounter(int visible) {
        if (scrollStep == visibleRows - 1) {
            scrollCursor = -1;
        }
        scrollStep++;
        if (scrollStep >= visibleRows) {
            scrollStep = visibleRows;
            // The cursor moves down until the middle of the window. After that the window scrolls
            // until its end meets listSize, and only then does the cursor move to the last row.
            // scrollStep is capped at visibleRows.
            if (scrollTop == 0 && scrollCursor < visible / 2) {
                if (scrollCursor < listSize - 1) {
                    scrollCursor++;
                }
            } else if (scrollTop + visible != listSize && listSize > visible) {
                scrollTop++;
            } else if (scrollCursor < visible - 1 && scrollCursor < listSize - 1) {
                scrollCursor++;
            }
        }
    }

    public void keyPressed(int keyCode) {
        // On the splash state a key only marks it as skipped.
        if (state == 1) {
            splashSkipped = true;
            return;
        }
        if (state != 67 && state != 66) {
            lastInputTime = System.currentTimeMillis();
            // While the engine is searching, keys are handled at once. Otherwise only the latest
            // key is queued, and a newer press overwrites an unhandled one.
            if (engineBusy) {
                handleKey(keyCode);
            } else {
                pendingKey = keyCode;
                keyPending = true;
            }
            switch (keyCode) {
                // Both the game-action codes and the digit keys 2, 4, 6 and 8 set the held flags
                // used for key repeat.
                case 1:
                case 50:
                    upHeld = true;
                    keyRepeat = 1L;
                    break;
                case 2:
                case 52:
                    leftHeld = true;
                    keyRepeat = 1L;
                    break;
                case 5:
                case 54:
                    rightHeld = true;
                    keyRepeat = 1L;
                    break;
                case 6:
                case 56:
                    downHeld = true;
                    keyRepeat = 1L;
                    break;
                default:
                    break;
            }
        }
    }

    public void handleKey(int keyCode) {
        handlingKey = true;
        int action = 0;
        // Codes 21 and 22 are moved to 2111 and 2112 so they don't clash with the codes below.
        // Code 8 is treated like the 5 key.
        if (keyCode == 21) {
            keyCode = 2111;
        } else if (keyCode == 22) {
            keyCode = 2112;
        } else if (keyCode == 8) {
            keyCode = 53;
        }
        // In text input, every key except 2112 and -5 becomes a typed character and never reaches
        // the action mapping.
        if (textInputMode && keyCode != 2112 && keyCode != -5) {
            typeChar(keyCode);
            handlingKey = false;
            return;
        }
        // translate key codes into action bits
        switch (keyCode) {
            case -5:
            case 53:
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
            case 35:
                action = 4096;
                break;
            case 42:
                if (!puzzleMode && !reviewMode) {
                    action = 1024;
                    break;
                }
                action = 8388608;
                break;
            case 49:
                if (!puzzleMode) {
                    action = 64;
                }
                break;
            case 50:
                action = 2;
                break;
            case 51:
                if (!puzzleMode) {
                    action = 256;
                }
                break;
            case 52:
                action = 8;
                break;
            case 54:
                action = 16;
                break;
            case 55:
                if (!puzzleMode) {
                    action = 128;
                }
                break;
            case 56:
                action = 4;
                break;
            case 57:
                if (!puzzleMode) {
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
        if (!menuShown) {
            handleAction(action);
        } else {
            handleMenuAction(action);
            menuDirty = true;
        }
        handlingKey = false;
    }

    public void showException(boolean flag, int code, String text) {
        // Once the history is full or has been trimmed, the dialog is stored and deferred to state
        // 80. Otherwise it opens right away in state 12.
        if (!puzzleMode && (moveCount >= 300 || droppedMoves != 0)) {
            dialogDirty = true;
            state = 80;
            dialogFlag = flag;
            dialogCode = code;
            dialogText = text;
        } else {
            dialogDirty = true;
            state = 12;
            openDialog(flag, code, text);
        }
    }
}
