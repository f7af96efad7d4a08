/*
 * Shows the main menu and, in place of it, the save slots. advanceState builds the entries, with
 * Continue only when a slot holds a save; handleKeys moves a wrapping cursor and starts a new game
 * (screen 7), loads a slot (screen 4) or opens options, help or exit. While slots is non-null, it
 * takes every key and is the list drawFrame shows.
 */
package unnamed;

/**
 * Screen 0, the main menu: new game, continue (the save slots), options, help and exit.
 */
public final class MainMenuScreen extends GameScreen2 {

	private TextTable textTable;
	private String[] items;
	/** the entry each item opens: 0 new game, 1 continue, 2 options, 3 help, 4 exit */
	private int[] actions;
	private int cursor;
	/** the save slots' names while Continue lists them, else null */
	private String[] slots;
	private int slotCursor;

	public final int advanceState() {
		HudRenderer.resetLayout();
		this.textTable = new TextTable("main");
		this.slots = null;
		boolean saved = false;
		String[] names = FeatureFlags.saveSlotNames();
		for (int i = 0; i < names.length; i++) {
			if (!names[i].equals("---- ----")) {
				saved = true;
			}
		}
		// actions maps each shown entry to its action, so without a save the list is {0, 2, 3, 4}
		// and the second entry opens the options.
		this.actions = saved ? new int[] { 0, 1, 2, 3, 4 } : new int[] { 0, 2, 3, 4 };
		this.items = new String[this.actions.length];
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = this.textTable.get(this.actions[i]);
		}
		// A cursor left on the fifth entry when there was a save would point past a four-entry
		// list, so it goes back to the first.
		if (this.cursor >= this.items.length) {
			this.cursor = 0;
		}
		return 0;
	}

	public final void release() {
		if (this.textTable != null) {
			this.textTable.release();
		}
		this.textTable = null;
		this.items = null;
		this.slots = null;
	}

	public final void handleKeys(int keys) {
		boolean select = (keys & 4096) != 0 || (keys & 131072) != 0;
		if (this.slots != null) {
			if ((keys & 32768) != 0) {
				// Adding the length before subtracting keeps the value non-negative: with 4 slots
				// and slotCursor 0, (0 + 4 - 1) % 4 = 3, the last slot.
				this.slotCursor = (this.slotCursor + this.slots.length - 1) % this.slots.length;
			} else if ((keys & 65536) != 0) {
				this.slotCursor = (this.slotCursor + 1) % this.slots.length;
			} else if ((keys & 262144) != 0) {
				this.slots = null;
			} else if (select && !this.slots[this.slotCursor].equals("---- ----") && GameContext.loadGame(this.slotCursor)) {
				GameContext.lastMapState = -1;
				GameContext.stateController.setScreen(4);
			}
			return;
		}
		if ((keys & 32768) != 0) {
			this.cursor = (this.cursor + this.items.length - 1) % this.items.length;
		} else if ((keys & 65536) != 0) {
			this.cursor = (this.cursor + 1) % this.items.length;
		} else if (select) {
			switch (this.actions[this.cursor]) {
			case 0:
				GameContext.player = DataLoader.loadCombatant(0, "/data/text/characters.txt");
				GameContext.player.level = 1;
				GameContext.lastMapState = -1;
				GameContext.showLevelIntro = true;
				GameContext.stateController.setScreen(7);
				break;
			case 1:
				this.slots = FeatureFlags.saveSlotNames();
				this.slotCursor = 0;
				// Stops on the first saved slot; Continue is only offered when advanceState found
				// one, so the loop stays within the array.
				while (this.slots[this.slotCursor].equals("---- ----")) {
					this.slotCursor++;
				}
				break;
			case 2:
				GameContext.stateController.setScreen(1);
				break;
			case 3:
				GameContext.stateController.setScreen(10);
				break;
			case 4:
				AppMidlet.instance.quit();
				break;
			}
		}
	}

	public final void updateGame() {
	}

	public final void drawFrame() {
		HudRenderer.drawBackground(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
		String[] list = this.slots != null ? this.slots : this.items;
		int selected = this.slots != null ? this.slotCursor : this.cursor;
		TextUtil.setFont(1);
		int line = TextUtil.lineHeight() + 2;
		// Centres the list vertically with two rowSpacings of padding above and below; the panel
		// runs from panelLeftX to the same margin on the right.
		int top = GameContext.screenHeight / 2 - list.length * line / 2 - HudRenderer.rowSpacing * 2;
		int bottom = top + list.length * line + HudRenderer.rowSpacing * 4;
		HudRenderer.drawPanelSelected(top, HudRenderer.panelLeftX, bottom, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
		for (int i = 0; i < list.length; i++) {
			TextUtil.setFont(i == selected ? 0 : 1);
			TextUtil.drawString(list[i], GameContext.screenWidth / 2, top + HudRenderer.rowSpacing * 2 + i * line, 8);
		}
		String[] labels = new String[] { this.textTable.get(5), "", this.slots != null ? this.textTable.get(6) : "" };
		HudRenderer.drawButtons(labels, (this.keyState & 131072) != 0, (this.keyState & 4096) != 0, (this.keyState & 262144) != 0);
	}
}
