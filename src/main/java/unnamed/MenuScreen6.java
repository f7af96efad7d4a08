/*
 * Shows the chapter story in a ScrollText under a title panel that reads text 19 and the player's
 * level. The up and down keys scroll it, and the fire or 131072 key leaves for screen 4.
 */
package unnamed;

/**
 * Screen 6, the chapter story: the story of the hero's chapter (line chapter-1 of
 * /data/lang/gb/story.txt) in a scrolling text; fire or the left soft key goes on to the map.
 */
public final class MenuScreen6 extends GameScreen2 {

	private TextTable textTable;
	private ScrollText text;

	public final int advanceState() {
		HudRenderer.loadHudAssets();
		this.textTable = new TextTable("menu");
		TextUtil.setFont(1);
		// Starts the text under the title panel that drawFrame draws from topOffset plus one row
		// spacing, which is a line and two row heights tall. The text then begins three further
		// row spacings and 6 px lower.
		int top = HudRenderer.topOffset + HudRenderer.rowSpacing * 4 + TextUtil.lineHeight() + 2 * HudRenderer.rowHeight + 6;
		int bottom = GameContext.screenHeight - HudRenderer.panelHeight - HudRenderer.topOffset - HudRenderer.rowSpacing * 4;
		this.text = new ScrollText(top, HudRenderer.panelLeftX, bottom, GameContext.screenWidth - HudRenderer.panelLeftX, new TextTable("story").get(GameContext.player.level - 1));
		return 0;
	}

	public final void release() {
		HudRenderer.releaseImages();
		if (this.text != null) {
			this.text.clear();
		}
		this.text = null;
		if (this.textTable != null) {
			this.textTable.release();
		}
		this.textTable = null;
	}

	public final void handleKeys(int keys) {
		if ((keys & 32768) != 0) {
			this.text.scrollUp();
		} else if ((keys & 65536) != 0) {
			this.text.scrollDown();
		} else if ((keys & 4096) != 0 || (keys & 131072) != 0) {
			GameContext.stateController.setScreen(4);
		}
	}

	public final void updateGame() {
	}

	public final void drawFrame() {
		HudRenderer.drawBackground(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
		int top = HudRenderer.topOffset + HudRenderer.rowSpacing;
		HudRenderer.drawPanelSelected(top, HudRenderer.panelLeftX, top + TextUtil.lineHeight() + 2 * HudRenderer.rowHeight, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
		TextUtil.setFont(0);
		TextUtil.drawString(this.textTable.get(19) + " " + GameContext.player.level, GameContext.screenWidth / 2, top + HudRenderer.rowHeight, 8);
		this.text.paint(GameContext.graphics, (int) this.frameDelta);
		// Only the first soft key is labelled, matching the 131072 key that continues.
		String[] labels = new String[] { this.textTable.get(20), "", "" };
		HudRenderer.drawButtons(labels, (this.keyState & 131072) != 0, (this.keyState & 4096) != 0, (this.keyState & 262144) != 0);
	}
}
