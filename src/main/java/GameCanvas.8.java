import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener
{
    public static String message;
    public static Random random = new Random();
    public static ImageFont[] pieces;
    public static ImageFont boardSprite;
    public static ImageFont titleFont;
    public static ImageFont cursor;
    public static ImageFont bannerSprite;
    public static ImageFont bannerWidget;
    public static ImageFont blackGuard;
    public static boolean active2 = true;
    public static boolean insertingCard = false;
    public static int[] frameDelays =
    {
        4762, 1351, 351, 351, 108, 108, 193
    };
    public static boolean paused = false;
    public static boolean gameOver2 = false;
    public static boolean demoMode = false;
    public static ChessHelper currentMove = null;
    public static int screenState = 0;
    public static int countdown = 0;
    public static int[] pieceCounts =
    {
        1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4
    };
    /**
     * Rows are twelve cells wide, as the ±12 en passant steps show. 0 marks a cell off the board,
     * 13 an empty square, and 1 to 12 the pieces. Odd codes are one side and even codes the other,
     * which the %2 test in appendRayMoves relies on.
     */
    public static byte[] boardCells = new byte[144];
    public static int[] moveHistory2 = new int[200];
    public static int ply;
    public static int[][] attackMap = new int[15][15];
    public static int[] halfMoveClocks;
    public static int lastMove;
    public static int moveIndex2;
    public static int sideToMove;
    public static int castlingRights2;
    public static int bonusCount;
    public static int difficulty;
    public static int baseIndex;
    public static int pendingCount;
    public static boolean inCheck;
    public static int captureCount;
    public static int beta;
    public static int blackKingSquare;
    public static int pieceLimit;
    public static int[] pieceSquares;
    public static int[] cycleTable;
    public static int[] blackScores;
    public static int[] indexTable;
    public static long moveLimit;
    public static byte[] bishopTable;
    public static byte[] saveBuffer;
    public static byte[] diagonalMasks;
    public static byte[] blackPawnTable;
    public static byte[] rookMasks;
    public static String blankLabel;
    public static String ownLabel;
    public static String blackLabel;
    public static String messageText;
    public static String checkLabel;
    public static String blackText;
    public static boolean autoMove;
    public static int[] moveStack;
    public static int moveCount;
    public static int entryCount;
    public static String inputText2;
    public static int cursorPos;
    public static byte lastSide;
    public static boolean enPassantPossible;
    public static int animFrame;
    public static byte gameMode;
    public static byte sideToMove2;
    public static byte turnColor;
    public static long lastTickTime;
    public static long elapsedTime2;
    public static InputStream[] resourceStreams;
    public static boolean adviceActive;
    public static int selectedRow;
    public static int fromRank;
    public static char[] charBuffer;
    public static boolean initialized;
    public static boolean pendingMenu;
    public static int resumeState;
    public static boolean dealing;
    public static int[][] attackCounts;
    public static int[] lowestAttack;
    public static int[] highestAttack;
    public static boolean autoMode2;

    // Adds the move from 'from' to 'to' to the move list (four entries for a promotion); returns the new count.
    public static int appendMoves(int base, int count, int from, int to, boolean pawn)
    {
        if (boardCells[to] == 0)
        {
            return count;
        }
        // With pawn set, one entry is written with piece = 1 and moveType holding the other side's
        // pawn code (2 when the mover is code 1). makeMove reads piece != 0 to put that pawn back
        // at to - 12 or to + 12 instead of on 'to'.
        if (pawn)
        {
            if (boardCells[from] == 1)
            {
                ChessHelper.moves[base + count].from = (byte) from;
                ChessHelper.moves[base + count].to = (byte) to;
                ChessHelper.moves[base + count].moveType = 2;
                ChessHelper.moves[base + count].captured = 0;
                ChessHelper.moves[base + count].promotion = 0;
                ChessHelper.moves[base + count].piece = 1;
                count++;
                return count;
            }
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = 1;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 0;
            ChessHelper.moves[base + count].piece = 1;
            count++;
            return count;
        }
        byte targetPiece = boardCells[to];
        // A code-1 piece moving from rank 7, as rankOf reports it, yields four entries. Their
        // promotion fields are 9, 7, 3 and 11, the codes evaluatePosition scores 900, 500, 310 and
        // 325. Callers must leave room for four entries past base + count.
        if (boardCells[from] == 1 && rankOf(from) == 7)
        {
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = targetPiece;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 9;
            ChessHelper.moves[base + count].piece = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = targetPiece;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 7;
            ChessHelper.moves[base + count].piece = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = targetPiece;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 3;
            ChessHelper.moves[base + count].piece = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = targetPiece;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 11;
            ChessHelper.moves[base + count].piece = 0;
            count++;
            return count;
        }
        // Same as above for code 2 moving from rank 2, using the even codes 10, 8, 4 and 12.
        if (boardCells[from] == 2 && rankOf(from) == 2)
        {
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = targetPiece;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 10;
            ChessHelper.moves[base + count].piece = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = targetPiece;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 8;
            ChessHelper.moves[base + count].piece = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = targetPiece;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 4;
            ChessHelper.moves[base + count].piece = 0;
            count++;
            ChessHelper.moves[base + count].from = (byte) from;
            ChessHelper.moves[base + count].to = (byte) to;
            ChessHelper.moves[base + count].moveType = targetPiece;
            ChessHelper.moves[base + count].captured = 0;
            ChessHelper.moves[base + count].promotion = 12;
            ChessHelper.moves[base + count].piece = 0;
            count++;
            return count;
        }
        // moveType records what stood on 'to' (13 when it was empty) so makeMove can put it back.
        // captured stays 0 here, because makeMove reads values 1 to 4 in that field as castling.
        ChessHelper.moves[base + count].from = (byte) from;
        ChessHelper.moves[base + count].to = (byte) to;
        ChessHelper.moves[base + count].moveType = targetPiece;
        ChessHelper.moves[base + count].captured = 0;
        ChessHelper.moves[base + count].promotion = 0;
        ChessHelper.moves[base + count].piece = 0;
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
            // An empty square lets the ray continue. While inCheck, empty squares are stepped over
            // without being recorded, so only the capture that ends the ray is listed.
            if (boardCells[to] == 13)
            {
                if (!inCheck)
                {
                    ChessHelper.moves[base + count].from = (byte) from;
                    ChessHelper.moves[base + count].to = (byte) to;
                    ChessHelper.moves[base + count].moveType = 13;
                    ChessHelper.moves[base + count].captured = 0;
                    ChessHelper.moves[base + count].promotion = 0;
                    ChessHelper.moves[base + count].piece = 0;
                    count++;
                }
                to += step;
            }
            else if (boardCells[to] % 2 != boardCells[from] % 2)
            {
                ChessHelper.moves[base + count].from = (byte) from;
                ChessHelper.moves[base + count].to = (byte) to;
                ChessHelper.moves[base + count].moveType = boardCells[to];
                ChessHelper.moves[base + count].captured = 0;
                ChessHelper.moves[base + count].promotion = 0;
                ChessHelper.moves[base + count].piece = 0;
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
    public static ChessHelper makeMove(ChessHelper la)
    {
        byte piece = la.piece;
        byte from = la.from;
        byte to = la.to;
        byte moveType = la.moveType;
        byte promotion = la.promotion;
        byte captured = la.captured;
        // ply is not changed here, so it must already point at the halfMoveClocks entry for the
        // position being returned to.
        baseIndex--;
        difficulty = halfMoveClocks[ply];
        // indexTable maps a square to a piece slot, and pieceSquares maps the slot back to its
        // square, so both must change together. la.score holds the slot of whatever stood on 'to'.
        // When it is 0, pieceSquares[0] is overwritten, a slot that evaluatePosition never reads
        // because its loops start at 1.
        indexTable[from] = indexTable[to];
        indexTable[to] = la.score;
        pieceSquares[indexTable[to]] = to;
        pieceSquares[indexTable[from]] = from;

        // Taking back any move whose moveType is not 1, 2 or 13 raises captureCount, which
        // evaluatePosition compares with moveLimit.
        switch (moveType)
        {
            case 1:
            case 2:
            case 13:
                break;
            default:
                captureCount++;
                break;
        }

        // The piece now on 'to' decides how the move is taken back. Code 1 with piece set is an en
        // passant capture: 'to' becomes empty and the code-2 pawn returns to to - 12, since code 1
        // advances by +12 per row.
        if (boardCells[to] == 1)
        {
            if (piece != 0)
            {
                boardCells[to] = 13;
                boardCells[from] = 1;
                boardCells[to - 12] = 2;
                // Every square the undo changes has its blackScores entry lowered by one.
                blackScores[to]--;
                blackScores[from]--;
                blackScores[to - 12]--;
                sideToMove ^= 1;
                indexTable[to - 12] = la.score;
                pieceSquares[la.score] = to - 12;
                indexTable[to] = 0;
                return la;
            }
            else
            {
                boardCells[to] = moveType;
                boardCells[from] = 1;
                blackScores[to]--;
                blackScores[from]--;
                sideToMove ^= 1;
                return la;
            }
        }
        if (boardCells[to] == 2)
        {
            if (piece != 0)
            {
                boardCells[to] = 13;
                boardCells[from] = 2;
                boardCells[to + 12] = 1;
                blackScores[to]--;
                blackScores[from]--;
                blackScores[to + 12]--;
                sideToMove ^= 1;
                indexTable[to + 12] = la.score;
                pieceSquares[la.score] = to + 12;
                indexTable[to] = 0;
                return la;
            }
            else
            {
                boardCells[to] = moveType;
                boardCells[from] = 2;
                blackScores[to]--;
                blackScores[from]--;
                sideToMove ^= 1;
                return la;
            }
        }
        // This path swaps an ordinary piece back. Promotions must not take it, because the piece
        // on 'to' is the promoted one and has to become a pawn again. Codes 5 and 6 are excluded
        // because taking them back also sets beta or blackKingSquare and may return a castled
        // rook.
        if (boardCells[to] != 5 && boardCells[to] != 6 && promotion == 0)
        {
            boardCells[from] = boardCells[to];
            boardCells[to] = moveType;
            blackScores[to]--;
            blackScores[from]--;
            sideToMove ^= 1;
            return la;
        }
        // The promoted piece's parity tells which pawn code to restore: odd gives 1, even gives 2.
        if (promotion != 0)
        {
            if ((boardCells[to] % 2) != 0)
            {
                boardCells[to] = moveType;
                boardCells[from] = 1;
                blackScores[to]--;
                blackScores[from]--;
                sideToMove ^= 1;
                return la;
            }
            else
            {
                boardCells[to] = moveType;
                boardCells[from] = 2;
                blackScores[to]--;
                blackScores[from]--;
                sideToMove ^= 1;
                return la;
            }
        }

        // captured values 1 and 2 mark castling for code 5. The code-7 rook returns from 31 to 33
        // or from 29 to 26, and its slot follows it in indexTable and pieceSquares. beta keeps the
        // square of code 5.
        if (boardCells[to] == 5)
        {
            beta = from;
            boardCells[to] = moveType;
            boardCells[from] = 5;
            blackScores[to]--;
            blackScores[from]--;
            sideToMove ^= 1;
            if (captured == 1)
            {
                boardCells[33] = 7;
                boardCells[31] = 13;
                blackScores[33]--;
                blackScores[31]--;
                castlingRights2 = 0;
                indexTable[33] = indexTable[31];
                indexTable[31] = 0;
                pieceSquares[indexTable[33]] = 33;
                return la;
            }
            if (captured == 2)
            {
                boardCells[26] = 7;
                boardCells[29] = 13;
                blackScores[26]--;
                blackScores[29]--;
                castlingRights2 = 0;
                indexTable[26] = indexTable[29];
                indexTable[29] = 0;
                pieceSquares[indexTable[26]] = 26;
                return la;
            }
            return la;
        }
        // Same as above for code 6, with captured values 3 and 4 and the code-8 rook returning
        // from 115 to 117 or from 113 to 110. blackKingSquare keeps the square of code 6.
        blackKingSquare = from;
        boardCells[to] = moveType;
        boardCells[from] = 6;
        blackScores[to]--;
        blackScores[from]--;
        sideToMove ^= 1;
        if (captured == 3)
        {
            boardCells[117] = 8;
            boardCells[115] = 13;
            blackScores[117]--;
            blackScores[115]--;
            bonusCount = 0;
            indexTable[117] = indexTable[115];
            indexTable[115] = 0;
            pieceSquares[indexTable[117]] = 117;
            return la;
        }
        if (captured == 4)
        {
            boardCells[110] = 8;
            boardCells[113] = 13;
            blackScores[110]--;
            blackScores[113]--;
            bonusCount = 0;
            indexTable[110] = indexTable[113];
            indexTable[113] = 0;
            pieceSquares[indexTable[110]] = 110;
            return la;
        }
        return la;
    }

    /**
     * Two moves match only when all seven fields agree, score included.
     */
    public static boolean sameMove(ChessHelper la, ChessHelper la1)
    {
        if ((la.moveType == la1.moveType && la.score == la1.score && la.captured == la1.captured && la.piece == la1.piece && la.from == la1.from && la.to == la1.to && la.promotion == la1.promotion))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * With no moves to take back, message 143 shows in state 11 with a countdown of 6. Otherwise
     * state 66 is entered, and resumeState keeps the state to return to.
     */
    public static void requestUndo()
    {
        if (moveCount == 0)
        {
            messageText = getString(143);
            screenState = 11;
            countdown = 6;
            lastTickTime = System.currentTimeMillis();
        }
        else
        {
            pendingMenu = true;
            resumeState = screenState;
            screenState = 66;
        }
    }

    public static void requestRedo()
    {
        // When moveCount equals entryCount, redo refuses with message 140, except while dealing.
        if (moveCount == entryCount && !dealing)
        {
            messageText = getString(140);
            screenState = 11;
            countdown = 6;
            lastTickTime = System.currentTimeMillis();
        }
        else
        {
            pendingMenu = true;
            resumeState = screenState;
            screenState = 67;
        }
    }

    public static void undoMove()
    {
        fromRank = -1;
        selectedRow = -1;
        inputText2 = "";
        if (moveCount == 0)
        {
            messageText = getString(143);
            screenState = 11;
            countdown = 6;
            lastTickTime = System.currentTimeMillis();
            return;
        }
        gameOver2 = false;
        pendingCount = 0;
        // The two latest moveBuffer entries are saved here and written back to the same slots at
        // the end (moveCount drops by one in between). Whatever the calls below leave in those
        // slots is replaced.
        int savedMove = ChessHelper.moveBuffer[moveCount - 1];
        int savedPrev = moveCount > 1 ? ChessHelper.moveBuffer[moveCount - 2] : 0;
        moveCount--;
        currentMove = unpackMove(moveStack[moveCount]);
        makeMove(currentMove);
        switch (currentMove.moveType)
        {
            case 13:
            case 0:
                break;
            default:
                // moveType is the captured code, so code - 1 indexes the twelve pieceCounts
                // entries. Codes 0 and 13 are skipped because they mean nothing was captured.
                pieceCounts[currentMove.moveType - 1]--;
                break;
        }
        if (moveCount != 0)
        {
            // makeMove first takes the previous move back, so makeMove2 is handed it on the
            // position before it.
            currentMove = unpackMove(moveStack[moveCount - 1]);
            makeMove(currentMove);
            makeMove2(currentMove);
            if (moveCount > 1)
            {
                currentMove = unpackMove(moveStack[moveCount - 2]);
                blankLabel = "".concat(String.valueOf(String.valueOf(ChessHelper.toNotation(currentMove))));
                blankLabel = "".concat(String.valueOf(String.valueOf(ChessHelper.formatMove(blankLabel, currentMove))));
            }
            else
            {
                blankLabel = "      ";
            }
            if (turnColor != 0)
            {
                checkLabel = blankLabel;
            }
            else
            {
                blackText = blankLabel;
            }
        }
        else
        {
            moveIndex2 = 0;
            blankLabel = "      ";
            checkLabel = blankLabel;
            blackText = blankLabel;
        }
        byte savedTurn = turnColor;
        turnColor = sideToMove2;
        // Unless initialized is set, the analysis is rebuilt: resetSequences runs, then each
        // remaining move goes to findMove (only when autoMode2 is set). During this, turnColor is
        // sideToMove2 and insertingCard is held true; turnColor is put back afterwards.
        if (!initialized)
        {
            resetSequences();
            insertingCard = true;
            for (int i = 0; i < moveCount; i++)
            {
                if (autoMode2)
                {
                    findMove(unpackMove(moveStack[i]));
                }
            }
            insertingCard = false;
            computeValueStats();
            generateRootMoves(false);
        }
        turnColor = savedTurn;
        screenState = 6;
        if (sideToMove2 == turnColor)
        {
            ownLabel = blankLabel;
        }
        else
        {
            blackLabel = blankLabel;
        }
        turnColor = (byte) ((turnColor + 1) % 2);
        adviceActive = false;
        screenState = 6;
        currentMove = null;
        if (gameMode == 1)
        {
            switchPlayer();
        }
        // redoMove stores difficulty in moveFlags at the count it reaches, so this reads back the
        // value saved when play last stood at this count.
        difficulty = ChessHelper.moveFlags[moveCount];
        if (moveCount > 0)
        {
            ChessHelper.moveBuffer[moveCount - 1] = savedPrev;
        }
        ChessHelper.moveBuffer[moveCount] = savedMove;
        lastMove = savedMove;
        // Reaching the start shows the same message as asking to undo with nothing left.
        if (moveCount == 0)
        {
            messageText = getString(143);
            screenState = 11;
            countdown = 6;
            lastTickTime = System.currentTimeMillis();
            return;
        }
    }

    public static void redoMove()
    {
        fromRank = -1;
        selectedRow = -1;
        inputText2 = "";
        if (moveCount == entryCount)
        {
            if (!dealing)
            {
                messageText = getString(140);
                screenState = 11;
                countdown = 6;
                lastTickTime = System.currentTimeMillis();
            }
            return;
        }
        pendingCount = 0;
        gameOver2 = false;
        currentMove = unpackMove(moveStack[moveCount]);
        makeMove2(currentMove);
        // The stack entry is repacked after makeMove2 runs, so undoMove later unpacks the move as
        // it stands at that point.
        moveStack[moveCount] = packMove(currentMove);
        // While insertingCard is set, findMove, computeValueStats and generateRootMoves are
        // skipped.
        if (!insertingCard)
        {
            byte savedTurn = turnColor;
            turnColor = sideToMove2;
            if (autoMode2)
            {
                findMove(currentMove);
            }
            turnColor = savedTurn;
            computeValueStats();
            generateRootMoves(!autoMove);
        }
        blankLabel = "".concat(String.valueOf(String.valueOf(ChessHelper.toNotation(currentMove))));
        blankLabel = "".concat(String.valueOf(String.valueOf(ChessHelper.formatMove(blankLabel, currentMove))));
        // This label choice mirrors undoMove, which assigns checkLabel when turnColor != 0.
        if (turnColor == 0)
        {
            checkLabel = blankLabel;
        }
        else
        {
            blackText = blankLabel;
        }
        switch (currentMove.moveType)
        {
            case 13:
            case 0:
                break;
            default:
                pieceCounts[currentMove.moveType - 1]++;
                break;
        }
        moveCount++;
        // The value is saved at the new count for undoMove to read back.
        ChessHelper.moveFlags[moveCount] = (byte) difficulty;
        fromRank = -1;
        selectedRow = -1;
        if (sideToMove2 == turnColor)
        {
            ownLabel = blankLabel;
        }
        else
        {
            blackLabel = blankLabel;
        }
        turnColor = (byte) ((turnColor + 1) % 2);
        adviceActive = false;
        currentMove = null;
        if (!dealing)
        {
            screenState = 6;
        }
        if (gameMode == 1)
        {
            switchPlayer();
        }
        // A finished game shows the result and returns before the end-of-history message. This
        // check is skipped for automatic moves, while dealing and while inserting.
        if (!autoMove && !dealing && !insertingCard)
        {
            if (updateMenuMessage())
            {
                showResult();
                return;
            }
        }
        if (moveCount == entryCount && !dealing)
        {
            messageText = getString(140);
            screenState = 11;
            countdown = 6;
            lastTickTime = System.currentTimeMillis();
            return;
        }
    }

    public static void markTurnChanged()
    {
        // This only sets the flag; nothing here clears it.
        if (turnColor != sideToMove2)
        {
            enPassantPossible = true;
        }
    }

    public static void showResult()
    {
        lastSide = sideToMove2;
        lastTickTime = System.currentTimeMillis();
        // In demo mode the message stays for 54 countdown steps when pendingCount is 0 and for 6
        // otherwise. Outside demo mode the game is marked over and state 8 is shown.
        if (demoMode)
        {
            if (pendingCount == 0)
            {
                countdown = 54;
            }
            else
            {
                countdown = 6;
            }
            screenState = 11;
        }
        else
        {
            screenState = 8;
            lastTickTime = System.currentTimeMillis();
            countdown = 6;
            gameOver2 = true;
        }
    }

    // Material and pawn-structure score, signed for the side to move.
    public static long evaluatePosition()
    {
        long score = 0;
        // The per-file tables are indexed by fileOf + 1, so index 0 is a neighbour column that
        // never holds a pawn. Any index without pawns keeps count 0, lowest 7 and highest 2, and
        // with these defaults an empty neighbour file never blocks the tests below.
        for (int i = 0; i < 11; ++i)
        {
            attackCounts[0][i] = 0;
            attackCounts[1][i] = 0;
            lowestAttack[i] = 7;
            highestAttack[i] = 2;
        }
        for (int i = 1; i <= pieceLimit; ++i)
        {
            int square = pieceSquares[i];
            if (square != 0)
            {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                if (boardCells[square] == 1)
                {
                    // attackCounts[1] and lowestAttack track code-1 pawns; attackCounts[0] and
                    // highestAttack track code-2 pawns.
                    ++attackCounts[1][file];
                    if (rank < lowestAttack[file])
                    {
                        lowestAttack[file] = rank;
                    }
                }
                else if (boardCells[square] == 2)
                {
                    ++attackCounts[0][file];
                    if (rank > highestAttack[file])
                    {
                        highestAttack[file] = rank;
                    }
                }
            }
        }
        for (int i = 1; i <= pieceLimit; ++i)
        {
            int square = pieceSquares[i];
            if (square != 0)
            {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                switch (boardCells[square])
                {
                    case 1:
                    {
                        boolean protectionFlag = false;
                        boolean safetyFlag = false;
                        // Worked example: a lone code-1 pawn below rank 7 with no other pawns on
                        // the board and table value d scores 100 + d - 8 - 5 - 3 - 5 + 3d = 79 +
                        // 4d. The +18 is skipped because safetyFlag is set.
                        score = score
                                + 100
                                + diagonalMasks[square];
                        // Having no code-1 pawn at or below this rank on either adjacent file
                        // costs 8. Having none at all on those files costs 5 more.
                        if (lowestAttack[file + 1] > rank && lowestAttack[file - 1] > rank)
                        {
                            score -= (long) (1 * 8);
                            protectionFlag = true;
                            if (attackCounts[1][file + 1] == 0 && attackCounts[1][file - 1] == 0)
                            {
                                score -= (long) (1 * 5);
                                safetyFlag = true;
                            }
                        }
                        // Without a code-2 pawn on this file, the two penalties above are joined
                        // by 3 and 5 more.
                        if (attackCounts[0][file] == 0)
                        {
                            if (protectionFlag)
                            {
                                score -= (long) (1 * 3);
                            }
                            if (safetyFlag)
                            {
                                score -= (long) (1 * 5);
                            }
                        }
                        // On a file with n code-1 pawns, each pawn pays 3 * (n - 1). Three on one
                        // file cost 6 each, 18 together.
                        if (attackCounts[1][file] > 1)
                        {
                            score -= (long) (3 * (attackCounts[1][file] - 1));
                        }
                        // When there is no code-2 pawn on this file and none higher on the
                        // adjacent files, the pawn gets three times its table value. It also gets
                        // 18 unless it already counted as having no neighbours.
                        if (attackCounts[0][file] == 0 && rank >= highestAttack[file - 1] && rank >= highestAttack[file + 1])
                        {
                            score += (long) (3 * diagonalMasks[square]);
                            if (!safetyFlag)
                            {
                                score += (long) (3 * 6);
                            }
                        }
                    }
                    break;
                    case 2:
                    {
                        boolean protectionFlag = false;
                        boolean safetyFlag = false;
                        // Mirror image of code 1, with the signs and rank comparisons reversed.
                        score = score
                                - 100
                                - (long) blackPawnTable[square];
                        if (highestAttack[file + 1] < rank && highestAttack[file - 1] < rank)
                        {
                            score += (long) (1 * 8);
                            protectionFlag = true;
                            if (attackCounts[0][file + 1] == 0 && attackCounts[0][file - 1] == 0)
                            {
                                score += (long) (1 * 5);
                                safetyFlag = true;
                            }
                        }
                        if (attackCounts[1][file] == 0)
                        {
                            if (protectionFlag)
                            {
                                score += (long) (1 * 3);
                            }
                            if (safetyFlag)
                            {
                                score += (long) (1 * 5);
                            }
                        }
                        if (attackCounts[0][file] > 1)
                        {
                            score += (long) (3 * (attackCounts[0][file] - 1));
                        }
                        if (attackCounts[1][file] == 0 && rank <= lowestAttack[file - 1] && rank <= lowestAttack[file + 1])
                        {
                            score -= (long) (3 * blackPawnTable[square]);
                            if (!safetyFlag)
                            {
                                score -= (long) (3 * 6);
                            }
                        }
                    }
                    break;
                    case 3:
                    {
                        score = score + (310 + (long) saveBuffer[square]);
                    }
                    break;
                    case 4:
                    {
                        score = score - (310 + (long) saveBuffer[square]);
                    }
                    break;
                    case 5:
                    {
                        // Codes 5 and 6 add only their table value, with no material.
                        score = score + (long) rookMasks[square];
                    }
                    break;
                    case 6:
                    {
                        score = score - (long) rookMasks[square];
                    }
                    break;
                    case 7:
                    {
                        score = score + (long) 500;

                        // Rook bonuses are 12 on rank 7 (rank 2 for code 8), 5 with no own pawn on
                        // the file, and 3 more when neither side has a pawn there.
                        if (rank == 7)
                        {
                            score += (long) 12;
                        }
                        if (attackCounts[1][file] == 0)
                        {
                            score = score + (long) 5;
                            if (attackCounts[0][file] == 0)
                            {
                                score += (long) 3;
                            }
                        }
                    }
                    break;
                    case 8:
                    {
                        score = score - (long) 500;
                        if (rank == 2)
                        {
                            score -= (long) 12;
                        }
                        if (attackCounts[0][file] == 0)
                        {
                            score = score - (long) 5;
                            if (attackCounts[1][file] == 0)
                            {
                                score -= (long) 3;
                            }
                        }
                    }
                    break;
                    case 9:
                    {
                        score = score + (long) 900;
                    }
                    break;
                    case 10:
                    {
                        score = score - (long) 900;
                    }
                    break;
                    case 11:
                    {
                        score = score + (325 + (long) bishopTable[square]);
                    }
                    break;
                    case 12:
                    {
                        score = score - (325 + (long) bishopTable[square]);
                    }
                    break;
                    default:
                        break;
                }
            }
        }

        // Once the lead passes 90 either way and captureCount exceeds moveLimit, the leader gains
        // 10 more.
        if (score > 90 && moveLimit < captureCount)
        {
            score += 10;
        }
        else if (score < -90 && moveLimit < captureCount)
        {
            score -= 10;
        }
        // The score is returned from the view of the side to move: unchanged when sideToMove is 1,
        // negated otherwise.
        if (sideToMove == 1)
        {
            return score;
        }
        return -score;
    }
}
