package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: key presses and releases go to the StateController (on the frame loop's
 * thread, which flushes the screen), hiding pauses the game.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

	/** the keys pressed {code, 1} and released {code, 0} since the last frame */
	private final Vector keys = new Vector();

	public GameCanvas() {
		super(false);
		setFullScreenMode(true);
	}

	public final Graphics graphics() {
		return getGraphics();
	}

	protected final void keyPressed(int keyCode) {
		synchronized (this.keys) {
			this.keys.addElement(new int[] { keyCode, 1 });
		}
	}

	protected final void keyReleased(int keyCode) {
		synchronized (this.keys) {
			this.keys.addElement(new int[] { keyCode, 0 });
		}
	}

	/** hands the keys pressed and released since the last frame to the StateController */
	public final void deliverKeys(StateController controller) {
		while (true) {
			int[] key;
			synchronized (this.keys) {
				if (this.keys.size() == 0) {
					return;
				}
				key = (int[]) this.keys.firstElement();
				this.keys.removeElementAt(0);
			}
			if (key[1] == 1) {
				controller.onKeyPressed(key[0]);
			} else {
				controller.onKeyReleased(key[0]);
			}
		}
	}

	protected final void hideNotify() {
		if (GameContext.stateController != null) {
			GameContext.stateController.pause();
		}
	}
}
