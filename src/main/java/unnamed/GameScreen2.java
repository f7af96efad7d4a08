package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The one screen base: StateController loads a screen step by step (tick / remainingTicks), then runs
 * its frames (beginFrame, update3D, draw2D, endFrame) and hands it the keys as masks.
 */
public abstract class GameScreen2 {

	/** milliseconds since the last frame */
	protected long frameDelta;
	/** time of the last frame */
	protected long lastTickTime;
	/** the masks of the keys held down */
	protected int keyState;

	/**
	 * Starts at 1 so that remainingTicks reports the screen as not loaded until the first tick has
	 * run. onEnter sets it back to 1.
	 */
	private int remaining = 1;

	/** one loading step; returns the steps still to go (0 when loaded) */
	public abstract int advanceState();

	public abstract void release();

	public abstract void handleKeys(int keys);

	public void onKeyReleased(int keys) {
	}

	public void onSystemEvent(long event) {
	}

	public abstract void updateGame();

	public abstract void drawFrame();

	public void renderBackground() {
	}

	public final void tick() {
		this.remaining = advanceState();
	}

	public final int remainingTicks() {
		return this.remaining;
	}

	/** loading is over: the frames start */
	public void onExit() {
		// Keys held during loading are forgotten. The clock restarts so that the first frameDelta
		// does not include the loading time.
		this.keyState = 0;
		this.lastTickTime = System.currentTimeMillis();
	}

	/** the same screen is opened again: it is released and loaded anew */
	public void onEnter() {
		// The next tick runs advanceState again from the start.
		this.remaining = 1;
	}

	/** turns a phone key code into the mask the screens test */
	public static int keyMask(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// Digit keys give bits 0 to 9, e.g. KEY_NUM5 gives 1 << 5 = 32.
			return 1 << (keyCode - Canvas.KEY_NUM0);
		}
		switch (keyCode) {
		// The negative codes -1 to -5 give the same masks as UP, DOWN, LEFT, RIGHT and FIRE below.
		// -6 and -7 have masks of their own (131072 and 262144) that no game action gives.
		case -1:
			return 32768;
		case -2:
			return 65536;
		case -3:
			return 8192;
		case -4:
			return 16384;
		case -5:
			return 4096;
		case -6:
			return 131072;
		case -7:
			return 262144;
		}
		int action = 0;
		try {
			// getGameAction may throw for a code that is not a game key. The action then stays 0
			// and the mask is 0.
			action = GameContext.canvas.getGameAction(keyCode);
		} catch (Exception e) {
			// not a game key
		}
		switch (action) {
		case Canvas.UP:
			return 32768;
		case Canvas.DOWN:
			return 65536;
		case Canvas.LEFT:
			return 8192;
		case Canvas.RIGHT:
			return 16384;
		case Canvas.FIRE:
			return 4096;
		}
		return 0;
	}

	public final void handleKey(int keyCode) {
		int mask = keyMask(keyCode);
		// A mask of 0 leaves keyState as it is, and handleKeys is not called for it.
		this.keyState |= mask;
		if (mask != 0) {
			handleKeys(mask);
		}
	}

	public final void handleKeyRelease(int keyCode) {
		int mask = keyMask(keyCode);
		// onKeyReleased is called even when the mask is 0.
		this.keyState &= ~mask;
		onKeyReleased(mask);
	}

	/** the game is hidden (2, 0) or shown again (0, 2) */
	public final void visibilityChanged(long from, long to) {
		onSystemEvent(to);
	}

	public final void beginFrame() {
		long now = System.currentTimeMillis();
		// At least 1, so two frames in the same millisecond, or a clock that steps back, never
		// give a zero or negative delta.
		this.frameDelta = Math.max(1L, now - this.lastTickTime);
		this.lastTickTime = now;
	}

	public final void update3D() {
		updateGame();
		renderBackground();
	}

	public final void draw2D() {
		drawFrame();
	}

	public final void endFrame() {
		if (GameContext.canvas != null) {
			GameContext.canvas.flushGraphics();
		}
	}
}
