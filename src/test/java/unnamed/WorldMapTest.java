package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The world map (screen 4) played by keys in the running game: travel, an event fight, the chapter's end, the event rules. */
public class WorldMapTest {
	private Combatant hero;

	@Before
	public void setUp() {
		Phone.start();
		this.hero = DataLoader.loadCombatant(0, "/data/text/characters.txt");
		this.hero.level = 1;
		this.hero.hintFlags = 0xFFFF;
		GameContext.player = this.hero;
		GameContext.showLevelIntro = false;
		GameContext.allowRetreat = false;
	}

	/** opens the map in a state with the hero on a node */
	private void openMap(int node, int previous, long flags, int state) {
		this.hero.currentNode = node;
		this.hero.previousNode = previous;
		this.hero.questFlags = flags;
		// Holding the controller's monitor keeps this switch from interleaving with other code
		// that synchronizes on the same object.
		synchronized (GameContext.stateController) {
			GameContext.stateController.setScreen(10); // leaving the map keeps its state: leave it first
		}
		assertTrue(Phone.waitFor(MenuScreen10.class));
		// Written only after the map has been left, so the state kept on leaving does not
		// overwrite it.
		GameContext.lastMapState = state;
		synchronized (GameContext.stateController) {
			GameContext.stateController.setScreen(4);
		}
		assertTrue(Phone.waitFor(WorldMapScreen.class));
		Phone.sleep(400); // the map takes keys after a short pause
	}

	/**
	 * Reads the map's private state; valid only while a WorldMapScreen is the current screen.
	 */
	private static int mapState() throws Exception {
		Field f = WorldMapScreen.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(Phone.current());
	}

	@Test
	public void travelRunsTheEventAndTheFightRewardsReachTheHero() throws Exception {
		this.openMap(2, 1, 1L, 0);
		int gold = this.hero.stats.gold;
		Phone.press(-7); // the routes: the first not leading back is the Dark Wood
		Phone.sleep(1500);
		assertEquals(14, mapState());
		Phone.press(-5);
		Phone.sleep(3000);
		assertEquals(3, this.hero.currentNode);
		assertEquals(9, mapState()); // the wood's fight (event type 7)
		assertEquals(2, GameContext.battleId);
		assertEquals(25, GameContext.rewards.bonusGold);

		Phone.press(-5);
		assertTrue(Phone.waitFor(BattleScreen.class));
		assertTrue(Phone.fightWhile(BattleScreen.class));
		assertTrue(Phone.waitFor(WorldMapScreen.class));
		assertEquals(12, mapState()); // the battle report
		// At least the event's 25 bonus gold; the fight itself may pay more.
		assertTrue(this.hero.stats.gold >= gold + 25);
		boolean sword = false;
		for (int idx = 0; this.hero.weapons != null && idx < this.hero.weapons.length; ++idx) {
			sword |= this.hero.weapons[idx].id == 1;
		}
		assertTrue(sword);
		// Winning sets quest flag 8 but leaves the main quest step at 0.
		assertEquals(8L, this.hero.questFlags & 8L);
		assertEquals(0, this.hero.mainQuestStep);
	}

	@Test
	public void finishingChapterOneLeadsIntoChapterTwo() throws Exception {
		this.hero.mainQuest = 0;
		// Flags 1 and 8 together are the flags the wood fight leaves behind in the first test.
		this.openMap(12, 11, 1L | 8L, 0);
		Phone.press(-5); // pass through the gate (event type 10)
		assertEquals(8, mapState());
		Phone.press(-5); // yes
		assertEquals(20, mapState());
		Phone.press(-5);
		assertEquals(2, this.hero.level);
		assertEquals(1, this.hero.currentNode);
		assertTrue(GameContext.showLevelIntro);
		// the story screen goes on to the map: the intro, then chapter 2's map, whose start begins the main quest
		GameContext.lastMapState = -1;
		synchronized (GameContext.stateController) {
			GameContext.stateController.setScreen(4);
		}
		// Seven seconds have to cover the whole intro; if it runs longer, the showLevelIntro check
		// fails.
		Phone.sleep(7000);
		assertFalse(GameContext.showLevelIntro);
		assertEquals(1L, this.hero.questFlags & 1L);
		assertEquals(0, this.hero.mainQuest);
	}

	@Test
	public void anEventOnArrivalLeadsToThePlacesOfTheNewNode() throws Exception {
		java.util.Random random = GameContext.random;
		// Each nextInt returns its bound minus one, the largest value it can give; the finally
		// block puts the shared generator back for later tests.
		GameContext.random = new java.util.Random() {
			public int nextInt(int bound) {
				return bound - 1; // no fight on the road
			}
		};
		try {
			this.openMap(1, 0, 1L, 0);
			Phone.press(-2); // the village's inn, the second of its three places
			Phone.press(-7); // the routes: the crossroads
			Phone.press(-5);
			Phone.sleep(3000);
			assertEquals(2, this.hero.currentNode);
			Phone.press(-4);
			Phone.press(-4); // past the Dark Wood and the hermit's road to the west road
			Phone.press(-5);
			Phone.sleep(3000);
			assertEquals(10, this.hero.currentNode);
			Phone.press(-5); // on to the bridge, whose soldiers take the hero's gear
			Phone.sleep(3000);
			assertEquals(20, mapState());
			Phone.press(-5);
			assertEquals(0, mapState());
			Phone.press(-5); // the bridge's one entry: nothing to do here
			assertEquals(0, mapState());
		} finally {
			GameContext.random = random;
		}
	}

	@Test
	public void theLoadMenuWithEmptySlotsStaysInItsList() throws Exception {
		// Every save store is removed so all slots are empty; a store that does not exist throws,
		// and that is ignored.
		for (int slot = 0; slot < GameContext.SLOTS; ++slot) {
			try {
				javax.microedition.rms.RecordStore.deleteRecordStore("save" + slot);
			} catch (javax.microedition.rms.RecordStoreException e) {
				// nothing saved there
			}
		}
		this.openMap(1, 0, 1L, 4);
		Phone.press(-5); // the settings' first entry: load game
		assertEquals(6, mapState());
		Field f = WorldMapScreen.class.getDeclaredField("menuIndices");
		f.setAccessible(true);
		// With no saves the selection sits on the last slot, and down does not move it past.
		assertEquals(GameContext.SLOTS - 1, ((int[]) f.get(Phone.current()))[6]);
		Phone.press(-2);
		assertEquals(GameContext.SLOTS - 1, ((int[]) f.get(Phone.current()))[6]);
		Phone.press(-7);
		assertEquals(4, mapState());
	}

	/**
	 * Calls a private static rule of WorldMapScreen by name; it throws if no method with that name
	 * takes a GameEvent.
	 */
	private static boolean rule(String name, GameEvent event) throws Exception {
		Method m = WorldMapScreen.class.getDeclaredMethod(name, new Class[] { GameEvent.class });
		m.setAccessible(true);
		return ((Boolean) m.invoke(null, new Object[] { event })).booleanValue();
	}

	@Test
	public void eventRules() throws Exception {
		GameEvent event = new GameEvent((byte) 0, (byte) 4);
		this.hero.stats.gold = 30;
		event.goldRequirement = 50;
		assertFalse(rule("meetsGoldRequirement", event));
		event.goldRequirement = 20;
		assertTrue(rule("meetsGoldRequirement", event));
		// A negative requirement is an upper bound: -10 fails with 30 gold and passes with 5.
		event.goldRequirement = -10;
		assertFalse(rule("meetsGoldRequirement", event));
		this.hero.stats.gold = 5;
		assertTrue(rule("meetsGoldRequirement", event));

		event.setCondition(4, 1, 0, false); // carries relic 1
		assertEquals(this.hero.hasAmulet(1), rule("meetsStatCondition", event));
		// The last argument negates the condition, so each pair of checks expects opposite
		// results.
		event.setCondition(4, 1, 0, true);
		assertEquals(!this.hero.hasAmulet(1), rule("meetsStatCondition", event));
		event.setCondition(0, 0, 99, false); // 99 healing potions
		assertFalse(rule("meetsStatCondition", event));
		event.setCondition(0, 0, 99, true);
		assertTrue(rule("meetsStatCondition", event));

		event.questKind = 2; // a side quest's event needs that side quest taken
		event.questId = 0;
		this.hero.sideQuest = -1;
		assertFalse(rule("meetsPrerequisite", event));
		this.hero.sideQuest = 0;
		assertTrue(rule("meetsPrerequisite", event));

		// flags: the well's reward needs the side quest accepted (flag 2) and not done yet (64)
		this.hero.mainQuest = 0;
		this.hero.sideQuest = 0;
		this.openMap(6, 4, 1L, 0);
		Phone.press(-5); // draw water: without flag 2 only the well keeper's plea
		assertEquals(0L, this.hero.questFlags & 64L);
		// Before the second visit a potion is added and flag 2 set; drawing water then sets flag
		// 64.
		this.hero.addPotion(Factory.createConsumable(0, false));
		this.openMap(6, 4, 1L | 2L, 0);
		Phone.press(-5);
		assertEquals(64L, this.hero.questFlags & 64L);
		Phone.press(-5); // on to the side quest's summary
		// Closing the side quest sets it back to -1, the value that fails the prerequisite check
		// above.
		assertEquals(-1, this.hero.sideQuest);
	}
}
