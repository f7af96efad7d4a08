/*
 * Draws one frame of a horizontal sprite strip. Each frame's source column and draw offsets come
 * from the FrameData.frames table, indexed by id and frame. Positions are laid out for a
 * 176-pixel-wide screen, and resetOffsets derives the static offsets that setPosition and paint
 * add, so it must run before sprites are placed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrameSprite {

	private Image image;

	public int frame;

	private int id;

	public int x;

	private int y;

	private int flipMode;

	public static int offsetX = 0;

	public static int offsetY = 0;

	public static int centerOffsetX = 0;

	/** 화면 크기에 맞춰 전역 그리기 오프셋을 다시 계산한다 */
	public static void resetOffsets() {
		FrameSprite.offsetX = 0;
		FrameSprite.offsetY = 0;
		FrameSprite.centerOffsetX = 0;
		// Example: a 240x208 screen gives centerOffsetX (240 - 176) >> 1 = 32 and offsetY 208 -
		// 220 = -12, while offsetX stays 0.
		if (GameContext.screenWidth > 176) {
			FrameSprite.centerOffsetX = (GameContext.screenWidth - 176) >> 1;
		}
		if (GameContext.screenHeight < 220) {
			FrameSprite.offsetY = GameContext.screenHeight - 220;
		}
	}

	public FrameSprite(Image image, int id) {
		this.image = image;
		this.id = id;
		this.flipMode = Sprite.TRANS_NONE;
	}

	public static int getCenterOffset() {
		return FrameSprite.centerOffsetX;
	}

	public final void setPosition(int px, int py) {
		x = px + FrameSprite.centerOffsetX;
		y = py;
		if (this.id - 21 == 14) {
			this.x += FrameSprite.centerOffsetX;
		}
	}

	public final void moveX(int px) {
		this.x += px;
	}

	public final void setFlipMode(int mode) {
		// The whole image is re-created only when the mirror state changes, because mirroring
		// twice restores it.
		if ((mode == Sprite.TRANS_MIRROR) != (this.flipMode == Sprite.TRANS_MIRROR)) {
			this.image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
		}
		this.flipMode = mode;
	}

	public final void paint(Graphics g) {
		try {
			if (FrameData.frames[this.id][this.frame][0] >= this.image.getWidth()) {
				return;
			}
			if (FrameData.frames[this.id][this.frame][1] == -1) {
				return;
			}
			int srcX = FrameData.frames[this.id][this.frame][0];
			// Width runs up to the next entry's source x, less a one-pixel gap, so 10 and 25 give
			// 14 and every frame needs a following entry.
			int width = FrameData.frames[this.id][this.frame + 1][0] - FrameData.frames[this.id][this.frame][0] - 1;
			int px = this.x + FrameSprite.offsetX + FrameData.frames[this.id][this.frame][1];
			int py = this.y + FrameSprite.offsetY + FrameData.frames[this.id][this.frame][2];
			// In the mirrored image the same frame starts at imageWidth - srcX - width, e.g. 100 -
			// 10 - 14 = 76.
			if (this.flipMode == Sprite.TRANS_MIRROR) {
				srcX = this.image.getWidth() - srcX - width;
			}
			// Frames starting past the right screen edge are skipped, and the others are clipped
			// to it.
			if (px < GameContext.screenWidth) {
				width = Math.min(width, GameContext.screenWidth - px);
				g.drawRegion(this.image, srcX, 0, width, this.image.getHeight(), Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			System.out.println("-----------------");
			System.out.println("id = " + this.id);
			System.out.println("frame = " + this.frame);
			e.printStackTrace();
			System.out.println("-----------------");
		}
	}
}
