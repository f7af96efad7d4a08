/*
 * Runs the frame loop: about every 40 ms it passes the pending keys to the StateController and
 * lets it update; prepare paints a black screen with LOADING and flushes it at once, and ready
 * stays true until finish.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The frame loop thread; prepare and finish show and end the loading picture between screens.
 */
public final class GameHost implements Runnable {

	public GameCanvas canvas;
	public StateController stateController;
	/** the loading picture is showing */
	public boolean ready;
	public boolean running = true;

	public final void run() {
		while (this.running) {
			long start = System.currentTimeMillis();
			GameContext.canvas.deliverKeys(this.stateController);
			this.stateController.update();
			long spent = System.currentTimeMillis() - start;
			try {
				// Keeps a 40 ms frame: a frame that took 12 ms sleeps 28 ms, and one that took
				// over 35 ms sleeps only 5.
				Thread.sleep(Math.max(5L, 40L - spent));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public final void prepare() {
		this.ready = true;
		Graphics g = GameContext.graphics;
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("LOADING", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		this.canvas.flushGraphics();
	}

	public final void finish() {
		this.ready = false;
	}
}
