/*
 * Holds one move record per instance and, in static members, the search's shared move stack plus
 * helpers for stored settings, game-end status, move text, text pagination and board markers. Move
 * generation reserves a slice of the preallocated moves array per ply with enterLevel, grows it
 * with addMoves, reads it with getMove and frees it with leaveLevel, so these calls must nest.
 * paginate writes '%' and '$' markers into a text buffer that drawLines and countSegments later
 * split on.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ChessHelper {

	/**
	 * These seven fields describe one move; copyFrom copies each of them, so a new field must be
	 * added there too.
	 */
	public byte enPassant;
	public byte from;
	public byte to;
	public byte capturedPiece;
	public byte promotion;
	public byte castling;
	public byte capturedIndex;

	public static int depth = 0;
	public static int[] offsets = new int[20];
	public static int[] counts = new int[20];
	/**
	 * Preallocated once so moves are written into existing objects; each ply owns the slice
	 * starting at offsets[depth] and holding counts[depth] moves.
	 */
	public static ChessHelper[] moves = new ChessHelper[350];
	public static int[] moveScores = new int[350];

	
	public static int maxUsed;
	static {
		for (int i = 0; i < moves.length; i++) {
			moves[i] = new ChessHelper();
		}

		for (int i = 0; i < 20; i++) {
			counts[i] = offsets[i] = 0;
		}

		maxUsed = 0;
	}
	public static int enterLevel() {
		// A child ply starts right after the parent's moves: with 30 moves at offset 0, the next
		// level starts at 30. depth must stay below 19 to index the 20-entry arrays.
		offsets[depth + 1] = offsets[depth] + counts[depth];
		depth++;
		return offsets[depth];
	}

	public static void addMoves(int n) {
		// Counts add up, so several calls at one ply extend the same slice; offset plus count must
		// stay within 350.
		counts[depth] += n;
		if (offsets[depth] + counts[depth] > maxUsed) {
			maxUsed = offsets[depth] + counts[depth];
		}
	}

	public static void leaveLevel() {
		// Zeroing the count lets the next enterLevel at this depth reuse the same slots from its
		// start.
		counts[depth] = 0;
		depth--;
	}

	public static ChessHelper getMove(int index) {
		return moves[offsets[depth] + index];
	}

	public static int getOffset() {
		return offsets[depth];
	}

	/**
	 * Indexed by piece code: codes that toNotation writes as n or b weigh 1, codes 0, 5, 6 and 13
	 * weigh 0, the rest weigh 4.
	 */
	public static byte[] pieceWeights = { 0, 4, 4, 1, 1, 0, 0, 4, 4, 4, 4, 1, 1, 0 };

	public static byte[] sideCounts = { 0, 0 };

	public void copyFrom(ChessHelper m) {
		this.enPassant    = m.enPassant;
		this.from     = m.from;
		this.to       = m.to;
		this.capturedPiece = m.capturedPiece;
		this.promotion= m.promotion;
		this.castling = m.castling;
		this.capturedIndex    = m.capturedIndex;
	}

	/**
	 * Uses one record. Bytes 0 to 8 hold settings, 9 and 10 hold the low 16 bits of bestScore (low
	 * byte first), and 11 holds markerSetting. Loading still requires 15 bytes.
	 */
	public static void syncSettings(boolean save) {
		RecordStore settingsStore = null;
		RecordEnumeration enumeration = null;
		int pos = 0;
		try {
			// Opening with create set to true makes the store on first use, so a first load finds
			// no record and leaves the settings unchanged.
			settingsStore = RecordStore.openRecordStore("CM_Settings", true);
			enumeration = settingsStore.enumerateRecords(null, null, false);

			if (save == true) {

				byte[] store = new byte[15];

				store[pos++] = GameCanvas.modeSetting;
				store[pos++] = GameCanvas.sideSetting;
				store[pos++] = GameCanvas.levelSetting;
				store[pos++] = GameCanvas.timeSetting;
				store[pos++] = GameCanvas.soundSetting;
				store[pos++] = GameCanvas.coordinateSetting;
				store[pos++] = GameCanvas.flipSetting;
				store[pos++] = GameCanvas.highlightSetting;
				store[pos++] = GameCanvas.startInfoSetting;
				store[pos++] = (byte) ( (GameCanvas.quizRecord) & 0xFF);
				store[pos++] = (byte) ( (GameCanvas.quizRecord >> 8) & 0xFF);
				store[pos++] = GameCanvas.markerSetting;

				// Only the first enumerated record is used: it is overwritten when present,
				// otherwise added.
				if (enumeration.hasNextElement())settingsStore.setRecord(enumeration.nextRecordId(), store, 0, store.length);
				else settingsStore.addRecord(store, 0, store.length);
			}
			else {
				if (enumeration.hasNextElement()) {
					byte[] store = settingsStore.getRecord(enumeration.nextRecordId());

					if ( (store != null) && (store.length >= 15)) {
						GameCanvas.modeSetting = store[pos++];
						GameCanvas.sideSetting = store[pos++];
						GameCanvas.levelSetting = store[pos++];
						GameCanvas.timeSetting = store[pos++];
						GameCanvas.soundSetting = store[pos++];
						GameCanvas.coordinateSetting = store[pos++];
						GameCanvas.flipSetting = store[pos++];
						GameCanvas.highlightSetting = store[pos++];
						GameCanvas.startInfoSetting = store[pos++];
						// Masking undoes sign extension: bytes 0xF4 and 0x01 give 244 | 256 = 500.
						GameCanvas.quizRecord = store[pos++] & 255;
						GameCanvas.quizRecord = GameCanvas.quizRecord | ( (store[pos++] << 8) & 65280);
						GameCanvas.markerSetting = store[pos++];

					}
				}
			}

			enumeration.destroy();
			enumeration = null;
		}
		catch (Exception exception) {
		}
		// Closing sits in its own try so the store is still closed after a failed read or write;
		// all exceptions are swallowed.
		try {
			if (settingsStore != null) settingsStore.closeRecordStore();
			settingsStore = null;
		}
		catch (Exception exception) {
		}
		System.gc();
	}

	public static int[] hashHistory = new int[320];

	public static short[] historyScores = new short[4096];

	public static byte[] gameHalfMoveClocks = new byte[320];

	/**
	 * Breaks text by pixel width, editing data in place; pos tracks page height from 20, adding 9
	 * per line. Returns 0 for null data.
	 */
	public static int paginate(byte[] data, int maxWidth, int maxSize, boolean useTitleFont) {
		int lineCount = 0;
		int pos = 20;
		int pageCount = 0;
		if (data == null) return pageCount;

		StringBuffer buffer = new StringBuffer();
		// rawIndex[k] is the index in data of char k of the filtered text.
		int[] rawIndex = new int[data.length];

		for (int i = 0; i < data.length; i++) {
			if (data[i] != 0) {
				// A line feed records its index but appends nothing, so the next kept byte
				// overwrites that slot; a carriage return becomes a space and can be a break
				// point.
				rawIndex[buffer.length()] = i;
				if (data[i] != 0x0D)
					if (data[i] != 0x0A)
						buffer.append( (char) data[i]);
					else continue;
				else
					buffer.append(' ');
			}
			else break;
		}

		String fullText = buffer.toString();
		System.gc();
		int start = 0, width = -1, tmp = -1;
		int idx = fullText.indexOf(' ', start);
		for (; idx != -1; ) {
			tmp = fullText.indexOf(' ', idx + 1);
			String tmpStr;

			// The candidate line runs from start up to the next space, or to the end for the last
			// word.
			if (tmp == -1) tmpStr = fullText.substring(start);
			else
				tmpStr = fullText.substring(start, tmp);
			if (useTitleFont == true)GameCanvas.titleFont.measureText(tmpStr);
			else
				GameCanvas.smallFont.measureText(tmpStr);

			// Break the line at the current space; '%' marks a line break, '$' a page break
			if (ImageFont.textWidth > maxWidth) {
				// rawIndex maps the space back to its byte in data, which may be the original
				// carriage return.
				data[rawIndex[idx]] = '%';
				start = idx + 1;
				pos += 9;
				// With maxSize 40, pos goes 20, 29, 38, 47, so the third break becomes '$' and the
				// next page starts again at 20.
				if (pos > maxSize) {
					data[rawIndex[idx]] = '$';
					pageCount++;
					pos = 20;
				}
				idx = tmp;
				continue;
			}

			idx = tmp;
			continue;
		}

		// Counts the last, unfinished page, so text without '$' gives 1.
		pageCount++;
		return pageCount;
	}

	/**
	 * Codes: 1 means no moves and not in check, 2 or 3 mean no moves in check by side to move, 5
	 * repetition, 6 insufficient material, 4 halfMoveClock over 100. Later checks override earlier
	 * ones.
	 */
	public static void updateStatus(int hasMoves) {
		if (hasMoves == 0) {
			if (GameCanvas.isInCheck()) {
				// turnColor 1 gives 2, any other value 3.
				if (GameCanvas.turnColor == 1) GameCanvas.gameResult = 2;
				else GameCanvas.gameResult = 3;
			}
			else {
				GameCanvas.gameResult = 1;
			}
		}
		else {
			if (GameCanvas.isRepetition()) GameCanvas.gameResult = 5;
			if (ChessHelper.hasInsufficientMaterial()) GameCanvas.gameResult = 6;

			if (GameCanvas.halfMoveClock > 100) GameCanvas.gameResult = 4;
		}
	}

	public static String toNotation(ChessHelper move) {
		String nota = new String();
		byte promo = move.promotion;
		byte from = move.from;
		byte to = move.to;

		// Both squares must map to files and ranks 1 to 8, otherwise the placeholder xxxx is
		// returned.
		if (GameCanvas.getRankIndex(from) >= 1 && GameCanvas.getRankIndex(from) <= 8 && GameCanvas.getFileIndex(from) >= 1 && GameCanvas.getFileIndex(from) <= 8 &&
			GameCanvas.getRankIndex(to) >= 1 && GameCanvas.getRankIndex(to) <= 8 && GameCanvas.getFileIndex(to) >= 1 && GameCanvas.getFileIndex(to) <= 8) {
			String fromRank = String.valueOf(GameCanvas.getRankIndex(from));
			String toRank = String.valueOf(GameCanvas.getRankIndex(to));
			// File 1 becomes 'a', so file 5 rank 2 to file 5 rank 4 gives e2e4.
			char fromFile = (char) (GameCanvas.getFileIndex(from) + 'a' - 1);
			char toFile = (char) (GameCanvas.getFileIndex(to) + 'a' - 1);
			nota = nota + fromFile + fromRank + toFile + toRank;
			switch (promo) {
				case 0:
					break;
				case 3:
				case 4:
					nota = nota + "n";
					break;
				case 7:
				case 8:
					nota = nota + "r";
					break;
				case 11:
				case 12:
					nota = nota + "b";
					break;
				// Any other nonzero promotion code is written as a queen.
				default:
					nota = nota + "q";
					break;
			}
			return nota;
		}
		else {
			return "xxxx";
		}
	}

	public static void clearCaches() {
		// Drops these references so the garbage collector can reclaim them; later users must
		// expect null.
		GameCanvas.tableValues = null;
		GameCanvas.classicOffsets = null;
		GameCanvas.blockOne = null;
		GameCanvas.blockTwo = null;
		GameCanvas.blockThree = null;
		GameCanvas.stageData = null;
		GameCanvas.authorBytes = null;
		GameCanvas.stageDataThree = null;
		GameCanvas.descBytes = null;
		System.gc();
	}

	public static boolean hasInsufficientMaterial() {
		sideCounts[0] = sideCounts[1] = 0;
		int i = 1;
		int loopLimit = GameCanvas.pieceListCount;

		for (; i <= loopLimit; i++) {
			int index = GameCanvas.pieceSquares[i];

			if (index != 0) {
				byte b = GameCanvas.boardCells[index];
				// The low bit of the piece code selects the side; piece-list entries with square 0
				// are skipped.
				sideCounts[b & 1] += pieceWeights[b];
			}
		}

		// One weight-1 piece per side gives 1 and 1, true; two on one side give 2, false; any
		// weight-4 piece gives false.
		return sideCounts[0] < 2 && sideCounts[1] < 2;
	}

	public static void drawLines(String text, int x, int y, int lineHeight, int anchor) {
		String line = null;
		int idx = 0, tmp = 0;
		// Each '%' ends a line, the next drawn lineHeight lower; the text after the last '%' is
		// drawn by the pass that ends the loop, so a trailing '%' yields an empty last line.
		while (tmp != -1) {
			tmp = text.indexOf('%', idx);
			if (tmp != -1) {
				line = text.substring(idx, tmp);

				GameCanvas.smallFont.drawString(GameCanvas.graphics, line, x, y, anchor);
				idx = tmp + 1;
				y += lineHeight;
				continue;
			}

			line = text.substring(idx);
			if (line != null)GameCanvas.smallFont.drawString(GameCanvas.graphics, line, x, y, anchor);
			idx = tmp + 1;
			y += lineHeight;
		}
	}

	public static void drawMoveMarkers(int packedMove, int color) {
		// No markers are drawn when markerSetting is 1.
		if (GameCanvas.markerSetting == 1) return;

		ChessHelper move = GameCanvas.unpackMove(packedMove);
		GameCanvas.graphics.setColor(color);

		// Squares are indexed on a 12-wide board with a two-square border
		int fromY = move.from / 12 - 2;
		int fromX = move.from - 12 * (fromY + 2) - 2;

		// flipSetting 1 turns the board 180 degrees.
		if (GameCanvas.flipSetting == 1) {
			fromY = 7 - fromY;
			fromX = 7 - fromX;
		}

		// Cells are 14 pixels wide from an 8-pixel margin with row 0 at the bottom, so square 26
		// unflipped gets a 13 by 13 box at (8, 106).
		GameCanvas.graphics.drawRect(8 + fromX * 14, 8 + (7 - fromY) * 14, 13, 13);

		int toY = move.to / 12 - 2;
		int toX = move.to - 12 * (toY + 2) - 2;

		if (GameCanvas.flipSetting == 1) {
			toY = 7 - toY;
			toX = 7 - toX;
		}

		GameCanvas.graphics.drawRect(8 + toX * 14, 8 + (7 - toY) * 14, 13, 13);
	}

	public static int countSegments(byte[] data) {
		int count = 0;

		if ( (data == null) || (data.length == 0)) {
			return count;
		}
		else {
			for (int i = 0; i < data.length; i++) {
				// Counts '$' page breaks from paginate, ignoring one in the last byte: a$b gives
				// 2, ab$ gives 1.
				if ( (data[i] == 36) && (i != data.length - 1)) {
					count++;
				}
			}

			return count + 1;
		}
	}

	/**
	 * Searches for enemyColor one ply shallower when above 2 and with shorter time limits. A best
	 * score below -530 counts as mate. skillLevel and turnColor are restored.
	 */
	public static boolean isMateAfter(int enemyColor) {
		if (GameCanvas.skillLevel == 0) {
			// At skillLevel 0 no search runs.
			if ( (GameCanvas.entryCount > 0) && (GameCanvas.droppedMoves == 0)) return true;
			else return false;
		}

		if (GameCanvas.inBook) return false;

		int savedSideToMove = GameCanvas.turnColor;
		int savedSkillLevel = GameCanvas.skillLevel;

		if (GameCanvas.skillLevel > 2) GameCanvas.skillLevel--;
		GameCanvas.frameInterval = 100L;
		GameCanvas.spinsPerPoll = 50L;


		// Any nonzero enemyColor maps to 1.
		GameCanvas.turnColor = (enemyColor == 0 ? 0 : 1);
		GameCanvas.engineBusy = true;
		// lastMoved receives the searched move; engineBusy is true only while findBestMove runs.
		GameCanvas.lastMoved.copyFrom(GameCanvas.findBestMove());
		GameCanvas.engineBusy = false;

		GameCanvas.skillLevel = savedSkillLevel;
		GameCanvas.turnColor = savedSideToMove;

		// A set searchAborted flag is consumed and forces false.
		if (GameCanvas.searchAborted == true) {
			GameCanvas.searchAborted = false;
			return false;
		}

		if (GameCanvas.bestMoveScore < -530) return true;
		else return false;
	}

	/**
	 * capturedPiece 13 or 0 gets '-', others 'x', so "e2e4" becomes "e2-e4". Codes 2 and 3 add '#' and
	 * check adds '+'. fromto needs at least 2 characters.
	 */
	public static String formatMove(String fromto, ChessHelper subMove) {
		String move = fromto;

		if (subMove.capturedPiece == 13 || subMove.capturedPiece == 0) move = move.substring(0, 2) + "-" + move.substring(2);
		else move = move.substring(0, 2) + "x" + move.substring(2);

		// gameResult is read as already set, so updateStatus must run for this position first to
		// get '#'.
		if (GameCanvas.gameResult == 2 || GameCanvas.gameResult == 3) move += "#";
		else if (GameCanvas.isInCheck()) move += "+";

		return move;
	}
}
