import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static ImageFont[] pieces;

    public static ImageFont cursor;
    public String caption;

    public static Image backBuffer = Image.createImage(128,128);

    public static ImageFont font;

    private static Command okCommand = new Command("", Command.SCREEN, 1);

    public static int[] frameDelays = {4762, 1351, 351, 351, 108, 108, 193};

    public static boolean valueSet = false;

    public static int level = 0;

    /**
     * Indexed by piece code: odd codes are white and positive, even codes are black and negative.
     * Kings and code 13 score 0.
     */
    public static short[] pieceScores = {0, 100, (short)-100, 310, (short)-310, 
                  0, 0, 500, (short)-500, 900, (short)-900,
                  325, (short)-325, 0};

    /**
     * loadPosition resets these counts to zero, so the starting values last only until the first
     * load.
     */
    public static int[] pieceCounts = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};

    /**
     * 12x12 mailbox. loadPosition scans indexes 26 to 117, the inner 8x8 from row 2 column 2 to
     * row 9 column 9, and treats 0 and 13 as holding no piece.
     */
    public static byte[] board = new byte[144]; // 12 x 12

    public static byte[] boardCells = new byte[144];

    public static int bookSize = 0; // number of moves currently in the book

    public static int[] moveHistory2 = new int[200];

    public static int ply;

    public static long[] alphaScores = new long[15];

    public static int[] moveIndex;

    // hash of the current position
    public static int currentHash;

    public static int moveIndex2;

    public static int sideToMove;

    public static int whiteKingMoved;

    public static int blackKingMoved;

    public static int difficulty;

    public static int baseIndex;
    public static int pendingCount;

    public static boolean inCheck;

    public static int captureCount;

    public static boolean loaded;

    public static int maxDepth;
    public static int frameIndex;

    public static int alpha;
    public static int beta;

    public static int blackKingSquare;
    public static int maxCombo;

    public static int[] pieceSquares;

    public static ChessHelper currentState;

    public static int[] blackScores;

    public static int[] indexTable;

    public static long moveLimit;
    public static byte[] bishopTable;

    public static byte[] saveBuffer;

    public static byte[] diagonalMasks;

    public static byte[] blackPawnTable;

    public static byte[] kingMasks;

    public static byte[] pawnMasks;

    public static byte[][] directionMasks;

    public static int moveCount;
    public static int entryCount;

    public static int animationStep;

    public static int[] mobility;

    public static long elapsedBase;

    public static long elapsedPrev;

    public static boolean cutoff;

    public static boolean enPassantPossible;

    public static final char[][] glyphs;

    // pawn counts per file: [0] for black pawns, [1] for white pawns
    public static int[][] attackCounts;

    // lowest rank of a white pawn on every file
    public static int[] lowestAttack;

    // highest rank of a black pawn on every file
    public static int[] highestAttack;

    // material plus piece-square score, seen from the side to move
    public static long scorePosition() {
        int i;
        long score = 0;

        // Piece list entries run from 1 to maxCombo, and index 0 is not read. With sideToMove 1
        // the white-positive sign is kept; otherwise it is flipped.
        for (i = 1; i <= maxCombo; i++)
            score += pieceScores[board[pieceSquares[i]]] + 
                   directionMasks[board[pieceSquares[i]]][pieceSquares[i]];

        if (sideToMove == 1)
            return score;
        return -score;
    }

    // evaluate position
    public static long evaluate () {
		// loadPosition sets captureCount to 14, so a freshly loaded position uses evaluateOpening.
		// Values 5 to 11 use evaluateMiddlegame.
		if(captureCount > 11) 
			return evaluateOpening();
		else if(captureCount < 5) 
			return evaluatePosition();
		else 
			return evaluateMiddlegame();

    }

    // evaluation with pawn structure, king shelter and king distance terms
    public static long evaluateMiddlegame () {
        int i, square, file, rank;
        long score = 0;
        boolean backward, isolated;

        // Files are stored at fileOf+1 so that file-1 and file+1 stay in range for edge files. The
        // defaults 7 and 2 stand for a file with no pawn of that colour, so the rank comparisons
        // below need no count check.
        for (i=0; i<11; i++) {/* set attackCounts, lowestAttack, highestAttack for eval */
           attackCounts[0][i] = 0; attackCounts[1][i] = 0;
           lowestAttack[i] = 7; highestAttack[i] = 2;
        }
        for (i=1; i<=maxCombo; i++) {
           square = pieceSquares[i];
           if (square != 0) {
				file = fileOf(square) + 1; rank = rankOf(square);
				if (board[square] == 1) { attackCounts[1][file]++;
					if (rank < lowestAttack[file]) lowestAttack[file] = rank;
				}
				else if (board[square] == 2) { attackCounts[0][file]++;
					if (rank > highestAttack[file]) highestAttack[file] = rank;
				}
           }
        }
        for (i=1; i<=maxCombo; i++) {
           square = pieceSquares[i];
           if (square != 0) {
				file = fileOf(square) + 1; rank = rankOf(square);
				switch (board[square]) {
					case 1: // white pawn
						score += 100 + diagonalMasks[square];
						backward = false; isolated = false;
						// Backward means no white pawn on either neighbour file at or below this
						// rank. Isolated is only tested inside this block, so an isolated pawn is
						// always also counted as backward.
						if (lowestAttack[file+1] > rank && lowestAttack[file-1] > rank) {
							score -= 5; backward = true;
							if (attackCounts[1][file+1] == 0 && attackCounts[1][file-1] == 0) {
								score -= 3; isolated = true;
							}
						}
						// The extra penalty applies only when the file holds no black pawn.
						if (attackCounts[0][file] == 0) {
							if (backward) score -= 4;
							if (isolated) score -= 8;
						}
						// Doubled pawns: each of n pawns on a file pays 2*(n-1), so three pawns on
						// one file cost 12 in total.
						if (attackCounts[1][file] > 1) score -= 2 * (attackCounts[1][file] - 1);
						// Passed pawn: no black pawn on the file, and this rank is at least the
						// highest black pawn rank on both neighbour files. It adds the table value
						// twice more, plus 15 unless isolated.
						if (attackCounts[0][file] == 0 && rank >= highestAttack[file-1] && rank >= highestAttack[file+1]) {
							score += 2 * diagonalMasks[square];
							if (!isolated) score += 15;
						}
						break;
					// This mirrors the white pawn terms with the signs flipped and highestAttack
					// used in place of lowestAttack.
					case 2: // black pawn
						score -= 100 + blackPawnTable[square];
						backward = false; isolated = false;
						if (highestAttack[file+1] < rank && highestAttack[file-1] < rank) { 
							score += 5; backward = true;
							if (attackCounts[0][file+1] == 0 && attackCounts[0][file-1] == 0) {
								score += 3; isolated = true;
							}
						}
						if (attackCounts[1][file] == 0) {
							if (backward) score += 4;
							if (isolated) score += 8;
						}
						if (attackCounts[0][file] > 1) score += 2 * (attackCounts[0][file] - 1);
						if (attackCounts[1][file] == 0 && rank <= lowestAttack[file-1] && rank <= lowestAttack[file+1]) {
							score -= 2 * blackPawnTable[square];
							if (!isolated) score -= 15;
						}
						break;
					case 3: // white knight
						score += 310 + saveBuffer[square];
						break;
					case 4: // black knight
						score -= 310 + saveBuffer[square];
						break;
					case 5: // white king
						score += kingMasks[square];
						if (whiteKingMoved != 0)
							score += 20;
						else if (blackScores[0x1e] != 0) {
							score -= 7;
							if (attackCounts[1][file] == 0)
								score -= 8;
						}
						// Shelter: a white pawn on a higher rank of this file costs 8 per rank of
						// gap beyond the first, so a pawn three ranks up costs 16. No such pawn
						// costs a flat 12. Neighbour files use 7 per rank.
						if (rank < lowestAttack[file] && attackCounts[1][file] != 0)
							score -= 8*(lowestAttack[file] - rank - 1);
						else
							score -= 12;
						if (rank < lowestAttack[file+1] && attackCounts[1][file+1] != 0)
							score -= 7*(lowestAttack[file+1] - rank - 1);
						else
							score -= 12;
						if (rank < lowestAttack[file-1] && attackCounts[1][file-1] != 0)
							score -= 7*(lowestAttack[file-1] - rank - 1);
						else
							score -= 12;
						break;
					case 6: // black king
						score -= pawnMasks[square];
						if (blackKingMoved != 0)
							score -= 20;
						else if (blackScores[0x72] != 0) {
							score += 7;
							if (attackCounts[0][file] == 0)
								score += 8;
						}
						if (rank > highestAttack[file] && attackCounts[0][file] != 0)
							score += 8*(rank - highestAttack[file] - 1);
						else
							score += 12;
						if (rank > highestAttack[file+1] && attackCounts[0][file+1] != 0)
							score += 7*(rank - highestAttack[file+1] - 1);
						else
							score += 12;
						if (rank > highestAttack[file-1] && attackCounts[0][file-1] != 0)
							score += 7*(rank - highestAttack[file-1] - 1);
						else
							score += 12;
						break;
					case 7: // white rook
						score += 500;
						if (rank == 7) score += 8;
						if (attackCounts[1][file] == 0) {
							score += 5;
							if (attackCounts[0][file] == 0)
								score += 3;
						}
						break;
					case 8: // black rook
						score -= 500;
						if (rank == 2) score -= 8;
						if (attackCounts[0][file] == 0) {
							score -= 5;
							if (attackCounts[1][file] == 0)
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
        if (blackScores[0x29] == 0 && board[0x35] != 13) {
            score -= 5;
        }
        if(blackScores[0x2a] == 0 && board[0x36] != 13) {
            score -= 5;
        }
        if(blackScores[0x65] == 0 && board[0x59] != 13) {
            score += 5;
        }
        if(blackScores[0x66] == 0 && board[0x5a] != 13) {
            score += 5;
        }

		// beta and blackKingSquare start at 0x1e and 0x72 in loadPosition, the same indexes the
		// king cases test in blackScores. These terms apply only when their files are more than
		// two apart.
		file = fileOf(beta) + 1;
		int king = fileOf(blackKingSquare) + 1;
		if (file - king > 2 || king - file > 2) {
			score -= 3*(mobility[highestAttack[file]] -2);
			score -= 3*(mobility[highestAttack[file+1]] -2);
			score -= 3*(mobility[highestAttack[file-1]] -2);
			score += 3*(lowestAttack[king] -2);
			score += 3*(lowestAttack[king+1] -2);
			score += 3*(lowestAttack[king-1] -2);
			if (attackCounts[0][file] == 0) score -= 8;
			if (attackCounts[0][file+1] == 0) score -= 6;
			if (attackCounts[0][file-1] == 0) score -= 6;
			if (attackCounts[1][king] == 0) score += 8;
			if (attackCounts[1][king+1] == 0) score += 6;
			if (attackCounts[1][king-1] == 0) score += 6;
		}
		// A lead over 90 for either side is widened by 10, but only while moveLimit is below
		// captureCount.
		if (score > 90 && moveLimit < captureCount)
		    score += 10;
		else if (score < -90 && moveLimit < captureCount)
	            	score -= 10;
		if (sideToMove == 1)
		    	return score;
		return -score;

    } // evaluateMiddlegame()

    // evaluation used while captureCount is above 11
    public static long evaluateOpening () {
	int i, square, file, rank;
        long score = 0;
        boolean backward, isolated;

        // Same table setup as evaluateMiddlegame; the terms below use smaller weights.
        for (i=0; i<11; i++) {/* set attackCounts, lowestAttack, highestAttack for eval */
           attackCounts[0][i] = 0; attackCounts[1][i] = 0;
           lowestAttack[i] = 7; highestAttack[i] = 2;
        }
        for (i=1; i<=maxCombo; i++) {
           square = pieceSquares[i];
           if (square != 0) {
				file = fileOf(square) + 1; rank = rankOf(square);
				if (board[square] == 1) { attackCounts[1][file]++;
					if (rank < lowestAttack[file]) lowestAttack[file] = rank;
				}
				else if (board[square] == 2) { attackCounts[0][file]++;
					if (rank > highestAttack[file]) highestAttack[file] = rank;
				}
           }
        }
        for (i=1; i<=maxCombo; i++) {
           square = pieceSquares[i];
           if (square != 0) {
					file = fileOf(square) + 1; rank = rankOf(square);
					switch (board[square]) {
						case 1: // white pawn
							score += 100 + diagonalMasks[square];
							backward = false; isolated = false;
							if (lowestAttack[file+1] > rank && lowestAttack[file-1] > rank) {
								// Only the -3 depends on rank != 2. The if has no braces, so
								// backward is set either way, and the open-file and isolated terms
								// below still apply on rank 2.
								if (rank != 2) score -= 3; backward = true;
								if (attackCounts[1][file+1] == 0 && attackCounts[1][file-1] == 0) {
									score -= 2; isolated = true;
								}
							}
							if (attackCounts[0][file] == 0) {
								if (backward) score -= 3;
								if (isolated) score -= 5;
							}
							if (attackCounts[1][file] > 1) score -= 2 * (attackCounts[1][file] - 1);
							if (attackCounts[0][file] == 0 && rank >= highestAttack[file-1] && rank >= highestAttack[file+1]) {
								score += diagonalMasks[square];
								if (!isolated) score += 10;
							}
							break;
						case 2: // black pawn
							score -= 100 + blackPawnTable[square];
							backward = false; isolated = false;
							if (highestAttack[file+1] < rank && highestAttack[file-1] < rank) { 
								if (rank != 2) score += 3; backward = true;
								if (attackCounts[0][file+1] == 0 && attackCounts[0][file-1] == 0) {
									score += 2; isolated = true;
								}
							}
							if (attackCounts[1][file] == 0) {
								if (backward) score += 3;
								if (isolated) score += 5;
							}
							if (attackCounts[0][file] > 1) score += 2 * (attackCounts[0][file] - 1);
							if (attackCounts[1][file] == 0 && rank <= lowestAttack[file-1] && rank <= lowestAttack[file+1]) {
								score -= blackPawnTable[square];
								if (!isolated) score -= 10;
							}
							break;
						case 3: // white knight
							score += 310 + saveBuffer[square];
							break;
						case 4: // black knight
							score -= 310 + saveBuffer[square];
							break;
						case 5: // white king
							score += kingMasks[square];
							if (whiteKingMoved != 0)
								score += 12;
							else if (blackScores[0x1e] != 0) {
								score -= 4;
								if (attackCounts[1][file] == 0)
									score -= 6;
							}
							if (rank < lowestAttack[file] && attackCounts[1][file] != 0)
								score -= 5*(lowestAttack[file] - rank - 1);
							else
								score -= 8;
							if (rank < lowestAttack[file+1] && attackCounts[1][file+1] != 0)
								score -= 4*(lowestAttack[file+1] - rank - 1);
							else
								score -= 8;
							if (rank < lowestAttack[file-1] && attackCounts[1][file-1] != 0)
								score -= 4*(lowestAttack[file-1] - rank - 1);
							else
								score -= 8;
							break;
						case 6: // black king
							score -= pawnMasks[square];
							if (blackKingMoved != 0)
								score -= 12;
							else if (blackScores[0x72] != 0) {
								score += 4;
								if (attackCounts[0][file] == 0)
									score += 6;
							}
							if (rank > highestAttack[file] && attackCounts[0][file] != 0)
								score += 5*(rank - highestAttack[file] - 1);
							else
								score += 8;
							if (rank > highestAttack[file+1] && attackCounts[0][file+1] != 0)
								score += 4*(rank - highestAttack[file+1] - 1);
							else
								score += 8;
							if (rank > highestAttack[file-1] && attackCounts[0][file-1] != 0)
								score += 4*(rank - highestAttack[file-1] - 1);
							else
								score += 8;
							break;
						case 7: // white rook
							score += 500;
							if (rank == 7) score += 8;
							if (attackCounts[1][file] == 0) {
								score += 5;
								if (attackCounts[0][file] == 0)
									score += 3;
							}
							break;
						case 8: // black rook
							score -= 500;
							if (rank == 2) score -= 8;
							if (attackCounts[0][file] == 0) {
								score -= 5;
								if (attackCounts[1][file] == 0)
									score -= 3;
							}
							break;
						case 9: // white queen
							score += 900;
							// Small penalty when the queen is off 0x1d while any of 0x1b, 0x1c,
							// 0x1f or 0x20 has a zero blackScores entry.
							if (square != 0x1d && (blackScores[0x1c] == 0
										                      || blackScores[0x1b] == 0
											  || blackScores[0x1f] == 0
											  || blackScores[0x20] == 0))
								score -= 4;
							break;
						case 10: // black queen
							score -= 900;
							if (square != 0x71 && (blackScores[0x70] == 0
										      || blackScores[0x6f] == 0
										      || blackScores[0x73] == 0
										      || blackScores[0x74] == 0))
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

		if (blackScores[0x29] == 0 && board[0x35] != 13) {
			score -= 7;
		}
		if (blackScores[0x2a] == 0 && board[0x36] != 13) {
			score -= 7;
		}
		if (blackScores[0x65] == 0 && board[0x59] != 13) {
			score += 7;
		}
		if (blackScores[0x66] == 0 && board[0x5a] != 13) {
			score += 7;
		}

		file = fileOf(beta) + 1;
		int king = fileOf(blackKingSquare) + 1;
		if (file - king > 2 || king - file > 2) {
			score -= (mobility[highestAttack[file]] - 2);
			score -= (mobility[highestAttack[file+1]] - 2);
			score -= (mobility[highestAttack[file-1]] - 2);
			score += (lowestAttack[king] - 2);
			score += (lowestAttack[king+1] - 2);
			score += (lowestAttack[king-1] - 2);
			if (attackCounts[0][file] == 0) score -= 6;
			if (attackCounts[0][file+1] == 0) score -= 4;
			if (attackCounts[0][file-1] == 0) score -= 4;
			if (attackCounts[1][king] == 0) score += 6;
			if (attackCounts[1][king+1] == 0) score += 4;
			if (attackCounts[1][king-1] == 0) score += 4;
		}

		if (sideToMove == 1)
	 		return score;
		return -score;
    } // evaluateOpening

    //board set up and reset
    public static void loadPosition(byte[] position) {
       int i;

        // set board position:

        for (i=0; i<144; i++) {
           // position must hold at least 144 bytes; board and boardCells start out identical.
           boardCells[i] = board[i] = position[i];
        }

        // blackScores must have at least 144 entries.
        for (i=0; i<=143; i++) blackScores[i] = 0;
        sideToMove = 1; moveIndex2 = 0; beta = 0x1e; blackKingSquare = 0x72; whiteKingMoved = 0;
        blackKingMoved = 0; difficulty = 0;
    	ChessHelper.moveFlags[0] = 0;
        baseIndex = 0; pendingCount = 0; inCheck = false; captureCount = 14;
        loaded = true; maxDepth = 30; frameIndex = 10; alpha = 0; cutoff = false;
        enPassantPossible = false; entryCount = 0;

        moveCount = 0;

        animationStep = 0;
        // clear piece counts:
        for (i=0; i<pieceCounts.length; i++) pieceCounts[i] = 0;

        // Piece numbers start at 1, so an indexTable value of 0 means no piece on that square.
        pieceSquares[0] = 0; maxCombo = 0;
        //set up pointers (1,2,3,..., maxCombo) to occupied squares
        /* also set initial index values for the squares */
        for (i=26; i<118; i++) {
            if (board[i] == 0 || board[i] == 13) indexTable[i] = 0;
            else {
               pieceSquares[++maxCombo] = i;
               indexTable[i] = maxCombo;
            }
        }

        elapsedBase = 0; elapsedPrev = 0;
        resetTimer();
        // The hash is taken only after board and the piece list are set up. It is stored as
        // moveBuffer[0] so that isRepetition can see the starting position.
        currentHash = computeHash();
        ChessHelper.moveBuffer[0] = currentHash;													
    }

    public static boolean isRepetition() {
		int i, position, count = 0;
		level = 0;
		if (difficulty >= 4) {

			// any earlier occurrence of the current position within the recent plies
			int higherLimit;
			// The window starts at whichever is nearer of baseIndex-difficulty and the first
			// position of the current search path. For example, baseIndex 20, ply 3 and difficulty
			// 10 give 18, so only moveBuffer[18] is checked.
			if (baseIndex-ply+1 < baseIndex-difficulty) higherLimit = baseIndex-difficulty;
			else higherLimit = baseIndex-ply+1;

			// Stepping by 2 from baseIndex-2 compares only positions with the same side to move.
			for (i=baseIndex-2; i>=0 && i>=higherLimit; i-=2) {
				if (currentHash == ChessHelper.moveBuffer[i])
					return true;
			}
		}
		if (difficulty >= 6) { // two occurrences in the older positions
			// This starts just before the search path on the same parity: baseIndex 20 with ply 3
			// gives 16, and with ply 2 gives 18. Two earlier matches plus the current position
			// make three occurrences.
			position = baseIndex - ply - ply % 2;
			int lowerLimit = baseIndex - difficulty;
			for(i=position; i>=0; i-=2) {
				if (i < lowerLimit) break;
				if (currentHash == ChessHelper.moveBuffer[i]) {
					count++;
				}
				if (count >= 2) return true;
			}
		}

		// level is written only on a false return; a true return leaves it at 0.
		level = count;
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

    public static ChessHelper findBookEntry(String pgnText) {
		int i = 0;
		ChessHelper match = new ChessHelper();

		// One ChessHelper is reused for every unpacked entry, so the returned object holds the
		// last entry unpacked. indexOf == 0 means the entry's notation starts with pgnText.
		for (i=0; i<bookSize; i++) {
			if (ChessHelper.toNotation(unpackMoveInto(moveHistory2[i], match)).
				indexOf(pgnText) == 0)
					return match;
			}

		// When no entry matches, the method returns currentState rather than null.
		match = null;
		return currentState;
	}
}
