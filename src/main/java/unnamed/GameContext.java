package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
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
	public static int difficultyIndex = 2;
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

	// ---- saving ----

	/** reads the volume step and vibration saved by saveSettings */
	public static void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			GameContext.difficultyIndex = data[0];
			GameContext.vibrationEnabled = data[1] != 0;
		} catch (Exception e) {
			// nothing saved yet: the defaults stay
		}
	}

	public static void saveSettings() {
		byte[] data = new byte[] { (byte) GameContext.difficultyIndex, (byte) (GameContext.vibrationEnabled ? 1 : 0) };
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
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
