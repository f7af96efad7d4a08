package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: key presses and releases go to the StateController, hiding pauses the game.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

	public GameCanvas() {
		super(false);
		setFullScreenMode(true);
	}

	public final Graphics graphics() {
		return getGraphics();
	}

	protected final void keyPressed(int keyCode) {
		if (GameContext.stateController != null) {
			GameContext.stateController.onKeyPressed(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		if (GameContext.stateController != null) {
			GameContext.stateController.onKeyReleased(keyCode);
		}
	}

	protected final void hideNotify() {
		if (GameContext.stateController != null) {
			GameContext.stateController.pause();
		}
	}
}
