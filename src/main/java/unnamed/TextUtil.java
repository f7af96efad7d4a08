package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text with the device's font: style 0 is the highlighted text, 1 the plain text on the panels,
 * 2 the small white text over the battle; an anchor of 8 centres a text on x, 2 ends it at x.
 */
public final class TextUtil {

	private static final int[] colors = new int[] { 0x9E1B1B, 0x2B1D14, 0xFFFFFF };

	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int style = 1;

	public static void setFont(int newStyle) {
		TextUtil.style = newStyle;
		TextUtil.font = Font.getFont(Font.FACE_PROPORTIONAL, newStyle == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static int lineHeight() {
		return TextUtil.font.getHeight();
	}

	public static int stringWidth(String text) {
		return TextUtil.font.stringWidth(text);
	}

	public static void drawString(String text, int x, int y) {
		drawString(text, x, y, 0);
	}

	public static void drawString(String text, int x, int y, int anchor) {
		if ((anchor & 8) != 0) {
			x -= stringWidth(text) / 2;
		} else if ((anchor & 2) != 0) {
			x -= stringWidth(text);
		}
		Graphics g = GameContext.graphics;
		g.setFont(TextUtil.font);
		g.setColor(colors[TextUtil.style]);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** breaks a text into lines no wider than width, at its line breaks and between words */
	public static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			String line = "";
			int wordStart = 0;
			while (wordStart < paragraph.length()) {
				int wordEnd = paragraph.indexOf(' ', wordStart);
				if (wordEnd == -1) {
					wordEnd = paragraph.length();
				}
				String word = paragraph.substring(wordStart, wordEnd);
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && stringWidth(candidate) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = candidate;
				}
				wordStart = wordEnd + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
