import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Menu, settings and game state live in static fields shared by every method. menuEnabled rows
 * mirror menuItemIds rows, and 0 makes an item unselectable.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener
{

    //<editor-fold defaultstate="collapsed" desc="Field Declarations">
    public static String message;
    public static ImageFont pieces[];
    public static ImageFont boardSprite;
    public static ImageFont titleFont;
    public static ImageFont cursorSprite;
    public static ImageFont bannerSprite;
    public static ImageFont smallSprite;
    public static int frameCounter = -1;
    public String caption;
    public static boolean active2 = true;
    public static boolean gameOver = false;
    public static byte phase = 0;
    public static boolean paused = false;
    public static boolean busy3 = false;
    public static boolean running = true;
    public static boolean busy2 = false;
    public static boolean gameOver2 = false;
    public static boolean demoMode = false;
    public static boolean bonusRound = false;
    public static int difficulty2 = 2;
    public static int speedPhase = 0;
    public static int dropDelay = 10;
    public static int screenState = 0;
    public static int pieceCounts[] =
    {
        1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4
    };
    public static int animStep = 0;
    public static byte boardCells[] = new byte[144];
    public static int moveHistory2[] = new int[200];
    public static int attackMap[][] = new int[15][15];
    public static int bonusCount;
    public static int moveIndex2;
    public static int sideToMove;
    public static int roundCount;
    public static int blackKingMoved;
    public static int difficulty;
    public static int frameIndex;
    public static int beta;
    public static int blackKingSquare;
    public static int maxCombo;
    public static int pieceSquares[];
    public static int cycleTable[];
    public static int knightOffsets[];
    public static int blackScores[];
    public static int indexTable[];
    public static int delayCounter;
    public static byte recordBuf[];
    public static boolean gameEnding;
    public static boolean autoMove;
    public static long bestTime;
    public static long elapsedTime;
    public static int moveStack[];
    public static int evalHistory[];
    public static int moveCount;
    public static int entryCount;
    public static int animationStep;
    public static boolean deepLine;
    public static String inputText2;
    public static boolean advicePending;
    public static int cursorPos;
    public static long elapsedBase;
    public static long elapsedPrev;
    public static boolean autoMode;
    public static byte gameMode;
    public static byte sideToMove2;
    public static byte turnColor;
    public static long elapsedTime2;
    public static long baseTime;
    public static long lastScore;
    public static Graphics graphics;
    public static boolean adviceActive;
    public static boolean hasNewBest;
    public static int selectedRow;
    public static int fromRank;
    public static byte boardBytes[];
    private static boolean busy;
    private static int addedRecords;
    public static byte questionOffset;
    public static byte levelOffset;
    public static byte levelSetting;
    public static byte depthOffset;
    public static byte gridSetting;
    public static byte ghostSetting;
    public static byte bonusSetting;
    public static byte defaultDifficulty;
    public static byte playerSetting;
    private static byte savedSound;
    private static byte repeatCount;
    private static byte savedLevel;
    private static byte savedSpeed;
    private static byte savedGrid;
    private static byte savedGhost;
    private static byte savedBonus;
    private static byte savedMode2;
    private static byte savedPlayer;
    private static byte savedMusic;
    public static short levelTable[];
    public static int levelNumber;
    public static int gameState;
    private static byte menuIndex;
    private static byte exitCode;
    private static byte menuItemIds[][];
    private static byte menuEnabled[][];
    public static int currentQuestion;
    public static int continueCount;
    public static int levelRequest;
    public static int loadCount;
    public static int highScores[];
    public static byte resourceData[];
    public static int bestTimes[];
    public static short bestScores[];
    public static boolean quitRequested;

    /**
     * Little-endian 32 bits: bytes 01 02 00 00 give 0x0201 = 513.
     */
    private static int readInt(byte data[], int pos)
    {
        return (data[pos + 0] & 0xFF) |
                ((data[pos + 1] & 0xFF) << 8) |
                ((data[pos + 2] & 0xFF) << 16) |
                ((data[pos + 3] & 0xFF) << 24);
    }

    // Combines eight little-endian bytes; the shifts are evaluated as int.
    private static long readLong(byte data[], int pos)
    {
        return (data[pos + 0] & 0xFF) |
                ((data[pos + 1] & 0xFF) << 8) |
                ((data[pos + 2] & 0xFF) << 16) |
                ((data[pos + 3] & 0xFF) << 24) |
                ((data[pos + 4] & 0xFF) << 32) |
                ((data[pos + 5] & 0xFF) << 40) |
                ((data[pos + 6] & 0xFF) << 48) |
                ((data[pos + 7] & 0xFF) << 56);
    }

    /**
     * Reads 144 board bytes, then 96 score bytes into blackScores[24..119], then three int arrays,
     * five ints, two longs and two single bytes. Returns the position just past them.
     */
    public static int restoreState(byte data[], int pos)
    {
        System.arraycopy(data, pos, boardCells, 0, boardCells.length);
        pos += boardCells.length;
        // blackScores must have at least 120 entries.
        for (int i = 24; i < 120; i++)
        {
            blackScores[i] = data[pos++] & 0xFF;
        }

        pos = readIntArray(pieceCounts, data, pos);
        pos = readIntArray(indexTable, data, pos);
        pos = readIntArray(pieceSquares, data, pos);
        maxCombo = readInt(data, pos);
        pos += 4;
        beta = readInt(data, pos);
        pos += 4;
        blackKingSquare = readInt(data, pos);
        pos += 4;
        roundCount = readInt(data, pos);
        pos += 4;
        blackKingMoved = readInt(data, pos);
        pos += 4;
        elapsedBase = readLong(data, pos);
        pos += 8;
        elapsedPrev = readLong(data, pos);
        pos += 8;
        moveIndex2 = data[pos++] & 0xFF;
        difficulty = data[pos++] & 0xFF;
        // The restored difficulty is also copied into ChessHelper.moveFlags[0].
        ChessHelper.moveFlags[0] = (byte)difficulty;
        return pos;
    }

    public static void loadGame(byte data[])
    {
        autoMove = false;
        resetGame(boardBytes);
        int pos = 0;
        // Skips a 20-byte header (1 + 15 + 4). Byte 20 packs three flags: bit 0 turnColor, bit 1
        // sideToMove2, bit 2 gameMode.
        pos++;
        pos += 15;
        pos += 4;
        byte b = data[pos++];
        turnColor = (byte)(b & 1);
        sideToMove2 = (byte)(b >> 1 & 1);
        gameMode = (byte)(b >> 2 & 1);
        levelNumber = data[pos++] & 0xFF;
        gameState = data[pos++] & 0xFF;
        entryCount = data[pos++] & 0xFF;
        entryCount |= (data[pos++] & 0xFF) << 8;
        moveCount = data[pos++] & 0xFF;
        moveCount |= (data[pos++] & 0xFF) << 8;
        animationStep = data[pos++] & 0xFF;
        animationStep |= (data[pos++] & 0xFF) << 8;
        // The board block follows only when animationStep is positive. Without it, the move and
        // evaluation pairs start right after the 16-bit counts.
        if (animationStep > 0)
        {
            pos = restoreState(data, pos);
        }
        // moveStack and evalHistory must have at least entryCount slots. The count is 16 bits, so
        // it can reach 65535.
        for (int i = 0; i < entryCount; i++)
        {
            moveStack[i] = readInt(data, pos);
            pos += 4;
            evalHistory[i] = readInt(data, pos);
            pos += 4;
        }

        data = null;
        System.gc();
        resetTimer();
        // setLevelParams indexes levelTable with 9 * (levelNumber - 1), which needs levelNumber >=
        // 1. Mode 1 runs with levelNumber 0, so it is skipped.
        if (gameMode != 1)
        {
            setLevelParams();
        }
        // The stored moveCount and turnColor are replaced here, so play resumes at move 0 with
        // turnColor 0 whatever the data held.
        moveCount = 0;
        turnColor = 0;
        sideToMove = 1;
        screenState = 68;
        return;
    }

    public static void restoreScore()
    {
        if (gameMode == 1)
        {
            sideToMove2 = turnColor;
        }
        elapsedTime2 = 0L;
        if (entryCount > 0)
        {
            // The last evaluation entry becomes the score. With no entries the score stays 0.
            elapsedTime2 = evalHistory[entryCount - 1];
            lastScore = elapsedTime2;
        }
    }

    public static void restoreSession(byte data[])
    {
        int pos = 0;
        // Skips a 16-byte header. The record is then 2 bytes and three 8-byte values, 42 bytes in
        // all.
        pos++;
        pos += 15;
        currentQuestion = data[pos++] & 0xFF;
        continueCount = data[pos++] & 0xFF;
        bestTime = readLong(data, pos);
        pos += 8;
        elapsedTime = readLong(data, pos);
        pos += 8;
        baseTime = readLong(data, pos);
        pos += 8;
        data = null;
        System.gc();
        autoMove = true;
        hasNewBest = true;
        levelRequest = currentQuestion;
        loadCount = 1;
        screenState = 75;
    }

    public static void deleteRecord(int index)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(getString(87), true);
            rs.deleteRecord(index);
            // Reached only when deleteRecord did not throw, so the counter drops only for a record
            // that was actually removed.
            addedRecords--;
        } catch (Exception e)
        {
        }
        // The close is attempted even when opening or deleting failed. All exceptions here are
        // discarded.
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        } catch (Exception e)
        {
        }
    }

    public static void updateMenuMask()
    {
        quitRequested = false;
        active2 = true;
        // Every item is re-enabled first. The checks below only clear entries, so their order does
        // not matter.
        for (int i = 0; i < 6; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                menuEnabled[i][j] = 1;
            }

        }

        menuEnabled[1][0] = 0;
        menuEnabled[3][0] = 0;
        if (autoMove)
        {
            for (int i = 1; i < menuItemIds[2].length; i++)
            {
                menuEnabled[2][i] = 0;
            }

            menuEnabled[5][4] = 0;
            menuEnabled[5][2] = 0;
            menuEnabled[5][3] = 0;
            menuEnabled[5][1] = 0;
        }
        if (demoMode)
        {
            menuEnabled[5][2] = 0;
            menuEnabled[5][3] = 0;
        }
        if (addedRecords <= 0)
        {
            menuEnabled[0][6] = 0;
        }
        // Matches the close path in handleKeyPress, which ends the game instead once continueCount
        // exceeds 10 in autoMove.
        if (demoMode || autoMove && continueCount > 10)
        {
            menuEnabled[0][4] = 0;
        }
        if (gameMode == 1)
        {
            menuEnabled[2][5] = 0;
            menuEnabled[2][6] = 0;
            menuEnabled[2][7] = 0;
        }
        if (busy2)
        {
            menuEnabled[2][5] = 0;
            menuEnabled[2][6] = 0;
            menuEnabled[5][1] = 0;
        } else
        {
            menuEnabled[2][7] = 0;
        }
        if (moveCount == 0 || autoMode)
        {
            menuEnabled[2][1] = 0;
            menuEnabled[2][2] = 0;
        }
        if (moveCount == entryCount)
        {
            menuEnabled[2][3] = 0;
            menuEnabled[2][4] = 0;
        } else
        {
            menuEnabled[2][5] = 0;
            menuEnabled[2][6] = 0;
        }
        if (turnColor != sideToMove2)
        {
            menuEnabled[5][1] = 0;
        }
        if (gameOver2 || demoMode)
        {
            menuEnabled[2][5] = 0;
            menuEnabled[2][6] = 0;
            menuEnabled[2][7] = 0;
            menuEnabled[5][1] = 0;
        }
        advicePending = true;
    }

    private static void setMenuState(int index)
    {
        switch (index)
        {
            default:
                return;

            case 0: // '\0'
                if (addedRecords <= 0)
                {
                    menuEnabled[index][6] = 0;
                } else
                {
                    menuEnabled[index][6] = 1;
                }
                break;

            case 2: // '\002'
                break;

            case 1: // '\001'
                // The snapshot is taken only when entering from menu 0. Returning here from menu 3
                // must not overwrite it with values already edited, or cancel could no longer
                // restore them.
                if (menuIndex == 0)
                {
                    savedSound = questionOffset;
                    repeatCount = levelOffset;
                }
                if (questionOffset == 1)
                {
                    menuEnabled[index][2] = 0;
                    menuEnabled[index][3] = 0;
                } else
                {
                    menuEnabled[index][2] = 1;
                    menuEnabled[index][3] = 1;
                }
                break;

            case 3: // '\003'
                savedLevel = levelSetting;
                savedSpeed = depthOffset;
                break;

            case 4: // '\004'
                savedGrid = gridSetting;
                savedGhost = ghostSetting;
                savedBonus = bonusSetting;
                savedMusic = phase;
                break;

            case 5: // '\005'
                savedMode2 = defaultDifficulty;
                savedPlayer = playerSetting;
                break;
        }
        menuIndex = (byte)index;
        exitCode = 0;
        // Parks the cursor on the first enabled item. This never ends, or runs past the row, if
        // the row has no enabled item.
        for (; menuEnabled[menuIndex][exitCode] == 0; exitCode++)
        {
        }
    }

    private static void setLevelParams()
    {
        difficulty2 = levelNumber / 2;
        speedPhase = levelNumber % 2;
        // levelTable holds 9 shorts per level and levels start at 1. For example, levelNumber 5
        // gives difficulty2 2, speedPhase 1 and index 36 + gameState.
        dropDelay = levelTable[9 * (levelNumber - 1) + gameState];
        if (speedPhase == 0 && difficulty2 != 0 && difficulty2 != 2)
        {
            // Integer arithmetic truncates. For example, levelNumber 6 gives difficulty2 3 and
            // speedPhase 0, so a delay of 25 becomes 22.
            dropDelay = dropDelay * 9 / 10;
        }
    }

    private static void startGame()
    {
        pauseSearch();
        autoMove = false;
        demoMode = false;
        ChessHelper.clearCaches();
        selectedRow = -1;
        fromRank = -1;
        inputText2 = "";
        gameMode = questionOffset;
        sideToMove2 = levelOffset;
        // Mode 1 runs without level parameters, so levelNumber stays 0.
        if (gameMode != 1)
        {
            levelNumber = levelSetting;
            gameState = depthOffset;
            setLevelParams();
        } else
        {
            levelNumber = 0;
            gameState = 0;
        }
        // Settings are synced before the board is reset.
        ChessHelper.syncSettings(true);
        resetGame(boardBytes);
        advicePending = false;
        screenState = 6;
    }

    private void handleAction(int keys)
    {
        switch (menuItemIds[menuIndex][exitCode])
        {
            case 0:
                setMenuState(1);
                break;

            case 1:
                // 0x48 matches keys 8 and 64 (left), and 0x111 matches keys 1, 16 and 256. Key 1
                // therefore raises the value, while 0x8000 returns to item 3 of menu 1.
                if ((keys & 0x48) != 0)
                {
                    levelSetting--;
                    if (levelSetting < 1)
                    {
                        levelSetting = 9;
                    }
                    // A new level may have a different number of columns, so depthOffset restarts
                    // at 1.
                    depthOffset = 1;
                    break;
                }
                if ((keys & 0x111) != 0)
                {
                    levelSetting++;
                    if (levelSetting > 9)
                    {
                        levelSetting = 1;
                    }
                    depthOffset = 1;
                    break;
                }
                if ((keys & 0x8000) != 0)
                {
                    setMenuState(1);
                    exitCode = 3;
                }
                break;

            case 10:
                advicePending = false;
                screenState = 16;
                break;

            case 11:
                advicePending = false;
                screenState = 17;
                break;

            case 12:
                pauseSearch();
                screenState = 0;
                break;

            case 14:
                pauseSearch();
                advicePending = false;
                undoMove();
                break;

            case 15:
                pauseSearch();
                advicePending = false;
                requestUndo();
                break;

            case 16:
                pauseSearch();
                advicePending = false;
                redoMove();
                if (demoMode)
                {
                    tryStartMove();
                }
                break;

            case 17:
                pauseSearch();
                advicePending = false;
                requestRedo();
                finishTurn();
                break;

            case 18:
                if (turnColor == sideToMove2 && !adviceActive)
                {
                    beginQuickAdvice();
                }
                break;

            case 19:
                pauseSearch();
                advicePending = false;
                // Hands the move to the other side: turnColor 0 gives 1, and 1 gives 0.
                sideToMove2 = (byte)((turnColor + 1) % 2);
                selectedRow = -1;
                fromRank = -1;
                inputText2 = "";
                screenState = 6;
                break;

            case 20:
                advicePending = false;
                screenState = 6;
                markTurnChanged();
                break;

            case 21:
                advicePending = false;
                screenState = 42;
                break;

            case 22:
                advicePending = false;
                screenState = 21;
                break;

            case 23:
                if ((keys & 0x8000) == 0)
                {
                    levelOffset = levelOffset != 0 ? (byte)0 : 1;
                    break;
                }
                startGame();
                break;

            case 25:
                startGame();
                break;

            case 26:
                if ((keys & 0x8000) == 0)
                {
                    // Must keep items 2 and 3 in step with setMenuState case 1.
                    questionOffset = questionOffset != 1 ? (byte)1 : 0;
                    if (questionOffset == 1)
                    {
                        menuEnabled[menuIndex][2] = 0;
                        menuEnabled[menuIndex][3] = 0;
                    } else
                    {
                        menuEnabled[menuIndex][2] = 1;
                        menuEnabled[menuIndex][3] = 1;
                    }
                    break;
                }
                startGame();
                break;

            case 34:
                setMenuState(3);
                break;

            case 36:
                if ((keys & 0x48) != 0)
                {
                    if (depthOffset == 1)
                    {
                        // Stepping down from 1 wraps to the value in column 0 of the level's row.
                        depthOffset = (byte)(levelTable[9 * (levelSetting - 1)] & 0xff);
                    } else
                    {
                        depthOffset--;
                    }
                } else
                if ((keys & 0x111) != 0)
                {
                    // Stepping up wraps to 1 once the current column holds -1. The same -1 is
                    // shown as getString(100) by formatScore.
                    if (levelTable[9 * (levelSetting - 1) + depthOffset] == -1)
                    {
                        depthOffset = 1;
                    } else
                    {
                        depthOffset++;
                    }
                } else
                if ((keys & 0x8000) != 0)
                {
                    setMenuState(1);
                    exitCode = 3;
                }
                break;

            case 37:
                ghostSetting = ghostSetting != 0 ? (byte)0 : 1;
                break;

            case 39:
                advicePending = false;
                screenState = 10;
                break;

            case 40:
                if ((keys & 0x48) != 0)
                {
                    defaultDifficulty--;
                    if (defaultDifficulty < 0)
                    {
                        defaultDifficulty = 2;
                    }
                } else
                if ((keys & 0x28111) != 0)
                {
                    defaultDifficulty++;
                    if (defaultDifficulty > 2)
                    {
                        defaultDifficulty = 0;
                    }
                }
                break;

            case 45:
                bonusSetting = bonusSetting != 0 ? (byte)0 : 1;
                break;

            case 47:
                if ((keys & 0x48) != 0)
                {
                    gridSetting--;
                    if (gridSetting < 0)
                    {
                        gridSetting = 2;
                    }
                } else
                if ((keys & 0x28111) != 0)
                {
                    gridSetting++;
                    if (gridSetting > 2)
                    {
                        gridSetting = 0;
                    }
                }
                break;

            case 50:
                demoMode = false;
                ChessHelper.clearCaches();
                pauseSearch();
                // Cached tables are dropped before screen 75. levelRequest -1 marks a fresh start,
                // whereas restoreSession passes a stored question.
                highScores = null;
                resourceData = null;
                bestTimes = null;
                bestScores = null;
                System.gc();
                continueCount = 1;
                elapsedTime = 0L;
                hasNewBest = false;
                levelRequest = -1;
                loadCount = 1;
                baseTime = 0L;
                screenState = 75;
                advicePending = false;
                break;

            case 52:
                advicePending = false;
                animStep = 0;
                screenState = 31;
                break;

            case 53:
                advicePending = false;
                animStep = 0;
                screenState = 40;
                break;

            case 54:
                playerSetting = playerSetting != 1 ? (byte)1 : 0;
                gameOver = false;
                break;

            case 56:
                bonusRound = true;
                advicePending = false;
                screenState = 16;
                break;

            case 57:
                // Flips between 0 and 1, so phase must already be 0 or 1.
                phase = (byte)(1 - phase);
                break;

            default:
                break;
        }
    }

    private void moveUp()
    {
        // Wraps around and skips disabled items. It never ends if the whole row is disabled.
        do
        {
            exitCode--;
            if (exitCode < 0)
            {
                exitCode = (byte)(menuItemIds[menuIndex].length - 1);
            }
        } while (menuEnabled[menuIndex][exitCode] == 0);
    }

    private void moveDown()
    {
        do
        {
            exitCode++;
            if (exitCode >= menuItemIds[menuIndex].length)
            {
                exitCode = 0;
            }
        } while (menuEnabled[menuIndex][exitCode] == 0);
    }

    private void handleLeftKey(int keys)
    {
        if (menuIndex == 0)
        {
            setMenuState(5);
        } else
        if (menuIndex == 1 && exitCode <= 2)
        {
            handleAction(keys);
        } else
        if (menuIndex == 3 && exitCode <= 2)
        {
            handleAction(keys);
        } else
        if (menuIndex == 2)
        {
            setMenuState(0);
        } else
        if (menuIndex == 4)
        {
            if (exitCode == 0)
            {
                ChessHelper.syncSettings(true);
                setMenuState(2);
            } else
            {
                handleAction(keys);
            }
        } else
        if (menuIndex == 5)
        {
            if (exitCode == 2 || exitCode == 3)
            {
                handleAction(keys);
            } else
            {
                setMenuState(4);
            }
        }
    }

    /**
     * Right cycles menus 0, 2, 4, 5 and back to 0, and handleLeftKey walks the same ring in
     * reverse. Menus 1 and 3 are outside the ring, where left and right only change items 0 to 2.
     */
    private void handleRightKey(int keys)
    {
        if (menuIndex == 0)
        {
            setMenuState(2);
        } else
        if (menuIndex == 1 && exitCode <= 2)
        {
            handleAction(keys);
        } else
        if (menuIndex == 3 && exitCode <= 2)
        {
            handleAction(keys);
        } else
        if (menuIndex == 2)
        {
            setMenuState(4);
        } else
        if (menuIndex == 4)
        {
            // Settings are synced before leaving menu 4 by left or right.
            if (exitCode == 0)
            {
                ChessHelper.syncSettings(true);
                setMenuState(5);
            } else
            {
                handleAction(keys);
            }
        } else
        if (menuIndex == 5)
        {
            if (exitCode == 2 || exitCode == 3)
            {
                handleAction(keys);
            } else
            {
                setMenuState(0);
            }
        }
    }

    private void handleKeyPress(int keys)
    {
        switch (keys)
        {
            default:
                break;

            case 2: // '\002'
                moveUp();
                break;

            case 4: // '\004'
                moveDown();
                break;

            case 1: // '\001'
            case 32768:
                // Activates the item only when it is not item 0 and either key 1 was pressed or
                // the item is outside menu 4 and outside items 2 and 3 of menu 5. Otherwise the
                // menu closes, so key 32768 on those items closes the menu while key 1 activates
                // them.
                if (exitCode != 0 && ((menuIndex != 5 || exitCode != 2 && exitCode != 3) && menuIndex != 4 || keys != 32768))
                {
                    handleAction(keys);
                    break;
                }
                advicePending = false;
                ChessHelper.syncSettings(true);
                if (!autoMove && !demoMode)
                {
                    // delayCounter takes the chosen setting only outside autoMove and demo play.
                    delayCounter = defaultDifficulty;
                }
                if (autoMove && continueCount > 10)
                {
                    gameEnding = true;
                    screenState = 30;
                } else
                if (updateMenuMessage())
                {
                    showResult();
                } else
                {
                    screenState = 6;
                }
                break;

            case 8: // '\b'
            case 64: // '@'
                handleLeftKey(keys);
                break;

            case 16: // '\020'
            case 256: // '\u0100'
                handleRightKey(keys);
                break;

            case 4194304: 
                if (menuIndex == 1)
                {
                    questionOffset = savedSound;
                    levelOffset = repeatCount;
                    levelSetting = savedLevel;
                    depthOffset = savedSpeed;
                    setMenuState(0);
                    exitCode = 1;
                    break;
                }
                // Cancel in menus 1 and 3 restores the snapshot and steps back one level (to menu
                // 0 item 1, or to menu 1 item 3). In menus 4 and 5 it restores and closes the
                // menu.
                if (menuIndex == 3)
                {
                    levelSetting = savedLevel;
                    depthOffset = savedSpeed;
                    // menuIndex is still 3 here, so setMenuState(1) keeps the menu 1 snapshot.
                    setMenuState(1);
                    exitCode = 3;
                    break;
                }
                if (menuIndex == 4)
                {
                    gridSetting = savedGrid;
                    ghostSetting = savedGhost;
                    bonusSetting = savedBonus;
                    phase = savedMusic;
                } else
                if (menuIndex == 5)
                {
                    defaultDifficulty = savedMode2;
                    playerSetting = savedPlayer;
                }
                advicePending = false;
                ChessHelper.syncSettings(true);
                if (autoMove && continueCount > 10)
                {
                    gameEnding = true;
                    screenState = 30;
                } else
                if (updateMenuMessage())
                {
                    showResult();
                } else
                {
                    screenState = 6;
                }
                break;
        }
    }

    private static void drawText(String text, int x, int y, int anchor, int style)
    {
        switch (style)
        {
            default:
                break;

            case 2: // '\002'
                titleFont.selectImage(0);
                titleFont.drawString(graphics, text, x, y, anchor);
                break;

            case 3: // '\003'
                // Seven stripes across 128 px, alternating blue shades, are drawn under the text.
                // setColor ignores the top byte.
                for (int line = 0; line < 7; line++)
                {
                    graphics.setColor((line & 1) != 1 ? (255 << 24) + (0 << 16) + (0 << 8) + 160 : (255 << 24) + (0 << 16) + (0 << 8) + 255);
                    graphics.drawLine(0, y + 1 + line, 128, y + 1 + line);
                }

                titleFont.selectImage(0);
                titleFont.drawString(graphics, text, x, y, anchor);
                break;

            case 1: // '\001'
                boardSprite.selectImage(0);
                boardSprite.drawString(graphics, text, x, y, anchor);
                break;

            case 4: // '\004'
                boardSprite.selectImage(2);
                boardSprite.drawString(graphics, text, x, y, anchor);
                break;
        }
    }

    // Draws the triangle (x1,y1)-(x2,y2)-(x3,y3), filled with fillColor and outlined with borderColor.
    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int borderColor, int fillColor)
    {
        graphics.setColor(fillColor);
        // Rows run from the apex (x3,y3) up to y1 and down to y2, and each row's far end moves 2
        // px toward x1. This assumes x1 == x2 and y1 <= y3 <= y2.
        int step = x3 >= x1 ? -2 : 2;
        int x = x3;
        for (int y = y3; y >= y1; y--)
        {
            graphics.drawLine(x, y, x1, y);
            x += step;
        }

        x = x3;
        for (int y = y3; y <= y2; y++)
        {
            graphics.drawLine(x, y, x1, y);
            x += step;
        }

        graphics.setColor(borderColor);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x3, y3, x1, y1);
        graphics.drawLine(x3, y3, x2, y2);
    }

    private static void drawButton(String text, int x, int y, int style)
    {
        // Leaves room for the left arrow. Its base is at x - 2 and its apex at x - 12, and the 5
        // rows above and below the apex at 2 px each span that 10 px.
        x += 12;
        int borderColor = (255 << 24) + (0 << 16) + (0 << 8) + 255;
        int fillColor = (255 << 24) + (255 << 16) + (170 << 8) + 0;
        if (style == 3)
        {
            borderColor = (255 << 24) + (0 << 16) + (0 << 8) + 0;
            fillColor = (255 << 24) + (255 << 16) + (255 << 8) + 255;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, 89, 10);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, 89, 10);
        GameCanvas.fillTriangle(x - 2, y, x - 2, y + 10, x - 2 - 10, y + 5, borderColor, fillColor);
        // The right arrow mirrors the left one: its base is at x + 91 and its apex at x + 101.
        GameCanvas.fillTriangle(x + 2 + 89, y, x + 2 + 89, y + 10, x + 2 + 89 + 10, y + 5, borderColor, fillColor);
        if (style == 3)
        {
            boardSprite.selectImage(1);
        } else
        {
            boardSprite.selectImage(0);
        }
        boardSprite.drawString(graphics, text, x + 3, y + 1, 0);
    }

    private static String formatScore(byte levelPart, byte gridPart, boolean useBraces)
    {
        String result = null;
        // Indexes the same 9-column levelTable rows. An entry of -1 shows getString(100).
        short score = levelTable[9 * (levelPart - 1) + gridPart];
        if (score != -1)
        {
            if (useBraces)
            {
                result = score + " ''";
            } else if (score != 1)
            {
                result = score + getString(101);
            } else
            {
                String pluralForm = getString(101);
                result = score + pluralForm.substring(0, pluralForm.length() - 1);
            }
        } else
        {
            result = getString(100);
        }
        return result;
    }
}
