/*
 * Exercises combat rules on the combatants from entries 0 and 1 of characters.txt, wired as each
 * other's opponent, with the game started through Phone and GameContext.random seeded so random
 * outcomes repeat across runs. The first tests call Item.use, queueAction, performAction,
 * applyPending and tickTimedEffects directly. The last ones set GameContext fields such as player,
 * rewards and battleId, drive whole battles on BattleScreen by key presses and read the results
 * once the world map is back in front.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules battles rest on, through Item.use and Combatant as BattleScreen drives them. */
public class BattleTest {
	private Combatant hero;
	private Combatant wolf;

	@Before
	public void setUp() {
		Phone.start();
		// A fixed seed makes hits and misses repeat, so the result codes below stay within the
		// asserted set.
		GameContext.random = new Random(1);
		this.hero = DataLoader.loadCombatant(0, "/data/text/characters.txt");
		this.wolf = DataLoader.loadCombatant(1, "/data/text/characters.txt");
		this.hero.opponent = this.wolf;
		this.wolf.opponent = this.hero;
	}

	@Test
	public void damageHealingAndCosts() {
		int hp = this.wolf.getCurHp();
		Item blow = Factory.createSkill(1);
		int result = blow.use(this.hero, this.wolf, -1);
		// Of the three codes a blow may return here, only 1 is allowed below to leave the wolf's
		// hp unchanged.
		assertTrue(result == 4 || result == 7 || result == 1);
		// Damage stays pending until applyPending, so hp is compared only after it.
		this.wolf.applyPending();
		assertTrue(result == 1 || this.wolf.getCurHp() < hp);
		// The hero starts at full stamina, so the skill's cost alone explains the drop, whatever
		// the result code.
		assertEquals(this.hero.getMaxStamina() - blow.cost, this.hero.getStamina());

		this.hero.reduceHp(40);
		Factory.createCharm(1).use(this.hero, this.wolf, -1);
		// From max-40, charm 1 must end at max-15, a gain of 25 hp.
		assertEquals(this.hero.stats.getMaxHp() - 15, this.hero.getCurHp());

		this.hero.stats.setMp(2);
		// With only 2 mp, queueAction refuses charm 0 with code 3 and queues nothing, while use
		// called directly returns 2.
		assertEquals(3, this.hero.queueAction(Factory.createCharm(0)));
		assertEquals(0, this.hero.actionQueue.size());
		assertEquals(2, Factory.createCharm(0).use(this.hero, this.wolf, -1));
	}

	@Test
	public void guardAndTimedEffect() {
		this.hero.refreshState();
		this.wolf.refreshState();
		Ability guard = Factory.createSkill(3);
		this.hero.actionQueue.addElement(guard);
		// The guard is queued by hand so that performAction runs it; its timed effect is still
		// pending after this call.
		assertEquals(0, this.hero.performAction(false, -1));
		// the battle applies the pending timed effect after the animation
		this.hero.applyPending();
		assertEquals(6, this.hero.guardValue);
		// While the guard holds, queueAction answers charm 0 with 4 instead of queueing it.
		assertEquals(4, this.hero.queueAction(Factory.createCharm(0)));
		this.hero.tickTimedEffects();
		assertEquals(6, this.hero.guardValue);
		// The guard of 6 outlasts one tick and is gone after the second.
		this.hero.tickTimedEffects();
		assertEquals(0, this.hero.guardValue);
	}

	@Test
	public void levelGained() {
		int level = this.hero.getCharacterLevel();
		int maxHp = this.hero.stats.getMaxHp();
		// Experience is committed first, so the wolf's rank times 3 is what lifts the hero exactly
		// one level, while startLevel keeps the old one.
		this.hero.stats.commitExperience(this.hero.stats.getExperience());
		this.hero.stats.addExperience(this.wolf.rank * 3);
		assertEquals(level + 1, this.hero.getCharacterLevel());
		assertTrue(this.hero.stats.getMaxHp() > maxHp);
		assertEquals(level, this.hero.stats.startLevel);
	}

	@Test
	public void aBattleWonAndABattleLost() {
		GameContext.player = this.hero;
		this.hero.level = 1;
		GameContext.backdropId = 0;
		GameContext.battleId = 1;
		// A reward of 50 bonus gold, weapon 2 and amulet 0, which the asserts after the fight find
		// in the log, the gold and the hero's lists.
		GameContext.rewards = new GameEvent((byte) 0, (byte) 7);
		GameContext.rewards.bonusGold = 50;
		GameContext.rewards.weaponIds.addElement(new Byte((byte) 2));
		GameContext.rewards.amuletIds.addElement(new Byte((byte) 0));
		int gold = this.hero.stats.gold;
		int relics = this.hero.levelRelicsFound;
		assertTrue(Phone.open(2, BattleScreen.class));
		assertTrue(Phone.fightWhile(BattleScreen.class));
		assertTrue(Phone.waitFor(WorldMapScreen.class));
		assertTrue(GameContext.battleLog, GameContext.battleLog.startsWith("Victory!"));
		assertTrue(GameContext.battleLog.indexOf("Battle axe") > 0);
		assertTrue(this.hero.stats.gold >= gold + 50);
		// A won weapon is appended as the last entry of the hero's weapon list.
		assertEquals(2, this.hero.weapons[this.hero.weapons.length - 1].id);
		assertEquals(1, this.hero.stats.battleCount);
		assertEquals(relics + 1, this.hero.levelRelicsFound);

		gold = this.hero.stats.gold;
		// No rewards and 1 hp for battle 6: the asserts show a lost fight writes no log, keeps
		// gold and battleCount, and restores full hp.
		GameContext.rewards = null;
		GameContext.battleId = 6;
		this.hero.stats.setHp(1);
		assertTrue(Phone.open(2, BattleScreen.class));
		// no key pressed: the turn timer hands the turn to the bear
		assertTrue(Phone.waitFor(WorldMapScreen.class) || Phone.waitFor(WorldMapScreen.class) || Phone.waitFor(WorldMapScreen.class));
		assertEquals("", GameContext.battleLog);
		assertEquals(gold, this.hero.stats.gold);
		assertEquals(1, this.hero.stats.battleCount);
		assertEquals(this.hero.stats.getMaxHp(), this.hero.getCurHp());
	}

	@Test
	public void theHeroStandsAsHisArmourAndWeaponSay() {
		// light cloth or heavy chain mail, with a dagger (blade), a battle axe or a staff
		int[] armours = new int[] { 0, 2 };
		int[] weapons = new int[] { 0, 2, 4 };
		// Indexed by armour, then weapon: armour 2 with weapon 4 must show display type 20.
		int[][] roles = new int[][] { { 15, 17, 19 }, { 16, 18, 20 } };
		for (int a = 0; a < armours.length; a++) {
			for (int w = 0; w < weapons.length; w++) {
				Combatant hero = DataLoader.loadCombatant(0, "/data/text/characters.txt");
				// Both lists are emptied so that the two equip calls alone decide the role.
				hero.armors = null;
				hero.weapons = null;
				hero.equipArmor(Factory.createArmor(armours[a]));
				hero.equipWeapon(Factory.createWeapon(weapons[w]));
				hero.refreshState();
				assertEquals(roles[a][w], hero.display.type);
				hero.display.startAction(2, -1);
				// Ten frames of showMessage(200) after startAction(2, -1) must be enough to end
				// the animation.
				for (int frame = 0; frame < 10; frame++) {
					hero.showMessage(200);
				}
				assertFalse(hero.isAnimating());
			}
		}
	}

	@Test
	public void theTransformedHeroFightsWithTheClawAndTurnsBack() {
		int maxHp = this.hero.stats.getMaxHp();
		// The gear is backed up before the transformation so restoreEquipment brings back armour 1
		// and Strike afterwards.
		this.hero.backupEquipment();
		this.hero.setTransformed(true);
		assertEquals("Claw", this.hero.getTargetSkill().name);
		assertEquals(0, this.hero.queueAction(this.hero.getTargetSkill()));
		this.hero.setTransformed(false);
		this.hero.restoreEquipment();
		assertEquals(maxHp, this.hero.getCurHp());
		assertEquals("Strike", this.hero.getTargetSkill().name);
		assertEquals(1, this.hero.getCurrentArmor().id);
	}
}
