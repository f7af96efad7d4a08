package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * The item catalogue (/data/text/items.txt, one item a line: see Item.read) and the item icon
 * sprites of the battle HUD. Every create method returns a fresh copy of the catalogue entry.
 */
public final class Factory {
	/** the places of the map being loaded (set by DataLoader.loadMapData) */
	public static MapNode[] loadedNodes;

	private static Vector catalogue;
	private static Sprite slotSprite;
	private static Sprite queueSprite;

	/**
	 * The catalogue is read on the first call only; empty lines are skipped. Returns the shared
	 * entry, or null when no entry matches, so the create methods throw NullPointerException for
	 * an unknown id.
	 */
	private static Item find(int type, int id) {
		if (catalogue == null) {
			catalogue = new Vector();
			String[] lines = TextTable.readLines("/data/text/items.txt");
			for (int idx = 0; idx < lines.length; ++idx) {
				if (lines[idx].length() > 0) {
					String[] fields = DataLoader.split(lines[idx], ';');
					Item item;
					switch (Integer.parseInt(fields[0])) {
						case 0:
							item = new Armor();
							break;
						case 1:
							item = new BodyPart();
							break;
						case 2:
						// Special potions (type 6) are built as Ability2, the same class as
						// ordinary potions.
						case 6:
							item = new Ability2();
							break;
						case 3:
							item = new Ability();
							break;
						case 4:
							item = new Charm();
							break;
						// Any unlisted type becomes an Amulet.
						default:
							item = new Amulet();
					}
					item.read(fields);
					catalogue.addElement(item);
				}
			}
		}
		for (int idx = 0; idx < catalogue.size(); ++idx) {
			Item item = (Item) catalogue.elementAt(idx);
			if (item.type == type && item.id == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * result must be sized by count(type), or filling it overruns. The entries returned are the
	 * catalogue's own objects, not copies.
	 */
	private static Item[] all(int type, Item[] result) {
		// Called only to make sure the catalogue is loaded.
		find(type, -1);
		int count = 0;
		for (int idx = 0; idx < catalogue.size(); ++idx) {
			if (((Item) catalogue.elementAt(idx)).type == type) {
				result[count++] = (Item) catalogue.elementAt(idx);
			}
		}
		return result;
	}

	private static int count(int type) {
		find(type, -1);
		int count = 0;
		for (int idx = 0; idx < catalogue.size(); ++idx) {
			if (((Item) catalogue.elementAt(idx)).type == type) {
				++count;
			}
		}
		return count;
	}

	public static Ability createSkill(int id) {
		Ability skill = ((Ability) find(3, id)).copy();
		// The catalogue's general extra field is moved into the kind's own field; the other create
		// methods do the same.
		skill.hpCost = skill.extra;
		return skill;
	}

	public static Charm createCharm(int id) {
		Charm charm = ((Charm) find(4, id)).copy();
		charm.uses = charm.extra;
		return charm;
	}

	/** a potion; special: the rarer kind (its own ids, catalogue lines of type 6) */
	public static Ability2 createConsumable(int id, boolean special) {
		Ability2 potion;
		if (special) {
			potion = ((Ability2) find(6, id)).copy(false);
			// Retyped as 2 so that it sorts with the ordinary potions. The special flag alone
			// keeps them apart, and the save stores it.
			potion.type = 2;
			potion.special = true;
		} else {
			potion = ((Ability2) find(2, id)).copy(false);
		}
		potion.location = potion.extra;
		return potion;
	}

	public static Armor createArmor(int id) {
		Armor armor = ((Armor) find(0, id)).copy(false);
		armor.colorCode = armor.extra;
		return armor;
	}

	public static BodyPart createWeapon(int id) {
		BodyPart weapon = ((BodyPart) find(1, id)).copy(false);
		weapon.style = weapon.extra;
		return weapon;
	}

	public static Amulet createAmulet(int id) {
		Amulet amulet = new Amulet();
		find(5, id).copyInto(amulet);
		return amulet;
	}

	/** the potions a new hero starts with: three healing potions and a mana potion */
	public static Ability2[] createPotions() {
		// The first potion's quantity is set to 3; the second keeps the catalogue's quantity.
		Ability2[] potions = new Ability2[2];
		potions[0] = createConsumable(0, false);
		potions[0].quantity = 3;
		potions[1] = createConsumable(1, false);
		return potions;
	}

	/** every skill of the catalogue */
	public static Ability[] abilities() {
		// The cast holds because all fills and returns the Ability[] it was given.
		return (Ability[]) all(3, new Ability[count(3)]);
	}

	/** every charm of the catalogue */
	public static Charm[] charms() {
		return (Charm[]) all(4, new Charm[count(4)]);
	}

	public static void loadSprites() {
		// Loaded once. After releaseSprites, the next call loads them again.
		if (slotSprite == null) {
			slotSprite = new Sprite(ImageLoader.load("/data/interface/R176x220/item_icons.png"), 16, 16);
			queueSprite = new Sprite(ImageLoader.load("/data/interface/R176x220/item_icons_small.png"), 10, 10);
		}
	}

	public static void releaseSprites() {
		slotSprite = null;
		queueSprite = null;
	}

	/** the 16x16 item icons (frame = Item.frameIndex; 17, 18, 21 the stat change marks) */
	public static Sprite getSlotSprite() {
		return slotSprite;
	}

	/** the 10x10 icons of the action queue */
	public static Sprite getQueueSprite() {
		return queueSprite;
	}

	/** every item of the catalogue of one type (0 armour, 1 weapons, 2 potions): the shop's goods */
	public static Item[] items(int type) {
		return all(type, new Item[count(type)]);
	}
}
