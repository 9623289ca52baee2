/*
 * Draws images and bitmap text from image strips. loadImages decodes a run of images from one
 * stream, selectImage picks the current one, and drawFrame shows one frame of a vertical strip.
 * For text, glyphIndex maps a character to a glyph number, the offset tables give each glyph's x
 * position and width in the font image, and measureText leaves the pixel width in the static
 * textWidth, which drawString and ChessHelper.paginate read.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont {

	public Image[] frames;
	public static int loadedCount = 0;
	public Image currentImage;
	public static int textWidth;
	public int scale = 1;

	public ImageFont() {
	}

	public void loadImages(InputStream stream, int[] sizes, int count) {
		try {
			frames = new Image[count];
			for (int i = 0; i < frames.length; i++) {
				// loadedCount is static and never reset here, so each call continues through sizes
				// where the previous load stopped.
				byte[] dataChunk = new byte[sizes[loadedCount]];
				new DataInputStream(stream).readFully(dataChunk, 0, dataChunk.length);
				currentImage = Image.createImage(dataChunk, 0, dataChunk.length);
				frames[i] = currentImage;
				loadedCount++;
			}
			currentImage = frames[0];
		}
		catch (Exception e) {
			System.out.println("Cannot create image !!!" + e);
		}
	}

	public void selectImage(int i) {
		if (i >= frames.length) {
			System.out.println("Error [palette TOO BIG] !!!");
			return;
		}
		currentImage = frames[i];
	}

	public void drawFrame(Graphics g, int i, int x, int y, int a) {
		if (currentImage == null) return;

		// currentImage stacks scale frames vertically; with height 36 and scale 3, frame 2 is
		// shifted up 24 pixels under a 12-pixel clip.
		int frameHeight = currentImage.getHeight() / scale;
		g.setClip(x, y, currentImage.getWidth(), frameHeight);
		g.drawImage(currentImage, x, y - frameHeight * i, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GameCanvas.WINDOW_WIDTH, GameCanvas.WINDOW_HEIGHT);
	}

	public static int[] extraChars = { 46, 45, 58, 43, 61, 33, 63, 161, 191, 47, 39, 94, 42, 64, 38, 35, 44, 169, 40, 41,
		231, 34 };

	public static int[] accentCodes = { 196, 228, 193, 225, 192, 224, 194, 226, 195, 227, 258, 259, 223, 223, 199, 231, 201,
		233, 200, 232, 202, 234, 205, 237, 204, 236, 206, 238, 209, 241, 214, 246, 211, 243, 210, 242, 213, 245, 212, 244, 350,
		351, 354, 355, 220, 252, 218, 250, 217, 249 };

	public static short[] wideGlyphOffsets = { 0, 7, 14, 21, 28, 35, 42, 49, 56, 60, 67, 74, 80, 90, 97, 104, 111, 119, 126,
		133, 141, 148, 155, 164, 171, 178, 185, 192, 198, 205, 212, 219, 226, 233, 240, 247, 254, 258, 265, 269, 277, 284, 288,
		296, 300, 308, 316, 320, 327, 334, 343, 353, 361, 365, 375, 380, 385, 385, 392, };

	/**
	 * Width of glyph k is entry k+1 minus entry k, as x positions in the small font image; its 59
	 * entries cover glyphs 0 to 57.
	 */
	public static short[] glyphOffsets = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 43, 48, 53, 57, 64, 69, 74, 79, 84, 89, 94, 99,
		104, 109, 116, 121, 126, 131, 136, 141, 146, 151, 156, 161, 166, 171, 176, 181, 184, 188, 191, 196, 201, 204, 209, 212,
		217, 224, 227, 234, 241, 250, 257, 264, 267, 276, 280, 284, 289, 294, };

	public static int indexIn(byte need, int[] arr) {
		for (int i = 0; i < arr.length; i++) {
			// Compares the byte as unsigned, so 161 still matches.
			if ( (need & 0xFF) == arr[i]) return i;
		}
		return -1;
	}

	public static int glyphIndex(char ch, int pos) {
		// Letters map case-insensitively to 0 to 25, digits to 26 to 35, extraChars from 36 on, so
		// '.' gives 36.
		if (ch <= '9' && ch >= '0') return ch - '0' + 26;
		if (ch <= 'Z' && ch >= 'A') return ch - 'A';
		if (ch <= 'z' && ch >= 'a') return ch - 'a';
		int index = indexIn( (byte) ch, extraChars);
		if (index != -1) return index + 36;
		return -1;
	}

	public static void drawClipped(Image src, int clipX, int clipY, int clipWidth, int clipHeight, int shiftX, int shiftY) {
		GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Offsetting the image places its point (shiftX, shiftY) at the clip corner, so only that
		// region shows.
		GameCanvas.graphics.drawImage(src, clipX - shiftX, clipY - shiftY, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.setClip(0, 0, GameCanvas.WINDOW_WIDTH, GameCanvas.WINDOW_HEIGHT);
	}

	public void measureText(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int idx = glyphIndex(text.charAt(i), i);
			if (this == GameCanvas.smallFont) {
				if (idx == -1) width += 3;
				else
					width += glyphOffsets[idx + 1] - glyphOffsets[idx];
			} else {
				if (idx == -1) width += 4;
				else
					width += wideGlyphOffsets[idx + 1] - wideGlyphOffsets[idx];
			}
		}
		// Neighbouring glyphs overlap by one pixel, so "AB" in smallFont is 5+5-1=9. An unknown
		// char counts 3-1 (4-1 in titleFont), the step drawString takes. An empty string yields 1.
		textWidth = width - (text.length() - 1);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		int width = 0;
		int corr = 0;

		// Anchor bits follow MIDP Graphics: 1 centres the text on x, 8 right-aligns it at x.
		if ( (anchor & 1) != 0) {
			measureText(text);
			corr = -textWidth / 2;
		}
		if ( (anchor & 8) != 0) {
			measureText(text);
			corr = -textWidth;
		}

		for (int i = 0; i < text.length(); i++) {
			int shiftY = 0;
			int shift = 0;
			int glyphHeight = 9;

			int idx = glyphIndex(text.charAt(i), i);

			if (idx == -1) {
				x += this == GameCanvas.titleFont ? 3 : 2;
			}
			else {
				width = glyphOffsets[idx + 1] - glyphOffsets[idx];

				if (this == GameCanvas.titleFont) {
					glyphHeight = 12;

					width = wideGlyphOffsets[idx + 1] - wideGlyphOffsets[idx];

					// Glyph strip wraps onto further rows of the font image
					if (wideGlyphOffsets[idx] >= 265) {
						shift = -265;
						shiftY = glyphHeight * 2;
					} else if (wideGlyphOffsets[idx] >= 133) {
						shift = -133;
						shiftY = glyphHeight;
					}

					drawClipped(currentImage, x + corr, y - 2, width, glyphHeight, wideGlyphOffsets[idx] + shift, shiftY);
				} else {
					// Small glyphs from offset 146, '3' onward, sit on a second row, so '3' is cut
					// from x 0, y 9.
					if (glyphOffsets[idx] >= 146) {
						shift = -146;
						shiftY = glyphHeight;
					}
					drawClipped(currentImage, x + corr, y, width, glyphHeight, glyphOffsets[idx] + shift, shiftY);
				}
				// Advancing by width minus one overlaps neighbours by a pixel, matching
				// measureText.
				x += (width - 1);
			}
		}
	}
}
