/*
 * Draws signed integers from three colored digit strips (red, blue, yellow) by copying one glyph
 * region per character. loadImages must run first: it loads the strips and fills the per-glyph
 * x-offset and width tables that measureWidth and drawNumber read. digitIndex maps each character
 * to a glyph index, and both methods advance by the same glyph width plus a one-pixel gap, so a
 * measured width matches the drawn one. unloadImages drops the images and tables, so drawing
 * afterwards needs another loadImages call.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DigitRenderer {

	/**
	 * Left edge of each glyph within a strip; indexes 0-9 are digits, 10 is '-', 11 is '+'.
	 */
	private static int[] glyphX;

	private static int[] glyphWidths;

	private static int glyphHeight;

	private static Image redDigits;

	private static Image blueDigits;

	private static Image yellowDigits;

	public static void loadImages() {

		redDigits = null;
		blueDigits = null;
		yellowDigits = null;

		redDigits = ImageLoader.load("/data/interface/R176x220/digits_red.png");
		blueDigits = ImageLoader.load("/data/interface/R176x220/digits_blue.png");
		yellowDigits = ImageLoader.load("/data/interface/R176x220/digits_yellow.png");

		// Height comes from the blue strip alone but is used for all three colors.
		glyphHeight = blueDigits.getHeight();

		glyphX = new int[12];
		glyphWidths = new int[12];

		for (int i = 0; i < DigitRenderer.glyphX.length; i++) {
			// Glyph cells are 13 px apart, so glyph 4 starts at x = 52; the default width of 11
			// leaves a margin inside each cell.
			DigitRenderer.glyphX[i] = i * 13;
			DigitRenderer.glyphWidths[i] = 11;
		}

		// Per-glyph widths that differ from 11: the digits 1 and 4, '-' (10) and '+' (11).
		DigitRenderer.glyphWidths[1] = 8;
		DigitRenderer.glyphWidths[4] = 12;
		DigitRenderer.glyphWidths[10] = 8;
		DigitRenderer.glyphWidths[11] = 12;
	}

	public static void unloadImages() {

		redDigits = null;
		blueDigits = null;
		yellowDigits = null;
		glyphWidths = null;
		glyphX = null;
	}

	private static int digitIndex(char ch) {
		switch (ch) {
			case '+':
				return 11;
			case '-':
				return 10;
			default:
				// Digits become 0-9 by subtracting '0' ('7' gives 7), so callers must pass only
				// digits and signs to stay inside the 12-entry tables.
				return ch - 48;
		}
	}

	public static final int measureWidth(String text) {
		int width = 0;
		for (int j = 0; j < text.length(); j++) {
			int glyph = digitIndex(text.charAt(j));
			// Example: "+10" measures (12+1) + (8+1) + (11+1) = 34 px.
			width += DigitRenderer.glyphWidths[glyph] + 1;
		}

		return width;
	}

	public static void drawNumber(int value, int x, int y, int color) {

		String text;
		// Positive values get an explicit '+'; zero prints as "0" and negatives keep their '-'.
		if (value > 0) {
			text = "+" + value;
		} else {
			text = "" + value;
		}
		int offset = 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = digitIndex(text.charAt(i));
			// An unknown color draws nothing, but the offset below still advances.
			switch (color) {
				case 0:
					GameContext.graphics.drawRegion(redDigits, DigitRenderer.glyphX[glyph], 0, DigitRenderer.glyphWidths[glyph],
							DigitRenderer.glyphHeight, Sprite.TRANS_NONE, x + offset, y, 0);
					break;
				case 1:
					GameContext.graphics.drawRegion(blueDigits, DigitRenderer.glyphX[glyph], 0, DigitRenderer.glyphWidths[glyph],
							DigitRenderer.glyphHeight, Sprite.TRANS_NONE, x + offset, y, 0);
					break;
				case 2:
					GameContext.graphics.drawRegion(yellowDigits, DigitRenderer.glyphX[glyph], 0, DigitRenderer.glyphWidths[glyph],
							DigitRenderer.glyphHeight, Sprite.TRANS_NONE, x + offset, y, 0);
					break;
				default:
					break;
			}
			offset += DigitRenderer.glyphWidths[glyph] + 1;
		}

	}

}
