/*
 * Wraps text to the box width through TextUtil and draws a window of linesPerPage wrapped lines,
 * starting at scrollOffset, inside a HudRenderer panel. scrollUp and scrollDown move that window
 * one line at a time. Animated arrows above and below the box show whether more text lies in each
 * direction. setBounds re-wraps and clamps the window, and setText re-wraps at the current width
 * and returns to the top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 위아래로 스크롤 가능한 텍스트 창.
 */
public final class ScrollText {

	private int top;
	private int left;
	private int bottom;
	private int right;
	/** 원본 텍스트 */
	private String text;
	/** 래핑된 텍스트 줄 */
	private String[] lines;
	/** 가시 표시 줄 수 */
	private int linesPerPage;
	/** 스크롤 위치 */
	private int scrollOffset;
	/** 정렬 */
	private int alignment;

	public static byte ALIGN_LEFT         = 0;
	public static byte ALIGN_CENTER_FIRST = 1;
	public static byte ALIGN_CENTER       = 2;

	/** 애니메이션 틱 */
	private int animTick;
	/** 아이콘 이미지 */
	private Image icon;
	private boolean hasIcon;

	public ScrollText(int top, int left, int bottom, int right, String text, byte alignment) {
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
		this.text = text;
		this.scrollOffset = 0;
		
		// Example: top 10, bottom 110, textPaddingY 5 and line height 15 give (100 - 10) / 15 = 6
		// visible lines; the wrap width leaves two horizontal paddings on each side.
		this.linesPerPage = (bottom - top - 2 * HudRenderer.textPaddingY) / TextUtil.lineHeight();
		this.lines = TextUtil.wrapText(text, (right - left) - 4 * HudRenderer.textPaddingX);
		
		this.alignment = alignment;
		this.icon = null;
		this.hasIcon = false;
	}

	public ScrollText(int top, int left, int bottom, int right, String text) {
		this(top, left, bottom, right, text, ALIGN_LEFT);
	}
	
	public final void setBounds(int top, int left, int bottom, int right) {
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
		this.linesPerPage = (bottom - top - 2 * HudRenderer.textPaddingY) / TextUtil.lineHeight();
		this.lines = TextUtil.wrapText(text, (right - left) - 4 * HudRenderer.textPaddingX);
		// Keeps the window inside the new range: 10 lines with 6 per page turn offset 8 into 4,
		// and text shorter than one page gives 0.
		this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, this.lines.length - this.linesPerPage));
		this.hasIcon = icon != null && (bottom - top) > icon.getHeight() && (right - left) > icon.getWidth();
	}
	
	public final int getTextHeight() {
		return 2 * HudRenderer.textPaddingY + lines.length * TextUtil.lineHeight();
	}

	public final void setText(String text) {
		this.text = text;
		this.lines = null;
		this.lines = TextUtil.wrapText(text, (right - left) - 4 * HudRenderer.textPaddingX);
		this.scrollOffset = 0;
	}

	public final void paint(Graphics g, int tick) {
		TextUtil.setFont(1);
		this.animTick += tick;
		// animTick wraps into 0..900, so 850 + 100 becomes 50, and each third of the cycle picks a
		// different arrow colour.
		if (this.animTick > 900) {
			this.animTick -= 900;
		}
		
		Sprite arrowSprite;
		if (this.animTick < 300) {
			arrowSprite = HudRenderer.scrollGreySprite;
		} else if (this.animTick < 600) {
			arrowSprite = HudRenderer.scrollRedSprite;
		} else {
			arrowSprite = HudRenderer.scrollYellowSprite;
		}
		
		// 스크롤 화살표
		if (this.lines != null && this.linesPerPage < this.lines.length) {
			if (this.scrollOffset > 0) {
				arrowSprite.setTransform(Sprite.TRANS_NONE);
				arrowSprite.setPosition((this.left + (this.right - this.left) / 2) - arrowSprite.getWidth() / 2, (this.top - 1) - arrowSprite.getHeight());
				arrowSprite.paint(g);
			}
			
			if (this.scrollOffset < this.lines.length - this.linesPerPage) {
				arrowSprite.setTransform(Sprite.TRANS_ROT180);
				arrowSprite.setPosition((this.left + (this.right - this.left) / 2) - arrowSprite.getWidth() / 2, this.bottom + 2);
				arrowSprite.paint(g);
			}
		}
		
		// 선택 하이라이트 패널
		HudRenderer.drawPanelSelected(this.top, this.left, this.bottom, this.right, g);
		
		if (this.hasIcon) {
			g.drawImage(this.icon, this.left + (this.right - this.left) / 2, this.top + (this.bottom - this.top) / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		int i = 0;
		
		if (lines != null) {
			// j indexes wrapped lines while i counts the rows drawn, so the first visible line
			// always sits at the top of the box.
			for (int j = this.scrollOffset; j < this.scrollOffset + this.linesPerPage && j < this.lines.length; j++) {
				if (((j == 0 || j == 1) && this.alignment == ALIGN_CENTER_FIRST) || this.alignment == ALIGN_CENTER) {
					TextUtil.drawString(this.lines[j], (this.left + (this.right - this.left) / 2), (this.top + HudRenderer.textPaddingY + i * TextUtil.lineHeight()) - 1, 8);
				} else {
					TextUtil.drawString(this.lines[j], this.left + (HudRenderer.textPaddingX * 2), (this.top + HudRenderer.textPaddingY + i * TextUtil.lineHeight()) - 1);
				}
				i++;
			}
		}
	}

	public final void scrollUp() {
		if (this.scrollOffset > 0) {
			this.scrollOffset--;
		}
	}

	public final void scrollDown() {
		if (this.scrollOffset < this.lines.length - this.linesPerPage) {
			this.scrollOffset++;
		}
	}

	/**
	 * 리소스 해제
	 */
	public final void clear() {
		// Painting after this draws no arrows or lines, since both paint paths check lines for
		// null.
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				lines[i] = null;
			}
		}
		this.lines = null;
		this.text = null;
		this.icon = null;
	}
}
