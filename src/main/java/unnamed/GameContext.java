/*
 * Holds the game's static shared state and persists it: saveGame serializes the hero field by
 * field into one record of the record store "save<slot>", and loadGame reads the same fields back
 * in the same order onto a hero freshly built from the character file, so a field added to one
 * needs the same position in the other. Items are stored only as id and state and rebuilt from the
 * item catalogue when read. The settings live apart in a two-byte record of the store "settings".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's shared state: the screen, the hero, the settings and what the screens hand each other.
 */
public final class GameContext {

	public static int screenWidth = 176;
	public static int screenHeight = 220;

	/** the canvas' off-screen graphics that every screen paints into */
	public static Graphics graphics;
	public static GameCanvas canvas;
	public static Display display;
	public static StateController stateController;
	public static Random random = new Random();
	public static SoundPlayer sound;

	/** the volume step into Difficulty.percentages; 4 is sound off */
	public static int volumeIndex = 2;
	public static boolean vibrationEnabled = true;
	public static boolean showFps;
	public static boolean inputLocked;

	/** the hero */
	public static Combatant player;
	public static boolean campaignMode;
	/** restore the hero after a lost fight */
	public static boolean applyStats = true;
	/** a debug cheat: key 1 leaves a battle */
	public static boolean allowRetreat;

	public static int battleId;
	public static int backdropId;
	public static int areaId;
	public static int levelId;
	public static int chapter;
	public static int animSource;
	public static String enemyName = "";
	public static String battleLog = "";
	public static GameEvent rewards;
	public static TextTable activeTextTable;

	// ---- the world map's members ----
	/** the map's state when it was left (-1: none yet), restored when the map opens again */
	public static int lastMapState = -1;
	/** the map opens with the chapter's intro (overview, title) */
	public static boolean showLevelIntro;
	/** per chapter, the files of its map's tile layers, drawn in this order */
	public static String[][] mapLayers = {
			{"/data/text/land.lay", "/data/text/roads1.lay"},
			{"/data/text/land.lay"},
			{"/data/text/land.lay"},
			{"/data/text/land.lay"},
			{"/data/text/land.lay"},
			{"/data/text/land.lay"},
			{"/data/text/land.lay"},
			{"/data/text/land.lay"},
			{"/data/text/land.lay"}
	};
	/** the hero carries more than he may of a kind: the inventory must sort it out first */
	public static boolean hasUnsortedSupplies;
	public static boolean hasUnsortedRelics;
	public static boolean hasUnsortedItems;
	public static boolean hasUnsortedBonuses;
	/** when the play time started counting */
	public static long startTime = System.currentTimeMillis();

	/** the play time in milliseconds */
	public static long currentTime() {
		return System.currentTimeMillis() - GameContext.startTime;
	}

	/** a time in milliseconds as h:mm:ss */
	public static String formatTime(long time) {
		// Truncates to whole seconds; 3725000 ms gives 3725 s, so 1 hour, 62 % 60 = 2 minutes and
		// 5 seconds, shown as "1:02:05" with both parts padded to two digits.
		long seconds = time / 1000;
		long minutes = seconds / 60 % 60;
		StringBuffer text = new StringBuffer().append(seconds / 3600).append(':');
		if (minutes < 10) {
			text.append('0');
		}
		text.append(minutes).append(':');
		if (seconds % 60 < 10) {
			text.append('0');
		}
		return text.append(seconds % 60).toString();
	}

	// ---- saving ----

	/** the number of save slots: slot 4 is the autosave, slot 5 the save made on quitting */
	public static final int SLOTS = 6;

	/** writes the whole hero to a slot's record store */
	public static boolean saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Combatant hero = GameContext.player;
			// The label comes first so the save slot list can read just this string; loadGame
			// skips it.
			out.writeUTF("Chapter " + hero.level + ", level " + hero.getCharacterLevel());
			// The elapsed play time is stored rather than a clock value, and loadGame moves
			// startTime back by it so currentTime carries on from the saved total.
			out.writeLong(GameContext.currentTime());
			out.writeInt(hero.level);
			out.writeInt(hero.index);
			out.writeInt(hero.agility);
			out.writeInt(hero.luck);
			out.writeInt(hero.rank);
			out.writeLong(hero.seed);
			out.writeBoolean(hero.transformed);
			// Each array is written with its length first, -1 standing for null, and readBytes
			// mirrors this.
			writeBytes(out, hero.lockedIds);
			writeBytes(out, hero.bannedIds);
			writeStats(out, hero.stats);
			writeStats(out, hero.savedStats);
			out.writeInt(hero.savedExp);
			// Twelve lists in a fixed order; loadGame reads them back with the kind numbers 0 to 5
			// twice over, so this order and those kinds must stay paired.
			Item[][] lists = new Item[][] { hero.armors, hero.weapons, hero.potions, hero.skills, hero.charms, hero.amulets,
					hero.savedArmors, hero.savedWeapons, hero.savedPotions, hero.savedSkills, hero.savedCharms, hero.savedAmulets };
			for (int i = 0; i < lists.length; i++) {
				writeItems(out, lists[i]);
			}
			out.writeInt(hero.currentNode);
			out.writeInt(hero.previousNode);
			out.writeLong(hero.questFlags);
			out.writeInt(hero.hintFlags);
			out.writeInt(hero.mainQuest);
			out.writeInt(hero.mainQuestStep);
			out.writeInt(hero.sideQuest);
			out.writeInt(hero.sideQuestStep);
			out.writeByte(hero.sideQuestsCompleted);
			out.writeByte(hero.levelSideQuestsCompleted);
			out.writeByte(hero.relicsFound);
			out.writeByte(hero.levelRelicsFound);
			out.writeLong(hero.levelStartTime);
			out.writeInt(hero.specialModeSteps);
			out.writeBoolean(hero.trialMode);
			out.writeBoolean(hero.levelUpFlag);
			// Same length prefix as the byte arrays: -1 for no notes, otherwise the count and then
			// each value.
			int notes = hero.notes == null ? -1 : hero.notes.length;
			out.writeInt(notes);
			for (int i = 0; i < notes; i++) {
				out.writeInt(hero.notes[i]);
			}
			byte[] data = bytes.toByteArray();
			// Opening with true creates the store if needed; the first save adds record 1, each
			// later save overwrites that record, so a slot only ever holds one record.
			RecordStore store = RecordStore.openRecordStore("save" + slot, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				// Closed in a finally block so a failed write does not leave the store open.
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** reads a slot back into GameContext.player; false for an empty slot */
	public static boolean loadGame(int slot) {
		byte[] data = readSlot(slot);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readUTF();
			GameContext.startTime = System.currentTimeMillis() - in.readLong();
			// A full hero is built from character 0 so every field not saved gets its file value;
			// the saved fields then overwrite it. Without that character the null hero throws and
			// the load returns false.
			Combatant hero = DataLoader.loadCombatant(0, "/data/text/characters.txt");
			hero.level = in.readInt();
			hero.index = in.readInt();
			hero.agility = in.readInt();
			hero.luck = in.readInt();
			hero.rank = in.readInt();
			hero.seed = in.readLong();
			hero.transformed = in.readBoolean();
			hero.lockedIds = readBytes(in);
			hero.bannedIds = readBytes(in);
			hero.stats = readStats(in);
			hero.savedStats = readStats(in);
			hero.savedExp = in.readInt();
			// These casts hold because readItems creates each array with the exact subtype for its
			// kind.
			hero.armors = (Armor[]) readItems(in, 0);
			hero.weapons = (BodyPart[]) readItems(in, 1);
			hero.potions = (Ability2[]) readItems(in, 2);
			hero.skills = (Ability[]) readItems(in, 3);
			hero.charms = (Charm[]) readItems(in, 4);
			hero.amulets = (Amulet[]) readItems(in, 5);
			hero.savedArmors = (Armor[]) readItems(in, 0);
			hero.savedWeapons = (BodyPart[]) readItems(in, 1);
			hero.savedPotions = (Ability2[]) readItems(in, 2);
			hero.savedSkills = (Ability[]) readItems(in, 3);
			hero.savedCharms = (Charm[]) readItems(in, 4);
			hero.savedAmulets = (Amulet[]) readItems(in, 5);
			hero.currentNode = in.readInt();
			hero.previousNode = in.readInt();
			hero.questFlags = in.readLong();
			hero.hintFlags = in.readInt();
			hero.mainQuest = in.readInt();
			hero.mainQuestStep = in.readInt();
			hero.sideQuest = in.readInt();
			hero.sideQuestStep = in.readInt();
			hero.sideQuestsCompleted = in.readByte();
			hero.levelSideQuestsCompleted = in.readByte();
			hero.relicsFound = in.readByte();
			hero.levelRelicsFound = in.readByte();
			hero.levelStartTime = in.readLong();
			hero.specialModeSteps = in.readInt();
			hero.trialMode = in.readBoolean();
			hero.levelUpFlag = in.readBoolean();
			int notes = in.readInt();
			// A stored -1 restores null notes rather than an empty array.
			hero.notes = notes < 0 ? null : new int[notes];
			for (int i = 0; i < notes; i++) {
				hero.notes[i] = in.readInt();
			}
			// The player is replaced only after every field was read, so a failed read leaves the
			// current hero in place.
			GameContext.player = hero;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** a slot's record, or null where nothing is saved */
	public static byte[] readSlot(int slot) {
		try {
			// Opening with false creates nothing: a slot never saved throws, and the catch turns
			// that into null.
			RecordStore store = RecordStore.openRecordStore("save" + slot, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
		out.writeInt(values == null ? -1 : values.length);
		if (values != null) {
			out.write(values);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] values = new byte[length];
		in.readFully(values);
		return values;
	}

	private static void writeStats(DataOutputStream out, AnimationData stats) throws IOException {
		// A presence flag lets a null stats object round-trip as null.
		out.writeBoolean(stats != null);
		if (stats == null) {
			return;
		}
		// The first twenty values follow the constructor's parameter order so readStats can pass
		// v[0] to v[19] straight back; the last five are current values the constructor would
		// otherwise reset.
		int[] values = new int[] { stats.id, stats.characterLevel, stats.energy, stats.critChance, stats.gold, stats.experience,
				stats.battleCount, stats.fleeCount, stats.statA, stats.maxHp, stats.maxMp, stats.maxStamina, stats.statB,
				stats.savedMp, stats.attack, stats.defense, stats.speed, stats.magic, stats.luck, stats.spirit, stats.hp,
				stats.mp, stats.stamina, stats.startLevel, stats.savedStamina };
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static AnimationData readStats(DataInputStream in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		int[] v = new int[25];
		for (int i = 0; i < v.length; i++) {
			v[i] = in.readInt();
		}
		AnimationData stats = new AnimationData(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11],
				v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19]);
		// The constructor sets hp, mp and stamina to their maxima, startLevel to the level and
		// savedStamina to maxStamina, so the saved values are put back after it.
		stats.hp = v[20];
		stats.mp = v[21];
		stats.stamina = v[22];
		stats.startLevel = v[23];
		stats.savedStamina = v[24];
		return stats;
	}

	private static void writeItems(DataOutputStream out, Item[] items) throws IOException {
		out.writeInt(items == null ? -1 : items.length);
		for (int i = 0; items != null && i < items.length; i++) {
			Item item = items[i];
			out.writeInt(item.id);
			out.writeInt(item.quantity);
			out.writeBoolean(item.inUse);
			out.writeBoolean(item.active);
			out.writeBoolean(item.equipped);
			// The wait slot doubles as the potion's special flag (1 or 0) and extra holds a
			// charm's uses or a potion's location; every other item writes 0 for extra.
			int wait = item.wait;
			int extra = 0;
			if (item instanceof Charm) {
				extra = ((Charm) item).uses;
			} else if (item instanceof Ability2) {
				wait = ((Ability2) item).special ? 1 : 0;
				extra = ((Ability2) item).location;
			}
			out.writeInt(wait);
			out.writeInt(extra);
		}
	}

	/** the items of one kind (0 armour, 1 weapons, 2 potions, 3 skills, 4 charms, 5 amulets) from the catalogue */
	private static Item[] readItems(DataInputStream in, int kind) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			return null;
		}
		Item[] items;
		// The array gets the exact subtype of its kind so the casts in loadGame succeed.
		switch (kind) {
		case 0:
			items = new Armor[count];
			break;
		case 1:
			items = new BodyPart[count];
			break;
		case 2:
			items = new Ability2[count];
			break;
		case 3:
			items = new Ability[count];
			break;
		case 4:
			items = new Charm[count];
			break;
		default:
			items = new Amulet[count];
		}
		for (int i = 0; i < count; i++) {
			int id = in.readInt();
			int quantity = in.readInt();
			boolean inUse = in.readBoolean();
			boolean active = in.readBoolean();
			boolean equipped = in.readBoolean();
			int wait = in.readInt();
			int extra = in.readInt();
			Item item;
			switch (kind) {
			case 0:
				item = Factory.createArmor(id);
				break;
			case 1:
				item = Factory.createWeapon(id);
				break;
			case 2:
				// A wait of 1 picks the special catalogue entry, and the saved location replaces
				// the catalogue default.
				item = Factory.createConsumable(id, wait == 1);
				((Ability2) item).location = extra;
				break;
			case 3:
				item = Factory.createSkill(id);
				// Skills and charms keep the turns they still had to wait.
				item.wait = wait;
				break;
			case 4:
				item = Factory.createCharm(id);
				item.wait = wait;
				((Charm) item).uses = extra;
				break;
			default:
				item = Factory.createAmulet(id);
			}
			item.quantity = quantity;
			item.inUse = inUse;
			item.active = active;
			// The flags are set directly rather than through equip, since the saved stats already
			// hold an equipped amulet's bonus and equip would add it a second time.
			item.equipped = equipped;
			items[i] = item;
		}
		return items;
	}

	/** reads the volume step and vibration saved by saveSettings */
	public static void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			// Byte 0 is the volume step and byte 1 the vibration switch; with no store saved the
			// open throws and the defaults stay.
			GameContext.volumeIndex = data[0];
			GameContext.vibrationEnabled = data[1] != 0;
		} catch (Exception e) {
			// nothing saved yet: the defaults stay
		}
	}

	public static void saveSettings() {
		// Two bytes: the volume step, then 1 or 0 for vibration.
		byte[] data = new byte[] { (byte) GameContext.volumeIndex, (byte) (GameContext.vibrationEnabled ? 1 : 0) };
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// Record 1 is added on the first save and overwritten afterwards, matching
			// loadSettings reading record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
