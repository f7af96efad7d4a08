package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's window-less runner (same class loader, record
 * stores in memory), then presses keys and waits for what the frame loop shows.
 */
final class Phone {

	static void start() {
		// Started once per run. Later calls reuse the running game.
		if (AppMidlet.instance == null) {
			// With the system class loader, the game's statics are the same ones the tests read
			// and set.
			Headless.main(new String[] { "--usesystemclassloader", "unnamed.AppMidlet" });
			waitFor(MainMenuScreen.class);
		}
	}

	/** waits until the screen in front is of the given class, at most ten seconds */
	static boolean waitFor(Class screen) {
		long end = System.currentTimeMillis() + 10000L;
		while (System.currentTimeMillis() < end) {
			// A screen counts as shown only once its state is 0, that is, loaded.
			if (screen.isInstance(current()) && ((Short) field("state")).shortValue() == 0) {
				return true;
			}
			sleep(20);
		}
		return false;
	}

	static Object current() {
		return field("currentScreen");
	}

	/** a private field of the StateController */
	static Object field(String name) {
		try {
			java.lang.reflect.Field f = StateController.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(GameContext.stateController);
		} catch (Exception e) {
			// Reflection failures fail the test.
			throw new RuntimeException(e);
		}
	}

	/** a press and a release, then a few frames */
	static void press(int keyCode) {
		GameContext.stateController.onKeyPressed(keyCode);
		GameContext.stateController.onKeyReleased(keyCode);
		// 250 ms lets the frame loop handle the key before the next press.
		sleep(250);
	}

	/** presses fire every 300 ms while the fight's screen is in front, at most a minute */
	static boolean fightWhile(Class screen) {
		long end = System.currentTimeMillis() + 60000L;
		while (System.currentTimeMillis() < end) {
			if (!screen.isInstance(current())) {
				return true;
			}
			press(-5);
		}
		return false;
	}

	/** opens a screen as the game does (the frame loop runs meanwhile) and waits until it is loaded */
	static boolean open(int screenId, Class screen) {
		synchronized (GameContext.stateController) {
			GameContext.stateController.setScreen(screenId);
		}
		return waitFor(screen);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// go on
		}
	}
}
