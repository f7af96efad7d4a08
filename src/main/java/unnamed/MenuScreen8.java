package unnamed;

import java.util.Vector;

/**
 * Screen 8, the abilities: left/right switch between skills and charms. The list holds the ones the
 * hero has learned, then the ones his level allows and he has not learned yet (a higher rank of one he
 * has replaces it). Fire takes a learned one into or out of battle, or learns a new one; the right
 * soft key goes back to the map.
 */
public final class MenuScreen8 extends GameScreen2 {

	private TextTable textTable;
	/** 0 skills, 1 charms */
	private int tab;
	private int cursor;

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

	private Item[] learned() {
		// This may be null when the hero has learned none of the tab's kind.
		return this.tab == 0 ? GameContext.player.skills : GameContext.player.charms;
	}

	/** the learned ones of the tab, then the catalogue's ones the hero's level allows that he may learn */
	private Vector entries() {
		Vector entries = new Vector();
		Item[] learned = this.learned();
		for (int idx = 0; learned != null && idx < learned.length; ++idx) {
			entries.addElement(learned[idx]);
		}
		Item[] all = this.tab == 0 ? Factory.abilities() : Factory.charms();
		for (int idx = 0; idx < all.length; ++idx) {
			// Ones already learned at this rank or higher are hidden. A higher rank of a learned
			// one stays listed, to be learned.
			if (all[idx].requiredLevel <= GameContext.player.getCharacterLevel() && known(all[idx]) == null) {
				entries.addElement(all[idx]);
			}
		}
		return entries;
	}

	/** the learned one with the same id, or of the same name and a rank as high; else the lower rank it replaces, or null */
	private Item known(Item item) {
		Item[] learned = this.learned();
		for (int idx = 0; learned != null && idx < learned.length; ++idx) {
			// && binds tighter than ||. A matching id alone is enough, while a matching name also
			// needs a rank at least as high.
			if (learned[idx].id == item.id || learned[idx].name.equals(item.name) && learned[idx].level >= item.level) {
				return learned[idx];
			}
		}
		return null;
	}

	/**
	 * Any learned one of the same name. entries() lists no catalogue one with an equal or higher
	 * learned rank, so a match here is a lower rank.
	 */
	private Item lowerRank(Item item) {
		Item[] learned = this.learned();
		for (int idx = 0; learned != null && idx < learned.length; ++idx) {
			if (learned[idx].name.equals(item.name)) {
				return learned[idx];
			}
		}
		return null;
	}

	/**
	 * How many of the tab's learned ones are marked for battle.
	 */
	private int inUse() {
		Item[] learned = this.learned();
		int count = 0;
		for (int idx = 0; learned != null && idx < learned.length; ++idx) {
			if (learned[idx].inUse) {
				++count;
			}
		}
		return count;
	}

	public final void handleKeys(int keys) {
		Combatant hero = GameContext.player;
		Vector entries = this.entries();
		// Rows below learnedCount are learned ones, which fire toggles. Rows from it on are ones
		// to learn, because entries() lists the learned ones first.
		int learnedCount = this.learned() == null ? 0 : this.learned().length;
		if ((keys & 8192) != 0 || (keys & 16384) != 0) {
			this.tab = 1 - this.tab;
			this.cursor = 0;
		} else if ((keys & 32768) != 0) {
			this.cursor = Math.max(0, this.cursor - 1);
		} else if ((keys & 65536) != 0) {
			this.cursor = Math.max(0, Math.min(entries.size() - 1, this.cursor + 1));
		} else if ((keys & 4096) != 0 && this.cursor < learnedCount) {
			Item item = (Item) entries.elementAt(this.cursor);
			// the battle bar keeps at least one skill
			if (!item.inUse || this.tab == 1 || this.inUse() > 1) {
				item.inUse = !item.inUse;
			}
		} else if ((keys & 4096) != 0 && this.cursor < entries.size()) {
			Item item = (Item) entries.elementAt(this.cursor);
			Item lower = this.lowerRank(item);
			if (this.tab == 0) {
				// A new one is activated and put into battle at once. When a lower rank exists, it
				// is handed over by that rank's id instead of added.
				Ability skill = Factory.createSkill(item.id);
				skill.activate();
				skill.inUse = true;
				if (lower != null) {
					hero.replaceSkill(lower.id, skill);
				} else {
					hero.addSkill(skill);
				}
			} else {
				Charm charm = Factory.createCharm(item.id);
				charm.activate();
				charm.inUse = true;
				if (lower != null) {
					hero.replaceCharm(lower.id, charm);
				} else {
					hero.addCharm(charm);
				}
			}
		} else if ((keys & 262144) != 0) {
			GameContext.stateController.setScreen(4);
		}
	}

	public final void updateGame() {
	}

	public final void drawFrame() {
		Vector entries = this.entries();
		int learnedCount = this.learned() == null ? 0 : this.learned().length;
		String[] rows = new String[entries.size()];
		for (int idx = 0; idx < rows.length; ++idx) {
			Item item = (Item) entries.elementAt(idx);
			rows[idx] = item.name + (item.level > 1 ? " Lvl " + item.level : "");
			// Rows past the learned ones carry the learn label. Learned ones in battle carry the
			// in-use label.
			if (idx >= learnedCount) {
				rows[idx] += " - " + this.textTable.get(25);
			} else if (item.inUse) {
				rows[idx] += " - " + this.textTable.get(13);
			}
		}
		if (rows.length == 0) {
			rows = new String[] { this.textTable.get(38) };
		}
		// The fire label follows the cursor: toggle on a learned row, learn on the rest.
		String[] labels = new String[] { "", this.cursor < learnedCount ? this.textTable.get(6) : this.textTable.get(24), this.textTable.get(8) };
		MenuScreen3.drawPage(this.textTable.get(21) + ": " + this.textTable.get(22 + this.tab), true, rows, this.cursor, "", labels, this.keyState);
	}
}
