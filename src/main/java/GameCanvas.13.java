import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    public static Random random = new Random();
    public static ImageFont[] pieces;
    public static ImageFont titleFont;
    public static ImageFont cursor;
    public static ImageFont bannerSprite;
    public static ImageFont bannerWidget;
    public static Image backBuffer = Image.createImage(128, 128);
    public static ImageFont blackGuard;
    private static Command okCommand = new Command("", Command.SCREEN, 1);
    public static boolean paused = false;
    public static boolean busy2 = false;
    public static boolean castled = false;
    public static boolean gameOver2 = false;
    public static int extensionCount = 0;
    public static int difficulty2 = 2;
    public static int dropDelay = 10;
    public static boolean enabled = true;
    public static boolean skipLookup = false;
    public static boolean checkPending;
    public static byte[] boardCells = new byte[144];
    public static byte[] board = new byte[144];
    public static int bookSize = 0;
    public static int[] moveHistory2 = new int[200];
    public static int cursorY = 0;
    public static byte[] keys = new byte[40];
    public static int ply;
    public static int[][] attackMap = new int[15][15];
    public static short[] pieceIds = new short[15];
    public static long[] alphaScores = new long[15];
    public static long[] betaScores = new long[15];
    public static ChessHelper[] bestLines = new ChessHelper[15];
    public static ChessHelper[] altStates = new ChessHelper[15];
    public static ChessHelper[] cardSlots = new ChessHelper[15];
    public static int iterDepth;
    public static int[] scoreTable;
    public static int hashKey;
    public static int moveIndex2;
    public static int side;
    public static int difficulty;
    public static int pendingCount;
    public static int captureCount;
    public static boolean stateFlag;
    public static int pieceCount;
    public static int[] pieceSquares;
    public static ChessHelper currentState;
    public static ChessHelper bestMove;
    public static int[][] boardLayout;
    public static int[] boardOwner;
    public static int[] redCastleKeys;
    public static int[] moveCounts;
    public static int[] blackCastleKeys;
    public static int[] blackCastleKeys2;
    public static int[] hashSeeds;
    public static int[] blackScores;
    public static int hashMask;
    public static long moveLimit;
    public static String seed;
    public static int turnCount;
    public static long bestScore2;
    public static long bestRootScore;
    public static boolean scoreDropped;
    public static ChessHelper lastMove;
    public static boolean cutoff;
    public static boolean enPassantPossible;
    public static long deadline;
    public static long nowTime;
    public static long timeBudget;
    public static boolean autoMode;
    public static ImageFont[] menuItems;
    public static long lastTickTime;
    public static Graphics graphics;
    public static InputStream dataStream;
    public static String[] dataLines;
    private static Player[] players;
    public static InputStream[] resourceStreams;
    public static final char[][] glyphs;
    public static char[] charBuffer;
    public static boolean autoMode2;
    private static int entryCount2;
    public static int cutFlag;
    public static int[] highScores;
    public static byte[] resourceData;
    public static int[] bestTimes;
    public static short[] bestScores;
    public static int resourceCount;
    public static short[] resourceSizes;
    public static byte[][] blockOne;
    public static byte[][] blockTwo;
    public static byte[][] blockThree;

	public static ChessHelper searchRoot(long alpha, long beta, int depth)
    {
		ChessHelper.enterLevel();

        ChessHelper savedState = currentState;
        ChessHelper storedMove = new ChessHelper();

        int bestScoreIndex = 0;
        int extendAlpha = 0;
        long bestScore = -1000000L;
        long initialBound = -1000000L;
        long bestScoreSoFar = -1000000L;

        extensionCount = 0;

        // The root is ply 1. pieceIds[ply] is the end index of the principal line at that ply, so
        // setting it equal to ply marks an empty line.
        ply = 1;

		if (!isRepetition() && !ChessHelper.hasInsufficientMaterial())
		{
            boolean noLegalMove = true;

            checkPending = true;
            cutoff = false;
            moveLimit = captureCount;
            scoreDropped = false;

            // initialize search ply
            pieceIds[ply] = (short)ply;

            int savedIndex = moveIndex2;
            int savedHash = hashKey;

            probeTableBound(alpha, beta, depth, 0, storedMove);

            // search one ply deeper when in check
            if (isInCheck())
                extendAlpha++;

            int moveCount = generateMoves(ChessHelper.getOffset(), 0);
            ChessHelper.addMoves(moveCount);

            diminishLine(ChessHelper.getOffset(), moveCount, storedMove);

            while ((bestScoreIndex = findBestMoveIndex(bestScoreIndex, ChessHelper.getOffset(), moveCount)) != -1)
            {
                makeMove(ChessHelper.getMove(bestScoreIndex));

                ply++;

                boolean legal = false;

                if (isLegal(ChessHelper.getMove(bestScoreIndex)))
                {
                    extensionCount++;
                    bestScore = -negamax(-beta, -alpha, depth - 1 + extendAlpha, true);
                    noLegalMove = false;
                    legal = true;
                }
                ply--;

                unmakeMove(ChessHelper.getMove(bestScoreIndex));
                // makeMove and unmakeMove change moveIndex2 and hashKey, so both are restored from
                // the values saved before the loop.
                moveIndex2 = savedIndex;
                hashKey = savedHash;

                // The search stops because of pauseSearch (castled) or because of the
                // cutoff/enPassantPossible flags. It returns the best root move found so far, as
                // long as some real move was found.
                if ((cutoff || enPassantPossible) && (!sameMove(savedState, currentState) || !sameMove(bestMove, currentState)) || castled)
                {
                    ChessHelper.leaveLevel();

                    return savedState;
                }

                if ((bestScore > alpha || bestScore > bestScoreSoFar) && legal)
                {
                    insertLine(ChessHelper.getMove(bestScoreIndex), bestScore);

                    drawMoveMarkers(ChessHelper.getMove(bestScoreIndex).from, ChessHelper.getMove(bestScoreIndex).to, depth);
                    alpha = bestScore;
                    savedState = ChessHelper.getMove(bestScoreIndex);
                    bestScore2 = alpha;
                    bestScoreSoFar = bestScore;

                    // scoreDropped marks a root score more than 40 below the previous iteration's
                    // result.
                    if ((bestScore2 + 40) < bestRootScore)
                        scoreDropped = true;
                    storeTableEntry(initialBound, depth, alpha, 2, savedState);

                    // store best move found and copy the line below it
                    attackMap[ply][ply] = packMove(ChessHelper.getMove(bestScoreIndex));

                    for (int i = ply + 1; i < pieceIds[ply + 1]; i++)
                        attackMap[ply][i] = attackMap[ply + 1][i];

                    pieceIds[ply] = pieceIds[ply + 1];
                }
            }

            // pendingCount codes: 1 means no legal move and not in check, 2 or 3 means no legal
            // move while in check (chosen by side), 4 means difficulty > 100, 5 means the position
            // fails isRepetition, and 6 means hasInsufficientMaterial.
            if (noLegalMove)
            {
                if (isInCheck())
                {
                    if (side == 1)
                        pendingCount = 2;
                    else
                        pendingCount = 3;
                }
                else
                    pendingCount = 1;
            }
            else if (difficulty > 100)
            {
                pendingCount = 4;
                bestScore2 = 0L;
                ChessHelper.leaveLevel();

                return currentState;
            }

            // Any score above 999990 is treated as a mate score. This exact value also sets
            // pendingCount 2 or 3, depending on side.
            if (bestScoreSoFar == 999998L)
            {
                if (side == 1)
                    pendingCount = 3;
                else
                    pendingCount = 2;
            }

            ChessHelper.leaveLevel();

            return savedState;
		}

        pendingCount = 5;
        if (ChessHelper.hasInsufficientMaterial())
            pendingCount = 6;
        bestScore2 = -2 * scorePosition();
        pieceIds[ply] = 0;

        ChessHelper.leaveLevel();

        return currentState;
    }

	public static ChessHelper findBestMove()
	{
		ChessHelper timeSlice2 = currentState;
		new ChessHelper();

		bestRootScore = -1000000L;
        bestMove.copyFrom(currentState);

		if (!skipLookup)
		{
			if (autoMode && turnCount > 1 && autoMode2)
                findMove(lastMove);

            timeSlice2 = findMove(lastMove);

			if ((timeSlice2 != null) && (timeSlice2.from != 0))
				return timeSlice2;
		}

        // dropDelay is in seconds, so 10 gives 10000 ms.
        timeBudget = dropDelay * 1000;

		deadline = nowTime = System.currentTimeMillis();
        resetSearchState();
        // Iterative deepening from depth 1 to difficulty2. Each depth restores moveIndex2 and
        // resets the per-ply score pairs.
        for (iterDepth = 1; iterDepth <= difficulty2; iterDepth++)
		{
			int savedIndex = moveIndex2;
			ChessHelper searchResult = searchRoot(-1000000L, 1000000L, iterDepth);
			moveIndex2 = savedIndex;

			if (castled)
				return searchResult;

			// When the search was interrupted, found a mate score or had only one move to search,
			// the newest result is kept only if it is a real move and scores higher. Otherwise the
			// previous iteration's best move is returned.
			if (cutoff || enPassantPossible || Math.abs(bestScore2) > 999990L || extensionCount == 1)
			{
				if (!sameMove(searchResult, currentState) && bestScore2 > bestRootScore)
				{
                    bestMove.copyFrom(searchResult);
                    ChessHelper found = bestMove;
					bestRootScore = bestScore2;
                    return found;
				}
                if (!sameMove(bestMove, currentState))
                {
                    ChessHelper found = bestMove;
                    bestScore2 = bestRootScore;
                    return found;
                }
				if (cutoff || enPassantPossible)
				{
					return timeSlice2;
				}
			}

            bestMove.copyFrom(searchResult);
			timeSlice2 = bestMove;
			bestRootScore = bestScore2;

			// Short principal lines (end index <= 2) are lengthened from the table, unless the
			// score is a mate score or pendingCount says the game has ended.
			if (enabled && (pieceIds[1] <= 2) && (iterDepth > 1) && (Math.abs(bestScore2) < 999900L) && (pendingCount != 1) && (pendingCount != 4) && (pendingCount != 5) && (pendingCount != 6))
			{
				extendPrincipalLine(iterDepth);
			}
			for (int i = 0; i < 15; i++)
			{
				alphaScores[i] = -1000000L;
				betaScores[i] = -1000000L;
			}
		}

		return timeSlice2;
	}

	public static void insertLine(ChessHelper move, long score)
	{
		// Keeps the two best scores per ply. A new best shifts bestLines into altStates and
		// altStates into cardSlots.
		if (score > alphaScores[ply]) {
			betaScores[ply] = alphaScores[ply];
			alphaScores[ply] = score;
            cardSlots[ply].copyFrom(altStates[ply]);
            altStates[ply].copyFrom(bestLines[ply]);
            bestLines[ply].copyFrom(move);
		}
		else if (score > betaScores[ply])
		{
			betaScores[ply] = score;
            cardSlots[ply].copyFrom(altStates[ply]);
            altStates[ply].copyFrom(move);
		}
	}

    // Zobrist hash of the current position
    public static int computeHash() {
        // Cell codes 0 and 13 have all-zero keys, so they add nothing to the hash. boardOwner[0]
        // is also zero, so moveIndex2 == 0 adds no key.
        int hash = 0;
        for (int i = 1; i <= pieceCount; i++) {
            int square = pieceSquares[i];
            hash ^= boardLayout[boardCells[square]][square];
        }
        return hash ^ boardOwner[moveIndex2]
                ^ redCastleKeys[blackScores[30] == 0 && blackScores[33] == 0 ? 1 : 0]
                ^ moveCounts[blackScores[30] == 0 && blackScores[26] == 0 ? 1 : 0]
                ^ blackCastleKeys[blackScores[114] == 0 && blackScores[117] == 0 ? 1 : 0]
                ^ blackCastleKeys2[blackScores[114] == 0 && blackScores[110] == 0 ? 1 : 0]
                ^ hashSeeds[side];
    }

	public static void extendPrincipalLine(int depth)
	{
        ChessHelper storedMove = new ChessHelper();
		ChessHelper timeSlice2 = currentState;

		if (depth == 0)
			return;

		int entry = hashMask & hashKey;

		// The stored move is played only if it matches a legal generated move, because a key match
		// alone can come from a different position.
		if (highScores[entry] == hashKey)
		{
            loadTableMove(entry, storedMove);

			boolean discovered = false;

            ChessHelper.enterLevel();

            int moveCount = generateMoves(ChessHelper.getOffset(), 0);

            ChessHelper.addMoves(moveCount);

			for (int i = 0; i < moveCount; i++)
			{
				timeSlice2 = ChessHelper.getMove(i);

                int savedHash = hashKey;
                int savedIndex = moveIndex2;

                makeMove(timeSlice2);

				if (sameMove(storedMove, timeSlice2))
				{
					if (isLegal(timeSlice2))
						discovered = true;
				}

				unmakeMove(timeSlice2);
				hashKey = savedHash;
                moveIndex2 = savedIndex;
			}

            ChessHelper.leaveLevel();

			if (discovered)
			{
				// For example, with iterDepth 4 and depth 4 the move goes to index 1 and the line
				// end becomes 2.
				attackMap[1][iterDepth - depth + 1] = packMove(storedMove);

				pieceIds[1] = (short)(iterDepth - depth + 2);

				int savedHash = hashKey;
                int savedIndex = moveIndex2;

                timeSlice2 = makeMove(storedMove);

				ply++;

                extendPrincipalLine(depth - 1);

				ply--;
				unmakeMove(timeSlice2);
				moveIndex2 = savedIndex;
				hashKey = savedHash;
			}
		}
	}

	public static void initTranspositionTable()
	{
		int j, size;

		// if transposition table disabled create dummy table of 2 entries
        size = enabled ? 2048 : 2;

		// hashMask is used for fast modulo operations
		hashMask = size - 1;

		// if table does not yet exist, create it
		if (highScores == null)
		{
			highScores = new int[size];
			resourceData = new byte[size];
			bestTimes = new int[size];
			bestScores = new short[size];
		}

		// initialize table with 0 values
		for (j = 0; j < size; j++)
		{
			highScores[j] = 0;
			resourceData[j] = 0;
			bestTimes[j] = 0;
			bestScores[j] = 0;
		}
	}

	public static void initZobristTables()
	{
		int i, j;
		Random rnd = new Random();

		// initialize Zobrist key tables with random numbers
		for (i = 0; i < 144; i++)
		{
			boardLayout[0][i] = 0;
			boardLayout[13][i] = 0;
		}
		// Only piece codes 1..12 get random keys.
		for (i = 1; i <= 12; i++)
			for (j = 0; j < 144; j++)
			{
				boardLayout[i][j] = rnd.nextInt();
			}
		boardOwner[0] = 0;
		for (i = 1; i < 144; i++)
			boardOwner[i] = rnd.nextInt();
		for (i = 0; i <= 1; i++)
		{
			redCastleKeys[i] = rnd.nextInt();
			moveCounts[i] = rnd.nextInt();
			blackCastleKeys[i] = rnd.nextInt();
			blackCastleKeys2[i] = rnd.nextInt();
		}
		hashSeeds[0] = rnd.nextInt();
		hashSeeds[1] = rnd.nextInt();
	}

	public static long probeTableBound(long alpha, long beta, int depth, int npDepth, ChessHelper storedMove)
	{
		long currentScore;
		int storedDepth;
		int nodeType;

		if (!enabled) return 0L;

		cutFlag = 0;

		int entry = hashKey & hashMask;

		// check if we have stored information about this position in the table
		if (highScores[entry] == hashKey)
		{
			loadTableMove(entry, storedMove);

            currentScore = bestTimes[entry] >> 8;
            storedDepth = tableDepth(entry);
            nodeType = resourceData[entry] & 7;

			// mate scores are stored relative to the position, correct for current ply
			if (Math.abs(currentScore) > 999900L)
			{
			   // This reverses the ply added in storeTableEntry. For example, 999995 stored from
			   // ply 3 is kept as 999998 and read back at ply 5 as 999993.
			   if (currentScore > 0) currentScore -= (long)ply;
			   else                  currentScore += (long)ply;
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
		if (!enabled) return;
		// determine index into hash tables
		int entry = hashKey & hashMask;
		// skip if we already have a deeper entry in the table
		if (depth < tableDepth(entry)) return;

		// if checkmate score, correct for current ply
		if (Math.abs(score) > 999900L)
		  if (score > 0) score += ply;
		  else           score -= ply;

		highScores[entry] = hashKey;

		// The depth must be written before the node type, because setTableDepth does not keep all
		// three low bits and the line below writes the node type back.
		setTableDepth(entry, depth);
		// The score sits above bit 8 and the low 8 bits keep the move fields written by
		// saveTableMove. Scores up to ±1000000 fit in the 24 bits, and the arithmetic shift in
		// probeTableBound restores the sign.
		bestTimes[entry] = (((int)score) << 8) | (bestTimes[entry] & 255);

		saveTableMove(entry, storedMove);

		// replace the node type in the lowest three bits
		resourceData[entry] = (byte)((resourceData[entry] & 248) | (nodeType & 7));
	}

	 public static int tableDepth(int entry)
	 {
		 // depth is kept in bits 3..7 of the entry flags
		 return (resourceData[entry] >> 3) & 31;
	 }

	 public static void setTableDepth(int entry, int depth)
	 {
		 // Depth takes five bits, so 0..31. A depth of 16 or more gives a negative byte, and
		 // tableDepth masks with 31 so the sign extension is dropped.
		 resourceData[entry] = (byte)((resourceData[entry] & 3) | (depth << 3));
	 }

	public static void loadTableMove(int entry, ChessHelper timeSlice2)
	{
		// an empty entry holds no move
		if (bestScores[entry] == 0)
		{
			timeSlice2.copyFrom(currentState);
			return;
		}

		timeSlice2.score = 0;
		// Squares run 26..117 on the 144-cell board. Subtracting 26 gives 0..91, which fits in
		// seven bits: bits 0..6 hold from, bits 7..13 hold to, bit 14 holds piece and bit 15 marks
		// a capture.
		timeSlice2.from = (byte)((bestScores[entry] & 127) + 26);
        timeSlice2.to = (byte)(((bestScores[entry] >> 7) & 127) + 26);

		if ((bestScores[entry] & 32768) != 0)
		{
			timeSlice2.moveType = 13;
			timeSlice2.promotion = 0;
			timeSlice2.captured = (byte)((bestTimes[entry] >> 4) & 15);
			timeSlice2.piece = 0;
		}
		else
		{
            timeSlice2.piece = (byte)((bestScores[entry] >> 14) & 1);
            timeSlice2.moveType = (byte)(bestTimes[entry] & 15);
            timeSlice2.promotion = (byte)((bestTimes[entry] >> 4) & 15);
            timeSlice2.captured = 0;
		}
	}

	public static void saveTableMove(int entry, ChessHelper storedMove)
	{
		if (sameMove(storedMove, currentState))
			bestScores[entry] = 0;
		else
		{
            // The currentState sentinel is stored as 0, which loadTableMove turns back into the
            // sentinel.
            bestScores[entry] = (short)((storedMove.from - 26) & 127);
			bestScores[entry] |= (short)(((storedMove.to - 26) & 127) << 7);

			// clear the old move bits
			bestTimes[entry] &= ~255;

			if (storedMove.captured != 0)
			{
				// For captures, bits 4..7 of bestTimes hold the captured code instead of the
				// promotion, so only one of the two survives.
				bestScores[entry] |= 32768;
				bestTimes[entry] |= (storedMove.captured << 4) | (storedMove.moveType & 15);
			}
			else
			{
				bestScores[entry] |= (short)(storedMove.piece << 14);
				bestTimes[entry] |= (storedMove.promotion << 4) | (storedMove.moveType & 15);
			}
		}
	}

	public static ChessHelper unpackMove(int data) {
        ChessHelper move = new ChessHelper();
        move.from = (byte)(data & 255);
        move.to = (byte)(data >> 8 & 255);
        move.moveType = (byte)(data >> 16 & 15);
        move.promotion = (byte)(data >> 20 & 15);
        move.piece = 0;

        if (move.promotion == 15) {
            move.promotion = 0;
            move.piece = 1;
        }

        // Move types 0 and 13 carry no score, so those bits are ignored for them.
        move.score = move.moveType == 13 || move.moveType == 0 ? (byte)0 : (byte)((data >> 24 & 31) + 1);
        move.captured = (byte)(data >> 29 & 7);
        return move;
    }

    public static ChessHelper unpackMoveInto(int data, ChessHelper target) {
        target.from = (byte)(data & 255);
        target.to = (byte)(data >> 8 & 255);
        target.moveType = (byte)(data >> 16 & 15);
        target.promotion = (byte)(data >> 20 & 15);
        target.piece = 0;
        if (target.promotion == 15) {
            target.promotion = 0;
            target.piece = 1;
        }

        target.score = target.moveType == 13 || target.moveType == 0 ? (byte)0 : (byte)((data >> 24 & 31) + 1);
        target.captured = (byte)(data >> 29 & 7);
        return target;
    }

    public static int packMove(ChessHelper move) {
        // Layout: bits 0..7 from, 8..15 to, 16..19 moveType, 20..23 promotion, 24..28 score-1,
        // 29..31 captured. A set piece flag ORs 15 into the promotion field, which unpack turns
        // back into piece=1. Score is saved as 1..32, except for move types 0 and 13.
        return move.from | move.to << 8 | move.moveType << 16 | move.promotion << 20 | (move.moveType == 13 || move.moveType == 0 ? 0 : move.score - 1) << 24 | move.captured << 29 | (-move.piece & 15) << 20;
    }

	public static void generateRootMoves(boolean bookGameUsed)
    {
		int moveCount;
		int i, j;
		int legal;

        // board keeps a copy of boardCells as it was before these moves were tried.
        System.arraycopy(boardCells, 0, board, 0, 144);

		int savedIndex = moveIndex2;
        int savedSide = side;
        int savedHash = hashKey;
        bookSize = 0;
        cursorY = 0;

        // Pass 0 packs the legal moves of the side to move into moveHistory2. Pass 1 runs for the
        // other side and records in keys each target square whose cell code is not 13. side is
        // flipped after each pass and restored afterwards.
        for (j = 0; j < 2; j++)
		{
			ChessHelper.enterLevel();

			moveCount = generateMoves(ChessHelper.getOffset(), 0);

			ChessHelper.addMoves(moveCount);

			for (i = 0; i < moveCount; i++)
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
                        moveHistory2[bookSize] = packMove(ChessHelper.getMove(i));
                        bookSize++;
					}
				}
				else
				{
					if (boardCells[ChessHelper.getMove(i).to] != 13)
					{
						keys[cursorY] = ChessHelper.getMove(i).to;
                        cursorY++;
					}
				}
			}
			ChessHelper.leaveLevel();
			side ^= 1;
		}

        hashKey = savedHash;
        moveIndex2 = savedIndex;
		side = savedSide;

		if (bookGameUsed)
			ChessHelper.updateStatus(bookSize);
	}

    public int cellToScreenY(int index) {
        // Column index within the row
        int col = index % 8;
        // Board row
        int boardRow = index >> 3;
        // 12px per board row, offset so the top row is at y=2
        int screenRow = 120 - (boardRow + 1) * 12 + 2;
        // For example, index 10 gives col 2 and boardRow 1, so 120 - 24 + 2 = 98, plus 2 gives
        // 100.
        return screenRow + col;
    }

    /**
     * Pause and stop the engine
     */
	public static void pauseSearch()
	{
		// castled makes searchRoot and findBestMove return early. This waits until busy2 is
		// cleared.
		castled = true;
		while (busy2);
		castled = false;
	}

    public static void resetSearchState() {
        int i;
        int j;

        for (i = 0; i < 15; i++) {
            for (j = 0; j < 15; j++)
                attackMap[i][j] = 0;
        }

        for (i = 0; i < 4096; i++)
            ChessHelper.lookup[i] = 0;

        // Reset move stack
        for (i = 0; i < 15; i++) {
            alphaScores[i] = -1000000L;
            betaScores[i] = -1000000L;

			bestLines[i].copyFrom(currentState);
			altStates[i].copyFrom(currentState);
			cardSlots[i].copyFrom(currentState);
        }
    }

    public static void loadResources() {
        int position = 0;
        // The table arrays are dropped and collected before loading to free memory.
        // initTranspositionTable creates them again when they are null.
        highScores = null;
        resourceData = null;
        bestTimes = null;
        bestScores = null;
        System.gc();

        try {
            InputStream is = "a".getClass().getResourceAsStream("/ClassicGames.dat");
            seed = "";
            // Header: a 16-bit little-endian entry count, followed by one 16-bit start offset per
            // entry.
            resourceCount = (is.read() & 255) + (is.read() & 255) * 256;
            entryCount2 = resourceCount;
            position += 2;
            if (resourceSizes == null) {
                resourceSizes = new short[resourceCount];
                blockTwo = new byte[resourceCount][];
                blockOne = new byte[resourceCount][];
                blockThree = new byte[resourceCount][];
            }

            // Table of 16-bit little-endian start offsets, one per entry
            for (int entry = 0; entry < resourceCount; ++entry) {
                resourceSizes[entry] = (short)((is.read() & 255) + (is.read() & 255) * 256);
                position += 2;
            }

            // Read the data of each entry
            for (int entry = 0; entry < resourceCount; ++entry) {
                int length;
                // position tracks the bytes already read, so the skip moves from the current spot
                // to the entry's start offset.
                is.skip(resourceSizes[entry] - position);
                int offset = resourceSizes[entry];

                // skip the first four length-prefixed blocks
                for (int k = 0; k < 4; ++k) {
                    length = (is.read() & 255) + (is.read() & 255) * 256;
                    is.skip(length);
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

            is.close();
            System.gc();
        } catch (Exception e) {
        }
    }
}
