package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The first fight (screen 7): the tutorial played by the keys its prompts ask for, its hint and its menu. */
public class TutorialTest {

	@Before
	public void setUp() {
		Phone.start();
		GameContext.player = DataLoader.loadCombatant(0, "/data/text/characters.txt");
		GameContext.player.level = 1;
	}

	/**
	 * Reads the private prompt counter of the screen on show; the reflective read throws if that
	 * screen is not a GameScreen.
	 */
	private static int step() throws Exception {
		Field f = GameScreen.class.getDeclaredField("promptStep");
		f.setAccessible(true);
		return f.getInt(Phone.current());
	}

	/** a prompt takes the left soft key once it has been shown for a while */
	private static void next() {
		// A shorter wait meets a prompt that does not yet take the soft key, and the step stays
		// put.
		Phone.sleep(3800);
		Phone.press(-6);
	}

	@Test
	public void theTutorialByItsKeysReachesTheStory() throws Exception {
		assertTrue(Phone.open(7, GameScreen.class));
		next();
		assertEquals(1, step());
		next(); // the prompt asks for Strike
		Phone.press(-4); // a charm instead: the hint
		Phone.press(-5);
		// A wrong action sends the tutorial back to step 0, so its opening prompt has to be passed
		// again.
		assertEquals(0, step());
		next();
		assertEquals(1, step());
		next();
		Phone.press(-3);
		Phone.press(-5); // Strike
		assertEquals(2, step());
		next();
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5); // Guard
		assertEquals(3, step());
		for (int i = 3; i < 7; i++) {
			next();
		}
		assertEquals(7, step());
		next();
		Phone.press(-4);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5); // Battle hymn
		assertEquals(8, step());
		for (int i = 8; i < 12; i++) {
			next();
		}
		// Four soft-key presses stop at 11, not 12; only the hero's action moves past step 11.
		assertEquals(11, step());
		Phone.press(-3);
		Phone.press(-1);
		Phone.press(-1); // Strike again
		// Fire is pressed until the strike lands and the step reaches 12; the one-minute cap keeps
		// a stuck fight from hanging the test.
		long end = System.currentTimeMillis() + 60000L;
		while (step() < 12 && System.currentTimeMillis() < end) {
			Phone.press(-5);
		}
		assertEquals(12, step());
		next();
		assertTrue(Phone.waitFor(MenuScreen6.class));
	}

	@Test
	public void theMenuSkipsToTheStory() {
		assertTrue(Phone.open(7, GameScreen.class));
		Phone.sleep(500);
		Phone.press(-7);
		Phone.press(-2); // skip
		Phone.press(-5);
		Phone.press(-6); // yes
		assertTrue(Phone.waitFor(MenuScreen6.class));
	}

	@Test
	public void theArenaIsFoughtWithCharmsAndRestoresTheHero() throws Exception {
		Combatant hero = GameContext.player;
		hero.agility = 4;
		hero.stats.setHp(10);
		assertTrue(Phone.open(7, GameScreen.class));
		next();
		next(); // the prompt asks for Stone fist
		Phone.press(-4);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(2, step());
		next();
		next();
		Phone.press(-3);
		assertTrue(Phone.fightWhile(GameScreen.class));
		assertTrue(Phone.waitFor(MenuScreen6.class));
		// The hero leaves the arena with full HP and a full set of potions from
		// Factory.createPotions().
		assertEquals(hero.stats.getMaxHp(), hero.getCurHp());
		assertEquals(Factory.createPotions().length, hero.potions.length);
	}
}
