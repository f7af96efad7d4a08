package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The start: the MIDlet without a window reaches the main menu, which moves by keys; the options are kept; pausing. */
public class StartTest {

	@Test
	public void theMainMenuMovesByKeysAndTheVolumeSurvivesARestart() {
		Phone.start();
		assertTrue(Phone.open(0, MainMenuScreen.class));
		Phone.press(-1); // up from New game: Exit, then Help
		Phone.press(-1);
		Phone.press(-5);
		assertTrue(Phone.waitFor(MenuScreen10.class));
		Phone.press(-7);
		assertTrue(Phone.waitFor(MainMenuScreen.class));
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(-5);
		assertTrue(Phone.waitFor(MenuScreen1.class));
		int volume = GameContext.volumeIndex;
		Phone.press(-5);
		int chosen = GameContext.volumeIndex;
		assertEquals((volume + 1) % Difficulty.percentages.length, chosen);
		Phone.press(-2);
		boolean vibration = GameContext.vibrationEnabled;
		Phone.press(-5);
		assertEquals(!vibration, GameContext.vibrationEnabled);

		// a restart reads the settings back from the record store
		GameContext.volumeIndex = (chosen + 2) % Difficulty.percentages.length;
		GameContext.vibrationEnabled = vibration;
		GameContext.loadSettings();
		assertEquals(chosen, GameContext.volumeIndex);
		assertEquals(!vibration, GameContext.vibrationEnabled);
	}

	@Test
	public void aHiddenGamePausesUntilFireOrFive() {
		Phone.start();
		assertTrue(Phone.open(0, MainMenuScreen.class));
		// The soft key that left the main menu is not used here; the paused flag is set directly.
		GameContext.stateController.pause(); // what the canvas does when the phone hides it
		assertTrue(GameContext.stateController.paused);
		Phone.press(-2);
		assertTrue(GameContext.stateController.paused);
		// Fifty-three is the character code of the 5 key; the down press just before it is shown
		// not to unpause.
		Phone.press(53);
		assertFalse(GameContext.stateController.paused);
	}
}
