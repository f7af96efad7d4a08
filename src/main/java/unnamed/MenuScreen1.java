/*
 * Runs the options screen. handleKeys moves a two-row cursor. A confirm key either steps the
 * volume index, playing or stopping sound, or flips vibration, then saves the settings at once.
 * drawFrame rebuilds both row strings from GameContext every frame, so the screen keeps no copy of
 * the settings.
 */
package unnamed;

/**
 * Screen 1, the options: the sound volume and vibration, saved at once.
 */
public final class MenuScreen1 extends GameScreen2 {

	private TextTable textTable;
	private int cursor;

	public final int advanceState() {
		HudRenderer.resetLayout();
		this.textTable = new TextTable("main");
		return 0;
	}

	public final void release() {
		if (this.textTable != null) {
			this.textTable.release();
		}
		this.textTable = null;
	}

	public final void handleKeys(int keys) {
		if ((keys & 32768) != 0 || (keys & 65536) != 0) {
			// Either key flips the cursor between rows 0 and 1.
			this.cursor = 1 - this.cursor;
		} else if ((keys & 262144) != 0) {
			GameContext.stateController.setScreen(0);
		} else if ((keys & 4096) != 0 || (keys & 131072) != 0) {
			if (this.cursor == 0) {
				GameContext.volumeIndex++;
				// The index wraps to 0 after the last entry of Difficulty.percentages. Index 4 is
				// drawn with text 8 instead of a percentage, and it stops the sound rather than
				// playing it.
				if (GameContext.volumeIndex == Difficulty.percentages.length) {
					GameContext.volumeIndex = 0;
				}
				if (GameContext.volumeIndex != 4) {
					GameContext.sound.play(GameContext.volumeIndex);
				} else {
					GameContext.sound.stop();
				}
			} else {
				GameContext.vibrationEnabled = !GameContext.vibrationEnabled;
				if (GameContext.vibrationEnabled) {
					GameContext.display.vibrate(100);
				}
			}
			// Runs after either change, so every press on a row is stored.
			GameContext.saveSettings();
		}
	}

	public final void updateGame() {
	}

	public final void drawFrame() {
		HudRenderer.drawBackground(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
		String[] list = new String[2];
		if (GameContext.volumeIndex != 4) {
			list[0] = this.textTable.get(7) + ": " + Difficulty.percentages[GameContext.volumeIndex] + "%";
		} else {
			list[0] = this.textTable.get(8);
		}
		list[1] = this.textTable.get(GameContext.vibrationEnabled ? 9 : 10);
		TextUtil.setFont(1);
		int line = TextUtil.lineHeight() + 2;
		// Centres the panel vertically: it is two text lines plus four row spacings tall and
		// starts one line and two spacings above mid-screen.
		int top = GameContext.screenHeight / 2 - line - HudRenderer.rowSpacing * 2;
		HudRenderer.drawPanelSelected(top, HudRenderer.panelLeftX, top + 2 * line + HudRenderer.rowSpacing * 4, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
		for (int i = 0; i < list.length; i++) {
			TextUtil.setFont(i == this.cursor ? 0 : 1);
			TextUtil.drawString(list[i], GameContext.screenWidth / 2, top + HudRenderer.rowSpacing * 2 + i * line, 8);
		}
		String[] labels = new String[] { this.textTable.get(13), "", this.textTable.get(6) };
		// Only the first and third soft keys get labels, matching the 131072 and 262144 keys
		// handled in handleKeys.
		HudRenderer.drawButtons(labels, (this.keyState & 131072) != 0, (this.keyState & 4096) != 0, (this.keyState & 262144) != 0);
	}
}
