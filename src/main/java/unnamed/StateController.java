/*
 * Moves screens through a three-state cycle driven by repeated update calls. setScreen picks the
 * next screen and enters ST_TRANSITION. The next update releases the current screen and enters
 * ST_PREPARING, which installs the pending screen and ticks it until its remainingTicks reaches
 * zero, then switches to ST_RENDERING, where each update runs one frame. Keys reach the screen
 * only while it is rendering and unpaused; pause and a resume key toggle the paused flag and
 * notify the screen through visibilityChanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 화면 전환, 키 입력, 일시정지를 관리한다.
 */
public final class StateController {

	/** 게임 캔버스 */
	private GameCanvas canvas;
	/** 호스트 */
	private GameHost host;

	/** 현재 활성 화면 */
	private GameScreen2 currentScreen;

	/** 전환 대기 중 다음 화면 */
	private GameScreen2 pendingScreen;

	/** 현재 화면 ID (같은 ID면 현재 화면 재사용) */
	private int screenId;

	private short state;

	// 상태 상수
	private static final short ST_RENDERING = 0;  // 3D
	private static final short ST_TRANSITION = 1; // 전환
	private static final short ST_PREPARING = 2;  // 준비

	/** 일시정지 여부 */
	public boolean paused;

	/** 키 입력 로그 (디버깅용) */
	public String keyLog;

	/** 상태 로그 (디버깅용) */
	public String statusLog;

	public int scratchX;
	public int scratchY;

	public StateController(GameCanvas canvas, GameHost host) {
		this.screenId = -1;
		this.keyLog = "";
		this.statusLog = "";
		this.state = ST_PREPARING;
		this.canvas = canvas;
		this.host = host;
		this.paused = false;
		if (host != null) {
			host.canvas = canvas;
			host.stateController = this;
		}
	}
	

	public final void setScreen(int screenId) {
		this.state = ST_TRANSITION;
		// Asking for the current id calls onEnter on the live screen instead of creating one, so a
		// screen with that id must already be current. An unknown id leaves pendingScreen
		// unchanged.
		if (screenId == this.screenId) {
			currentScreen.onEnter();
			pendingScreen = currentScreen;
		} else {
			switch (screenId) {
			case 0:
				pendingScreen = new MainMenuScreen();
				break;
			case 1:
				pendingScreen = new MenuScreen1();
				break;
			case 2:
				pendingScreen = new BattleScreen();
				break;
			case 3:
				pendingScreen = new MenuScreen3();
				break;
			case 4:
				pendingScreen = new WorldMapScreen();
				break;
			case 5:
				pendingScreen = new MenuScreen5();
				break;
			case 6:
				pendingScreen = new MenuScreen6();
				break;
			case 7:
				pendingScreen = new GameScreen();
				break;
			case 8:
				pendingScreen = new MenuScreen8();
				break;
			case 9:
				pendingScreen = new MenuScreen9();
				break;
			case 10:
				pendingScreen = new MenuScreen10();
				break;
			}
		}
		this.screenId = screenId;
	}

	public final synchronized void onKeyPressed(int keyCode) {
		// While paused, only keys -5 and 53 pass this test and clear the pause; other keys are
		// dropped. Unpaused keys reach the screen only in ST_RENDERING.
		if (!this.paused || (keyCode != -5 && keyCode != 53)) {
			if (!this.paused && this.currentScreen != null && this.state == ST_RENDERING) {
				GameContext.stateController.keyLog = GameContext.stateController.keyLog + "k(" + keyCode + ")";
				this.currentScreen.handleKey(keyCode);
			}
			return;
		}
		this.paused = false;
		GameContext.stateController.keyLog = GameContext.stateController.keyLog + "kp(" + keyCode + ")";
		if (this.currentScreen != null && this.state == ST_RENDERING) {
			// The arguments are the reverse of the visibilityChanged(2, 0) call made by pause.
			this.currentScreen.visibilityChanged(0L, 2L);
		}
	}

	/**
	 * 키 릴리스
	 */
	public final synchronized void onKeyReleased(int keyCode) {
		if (this.currentScreen != null && this.state == ST_RENDERING) {
			this.currentScreen.handleKeyRelease(keyCode);
		}
	}

	/**
	 * Synchronized with the key handlers, so a key is never handled in the middle of a frame.
	 */
	public final synchronized void update() {
		// statusLog is rebuilt on each call and grows as each frame step finishes, so after a
		// failure it shows the last step reached.
		this.statusLog = "";
		try {
			switch (this.state) {
			case ST_RENDERING:
				if (this.currentScreen != null) {
					if (!this.paused) {
						this.currentScreen.beginFrame();
						this.statusLog  += "u";
						this.currentScreen.update3D();
						this.statusLog  += " 3D";
						this.currentScreen.draw2D();
						this.statusLog  += " 2D";
						this.currentScreen.endFrame();
						this.statusLog  += " ok";
					}
				}
				break;
			case ST_TRANSITION:
				if (this.currentScreen != null) {
					// host.prepare runs only when a screen is being replaced and the host is not
					// yet ready.
					if (this.host != null && !this.host.ready) {
						this.host.prepare();
					}
					this.currentScreen.release();
				}
				this.currentScreen = null;
				this.state = ST_PREPARING;
				break;
			case ST_PREPARING:
				this.currentScreen = this.pendingScreen;
				if (this.currentScreen != null) {
					this.currentScreen.tick();
					// The screen is ticked once per update; host.finish and onExit run before its
					// first rendered frame.
					if (this.currentScreen.remainingTicks() <= 0) {
						if (this.host != null) {
							this.host.finish();
						}
						this.currentScreen.onExit();
						this.state = ST_RENDERING;
					}
				}
				break;
			}
			// The prompt is drawn after the state step, so transition and preparation keep
			// advancing while paused; only the rendering frame is skipped.
			if (this.paused) {
				this.statusLog  += " p1";
				this.statusLog  += " p2";
				drawPauseScreen();
				this.statusLog  += " p3";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void pause() {
		// Pausing again, or while GameContext.inputLocked is set, does nothing.
		if (this.paused || GameContext.inputLocked) {
			return;
		}
		GameContext.stateController.keyLog = GameContext.stateController.keyLog + "p";
		this.paused = true;
		
		if (GameContext.sound != null) {
			GameContext.sound.stop();
		}
		
		if (this.currentScreen != null) {
			this.currentScreen.visibilityChanged(2L, 0L);
		}
		GameContext.stateController.keyLog = GameContext.stateController.keyLog + "ok";
	}

	public final void drawPauseScreen() {
		GameContext.graphics.setColor(0);
		GameContext.graphics.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		GameContext.graphics.setColor(0xFFFFFF);
		
		if (!"/data/lang/gb/".endsWith("gb/")) {
			if ("/data/lang/gb/".endsWith("de/")) {
				GameContext.graphics.drawString("FORTSETZEN", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			} else if ("/data/lang/gb/".endsWith("es/")) {
				GameContext.graphics.drawString("CONTINUAR", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			} else if ("/data/lang/gb/".endsWith("fr/")) {
				GameContext.graphics.drawString("CONTINUER", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			} else if ("/data/lang/gb/".endsWith("it/")) {
				GameContext.graphics.drawString("CONTINUARE", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				GameContext.graphics.drawString("RESUME", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			GameContext.graphics.drawString("RESUME", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		}
		// Pushes the prompt to the display immediately.
		this.canvas.flushGraphics();
	}
}
