/*
 * Starts and stops the application: the first startApp fills GameContext (display, settings,
 * sound, canvas, graphics, screen size), opens screen 0 and starts the frame loop; pauseApp hands
 * over to the StateController, and ending stops the loop and the sound.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas, the frame loop and the screen switcher, then opens the main menu.
 */
public final class AppMidlet extends MIDlet {

	public static AppMidlet instance;

	private GameCanvas canvas;
	private GameHost host;

	protected final void startApp() {
		// Set only on the first start, so a later startApp after a pause just shows the existing
		// canvas again.
		if (this.canvas == null) {
			AppMidlet.instance = this;
			GameContext.display = Display.getDisplay(this);
			GameContext.loadSettings();
			GameContext.sound = new SoundPlayer();
			this.canvas = new GameCanvas();
			this.host = new GameHost();
			GameContext.canvas = this.canvas;
			GameContext.graphics = this.canvas.graphics();
			GameContext.screenWidth = this.canvas.getWidth();
			GameContext.screenHeight = this.canvas.getHeight();
			FrameSprite.resetOffsets();
			GameContext.stateController = new StateController(this.canvas, this.host);
			GameContext.stateController.setScreen(0);
			GameContext.display.setCurrent(this.canvas);
			// Started last, once GameContext holds the canvas and the StateController.
			new Thread(this.host).start();
		} else {
			GameContext.display.setCurrent(this.canvas);
		}
	}

	protected final void pauseApp() {
		if (GameContext.stateController != null) {
			GameContext.stateController.pause();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		if (this.host != null) {
			this.host.running = false;
		}
		if (GameContext.sound != null) {
			GameContext.sound.stop();
		}
	}

	/** Exit in the main menu: the MIDlet ends */
	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
