/*
 * Lists one of four item arrays of GameContext.player, chosen by kind, and lets keys equip, toggle
 * or drop the entry under the cursor. The list and its over-limit count are read fresh on every
 * key and frame, so changes made elsewhere show at once. The static drawPage lays out the shared
 * page (title, scrolling list, two-line info box and soft keys) and is also called by other menu
 * screens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 3, the inventory: armour, weapons, potions and amulets (left/right: the kind, up/down: the
 * entry). Fire wears armour or a weapon, or takes a potion into or out of the battle bar; the left soft
 * key drops what is over the carrying limits; the right soft key goes back to the map when nothing is.
 * Also draws the pages of the other menu screens (drawPage).
 */
public final class MenuScreen3 extends GameScreen2 {

	private TextTable textTable;
	/** 0 armour, 1 weapons, 2 potions, 3 amulets */
	private int kind;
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

	private Item[] items() {
		switch (this.kind) {
		case 0:
			return GameContext.player.armors;
		case 1:
			return GameContext.player.weapons;
		case 2:
			return GameContext.player.potions;
		default:
			return GameContext.player.amulets;
		}
	}

	/** how many of the kind shown are over the carrying limit */
	private int over() {
		switch (this.kind) {
		case 0:
			return GameContext.player.getArmorSum();
		case 1:
			return GameContext.player.getWeaponSum();
		case 2:
			return GameContext.player.getPotionSum();
		default:
			return GameContext.player.getAmuletCount();
		}
	}

	private static boolean overAny() {
		Combatant hero = GameContext.player;
		return hero.getArmorSum() > 0 || hero.getWeaponSum() > 0 || hero.getPotionSum() > 0 || hero.getAmuletCount() > 0;
	}

	public final void handleKeys(int keys) {
		Combatant hero = GameContext.player;
		Item[] items = this.items();
		// The item is taken before any key is handled, so fire and drop act on the row the cursor
		// was on at the press. A cursor past the end gives null, and then neither does anything.
		Item item = items != null && this.cursor < items.length ? items[this.cursor] : null;
		if ((keys & 8192) != 0) {
			// Adding 3 modulo 4 steps back one kind, so 0 wraps to 3.
			this.kind = (this.kind + 3) % 4;
			this.cursor = 0;
		} else if ((keys & 16384) != 0) {
			this.kind = (this.kind + 1) % 4;
			this.cursor = 0;
		} else if ((keys & 32768) != 0) {
			this.cursor = Math.max(0, this.cursor - 1);
		} else if ((keys & 65536) != 0) {
			// Not bounded here; the clamp after the key block pulls the cursor back to the last
			// row.
			this.cursor++;
		} else if ((keys & 4096) != 0 && item != null) {
			if (this.kind == 0) {
				((Armor) item).equip(hero);
			} else if (this.kind == 1) {
				((BodyPart) item).equip(hero);
			} else if (this.kind == 2) {
				item.inUse = !item.inUse;
			}
		} else if ((keys & 131072) != 0 && item != null && this.over() > 0) {
			if (this.kind == 0) {
				hero.removeArmor(item.id);
			} else if (this.kind == 1) {
				hero.removeWeapon(item.id);
			} else if (this.kind == 2) {
				hero.removePotion(item.id, ((Ability2) item).special);
			} else {
				hero.removeAmulet(item.id);
			}
		} else if ((keys & 262144) != 0 && !overAny()) {
			GameContext.stateController.setScreen(4);
		}
		// Read again because a removal may have replaced or shrunk the array. An empty or null
		// list leaves the cursor at 0.
		items = this.items();
		this.cursor = Math.max(0, Math.min(this.cursor, items == null ? 0 : items.length - 1));
	}

	public final void updateGame() {
	}

	public final void drawFrame() {
		Item[] items = this.items();
		String[] rows = new String[items == null ? 0 : items.length];
		for (int idx = 0; idx < rows.length; ++idx) {
			Item item = items[idx];
			rows[idx] = item.name;
			if (item.quantity > 1) {
				rows[idx] += " x" + item.quantity;
			}
			if (this.kind < 2 && item.equipped) {
				rows[idx] += " - " + this.textTable.get(12);
			} else if (this.kind == 2 && item.inUse) {
				rows[idx] += " - " + this.textTable.get(13);
			}
		}
		if (rows.length == 0) {
			rows = new String[] { this.textTable.get(38) };
		}
		String info = this.kind == 2 ? this.textTable.get(11) : this.kind < 2 ? this.textTable.get(10) : "";
		if (this.over() > 0) {
			// The over-limit text replaces the kind's usual hint.
			info = this.textTable.get(9);
		}
		// The first label shows only while this kind is over its limit, and the third only while
		// no kind is, mirroring the checks in handleKeys.
		String[] labels = new String[] { this.over() > 0 ? this.textTable.get(7) : "", this.kind < 2 ? this.textTable.get(5) : this.kind == 2 ? this.textTable.get(6) : "", overAny() ? "" : this.textTable.get(8) };
		drawPage(this.textTable.get(0) + ": " + this.textTable.get(1 + this.kind), true, rows, this.cursor, info, labels, this.keyState);
	}

	/**
	 * A menu page drawn like the world map's: the status bar, a title (with the left/right arrows when
	 * there are tabs), a list whose chosen row is highlighted, a text of two lines and the soft keys.
	 */
	static void drawPage(String title, boolean arrows, String[] rows, int cursor, String info, String[] labels, int keys) {
		Graphics g = GameContext.graphics;
		int left = HudRenderer.panelLeftX;
		int right = GameContext.screenWidth - left;
		int rowHeight = TextUtil.lineHeight() + 1;
		HudRenderer.drawBackground(g, GameContext.screenWidth, GameContext.screenHeight);
		HudRenderer.drawStatusBar(false);

		int top = HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing;
		int titleBottom = top + TextUtil.lineHeight() + 2 * HudRenderer.rowHeight;
		HudRenderer.drawPanelSelected(top, left, titleBottom, right, g);
		TextUtil.setFont(0);
		TextUtil.drawString(title, GameContext.screenWidth / 2, top + HudRenderer.rowHeight, 8);
		if (arrows) {
			HudRenderer.drawScrollArrows(left + 6, top + HudRenderer.rowHeight + 2, (keys & 8192) != 0, (keys & 16384) != 0);
		}

		// Mirrors the title's top from the bottom edge (topOffset, panelHeight and one spacing,
		// less one pixel), so the info box sits above the soft keys and the list fills the middle.
		int infoBottom = GameContext.screenHeight - HudRenderer.panelHeight - HudRenderer.topOffset - 1 - HudRenderer.rowSpacing;
		int infoTop = infoBottom - 2 * TextUtil.lineHeight() - 2 * HudRenderer.rowHeight - 6;
		int listTop = titleBottom + HudRenderer.rowSpacing + 4;
		int listBottom = infoTop - HudRenderer.rowSpacing - 4;
		HudRenderer.drawPanel(listTop, left, listBottom, right, g);
		// The 12 covers 6 pixels of padding above and below the rows. For example, a list 100 px
		// tall with 14 px rows fits (100-12)/14 = 6 rows.
		int visible = (listBottom - listTop - 12) / rowHeight;
		// Scrolls only once the cursor passes the last visible row, keeping it at the bottom. With
		// 6 visible rows and cursor 8, first is 3 and rows 3 to 8 are drawn.
		int first = Math.max(0, cursor - visible + 1);
		for (int idx = first; idx < rows.length && idx < first + visible; ++idx) {
			TextUtil.setFont(idx == cursor ? 0 : 1);
			TextUtil.drawString(rows[idx], left + 8, listTop + 6 + (idx - first) * rowHeight);
		}
		if (rows.length > visible) {
			HudRenderer.drawVerticalScroll(listTop, listBottom, (keys & 32768) != 0, (keys & 65536) != 0);
		}

		HudRenderer.drawPanel(infoTop, left, infoBottom, right, g);
		TextUtil.setFont(1);
		// Wrapped to the panel width less 8 px on each side; lines after the second are not drawn.
		String[] lines = TextUtil.wrapText(info, right - left - 16);
		for (int idx = 0; idx < lines.length && idx < 2; ++idx) {
			TextUtil.drawString(lines[idx], left + 8, infoTop + 6 + idx * TextUtil.lineHeight());
		}
		HudRenderer.drawButtons(labels, (keys & 131072) != 0, (keys & 4096) != 0, (keys & 262144) != 0);
	}
}
