/*
 * Shows help text 11 of the "main" table in a ScrollText placed between the top offset and the
 * soft-key panel. The up and down keys scroll it, and key 262144 returns to screen 0.
 */
package unnamed;

/**
 * Screen 10, the help: a scrolling help text.
 */
public final class MenuScreen10 extends GameScreen2 {

	private TextTable textTable;
	private ScrollText text;

	public final int advanceState() {
		HudRenderer.resetLayout();
		this.textTable = new TextTable("main");
		TextUtil.setFont(1);
		// The bottom edge leaves room for the button panel at the foot of the screen plus four row
		// spacings.
		int bottom = GameContext.screenHeight - HudRenderer.panelHeight - HudRenderer.topOffset - HudRenderer.rowSpacing * 4;
		this.text = new ScrollText(HudRenderer.topOffset + HudRenderer.rowSpacing * 4, HudRenderer.panelLeftX, bottom, GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(11));
		return 0;
	}

	public final void release() {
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
		} else if ((keys & 262144) != 0) {
			GameContext.stateController.setScreen(0);
		}
	}

	public final void updateGame() {
	}

	public final void drawFrame() {
		HudRenderer.drawBackground(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
		this.text.paint(GameContext.graphics, (int) this.frameDelta);
		// Only the third soft key is labelled, since it is the only one handleKeys acts on.
		String[] labels = new String[] { "", "", this.textTable.get(6) };
		HudRenderer.drawButtons(labels, (this.keyState & 131072) != 0, (this.keyState & 4096) != 0, (this.keyState & 262144) != 0);
	}
}
