/*
 * Runs one battle screen: a tutorial when the player's agility is below 4, otherwise an arena
 * fight. advanceState loads it in stages, one per call, counting state down from 10; updateGame
 * then alternates player and enemy turns through turnPhase and nextTurn, while handleKeys picks
 * skills, charms and potions and drives a scripted prompt sequence (promptStep) that decides which
 * actions are accepted. drawFrame and renderBackground paint the fight, the pause menu and the
 * prompts, and release frees everything and resets state so the next load starts over.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameScreen2 {

	private static final int STATE_LOAD = 10;
	private static final int STATE_INIT = 9;
	private static final int STATE_LOAD_ICONS = 4;
	private static final int STATE_LOAD_ENEMY = 8;
	private static final int STATE_LOAD_BG = 7;
	private static final int STATE_LOAD_PROMPT = 3;
	private static final int STATE_LOAD_MENU = 2;

	private static final int MODE_TUTORIAL = 0;
	private static final int MODE_ARENA = 1;

	private static final int TURN_NONE = 0;
	private static final int TURN_PLAYER = 1;
	private static final int TURN_ENEMY = 2;

	/**
	 * One row per mode, indexed by promptStep; a -1 step is not advanced by confirming its prompt,
	 * so the player must queue the matching action (tutorial steps 1, 2 and 7 need damage, guard
	 * and attack-boost items).
	 */
	private static final int[] COST_TUT = new int[] { 7000, -1, -1, 7000, 7000, 7000, 7000, -1, 7000, 7000, 7000, 7000 };
	private static final int[] COST_MAGE = new int[] { 7000, -1, 7000, 7000 };

	/**
	 * Current loading stage; advanceState decrements it after each call.
	 */
	private int state;

	private Combatant hero, enemy;
	private Backdrop bg;
	private Item selectedItem;

	/**
	 * Milliseconds since the item-name scroll last moved one pixel.
	 */
	private int animTimer;
	/**
	 * TURN_NONE means waiting for animations before switching to nextTurn.
	 */
	private int turnPhase;
	/**
	 * Counts down after an action; pending effects are applied once it drops below zero.
	 */
	private int delayTimer;
	private int nextTurn;

	private int menuCursor;
	private int[] rgbData;
	/**
	 * Fade-out opacity 0-255 used at the end of an arena fight.
	 */
	private int alpha;

	/**
	 * Index into promptText; starts at -1 so the first showNextMessage shows entry 0.
	 */
	private int promptStep;
	private boolean showPrompt;
	private boolean showMessage;
	private static final int MESSAGE_DELAY = 3500;
	/**
	 * Set to MESSAGE_DELAY when a prompt is shown and to 0 after a correct action, so the prompt
	 * reappears only after about 3.5 s of frames.
	 */
	private int msgDelay;

	private String[] texts;
	private ScrollText message;

	/**
	 * over is set when a side is defeated; fightOver follows once all animations have finished.
	 */
	private boolean over;

	private int mode;
	private String[] promptText;
	private int[][] cost;

	/**
	 * Selected slot: 0 skills, 1 charms, 2 potions.
	 */
	private int slot;
	// 1 while up is held, 2 while down is held, 0 once released
	private int arrowDirection = 32768;
	private int scrollMax;
	private int scrollOffset;
	private boolean scrollingBack;

	private Ability2[] potions;
	private String[] menuItems;
	private boolean showMenuText;
	private ScrollText infoText;
	private boolean showMenu;
	private long menuPause;
	private TextTable textTable;
	/**
	 * Bottom edge of prompt messages, set in the icon-loading stage.
	 */
	private int textY;
	/**
	 * Milliseconds left before another repeated key action is taken; updateGame drains it.
	 */
	private int keyDelay;
	private boolean fightOver;

	public GameScreen() {
		state = STATE_LOAD;
	}

	/**
	 * Stages depend on order: hero and textTable come from STATE_LOAD, the enemy must exist before
	 * icons use its index, and textY must be set before the prompt stage builds the first message.
	 * States 6 and 5 match no case and only decrement.
	 */
	public final int advanceState() {
		switch (state) {
		case STATE_LOAD_MENU: {
			if (GameContext.sound != null)
				if (GameContext.volumeIndex != 4)
					if (!GameContext.sound.isPlaying()) {
						// The low bit of the clock picks one of two music tracks at random.
						if ((System.currentTimeMillis() & 1) != 0)
							GameContext.sound.play(22);
						else
							GameContext.sound.play(18);
					}
			buildMenuItems();
			break;
		}

		case STATE_LOAD_PROMPT: {
			turnPhase = TURN_PLAYER;
			slot = 0;
			fightOver = false;
			over = false;

			pickItemForSlot();
			GameContext.player.clearQueued();

			int start;
			if (mode == MODE_TUTORIAL) {
				// Tutorial prompts are texts 28-40 and arena prompts texts 41-44 of the table.
				promptText = new String[13];
				start = 28;
			} else {
				promptText = new String[4];
				start = 28 + 13;
			}

			for (int i = 0; i < promptText.length; i++)
				promptText[i] = textTable.get(start + i);

			cost = new int[][] { COST_TUT, COST_MAGE };
			promptStep = -1;
			showNextMessage();
			break;
		}

		case STATE_LOAD_ICONS: {
			try {
				Image playerImg = ImageLoader.load("/data/interface/R176x220/icon_ch_02.png");
				Image enemyImg;
				switch (GameContext.chapter) {
				case 1:
					enemyImg = ImageLoader.load("/data/interface/R176x220/icon_ch_03.png");
					break;
				case 14:
					enemyImg = ImageLoader.load("/data/interface/R176x220/icon_ch_02.png");
					break;
				case 15:
				case 16:
					enemyImg = ImageLoader.load("/data/interface/R176x220/icon_ch_01.png");
					break;
				default:
					// Default icon name pads the enemy index to two digits, e.g. index 7 loads
					// icon_ch_07.png.
					String n = "/data/interface/R176x220/icon_ch_";
					if (this.enemy.index < 10)
						n = n + "0";
					n = n + this.enemy.index + ".png";
					enemyImg = ImageLoader.load(n);
				}

				// Messages end above the bottom panel area; showNextMessage and showPrevMessage
				// anchor to this.
				textY = GameContext.screenHeight - (HudRenderer.panelHeight + HudRenderer.topOffset * 4);

				Sprite playerSpr = new Sprite(playerImg);
				Sprite enemySpr = new Sprite(enemyImg);

				this.hero.sprite = playerSpr;
				this.enemy.sprite = enemySpr;
			} catch (Exception e) {
			}
			break;
		}

		case STATE_LOAD_BG: {
			switch (mode) {
			case MODE_TUTORIAL:
				GameContext.backdropId = 118;
				break;
			case MODE_ARENA:
				GameContext.backdropId = 103;
				break;
			}
			bg = new Backdrop(GameContext.backdropId);
			break;
		}

		case STATE_LOAD_ENEMY: {
			switch (mode) {
			case MODE_TUTORIAL:
				GameContext.battleId = 26;
				break;
			case MODE_ARENA:
				GameContext.battleId = 24;
				break;
			}

			this.enemy = DataLoader.loadCombatant(GameContext.battleId, "/data/text/characters.txt");

			this.enemy.opponent = hero;
			this.hero.opponent = this.enemy;

			this.enemy.refreshState();
			this.enemy.showNumber(1);
			break;
		}

		case STATE_INIT: {
			this.hero.refreshState();
			this.hero.showNumber(0);
			// The enemy is set here as the opponent, then set again when the enemy loads in the
			// next stage.
			this.hero.opponent = this.enemy;
			this.hero.reset();
			break;
		}

		case STATE_LOAD: {
			if (textTable == null)
				textTable = new TextTable("battle");

			GameContext.activeTextTable = textTable;

			if (GameContext.player.agility < 4)
				mode = MODE_TUTORIAL;
			else
				mode = MODE_ARENA;

			if (mode == MODE_ARENA) {
				// In arena mode every charm with zero uses is activated before the fight.
				Charm charms[] = GameContext.player.charms;
				for (int i = 0; i < charms.length; i++) {
					Charm charm = charms[i];
					if (charm.uses == 0)
						charm.activate();
				}
				GameContext.player.stats.setMp(GameContext.player.getMaxHp());
			}

			potions = GameContext.player.potions;
			showMenu = false;

			HudRenderer.loadGameAssets();

			hero = GameContext.player;
			// One screen row of ARGB pixels, reused for every row of the arena fade.
			rgbData = new int[GameContext.screenWidth];
			alpha = 0;
			break;
		}
		}

		showPrompt = true;

		state--;

		System.gc();

		return state;
	}

	private void buildMenuItems() {
		// Six entries: entry 3 shows the volume percentage, or text 4 when volumeIndex is 4, and
		// entry 4 shows the vibration state.
		menuItems = new String[6];

		if (GameContext.vibrationEnabled)
			menuItems[4] = textTable.get(5);
		else
			menuItems[4] = textTable.get(6);

		menuItems[0] = textTable.get(0);
		menuItems[1] = textTable.get(21);
		menuItems[2] = textTable.get(22);
		menuItems[5] = textTable.get(2);

		if (GameContext.volumeIndex != 4)
			menuItems[3] = textTable.get(3) + ": " + Difficulty.percentages[GameContext.volumeIndex] + "%";
		else
			menuItems[3] = textTable.get(4);
	}

	private void showDetailPanel() {
		showMenuText = true;
		switch (menuCursor) {
		case 5:
			if (GameContext.campaignMode)
				infoText = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX,
						textTable.get(8));
			else
				infoText = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX,
						textTable.get(7));
			break;
		default:
			infoText = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX,
					textTable.get(8));
			break;
		}
		// The top is bottom-anchored above the panels but never above the minimum, so long text
		// stays below the top panel.
		infoText.setBounds(Math.max(GameContext.screenHeight - HudRenderer.topOffset - HudRenderer.panelHeight - 4 * HudRenderer.rowSpacing - infoText.getTextHeight(), HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing * 4), HudRenderer.panelLeftX, GameContext.screenHeight
				- (HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing * 4), GameContext.screenWidth - HudRenderer.panelLeftX);
	}

	public final void release() {
		// Resetting the state lets the next advanceState pass reload the screen from scratch.
		state = STATE_LOAD;

		if (textTable != null)
			textTable.release();

		textTable = null;
		GameContext.activeTextTable = null;
		if (infoText != null)
			infoText.clear();
		infoText = null;

		if (message != null)
			message.clear();
		message = null;

		menuItems = null;

		System.gc();

		if (bg != null)
			bg.release();

		System.gc();

		bg = null;

		hero.releaseHud();

		System.gc();

		enemy.releaseAll();

		hero.clearTarget();

		System.gc();

		HudRenderer.releaseImages();

		System.gc();

		selectedItem = null;
		potions = null;
		rgbData = null;

		if (GameContext.sound != null)
			GameContext.sound.stop();

		if (texts != null) {
			for (int i = 0; i < texts.length; i++) {
				texts[i] = null;
			}
		}

		if (promptText != null) {
			for (int i = 0; i < promptText.length; i++) {
				promptText[i] = null;
			}
		}
		cost = null;
		System.gc();

		// hero is the same object as GameContext.player, so in campaign mode the player is fully
		// released and cleared too.
		if (GameContext.campaignMode && GameContext.player != null) {
			hero.releaseAll();
			GameContext.player.releaseAll();
			GameContext.player = null;
			System.gc();
		}
		hero = null;
		enemy = null;

		System.gc();
	}

	private void pickItemForSlot() {
		String name = "";
		switch (slot) {
		case 0:
			selectedItem = hero.getTargetSkill();
			break;
		case 1:
			selectedItem = hero.getTargetCharm();
			break;
		case 2:
			selectedItem = hero.getTargetPotion();
			break;
		default:
			selectedItem = hero.getTargetSkill();
			break;
		}
		if (selectedItem != null)
			name = selectedItem.name;

		// The name scrolls by the amount it exceeds the action-queue image width less 12 px of
		// padding; e.g. an 80 px name over a 60 px image gives 32 px.
		scrollMax = TextUtil.stringWidth(name) - (HudRenderer.actionQueueImage.getWidth() - (6 + 6));
		if (scrollMax < 0)
			scrollMax = 0;

		scrollOffset = 0;
		animTimer = 0;
	}

	private void confirmSelection() {
		// Restores HP, MP and stamina and stores the current potions before switching to screen 7.
		GameContext.player.stats.setHp(GameContext.player.stats.getMaxHp());
		GameContext.player.stats.setMp(GameContext.player.stats.getMaxMp());
		GameContext.player.stats.savedStamina = GameContext.player.stats.getMaxStamina();
		GameContext.player.setPotions(potions);

		GameContext.stateController.setScreen(7);
	}

	public final void handleKeys(int keys) {
		// This key closes an open detail panel first; otherwise it toggles the pause menu and
		// stores the tick time so resuming can restore it.
		if ((keys & 0x40000) != 0) {
			if (showMenuText) {
				showMenuText = false;
				return;
			}
			if (!fightOver) {
				showMenu = !showMenu;
				menuPause = lastTickTime;
			}
			keyDelay = 200;
			return;
		}
		if (showMenu && !showMenuText) {
			if (keyDelay > 0) {
				keyDelay -= frameDelta;
				return;
			}
			keyDelay = 200;

			// Menu navigation wraps: moving down from 5 goes to 0 and up from 0 goes to 5.
			if ((keys & 0x10000) != 0) {
				menuCursor++;
				if (menuCursor >= 6)
					menuCursor = 0;
			} else if ((keys & 0x8000) != 0) {
				menuCursor--;
				if (menuCursor < 0)
					menuCursor = 5;
			}

			if ((keys & 0x1000) != 0 || (keys & 0x20000) != 0)
				switch (menuCursor) {
				case 0:
					lastTickTime = menuPause;
					showMenu = false;
					return;
				case 1:
				case 2:
				case 5:
					showDetailPanel();
					return;
				case 3:
					// Volume cycles through the Difficulty.percentages indexes; index 4 stops the
					// sound instead of playing.
					GameContext.volumeIndex++;
					if (GameContext.volumeIndex == Difficulty.percentages.length)
						GameContext.volumeIndex = 0;
					if (GameContext.volumeIndex != 4) {
						if (GameContext.sound != null) {
							GameContext.sound.play(GameContext.volumeIndex);
							if (!GameContext.sound.isPlaying()) {
								if ((System.currentTimeMillis() & 1) != 0)
									GameContext.sound.play(22);
								else
									GameContext.sound.play(18);
							}
						}
					}
					if (GameContext.volumeIndex == 4) {
						if (GameContext.sound != null)
							if (GameContext.sound.isPlaying())
								GameContext.sound.stop();
					}
					buildMenuItems();
					GameContext.saveSettings();
					break;
				case 4:
					GameContext.vibrationEnabled = !GameContext.vibrationEnabled;
					buildMenuItems();
					GameContext.saveSettings();
					break;
				}

			if ((keys & 0x40000) != 0) {
				showMenu = false;
				lastTickTime = menuPause;
			}
			return;
		}

		// A rejection message is showing: confirming it calls showNextMessage, which undoes
		// showPrevMessage's decrement and shows the same step's prompt again.
		if (showMessage) {
			if ((keys & 0x20000) != 0) {
				showMessage = false;
				showPrompt = false;
				showNextMessage();
				msgDelay = MESSAGE_DELAY;
			}
			return;
		}

		if (showPrompt && !showMenu) {
			// Confirming only works once msgDelay has passed MESSAGE_DELAY; a step whose cost
			// entry is not -1 then moves straight to the next prompt.
			if (!fightOver && (keys & 0x20000) != 0 && msgDelay > MESSAGE_DELAY) {
				showPrompt = false;
				if (promptStep < 11)
					if (cost[mode][promptStep] != -1)
						showNextMessage();
				return;
			}

			if ((keys & 0x8000) != 0) {
				if (message != null)
					message.scrollUp();
			} else if ((keys & 0x10000) != 0) {
				if (message != null)
					message.scrollDown();
			} else if (!fightOver)
				return;
		}

		if ((keys & 0x4000) != 0) {
			slot++;
			// Skips the potion slot with no active potions and the charm slot with no charms in
			// use; slot 0 is never skipped, so the loop ends. Example: from slot 0 with no charms,
			// slot 2 is chosen if potions exist, otherwise slot 0 again.
			while (slot > 2 || (slot == 2 && hero.getActivePotions() == null)
					|| (slot == 1 && hero.getCharmsInUse() == null)) {
				slot++;
				if (slot > 2)
					slot = 0;
			}
			pickItemForSlot();
		}

		if ((keys & 0x2000) != 0) {
			slot--;
			while (slot < 0 || (slot == 2 && hero.getActivePotions() == null)
					|| (slot == 1 && hero.getCharmsInUse() == null)) {
				slot--;
				if (slot < 0)
					slot = 2;
			}
			pickItemForSlot();
		}

		// Browsing within a slot repeats at most every 200 ms and records the arrow direction for
		// the slot drawing.
		if (keyDelay < 0)
			if ((keys & 0x8000) != 0) {
				arrowDirection = 1;
				keyDelay = 200;
				switch (slot) {
				case 0:
					hero.prevSkill();
					break;
				case 1:
					hero.prevCharm();
					break;
				case 2:
					hero.prevPotion();
					break;
				}
				pickItemForSlot();
			}

		if (keyDelay < 0)
			if ((keys & 0x10000) != 0) {
				keyDelay = 200;
				arrowDirection = 2;
				switch (slot) {
				case 0:
					hero.nextSkill();
					break;
				case 1:
					hero.nextCharm();
					break;
				case 2:
					hero.nextPotion();
					break;
				}
				pickItemForSlot();
			}

		if ((keys & 0x20000) != 0) {
			if (showMenuText) {
				switch (menuCursor) {
				case 1:
					// Detail panel confirmations: cursor 1 restores stamina and saved MP and opens
					// screen 6, cursor 2 confirms, and cursor 5 opens screen 0.
					GameContext.player.stats.setStamina(GameContext.player.stats.getMaxStamina());
					GameContext.player.stats.setMp(GameContext.player.stats.savedMp);
					GameContext.stateController.setScreen(6);
					break;
				case 2:
					confirmSelection();
					break;
				case 5:
					GameContext.stateController.setScreen(0);
					break;
				}
				return;
			}
			if (fightOver) {
				GameContext.stateController.setScreen(6);
				return;
			}
		}

		if (keyDelay < 0 && (keys & 0x1000) != 0) {
			keyDelay = 200;
			if (!fightOver) {
				Item item = null;
				// Actions are ignored while a just-advanced prompt is still waiting to reappear.
				if (msgDelay < MESSAGE_DELAY)
					return;

				switch (mode) {
				case MODE_TUTORIAL:
					// Tutorial steps 0 and 1 need the skill slot and step 7 needs a non-skill
					// slot; otherwise the rejection message is shown.
					if ((slot != 0 && promptStep < 2) || (slot == 0 && promptStep == 7)) {
						showPrevMessage();
						return;
					}
					break;
				case MODE_ARENA:
					if (slot != 1 && promptStep < 2) {
						showPrevMessage();
						return;
					}
					break;
				}
				switch (slot) {
				case 0:
					item = hero.getTargetSkill();
					break;
				case 1:
					item = hero.getTargetCharm();
					break;
				case 2:
					item = hero.getTargetPotion();
					// Using the last potion moves the slot back to charms, or to skills when no
					// charms are in use.
					if (hero.sumActivePotionQuantities() == 1) {
						slot--;
						if (hero.getCharmsInUse() == null)
							slot--;
					}
					break;
				}
				switch (mode) {
				case MODE_TUTORIAL:
					// Tutorial steps 0, 3-6 and 8-10 reject every action; step 1 needs a damage
					// item, step 2 guard and step 7 attack boost. From step 11 actions are queued
					// without advancing.
					if ((item.effectType != Item.DAMAGE && promptStep == 1) || (item.effectType != Item.GUARD && promptStep == 2)
							|| (promptStep > 2 && promptStep < 7) || (promptStep == 7 && item.effectType != Item.ATTACK_BOOST)
							|| (promptStep > 7 && promptStep < 11) || promptStep == 0) {
						showPrevMessage();
						return;
					}
					if ((item.effectType == Item.DAMAGE && promptStep == 1) || (item.effectType == Item.GUARD && promptStep == 2)
							|| (promptStep == 7 && item.effectType == Item.ATTACK_BOOST)) {
						showNextMessage();
						msgDelay = 0;
					}
					break;
				case MODE_ARENA:
					// Arena: step 0 and step 2 reject, step 1 needs a damage item and advances,
					// and from step 3 on actions are queued freely.
					if (promptStep == 0 || (item.effectType != Item.DAMAGE && promptStep == 1)) {
						showPrevMessage();
						return;
					}
					if (promptStep == 2) {
						showPrevMessage();
						return;
					}
					if (promptStep < 3) {
						showNextMessage();
						msgDelay = 0;
					}
					break;
				}
				hero.queueAction(item);
			}
		}
	}

	private void showPrevMessage() {
		// Decrements the step and shows rejection text 45; the next confirm restores the step
		// through showNextMessage.
		promptStep--;
		TextUtil.setFont(1);
		message = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, textTable.get(45));
		message.setBounds(Math.max(textY - message.getTextHeight(), HudRenderer.topOffset + HudRenderer.panelHeight), HudRenderer.panelLeftX, textY, GameContext.screenWidth - HudRenderer.panelLeftX);
		showMessage = true;
		showPrompt = true;
		msgDelay = MESSAGE_DELAY;
	}

	private void showNextMessage() {
		promptStep++;
		// Arena has only four prompt texts, so past step 3 the step still advances but the old
		// message is kept.
		if (mode != MODE_ARENA || promptStep <= 3) {
			TextUtil.setFont(1);
			message = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, promptText[promptStep]);
			message.setBounds(Math.max(textY - message.getTextHeight(), HudRenderer.topOffset + HudRenderer.panelHeight), HudRenderer.panelLeftX, textY, GameContext.screenWidth - HudRenderer.panelLeftX);
			showPrompt = true;
		}
		msgDelay = MESSAGE_DELAY;
	}

	public final void onKeyReleased(int keys) {
		if ((keys & 0x8000) != 0)
			arrowDirection = 0;
		if ((keys & 0x10000) != 0)
			arrowDirection = 0;
	}

	public final void onSystemEvent(long event) {
		if (event == 2 && GameContext.volumeIndex != 4 && GameContext.sound != null)
			if (!GameContext.sound.isPlaying())
				GameContext.sound.play(GameContext.sound.currentSound);
	}

	public final void updateGame() {
		// While the menu is open, keyDelay drains faster and frameDelta is zeroed so the fight
		// does not advance.
		keyDelay -= frameDelta;

		if (showMenu) {
			keyDelay -= 50;
			frameDelta = 0L;
			return;
		}

		animTimer += frameDelta;
		msgDelay += frameDelta;

		// The item name scrolls one pixel every 100 ms, bouncing between 0 and scrollMax.
		if (animTimer > 100 && scrollMax > 0) {
			animTimer = 0;
			if (scrollingBack)
				scrollOffset--;
			else
				scrollOffset++;
			if (scrollOffset > scrollMax)
				scrollingBack = true;
			if (scrollOffset < 0)
				scrollingBack = false;
		}

		delayTimer -= frameDelta;
		hero.tickEffects((int) frameDelta);
		enemy.tickEffects((int) frameDelta);

		if (animTimer > 100 && scrollMax > 0) {
			animTimer = 0;
			scrollOffset++;
			if (scrollOffset > scrollMax)
				scrollOffset = 0;
		}

		// The fight is marked over only after the loser's opponent stops animating; the winner
		// then plays its idle animation.
		if (!over && hero.defeated && !enemy.isAnimating()) {
			over = true;
			enemy.startIdleAnim();
		} else if (!over && enemy.defeated && !hero.isAnimating()) {
			over = true;
			hero.startIdleAnim();
		}

		// Once both sides are still, the closing prompt is shown a single time.
		if (over && promptStep <= 12)
			if (!hero.isAnimating() && !enemy.isAnimating() && !fightOver) {
				fightOver = true;
				showNextMessage();
			}

		if (!over && !fightOver) {
			if (turnPhase == TURN_NONE) {
				if (!hero.isAnimating() && !enemy.isAnimating()) {
					if (hero.getCurHp() <= 0) {
						over = true;
						return;
					}
					if (enemy.getCurHp() <= 0) {
						over = true;
						return;
					}

					// Switching turns clears the first queued action of the side that just acted
					// and refills stamina and MP for the side about to act.
					turnPhase = nextTurn;
					delayTimer = -1;

					if (turnPhase == TURN_PLAYER) {
						enemy.removeQueued(0);
						hero.refillStamina();
						hero.refillMp();
					} else {
						hero.removeQueued(0);
						enemy.refillStamina();
						enemy.refillMp();
					}

					nextTurn = TURN_NONE;
				}
			}

			if (turnPhase == TURN_ENEMY) {
				if (enemy.actionQueue.size() == 0) {
					// The enemy picks a new action whenever its queue is empty on its turn.
					Item opp = RewardFactory.chooseAction(enemy, 4);
					enemy.queueAction(opp);
				}
			}

			if (delayTimer < 0) {
				hero.applyPending();
				enemy.applyPending();
			}

			switch (turnPhase) {
			case TURN_PLAYER:
				// A stunned side loses its turn without acting.
				if (hero.stunned > 0) {
					nextTurn = TURN_ENEMY;
					turnPhase = TURN_NONE;
					return;
				}
				if (hero.actionQueue.size() != 0) {
					int id = ((Item) hero.actionQueue.firstElement()).id;
					int type = ((Item) hero.actionQueue.firstElement()).effectType;
					int flags;

					// During the first prompt steps the hero's action uses different performAction
					// arguments than later turns.
					if (promptStep <= 3)
						flags = hero.performAction(true, 4);
					else
						flags = hero.performAction(false, -1);

					delayTimer = 750;
					nextTurn = TURN_ENEMY;
					turnPhase = TURN_NONE;
					// A result of 7 shows the display code on the opponent; results other than 1
					// and 8 show it on the actor.
					if (flags == 7) {
						enemy.getDisplayCode(id, type);
						return;
					}

					if (flags != 1 && flags != 8) {
						hero.getDisplayCode(id, type);
						return;
					}
				}
				break;
			case TURN_ENEMY:
				if (enemy.stunned > 0) {
					nextTurn = TURN_PLAYER;
					turnPhase = TURN_NONE;
					return;
				}
				if (enemy.actionQueue.size() != 0) {
					int id = ((Item) enemy.actionQueue.firstElement()).id;
					int type = ((Item) enemy.actionQueue.firstElement()).effectType;
					int flags = enemy.performAction(false, -1);

					delayTimer = 750;
					turnPhase = TURN_NONE;
					nextTurn = TURN_PLAYER;
					if (flags == 7) {
						hero.getDisplayCode(id, type);
						return;
					}

					if (flags != 1 && flags != 8) {
						enemy.getDisplayCode(id, type);
						return;
					}
				}
				break;
			}
		}
	}

	private void drawIntro() {
		HudRenderer.drawBackground(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);

		// The intro message is bounded two rows below the top panel and two rows above the bottom.
		int height = HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing * 2;
		message.setBounds(Math.max(height, GameContext.screenHeight - height - message.getTextHeight()), HudRenderer.panelLeftX, GameContext.screenHeight - height, GameContext.screenWidth - HudRenderer.panelLeftX);

		TextUtil.setFont(1);
		message.paint(GameContext.graphics, (int) frameDelta);

		String[] buttons;
		buttons = new String[] { textTable.get(11), "", "" };
		HudRenderer.drawButtons(buttons, (keyState & 0x20000) != 0,
				(keyState & 0x1000) != 0, (keyState & 0x40000) != 0);
	}

	public final void drawFrame() {
		if (showMenu) {
			if (!showMenuText) {
				HudRenderer.fillBackdrop();
				HudRenderer.drawBorder(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
			}

			TextUtil.setFont(1);
			// Centers the six menu rows vertically; the highlighted row uses font 0.
			int y = GameContext.screenHeight / 2 - 6 * (TextUtil.lineHeight() + 1) / 2 - HudRenderer.rowSpacing;

			HudRenderer.drawPanelSelected(y, HudRenderer.panelLeftX, GameContext.screenHeight - y, GameContext.screenWidth - HudRenderer.panelLeftX,
					GameContext.graphics);

			for (int i = 0; i < menuItems.length; i++) {
				if (menuItems[i] == null)
					continue;
				if (i == menuCursor)
					TextUtil.setFont(0);
				else
					TextUtil.setFont(1);

				TextUtil.drawString(menuItems[i], GameContext.screenWidth / 2 - TextUtil.stringWidth(menuItems[i]) / 2, y + HudRenderer.rowSpacing + 1 + i * TextUtil.lineHeight());
			}

			if (showMenuText) {
				HudRenderer.fillBackdrop();
				HudRenderer.drawBorder(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);

				TextUtil.setFont(1);
				infoText.paint(GameContext.graphics, (int) frameDelta);

				String buttons[] = new String[] { textTable.get(9), "", textTable.get(10) };
				HudRenderer.drawButtons(buttons, (keyState & 0x20000) != 0,
						(keyState & 0x1000) != 0, (keyState & 0x40000) != 0);
				return;
			}

			String str[] = new String[] { textTable.get(11), "", textTable.get(12) };
			if (menuCursor == 3 || menuCursor == 4)
				str[0] = textTable.get(13);
			HudRenderer.drawButtons(str, (keyState & 0x20000) != 0,
					(keyState & 0x1000) != 0, (keyState & 0x40000) != 0);
			return;
		}
		if (fightOver) {
			if (mode == MODE_ARENA) {
				// The fade grows by at least 1 per frame; with 40 ms frames it gains 20, reaching
				// 255 after 13 frames, when the player is restored and screen 6 opens.
				alpha = (int) (alpha + Math.max(frameDelta / 2, 1));
				if (alpha > 255)
					alpha = 255;
				for (int i = 0; i < rgbData.length; i++)
					rgbData[i] = alpha << 24;
				for (int y = 0; y < GameContext.screenHeight; y++) {
					GameContext.graphics.drawRGB(rgbData, 0, GameContext.screenWidth, 0, y, 
							GameContext.screenWidth, 1, true);
				}
				if (alpha >= 255) {
					GameContext.player.setPotions(Factory.createPotions());
					GameContext.player.stats.setStamina(GameContext.player.stats.getMaxStamina());
					GameContext.player.stats.setMp(GameContext.player.stats.savedMp);
					GameContext.player.stats.setHp(GameContext.player.stats.getMaxHp());
					GameContext.stateController.setScreen(6);
				}
			} else {
				drawIntro();
			}
		} else if (!showPrompt || msgDelay < MESSAGE_DELAY) {
			HudRenderer.drawBattleStats(hero, enemy, selectedItem);
			HudRenderer.drawBattleEffects(hero, enemy);
			HudRenderer.drawSkillSlots(hero, slot, arrowDirection);
			HudRenderer.drawActionQueue(hero);
			HudRenderer.drawSelectedItemName(hero, slot, this.scrollOffset);
		}

		if (showPrompt && msgDelay > MESSAGE_DELAY) {
			String str[] = new String[] { textTable.get(11), "", textTable.get(46) };
			// From step 12 on the backdrop is not filled and the third button has no label.
			if (promptStep < 12)
				HudRenderer.fillBackdrop();
			else
				str[2] = "";
			HudRenderer.drawBorder(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
			message.paint(GameContext.graphics, (int) frameDelta);

			HudRenderer.drawButtons(str, (keyState & 0x20000) != 0,
					(keyState & 0x1000) != 0, (keyState & 0x40000) != 0);

			for (int i = 0; i < str.length; i++)
				str[i] = null;
		}

		if (GameContext.showFps) {
			GameContext.graphics.setColor(0xFF0000);
			GameContext.graphics.drawString("FPS: " + 1000L / frameDelta, 0, 40, 0);
		}
	}

	public final void renderBackground() {
		// After the fight ends the background is no longer redrawn, so the fade darkens the last
		// frame.
		if (!fightOver) {
			GameContext.graphics.setColor(0);
			GameContext.graphics.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			bg.draw();
			hero.showMessage((int) frameDelta);
			enemy.showMessage((int) frameDelta);
		}
	}
}
