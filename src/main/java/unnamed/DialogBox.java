/*
 * Wraps the text once, at construction, to the panel width left after padding and the portrait;
 * paint then draws only the slice of lines that starts at firstLine and fits between top and
 * bottom, and advance moves that slice forward one page at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text shown page by page in a panel, with the speaker's portrait at the top left: advance()
 * turns the page; finished is true on the last page.
 */
public final class DialogBox {
	public boolean finished;
	private int top;
	private int left;
	private int bottom;
	private Image portrait;
	private String[] lines;
	private int linesPerPage;
	private int firstLine;

	public DialogBox(int top, int left, Image portrait, String text) {
		this.top = top;
		this.left = left;
		this.portrait = portrait;
		this.bottom = GameContext.screenHeight - HudRenderer.panelHeight - 3 * HudRenderer.topOffset;
		TextUtil.setFont(1);
		int width = GameContext.screenWidth - 2 * left - 4 * HudRenderer.textPaddingX;
		if (portrait != null) {
			width -= portrait.getWidth() + HudRenderer.rowSpacing;
		}
		this.lines = TextUtil.wrapText(text, width);
		// At least one line a page, so a panel shorter than a line still shows text and advance
		// still moves on.
		this.linesPerPage = Math.max(1, (this.bottom - top - 2 * HudRenderer.textPaddingY) / TextUtil.lineHeight());
		this.firstLine = 0;
		this.finished = this.lines.length <= this.linesPerPage;
	}

	/** shows the next page */
	public final void advance() {
		if (!this.finished) {
			this.firstLine += this.linesPerPage;
			// Set once the current page reaches the last line: with 7 lines at 3 a page the pages
			// start at 0, 3 and 6, and finished turns true on the move to 6.
			this.finished = this.firstLine + this.linesPerPage >= this.lines.length;
		}
	}

	public final void paint(Graphics g, int delta) {
		HudRenderer.drawPanelSelected(this.top, this.left, this.bottom, GameContext.screenWidth - this.left, g);
		int textLeft = this.left + 2 * HudRenderer.textPaddingX;
		int y = this.top + HudRenderer.textPaddingY;
		if (this.portrait != null) {
			g.drawImage(this.portrait, textLeft, y, 0);
			textLeft += this.portrait.getWidth() + HudRenderer.rowSpacing;
		}
		TextUtil.setFont(1);
		for (int idx = this.firstLine; idx < this.lines.length && idx < this.firstLine + this.linesPerPage; ++idx) {
			TextUtil.drawString(this.lines[idx], textLeft, y + (idx - this.firstLine) * TextUtil.lineHeight());
		}
	}

	public final void release() {
		this.portrait = null;
		this.lines = null;
	}
}
