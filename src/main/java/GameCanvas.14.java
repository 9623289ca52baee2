import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static GameCanvas instance;
    public static String statusText;
    public static Random random = new Random();
    public static ImageFont[] fonts;
    public static ImageFont boardSprite;
    public static ImageFont titleFont;
    public static ImageFont smallFont;
    public static ImageFont blackGuard;
    /**
     * Both commands share an empty label, type and priority, so commandAction tells them apart
     * only by reference.
     */
    private static Command command = new Command("", 1, 1);
    private static Command okCommand = new Command("", 1, 1);
    public static boolean gameOver = false;
    public static int[] valueTable = {129, 748, 262, 4466, 4521, 507, 507, 507, 357, 666, 108, 155, 129};
    public static boolean demoMode = false;
    public static boolean bonusRound = false;
    public static int screenState = 0;
    public static int countdown = 0;
    public static boolean needsRedraw = true;
    public static int ply;
    public static int moveNumber;
    public static int moveIndex2;
    public static int sideToMove;
    public static int difficulty;
    public static int baseIndex;
    public static int frameIndex;
    public static int[][] grid;
    public static int cursor;
    public static String messageText;
    public static boolean confirmMode;
    public static boolean boardReady;
    public static boolean autoMove;
    public static int[] moveStack;
    public static int moveCount;
    public static int entryCount;
    public static int animationStep;
    public static String inputText2;
    public static boolean advicePending;
    public static int textIndex;
    public static long nowTime;
    public static int animFrame;
    public static boolean autoMode;
    public static long adviceStartTime;
    public static int adviceDepth;
    public static byte sideToMove2;
    public static byte turnColor;
    public static long lastTickTime;
    public static Graphics graphics;
    public static boolean adviceActive;
    public static boolean appPaused;
    public static int selectedRow;
    public static int fromRank;
    public static char[] charBuffer;
    public static Calendar calendar;
    public static int[][] table;
    public static byte[] boardBytes;
    public static boolean[] flags;
    public static String hintMessage;
    public static byte[] boardData;
    public static int currentIndex;
    public static int resourceCount;
    public static short[] resourceSizes;
    public static byte[] stageData;
    public static byte[] authorBytes;
    public static byte[] stageDataThree;
    public static byte[] descBytes;
    public static int animationFrame;
    public static int decodedSize;
    public static byte[] compressedData;
    public static int recordCount;
    public static byte[][] recordKeys;
    public static short[] recordIds;
    public static boolean quitRequested;
    public static boolean pausePending;
    public static int savedN;
    public static int savedD;
    public static int savedSelection;
    public static int savedMode;
    public static int savedMoveCount;
    public static int savedPly;
    public static int leftCommandIndex;
    public static int rightCommandIndex;

    public static void loadLevel(int param) {
        int index = 0;
        int offset = 0;
        // Every failure is swallowed here, including a missing resource (getResourceAsStream
        // returns null) or an index past an array. Fields assigned before the failure keep their
        // new values, and screenState is not set to 50.
        try {
            if ((param < 0) || (param >= resourceCount)) { return; }

            InputStream stream = new Object().getClass().getResourceAsStream("/ClassicGames.dat");

            messageText = "";

            // The entry in resourceSizes is used as an absolute byte offset from the start of the
            // file.
            offset = resourceSizes[param];
            currentIndex = param;

            stream.skip(offset);
            autoMove = false;
            demoMode = true;
            resetGame(boardBytes);

            // Each block starts with a little-endian 16-bit length
            int length = stream.read() & 0xFF;
            // read() returns -1 at end of stream, and & 0xFF turns that into 255, so a truncated
            // file yields 255-valued bytes rather than an error. Bytes 0x10 0x02 give 16 + 2 * 256
            // = 528.
            length += (stream.read() & 0xFF) * 256;

            stageData = new byte[length];
            for (index = 0; index < length; index++) stageData[index] = ((byte)(stream.read() & 0xFF));
            offset += length + 2;

            length = stream.read() & 0xFF;
            length += (stream.read() & 0xFF) * 256;

            authorBytes = new byte[length];
            for (index = 0; index < length; index++) authorBytes[index] = ((byte)(stream.read() & 0xFF));
            offset += length + 2;

            length = stream.read() & 0xFF;
            length += (stream.read() & 0xFF) * 256;

            stageDataThree = new byte[length];
            for (index = 0; index < length; index++) stageDataThree[index] = ((byte)(stream.read() & 0xFF));

            length = stream.read() & 0xFF;
            length += (stream.read() & 0xFF) * 256;

            descBytes = new byte[length];
            for (index = 0; index < length; index++) {
                descBytes[index] = ((byte)(stream.read() & 0xFF));
            }

            // Three blocks that are not needed here
            for (int block = 0; block < 3; block++) {
                length = stream.read() & 0xFF;
                length += (stream.read() & 0xFF) * 256;
                stream.skip(length);
                offset += length + 2;
            }

            length = stream.read() & 0xFF;
            length += (stream.read() & 0xFF) * 256;

            compressedData = new byte[length];
            for (index = 0; index < length; index++) compressedData[index] = ((byte)(stream.read() & 0xFF));
            decodedSize = ChessHelper.paginate(compressedData, 115, 103, false);

            entryCount = (stream.read() & 0xFF);
            entryCount += ((stream.read() & 0xFF) * 256);

            // Moves are stored as little-endian 32-bit values
            for (int entry = 0; entry < entryCount; entry++) {
                // Each move is 32-bit little-endian, so bytes 01 00 00 80 give 0x80000001, a
                // negative int. moveStack must already hold entryCount slots, or the exception
                // ends loading.
                moveStack[entry] = (stream.read() & 0xFF & 0xFF);
                moveStack[entry] |= (stream.read() & 0xFF) << 8 & 0xFF00;
                moveStack[entry] |= (stream.read() & 0xFF) << 16 & 0xFF0000;
                moveStack[entry] |= (stream.read() & 0xFF) << 24 & 0xFF000000;
            }
            recordCount = (stream.read() & 0xFF);
            recordCount += ((stream.read() & 0xFF) * 256);

            recordKeys = new byte[recordCount][];
            recordIds = new short[recordCount];
            for (int record = 0; record < recordCount; record++) {
                /**
                 * Ids are stored as unsigned 16-bit values but cast to short, so values from 32768
                 * upward become negative.
                 */
                recordIds[record] = (short)((stream.read() & 0xFF) + (stream.read() & 0xFF) * 256);
                length = (stream.read() & 0xFF) + (stream.read() & 0xFF) * 256;
                recordKeys[record] = new byte[length];
                for (index = 0; index < length; index++) recordKeys[record][index] = ((byte)(stream.read() & 0xFF));
                ChessHelper.paginate(recordKeys[record], 115, 103, false);
            }

            bonusRound = false;
            animationFrame = (moveCount = 0);

            boardReady = true;
            turnColor = 0;
            sideToMove = 1;
            animationStep = 0;

            screenState = 50;
            stream.close();
            stream = null;
        } catch (Exception e) { }
    }

    public boolean tryStartMove() {
        if (!demoMode) { return false; }
        for (int record = 0; record < recordCount; record++) {
            /**
             * Stored ids are one below baseIndex, so baseIndex 5 matches id 4. Only the first
             * matching record is used.
             */
            if (recordIds[record] + 1 == baseIndex) {
                decodedSize = ChessHelper.countSegments(recordKeys[record]);
                animationFrame = 0;
                // In state 11 the switch to 53 is queued in countdown instead of being applied at
                // once.
                if (screenState != 11) {
                    screenState = 53;
                } else {
                    countdown = 53;
                }
                lastTickTime = System.currentTimeMillis();
                startAnimation();
                return true;
            }
        }
        return false;
    }

    public void hideNotify() {
        // Only these states react to being hidden. Pending advice keeps the state and asks for a
        // redraw, auto mode asks to quit, and anything else falls back to menu state 2.
        if (screenState == 2 || screenState == 7 || screenState == 6 || screenState == 11 || screenState == 55 || screenState == 156 || screenState == 12 || screenState == 13) {
            if (advicePending) {
                needsRedraw = true;
            } else if (autoMode) {
                quitRequested = true;
            } else {
                updateMenuMask();
                setMenuState(0);
                screenState = 2;
            }
        }
        // A pending pause asks to quit whatever the current state is.
        if (pausePending) {
            quitRequested = true;
        }
    }

    public static void undoMove(ChessHelper param) {
        // The parity of adviceDepth alternates the two calls. moveIndex2 is saved into animFrame
        // on the even step and restored after the odd one, so a pair leaves it unchanged.
        // endQuickAdvice resets the depth to 0, so the next call takes the even branch.
        if ((adviceDepth & 0x1) == 0) {
            animFrame = moveIndex2;
            makeMove2(param);
        } else {
            makeMove(param);
            moveIndex2 = animFrame;
        }

        generateRootMoves(false);

        instance.startAnimation();

        ChessHelper.markMove(packMove(param), -65536);

        adviceStartTime = nowTime;
        adviceDepth += 1;
    }

    public static void beginQuickAdvice() {
        // These values are restored by endQuickAdvice, so the calls must be paired. A second begin
        // overwrites the saved copies.
        savedSelection = moveIndex2;
        savedMode = sideToMove;
        savedMoveCount = moveNumber;

        savedPly = ply;

        System.out.println("quick_advice(): ply " + String.valueOf(ply));

        // (turnColor + 1) % 2 maps 0 to 1 and 1 to 0.
        sideToMove2 = ((byte)((turnColor + 1) % 2));
        resetSelection();

        savedN = entryCount;
        savedD = difficulty;

        // entryCount is limited to moveCount while advice runs and restored from savedN
        // afterwards.
        entryCount = moveCount;
        autoMode = true;

        advicePending = false;

        screenState = 6;
    }

    public static void endQuickAdvice() {
        moveIndex2 = savedSelection;
        sideToMove = savedMode;
        moveNumber = savedMoveCount;

        System.out.println(String.valueOf(new StringBuffer("end_quick_advice(): ply ").append(ply).append("...")));
        ply = savedPly;

        System.out.println("end_quick_advice(): ply " + String.valueOf(ply));

        autoMode = false;
        entryCount = savedN;
        difficulty = savedD;
        adviceStartTime = 0L;
        adviceDepth = 0;
        sideToMove2 = turnColor;
        hintMessage = "";

        screenState = 6;
        adviceActive = false;
    }

    public static void resetSelection() {
        selectedRow = -1;
        fromRank = -1;
        inputText2 = "";
    }

    public void commandAction(Command param, Displayable displayable) {
        // An index of -1 marks a soft key with no action.
        if (((param == command) && (leftCommandIndex == -1)) || ((param == okCommand) && (rightCommandIndex == -1))) {
            return;
        }

        if (((param == command) && ((leftCommandIndex == 3) || (leftCommandIndex == 5) || (leftCommandIndex == 7) || (leftCommandIndex == 9))) || ((param == okCommand) && ((rightCommandIndex == 3) || (rightCommandIndex == 5) || (rightCommandIndex == 7) || (rightCommandIndex == 9)))) {
            keyPressed(21);
        } else {
            keyPressed(22);
        }
    }

    public static void drawCommandLabels(int param, int right) {
        String label = null;
        int x = 0;

        leftCommandIndex = param;
        rightCommandIndex = right;
        boardSprite.selectImage(1);

        x = 1;
        // Indices 7 and 10 are stored but draw no label, yet commandAction still maps 7 to key 21.
        if ((param != -1) && (param != 7) && (param != 10)) {
            // The string id is the index plus 161, so index 3 reads string 164.
            label = getString(param + 161);
            boardSprite.drawString(graphics, label, x, 118, 0);
        }

        if ((right != -1) && (right != 7) && (right != 10)) {
            label = getString(right + 161);
            boardSprite.measureText(label);
            // The label is right-aligned using the width that measureText leaves in
            // ImageFont.textWidth, so the measure must come first. A width of 30 gives x = 97.
            x = 127 - ImageFont.textWidth;
            boardSprite.drawString(graphics, label, x, 118, 0);
        }
    }

    public void drawHelpText() {
        if (boardData == null) {
            return;
        }

        graphics.setColor(127);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        boardSprite.selectImage(1);

        messageText = getString(146);

        int y = 5;
        // Lines of the text are separated by '%'
        int separator = messageText.indexOf('%');
        String line = "";
        String rest = messageText;
        int lineCount = 0;
        do {
            line = rest.substring(0, separator);
            rest = rest.substring(separator + 1);
            boardSprite.drawString(graphics, line, 64, y, 1);
            separator = rest.indexOf('%');
            y += 15;
            lineCount++;
        } while (separator != -1);

        boardSprite.selectImage(1);
        boardSprite.drawString(graphics, rest, 64, y, 1);
    }

    public void drawTitleScreen() {
        graphics.setColor(255);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 14, 128, 100);

        graphics.setColor(-22016);
        graphics.drawLine(0, 14, 128, 14);
        graphics.drawLine(0, 114, 128, 114);

        boardSprite.selectImage(1);

        int y = 17;
        titleFont.drawString(graphics, getString(147), 64, y, 1);
        y += 15;

        messageText = getString(148);

        // Lines of the text are separated by '%'
        int separator = messageText.indexOf('%');
        String line = "";
        String rest = messageText;
        int lineCount = 0;
        do {
            line = rest.substring(0, separator);
            rest = rest.substring(separator + 1);
            boardSprite.drawString(graphics, line, 64, y, 1);
            separator = rest.indexOf('%');
            y += 12;
            lineCount++;
        } while (separator != -1);

        boardSprite.selectImage(1);
        boardSprite.drawString(graphics, rest, 64, y, 1);

        blackGuard.drawFrame(graphics, 0, 104, 81, 0);
        blackGuard.drawFrame(graphics, 3, 85, 105, 0);

        // Drawing this screen sets gameOver every time.
        gameOver = true;
    }

    private String readMidletVersion() {
        InputStream manifest = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
        if (manifest == null) {
            return null;
        }
        InputStreamReader reader = new InputStreamReader(manifest);
        char[] buffer = new char[512];
        int read;
        try {
            read = reader.read(buffer, 0, 512);
            reader.close();
        } catch (IOException e) {
            return null;
        }
        if (read == 0) {
            return null;
        }

        String text = new String(buffer, 0, read);

        int start = -1;
        int end = -1;

        // The leading newline means only a key at the start of a line matches, so a key on the
        // manifest's first line is not found. Only the first 512 chars are searched.
        if ((start = text.indexOf("\nMIDlet-Version:")) < 0) {
            return null;
        }

        // This skips the newline, the key and the colon, 1 + 14 + 1 = 16 chars, landing just after
        // the colon.
        if ((start += 2 + "MIDlet-Version".length()) >= read) {
            return null;
        }

        // 10 is '\n'. Without one, the value runs to the end of the buffer.
        if ((end = text.indexOf(10, start)) < 0) {
            end = read - 1;
        }

        while ((start < read) && (text.charAt(start) == ' ')) {
            start++;
        }

        char ch;
        while ((end > 0) && (((ch = text.charAt(end)) == '\n') || (ch == '\r') || (ch == ' '))) {
            end--;
        }

        // substring's end is exclusive, so end is moved one past the last kept char.
        if (end < read - 1) {
            end++;
        }

        if (start > end) {
            return null;
        }

        return text.substring(start, end);
    }
}
