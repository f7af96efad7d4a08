/*
 * Each test loads hero entry 0 as GameContext.player at level 1, opens a menu screen by id, waits
 * until a screen of the expected class is in front and idle, then sends key codes through
 * Phone.press. It then checks the hero's items, gold or stats, or the controller's private
 * screenId field read by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The inventory, shop, story, abilities and character screens, opened and driven by keys in the running game. */
public class MenuScreensTest {

	@Before
	public void setUp() {
		Phone.start();
		GameContext.player = DataLoader.loadCombatant(0, "/data/text/characters.txt");
		GameContext.player.level = 1;
	}

	private static void open(int screen, Class type) {
		// setScreen is called holding the controller's monitor, as Phone.open does, while the
		// game's frame loop keeps running.
		synchronized (GameContext.stateController) {
			GameContext.stateController.setScreen(screen);
		}
		assertTrue(Phone.waitFor(type));
	}

	@Test
	public void inventoryWearsArmour() {
		Combatant hero = GameContext.player;
		// Armour 2 is only added to the list; the worn id read next differs from 2, so the later
		// assert shows the key presses put it on.
		hero.equipArmor(Factory.createArmor(2));
		int worn = hero.getCurrentArmor().id;
		open(3, MenuScreen3.class);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(2, hero.getCurrentArmor().id);
		assertTrue(worn != 2);
		Phone.press(-7);
		assertEquals(new Integer(4), Phone.field("screenId"));
	}

	@Test
	public void shopSellsForGoldOnly() {
		Combatant hero = GameContext.player;
		hero.potions = null;
		int price = Factory.createConsumable(0, false).cost;
		// Gold is exactly one potion's price: the first buy leaves 0 and one potion, the second
		// finds no gold and the count stays 1.
		hero.stats.gold = price;
		open(5, MenuScreen5.class);
		Phone.press(-5);
		assertEquals(0, hero.stats.gold);
		assertTrue(hero.hasItem(0, 1));
		Phone.press(-5);
		assertEquals(0, hero.stats.gold);
		assertFalse(hero.hasItem(0, 2));
		// nothing to sell: down and fire on the empty list leave the shop working
		hero.armors = null;
		hero.weapons = null;
		hero.potions = null;
		Phone.press(-4);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-7);
		assertEquals(new Integer(4), Phone.field("screenId"));
	}

	@Test
	public void storyLeadsToTheMap() {
		open(6, MenuScreen6.class);
		Phone.press(-5);
		assertEquals(new Integer(4), Phone.field("screenId"));
	}

	@Test
	public void abilityLeavesTheBattleBar() {
		Combatant hero = GameContext.player;
		int charms = hero.getCharmsInUse().length;
		open(8, MenuScreen8.class);
		Phone.press(-4);
		Phone.press(-5);
		// Selecting a charm removes one from the charms in use.
		assertEquals(charms - 1, hero.getCharmsInUse().length);
	}

	@Test
	public void pointRaisesAttribute() {
		AnimationData stats = GameContext.player.stats;
		// One unspent point: the two presses must move it into attack, leaving statA at 0.
		stats.statA = 1;
		int attack = stats.attack;
		open(9, MenuScreen9.class);
		Phone.press(-5);
		Phone.press(-5);
		assertEquals(attack + 1, stats.attack);
		assertEquals(0, stats.statA);
	}
}
