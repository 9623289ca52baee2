import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener,
    PlayerListener {
  public static String message;
  public static Random random = new Random();
  public static ImageFont[] fonts;
  public static ImageFont headerFont;
  public static ImageFont textFont;
  public static ImageFont menuFont;
  public static ImageFont titleFont;
  public static int[] hintFontRect = new int[]{
      0x333300, 0x663300, 0xCC6600, 0xFF6633,
      0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
  public static ImageFont markerSprites;
  private static Command ok = new Command("", Command.SCREEN, 1);
  public static boolean keypressed = false;
  public static boolean pause = false;
  public static boolean solved = false;
  public static boolean readed = false;
  public static boolean lost = false;
  public static boolean moved = false;
  public static int passed = 0;
  public static boolean tut = false;
  public static boolean special = false;
  public static long startT = 100L;
  public static boolean editing = false;
  public static int matchIndex = -1;
  public static boolean help = false;
  public static ChessHelper undoneMove = null;
  public static int stage = 0;
  public static int questionState = 0;
  public static boolean redraw = true;
  public static int page = 0;
  /**
   * 144 = 12 x 12, the bordered board indexed as in handleAction.
   */
  public static byte[] chessboard = new byte[144];
  public static int[] AITranspositionState = new int[200];
  public static int[][] AICheckDepth = new int[15][15];
  public static int searchFlag;
  public static int tick;
  public static int tickCount;
  public static int[] scores;
  public static ChessHelper previousMove;
  public static int searchDepth;
  public static byte[] boardBackup;
  public static String lastMoveText;
  public static String messageText;
  public static boolean finished;
  public static boolean pendingNotice;
  public static boolean challengeMode;
  public static long score;
  public static long record;
  public static int undoCount;
  public static String resultText;
  public static int[] history;
  public static int historyPos;
  public static int historyLength;
  public static String moveText;
  public static ChessHelper currentMove;
  public static boolean busy;
  public static int cursor;
  public static int selectedSquare;
  public static boolean skipRequested;
  public static long turnStart;
  public static boolean searching;
  public static long clockTime;
  public static int searchProgress;
  public static byte playerSide;
  public static byte sideToMove;
  public static ImageFont[] sprites;
  public static long messageTime;
  public static long frameTime;
  public static long roundTime;
  public static Graphics boardGraphics;
  public static String[] strings;
  public static InputStream[] streams;
  public static boolean gameOver;
  public static int savedChoice;
  public static int resultStep;
  public static boolean showResult;
  public static boolean keyHeld;
  public static boolean leftHeld;
  public static boolean rightHeld;
  public static boolean fireHeld;
  public static long keyPressTime;
  public static int selected;
  public static int hoverSquare;
  public static int confirmIndex;
  public static byte[] keyCharCount;
  public static char[][] keySwitches;
  public static char[] buffer;
  public static String debug;
  public static int inputTail;
  public static long lastTapTime;
  public static int lastTapRaw;
  public static int tapCounter;
  public static int inputState;
  public static int lastItem;
  public static int counter;
  public static int listTop;
  public static int listOffset;
  public static int choice;
  public static int promotionChoice;
  public static int boardMarkCount;
  public static byte[] boardMarks;
  public static int boardMarkFirst;
  public static int boardMarkSecond;
  public static int boardMarkThird;
  public static int moveMarkCount;
  public static byte[] moveMarks;
  public static int moveMarkFirst;
  public static int moveMarkSecond;
  public static int moveMarkThird;
  private static int slotCount;
  private static byte[][] slotNames;
  private static int[] slotIds;
  public static byte flipped;
  public static byte viewMode;
  public static int moveNumber;
  private static byte menuReturn;
  public static int round;
  public static int roundResult;
  public static int roundScore;
  public static int infoPage;
  public static int infoPageCount;

  // Dispatches an input action according to the current stage.
  private void handleAction(int action) {
    switch(stage) {
      case 2:
        switch(action) {
          case 1:
          case 32768:
            if(!tut && !moved && !lost && sideToMove == playerSide) {
              if(selected == -1) {
                // 12x12 board with a two-square border, rank 8 at the top
                byte piece = chessboard[120 - ((cursor >> 3) + 1) * 12 + 2 + cursor % 8];
                // Values 0 and 13 are never selectable. The low bit of the piece must differ from
                // playerSide.
                if(piece != 0 && piece != 13 && (piece & 1) != playerSide) {
                  selectedSquare = 120 - ((cursor >> 3) + 1) * 12 + 2 + cursor % 8;
                  findPieceMoves();
                  selected = cursor;
                  // Cursor index to square text: the file letter is 'a' + cursor % 8 and the rank
                  // digit is '8' - cursor / 8. So cursor 0 is "a8" and cursor 63 is "h1".
                  moveText += (char) (97 + cursor % 8);
                  moveText += (char) (56 - cursor / 8);
                  playSound(0);
                  stage = 6;
                }
              } else {
                moveText += (char) (97 + cursor % 8);
                moveText += (char) (56 - cursor / 8);
                // Choosing the already selected square again cancels the selection.
                if(cursor == selected) {
                  hoverSquare = -1;
                  selected = -1;
                  moveText = "";
                  stage = 6;
                } else {
                  if(challengeMode) {
                    searchFlag = 1;
                  }
                  if(parseMove(moveText).flags != 0) {
                    currentMove = parseMove(moveText);
                    // Only these eight piece values lead to the promotion choice in stage 9. Any
                    // other accepted move is made at once.
                    if(currentMove.piece != 4 && currentMove.piece != 8 && currentMove.piece != 10
                        && currentMove.piece != 12 && currentMove.piece != 3
                        && currentMove.piece != 7 && currentMove.piece != 9 && currentMove.piece != 11) {
                      makeMove();
                      break;
                    }
                    promotionChoice = 0;
                    stage = 9;
                    return;
                  }
                  if(isPossibleMove(moveText)) {
                    currentMove = parseMove(moveText);
                    if(!isRejected(currentMove, previousMove)) {
                      makeMove();
                    } else {
                      messageText = getString(86);
                      playSound(2);
                      stage = 11;
                      questionState = 6;
                      messageTime = System.currentTimeMillis();
                      // After a rejected move the cursor returns to the origin square.
                      cursor = selected;
                      hoverSquare = -1;
                      selected = -1;
                      moveText = "";
                    }
                  } else {
                    selected = -1;
                    hoverSquare = -1;
                    moveText = "";
                    stage = 6;
                  }
                }
              }
            }
            break;
          case 2:
            if(sideToMove != playerSide) {
              break;
            }
            // The row step is mirrored when the board is flipped. Rows and columns are clamped to
            // 0..7, so the cursor never leaves the 64 squares.
            if(flipped == 0) {
              cursor = cursor >= 8 ? cursor - 8 : cursor;
              break;
            }
            cursor = cursor < 56 ? cursor + 8 : cursor;
            break;
          case 4:
            if(sideToMove != playerSide) {
              break;
            }
            if(flipped == 0) {
              cursor = cursor < 56 ? cursor + 8 : cursor;
              break;
            }
            cursor = cursor >= 8 ? cursor - 8 : cursor;
            break;
          case 8:
            if(sideToMove != playerSide) {
              break;
            }
            if(flipped == 0) {
              cursor = cursor % 8 > 0 ? cursor - 1 : cursor;
              break;
            }
            cursor = cursor % 8 < 7 ? cursor + 1 : cursor;
            break;
          case 16:
            if(sideToMove != playerSide) {
              break;
            }
            if(flipped == 0) {
              cursor = cursor % 8 < 7 ? cursor + 1 : cursor;
              break;
            }
            cursor = cursor % 8 > 0 ? cursor - 1 : cursor;
            break;
          case 64:
            // Undo and navigation are blocked only when pause and lost are both set.
            if(!challengeMode && !searching && (!pause || !lost)) {
              clearSelection();
              undoMove();
            }
            break;
          case 128:
            if(!challengeMode && !searching && (!pause || !lost)) {
              clearSelection();
              rewindMoves();
            }
            break;
          case 256:
            if(!challengeMode && !searching && (!pause || !lost)) {
              clearSelection();
              // Taken before redoMove, because redoMove changes historyPos.
              boolean atLastMove = historyPos == historyLength - 1;
              redoMove();
              if((atLastMove || historyPos < historyLength) && tut) {
                advanceTutorial();
              }
            }
            break;
          case 512:
            if(!challengeMode && !searching && (!pause || !lost)) {
              clearSelection();
              forwardMoves();
            }
            break;
          case 1024:
            if(!tut && !challengeMode && !moved && !busy && sideToMove == playerSide && !gameOver) {
              showHint();
              return;
            }
            break;
          case 2048:
            // The computer may move only when the game is at the end of its history, with no
            // undone moves pending.
            if(tut || busy || sideToMove != playerSide || gameOver || historyLength != historyPos) {
              break;
            }
            clearSelection();
            letComputerMove();
            stage = 6;
            return;
          case 4096:
            // Interrupting is allowed only while the other side is to move and not searching.
            if(tut || moved || busy || sideToMove == playerSide || gameOver
                || historyLength != historyPos || searching) {
              break;
            }
            interruptSearch();
            return;
          case 4194304:
            if(!searching) {
              prepareMenu();
              openMenu(0);
            }
            break;
          case 8388608:
            if(tut) {
              if(advanceTutorial()) {
                stage = 52;
              }
              break;
            }
            if(challengeMode) {
              endRound();
              messageTime = System.currentTimeMillis();
              messageText = "" + resultText;
              showResult = true;
              stage = 25;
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
        stage = 6;
        break;
      case 9:
        // choosing the piece for a pawn promotion
        if((action & 0x28001) != 0) {
          // Choices 0..3 append q, r, b or n to the move text. Both directions wrap around.
          switch(promotionChoice) {
            case 0:
              moveText += 'q';
              break;
            case 1:
              moveText += 'r';
              break;
            case 2:
              moveText += 'b';
              break;
            case 3:
              moveText += 'n';
              break;
            default:
              break;
          }
          currentMove = parseMove(moveText);
          if(currentMove.flags != 0) {
            makeMove();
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
          stage = 2;
          prepareMenu();
          openMenu(5);
          menuReturn = 4;
          return;
        }
        break;
      case 15:
        if((action & 0x28001) != 0) {
          if(choice == confirmIndex) {
            clearSelection();
            if(!special) {
              saveGame(slotIds[listTop + listOffset]);
            } else {
              stage = 72;
            }
            redraw = true;
          }
          break;
        }
        if((action & 0x400000) != 0) {
          confirmIndex = 1;
          stage = 2;
          prepareMenu();
          if(special) {
            restoreScreen(3);
          }
          openMenu(0);
          if(special) {
            menuReturn = 3;
          } else {
            menuReturn = 5;
          }
          special = false;
          if(!challengeMode && !tut) {
            resumeClock();
          }
          break;
        }
        if((action & 0x86002) != 0) {
          scrollUp(3);
          break;
        }
        if((action & 0x140004) != 0) {
          scrollDown(3);
        }
        break;
      case 18:
        if((action & 0x28001) != 0 && !editing && choice == 1) {
          editing = true;
          break;
        }
        // && binds tighter than ||. Choice 1 needs a non-empty name (at least 3 characters in
        // challenge mode), while choices above 1 pass regardless.
        if((action & 0x8001) != 0 && (debug.length() > (challengeMode ? 2 : 0) && choice == 1 || choice > 1)) {
          if(choice == 2) {
            stage = 20;
            return;
          }
          editing = false;
          for(int slot = 0; slot < slotCount; slot++) {
            // Names are compared ignoring case. A clash goes to stage 20 with matchIndex pointing
            // at the existing slot.
            if(bytesToString(slotNames[slot]).toLowerCase().compareTo(debug.toLowerCase()) == 0) {
              matchIndex = slot;
              break;
            }
          }
          if(matchIndex != -1) {
            stage = 20;
            return;
          }
          storeGame(true, 0, debug);
        } else if((action & 0x400000) != 0 && (inputTail == 0 || choice != 1 || !editing)) {
          editing = false;
          stage = 2;
          prepareMenu();
          openMenu(0);
          menuReturn = 4;
        } else if(slotCount > 0 && (action & 0x86002) != 0) {
          scrollUp(3);
        } else if(slotCount > 0 && (action & 0x140004) != 0) {
          scrollDown(3);
        }
        // With 10 or more slots only choice 2 is possible. With none, only choice 1 is. These run
        // after the input, so they override it.
        if(slotCount >= 10) {
          choice = 2;
        }
        if(slotCount <= 0) {
          choice = 1;
        }
        break;
      case 19:
        if((action & 0x86002) == 0 && (action & 0x140004) == 0) {
          if((action & 0x8001) != 0) {
            if(choice == 0) {
              if(matchIndex == -1) {
                // Choice 0 overwrites a slot: the one found by name if matchIndex is set,
                // otherwise the highlighted list entry.
                storeGame(false, slotIds[listTop + listOffset], bytesToString(slotNames[listTop + listOffset]));
              } else {
                storeGame(false, slotIds[matchIndex], bytesToString(slotNames[matchIndex]));
              }
              choice = savedChoice;
            } else {
              choice = savedChoice;
              stage = 18;
            }
            matchIndex = -1;
          }
          break;
        }
        // + binds tighter than &, so this toggles choice between 0 and 1.
        choice = choice + 1 & 1;
        break;
      case 22:
        if((action & 0x28001) != 0) {
          stage = 24;
          break;
        }
        if((action & 0x400000) != 0) {
          confirmIndex = 1;
          stage = 2;
          prepareMenu();
          openMenu(0);
          menuReturn = 6;
          break;
        }
        if((action & 0x86002) != 0) {
          scrollUp(3);
          break;
        }
        if((action & 0x140004) != 0) {
          scrollDown(3);
        }
        break;
      case 23:
        if((action & 0x86002) == 0 && (action & 0x140004) == 0) {
          if((action & 0x28001) != 0) {
            if(choice == 0) {
              loadGame(slotIds[listTop + listOffset]);
              stage = 14;
              redraw = true;
              choice = 1;
              break;
            }
            choice = 1;
            stage = 22;
          }
          break;
        }
        choice = choice + 1 & 1;
        break;
      case 25:
        if(resultStep < 2) {
          break;
        }
        if((action & 0x28001) != 0) {
          stage = 6;
          break;
        }
        if((action & 0x800000) != 0) {
          stage = 6;
        }
        break;
      case 26:
      case 32:
        if((action & 0x28001) != 0) {
          // Round 10 is the last. Confirming it moves round to 11, ends the series and shows stage
          // 29 only for a new record.
          if(round == 10) {
            round++;
            finished = true;
            if(score > record) {
              stage = 29;
              break;
            }
            stage = 30;
            break;
          }
          endRound();
          round++;
          roundResult = -1;
          roundScore = 0;
          roundTime = 0L;
          showResult = false;
          stage = 75;
        }
        break;
      case 27:
        if((action & 0x28001) != 0) {
          // Takes back the last recorded move. historyPos and historyLength both drop by one, so
          // no redo stays available.
          historyPos--;
          undoneMove = decodeMove(history[historyPos]);
          unmakeMove(undoneMove);
          historyLength--;
          updateBoard(false);
          undoneMove = null;
          hoverSquare = -1;
          selected = -1;
          moveText = "";
          // Choice 0 just counts the undo. Otherwise the turn clock is reset and the move from
          // lastMoveText is set up again for stage 28.
          if(choice == 0) {
            undoCount++;
            updateStatus();
            stage = 6;
            break;
          }
          clockTime = turnStart;
          searchProgress = 0;
          searchFlag = 1;
          currentMove = parseMove(lastMoveText);
          stage = 28;
          break;
        }
        if((action & 0x86002) == 0 && (action & 0x140004) == 0) {
          break;
        }
        choice = 1 - choice;
        break;
      case 29:
        if((action & 0x28001) != 0) {
          record = score;
          ChessHelper.saveRecord(true);
          hoverSquare = -1;
          selected = -1;
          stage = 6;
          prepareMenu();
          openMenu(0);
        }
        break;
      case 30:
        if((action & 0x28001) != 0) {
          hoverSquare = -1;
          selected = -1;
          stage = 6;
          prepareMenu();
          openMenu(0);
        }
        break;
      case 31:
        {
          boolean leave = false;
          if((action & 0x8000) != 0) {
            // Pages 0..3. Paging forward past the last page, or back from the first, leaves to
            // menu 5.
            if(page < 3) {
              page++;
            } else {
              leave = true;
            }
          }
          if((action & 0x400000) != 0) {
            if(page > 0) {
              page--;
            } else {
              leave = true;
            }
          }
          if(leave) {
            stage = 2;
            prepareMenu();
            openMenu(5);
            menuReturn = 6;
            return;
          }
          break;
        }
      case 40:
        {
          boolean leave = false;
          if((action & 0x8000) != 0) {
            // Pages 0..2 here, with menuReturn 5 instead of 6.
            if(page < 2) {
              page++;
            } else {
              leave = true;
            }
          }
          if((action & 0x400000) != 0) {
            if(page > 0) {
              page--;
            } else {
              leave = true;
            }
          }
          if(leave) {
            stage = 2;
            prepareMenu();
            openMenu(5);
            menuReturn = 5;
            return;
          }
          break;
        }
      case 42:
        // Any of the menu key, action 32768 or action 1 requests a skip.
        if((action & 0x408001) != 0) {
          skipRequested = true;
        }
        break;
      case 50:
        if((action & 0x8000) != 0) {
          stage = 51;
          infoPage = 0;
          break;
        }
        if((action & 0x400000) != 0) {
          messageText = getString(124);
          stage = 55;
          questionState = 6;
          messageTime = System.currentTimeMillis();
          pendingNotice = false;
          busy = false;
        }
        break;
      case 52:
        if((action & 0x800000) != 0) {
          stage = 6;
          break;
        }
        // falls through to the page handling of stage 51
      case 51:
        // Reaching infoPageCount closes the pages. A pending notice is shown once and then
        // cleared.
        if((action & 0x8100) != 0) {
          infoPage++;
          if(infoPage == infoPageCount) {
            if(pendingNotice) {
              messageText = getString(124);
              stage = 55;
              questionState = 6;
              messageTime = System.currentTimeMillis();
              pendingNotice = false;
            } else {
              stage = 6;
            }
          }
          busy = false;
        } else if((action & 0x400040) != 0) {
          infoPage--;
          // Stepping back before page 0 returns stage 51 to 50. Stage 52 also takes back the last
          // move before returning.
          if(infoPage < 0) {
            if(stage == 51) {
              stage = 50;
            } else {
              if(stage == 52) {
                undoMove();
              }
              stage = 6;
            }
          }
        }
        break;
      case 56:
        stage = 25;
        break;
      default:
        break;
    }
  }

  public void keyRepeated(int key) {
    keyPressed(key);
  }

  public void keyReleased(int key) {
    keyHeld = false;
    leftHeld = false;
    rightHeld = false;
    fireHeld = false;
    // -1 marks that no key is held.
    keyPressTime = -1L;
  }

  // Multi-tap text entry: repeated presses of one key within the timeout cycle through its characters.
  private void findAndCopy(int key) {
    // Multi-tap entry holds at most 12 characters. Once the buffer is full, only a repeat tap of
    // the same key within its timeout is accepted, so the last character can still be cycled.
    // Index 10 is used for KEY_STAR; KEY_NUM0..KEY_NUM9 map to 0..9.
    if(inputTail < 12 && (key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_STAR)
        || inputTail == 12 && lastTapRaw == key && System.currentTimeMillis() - lastTapTime <
            keyCharCount[lastTapRaw == KEY_STAR ? 10 : lastTapRaw - KEY_NUM0] * 500) {
      if(lastTapRaw == key && System.currentTimeMillis() - lastTapTime <
          keyCharCount[lastTapRaw == KEY_STAR ? 10 : lastTapRaw - KEY_NUM0] * 500) {
        tapCounter++;
        // tapCounter can reach keyCharCount before wrapping, so each keySwitches row needs
        // keyCharCount + 1 entries. On wrap, the step back here and the reset to 0 together
        // overwrite the last character with the key's first one.
        if(tapCounter > keyCharCount[lastTapRaw == KEY_STAR ? 10 : lastTapRaw - KEY_NUM0]) {
          tapCounter = 0;
          lastTapTime = System.currentTimeMillis();
          inputTail--;
        }
      } else {
        lastTapTime = System.currentTimeMillis();
        tapCounter = 0;
      }
      lastTapRaw = key;
      // A repeat tap steps back one slot so the new character replaces the previous one instead of
      // being appended.
      if(tapCounter > 0) {
        inputTail--;
      }
      buffer[inputTail] =
          keySwitches[lastTapRaw == KEY_STAR ? 10 : lastTapRaw - KEY_NUM0][tapCounter];
      inputTail++;
    }
    // Key 2111 deletes one character. On an empty buffer it leaves editing instead.
    if(key == 2111) {
      if(inputTail > 0) {
        inputTail--;
      } else {
        editing = false;
      }
    }
    debug = "";
    for(int i = 0; i < inputTail; i++) {
      debug += buffer[i];
    }
    // measureText leaves its result in the static ImageFont.textWidth, which must be read before
    // anything else is measured.
    headerFont.measureText(debug);
    inputState = ImageFont.textWidth;
  }

  public static int flush() {
    headerFont.measureText(debug);
    return ImageFont.textWidth;
  }

  public void onIdle() {
  }

  private void drawFigures(byte[] buf, int count, int firstKind, int secondKind,
      int thirdKind) {
    if(viewMode != 1 && !challengeMode) {
      for(int i = 0; i < count; i++) {
        // buf holds count pairs of (square, kind). The row is inverted so higher ranks draw nearer
        // the top, and flipping mirrors both axes.
        int column = fileOf(buf[i * 2]) - 1;
        int row = 7 - (rankOf((int) buf[i * 2]) - 1);
        if(flipped == 1) {
          column = 7 - column;
          row = 7 - row;
        }
        byte kind = buf[i * 2 + 1];
        if(kind == firstKind) {
          // Squares are 14 px apart from an 8 px margin, and the marker sits 7 px into the square.
          // For example, column 0, row 0 draws at (8, 15). Kinds other than the three given use
          // frame 3.
          markerSprites.drawFrame(boardGraphics, 0, column * 14 + 8, row * 14 + 8 + 14 - 7, 0);
        } else if(kind == secondKind) {
          markerSprites.drawFrame(boardGraphics, 1, column * 14 + 8, row * 14 + 8 + 14 - 7, 0);
        } else if(kind == thirdKind) {
          markerSprites.drawFrame(boardGraphics, 2, column * 14 + 8, row * 14 + 8 + 14 - 7, 0);
        } else {
          markerSprites.drawFrame(boardGraphics, 3, column * 14 + 8, row * 14 + 8 + 14 - 7, 0);
        }
      }
    }
  }

  public void drawBoard() {
    // lastItem and counter remember the squares painted last time so they can be restored before
    // the new cursor and selection are painted.
    if(lastItem != cursor) {
      if(lastItem != -1) {
        paintSquare(lastItem, 0, 0);
      }
      lastItem = cursor;
    }
    if(counter != selected) {
      if(counter != -1) {
        paintSquare(counter, 0, 0);
      }
      counter = selected;
    }
    if(historyPos > 0) {
      ChessHelper.drawMoveMarkers(history[historyPos - 1], 0xFFFF0000);
    }
    // In the tutorial only the last-move markers are drawn.
    if(tut) {
      return;
    }
    int color = 0;
    if((selected != -1) && (cursor != selected)) {
      // The cursor is painted with selected + 1 while a different square is selected, and with 0
      // otherwise.
      color = selected + 1;
      paintSquare(selected, -1, 2);
    } else {
      paintSquare(selected, 0, selected != -1 ? 2 : 0);
    }
    paintSquare(cursor, color, 1);
    // Board markers are shown while nothing is selected, and the selected piece's move markers
    // otherwise.
    if(selected == -1) {
      drawFigures(boardMarks, boardMarkCount, boardMarkFirst, boardMarkSecond, boardMarkThird);
    } else {
      drawFigures(moveMarks, moveMarkCount, moveMarkFirst, moveMarkSecond, moveMarkThird);
    }
  }

  public static void setStartCursor(byte side) {
    if(side == 0) {
      // Side 0 starts on cursor 52 ("e2") and the other side on 12 ("e7"). lastItem is set equal
      // so no stale square is repainted.
      lastItem = 52;
      cursor = 52;
    } else {
      lastItem = 12;
      cursor = 12;
    }
  }
}
