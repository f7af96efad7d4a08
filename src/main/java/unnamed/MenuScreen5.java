package unnamed;

import java.util.Vector;

/**
 * Screen 5, the shop (map event type 0): left/right switch between buying and selling potions, armour
 * and weapons for the hero's gold (an item's cost is its price; it sells for half); fire buys or sells
 * the chosen one, refusing what the hero cannot pay or is wearing; the right soft key goes back to the map.
 */
public final class MenuScreen5 extends GameScreen2 {

	private TextTable textTable;
	/** 0 buy, 1 sell */
	private int tab;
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

	/** what can be bought (the catalogue's common potions, armour and weapons) or sold (what the hero has) */
	private Vector goods() {
		Vector goods = new Vector();
		Combatant hero = GameContext.player;
		// Both tabs list the same three kinds in the same order. Buying takes them from the
		// catalogue and selling from the hero's own arrays.
		Item[][] lists = this.tab == 0 ? new Item[][] { Factory.items(2), Factory.items(0), Factory.items(1) } : new Item[][] { hero.potions, hero.armors, hero.weapons };
		for (int list = 0; list < lists.length; ++list) {
			// A hero array is null when he owns none of that kind, and it is then skipped.
			for (int idx = 0; lists[list] != null && idx < lists[list].length; ++idx) {
				// Rare items are left out of the buy tab only. Anything the hero owns can be sold.
				if (this.tab == 1 || !lists[list][idx].rare) {
					goods.addElement(lists[list][idx]);
				}
			}
		}
		return goods;
	}

	public final void handleKeys(int keys) {
		Combatant hero = GameContext.player;
		// The list is rebuilt on every key, so the cursor indexes what is shown now. item is null
		// when the list is empty.
		Vector goods = this.goods();
		Item item = this.cursor < goods.size() ? (Item) goods.elementAt(this.cursor) : null;
		this.message = "";
		if ((keys & 8192) != 0 || (keys & 16384) != 0) {
			this.tab = 1 - this.tab;
			this.cursor = 0;
		} else if ((keys & 32768) != 0) {
			this.cursor = Math.max(0, this.cursor - 1);
		} else if ((keys & 65536) != 0) {
			// On an empty list size() - 1 is -1, and the outer max keeps the cursor at 0.
			this.cursor = Math.max(0, Math.min(goods.size() - 1, this.cursor + 1));
		} else if ((keys & 4096) != 0 && item != null && this.tab == 0) {
			if (hero.stats.gold < item.cost) {
				this.message = this.textTable.get(17);
			} else {
				hero.stats.gold -= item.cost;
				if (item.type == 0) {
					hero.equipArmor(Factory.createArmor(item.id));
				} else if (item.type == 1) {
					hero.equipWeapon(Factory.createWeapon(item.id));
				} else {
					hero.addPotion(Factory.createConsumable(item.id, false));
				}
			}
		} else if ((keys & 4096) != 0 && item != null) {
			// A worn item is refused only when it is the last of its kind. With more than one, the
			// sale goes ahead.
			if (item.equipped && item.quantity == 1) {
				this.message = this.textTable.get(18);
			} else {
				// Integer halving: an item costing 15 sells for 7.
				hero.stats.gold += item.cost / 2;
				if (item.type == 0) {
					hero.removeArmor(item.id);
				} else if (item.type == 1) {
					hero.removeWeapon(item.id);
				} else {
					hero.removePotion(item.id, ((Ability2) item).special);
				}
				// A sale may remove the last row, so the cursor is clamped to the shrunk list (0
				// when it is empty).
				this.cursor = Math.max(0, Math.min(this.cursor, this.goods().size() - 1));
			}
		} else if ((keys & 262144) != 0) {
			GameContext.stateController.setScreen(4);
		}
	}

	public final void updateGame() {
	}

	public final void drawFrame() {
		Vector goods = this.goods();
		String[] rows = new String[goods.size()];
		for (int idx = 0; idx < rows.length; ++idx) {
			Item item = (Item) goods.elementAt(idx);
			// Sell rows show the count above one and half the price. For example, a count of 3 and
			// a cost of 10 give " x3 - 5".
			rows[idx] = item.name + (item.quantity > 1 && this.tab == 1 ? " x" + item.quantity : "") + " - " + (this.tab == 0 ? item.cost : item.cost / 2);
		}
		// An empty list shows a single placeholder row, so drawPage always gets a row.
		if (rows.length == 0) {
			rows = new String[] { this.textTable.get(38) };
		}
		String[] labels = new String[] { "", this.textTable.get(15 + this.tab), this.textTable.get(8) };
		MenuScreen3.drawPage(this.textTable.get(14) + ": " + this.textTable.get(15 + this.tab), true, rows, this.cursor, this.message, labels, this.keyState);
	}
}
