import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

	public static ImageFont pieces[];

	public static ImageFont boardSprite;

	public static ImageFont titleFont;

	public static ImageFont cursor;

	public static ImageFont bigFont;

	public static ImageFont bannerSprite;

	public String caption;

	public static boolean active2 = true;

	private static Command okCommand = new Command("", Command.SCREEN, 1);

	public static boolean gameOver;

	public static boolean gameOver2 = false;

	public static boolean demoMode;

	public static boolean bonusRound;

	public static long frameDelay = 100L;

	public static int difficulty2 = 2;

	public static int screenState = 0;

	public static int animStep = 0;

	public static boolean loaded;

	public static int frameIndex;

	public static int[][] boardLayout;

	public static final int BOARD_SIZE = 8;

	public static final int WINDOW_WIDTH = 128;

	public static final int WINDOW_HEIGHT = 128;

	public static final int BOARD_X_OFFSET = 26;

	public static final int BOARD_Y_OFFSET = 26;

	public static final int CELL_SIZE = 12;

	public static int delayCounter;

	public static String blankLabel;

	public static String messageText; // text of the current info screen

	public static String checkLabel;

	public static String blackText;

	public static boolean autoMove;

	public static int[] evalHistory;

	public static int moveCount;

	public static int entryCount;

	public static String inputText2;

	public static int cursorPos;

	public static long elapsed; // elapsed time

	public static long blackTime;

	public static long elapsedBase;

	public static long elapsedPrev;

	public static boolean autoMode;

	public static byte gameMode;

	public static byte sideToMove2; // side to move: 0 or 1

	public static byte turnColor;

	public static ImageFont menuItems[];

	public static int introStep;

	public static long elapsedTime2;

	public static Graphics graphics;

	public static String[] dataLines;

	public static boolean adviceActive;

	public static boolean countingDown;

	public static int anim;

	public static boolean cursorVisible;

	public static int hintLevel;

	public static int selectedRow;

	public static int fromRank;

	public static int maxProgress;

	public static int col;

	public static int progressStep;

	public static int menuPage;

	public static int delayCounter2;

	public static int counter;

	public static int highlightIndex;

	private static int entryCount2;

	private static byte itemNames[][];

	private static byte itemFlags[];

	private static byte itemValues[][];

	private static byte itemSubtypes[];

	private static byte itemLevels[];

	private static byte itemCounts[];

	private static long itemScores[];

	public static byte ghostSetting;

	public static byte bonusSetting;

	public static byte defaultDifficulty;

	public static boolean gameOver3;

	public static byte blockOne[][];

	public static byte blockTwo[][];

	public static byte blockThree[][];

	public void stepProgress(boolean finish) {
		// A step that would reach or pass maxProgress is skipped, so only finish reaches the
		// maximum. With a maximum of 100 and a step of 30, col stops at 90.
		if (!finish) {
			// Advance progress bar by one step, capped at the maximum width
			if (col + progressStep < maxProgress) {
				col += progressStep;
			}
		} else {
			col = maxProgress;
		}

		// Request a screen repaint and flush pending paint operations immediately
		repaint();
		// serviceRepaints blocks until the pending paint has run, so the bar updates even while
		// the caller keeps working.
		serviceRepaints();
	}

	public static void drawTime(long millis, int y, int fontIndex) {
		// Break elapsed milliseconds into hours, minutes, and seconds
		long seconds = millis / 1000;
		// 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as " 1:02:05". Hours are not
		// capped, so 100 h or more widens the string.
		long hours = seconds / 3600;
		long rem = seconds % 3600;
		long minutes = rem / 60;
		long secs = rem % 60;

		// Pad hours: single-digit values get a leading space, always appended with a colon
		String text = "";
		if (hours < 10) {
			text = String.valueOf(text) + " " + hours + ":";
		} else {
			text = String.valueOf(text) + hours + ":";
		}

		// Pad minutes: single-digit values are preceded by a zero, always appended with a colon
		if (minutes < 10) {
			text = String.valueOf(text) + "0" + minutes + ":";
		} else {
			text = String.valueOf(text) + minutes + ":";
		}

		// Append seconds with leading zero for single-digit values
		if (secs < 10) {
			text = String.valueOf(text) + "0" + secs;
		} else {
			text = String.valueOf(text) + secs;
		}

		// Render the formatted time string using the requested font
		boardSprite.selectImage(fontIndex);

		if (ghostSetting == 0) {
			// Standard layout: clear the background and draw the time at a fixed x position
			graphics.setColor(-16711631);
			// Clears a 29 by 6 area first, because the time is redrawn in place.
			graphics.fillRect(92, y + 1, 29, 6);
			boardSprite.drawString(graphics, text, 92, y, 0);
		} else {
			// Alternate layout: the passed value is used as the x position on the top row
			graphics.setColor(-16711631);
			graphics.fillRect(y, 1, 29, 6);
			boardSprite.drawString(graphics, text, y, 0, 0);
		}
	}

	/**
	 * Splits clock time between the two sides using the timestamps in evalHistory. Intervals that
	 * end at even indices go to elapsed, and the rest go to blackTime. Example: both bases are 0,
	 * evalHistory is {5, 8, 12, 20}, and moveIndex is 3 but not the latest move. Then elapsed = 5
	 * + (12 - 8) = 9 and blackTime = 12 - 9 = 3, which is the 5-to-8 interval.
	 */
	private static void updatePosition(int moveIndex) {
		long total = elapsedBase + elapsedPrev;

		if (moveCount == entryCount && !autoMode) {
			updateTimer();
		}

		blackTime = elapsedPrev;
		elapsed = elapsedBase;

		if (moveIndex == 0) {
			if (entryCount == 0 && !autoMode) {
				// The cast narrows elapsedTime2 to 32 bits before the base times are subtracted.
				elapsed = (int) elapsedTime2 - total;
			}
		} else {
			elapsed += evalHistory[0] - total;

			for (int k = 2; k < moveIndex; k += 2) {
				elapsed += (long) (evalHistory[k] - evalHistory[k - 1]);
			}

			// At the latest move the entry at moveIndex itself is read, so evalHistory must hold
			// moveIndex + 1 entries. An even index also closes one more interval for elapsed.
			if (moveIndex == entryCount && !autoMode) {
				if (moveIndex % 2 == 0) {
					elapsed += (long) (evalHistory[moveIndex] - evalHistory[moveIndex - 1]);
				}
				blackTime = evalHistory[moveIndex] - elapsed;
			} else {
				blackTime = evalHistory[moveIndex - 1] - elapsed;
			}
		}
	}

	public static void drawStatus() {
		// Nothing is drawn while a message box is shown
		if (active2) {
			return;
		}

		if (!autoMode) {
			updatePosition(moveCount);
		}

		// Rows for the two clocks
		int ROW0 = 119;
		int ROW1 = 0;
		int draw = 0;
		if (ghostSetting == 1) {
			ROW0 = 0;
			ROW1 = 119;
		}

		// Draw player and opponent elapsed clocks when not in demo mode
		if (!demoMode) {
			if (ghostSetting == 1) {
				// With ghostSetting 1, drawTime uses this argument as an x position on the top
				// row, so 92 and 7 are columns, not rows.
				drawTime(elapsed, bonusSetting != 1 ? 92 : 7, 1);
				drawTime(blackTime, bonusSetting != 1 ? 7 : 92, 2);
			} else {
				drawTime(elapsed, bonusSetting != 1 ? ROW0 : ROW1, 1);
				drawTime(blackTime, bonusSetting != 1 ? ROW1 : ROW0, 2);
			}

			// measureString stores its result in the static ImageFont.textWidth, so it must run
			// just before that field is read. A width of 40 centres the text at (128 - 40) / 2 =
			// 44.
			boardSprite.measureString(getString(120));
			int tw = ImageFont.textWidth;
			if (autoMode || screenState == 42) {
				if (!autoMode || screenState != 7) {
					// showMessage sets active2, so later drawStatus calls return at once until it
					// is cleared.
					showMessage(getString(120));
				}
			} else if (!demoMode && !gameOver2 && moveCount == entryCount) {
				if (sideToMove2 == 0 && (turnColor == 1 || screenState == 42)) {
					// Marks that a turn text was drawn, so the side labels below are skipped.
					draw = 1;
					boardSprite.selectImage(2);
					boardSprite.drawString(graphics, getString(120), (128 - tw) / 2, bonusSetting != 1 && ghostSetting != 1 ? ROW1 : ROW0, 0);
				} else if (sideToMove2 == 1 && (turnColor == 0 || screenState == 42)) {
					draw = 1;
					boardSprite.selectImage(1);
					boardSprite.drawString(graphics, getString(120), (128 - tw) / 2, bonusSetting == 1 && ghostSetting == 0 ? ROW1 : ROW0, 0);
				}
			}
		}

		// Fallback: draw side labels if no indicator was shown above
		if (draw == 0) {
			if (ghostSetting == 0) {
				boardSprite.selectImage(1);
				boardSprite.drawString(graphics, checkLabel, 53, bonusSetting == 0 ? 119 : 0, 0);
				boardSprite.selectImage(2);
				boardSprite.drawString(graphics, blackText, 53, bonusSetting == 1 ? 119 : 0, 0);
			} else {
				int len = bonusSetting == 1 ? blackText.length() : checkLabel.length();
				System.out.println("l=" + len);
				int i = 0;
				// Labels longer than five characters move 6 px left. The five-space blankLabel set
				// in resetGame does not move.
				if (len > 5) {
					i = 6;
				}

				boardSprite.selectImage(1);
				boardSprite.drawString(graphics, checkLabel, bonusSetting == 1 ? 40 - i : 70 - i, 0, 0);
				boardSprite.selectImage(2);
				boardSprite.drawString(graphics, blackText, bonusSetting == 0 ? 40 - i : 70 - i, 0, 0);
			}
		}
	}

	/**
	 * Draws a framed list of up to three 10 px rows, starting 6 px below posY at entry menuPage.
	 * Detail text for the highlighted entry goes below the frame. The highlight shows only when
	 * counter equals charFont.
	 */
	public static void drawListItem(int posX, int posY, int width, int height, int topBarY, int bottomBarY, boolean isActive) {
		// Layout constants
		final int ITEM_HEIGHT = 10;
		final int TOP_Y = 6;
		final int BORDER_INSET = 1;
		final boolean SHOW_DETAIL = true;

		int backFont = counter == 1 ? 3 : 1;

		int listCount = 0;
		int charFont = 0;

		switch (screenState) {
		case 15:
			listCount = 3;
			charFont = 1;
			break;
		case 22:
			listCount = 3;
			charFont = 1;
			break;
		default:
			if (entryCount2 >= 10) {
				backFont = 4;
			}
			listCount = 3;
			charFont = 2;
			break;
		}

		drawText(getString(61), 64, 22, 1, backFont);

		graphics.setColor(255, 156, 0);
		graphics.drawLine(posX + BORDER_INSET, posY,          posX + width - BORDER_INSET, posY);
		graphics.drawLine(posX,                posY + BORDER_INSET, posX,                 posY + height - 2);
		graphics.drawLine(posX + BORDER_INSET, posY + height - 1, posX + width - BORDER_INSET, posY + height - 1);
		graphics.drawLine(posX + width,        posY + height - 2, posX + width,         posY + BORDER_INSET);

		graphics.drawLine(posX + 1, topBarY, posX + width - 1, topBarY);
		graphics.drawLine(posX + 1, bottomBarY, posX + width - 1, bottomBarY);

		if (isActive) {
		graphics.setColor(2, 79, 253);
		graphics.fillRect(posX+1, posY + 1, width -1, topBarY - posY - 1);   // top rect
		graphics.fillRect(posX+1 , bottomBarY + 1, width - 1, posY + height - bottomBarY - 2);   // bottom rect
		}

		if (topBarY != bottomBarY) {
			// The up arrow appears when earlier entries are scrolled off.
			if (menuPage != 0) {
					graphics.setColor(254, 211, 116);
					graphics.drawLine(posX + width / 2 - 1, posY + 2, posX + width / 2 + 1, posY + 2);
					graphics.drawLine(posX + width / 2 - 2, posY + 3, posX + width / 2 + 2, posY + 3);
					graphics.setColor(0, 39, 134);
					graphics.drawLine(posX + width / 2 - 2, posY + 4, posX + width / 2 + 2, posY + 4);
				}
			// The down arrow appears only when entries remain beyond the three shown.
			if (entryCount2 > listCount - 1 && counter < entryCount2 && menuPage + listCount < entryCount2) {
					graphics.setColor(0, 39, 134);
					graphics.drawLine(posX + width / 2 - 2, bottomBarY + 3, posX + width / 2 + 2, bottomBarY + 3);
					graphics.drawLine(posX + width / 2 - 1, bottomBarY + 4, posX + width / 2 + 1, bottomBarY + 4);
					graphics.setColor(254, 211, 116);
					graphics.drawLine(posX + width / 2 - 2, bottomBarY + 2, posX + width / 2 + 2, bottomBarY + 2);
					graphics.drawLine(posX + width / 2 - 1, bottomBarY + 3, posX + width / 2 + 1, bottomBarY + 3);
				}

			if (SHOW_DETAIL && bonusRound) {
				drawText(String.valueOf(getString(136)) + ": ", posX, posY + height + 4, 0, 1);
				drawText(String.valueOf(getString(137)) + ": ", posX, posY + height + 10 + 2, 0, 1);
				drawText(String.valueOf(getString(138)) +  ": ", posX, posY + height + 16 + 4, 0, 1);
			}

			int slot = menuPage;
			for (int j = 0; slot < entryCount2 && j != listCount; j++, slot++) {
				// Here j equals delayCounter2, so row offsets taken from delayCounter2 and from
				// slot - menuPage agree.
				if (j == delayCounter2 && counter == charFont) {
					// Highlighted item
					graphics.setColor(0, 0, 254);
					graphics.fillRect(posX, posY + 6 + 10 * delayCounter2, width, 10);
					graphics.setColor(255, 156, 0);
					graphics.drawRect(posX, posY + 6 + 10 * delayCounter2, width, 10);
					if (SHOW_DETAIL) {
						if (!bonusRound) {
							boardSprite.selectImage(3);
							boardSprite.drawString(graphics, bytesToString(itemNames[slot]), posX + 8, posY + 8 + 10 * (slot - menuPage) - 1, 0);

							if (itemFlags[slot] == 1) {
								drawText(getString(89), posX + 6, posY + height + 2, 0, 1);
								drawText(bytesToString(itemValues[slot]), posX + 54, posY + height + 2, 0, 1);
								drawText(getString(157), posX + 6, posY + height + ITEM_HEIGHT, 0, 1);
								if (itemSubtypes[slot] == 0) {
									String s1 = getString(91);
									// Drops the last character of the string; an empty string here
									// would throw.
									drawText("" + s1.substring(0, s1.length() - 1), posX + 54, posY + height + ITEM_HEIGHT, 0, 1);
								} else {
									drawText("" + getString(1 + itemSubtypes[slot] - 1), posX + 54, posY + height + ITEM_HEIGHT, 0, 1);
									drawText(getString(158), posX + 6, posY + height + 18, 0, 1);
									drawText("" + formatScore(itemSubtypes[slot], itemLevels[slot], true), posX + 54, posY + height + 18, 0, 1);
								}
							} else {
								boardSprite.selectImage(3);
								boardSprite.drawString(graphics, "Q", 128 - posX - 12 - 3, posY + 8 + 10 * (slot - menuPage) - 1, 0);
								drawText(getString(139), posX + 6, posY + height + 2, 0, 1);
								drawText(getString(79), posX + 6, posY + height + ITEM_HEIGHT, 0, 1);
								drawText("" + itemCounts[slot] + "/" + 10, posX + 54, posY + height + 2, 0, 1);
								drawText("" + itemScores[slot], posX + 54, posY + height + ITEM_HEIGHT, 0, 1);
							}
						} else {
							// Bonus round detail layout
							boardSprite.selectImage(3);
							boardSprite.drawString(graphics, "" + bytesToString(blockOne[slot]) + "-" + bytesToString(blockTwo[slot]), posX + 2, posY + 8 + 10 * (slot - menuPage) - 1, 0);
							drawText(bytesToString(blockOne[slot]), posX + 28, posY + height + 4, 0, 1);
							drawText(bytesToString(blockTwo[slot]), posX + 28, posY + height + ITEM_HEIGHT + 2, 0, 1);
							drawText(bytesToString(blockThree[slot]), posX + 28, posY + height + 20, 0, 1);
						}
					}
				} else {
					// Normal item
					graphics.setColor(253, 188, 0);
					graphics.fillRect(posX, posY + 6 + 10 * (slot - menuPage), width, 10);
					graphics.setColor(255, 156, 0);
					graphics.drawRect(posX, posY + 6 + 10 * (slot - menuPage), width, 10);
					if (!bonusRound) {
						boardSprite.selectImage(0);
						boardSprite.drawString(graphics, bytesToString(itemNames[slot]), posX + 8, posY + TOP_Y + 1 + 10 * (slot - menuPage), 0);
						if (itemFlags[slot] == 2) {
							boardSprite.drawString(graphics, "Q", 128 - posX - 12 - 3, posY + 6 + 2 + 10 * (slot - menuPage), 0);
						}
					} else {
						// bonus round normal item
						boardSprite.selectImage(0);
						boardSprite.drawString(graphics, "" + bytesToString(blockOne[slot]) + "-" + bytesToString(blockTwo[slot]), posX + 2, posY + 6 + 2 + 10 * (slot - menuPage), 0);
					}
				}
			}
		}
	}

	public void drawInfo(int textIndex) {
		int top = 3;
		graphics.setColor(-12298608);
		graphics.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		graphics.fillRect(0, 0, 128, 128);
		drawLogo();
		titleFont.selectImage(0);
		titleFont.drawString(graphics, getString(52), 64, top, 1);
		messageText = getString(textIndex + animStep);
		int y = 20;
		// The text must contain at least one '%'; with none, substring(0, -1) throws. The piece
		// after the last '%' is drawn after the loop.
		int delim = messageText.indexOf('%');
		String part = "";
		String rest = messageText;
		// Each '%'-separated piece goes on its own line; "~" stands for the caption
		while (true) {
			part = rest.substring(0, delim);
			rest = rest.substring(delim + 1);
			if (part.compareTo("~") == 0) {
				part = String.valueOf(getString(121)) + ": " + caption;
			}

			boardSprite.selectImage(1);
			boardSprite.drawString(graphics, "" + part, 64, y, 1);
			delim = rest.indexOf('%');

			// Pieces of five characters or fewer advance only 5 px, so short or empty pieces act
			// as half-line gaps.
			if (part.length() > 5) {
				y += 10;
			} else {
				y += 5;
			}
			if (delim == -1) {
				break;
			}
		}

		boardSprite.selectImage(1);
		boardSprite.drawString(graphics, "" + rest, 64, y, 1);

		// Soft-key labels for this page
		if (animStep == 0) {
			drawCommandLabels(3, 4);
		} else if (animStep == 3) {
			drawCommandLabels(5, 6);
		} else {
			drawCommandLabels(5, 4);
		}
	}

	public void drawDialog(int textIndex) {
		graphics.setColor(-12298608);
		graphics.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		graphics.fillRect(0, 0, 128, 128);
		drawLogo();
		titleFont.selectImage(0);
		titleFont.drawString(graphics, getString(53), 64, 3, 1);
		messageText = getString(textIndex + animStep);
		int y = 30;
		int x = 0;
		int delim = messageText.indexOf('%');
		String part = "";
		int f = 0;
		// The first piece is the heading. The text needs at least two '%'; otherwise the loop
		// calls substring with -1 and throws.
		part = messageText.substring(0, delim);
		String rest = messageText.substring(delim + 1);
		delim = rest.indexOf('%');
		titleFont.drawString(graphics, part, 64, 20, 1);

		// Starting position depends on the page
		if (animStep == 0) {
			x = 63;
			y = 40;
		} else if (animStep == 1) {
			x = 27;
			y = 50;
		} else if (animStep == 2) {
			x = 30;
			y = 40;
		}
		// Pieces alternate between two columns; a new row starts after each pair
		while (true) {
			part = rest.substring(0, delim);
			rest = rest.substring(delim + 1);
			boardSprite.selectImage(1);
			if ((f & 1) == 0) {
				boardSprite.drawString(graphics, "" + part, x, y, 8);
			} else {
				boardSprite.drawString(graphics, "" + part, x + 10, y, 4);
			}

			delim = rest.indexOf('%');
			if ((f & 1) == 0) {
				y += 0;
			} else {
				y += 10;
			}
			f++;
			if (delim == -1) {
				break;
			}
		}

		boardSprite.selectImage(1);
		if ((f & 1) == 0) {
			boardSprite.drawString(graphics, "" + rest, x, y, 8);
		} else {
			boardSprite.drawString(graphics, "" + rest, x + 10, y, 4);
		}

		// Soft-key labels for this page
		if (animStep == 0) {
			drawCommandLabels(3, 4);
		} else if (animStep == 2) {
			drawCommandLabels(5, 6);
		} else {
			drawCommandLabels(5, 4);
		}
	}

	public void drawOptions() {
		int x = 7;
		int y = 0;
		graphics.setColor(-12298608);
		graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		drawLogo();
		titleFont.selectImage(0);
		titleFont.drawString(graphics, getString(92), 30 + x, 3 + y, 0);
		// Each step adds 25 px, so the heading sits at y 28 and the four options at 50, 65, 80 and
		// 95. highlightIndex 0 to 3 picks which option uses font 3.
		y += 2 * CELL_SIZE+1;
		boardSprite.selectImage(0);
		boardSprite.drawString(graphics, getString(93), x, y + 3, 0);
		y += 2 * CELL_SIZE+1;
		int idx = 0;
		String name = getString(94);
		int c = idx++ == highlightIndex ? 3 : 1;
		drawText(name, x, y, 0, c);
		y += 15;
		name = getString(95);
		c = idx++ == highlightIndex ? 3 : 1;
		drawText(name, x, y, 0, c);
		y += 15;
		name = getString(96);
		c = idx++ == highlightIndex ? 3 : 1;
		drawText(name, x, y, 0, c);
		y += 15;
		name = getString(97);
		c = idx++ == highlightIndex ? 3 : 1;
		drawText(name, x, y, 0, c);
		drawCommandLabels(1, -1);
	}

	public static void resetGame(byte[] data) {
		turnColor = 0;
		gameOver = false;

		if (!autoMove && !demoMode) {
			initTranspositionTable();
		}

		gameOver3 = false;
		resetTimer();

		elapsedBase = 0L;
		elapsedPrev = 0L;
		selectedRow = -1;
		fromRank = -1;
		inputText2 = "";
		// Five spaces, so both side labels start five characters wide.
		blankLabel = "     ";

		checkLabel = blankLabel;
		blackText = blankLabel;
		countingDown = true;
		anim = 0;
		cursorVisible = false;
		gameOver2 = false;
		adviceActive = false;
		loadGame(data);

		// Runs after loadGame, so it overrides the side to move read from data. It also runs
		// before setStartCursor reads that side.
		if (gameMode == 1) {
			sideToMove2 = 0;
		}

		setStartCursor(sideToMove2);
		generateRootMoves(false);
		resetSequences();

		// Auto and demo games get no delay; otherwise defaultDifficulty sets it.
		if (autoMove || demoMode) {
			delayCounter = 0;
		} else {
			delayCounter = defaultDifficulty;
		}
	}

	public static void switchPlayer() {
		// Toggle the side to move between 0 and 1
		sideToMove2 = (byte) ((sideToMove2 + 1) % 2);

		// Clear the current selection
		fromRank = -1;
		selectedRow = -1;

		// Clear the pending input text
		inputText2 = "";
	}

	public static void drawGrid() {
		// Select stroke style 1 (dotted)
		graphics.setStrokeStyle(1);

		// Black stroke colour for the grid lines
		graphics.setColor(0);

		// Draw horizontal dotted lines down the window, skipping every other row
		for (int i = 1; i < WINDOW_HEIGHT; i += 2) {
			// Pixels on even rows and even columns are never drawn, so the screen below stays
			// partly visible.
			graphics.drawLine(0, i, WINDOW_WIDTH, i);
		}

		// Draw vertical dotted lines across the window, skipping every other column
		for (int i = 1; i < WINDOW_WIDTH; i += 2) {
			graphics.drawLine(i, 0, i, WINDOW_HEIGHT);
		}

		// Restore stroke style 0 (solid lines)
		graphics.setStrokeStyle(0);
	}

	public static void showMessage(String string) {
		// Set first, so drawStatus draws nothing over the box.
		active2 = true;
		// Cover the screen with a dotted black grid
		drawGrid();

		// Count the number of '%'-delimited lines to calculate modal height
		String q = string;
		int n = string.indexOf('%');
		int lines = 1;
		while (n != -1) {
			q = q.substring(n + 1);
			n = q.indexOf('%');
			lines++;
		}

		// Calculate modal box height: 12px per line plus 6px padding
		int h = lines * 12 + 6;
		graphics.setColor(2, 79, 253);
		graphics.fillRect(0, (WINDOW_HEIGHT - h) / 2, WINDOW_WIDTH, h);
		graphics.setColor(0xffffaa00);
		graphics.drawLine(0, (WINDOW_HEIGHT - h) / 2, WINDOW_WIDTH, (WINDOW_HEIGHT - h) / 2);
		graphics.drawLine(0, (WINDOW_HEIGHT + h) / 2, WINDOW_WIDTH, (WINDOW_HEIGHT + h) / 2);

		// Draw each line of the message at 12 pixel intervals
		String curr = string;
		int idx = 0;
		while (true) {
			n = curr.indexOf('%');
			String seg;
			if (n != -1) {
				seg = curr.substring(0, n);
				curr = curr.substring(n + 1);
			} else {
				seg = curr;
				curr = null;
			}

			titleFont.selectImage(0);
			titleFont.drawString(graphics, "" + seg, 64, (WINDOW_HEIGHT - h) / 2 + 12 * idx + 5, 1);
			idx++;
			if (n == -1) {
				break;
			}
		}
	}

	public void drawLogo() {
		pieces[1].drawFrame(graphics, 0, 13, 15, 0);
	}

	/**
	 * Gets cell.
	 * 
	 * @param x The x
	 * @param y The y
	 * @return the value.
	 */
	public static int getCell(int x, int y) {
		// Convert pixel x to column index, accounting for board margin offset
		x -= BOARD_X_OFFSET;
		// Whole cells and leftover pixels are mixed here. x = 50 gives 24 after the offset, so 2 *
		// 8 + 0 = 16, and x = 61 gives 35, so 2 * 8 + 11 = 27. Positions left of BOARD_X_OFFSET
		// give negative values, because Java division truncates toward zero.
		int c = x / CELL_SIZE * BOARD_SIZE + x % CELL_SIZE;

		// Convert pixel y to row index, accounting for board margin offset
		y -= BOARD_Y_OFFSET;
		// Same mapping for y. Rows are 64 entries apart in the table, so y = 38 in the x = 50
		// column reads index 16 + (8 << 6) = 528.
		int r = y / CELL_SIZE * BOARD_SIZE + y % CELL_SIZE;

		// Look up the table entry for this position
		return ChessHelper.lookup[c + (r << 6)];
	}

	/**
	 * Sets the cell.
	 * 
	 * @param x The x
	 * @param y The y
	 * @param col The col
	 */
	public static void setCell(int x, int y, int col) {
		// Convert pixel x to column index, accounting for board margin offset
		x -= BOARD_X_OFFSET;
		// Same mapping as getCell. The parameter col hides the static field col, and it is
		// narrowed to short before being added.
		int c = x / CELL_SIZE * BOARD_SIZE + x % CELL_SIZE;

		// Convert pixel y to row index, accounting for board margin offset
		y -= BOARD_Y_OFFSET;
		int r = y / CELL_SIZE * BOARD_SIZE + y % CELL_SIZE;

		// Add the value to the table entry for this position
		ChessHelper.lookup[c + (r << 6)] += (short) col;

	}
}
