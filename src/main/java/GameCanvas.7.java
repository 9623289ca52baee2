import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

/**
 * Holds the chess position as static state shared by move generation, attack tests and makeMove,
 * so only one game can be searched at a time.
 */
public class GameCanvas
    extends Canvas
    implements Runnable, CommandListener, PlayerListener
{

    public static ImageFont[] fonts;
    public static ImageFont mainFont;
    public static ImageFont titleFont;
    public static ImageFont menuFont;
    public static ImageFont textFont;
    public static ImageFont smallFont;
    public static ImageFont largeFont;
    private static Command emptyCommand = new Command("", 1, 1);
    // 12x12 mailbox board: 0 = off board, 13 = empty, odd codes = white pieces, even codes = black pieces
    public static byte[] board = new byte[144];
    public static int ply;
    /**
     * Indexed by ply; holds fiftyMoveCounter as it was before the move at that ply.
     */
    public static int[] fiftyMoveHistory;
    public static int hashKey;
    public static int enPassantSquare;
    /**
     * 1 when white is to move, 0 for black; makeMove flips it with XOR 1.
     */
    public static int sideToMove;
    public static int whiteCastling;
    public static int blackCastling;
    public static int fiftyMoveCounter;
    /**
     * Next free slot in ChessHelper.hashHistory. makeMove pushes the current hash there before
     * changing it.
     */
    public static int hashHistoryCount;
    public static boolean capturesOnly;
    public static int nonPawnPieceCount;
    public static int whiteKingSquare;
    public static int blackKingSquare;
    public static int pieceListCount;
    /**
     * Piece list from index 1 upward. Each entry is the square of a piece, or 0 once it is
     * captured. pieceIndex maps a square back to its slot, with 0 on squares without a piece.
     * makeMove keeps the two in step.
     */
    public static int[] pieceSquares;
    public static int[] straightDirections;
    public static int[] diagonalDirections;
    public static int[] knightOffsets;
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
    public static int[] moveCounts;
    public static int[] pieceIndex;
    public static boolean skipLegalCheck;

    /**
     * Runs after makeMove has flipped sideToMove, so it tests the side that just moved. Castling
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
                if (sideToMove % 2 == 1) {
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
        if (sideToMove != 0) {
                // Slot 0 of the piece list is never read. A slot holding square 0 belongs to a
                // captured piece.
                for (int i = 1; i <= pieceListCount; i++) {
                             int square = pieceSquares[i];
                             if (square != 0) {

                                  switch (board[square]) {
                                      case 1:
                                          // A double push needs both the skipped square and the
                                          // landing square empty.
                                          if (rank(square) == 2
                                            && board[square + 24] == 13
                                            && board[square + 12] == 13
                                            && !capturesOnly) {
                                            count = addPawnMove(base, count, square, square + 24, false);
                                          }
                                          // Black pieces are even and nonzero; code 0 is
                                          // off-board. Empty (13) is odd, so it never matches.
                                          if (board[square + 13] % 2 == 0
                                            && board[square + 13] != 0) {
                                            count = addPawnMove(base, count, square, square + 13, false);
                                          }
                                          if (board[square + 11] % 2 == 0
                                            && board[square + 11] != 0) {
                                            count = addPawnMove(base, count, square, square + 11, false);
                                          }
                                          // enPassantSquare is 0 when unset, and no on-board
                                          // square plus 11 or 13 equals 0.
                                          if (enPassantSquare == square + 13) {
                                              count = addPawnMove(base, count, square, square + 13, true);
                                          }
                                          if (enPassantSquare == square + 11) {
                                              count = addPawnMove(base, count, square, square + 11, true);
                                          }
                                          if (board[square + 12] == 13) {
                                              // promotions are generated even when only captures are wanted
                                              if (rank(square) == 7) {
                                                  count = addPawnMove(base, count, square, square + 12, false);
                                                  break;
                                              }
                                              if (!capturesOnly) {
                                                  count = addPawnMove(base, count, square, square + 12, false);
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
                                       // (moveCounts 0), the rook must still be there, and the
                                       // squares between must be empty. Attacked-square tests are
                                       // left to isLegal.
                                       if (square == 30 && moveCounts[30] == 0 && !capturesOnly) {
                                           if (moveCounts[33] == 0 && board[33] == 7
                                             && board[31] == 13 && board[32] == 13) {
                                               count = addMove(base, count, square, square + 2, 1);
                                           }
                                           if (moveCounts[26] == 0 && board[26] == 7
                                             && board[27] == 13 && board[28] == 13 && board[29] == 13) {
                                               count = addMove(base, count, square, square - 2, 2);
                                           }
                                       }
                                   break;
                                   case 7:
                                      count = addSlidingMoves(base, count, square, square + 12);
                                      count = addSlidingMoves(base, count, square, square - 12);
                                      count = addSlidingMoves(base, count, square, square + 1);
                                      count = addSlidingMoves(base, count, square, square - 1);
                                   break;
                                   case 9:
                                      count = addSlidingMoves(base, count, square, square + 13);
                                      count = addSlidingMoves(base, count, square, square - 13);
                                      count = addSlidingMoves(base, count, square, square + 11);
                                      count = addSlidingMoves(base, count, square, square - 11);
                                      count = addSlidingMoves(base, count, square, square + 12);
                                      count = addSlidingMoves(base, count, square, square - 12);
                                      count = addSlidingMoves(base, count, square, square + 1);
                                      count = addSlidingMoves(base, count, square, square - 1);
                                   break;
                                   case 11:
                                      count = addSlidingMoves(base, count, square, square + 13);
                                      count = addSlidingMoves(base, count, square, square - 13);
                                      count = addSlidingMoves(base, count, square, square + 11);
                                      count = addSlidingMoves(base, count, square, square - 11);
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

                                  switch (board[square]) {
                                      case 2:
                                          if (rank(square) == 7
                                            && board[square - 24] == 13
                                            && board[square - 12] == 13
                                            && !capturesOnly) {
                                            count = addPawnMove(base, count, square, square - 24, false);
                                          }
                                          // White pieces are odd, but empty (13) is odd too, so it
                                          // is excluded explicitly.
                                          if (board[square - 13] % 2 == 1
                                            && board[square - 13] != 13) {
                                            count = addPawnMove(base, count, square, square - 13, false);
                                          }
                                          if (board[square - 11] % 2 == 1
                                            && board[square - 11] != 13) {
                                            count = addPawnMove(base, count, square, square - 11, false);
                                          }
                                          if (enPassantSquare == square - 13) {
                                              count = addPawnMove(base, count, square, square - 13, true);
                                          }
                                          if (enPassantSquare == square - 11) {
                                              count = addPawnMove(base, count, square, square - 11, true);
                                          }
                                          if (board[square - 12] == 13) {
                                              // promotions are generated even when only captures are wanted
                                              if (rank(square) == 2) {
                                                  count = addPawnMove(base, count, square, square - 12, false);
                                                  break;
                                              }
                                              if (!capturesOnly) {
                                                  count = addPawnMove(base, count, square, square - 12, false);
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
                                       if (square == 114 && moveCounts[114] == 0 && !capturesOnly) {
                                           if (moveCounts[117] == 0 && board[117] == 8
                                             && board[115] == 13 && board[116] == 13) {
                                               count = addMove(base, count, square, square + 2, 3);
                                           }
                                           if (moveCounts[110] == 0 && board[110] == 8
                                             && board[111] == 13 && board[112] == 13 && board[113] == 13) {
                                               count = addMove(base, count, square, square - 2, 4);
                                           }
                                       }
                                   break;
                                   case 8:
                                      count = addSlidingMoves(base, count, square, square + 12);
                                      count = addSlidingMoves(base, count, square, square - 12);
                                      count = addSlidingMoves(base, count, square, square + 1);
                                      count = addSlidingMoves(base, count, square, square - 1);
                                   break;
                                   case 10:
                                      count = addSlidingMoves(base, count, square, square + 13);
                                      count = addSlidingMoves(base, count, square, square - 13);
                                      count = addSlidingMoves(base, count, square, square + 11);
                                      count = addSlidingMoves(base, count, square, square - 11);
                                      count = addSlidingMoves(base, count, square, square + 12);
                                      count = addSlidingMoves(base, count, square, square - 12);
                                      count = addSlidingMoves(base, count, square, square + 1);
                                      count = addSlidingMoves(base, count, square, square - 1);
                                   break;
                                   case 12:
                                      count = addSlidingMoves(base, count, square, square + 13);
                                      count = addSlidingMoves(base, count, square, square - 13);
                                      count = addSlidingMoves(base, count, square, square + 11);
                                      count = addSlidingMoves(base, count, square, square - 11);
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
        if (sideToMove == 1) {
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
                if (board[target] == 5)
                    return true;
                for (; board[target] != 0; target += straightDirections[dir]) {
                    if (board[target] == 7 || board[target] == 9)
                        return true;
                    if (board[target] != 13)
                        break;
                }
            }
            for (int dir = 0; dir < 4; dir++) {
                int target = square + diagonalDirections[dir];
                // A white pawn counts only on odd-indexed diagonal directions, so
                // diagonalDirections must hold the two downward steps at odd indices. The black
                // branch below uses the even ones.
                if (board[target] == 1 && dir % 2 != 0)
                    return true;
                if (board[target] == 5)
                    return true;
                for (; board[target] != 0; target += diagonalDirections[dir]) {
                    if (board[target] == 11 || board[target] == 9)
                        return true;
                    if (board[target] != 13)
                        break;
                }
            }
            for (int dir = 0; dir < 8; dir++) {
                int target = square + knightOffsets[dir];
                if (board[target] == 3)
                    return true;
            }
            return false;
        }
        for (int dir = 0; dir < 4; dir++) {
            int target = square + straightDirections[dir];
            if (board[target] == 6)
                return true;
            for (; board[target] != 0; target += straightDirections[dir]) {
                if (board[target] == 8 || board[target] == 10)
                    return true;
                if (board[target] != 13)
                    break;
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            int target = square + diagonalDirections[dir];
            if (board[target] == 2 && dir % 2 == 0)
                return true;
            if (board[target] == 6)
                return true;
            for (; board[target] != 0; target += diagonalDirections[dir]) {
                if (board[target] == 12 || board[target] == 10)
                    return true;
                if (board[target] != 13)
                    break;
            }
        }
        for (int dir = 0; dir < 8; dir++) {
            int target = square + knightOffsets[dir];
            if (board[target] == 4)
                return true;
        }
        return false;
    }

    public static ChessHelper makeMove(ChessHelper move) {
        byte enPassant = move.enPassant;
        byte from = move.from;
        byte to = move.to;
        byte captured = move.captured;
        byte promotion = move.promotion;
        byte castling = move.castling;

        ChessHelper.hashHistory[hashHistoryCount++] = hashKey;

        // The hash is updated before the board changes. The mover comes out of from, then whatever
        // sits on to comes out, then the mover goes in on to. An empty target is code 13, so
        // zobristPieces needs a row for it. Promotion and castling correct this afterwards.
        hashKey ^= zobristPieces[board[from]][from];
        hashKey ^= zobristPieces[board[to]][to];
        hashKey ^= zobristPieces[board[from]][to];
        // This has to read the old square before it is cleared below. When there was no en passant
        // square, it toggles zobristEnPassant[0].
        hashKey ^= zobristEnPassant[enPassantSquare];
        // XORing both side keys swaps which one is in the hash, whichever side moved.
        hashKey ^= zobristSide[0];
        hashKey ^= zobristSide[1];

        enPassantSquare = 0;

        // The counter is saved per ply before it changes, so the previous value can be restored;
        // ply itself is not advanced here.
        fiftyMoveHistory[ply] = fiftyMoveCounter;

         // Only a quiet non-pawn move extends the count; any pawn move or capture resets it to 0.
         if (board[from] != 1 && board[from] != 2 && board[to] == 13) {
         fiftyMoveCounter++;
         }
         else
         {
         fiftyMoveCounter = 0;
         }

        // When the target square is empty, pieceIndex[to] is 0, so this and the next write land in
        // slot 0 of pieceSquares. The generator loops start at 1, so slot 0 is scratch, and a
        // capturedIndex of 0 means nothing was taken.
        move.capturedIndex = (byte) pieceIndex[to];
        pieceSquares[pieceIndex[to]] = 0;
        pieceSquares[pieceIndex[from]] = to;
        pieceIndex[to] = pieceIndex[from];
        pieceIndex[from] = 0;

         // Capturing a piece other than a pawn lowers nonPawnPieceCount. An empty target (13)
         // leaves it alone.
         switch (board[to]) {
         case 1:
         case 2:
         case 13:
         break;
         default:
            nonPawnPieceCount--;
            break;
         }

                 if (board[from] == 1) {

                     if (promotion != 0) {
                       // The generic step above hashed a pawn onto to, so that key is swapped for
                       // the promoted piece's key. The promotion code is written straight onto the
                       // board.
                       hashKey ^= zobristPieces[board[from]][to];
                       hashKey ^= zobristPieces[promotion][to];

                       board[to] = (byte) promotion;
                       board[from] = 13;

                       moveCounts[to]++;
                       moveCounts[from]++;

                       sideToMove ^= 1;
                       return move;
                     }

                     if (enPassant != 0) {
                      // remove the black pawn captured en passant
                      hashKey ^= zobristPieces[2][to - 12];

                      board[to] = 1;
                      board[from] = 13;
                      board[to - 12] = 13;

                      moveCounts[to]++;
                      moveCounts[from]++;
                      moveCounts[to - 12]++;

                      sideToMove ^= 1;
                      // capturedIndex is replaced by the slot of the pawn behind the target,
                      // because the generic step above only saw the empty target square.
                      move.capturedIndex = (byte) pieceIndex[to - 12];
                      pieceSquares[pieceIndex[to - 12]] = 0;
                      pieceIndex[to - 12] = 0;
                      return move;
                   }

                   // A double push leaves the skipped square as the en passant square and hashes
                   // it in, whether or not a black pawn can take. Example: 38 to 62 sets 50.
                   if (to == from + 24) {
                       enPassantSquare = from + 12;
                       hashKey ^= zobristEnPassant[enPassantSquare];
                   }
               board[to] = 1;
               board[from] = 13;
               moveCounts[to]++;
               moveCounts[from]++;
               sideToMove ^= 1;
               return move;
         }

         if (board[from] == 2) {

             if (promotion != 0) {
                    hashKey ^= zobristPieces[board[from]][to];
                    hashKey ^= zobristPieces[promotion][to];

                    board[to] = (byte) promotion;
                    board[from] = 13;

                    moveCounts[to]++;
                    moveCounts[from]++;

                    sideToMove ^= 1;
                    return move;
                 }

                 if (enPassant != 0) {
                      // remove the white pawn captured en passant
                      hashKey ^= zobristPieces[1][to + 12];

                      board[to] = 2;
                      board[from] = 13;
                      board[to + 12] = 13;

                      moveCounts[to]++;
                      moveCounts[from]++;
                      moveCounts[to + 12]++;

                      sideToMove ^= 1;
                      move.capturedIndex = (byte) pieceIndex[to + 12];
                      pieceSquares[pieceIndex[to + 12]] = 0;
                      pieceIndex[to + 12] = 0;
                      return move;
                 }

                 // Example: 98 to 74 sets 86.
                 if (to == from - 24) {
                       enPassantSquare = from - 12;
                       hashKey ^= zobristEnPassant[enPassantSquare];
                 }
               board[to] = 2;
               board[from] = 13;
               moveCounts[to]++;
               moveCounts[from]++;
               sideToMove ^= 1;
               return move;
         }

          if (board[from] != 5 && board[from] != 6) {
                 board[to] = board[from];
                 board[from] = 13;

                 if (moveCounts[30] == 0 && board[from] == 7) {
                        hashKey ^= zobristWhiteKingside[moveCounts[33] == 0 ? 1 : 0];
                        hashKey ^= zobristWhiteQueenside[moveCounts[26] == 0 ? 1 : 0];
                        moveCounts[to]++;
                        moveCounts[from]++;
                        hashKey ^= zobristWhiteKingside[moveCounts[33] == 0 ? 1 : 0];
                        hashKey ^= zobristWhiteQueenside[moveCounts[26] == 0 ? 1 : 0];
                 }
                 else if (moveCounts[114] == 0 && board[from] == 8) {
                        hashKey ^= zobristBlackKingside[moveCounts[117] == 0 ? 1 : 0];
                        hashKey ^= zobristBlackQueenside[moveCounts[110] == 0 ? 1 : 0];
                        moveCounts[to]++;
                        moveCounts[from]++;
                        hashKey ^= zobristBlackKingside[moveCounts[117] == 0 ? 1 : 0];
                        hashKey ^= zobristBlackQueenside[moveCounts[110] == 0 ? 1 : 0];
                 }
                 else {
                      moveCounts[to]++;
                      moveCounts[from]++;
                 }

                 sideToMove ^= 1;
                 return move;
         }

                       if (board[from] == 5) {
                          // white king moves: castling rights are lost
                          if (moveCounts[30] == 0) {
                                     hashKey ^= zobristWhiteKingside[moveCounts[33] == 0 ? 1 : 0];
                                     hashKey ^= zobristWhiteQueenside[moveCounts[26] == 0 ? 1 : 0];

                                     hashKey ^= zobristWhiteKingside[0];
                                     hashKey ^= zobristWhiteQueenside[0];
                          }
                              whiteKingSquare = to;
                              board[to] = 5;
                              board[from] = 13;

                              moveCounts[to]++;
                              moveCounts[from]++;

                              sideToMove ^= 1;

                                  // The king was already hashed and placed by the generic steps;
                                  // only the rook moves here. Example: kingside castling takes the
                                  // king from 30 to 32 and the rook from 33 to 31.
                                  if (castling == 1) {
                                          // rook h1 -> f1
                                          hashKey ^= zobristPieces[7][33];
                                          hashKey ^= zobristPieces[7][31];
                                          board[33] = 13;
                                          board[31] = 7;

                                          moveCounts[33]++;
                                          moveCounts[31]++;
                                          // Records which castling white played: 1 kingside, 2
                                          // queenside.
                                          whiteCastling = 1;
                                          pieceSquares[pieceIndex[33]] = 31;
                                          pieceIndex[31] = pieceIndex[33];
                                          pieceIndex[33] = 0;
                                          return move;
                                  }

                                  if (castling == 2) {
                                          // rook a1 -> d1
                                          hashKey ^= zobristPieces[7][26];
                                          hashKey ^= zobristPieces[7][29];
                                          board[26] = 13;
                                          board[29] = 7;

                                          moveCounts[26]++;
                                          moveCounts[29]++;
                                          whiteCastling = 2;
                                          pieceSquares[pieceIndex[26]] = 29;
                                          pieceIndex[29] = pieceIndex[26];
                                          pieceIndex[26] = 0;
                                          return move;
                                  }
                             // A plain king move with no rook to shift.
                             return move;
                       }

                          // black king moves: castling rights are lost
                          if (moveCounts[114] == 0) {
                                     hashKey ^= zobristBlackKingside[moveCounts[117] == 0 ? 1 : 0];
                                     hashKey ^= zobristBlackQueenside[moveCounts[110] == 0 ? 1 : 0];

                                     hashKey ^= zobristBlackKingside[0];
                                     hashKey ^= zobristBlackQueenside[0];
                          }
                              // Only black king moves reach this point; white king moves and all
                              // other pieces returned above.
                              blackKingSquare = to;
                              board[to] = 6;
                              board[from] = 13;

                              moveCounts[to]++;
                              moveCounts[from]++;

                              sideToMove ^= 1;

                            if (castling == 3) {
                                    // rook h8 -> f8
                                    hashKey ^= zobristPieces[8][117];
                                    hashKey ^= zobristPieces[8][115];
                                    board[117] = 13;
                                    board[115] = 8;

                                    moveCounts[117]++;
                                    moveCounts[115]++;
                                    // Records which castling black played: 3 kingside, 4
                                    // queenside.
                                    blackCastling = 3;
                                    pieceSquares[pieceIndex[117]] = 115;
                                    pieceIndex[115] = pieceIndex[117];
                                    pieceIndex[117] = 0;
                                    return move;
                            }

                            if (castling == 4) {
                                    // rook a8 -> d8
                                    hashKey ^= zobristPieces[8][110];
                                    hashKey ^= zobristPieces[8][113];
                                    board[110] = 13;
                                    board[113] = 8;

                                    moveCounts[110]++;
                                    moveCounts[113]++;
                                    blackCastling = 4;
                                    pieceSquares[pieceIndex[110]] = 113;
                                    pieceIndex[113] = pieceIndex[110];
                                    pieceIndex[110] = 0;
                                    return move;
                            }
                            return move;
        }

    /**
     * Used for king steps. Castling moves are recorded with captured 13 and their castling code.
     * An off-board target adds nothing, and in captures-only mode a move to an empty square adds
     * nothing. Entries of ChessHelper.moves are overwritten in place at base+count.
     */
    public static int addMove(int base, int count, int from, int to, int castling) {
        if (board[to] == 0)
            return count;
        if (board[to] == 13)
                 if (capturesOnly)
                    return count;
        if (castling != 0) {
                 ChessHelper.moves[base + count].from = (byte) from;
                 ChessHelper.moves[base + count].to = (byte) to;
                 ChessHelper.moves[base + count].captured = 13;
                 ChessHelper.moves[base + count].castling = (byte) castling;
                 ChessHelper.moves[base + count].promotion = 0;
                 ChessHelper.moves[base + count].enPassant = 0;
                 count++;
                 return count;
        }

                 if (board[to] == 13) {
                     ChessHelper.moves[base + count].from = (byte) from;
                     ChessHelper.moves[base + count].to = (byte) to;
                     ChessHelper.moves[base + count].captured = 13;
                     ChessHelper.moves[base + count].castling = 0;
                     ChessHelper.moves[base + count].promotion = 0;
                     ChessHelper.moves[base + count].enPassant = 0;
                     count++;
                     return count;
                 }

                 // Empty was handled above, so parity now separates friend from foe: odd is white,
                 // even is black. A target of the mover's own colour adds nothing.
                 if (board[to] % 2 != board[from] % 2) {
                     ChessHelper.moves[base + count].from = (byte) from;
                     ChessHelper.moves[base + count].to = (byte) to;
                     ChessHelper.moves[base + count].captured = board[to];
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
        if (board[to] == 0)
            return count;
        if (board[to] == 13)
                 if (capturesOnly)
                    return count;

                 if (board[to] == 13) {
                     ChessHelper.moves[base + count].from = (byte) from;
                     ChessHelper.moves[base + count].to = (byte) to;
                     ChessHelper.moves[base + count].captured = 13;
                     ChessHelper.moves[base + count].castling = 0;
                     ChessHelper.moves[base + count].promotion = 0;
                     ChessHelper.moves[base + count].enPassant = 0;
                     count++;
                     return count;
                 }

                 if (board[to] % 2 != board[from] % 2) {
                     ChessHelper.moves[base + count].from = (byte) from;
                     ChessHelper.moves[base + count].to = (byte) to;
                     ChessHelper.moves[base + count].captured = board[to];
                     ChessHelper.moves[base + count].castling = 0;
                     ChessHelper.moves[base + count].promotion = 0;
                     ChessHelper.moves[base + count].enPassant = 0;
                     count++;
                     return count;
                 }
        return count;
    }
}
