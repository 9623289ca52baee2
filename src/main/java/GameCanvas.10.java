import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
  public static String message;
  public static Random random = new Random();
  public static ImageFont[] pieces;
  public static ImageFont titleFont;
  public static ImageFont cursor;
  public static ImageFont cursorSprite;
  public static ImageFont bannerSprite;
  public static Image backBuffer = Image.createImage(128, 128);

  public static boolean active2 = true;

  public static boolean insertingCard = false;

  public static byte phase = 0;

  public static boolean paused = false;

  public static boolean busy3 = false;
  public static boolean running = true;
  public static boolean gameOver2 = false;
  public static boolean demoMode = false;

  public static int screenState = 0;
  public static int countdown = 0;
  public static int[] pieceCounts = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
  public static byte[] boardCells = new byte[144];

  public static int bookSize = 0;
  public static int[] moveHistory2 = new int[200];
  public static int cursorY = 0;
  public static byte[] keys = new byte[40];
  public static long[] betaScores = new long[15];
  public static ChessHelper[] bestLines = new ChessHelper[15];

  public static int iterDepth;
  public static int rootIndex;

  public static int moveIndex2;
  public static int sideToMove;

  public static int bonusCount;
  public static int blackKingMoved;
  public static int difficulty;

  public static int extensions;

  public static int pendingCount;

  public static int frameIndex;

  public static int alpha;
  public static int beta;

  public static int blackKingSquare;

  public static int maxCombo;

  public static int[] pieceSquares;

  public static int[] cycleTable;

  public static ChessHelper currentState;
  public static ChessHelper chosenMove;

  public static int[] blackScores;
  public static int[] indexTable;
  public static byte[] saveBuffer;

  public static String blankLabel;
  public static String messageText;
  public static boolean shortFormat;
  public static long bestTime;
  public static long elapsedTime;
  public static int[] moveStack;
  public static int[] evalHistory;
  public static int moveCount;
  public static int entryCount;
  public static int savedEntryCount;
  public static int animationStep;

  public static boolean deepLine;
  public static int cursorPos;
  public static int selectedSquare;

  public static long elapsedBase;
  public static long elapsedPrev;
  public static byte lastSide;

  public static int animFrame;

  public static boolean autoMode;
  public static byte gameMode;
  public static byte sideToMove2;

  public static byte turnColor;

  public static long lastTickTime;
  public static long elapsedTime2;

  public static Graphics graphics;
  public static Calendar calendar;

  public static boolean dealing;

  public static byte[] boardBytes;

  public static byte[][] moveSequences;

  public static int sequenceCount;
  public static boolean[] sequenceActive;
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
  public static int nextDistinct;
  public static byte[] nextCounts;
  public static int maxNext;
  public static int secondNext;
  public static int selectedHeight;

  private static boolean saveFailed;

  /**
   * Returns false only when pendingCount is 0. Any other value returns true, and values outside
   * 1..7 leave messageText unchanged.
   */
  public static boolean updateMenuMessage() {
    if (pendingCount == 0) {
      return false;
    }
    switch (pendingCount) {
      case 1:
        messageText = getString(105);
      break;
      case 2:
        messageText = getString(108);
        // The track choice for cases 2 and 3 depends on the side and game mode; no sound plays
        // while dealing.
        if (!dealing) {
          if (sideToMove2 != 0 || gameMode == 1) {
            playTrack(5);
          } else {
            playTrack(6);
          }
        }
      break;
      case 3:
        messageText = getString(109);
        if (!dealing) {
          if (sideToMove2 != 1 || gameMode == 1) {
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
   * Only the first cursorY entries of keys are searched.
   */
  public static boolean isKeyUsed(int key) {
    for (int index = 0; index < cursorY; index++) {
      if (keys[index] == key) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each entry packs first in the low byte and second in bits 8..15. For example, 0x0C05 gives
   * first 5 and second 12. Only the first bookSize entries count.
   */
  public static boolean hasPair(int first, int second) {
    for (int index = 0; index < bookSize; index++) {
      if (first == (moveHistory2[index] & 0xff) &&
          second == (moveHistory2[index] >> 8 & 0xff)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Picks uniformly among legal moves, keeping at most 100 candidates. moveIndex2, sideToMove and
   * rootIndex are saved because generation and search change them, and they are restored after
   * leaveLevel.
   */
  public static void chooseNextMove() {
    int scratch1 = 0;
    int scratch2 = 0;
    byte[] candidates = new byte[100];
    Random generator = new Random();

    chosenMove = currentState;
    int savedMoveIndex = moveIndex2;
    int savedSide = sideToMove;
    int savedRoot = rootIndex;

    ChessHelper.enterLevel();
    int count = generateMoves(ChessHelper.getOffset(), 0);

    ChessHelper.addMoves(count);
    int candidateCount = 0;

    for (int index = 0; index < count; index++) {

      // makeMove2 and makeMove bracket each legality test; keep them paired so every candidate is
      // tested from the same position.
      makeMove2(ChessHelper.getMove(index));

      if (isLegal(ChessHelper.getMove(index))) {

        if (candidateCount < 100) {
          candidates[candidateCount++] = (byte) index;
        }
      }
      makeMove(ChessHelper.getMove(index));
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
      // With no legal candidate, a depth-1 search runs with running cleared. chosenMove stays
      // currentState unless the search replaces it.
      iterDepth = 1;
      running = false;

      searchRoot(-1000000L, 1000000L, iterDepth);

      running = true;
    }

    ChessHelper.leaveLevel();

    rootIndex = savedRoot;
    moveIndex2 = savedMoveIndex;
    sideToMove = savedSide;

    ChessHelper result = new ChessHelper();
    result.copyFrom(chosenMove);
    int matches = 0;

    // keep only the book lines that continue with the chosen move
    for (int row = 0; row < moveSequences.length; row++) {

      // A line is dropped once matchDepth reaches its last pair, so matchDepth + 1 below stays
      // inside the row.
      if (matchDepth >= moveSequences[row].length - 2) {
        sequenceActive[row] = false;
      }
      if (sequenceActive[row]) {

        if (result.from == moveSequences[row][matchDepth] &&
            result.to == moveSequences[row][matchDepth + 1]) {
          autoMode2 = true;
          matches++;
        }
        else {
          sequenceActive[row] = false;
        }
      }
    }
    if (matches == 0) {
      autoMode2 = false;
    }

    advanceMatchDepth();
    computeValueStats();

    // A pending message ends the game: the side and the time are recorded for the result screen.
    if (updateMenuMessage()) {
      lastSide = sideToMove2;
      lastTickTime = System.currentTimeMillis();
      screenState = 8;
      gameOver2 = true;
    }
  }

  /**
   * Little-endian layout. Bytes 03 00 mean 3 lines. Any read error is swallowed, so moveSequences
   * may be partly filled or unchanged.
   */
  private static void loadBook() {
    try {
      InputStream stream = new Object().getClass().getResourceAsStream("/book1.bin");

      // 16-bit line count, then per line a 16-bit move count and two bytes per move
      sequenceCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
      moveSequences = new byte[sequenceCount][];
      sequenceActive = new boolean[sequenceCount];
      int offset = 2;

      for (int index = 0; index < sequenceCount; index++) {
        int length = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
        offset += 2;
        moveSequences[index] = new byte[length * 2];
        stream.read(moveSequences[index]);
        offset += length * 2;
      }
    }
    catch (Exception e) {}

    System.gc();
  }

  /**
   * With animationStep nonzero the book is switched off entirely. Otherwise every line is
   * reactivated from depth 0.
   */
  public static void resetSequences() {
    if (animationStep != 0) {
      autoMode2 = false;
      for (int index = 0; index < sequenceActive.length; index++) {
        sequenceActive[index] = false;
      }
      hintMessage = "";

      return;
    }
    autoMode2 = true;
    selectedMove = null;
    matchDepth = 0;
    hintMessage = "";

    for (int index = 0; index < sequenceActive.length; index++) {
      sequenceActive[index] = true;
    }
    lockedIndex = -1;
    insertingCard = false;
    computeValueStats();
  }

  /**
   * Each move takes two bytes, from and to, so the depth steps by 2. Lines that have run out are
   * deactivated.
   */
  public static void advanceMatchDepth() {
    matchDepth += 2;

    for (int index = 0; index < moveSequences.length; index++) {
      if (matchDepth >= moveSequences[index].length) {
        sequenceActive[index] = false;
      }
    }
  }

  /**
   * emptyFrame holds (value, count) pairs for the active lines at matchDepth. The three fields end
   * as the largest, second and third distinct counts, with -1 when absent. For example, counts 3,
   * 3, 1 give 3, 1, -1.
   */
  public static void computeValueStats() {
    distinctCount = 0;
    emptyOffsetY = -1;
    emptyWidth = -1;
    emptyHeight = -1;

    // count how many active lines share each value at the current depth (pairs of value, count)
    for (int index = 0; index < moveSequences.length; index++) {
      if (sequenceActive[index]) {
        byte value = moveSequences[index][matchDepth];
        int slot;

        for (slot = 0; slot < distinctCount; slot++) {
          if (emptyFrame[slot * 2] == value) {
            emptyFrame[slot * 2 + 1]++;

            break;
          }
        }
        if (slot == distinctCount) {
          emptyFrame[slot * 2] = value;
          emptyFrame[slot * 2 + 1] = 1;
          distinctCount++;
        }
      }
    }
    for (int index = 0; index < distinctCount; index++) {
      byte value = emptyFrame[index * 2 + 1];

      if (emptyOffsetY < value) {
      emptyOffsetY = value;}
    }
    for (int index = 0; index < distinctCount; index++) {
      byte value = emptyFrame[index * 2 + 1];

      if (emptyWidth < value && value != emptyOffsetY) {
      emptyWidth = value;}
    }
    for (int index = 0; index < distinctCount; index++) {
      byte value = emptyFrame[index * 2 + 1];

      if (emptyHeight < value && value != emptyOffsetY && value != emptyWidth) {
      emptyHeight = value;}
    }
  }

  /**
   * Same ranking as computeValueStats, but over the to-squares of lines whose from-square at
   * matchDepth is selectedSquare.
   */
  public static void computeNextStats() {
    nextDistinct = 0;
    maxNext = -1;
    secondNext = -1;
    selectedHeight = -1;

    for (int index = 0; index < moveSequences.length; index++) {
      if (sequenceActive[index] && matchDepth < moveSequences[index].length &&
          moveSequences[index][matchDepth] == selectedSquare) {
        byte value = moveSequences[index][matchDepth + 1];
        int slot;

        for (slot = 0; slot < nextDistinct; slot++) {
          if (nextCounts[slot * 2] == value) {
            nextCounts[slot * 2 + 1]++;

            break;
          }
        }
        if (slot == nextDistinct) {
          nextCounts[slot * 2] = value;
          nextCounts[slot * 2 + 1] = 1;
          nextDistinct++;
        }
      }
    }

    for (int index = 0; index < nextDistinct; index++) {
      byte value = nextCounts[index * 2 + 1];

      if (maxNext < value) {
      maxNext = value;}
    }
    for (int index = 0; index < nextDistinct; index++) {
      byte value = nextCounts[index * 2 + 1];

      if (secondNext < value && value != maxNext) {
      secondNext = value;}
    }
    for (int index = 0; index < nextDistinct; index++) {
      byte value = nextCounts[index * 2 + 1];

      if (selectedHeight < value && value != maxNext && value != secondNext) {
      selectedHeight = value;}
    }
  }

  /**
   * Returns null when the book is off or no generated move matches the picked line. It returns
   * currentState when no line fits.
   */
  public static ChessHelper findMove(ChessHelper source) {
    if (!autoMode2) {
      return null;
    }
    selectedMove = null;
    // On the engine's turn a random active line is followed; otherwise the given move is matched
    // against the lines.
    if (turnColor != sideToMove2 && gameMode != 1) {
      int fullMatch = -1;

      int activeCount = 0;
      for (int index = 0; index < moveSequences.length; index++) {
        if (matchDepth >= moveSequences[index].length) {
          sequenceActive[index] = false;
        }
        if (sequenceActive[index]) {
          activeCount++;
        }
      }
      if (activeCount == 0) {
        if (!autoMode) {
          autoMode2 = false;
        }
        return currentState;
      }
      // pick a random active book line
      int pick = Math.abs(random.nextInt()) % activeCount;
      int scan = 0;

      // The scan turns pick into the row index of the pick-th active line. The body always ends in
      // break, so it runs once.
      while (true) {
        if (scan < moveSequences.length) {
          if (!sequenceActive[scan]) {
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
        for (int other = 0; other < moveSequences.length; other++) {
          if (sequenceActive[other]) {

            if (moveSequences[pick][matchDepth] != moveSequences[other][matchDepth] ||
                moveSequences[pick][matchDepth + 1] != moveSequences[other][matchDepth + 1]) {
              // Outside autoMode, lines that disagree with the picked move are dropped. A line
              // whose last move is this one is remembered as fullMatch.
              if (!autoMode) {
                activeCount--;
                sequenceActive[other] = false;
              }
            }
            else if (matchDepth == moveSequences[other].length - 2) {
              fullMatch = other;
            }
          }
        }
        ChessHelper.enterLevel();
        int count = generateMoves(ChessHelper.getOffset(), 0);
        ChessHelper.addMoves(count);

        for (int moveIndex = 0; moveIndex < count; moveIndex++) {
          if (moveSequences[pick][matchDepth] == ChessHelper.getMove(moveIndex).from &&
              moveSequences[pick][matchDepth + 1] == ChessHelper.getMove(moveIndex).to) {
            selectedMove = ChessHelper.getMove(moveIndex);

            break;
          }
        }
        ChessHelper.leaveLevel();
        if (selectedMove != null) {
          // The hint is string 171 plus the line index. It is set once, when a single line
          // remains, and that line is then locked.
          if (lockedIndex == -1) {
            if (activeCount == 1) {
              if (!insertingCard) {
                hintMessage = getString(171 + pick);
              }

              lockedIndex = pick;
            }
            else if (fullMatch != -1 && !insertingCard) {
              hintMessage = getString(171 + fullMatch);
            }
          }
          if (!autoMode) {
            advanceMatchDepth();
          }
          break;
        }
        int unusedIndex = -1;
        break;
      }
    }
    else {
      int fullMatch = -1;
      int lastMatch = -1;
      ChessHelper probe = new ChessHelper();
      probe.copyFrom(source);
      int matchCount = 0;

      for (int index = 0; index < moveSequences.length; index++) {
        if (sequenceActive[index]) {

          if (probe.from == moveSequences[index][matchDepth] &&
              probe.to == moveSequences[index][matchDepth + 1]) {
            autoMode2 = true;
            lastMatch = index;
            matchCount++;
            if (matchDepth == moveSequences[index].length - 2) {
              fullMatch = index;
            }
          }
          else if (!autoMode) {
            sequenceActive[index] = false;
          }
        }
      }
      if (matchCount == 0) {
        if (!autoMode) {
          autoMode2 = false;
        }
        return currentState;
      }

      if (!autoMode) {
        advanceMatchDepth();
      }
      if (matchCount == 1) {
        if (lockedIndex == -1) {
          if (!insertingCard) {
            hintMessage = getString(171 + lastMatch);
          }

          lockedIndex = lastMatch;
        }
      }
      else if (fullMatch != -1 && !insertingCard) {
        hintMessage = getString(171 + fullMatch);
      }
    }
    return selectedMove;
  }

  private static int entryCount2;
  private static int addedRecords;
  private static byte[][] itemNames;
  private static byte[] itemFlags;
  private static byte[][] itemValues;
  private static byte[] itemSubtypes;
  private static byte[] itemLevels;
  private static byte[] itemCounts;
  private static long[] itemScores;
  private static int[] menuActions;

  public static int levelNumber;

  public static int gameState;

  public static int currentQuestion;
  public static int continueCount;

  /**
   * Mode 0 takes every record. Mode 3 takes every record except id 1. Any other mode takes records
   * whose type byte equals mode, again skipping id 1. Errors are swallowed, leaving entryCount2 at
   * its previous value.
   */
  private static void loadRecords(int mode) {
    RecordStore store = null;
    Object unused1 = null;

    try {
      store = RecordStore.openRecordStore(getString(87), true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      for (int slot = 0; slot < 21; slot++) {
        menuActions[slot] = 0;
        itemNames[slot] = null;
        itemValues[slot] = null;
      }
      int count = 0;

      while (enumeration.hasNextElement()) {
        int recordId = enumeration.nextRecordId();
        byte[] record = store.getRecord(recordId);

        if (record != null &&
            (mode == 0 ||
             (mode == 3 || record[0] == mode) &&
             recordId != 1)) {

          menuActions[count] = recordId;
          byte[] item = new byte[15];

          // byte 0 is the record type, bytes 1..15 the name
          for (int k = 0; k < 15; k++) {
            item[k] = record[1 + k];
          }
          itemFlags[count] = record[0];
          itemNames[count] = item;
          int offset = 16;

          // Type 1 bytes 16..19 hold the date written by encodeNamedState, shown as
          // "day.month.year". The year is rebuilt little-endian. Bytes 21 and 22 are where
          // levelNumber and gameState were written.
          if (itemFlags[count] == 1) {
            int score = (record[offset + 2] & 0xff) +
                (record[offset + 3] & 0xff) * 256;

            itemValues[count] = String.valueOf(String.valueOf(new StringBuffer("").
                append(record[offset]).append(".").
                append(record[offset + 1]).
                append(".").append(score))).getBytes();
            offset += 5;
            itemSubtypes[count] = record[offset];
            itemLevels[count] = record[offset + 1];
          }
          else {
            // Type 2: byte 17 is continueCount, and bytes 26..33 are elapsedTime as written by
            // encodeShortRecord.
            offset++;
            itemCounts[count] = record[offset];
            offset += 9;
            itemScores[count] = readLong(record, offset);
          }

          count++;
        }
      }
      entryCount2 = count;
      enumeration.destroy();
      Object unused2 = null;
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
    if (!shortFormat) {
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
        countdown = 2;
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
    Object unused1 = null;
    Object unused2 = null;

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
    insertingCard = true;

    while (moveCount > 1) {
      undoMove();
    }

    insertingCard = false;
    if (moveCount > 0) {
      undoMove();
    }

    System.arraycopy(boardCells, 0, data, offset, boardCells.length);
    int pos = offset + boardCells.length;

    // Only squares 24..119 are stored, 96 bytes, and each keeps just its low byte.
    for (int index = 24; index < 120; index++) {
      data[pos++] = (byte) (blackScores[index] & 0xff);
    }

    int afterCounts = writeIntArray(pieceCounts, data, pos);
    int afterIndex = writeIntArray(indexTable, data, afterCounts);
    int afterSquares = writeIntArray(pieceSquares, data, afterIndex);
    int afterMaxCombo = writeInt(maxCombo, data, afterSquares);
    int afterBeta = writeInt(beta, data, afterMaxCombo);
    int afterKingSquare = writeInt(blackKingSquare, data, afterBeta);
    int afterBonus = writeInt(bonusCount, data, afterKingSquare);
    int afterKingMoved = writeInt(blackKingMoved, data, afterBonus);
    int afterElapsedBase = writeLong(elapsedBase, data, afterKingMoved);
    int end = writeLong(elapsedPrev, data, afterElapsedBase);

    data[end++] = (byte) moveIndex2;
    data[end++] = (byte) difficulty;

    insertingCard = true;

    while (moveCount < entryCount - 2) {
      redoMove();
    }

    insertingCard = false;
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
   * gameState 1, entryCount 2, moveCount 2, animationStep 2. After it come 8 bytes per history
   * entry, plus the serializeState block when animationStep > 0.
   */
  private static byte[] encodeNamedState(String name) {
    int pos = 0;
    int extra = 0;

    if (animationStep > 0) {
      // Must match what serializeState writes: 96 blackScores bytes, five 4-byte ints (20), two
      // 8-byte longs (16) and 2 trailing bytes. Changing either side breaks the other.
      extra = boardCells.length + 96 + pieceCounts.length + indexTable.length +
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
    Object unused1 = null;
    // Calendar fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR. MONTH is 0-based, hence the +1.
    // The year is split into a low byte and a high byte.
    data[fieldPos++] = (byte) calendar.get(5);
    data[fieldPos++] = (byte) (calendar.get(2) + 1);
    data[fieldPos++] = (byte) (calendar.get(1) % 256);
    data[fieldPos++] = (byte) (calendar.get(1) / 256);

    // In autoMode, this restores turn, entry count and difficulty into the globals themselves
    // before encoding, not only into the record.
    if (autoMode) {
      sideToMove2 = turnColor;
      entryCount = savedEntryCount;
      difficulty = extensions;
    }
    // Bit 0 is turnColor, bit 1 is sideToMove2, bit 2 is gameMode. For example, turnColor 1,
    // sideToMove2 0 and gameMode 1 give 5.
    byte flags = (byte) (((byte) (0 | turnColor & 1) | (sideToMove2 & 1) << 1) |
        (gameMode & 1) << 2);

    data[fieldPos++] = flags;
    data[fieldPos++] = (byte) levelNumber;
    data[fieldPos++] = (byte) gameState;
    data[fieldPos++] = (byte) (entryCount & 0xff);
    data[fieldPos++] = (byte) (entryCount >> 8 & 0xff);

    data[fieldPos++] = (byte) (moveCount & 0xff);
    data[fieldPos++] = (byte) (moveCount >> 8 & 0xff);
    data[fieldPos++] = (byte) (animationStep & 0xff);
    data[fieldPos++] = (byte) (animationStep >> 8 & 0xff);
    if (animationStep > 0) {
      fieldPos = serializeState(data, fieldPos);
    }

    for (int index = 0; index < entryCount; index++) {
      int after = writeInt(moveStack[index], data, fieldPos);
      fieldPos = writeInt(evalHistory[index], data, after);
    }
    return data;
  }

  /**
   * Record type 2 is 42 bytes: type 1, name 15, currentQuestion 1, continueCount 1, then three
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
    data[fieldPos++] = (byte) currentQuestion;

    data[fieldPos++] = (byte) continueCount;

    int afterBest = writeLong(bestTime, data, fieldPos);
    int afterElapsed = writeLong(elapsedTime, data, afterBest);

    writeLong(elapsedTime2, data, afterElapsed);

    return data;
  }

  /**
   * A missing or unreadable record starts a fresh game from boardBytes. Type 1 is a full game, and
   * every other type is treated as a session record.
   */
  public static void loadRecord(int index) {
    RecordStore store = null;
    demoMode = false;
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
      shortFormat = false;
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
}
