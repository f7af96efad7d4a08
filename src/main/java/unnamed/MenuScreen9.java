package unnamed;

/**
 * Screen 9, the character: level, experience, the attributes and the points to spend (gold in the
 * status bar). Fire raises the chosen attribute by one for a point: attack, defence and speed take
 * the first kind (statA), magic, luck and spirit the second (statB). The right soft key goes back to the map.
 */
public final class MenuScreen9 extends GameScreen2 {

	private TextTable textTable;
	private int cursor;
	private String message = "";

	public final int advanceState() {
		HudRenderer.loadHudAssets();
		this.textTable = new TextTable("menu");
		return 0;
	}

	public final void release() {
		HudRenderer.releaseImages();
		if (this.textTable != null) {
			this.textTable.release();
		}
		this.textTable = null;
	}

	public final void handleKeys(int keys) {
		Combatant hero = GameContext.player;
		AnimationData stats = hero.stats;
		this.message = "";
		if ((keys & 32768) != 0) {
			this.cursor = Math.max(0, this.cursor - 1);
		} else if ((keys & 65536) != 0) {
			// Six attributes, so the cursor runs 0 to 5 in the order of values in drawFrame.
			this.cursor = Math.min(5, this.cursor + 1);
		} else if ((keys & 4096) != 0) {
			// Rows 0-2 pay from statA and rows 3-5 from statB. With no point left, only the
			// message changes.
			if (this.cursor < 3 ? hero.getStatA() <= 0 : hero.getStatB() <= 0) {
				this.message = this.textTable.get(37);
				return;
			}
			if (this.cursor < 3) {
				hero.reduceStatA(1);
			} else {
				hero.reduceStatB(1);
			}
			// The case order must match the values array and the text ids 29 + idx in drawFrame.
			switch (this.cursor) {
			case 0:
				stats.attack++;
				break;
			case 1:
				stats.defense++;
				break;
			case 2:
				stats.speed++;
				break;
			case 3:
				stats.magic++;
				break;
			case 4:
				stats.luck++;
				break;
			default:
				stats.spirit++;
			}
		} else if ((keys & 262144) != 0) {
			GameContext.stateController.setScreen(4);
		}
	}

	public final void updateGame() {
	}

	public final void drawFrame() {
		Combatant hero = GameContext.player;
		AnimationData stats = hero.stats;
		int[] values = new int[] { stats.attack, stats.defense, stats.speed, stats.magic, stats.luck, stats.spirit };
		String[] rows = new String[values.length];
		for (int idx = 0; idx < rows.length; ++idx) {
			rows[idx] = this.textTable.get(29 + idx) + ": " + values[idx];
		}
		String info = this.message;
		// A refusal message replaces the experience and points info until the next key clears it.
		if (info.length() == 0) {
			// Points show as statA / statB.
			info = this.textTable.get(28) + " " + stats.experience + "/" + stats.getNextLevel() + "\n" + this.textTable.get(35) + ": " + hero.getStatA() + " / " + hero.getStatB();
		}
		String[] labels = new String[] { "", this.textTable.get(36), this.textTable.get(8) };
		MenuScreen3.drawPage(this.textTable.get(26) + " - " + this.textTable.get(27) + " " + hero.getCharacterLevel(), false, rows, this.cursor, info, labels, this.keyState);
	}
}
