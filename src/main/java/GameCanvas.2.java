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
  public static String message;
  public static Random random = new Random();
  public static ImageFont[] pieces;
  public static ImageFont boardSprite;
  public static ImageFont cursorSprite;
  public static ImageFont titleFont;
  public static ImageFont cursor;
  public static ImageFont bigFont;
  public static ImageFont bannerSprite;
  public static ImageFont bannerWidget;
  public static int stage = -1;
  public static int[] palette = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
  /**
   * 8 bars times 20 rows times a left/right pair gives 320 values.
   */
  public static int[] barPoints = new int[320];
  public String caption;
  public static Image backBuffer = Image.createImage(128, 128);
  public static ImageFont blackGuard;
  private static Command command = new Command("", 1, 1);
  private static Command okCommand = new Command("", 1, 1);
  public static boolean gameOver = false;
  public static int[] cardCosts = {129, 748, 262, 4466, 4521, 507, 507, 507, 357, 666, 108, 155, 129};
  public static int[] frameDelays = {4762, 1351, 351, 351, 108, 108, 193};
  public static boolean drawn = false;
  public static byte phase = 0;
  public static boolean paused = false;
  public static boolean isDrawn = false;
  public static boolean busy3 = false;
  public static boolean running = true;
  public static int level = 0;
  public static boolean active = false;
  public static int difficulty;
  public static int alpha;
  public static int[] castleRights;
  public static int[] cycleTable;
  public static int[] knightOffsets;
  public static int[][] boardLayout;
  public static int[] boardOwner;
  public static int[] redCastleKeys;
  public static int[] moveCounts;
  public static int[] blackCastleKeys;
  public static int[] blackCastleKeys2;
  public static int[] hashSeeds;
  public static byte[] bishopTable;
  public static byte[] saveBuffer;
  public static byte[] diagonalMasks;
  public static byte[] blackPawnTable;
  public static byte[] kingMasks;
  public static byte[] pawnMasks;
  public static byte[] rookMasks;
  public static boolean autoMove;
  public static int[] mobility;
  public static boolean advicePending;
  public static int cursorPos;
  public static byte sideToMove2;
  public static ImageFont[] menuItems;
  public static Graphics graphics;
  public static InputStream dataStream;
  private static Player[] players;
  private static boolean musicPlaying;
  public static boolean cursorVisible;
  public static boolean downHeld;
  public static boolean menuLocked;
  public static boolean blink;
  public static int timer;
  public static int angle;
  public static int maxProgress;
  public static int col;
  public static int progressStep;
  public static byte[] boardBytes;
  private static boolean busy;
  private static int entryCount2;
  private static int addedRecords;
  private static byte[][] itemNames;
  public static byte gridSetting;
  public static short[] levelTable;
  public static byte[] boardData;
  public static int blockCount;
  public static int blinkCounter;

  /**
   * Setting 0 silences all tracks. Setting 1 allows only tracks 5 to 7 and those above 8. No new
   * track starts while playerUpdate reports one playing.
   */
  public static synchronized void playTrack(int track) {
    if (gridSetting == 0 || musicPlaying)
      return; 
    if (gridSetting == 1 && (track < 5 || track == 8))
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
  
  public synchronized void playerUpdate(Player player, String event, Object data) {
    if (event == "started") {
      musicPlaying = true;
    } else if (event == "endOfMedia" || event == "stopped") {
      musicPlaying = false;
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
        int right = 128 - barPoints[index++] + shift * 10;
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
  public static void drawLevelBars() {
    if (stage == 10) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
    } 
    if (stage == 10)
      randomizeBars(); 
    if (stage >= 11 && stage <= 19) {
      graphics.setColor(0);
      graphics.fillRect(0, 44, 128, 40);
    } 
    if (stage >= 11 && stage <= 14) {
      int step = (stage - 10) * 2;
      drawBars(step, 2 * (9 - step));
    } 
    if (stage >= 15 && stage <= 18) {
      int step = (stage - 14) * 2;
      drawBars(step, step);
    } 
    if (stage == 19)
      bannerSprite.drawFrame(graphics, 0, 0, 44, 0); 
  }
  
  /**
   * The three images and the sprites are read one after another from the stream, so their order
   * must match the file.
   */
  private static void loadGraphics() {
    openStream("/d");
    cursor = new ImageFont();
    cursor.loadImages(dataStream, cardCosts, 1);
    bannerSprite = new ImageFont();
    bannerSprite.loadImages(dataStream, cardCosts, 1);
    bannerWidget = new ImageFont();
    bannerWidget.loadImages(dataStream, cardCosts, 1);
    loadSprites(dataStream);
  }
  
  private static void loadSounds() {
    message = ChessMIDlet.instance.getAppProperty("MIDlet-Version");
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
        pieces[i].loadImages(dataStream, frameDelays, frameCount);
        // Stage 202 sets busy when it has just written the first default record, so that record is
        // not loaded back here and the game starts from the initial board instead.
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
      boardOwner[square] = 0;
      for (int rank = 0; rank < 14; rank++)
        boardLayout[rank][square] = 0; 
    } 
    for (int side = 0; side < 2; side++) {
      redCastleKeys[side] = 0;
      moveCounts[side] = 0;
      blackCastleKeys[side] = 0;
      blackCastleKeys2[side] = 0;
      hashSeeds[side] = 0;
    } 
    for (int i = 0; i < ChessHelper.moveBuffer.length; i++)
      ChessHelper.moveBuffer[i] = 0; 
    mobility[0] = 0;
    // mobility[1] through mobility[8] become 8 down to 1.
    for (int i = 1; i < 9; i++)
      mobility[i] = 9 - i; 
    castleRights[0] = 12;
    castleRights[1] = -12;
    castleRights[2] = 1;
    castleRights[3] = -1;
    cycleTable[0] = 11;
    cycleTable[1] = -11;
    cycleTable[2] = 13;
    cycleTable[3] = -13;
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
      InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/data.bin");
      for (int i = 0; i < 144; i++) {
        bishopTable[i] = (byte)resourceAsStream.read();
        saveBuffer[i] = (byte)resourceAsStream.read();
        diagonalMasks[i] = (byte)resourceAsStream.read();
        blackPawnTable[i] = (byte)resourceAsStream.read();
        kingMasks[i] = (byte)resourceAsStream.read();
        pawnMasks[i] = (byte)resourceAsStream.read();
        rookMasks[i] = (byte)resourceAsStream.read();
        boardBytes[i] = (byte)resourceAsStream.read();
      } 
      // Low byte first: bytes 0x34, 0x12 give 0x34 + 0x12 * 256 = 4660.
      int length = (resourceAsStream.read() & 0xFF) + (resourceAsStream.read() & 0xFF) * 256;
      blockCount = (resourceAsStream.read() & 0xFF) + (resourceAsStream.read() & 0xFF) * 256;
      boardData = new byte[length];
      resourceAsStream.read(boardData);
      for (int i = 0; i < levelTable.length; i++)
        levelTable[i] = (short)(resourceAsStream.read() & 0xFF | (resourceAsStream.read() & 0xFF) << 8); 
    } catch (Exception e) {}
  }
  
  /**
   * Stages 2 to 4 read successive images from the same dataStream, so they must run in this order
   * before stage 5 closes it.
   */
  public void runStage(int stageId) {
    switch (stageId) {
      case 2:
        boardSprite = new ImageFont();
        boardSprite.loadImages(dataStream, cardCosts, 4);
        break;
      case 3:
        titleFont = new ImageFont();
        titleFont.loadImages(dataStream, cardCosts, 1);
        break;
      case 4:
        blackGuard = new ImageFont();
        blackGuard.loadImages(dataStream, cardCosts, 1);
        blackGuard.scale = 4;
        bigFont = new ImageFont();
        bigFont.loadImages(dataStream, cardCosts, 1);
        cursorSprite = new ImageFont();
        cursorSprite.loadImages(dataStream, cardCosts, 1);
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
        col = 0;
        progressStep = 7;
        loadSounds();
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
        sideToMove2 = 0;
        setStartCursor(sideToMove2);
        break;
      case 201:
        loadRecords(0);
        // Index of the last record loaded by the stage above; it goes negative when there are
        // none.
        addedRecords = entryCount2 - 1;
        break;
      case 202:
        addCommand(command);
        addCommand(okCommand);
        if (entryCount2 == 0) {
          saveRecord(true, 1, getString(88));
          busy = true;
          addedRecords = 0;
        } 
        break;
      case 203:
        if (entryCount2 >= 1 && !busy) {
          paused = true;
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
      bigFont.drawFrame(graphics, 0, 121, 94, 0);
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
    String prefix = autoMove ? "QUIZ." : "GAME.";
    String label = "";
    while (true) {
      String candidate = String.valueOf(String.valueOf(prefix)).concat(String.valueOf(String.valueOf(number)));
      int found = -1;
      for (int i = 0; i < entryCount2; i++) {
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

}
