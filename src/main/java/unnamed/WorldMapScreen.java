/*
 * Runs a world-map screen. It loads the level's map, tiles, texts and icons in small steps, then
 * drives a numbered screen state that shows menus, node events, quest logs, dialogs, encounter
 * previews and save/load prompts over the scrolling map. advanceState is called repeatedly until
 * its phase reaches 0. After that, handleKeys reacts to input, updateGame advances timers,
 * scrolling and travel, and drawFrame paints whatever the current state needs. Node events are
 * filtered by quest flags, item conditions, gold and side-quest checks, and applyEvent then
 * changes the player and picks the next state. The fields state, returnState, currentEvent and the
 * three pending flags carry the flow from one key press to the next, and release resets the loader
 * for the next entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * States 0 to 4 form a tabbed main menu, and the highlighted tab follows the state number. Higher
 * states are single screens, each set up by showScreen, answered by a branch of handleKeys and
 * drawn by a branch of drawFrame.
 */
public final class WorldMapScreen extends GameScreen2 {
	/**
	 * Target relic count for each world level, indexed by level minus one. It is the denominator
	 * of the relic line in the level summary built for state 20, so on level 4 the line reads
	 * found/6.
	 */
	private static final byte[] relicsPerLevel = {1, 1, 3, 6, 3, 3, 6, 3, 1};
	private int panelTop;
	private int panelBottom;
	private int listTop;
	private int listBottom;
	private int cursorX;
	private int cursorY;
	/**
	 * Countdown that gates menu moves, tab switches, confirm and back presses. updateGame
	 * subtracts frameDelta each frame, input is accepted only once the value is below 0, and each
	 * accepted press sets it back to 200.
	 */
	private int inputCooldown = 200;
	private MapView mapView;
	/**
	 * Four held-direction flags for free map scrolling in state 18, in the order up, down, left,
	 * right. handleKeys sets them, onKeyReleased clears them, and updateGame scrolls the map while
	 * they stay set.
	 */
	private boolean[] buttonHeld;
	/**
	 * Five tab icons drawn side by side for states 0 to 4. The size of the first icon also fixes
	 * where showScreen places the arrow cursor and the panels.
	 */
	private Image[] menuIcons;
	private Image highlightImage;
	/**
	 * Cursor position for each screen state, indexed by the state number itself, so every menu
	 * keeps its own selection. The 28 slots cover states 0 to 27.
	 */
	private int[] menuIndices = new int[28];
	/**
	 * Labels of the three soft-key buttons handed to HudRenderer.drawButtons; an empty string
	 * leaves that slot without text.
	 */
	private String[] softKeyLabels = new String[3];
	/**
	 * Entries of the list drawn in states 0 to 8. drawFrame skips null entries, and each entry
	 * takes one line plus one pixel.
	 */
	private String[] menuItems;
	private String title;
	/**
	 * Current screen state. It starts at 20, the main quest screen, and advanceState replaces it
	 * with GameContext.lastMapState whenever release has stored one.
	 */
	private int state = 20;
	/**
	 * State to return to after confirmation, quest-log and level-up screens. The value 22 marks a
	 * side-quest offer, and -1 marks that a route was confirmed in state 14.
	 */
	private int returnState;
	/**
	 * Save slot picked in state 6 or 7. It is used only after the confirmation in state 8 is
	 * accepted.
	 */
	private int pendingSlot;
	/**
	 * Whether the slot picked for saving already holds a save. State 8 then shows text 76;
	 * otherwise it shows no text at all.
	 */
	private boolean slotOccupied;
	private ScrollText textPanel;
	/**
	 * Set by flee so that arriving back at the previous node skips the random encounter roll.
	 * updateGame clears it right after that arrival's rollEncounter.
	 */
	private boolean fleeing;
	/**
	 * Alpha of the black fade overlay, from 0 to 255. It is written into every overlayPixels entry
	 * as fadeLevel << 24, so the colour bits stay zero.
	 */
	private int fadeLevel;
	/**
	 * Time accumulated from frameDelta during the level intro. The fade starts only once it
	 * reaches fadeDuration.
	 */
	private int fadeTimer = 0;
	private int fadeDuration = 3000;
	private Image overviewImage;
	private Image crossImage;
	private String messageText;
	private Image overviewMap;
	/**
	 * Node picked in route selection, or -1 when none is picked. updateGame starts travel to it
	 * once the map has stopped animating.
	 */
	private int destinationNode;
	private int charLevel;
	private Image characterIcon;
	/**
	 * Character icon number for the next dialog in states 21 and 22. Values of 0 or below mean no
	 * portrait, and showScreen sets it back to -1 once it has loaded the icon.
	 */
	private int pendingIcon = -1;
	private String pendingText;
	private DialogBox dialogBox;
	/**
	 * Copy of the event being handled, made by copyEvent. Later screens read it for reward lists,
	 * granted and declined flags, quest ids and the level-end check on type 10.
	 */
	private GameEvent currentEvent;
	private GameEvent[] visibleEvents;
	/**
	 * The flags on this line and the next two queue follow-up screens: the main quest log (20),
	 * the side quest log (16) and the reward list (13). A confirm press opens the first one that
	 * is set, in the order rewards, main, side, and only once any dialog has finished.
	 */
	private boolean mainQuestPending;
	private boolean sideQuestPending;
	private boolean rewardsPending;
	/**
	 * Set when a battle starts from states 9 to 11. drawFrame then fades to black and switches
	 * screens, and handleKeys ignores normal input meanwhile.
	 */
	private boolean transitioning;
	/**
	 * Set while the popup from showAvailableItems is shown. Any key set other than the back bit
	 * alone then opens screen 3.
	 */
	private boolean popupActive;
	private ScrollText helpPanel;
	private int helpPanelBottom;
	/**
	 * Set by applyRewards when experience raised the character level. It sends the next exit from
	 * a dialog or quest screen to the level-up screen 26, and it is passed to the status bar.
	 */
	private boolean levelledUp = false;
	/**
	 * Set after a main quest starts; the next key press of any kind shows the saved screen 25.
	 */
	private boolean saveRequested;
	/**
	 * A 32 by 32 pixel tile (1024 ARGB values) that drawFadeOverlay stamps across the screen. It
	 * is static, so release clears it and advanceState allocates and fills it again.
	 */
	private static int[] overlayPixels;
	private TextTable textTable;
	private LocationTable locationTable;
	/**
	 * Loading step for advanceState, counted down from 10; release puts it back to 10.
	 */
	private int phase = 10;
	/**
	 * Resume index for DataLoader.loadMapData, so the map file can be read over several calls.
	 */
	private int mapLoadIndex = 0;
	/**
	 * Set while a one-time hint from showFlagHint is shown. A confirm key closes it, and the up
	 * and down keys scroll it.
	 */
	private boolean tipActive;
	/**
	 * Pixel offset of the level marker on the overview image for world levels 1 to 9, indexed by
	 * level minus one.
	 */
	private static final int[][] mapCoordinates = {
			{140, 200},
			{115, 200},
			{80, 195},
			{55, 190},
			{30, 195},
			{15, 145},
			{30, 50},
			{60, 120},
			{135, 100}
	};

	public WorldMapScreen() {
	}

	// loading runs one step per call, counting the phase down from 10
	public final int advanceState() {
		// The saved state is restored on every loading step, so returning to the map reopens the
		// screen that was left.
		if (GameContext.lastMapState != -1) {
			this.state = GameContext.lastMapState;
		}
		// Steps run from 10 down to 1: icons and overlay, text tables, HUD markers and intro
		// images, map layers and MapView, nodes, map file, node hand-over, start position, music,
		// and finally the first screen.
		switch (phase) {
			case 1:
				this.showScreen(this.state, false);
				break;
			case 2:
				this.inputCooldown = 200;
				// Volume index 4 is the setting at which music is stopped elsewhere. Otherwise map
				// tune 17 starts when nothing is playing.
				if (GameContext.volumeIndex != 4 && !GameContext.sound.isPlaying()) {
					GameContext.sound.play(17);
				}
				break;
			case 3:
				if (GameContext.player != null) {
					// Without a player, the map is placed on node 7.
					this.mapView.setPosition(GameContext.player.currentNode, false);
				} else {
					this.mapView.setPosition(7, false);
				}
				// Fresh buffers are needed here because release sets them to null.
				this.softKeyLabels = new String[3];
				this.buttonHeld = new boolean[4];
				this.destinationNode = -1;
				this.transitioning = false;
				break;
			case 4:
				// Takes over the node array filled during step 5 and drops the factory's own
				// reference to it.
				this.mapView.nodeData = Factory.loadedNodes;
				Factory.loadedNodes = null;
				break;
			case 5:
				// Reads the next portion of the level's map file; for level 3 the path is
				// "/data/text/03.map". It returns the index to resume from.
				this.mapLoadIndex = DataLoader.loadMapData(this.mapLoadIndex, new StringBuffer().append("/data/text/0").append(GameContext.player.level).append(".map").toString());
				if (this.mapLoadIndex != Factory.loadedNodes.length) {
					// Raising the phase here cancels the decrement at the end of the method, so
					// step 5 repeats until the resume index equals the length of
					// Factory.loadedNodes.
					this.phase++;
				}
				break;
			case 6:
				this.mapView.buildNodes();
				break;
			case 7: {
				// Layer files go into a temporary array of ten, so a level may list at most ten
				// layers. It must list at least one, because loaded[0] gives the inner length. For
				// example, three layers fill loaded[0] to loaded[2] and produce a MapView with
				// three layers of 32 by 32 tiles.
				int layerCount = GameContext.mapLayers[GameContext.player.level - 1].length;
				int[][] loaded = new int[10][];

				for (int idx = 0; idx < layerCount; ++idx) {
					loaded[idx] = DataLoader.loadLayer(GameContext.mapLayers[GameContext.player.level - 1][idx]);
				}

				int[][] layers = new int[layerCount][loaded[0].length];

				for (int idx = 0; idx < layerCount; ++idx) {
					layers[idx] = loaded[idx];
				}

				Image texture = ImageLoader.load("/data/interface/R176x220/map_tex.png");
				this.mapView = new MapView(texture, 32, 32, layerCount, layers, GameContext.screenWidth, GameContext.screenHeight);
				break;
			}
			case 8:
				HudRenderer.loadMapMarkers();
				// With the level intro pending, the step returns 0 while phase stays at 8. The
				// intro branches of updateGame and drawFrame use only the two images loaded here
				// plus the fade fields, and the end of the fade calls setScreen(4).
				if (GameContext.showLevelIntro) {
					try {
						this.overviewImage = ImageLoader.load("/data/interface/R176x220/map_overview.png");
						this.crossImage = ImageLoader.load("/data/interface/R176x220/m_map_cross_2.png");
						this.fadeTimer = 0;
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Error loading intro image");
					}

					return 0;
				}
				break;
			case 9:
				this.locationTable = new LocationTable(GameContext.player.level);
				this.textTable = new TextTable();
				break;
			case 10:
				try {
					this.menuIcons = new Image[5];
					this.menuIcons[0] = ImageLoader.load("/data/interface/R176x220/m_map_places.png");
					this.menuIcons[1] = ImageLoader.load("/data/interface/R176x220/m_map_map.png");
					this.menuIcons[2] = ImageLoader.load("/data/interface/R176x220/m_map_character.png");
					this.menuIcons[3] = ImageLoader.load("/data/interface/R176x220/m_map_quests.png");
					this.menuIcons[4] = ImageLoader.load("/data/interface/R176x220/m_map_settings.png");
					this.highlightImage = ImageLoader.load("/data/interface/R176x220/m_map_highlight.png");
				} catch (Exception e) {
					e.printStackTrace();
				}

				this.fadeLevel = 0;
				// The shared tile is created only when missing and is filled with a constant
				// colour. updateGame and drawFrame later overwrite it with fadeLevel << 24.
				if (overlayPixels == null) {
					overlayPixels = new int[1024];

					for (int idx = 0; idx < overlayPixels.length; ++idx) {
						overlayPixels[idx] = -2013265920;
					}
				}
				break;
			default:
				break;
		}

		// The caller receives the number of steps left, which reaches 0 after step 1 has built the
		// first screen; a garbage collection is requested after each step.
		--this.phase;
		System.gc();
		return this.phase;
	}

	/**
	 * Appends a space and a Roman numeral to text 52 for world levels 1 to 9, so level 4 gives
	 * text 52 followed by " IV". Levels not listed in the switch keep the bare text.
	 */
	private String buildLevelTitle() {
		String text = this.textTable.get(52);
		switch (GameContext.player.level) {
			case 1:
				text = text + " I";
				break;
			case 2:
				text = text + " II";
				break;
			case 3:
				text = text + " III";
				break;
			case 4:
				text = text + " IV";
				break;
			case 5:
				text = text + " V";
				break;
			case 6:
				text = text + " VI";
				break;
			case 7:
				text = text + " VII";
				break;
			case 8:
				text = text + " VIII";
				break;
			case 9:
				text = text + " IX";
				break;
			case 10:
				text = text + "X";
				break;
			default:
				break;
		}

		return text;
	}

	private String buildLevelSubtitle() {
		// Each level has its own subtitle: level 1 reads text 53 and level 9 reads text 61.
		return this.textTable.get(53 + GameContext.player.level - 1);
	}

	public final void release() {
		// The state is stored before anything is cleared, so advanceState can restore it on the
		// next entry.
		GameContext.lastMapState = this.state;
		if (this.mapView != null) {
			this.mapView.release();
		}

		this.mapView = null;
		int idx;
		if (this.menuIcons != null) {
			for (idx = 0; idx < this.menuIcons.length; ++idx) {
				this.menuIcons[idx] = null;
			}

			this.menuIcons = null;
		}

		this.overviewMap = null;
		this.highlightImage = null;
		this.buttonHeld = null;
		if (this.softKeyLabels != null) {
			for (idx = 0; idx < this.softKeyLabels.length; ++idx) {
				this.softKeyLabels[idx] = null;
			}

			this.softKeyLabels = null;
		}

		if (this.menuItems != null) {
			for (idx = 0; idx < this.menuItems.length; ++idx) {
				this.menuItems[idx] = null;
			}

			this.menuItems = null;
		}

		// overlayPixels is static, so clearing it here makes the next load allocate and fill it
		// again.
		overlayPixels = null;
		this.title = null;
		this.textPanel = null;
		this.overviewImage = null;
		this.crossImage = null;
		this.messageText = null;
		this.characterIcon = null;
		this.pendingText = null;
		if (this.dialogBox != null) {
			this.dialogBox.release();
		}

		this.dialogBox = null;
		if (this.helpPanel != null) {
			this.helpPanel.clear();
		}
		this.helpPanel = null;
		HudRenderer.releaseImages();

		if (this.textTable != null) {
			this.textTable.release();
		}
		this.textTable = null;
		if (this.locationTable != null) {
			this.locationTable.release();
		}
		this.locationTable = null;
		// Resetting phase and mapLoadIndex makes the next advanceState sequence load everything
		// again from step 10.
		this.phase = 10;
		this.mapLoadIndex = 0;
		System.gc();
	}

	private void loadGame(int slot) {
		// The world level before loading decides whether the level intro must play afterwards.
		int previousLevel = GameContext.player.level;
		if (GameContext.loadGame(slot)) {
			// Events of the old session are released so that none carries over into the loaded
			// game.
			if (this.currentEvent != null) {
				this.currentEvent.release();
			}

			this.currentEvent = null;
			if (this.visibleEvents != null) {
				for (int idx = 0; idx < this.visibleEvents.length; ++idx) {
					if (this.visibleEvents[idx] != null) {
						this.visibleEvents[idx].release();
					}

					this.visibleEvents[idx] = null;
				}

				this.visibleEvents = null;
			}

			// The loaded game restarts at the main quest screen with no return state, and
			// setScreen(4) rebuilds the map around it.
			this.returnState = 0;
			this.state = 20;
			if (previousLevel != GameContext.player.level) {
				GameContext.showLevelIntro = true;
			}

			GameContext.stateController.setScreen(4);
		} else {
			System.out.println("Konnte nicht geladen werden!");
		}
	}

	private void saveGame(int slot) {
		// A successful save shows the saved screen 25. A failure only prints a message and leaves
		// the state unchanged.
		if (GameContext.saveGame(slot)) {
			this.showScreen(25, false);
		} else {
			System.out.println("Konnte nicht gespeichert werden!");
		}
	}

	/**
	 * Switches to a state and rebuilds its title, list entries, soft keys and panel layout;
	 * resetCursor moves that state's cursor to the first entry. For the menu states 0 to 4 and the
	 * quest screen 20, it first looks for a node event to trigger, and that event can replace the
	 * requested screen entirely.
	 */
	private void showScreen(int state, boolean resetCursor) {
		this.state = state;
		// The node's redirectNode becomes the map position, then its events are scanned in order.
		// The first event that passes every check is applied, and the method returns without
		// building the requested screen. An event passes when all its required flags are set, none
		// of its forbidden flags are set, its item, gold and side-quest checks pass, and, on level
		// 9 while transformed, it is not of type 7 or 8. Example: required flags 6 with questFlags
		// 7 give 7 & 6 = 6, so the flag check passes.
		if (this.state <= 4 || this.state == 20) {
			MapNode node = this.mapView.currentNode;
			this.mapView.setPosition(node.redirectNode, true);
			this.visibleEvents = this.mapView.currentNode.events;

			if (this.visibleEvents != null) {
				for (int idx = 0; idx < this.visibleEvents.length; ++idx) {
					if (this.visibleEvents[idx] != null
							&& (GameContext.player.questFlags & this.visibleEvents[idx].requiredFlags) == this.visibleEvents[idx].requiredFlags
							&& (GameContext.player.questFlags & this.visibleEvents[idx].forbiddenFlags) == 0L
							&& meetsStatCondition(this.visibleEvents[idx])
							&& meetsGoldRequirement(this.visibleEvents[idx])
							&& meetsPrerequisite(this.visibleEvents[idx])
							&& (GameContext.player.level != 9 || !GameContext.player.transformed || this.visibleEvents[idx].type != 8 && this.visibleEvents[idx].type != 7)) {
						this.title = this.mapView.currentNode.name;
						// Node names shorter than three characters fall back to text 46 as the
						// title.
						if (this.title.length() < 3) {
							this.title = this.textTable.get(46);
						}
						this.applyEvent(this.visibleEvents[idx]);
						return;
					}
				}
			}
		}

		// The scroll sprite is rotated and placed just left of the panels, centred vertically on
		// the tab icons. States 0 to 4 compute the same position again below.
		HudRenderer.scrollGreySprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
		this.cursorY = HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing + this.menuIcons[0].getHeight() / 2 - HudRenderer.scrollGreySprite.getHeight() / 2;
		this.cursorX = HudRenderer.panelLeftX - HudRenderer.scrollGreySprite.getWidth() - 1;
		switch (this.state) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 19:
				// At most one hint is shown per call: the first unseen one in the order 2, then
				// 8192 (main tab only), 1024 (more than one amulet), 2048 (more than one weapon),
				// 512 (armour list present). addHintFlag marks each hint as seen, so it is not
				// shown twice.
				if ((GameContext.player.hintFlags & 2) == 0) {
					this.addHintFlag(2);
				} else if (this.state == 0 && (GameContext.player.hintFlags & 8192) == 0) {
					this.addHintFlag(8192);
				} else if (GameContext.player.amulets != null && GameContext.player.amulets.length > 1 && (GameContext.player.hintFlags & 1024) == 0) {
					this.addHintFlag(1024);
				} else if (GameContext.player.weapons != null && GameContext.player.weapons.length > 1 && (GameContext.player.hintFlags & 2048) == 0) {
					this.addHintFlag(2048);
				} else if (GameContext.player.armors != null && (GameContext.player.hintFlags & 512) == 0) {
					this.addHintFlag(512);
				}
				this.cursorY = HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing + this.menuIcons[0].getHeight() / 2 - HudRenderer.scrollGreySprite.getHeight() / 2;
				this.cursorX = HudRenderer.panelLeftX - HudRenderer.scrollGreySprite.getWidth() - 1;
				// Menu states place the title panel below the icon row. All other states put it
				// directly under the HUD and start their list three spacings below it.
				this.panelTop = HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing + this.menuIcons[0].getHeight() + HudRenderer.rowSpacing;
				this.panelBottom = this.panelTop + TextUtil.lineHeight() + 2 * HudRenderer.rowHeight;
				break;
			default:
				this.panelTop = HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing;
				this.panelBottom = this.panelTop + TextUtil.lineHeight() + 2 * HudRenderer.rowHeight + HudRenderer.rowSpacing;
				this.listTop = this.panelBottom + 3 * HudRenderer.rowSpacing;
				break;
		}

		switch (this.state) {
			case 0:
				this.title = this.textTable.get(5);
				// Options hidden by quest flags are first marked with the literal "-1" and then
				// copied out. The check below compares references with that same literal, so only
				// entries marked here are dropped. Example: options A, B and C with B hidden
				// become A, "-1", C and then the list A, C.
				if (this.mapView.currentNode.options == null) {
					this.menuItems = new String[1];
					this.menuItems[0] = this.textTable.get(47);
				} else {
					MenuOption[] options = this.mapView.currentNode.options;
					this.menuItems = new String[options.length];
					int count = 0;

					for (int idx = 0; idx < options.length; ++idx) {
						if ((GameContext.player.questFlags & options[idx].requiredFlags) == options[idx].requiredFlags && (GameContext.player.questFlags & options[idx].forbiddenFlags) == 0L) {
							this.menuItems[idx] = this.textTable.get(128 + options[idx].textIndex);
							++count;
						} else {
							this.menuItems[idx] = "-1";
						}
					}

					// When no option is visible, the menu holds the single text 47 entry, which
					// selectMenuItem ignores.
					if (count == 0) {
						this.menuItems = new String[1];
						this.menuItems[0] = this.textTable.get(47);
					} else {
						String[] newMenu = new String[count];
						int i = 0;

						for (int idx = 0; idx < this.menuItems.length; ++idx) {
							if (this.menuItems[idx] != "-1") {
								newMenu[i] = this.menuItems[idx];
								++i;
							}
						}

						this.menuItems = newMenu;
					}
				}
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(1);
				break;
			case 1:
				this.title = this.textTable.get(3);
				this.menuItems = new String[2];
				this.menuItems[0] = this.textTable.get(1);
				this.menuItems[1] = this.textTable.get(0);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(1);
				break;
			case 2:
				this.title = this.textTable.get(21);
				this.menuItems = new String[3];
				this.menuItems[0] = this.textTable.get(22);
				this.menuItems[1] = this.textTable.get(23);
				this.menuItems[2] = this.textTable.get(24);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(1);
				break;
			case 3:
				this.title = this.textTable.get(27);
				this.menuItems = new String[3];
				this.menuItems[0] = this.textTable.get(26);
				this.menuItems[1] = this.textTable.get(28);
				this.menuItems[2] = this.textTable.get(25);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(1);
				break;
			case 4:
				this.title = this.textTable.get(187);
				this.menuItems = new String[4];
				this.menuItems[0] = this.textTable.get(11);
				this.menuItems[1] = this.textTable.get(12);
				this.menuItems[2] = this.textTable.get(6);
				this.menuItems[3] = this.textTable.get(4);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(1);
				break;
			case 5:
				this.title = this.textTable.get(6);
				this.menuItems = new String[2];
				// Entry 1 shows the vibration setting (text 9 or 10), and entry 0 shows the
				// volume.
				if (GameContext.vibrationEnabled) {
					this.menuItems[1] = this.textTable.get(9);
				} else {
					this.menuItems[1] = this.textTable.get(10);
				}

				// The volume shows as a percentage taken from Difficulty.percentages, except at
				// index 4, where text 8 replaces it.
				if (GameContext.volumeIndex != 4) {
					this.menuItems[0] = new StringBuffer().append(this.textTable.get(7)).append(": ").append(Difficulty.percentages[GameContext.volumeIndex]).append("%").toString();
				} else {
					this.menuItems[0] = this.textTable.get(8);
				}

				this.softKeyLabels[0] = this.textTable.get(63);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(65);
				break;
			case 6:
				this.title = this.textTable.get(11);
				// Empty slots read "---- ----". The cursor moves forward past them but stops at
				// the last entry even if that one is empty too.
				this.menuItems = FeatureFlags.saveSlotNames();
				if (resetCursor) {
					this.menuIndices[this.state] = 0;
				}

				while (this.menuIndices[this.state] < this.menuItems.length - 1 && this.menuItems[this.menuIndices[this.state]].equalsIgnoreCase("---- ----")) {
					++this.menuIndices[this.state];
				}

				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(65);
				break;
			case 7: {
				this.title = this.textTable.get(12);
				String[] slotNames = FeatureFlags.saveSlotNames();
				// The save list is the load list without its last slot, so six load entries give
				// five save slots.
				this.menuItems = new String[slotNames.length - 1];

				for (int idx = 0; idx < this.menuItems.length; ++idx) {
					this.menuItems[idx] = slotNames[idx];
				}

				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(65);
				break;
			}
			case 8:
				this.title = this.textTable.get(14);
				this.menuItems = new String[2];
				this.menuItems[0] = this.textTable.get(66);
				this.menuItems[1] = this.textTable.get(67);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(65);
				// The list height is two row heights of padding plus one line and one pixel per
				// entry, plus 2. With two entries and a line height of 11, that is 2 * rowHeight +
				// 24 + 2.
				this.listBottom = this.listTop + 2 * HudRenderer.rowHeight + this.menuItems.length * (TextUtil.lineHeight() + 1) + 2;
				// The explanatory text depends on why the confirmation opened, checked in this
				// order: replacing a side quest (22), a level end (current event of type 10),
				// saving over a slot (7, with text only when the slot is occupied), loading (6),
				// and any other return state.
				if (this.returnState == 22) {
					this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(72), ScrollText.ALIGN_LEFT);
				} else if (this.currentEvent != null && this.currentEvent.type == 10) {
					this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(74), ScrollText.ALIGN_LEFT);
				} else if (this.returnState == 7) {
					if (this.slotOccupied) {
						this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(76), ScrollText.ALIGN_LEFT);
					} else {
						this.textPanel = null;
					}
				} else if (this.returnState == 6) {
					this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(75), ScrollText.ALIGN_LEFT);
				} else if (this.returnState != 6) {
					this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(73), ScrollText.ALIGN_LEFT);
				} else {
					this.textPanel = null;
				}

				if (this.textPanel != null) {
					// The text panel starts three spacings below the list and grows with its text.
					// Its bottom is capped at screenHeight - panelHeight - 3 * topOffset, and the
					// text scrolls beyond that.
					int bottom = Math.min(GameContext.screenHeight - HudRenderer.panelHeight - 3 * HudRenderer.topOffset, this.listBottom + HudRenderer.rowSpacing * 3 + this.textPanel.getTextHeight());
					this.textPanel.setBounds(this.listBottom + HudRenderer.rowSpacing * 3, HudRenderer.panelLeftX, bottom, GameContext.screenWidth - HudRenderer.panelLeftX);
				}

				// Trial mode shows the confirmation without any text panel.
				if (GameContext.player.trialMode) {
					this.textPanel = null;
				}
				break;
			case 9:
				this.title = this.textTable.get(16);
				this.softKeyLabels[0] = this.textTable.get(18);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				break;
			case 10:
				// The opponent's portrait and level are loaded only when no icon is held yet.
				// Indices below 10 get a leading zero, so index 7 loads icon_ch_07.png and index
				// 12 loads icon_ch_12.png. Load errors are ignored, and the icon stays as it was.
				if (this.characterIcon == null) {
					try {
						Combatant charData = DataLoader.loadCombatant(GameContext.battleId, "/data/text/characters.txt");
						String prefix = "/data/interface/R176x220/icon_ch_";
						String iconPath;
						if (charData.index < 10) {
							iconPath = new StringBuffer().append(prefix).append("0").append(charData.index).toString();
						} else {
							iconPath = new StringBuffer().append(prefix).append(charData.index).toString();
						}

						this.characterIcon = ImageLoader.load(new StringBuffer().append(iconPath).append(".png").toString());
						this.charLevel = charData.getCharacterLevel();
					} catch (Exception e) {
					}
				}

				this.title = this.textTable.get(15);
				this.softKeyLabels[0] = this.textTable.get(18);
				this.softKeyLabels[1] = this.textTable.get(19);
				this.softKeyLabels[2] = this.textTable.get(20);
				break;
			case 11:
				this.title = this.textTable.get(17);
				this.softKeyLabels[0] = this.textTable.get(18);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(20);
				break;
			case 12:
				// In trial mode, the battle-result screen is replaced by the overview screen 24.
				if (GameContext.player.trialMode) {
					this.showScreen(24, false);
					return;
				}

				this.title = this.textTable.get(40);
				try {
					Combatant charData = DataLoader.loadCombatant(GameContext.battleId, "/data/text/characters.txt");
					String prefix = "/data/interface/R176x220/icon_ch_";
					String iconPath;
					if (charData.index < 10) {
						iconPath = new StringBuffer().append(prefix).append("0").append(charData.index).toString();
					} else {
						iconPath = new StringBuffer().append(prefix).append(charData.index).toString();
					}

					this.characterIcon = ImageLoader.load(new StringBuffer().append(iconPath).append(".png").toString());
					this.charLevel = charData.getCharacterLevel();
					charData.releaseAll();
				} catch (Exception e) {
				}

				// The battle log goes below the portrait panel and grows with its text up to the
				// usual cap. This layout reads characterIcon, so an icon must have been loaded.
				this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.battleLog);
				this.listBottom = Math.min(GameContext.screenHeight - HudRenderer.panelHeight - 3 * HudRenderer.topOffset, this.listTop + HudRenderer.rowHeight * 2 + this.characterIcon.getHeight() + 3 * HudRenderer.rowSpacing + this.textPanel.getTextHeight());
				this.textPanel.setBounds(this.listTop + HudRenderer.rowHeight * 2 + this.characterIcon.getHeight() + 3 * HudRenderer.rowSpacing, HudRenderer.panelLeftX, this.listBottom, GameContext.screenWidth - HudRenderer.panelLeftX);
				if (this.currentEvent != null) {
					GameContext.stateController.statusLog = "Kai mitteilen: Bug 3";
				}
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				break;
			case 13: {
				this.textPanel = new ScrollText(0, 0, 0, 0, "");
				String text = "";
				// Lists the item rewards first, then an experience line when experienceReward is
				// positive.
				text = new StringBuffer().append(text).append(this.describeRewards(this.currentEvent)).toString();
				if (this.currentEvent.experienceReward > 0) {
					text = new StringBuffer().append(text).append(this.textTable.get(36)).append(": ").append(this.currentEvent.experienceReward).append("\n").toString();
				}
				this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, text);
				this.listBottom = Math.min(GameContext.screenHeight - HudRenderer.panelHeight - 3 * HudRenderer.topOffset, this.listTop + this.textPanel.getTextHeight());
				this.textPanel.setBounds(this.listTop, HudRenderer.panelLeftX, this.listBottom, GameContext.screenWidth - HudRenderer.panelLeftX);
				this.title = this.textTable.get(43);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				break;
			}
			case 14:
				if ((GameContext.player.hintFlags & 4) == 0) {
					this.addHintFlag(4);
				}

				// Route selection centres the arrow cursor vertically on the title panel.
				this.cursorY = this.panelTop + (this.panelBottom - this.panelTop) / 2 - HudRenderer.scrollGreySprite.getHeight() / 2;
				this.title = this.textTable.get(1);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(68);
				break;
			case 15:
				this.title = this.textTable.get(38);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				break;
			case 16: {
				String text = this.textTable.get(29);
				// A sideQuest value below 0 means no side quest is active, and text 29 is shown.
				if (GameContext.player.sideQuest >= 0) {

					// Building this screen for a type 6 event updates the counters and clears the
					// side quest right here. The text then shows heading 30, the reward list and
					// the experience line.
					if (this.currentEvent != null && this.currentEvent.type == 6) {
						// the side quest is finished here
						GameContext.player.sideQuestsCompleted = (byte) (GameContext.player.sideQuestsCompleted + 1);
						GameContext.player.levelSideQuestsCompleted = (byte) (GameContext.player.levelSideQuestsCompleted + 1);
						GameContext.player.sideQuestStep = -1;
						GameContext.player.sideQuest = -1;
						String heading = this.textTable.get(30);
						String summary = heading + "\n\n";
						summary = summary + this.describeRewards(this.currentEvent);
						summary = summary + this.textTable.get(36) + ": " + this.currentEvent.experienceReward + "\n";
						text = summary;
					} else {
						// Quest descriptions sit at per-level offsets in the location table. The
						// active quest selects its text, and when a step is set, the step text
						// follows after a blank line.
						text = this.locationTable.getText(LocationTable.sideQuestOffsets[GameContext.player.level - 1] + GameContext.player.sideQuest);
						if (GameContext.player.sideQuestStep >= 0) {
							text = text + "\n\n" + this.locationTable.getText(this.locationTable.sideQuestStepOffsets[GameContext.player.level - 1] + GameContext.player.sideQuestStep);
						}
					}
				}
				this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, text, ScrollText.ALIGN_CENTER_FIRST);
				this.listBottom = Math.min(GameContext.screenHeight - HudRenderer.panelHeight - 3 * HudRenderer.topOffset, this.listTop + this.textPanel.getTextHeight());
				this.textPanel.setBounds(this.listTop, HudRenderer.panelLeftX, this.listBottom, GameContext.screenWidth - HudRenderer.panelLeftX);
				this.title = this.textTable.get(28);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				break;
			}
			case 17:
				// While travelling, all three soft keys stay blank.
				for (int idx = 0; idx < 3; ++idx) {
					this.softKeyLabels[idx] = "";
				}
				break;
			case 18:
				if ((GameContext.player.hintFlags & 8) == 0) {
					this.addHintFlag(8);
				}

				// Free-scroll mode centres the arrow cursor on screen. The list band, spanning the
				// sprite's height around the middle, is where the vertical scroll arrows are
				// drawn.
				this.cursorY = GameContext.screenHeight / 2 - HudRenderer.scrollGreySprite.getHeight() / 2;
				this.cursorX = GameContext.screenWidth / 2 - HudRenderer.scrollGreySprite.getWidth() * 2;
				this.listTop = GameContext.screenHeight / 2 - HudRenderer.scrollGreySprite.getHeight() / 2;
				this.listBottom = GameContext.screenHeight / 2 + HudRenderer.scrollGreySprite.getHeight() / 2;
				this.title = this.textTable.get(0);
				this.softKeyLabels[0] = "";
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(65);
				break;
			case 20: {
				this.title = this.textTable.get(26);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				// This placeholder is shown only when no main quest is active.
				String text = "<ERROR> Main Quest not found";
				if (GameContext.player.mainQuest >= 0) {
					if (this.currentEvent != null && this.currentEvent.type == 10) {
						// the level is finished: show its statistics
						GameContext.player.mainQuestStep = -1;
						GameContext.player.mainQuest = -1;
						String heading = this.textTable.get(31);
						String summary = heading + "\n\n";
						// The summary counts side quests against sideQuestLimits minus
						// sideQuestOffsets for the level, relics against relicsPerLevel, and level
						// time from levelStartTime, followed by the total time. Example: on level
						// 2 with one relic found, the relic line reads 1/1.
						summary = summary + this.textTable.get(32) + ": " + GameContext.player.levelSideQuestsCompleted + "/" + (LocationTable.sideQuestLimits[GameContext.player.level - 1] - LocationTable.sideQuestOffsets[GameContext.player.level - 1]) + "\n";
						summary = summary + this.textTable.get(33) + ": " + GameContext.player.levelRelicsFound + "/" + relicsPerLevel[GameContext.player.level - 1] + "\n";
						summary = summary + this.textTable.get(34) + ": " + GameContext.formatTime(GameContext.currentTime() - GameContext.player.levelStartTime) + "\n";
						summary = summary + this.textTable.get(35) + ": " + GameContext.formatTime(GameContext.currentTime()) + "\n";
						text = summary;
					} else {
						text = this.locationTable.getText(this.locationTable.mainQuestOffsets[GameContext.player.level - 1] + GameContext.player.mainQuest);
						if (GameContext.player.mainQuestStep >= 0) {
							text = text + "\n\n" + this.locationTable.getText(this.locationTable.mainQuestStepOffsets[GameContext.player.level - 1] + GameContext.player.mainQuestStep);
						}
					}
				}

				this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, text, ScrollText.ALIGN_CENTER_FIRST);
				this.listBottom = Math.min(GameContext.screenHeight - HudRenderer.panelHeight - 3 * HudRenderer.topOffset, this.listTop + this.textPanel.getTextHeight());
				this.textPanel.setBounds(this.listTop, HudRenderer.panelLeftX, this.listBottom, GameContext.screenWidth - HudRenderer.panelLeftX);
				break;
			}
			case 21:
			case 22:
				try {
					// An icon number of 0 or below clears the portrait. A loaded icon resets
					// pendingIcon to -1, so it is used once; icon 3 loads icon_ch_03.png, and a
					// failed load also clears the portrait.
					if (this.pendingIcon > 0) {
						String prefix = "/data/interface/R176x220/icon_ch_";
						if (this.pendingIcon < 10) {
							prefix = new StringBuffer().append(prefix).append("0").toString();
						}

						String iconPath = new StringBuffer().append(prefix).append(this.pendingIcon).toString();
						String iconFile = new StringBuffer().append(iconPath).append(".png").toString();
						this.pendingIcon = -1;
						this.characterIcon = ImageLoader.load(iconFile);
					} else {
						this.characterIcon = null;
					}
				} catch (Exception e) {
					this.characterIcon = null;
				}

				this.dialogBox = new DialogBox(this.panelBottom + HudRenderer.rowSpacing * 3, HudRenderer.panelLeftX, this.characterIcon, this.pendingText);
				// State 21 is a plain message whose first soft key reads text 186 until the dialog
				// has finished, then text 64. State 22 is an offer whose accept and decline
				// labels, texts 66 and 67, appear only once the dialog has finished.
				if (this.state == 21) {
					if (this.dialogBox.finished) {
						this.softKeyLabels[0] = this.textTable.get(64);
					} else {
						this.softKeyLabels[0] = this.textTable.get(186);
					}

					this.softKeyLabels[1] = "";
					this.softKeyLabels[2] = "";
				} else {
					if (this.dialogBox.finished) {
						this.softKeyLabels[0] = this.textTable.get(66);
					} else {
						this.softKeyLabels[0] = this.textTable.get(186);
					}

					this.title = this.textTable.get(39);
					this.softKeyLabels[1] = "";
					if (this.dialogBox.finished) {
						this.softKeyLabels[2] = this.textTable.get(67);
					} else {
						this.softKeyLabels[2] = "";
					}
				}
				break;
			case 23: {
				this.title = this.textTable.get(25);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				String text = this.textTable.get(80);
				int[] noteIndices;
				// Each note the player holds becomes a line "- text" read at the level's note
				// offset. With no note list, text 80 is shown instead.
				if (GameContext.player.notes != null) {
					text = "";
					noteIndices = GameContext.player.notes;

					for (int idx = 0; idx < noteIndices.length; ++idx) {
						text = new StringBuffer().append(text).append("- ").append(this.locationTable.getText(this.locationTable.noteOffsets[GameContext.player.level - 1] + noteIndices[idx])).append("\n").toString();
					}
				}

				this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, text, ScrollText.ALIGN_LEFT);
				this.listBottom = Math.min(GameContext.screenHeight - HudRenderer.panelHeight - 3 * HudRenderer.topOffset, this.listTop + this.textPanel.getTextHeight());
				this.textPanel.setBounds(this.listTop, HudRenderer.panelLeftX, this.listBottom, GameContext.screenWidth - HudRenderer.panelLeftX);
				break;
			}
			case 24:
				// A failed load leaves overviewMap null, and drawFrame then draws no map image.
				this.overviewMap = null;
				try {
					this.overviewMap = ImageLoader.load("/data/interface/R176x220/map_overview.png");
				} catch (Exception e) {
					;
				}

				this.title = this.textTable.get(41);
				this.softKeyLabels[0] = this.textTable.get(42);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = this.textTable.get(4);
				break;
			case 25:
				this.title = this.textTable.get(13);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				// The hint 256 is shown once the character level is above 1.
				if (GameContext.player.getCharacterLevel() > 1 && (GameContext.player.hintFlags & 256) == 0) {
					this.addHintFlag(256);
				}
				break;
			case 26: {
				this.title = this.textTable.get(37);
				String text = "";
				text = text + this.textTable.get(70) + ": " + GameContext.player.getCharacterLevel() + "\n\n";
				text = text + this.textTable.get(77) + "\n\n";
				String abilityList = "";
				// Abilities and charms are listed when their requiredLevel equals the current
				// character level. The length check skips empty lists, and charms are listed only
				// from world level 2 on.
				Ability[] abilities = Factory.abilities();

				for (int idx = 0; idx < abilities.length; ++idx) {
					if (abilities[idx].requiredLevel == GameContext.player.getCharacterLevel()) {
						abilityList = abilityList + " - " + abilities[idx].name + " Lvl " + abilities[idx].level + "\n";
					}
				}

				if (abilityList.length() > 1) {
					text = text + "\n" + this.textTable.get(78) + ":\n" + abilityList;
				}

				String charmList = "";
				Charm[] charms = Factory.charms();

				for (int idx = 0; idx < charms.length; ++idx) {
					if (charms[idx].requiredLevel == GameContext.player.getCharacterLevel()) {
						charmList = charmList + " - " + charms[idx].name + " Lvl " + charms[idx].level + "\n";
					}
				}

				if (charmList.length() > 1 && GameContext.player.level > 1) {
					text = text + "\n" + this.textTable.get(79) + ":\n" + charmList;
				}
				this.textPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, text);
				this.listBottom = Math.min(GameContext.screenHeight - HudRenderer.panelHeight - 3 * HudRenderer.topOffset, this.listTop + this.textPanel.getTextHeight());
				this.textPanel.setBounds(this.listTop, HudRenderer.panelLeftX, this.listBottom, GameContext.screenWidth - HudRenderer.panelLeftX);
				this.softKeyLabels[0] = this.textTable.get(64);
				this.softKeyLabels[1] = "";
				this.softKeyLabels[2] = "";
				break;
			}
			default:
				break;
		}

		// State 6 already placed its cursor past empty slots above, so only the other states are
		// reset here.
		if (resetCursor && this.state != 6) {
			this.menuIndices[this.state] = 0;
		}
	}

	/**
	 * Builds a new GameEvent carrying every field this screen reads, narrowing id-like values to
	 * byte. The reward id lists are rebuilt element by element, adding new Byte objects to the
	 * lists of the new event.
	 */
	private static GameEvent copyEvent(GameEvent source) {
		GameEvent copy;
		(copy = new GameEvent((byte) source.id, (byte) source.type)).subtype = (byte) source.subtype;
		copy.textIndex = (byte) source.textIndex;
		copy.iconId = (byte) source.iconId;
		copy.unlockId = (byte) source.unlockId;
		copy.value = source.value;
		copy.enemyId = source.enemyId;
		copy.goldChange = source.goldChange;
		copy.setFlags(source.grantedFlags, source.linkedFlags);
		copy.setReward(source.rewardType, source.rewardId, source.rewardCount, source.rewardById);
		copy.goldRequirement = source.goldRequirement;
		copy.setRequirements(source.requiredFlags, source.forbiddenFlags);
		copy.setCondition(source.conditionType, source.conditionId, source.conditionValue, source.conditionInverted);
		copy.setDecline(source.declineFlags, source.declineMask);
		copy.questStep = (byte) source.questStep;
		copy.questId = (byte) source.questId;
		copy.questKind = (byte) source.questKind;
		copy.bonusGold = source.bonusGold;
		copy.experienceReward = source.experienceReward;
		int idx;
		if (source.amuletIds != null) {
			for (idx = 0; idx < source.amuletIds.size(); ++idx) {
				copy.amuletIds.addElement(new Byte(((Byte) source.amuletIds.elementAt(idx)).byteValue()));
			}
		}

		if (source.potionIds != null) {
			for (idx = 0; idx < source.potionIds.size(); ++idx) {
				copy.potionIds.addElement(new Byte(((Byte) source.potionIds.elementAt(idx)).byteValue()));
			}
		}

		if (source.weaponIds != null) {
			for (idx = 0; idx < source.weaponIds.size(); ++idx) {
				copy.weaponIds.addElement(new Byte(((Byte) source.weaponIds.elementAt(idx)).byteValue()));
			}
		}

		if (source.charmIds != null) {
			for (idx = 0; idx < source.charmIds.size(); ++idx) {
				copy.charmIds.addElement(new Byte(((Byte) source.charmIds.elementAt(idx)).byteValue()));
			}
		}

		if (source.armorIds != null) {
			for (idx = 0; idx < source.armorIds.size(); ++idx) {
				copy.armorIds.addElement(new Byte(((Byte) source.armorIds.elementAt(idx)).byteValue()));
			}
		}

		return copy;
	}

	/**
	 * Builds one " - " line for bonus gold and one per reward item, in the order gold, weapons,
	 * amulets, potions, charms, armour, and prefixes heading text 44 when anything was listed.
	 * With nothing to list it returns the literal "", which applyEvent compares by reference.
	 * Example: 50 bonus gold and one weapon give the heading, " - 50 " followed by text 81, and a
	 * line with the weapon's name.
	 */
	private String describeRewards(GameEvent event) {
		String text = "";
		if (event.bonusGold > 0) {
			text = text + " - " + event.bonusGold + " " + this.textTable.get(81) + "\n";
		}

		if (event.weaponIds.size() > 0) {
			for (int idx = 0; idx < event.weaponIds.size(); ++idx) {
				text = text + " - " + Factory.createWeapon(((Byte) event.weaponIds.elementAt(idx)).byteValue()).name + "\n";
			}
		}

		if (event.amuletIds.size() > 0) {
			for (int idx = 0; idx < event.amuletIds.size(); ++idx) {
				text = text + " - " + Factory.createAmulet(((Byte) event.amuletIds.elementAt(idx)).byteValue()).name + "\n";
			}
		}

		if (event.potionIds.size() > 0) {
			for (int idx = 0; idx < event.potionIds.size(); ++idx) {
				text = text + " - " + Factory.createConsumable(((Byte) event.potionIds.elementAt(idx)).byteValue(), false).name + "\n";
			}
		}

		if (event.charmIds.size() > 0) {
			for (int idx = 0; idx < event.charmIds.size(); ++idx) {
				text = text + " - " + Factory.createConsumable(((Byte) event.charmIds.elementAt(idx)).byteValue(), true).name + "\n";
			}
		}

		if (event.armorIds.size() > 0) {
			for (int idx = 0; idx < event.armorIds.size(); ++idx) {
				text = text + " - " + Factory.createArmor(((Byte) event.armorIds.elementAt(idx)).byteValue()).name + "\n";
			}
		}

		if (text != "") {
			return this.textTable.get(44) + ":\n" + text;
		}
		return "";
	}

	/**
	 * Adds bonus gold and experience and sets levelledUp when the character level changed. It then
	 * gives every listed weapon, armour, potion, charm and amulet; each amulet also raises both
	 * relic counters by one. A null event changes nothing.
	 */
	private void applyRewards(GameEvent event) {
		if (event != null) {
			GameContext.player.stats.gold = GameContext.player.stats.gold + event.bonusGold;
			int previousLevel = GameContext.player.getCharacterLevel();
			GameContext.player.stats.addExperience(event.experienceReward);
			if (previousLevel != GameContext.player.getCharacterLevel()) {
				this.levelledUp = true;
			}

			int i;
			for (i = 0; i < event.weaponIds.size(); ++i) {
				GameContext.player.equipWeapon(Factory.createWeapon(((Byte) event.weaponIds.elementAt(i)).byteValue()));
			}

			for (i = 0; i < event.armorIds.size(); ++i) {
				GameContext.player.equipArmor(Factory.createArmor(((Byte) event.armorIds.elementAt(i)).byteValue()));
			}

			for (i = 0; i < event.potionIds.size(); ++i) {
				GameContext.player.addPotion(Factory.createConsumable(((Byte) event.potionIds.elementAt(i)).byteValue(), false));
			}

			for (i = 0; i < event.charmIds.size(); ++i) {
				GameContext.player.addPotion(Factory.createConsumable(((Byte) event.charmIds.elementAt(i)).byteValue(), true));
			}

			for (i = 0; i < event.amuletIds.size(); ++i) {
				GameContext.player.addAmulet(Factory.createAmulet(((Byte) event.amuletIds.elementAt(i)).byteValue()));
				GameContext.player.relicsFound = (byte) (GameContext.player.relicsFound + 1);
				GameContext.player.levelRelicsFound = (byte) (GameContext.player.levelRelicsFound + 1);
			}

		}
	}

	/**
	 * Stores a copy in currentEvent and applies the event's effects in order: quest flags, direct
	 * rewards, gold, quest steps and unlocks. It then picks the next state by event type. On level
	 * 9 while transformed, types 7 and 8 stop right after the copy is stored.
	 */
	private void applyEvent(GameEvent event) {
		this.currentEvent = copyEvent(event);
		if (GameContext.player.level == 9 && GameContext.player.transformed && (event.type == 8 || event.type == 7)) {
			return;
		}

		long newFlags;
		// Types 5, 8 and 9 do not grant their flags here. handleKeys adds grantedFlags later, when
		// the offer is accepted or the encounter screen is confirmed.
		if (event.type != 5 && event.type != 8 && event.type != 9) {
			newFlags = GameContext.player.questFlags | event.grantedFlags;
		} else {
			newFlags = GameContext.player.questFlags;
		}

		int idx;
		// A rewardType of 5 or below 0 gives nothing. Any other type is given rewardCount times,
		// by id when rewardById is set. Example: type 2, count 2, not by id, gives two weapons and
		// two amulets and raises both relic counters by 2.
		if (event.rewardType >= 0 && event.rewardType != 5) {
			for (idx = 0; idx < event.rewardCount; ++idx) {
				switch (event.rewardType) {
					case 0:
						if (event.rewardById) {
							GameContext.player.addItemById(event.rewardId, false);
						} else {
							GameContext.player.addPotion(Factory.createConsumable(event.rewardId, false));
						}
						continue;
					case 1:
						if (event.rewardById) {
							GameContext.player.addItemById(event.rewardId, true);
						} else {
							GameContext.player.addPotion(Factory.createConsumable(event.rewardId, true));
						}
						continue;
					case 2:
						if (event.rewardById) {
							GameContext.player.addSupplyById(event.rewardId);
						} else {
							GameContext.player.equipWeapon(Factory.createWeapon(event.rewardId));
						}
						break;
					case 3:
						if (event.rewardById) {
							GameContext.player.addItemById(event.rewardId, true);
						} else {
							GameContext.player.equipArmor(Factory.createArmor(event.rewardId));
						}
						continue;
					case 4:
						break;
					default:
						continue;
				}

				// reward types 2 and 4 both go on to the relic reward
				if (event.rewardById) {
					GameContext.player.addRelicById(event.rewardId);
				} else {
					GameContext.player.addAmulet(Factory.createAmulet(event.rewardId));
					GameContext.player.relicsFound = (byte) (GameContext.player.relicsFound + 1);
					GameContext.player.levelRelicsFound = (byte) (GameContext.player.levelRelicsFound + 1);
				}
			}
		}

		// The gold change of a level-end event (type 10) is held back until the level is left in
		// handleKeys.
		if (event.type != 10 && event.goldChange != 0) {
			GameContext.player.stats.gold = GameContext.player.stats.gold + event.goldChange;
		}
		// The flags are written after the rewards, using the value computed before them.
		GameContext.player.questFlags = newFlags;
		this.mainQuestPending = false;
		this.sideQuestPending = false;
		this.rewardsPending = false;
		// A quest step updates the matching quest's step. A side step queues the side log except
		// for an offer (type 5), and a main step queues the main log unless state 20 is already
		// showing.
		if (this.currentEvent.questStep >= 0) {
			if (this.currentEvent.questKind == 2) {
				if (this.currentEvent.type != 5) {
					this.sideQuestPending = true;
				}

				GameContext.player.sideQuestStep = this.currentEvent.questStep;
			} else if (this.currentEvent.questKind == 1) {
				if (this.state != 20) {
					this.mainQuestPending = true;
				}

				GameContext.player.mainQuestStep = this.currentEvent.questStep;
			}
		}

		if (this.currentEvent.unlockId >= 0) {
			GameContext.player.unlock(this.currentEvent.unlockId);
		}

		switch (event.type) {
			case 0:
				// Type 0 hands control over to screen 5.
				GameContext.stateController.setScreen(5);
				break;
			case 1:
				// Type 1 refills HP and MP to their maximums and shows text 45 in state 15.
				GameContext.player.stats.setHp(GameContext.player.stats.getMaxHp());
				GameContext.player.stats.setMp(GameContext.player.stats.getMaxMp());
				this.messageText = this.textTable.get(45);
				this.showScreen(15, true);
				break;
			case 3:
				if (event.unlockId >= 0) {
					GameContext.player.unlock(event.unlockId);
				}

				// Dialog texts are found at the level's eventTextOffsets entry plus the event's
				// textIndex.
				this.pendingText = this.locationTable.getText(this.locationTable.eventTextOffsets[GameContext.player.level - 1] + event.textIndex);
				this.pendingIcon = event.iconId;
				this.showScreen(21, false);
				break;
			case 4:
			case 6:
			case 12:
			case 13:
			case 14:
			case 15:
				// Types 13, 12, 14 and 15 change the transformation, the equipment or MP first.
				// Type 6 then queues the side quest log, and the other types queue the reward list
				// when describeRewards finds anything to list.
				if (event.type == 13) {
					GameContext.player.backupEquipment();
					GameContext.player.setTransformed(true);
				} else if (event.type == 12) {
					GameContext.player.setTransformed(false);
				} else if (event.type == 14) {
					GameContext.player.restoreEquipment();
				} else if (event.type == 15) {
					GameContext.player.stats.setMp(GameContext.player.stats.getMaxMp());
				}
				if (event.type == 6) {
					this.sideQuestPending = true;
				} else if (this.describeRewards(event) != "") {
					this.rewardsPending = true;
				}

				if (event.unlockId >= 0) {
					GameContext.player.unlock(event.unlockId);
				}

				this.pendingText = this.locationTable.getText(this.locationTable.eventTextOffsets[GameContext.player.level - 1] + event.textIndex);
				this.pendingIcon = event.iconId;
				this.applyRewards(event);
				this.showScreen(21, false);
				break;
			case 5:
				this.pendingText = this.locationTable.getText(this.locationTable.eventTextOffsets[GameContext.player.level - 1] + event.textIndex);
				this.pendingIcon = event.iconId;
				this.showScreen(22, false);
				break;
			case 7:
			case 8:
			case 9:
				// Encounter events leave a copy in GameContext.rewards for use after the battle.
				// The opponent's name is text 91 + enemyId - 1, so enemy 1 reads text 91. Type 7
				// opens state 9, type 8 state 11 and type 9 state 10.
				GameContext.rewards = copyEvent(this.currentEvent);
				this.mainQuestPending = false;
				this.sideQuestPending = false;
				GameContext.backdropId = this.mapView.currentNode.encounterGroup();
				GameContext.battleId = event.enemyId;
				GameContext.enemyName = this.textTable.get(91 + event.enemyId - 1);
				try {
					Combatant charData = DataLoader.loadCombatant(GameContext.battleId, "/data/text/characters.txt");
					String prefix = "/data/interface/R176x220/icon_ch_";
					String iconPath;
					if (charData.index < 10) {
						iconPath = new StringBuffer().append(prefix).append("0").append(charData.index).toString();
					} else {
						iconPath = new StringBuffer().append(prefix).append(charData.index).toString();
					}

					this.characterIcon = ImageLoader.load(new StringBuffer().append(iconPath).append(".png").toString());
					this.charLevel = charData.getCharacterLevel();
					charData.releaseAll();
				} catch (Exception e) {
					;
				}

				switch (event.type) {
					case 7:
						this.state = 9;
						break;
					case 8:
						this.state = 11;
						break;
					case 9:
						this.state = 10;
						break;
					default:
						break;
				}

				this.showScreen(this.state, false);
				break;
			case 10:
				// A level end first asks for confirmation in state 8.
				this.showScreen(8, true);
				break;
			case 11:
				// Type 11 starts a main quest, saves to slot 4 and sets saveRequested, so the next
				// key press shows the saved screen.
				GameContext.player.beginMainQuest();
				GameContext.player.mainQuest = this.currentEvent.questId;
				this.saveGame(4);
				this.saveRequested = true;
				this.returnState = 0;
				this.showScreen(20, false);
				break;
			case 16:
				// Type 16 moves both the player and the map to node 12 and shows the main tab.
				GameContext.player.moveTo(12);
				this.mapView.setPosition(12, true);
				this.showScreen(0, true);
				break;
			case 17:
				// Type 17 stores the current equipment and equips armour 5 before showing the
				// quest log.
				GameContext.player.backupEquipment();
				GameContext.player.equipArmor(Factory.createArmor(5));
				this.returnState = 0;
				this.showScreen(20, false);
				break;
			default:
				break;
		}

	}

	/**
	 * Side-quest events other than offers (type 5) trigger only while their questId is the active
	 * side quest.
	 */
	private static boolean meetsPrerequisite(GameEvent event) {
		if (event.questKind == 2 && event.type != 5 && event.questId != GameContext.player.sideQuest) {
			return false;
		}
		return true;
	}

	/**
	 * Example: a requirement of -100 passes with 99 gold and fails with 100, and a requirement of
	 * 100 passes with exactly 100 gold.
	 */
	private static boolean meetsGoldRequirement(GameEvent event) {
		int goldNeeded;
		if ((goldNeeded = event.goldRequirement) == 0) { // no gold check
			return true;
		}

		if (goldNeeded > 0) { // has to have at least this much
			if (GameContext.player.stats.gold >= goldNeeded) {
				return true;
			}
			return false;
		}
		// has to have less than this much
		if (GameContext.player.stats.gold < -goldNeeded) {
			return true;
		}
		return false;
	}

	/**
	 * A conditionType below 0 or equal to 5 means no condition. Types 0 to 4 test an item count, a
	 * special item, the current weapon or armour id with a minimum level, or an amulet, and
	 * conditionInverted flips the outcome. Any other type yields false, which passes only when
	 * inverted.
	 */
	private static boolean meetsStatCondition(GameEvent event) {
		if (event.conditionType >= 0 && event.conditionType != 5) {
			boolean result = false;
			switch (event.conditionType) {
				case 0:
					result = GameContext.player.hasItem(event.conditionId, event.conditionValue);
					break;
				case 1:
					result = GameContext.player.hasSpecialItem(event.conditionId, event.conditionValue);
					break;
				case 2:
					result = GameContext.player.getCurrentWeapon().id == event.conditionId && GameContext.player.getCurrentWeapon().level >= event.conditionValue;
					break;
				case 3:
					result = GameContext.player.getCurrentArmor().id == event.conditionId && GameContext.player.getCurrentArmor().level >= event.conditionValue;
					break;
				case 4:
					result = GameContext.player.hasAmulet(event.conditionId);
					break;
				default:
					break;
			}

			if (result && !event.conditionInverted || !result && event.conditionInverted) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Sets four GameContext flags from the player's weapon, amulet, potion and armour totals. When
	 * any total is positive, it opens the popup with text 51 and returns true, and the caller then
	 * does not start route selection.
	 */
	private boolean showAvailableItems() {
		GameContext.hasUnsortedSupplies = GameContext.player.getWeaponSum() > 0;
		GameContext.hasUnsortedRelics = GameContext.player.getAmuletCount() > 0;
		GameContext.hasUnsortedItems = GameContext.player.getPotionSum() > 0;
		GameContext.hasUnsortedBonuses = GameContext.player.getArmorSum() > 0;
		if (!GameContext.hasUnsortedSupplies && !GameContext.hasUnsortedRelics && !GameContext.hasUnsortedItems && !GameContext.hasUnsortedBonuses) {
			return false;
		} else {
			String text = this.textTable.get(51);
			this.popupActive = true;
			this.helpPanelBottom = GameContext.screenHeight - HudRenderer.topOffset - HudRenderer.panelHeight - 4 * HudRenderer.rowSpacing;
			this.helpPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, text);
			// The panel's bottom sits above the HUD. Its top is the bottom minus the text height,
			// but no higher than screenHeight minus the bottom. Example: with screenHeight 220,
			// topOffset 5, panelHeight 20 and rowSpacing 3, the bottom is 183; text 50 high puts
			// the top at 133, and text 200 high gives top 37 with scrolling.
			this.helpPanel.setBounds(Math.max(this.helpPanelBottom - this.helpPanel.getTextHeight(), GameContext.screenHeight - this.helpPanelBottom), HudRenderer.panelLeftX, this.helpPanelBottom, GameContext.screenWidth - HudRenderer.panelLeftX);
			return true;
		}
	}

	/**
	 * Shows the hint first, then sets its bit in the player's hint flags. Callers test that bit
	 * beforehand, so each hint is shown once.
	 */
	private void addHintFlag(int flag) {
		this.showFlagHint(flag);
		int flags = GameContext.player.hintFlags;
		flags |= flag;
		GameContext.player.hintFlags = flags;
	}

	/**
	 * Picks the hint text for a flag bit and lays it out like the items popup. A flag not listed
	 * gives an empty panel.
	 */
	private void showFlagHint(int flag) {
		this.tipActive = true;
		String text = "";
		switch (flag) {
			case 2:
				text = this.textTable.get(82);
				break;
			case 4:
				text = this.textTable.get(83);
				break;
			case 8:
				text = this.textTable.get(84);
				break;
			case 256:
				text = this.textTable.get(85);
				break;
			case 512:
				text = this.textTable.get(88);
				break;
			case 1024:
				text = this.textTable.get(90);
				break;
			case 2048:
				text = this.textTable.get(89);
				break;
			case 4096:
				text = this.textTable.get(87);
				break;
			case 8192:
				text = this.textTable.get(86);
				break;
			default:
				break;
		}

		this.helpPanelBottom = GameContext.screenHeight - HudRenderer.topOffset - HudRenderer.panelHeight - 4 * HudRenderer.rowSpacing;
		this.helpPanel = new ScrollText(0, HudRenderer.panelLeftX, 0, GameContext.screenWidth - HudRenderer.panelLeftX, text);
		this.helpPanel.setBounds(Math.max(this.helpPanelBottom - this.helpPanel.getTextHeight(), GameContext.screenHeight - this.helpPanelBottom), HudRenderer.panelLeftX, this.helpPanelBottom, GameContext.screenWidth - HudRenderer.panelLeftX);
	}

	private void rollEncounter() {
		// The random roll is drawn before the move is committed to both the map and the player.
		int roll = GameContext.random.nextInt(100);
		this.mapView.setPosition(this.mapView.selectedNode, true);
		GameContext.player.moveTo(this.mapView.selectedNode);
		this.menuIndices[0] = 0;
		// Every move while transformed is counted, and on level 9 the fourth move ends the
		// transformation.
		if (GameContext.player.transformed) {
			GameContext.player.specialModeSteps = GameContext.player.specialModeSteps + 1;
			if (GameContext.player.level == 9 && GameContext.player.specialModeSteps >= 4) {
				GameContext.player.setTransformed(false);
			}
		}

		this.visibleEvents = this.mapView.currentNode.events;
		if (this.visibleEvents != null) {
			for (int idx = 0; idx < this.visibleEvents.length; ++idx) {
				if (this.visibleEvents[idx] != null
						&& (GameContext.player.questFlags & this.visibleEvents[idx].requiredFlags) == this.visibleEvents[idx].requiredFlags
						&& (GameContext.player.questFlags & this.visibleEvents[idx].forbiddenFlags) == 0L
						&& meetsStatCondition(this.visibleEvents[idx])
						&& meetsGoldRequirement(this.visibleEvents[idx])
						&& meetsPrerequisite(this.visibleEvents[idx])
						&& (GameContext.player.level != 9 || !GameContext.player.transformed || this.visibleEvents[idx].type != 8 && this.visibleEvents[idx].type != 7)) {
					this.title = this.mapView.currentNode.name;
					if (this.title.length() < 3) {
						this.title = this.textTable.get(46);
					}

					this.applyEvent(this.visibleEvents[idx]);
					return;
				}
			}
		}
		// When no node event fires, the previous event copy is released.
		if (this.currentEvent != null) {
			this.currentEvent.release();
		}
		this.currentEvent = null;
		// A roll of 0 to 25 is 26 of the 100 possible values. It starts a random encounter when
		// the node has an enemy and the move is not a flight.
		if (roll <= 25 && this.mapView.currentNode.encounterEnemy() > 0 && !this.fleeing) {
			GameContext.battleId = this.mapView.currentNode.encounterEnemy();
			GameContext.enemyName = this.textTable.get(91 + GameContext.battleId - 1);
			GameContext.backdropId = this.mapView.currentNode.encounterGroup();

			try {
				Combatant charData = DataLoader.loadCombatant(GameContext.battleId, "/data/text/characters.txt");
				String prefix = "/data/interface/R176x220/icon_ch_";
				String iconPath;
				if (charData.index < 10) {
					iconPath = new StringBuffer().append(prefix).append("0").append(charData.index).toString();
				} else {
					iconPath = new StringBuffer().append(prefix).append(charData.index).toString();
				}

				this.characterIcon = ImageLoader.load(new StringBuffer().append(iconPath).append(".png").toString());
				this.charLevel = charData.getCharacterLevel();
			} catch (Exception e) {
				;
			}

			// The three encounter preview states 11, 9 and 10 are equally likely.
			switch (GameContext.random.nextInt(3)) {
				case 0:
					this.state = 11;
					break;
				case 1:
					this.state = 9;
					break;
				case 2:
					this.state = 10;
					break;
				default:
					break;
			}

			this.showScreen(this.state, false);
		} else {
			// Without any encounter, the routes leading on from here are shown again in state 14.
			this.mapView.showRoutes(GameContext.player.previousNode);
			this.showScreen(14, false);
		}
	}

	/**
	 * Counts the flight, sends the map back to the previous node and shows the travel state 17.
	 * Because fleeing is set, the arrival skips the random roll, although node events are still
	 * checked there.
	 */
	private void flee() {
		GameContext.player.stats.fleeCount = GameContext.player.stats.fleeCount + 1;
		this.mapView.travelTo(GameContext.player.previousNode);
		this.fleeing = true;
		this.showScreen(17, false);
	}

	/**
	 * Finds the option whose text equals the chosen entry and applies its first event that passes
	 * the same checks as node events. The search expects a match, which holds for names taken from
	 * the list built for state 0. If no event passes, one of texts 48 to 50 is picked at random
	 * and shown in state 21.
	 */
	private void selectMenuItem(String itemName) {
		if (itemName.equals(this.textTable.get(47))) {
			return;
		}

		MenuOption[] options = this.mapView.currentNode.options;
		this.title = itemName;
		int found = 0;

		int chosen;
		for (chosen = 0; !this.textTable.get(128 + options[chosen].textIndex).equals(itemName); ++chosen) {
			;
		}

		GameEvent[] events;
		if ((events = options[chosen].events) != null) {
			for (int idx = 0; idx < events.length; ++idx) {
				if ((GameContext.player.questFlags & events[idx].requiredFlags) == events[idx].requiredFlags && (GameContext.player.questFlags & events[idx].forbiddenFlags) == 0L && meetsStatCondition(events[idx]) && meetsGoldRequirement(events[idx]) && meetsPrerequisite(events[idx]) && (GameContext.player.level != 9 || !GameContext.player.transformed || events[idx].type != 8 && events[idx].type != 7)) {
					this.applyEvent(events[idx]);
					found = 1;
					break;
				}
			}
		}

		if (found == 0) {
			this.pendingText = this.textTable.get(48 + GameContext.random.nextInt(3));
			this.showScreen(21, false);
		}
	}

	/**
	 * Below level 9, it advances the world level and resets quests, flags, level counters and the
	 * start time, moves the player to node 1 and requests the intro. On level 9 only the music
	 * stop and the screen switch happen; screen 6 follows in both cases.
	 */
	private static void nextLevel() {
		if (GameContext.player.level < 9) {
			GameContext.player.level = GameContext.player.level + 1;
			GameContext.player.moveTo(1);
			GameContext.player.questFlags = 0L;
			GameContext.player.sideQuestStep = -1;
			GameContext.player.sideQuest = -1;
			GameContext.player.mainQuest = -1;
			GameContext.player.mainQuestStep = -1;
			GameContext.player.resetLevel();
			GameContext.player.levelStartTime = GameContext.currentTime();
			GameContext.player.levelRelicsFound = 0;
			GameContext.player.levelSideQuestsCompleted = 0;
			GameContext.showLevelIntro = true;
		}

		if (GameContext.sound != null) {
			GameContext.sound.stop();
		}

		GameContext.stateController.setScreen(6);
	}

	/**
	 * Handles one set of pressed key bits. From their use here: 32768 is up, 65536 down, 8192
	 * left, 16384 right, 4096 and 131072 confirm, and 262144 back. A pending save screen comes
	 * first, then the popup, then an open hint. Normal handling runs only when no battle fade or
	 * level intro is in progress.
	 */
	public final void handleKeys(int keys) {
		if (this.saveRequested) {
			this.saveRequested = false;
			this.showScreen(25, false);
		} else if (this.popupActive) {
			// The popup closes into screen 3 on any key set except the back bit pressed alone.
			if (keys != 262144) {
				GameContext.stateController.setScreen(3);
			}
		} else {
			if (this.tipActive) {
				if ((keys & 4096) != 0 || (keys & 131072) != 0) {
					this.tipActive = false;
				}

				if ((keys & 65536) != 0) {
					this.helpPanel.scrollDown();
				}

				if ((keys & 32768) != 0) {
					this.helpPanel.scrollUp();
				}

			} else if (!this.transitioning && !GameContext.showLevelIntro) {
				// With GameContext.allowRetreat set, bit 2 jumps straight to the next level.
				if (GameContext.allowRetreat && (keys & 2) != 0) {
					nextLevel();
				} else {
					if ((keys & 32768) != 0) {
						if (this.textPanel != null) {
							this.textPanel.scrollUp();
						}

						if (this.helpPanel != null) {
							this.helpPanel.scrollUp();
						}

						switch (this.state) {
							case 6:
								// The slot list moves without waiting for the cooldown and wraps
								// from the first entry to the last. It then steps up past empty
								// slots, and if it still sits on an empty slot at index 0, the
								// cursor is set to 4.
								--this.menuIndices[this.state];
								if (this.menuItems != null && this.menuIndices[this.state] < 0) {
									this.menuIndices[this.state] = this.menuItems.length - 1;
								}

								while (this.menuItems[this.menuIndices[this.state]].equalsIgnoreCase("---- ----") && this.menuIndices[this.state] >= 1) {
									--this.menuIndices[this.state];
								}

								if (this.menuItems[this.menuIndices[this.state]].equalsIgnoreCase("---- ----")) {
									this.menuIndices[this.state] = 4;
								}

								this.inputCooldown = 200;
								break;
							case 18:
								this.buttonHeld[0] = true;
								break;
							default:
								// Other lists move only after the cooldown and wrap, so up from
								// entry 0 selects the last entry.
								if (this.inputCooldown < 0) {
									--this.menuIndices[this.state];
									if (this.menuItems != null && this.menuIndices[this.state] < 0) {
										this.menuIndices[this.state] = this.menuItems.length - 1;
									}

									this.inputCooldown = 200;
								}
								break;
						}
					}

					if ((keys & 65536) != 0) {
						if (this.textPanel != null) {
							this.textPanel.scrollDown();
						}

						if (this.helpPanel != null) {
							this.helpPanel.scrollUp();
						}

						switch (this.state) {
							case 6:
								++this.menuIndices[this.state];
								if (this.menuItems != null && this.menuIndices[this.state] >= this.menuItems.length) {
									this.menuIndices[this.state] = 0;
								}

								while (this.menuIndices[this.state] < this.menuItems.length - 1 && this.menuItems[this.menuIndices[this.state]].equalsIgnoreCase("---- ----")) {
									++this.menuIndices[this.state];
								}

								this.inputCooldown = 200;
								break;
							case 18:
								this.buttonHeld[1] = true;
								break;
							default:
								if (this.inputCooldown < 0) {
									++this.menuIndices[this.state];
									if (this.menuItems != null && this.menuIndices[this.state] >= this.menuItems.length) {
										this.menuIndices[this.state] = 0;
									}

									this.inputCooldown = 200;
								}
								break;
						}
					}

					if ((keys & 8192) != 0) {
						// Left and right cycle the tabs 0 to 4 with wrap-around, so left on tab 0
						// opens tab 4. In route selection they pick the previous or next route,
						// and in free scroll they hold a direction.
						if (this.state <= 4 && this.inputCooldown < 0) {
							this.inputCooldown = 200;
							--this.state;
							if (this.state < 0) {
								this.state = 4;
							}

							this.showScreen(this.state, false);
						} else {
							switch (this.state) {
								case 14:
									this.mapView.selectPrevious();
									break;
								case 18:
									this.buttonHeld[2] = true;
									break;
								default:
									break;
							}
						}
					}

					if ((keys & 16384) != 0) {
						// Right first opens a queued main or side quest log before doing anything
						// else.
						if (this.mainQuestPending) {
							this.mainQuestPending = false;
							this.returnState = 0;
							this.showScreen(20, false);
							return;
						}

						if (this.sideQuestPending) {
							this.sideQuestPending = false;
							this.returnState = 0;
							this.showScreen(16, false);
							return;
						}

						if (this.state <= 4 && this.inputCooldown < 0) {
							this.inputCooldown = 200;
							++this.state;
							if (this.state > 4) {
								this.state = 0;
							}

							this.showScreen(this.state, false);
						} else {
							switch (this.state) {
								case 14:
									this.mapView.selectNext();
									break;
								case 18:
									this.buttonHeld[3] = true;
									break;
								default:
									break;
							}
						}
					}

					if (((keys & 4096) != 0 || (keys & 131072) != 0) && this.inputCooldown < 0) {
						this.inputCooldown = 200;
						// Queued screens are handled before the state's own confirm action, but
						// only once any dialog has finished.
						if (this.rewardsPending && (this.dialogBox == null || this.dialogBox.finished)) {
							this.rewardsPending = false;
							this.showScreen(13, false);
							return;
						}

						if (this.mainQuestPending && (this.dialogBox == null || this.dialogBox.finished)) {
							this.mainQuestPending = false;
							this.returnState = 0;
							this.showScreen(20, false);
							return;
						}

						if (this.sideQuestPending && (this.dialogBox == null || this.dialogBox.finished)) {
							this.sideQuestPending = false;
							this.returnState = 0;
							this.showScreen(16, false);
							return;
						}

						switch (this.state) {
							case 0:
								this.selectMenuItem(this.menuItems[this.menuIndices[this.state]]);
								break;
							case 1:
								switch (this.menuIndices[this.state]) {
									case 0:
										// Travel from the main menu first checks for items to
										// sort. Entry 1 opens free map scrolling.
										if (this.showAvailableItems()) {
											return;
										}
										this.mapView.showRoutes(GameContext.player.previousNode);
										this.showScreen(14, true);
										break;
									case 1:
										this.showScreen(18, true);
										break;
									default:
										break;
								}
								break;
							case 2:
								switch (this.menuIndices[this.state]) {
									case 0:
										GameContext.stateController.setScreen(9);
										break;
									case 1:
										GameContext.stateController.setScreen(8);
										break;
									case 2:
										GameContext.stateController.setScreen(3);
										break;
									default:
										break;
								}
								break;
							case 3:
								this.returnState = 3;
								switch (this.menuIndices[this.state]) {
									case 0:
										this.showScreen(20, true);
										break;
									case 1:
										this.showScreen(16, true);
										break;
									case 2:
										this.showScreen(23, true);
										break;
									default:
										break;
								}

								break;
							case 4:
								switch (this.menuIndices[this.state]) {
									case 0:
										this.showScreen(6, true);
										break;
									case 1:
										this.showScreen(7, true);
										break;
									case 2:
										this.showScreen(5, true);
										break;
									case 3:
										this.returnState = this.state;
										this.showScreen(8, true);
										break;
									default:
										break;
								}
								break;
							case 5:
								switch (this.menuIndices[this.state]) {
									case 0:
										// Each press steps the volume and wraps to 0 at the end of
										// Difficulty.percentages. Index 4 stops the music and
										// shows text 8, and leaving index 4 first starts tune 17
										// again. The settings are saved after every change.
										if (GameContext.volumeIndex == 4) {
											GameContext.sound.play(17);
										}

										++GameContext.volumeIndex;
										if (GameContext.volumeIndex == Difficulty.percentages.length) {
											GameContext.volumeIndex = 0;
										}

										if (GameContext.volumeIndex != 4) {
											this.menuItems[0] = new StringBuffer().append(this.textTable.get(7)).append(": ").append(Difficulty.percentages[GameContext.volumeIndex]).append("%").toString();
											GameContext.sound.play(GameContext.volumeIndex);
										} else {
											GameContext.sound.stop();
											this.menuItems[0] = this.textTable.get(8);
										}

										GameContext.saveSettings();
										break;
									case 1:
										if (GameContext.vibrationEnabled) {
											GameContext.vibrationEnabled = false;
											this.menuItems[1] = this.textTable.get(10);
										} else {
											GameContext.vibrationEnabled = true;
											// Switching vibration on gives a 100 ms vibration at
											// once.
											GameContext.display.vibrate(100);
											this.menuItems[1] = this.textTable.get(9);
										}

										GameContext.saveSettings();
										break;
									default:
										break;
								}

								break;
							case 6:
								this.returnState = 6;
								this.pendingSlot = this.menuIndices[this.state];
								this.showScreen(8, true);
								break;
							case 7:
								this.returnState = 7;
								this.pendingSlot = this.menuIndices[this.state];
								// Whether the chosen slot is occupied decides if state 8 shows its
								// overwrite text.
								this.slotOccupied = !this.menuItems[this.menuIndices[this.state]].equalsIgnoreCase("---- ----");
								this.showScreen(8, true);
								break;
							case 8:
								// For a level end, the first entry shows the statistics in state
								// 20, where a further confirm moves to the next level. The second
								// entry discards the event and returns to the main tab.
								if (this.currentEvent != null && this.currentEvent.type == 10) {
									if (this.menuIndices[this.state] == 0) {
										this.showScreen(20, false);
										return;
									}

									this.currentEvent.release();
									this.currentEvent = null;
									this.showScreen(0, false);
									return;
								}

								switch (this.menuIndices[this.state]) {
									case 0:
										// Quitting from a menu tab or the overview stops the
										// music, saves to slot 5 unless in trial mode, releases
										// all events and leaves for screen 0.
										switch (this.returnState) {
											case 0:
											case 1:
											case 2:
											case 3:
											case 4:
											case 24:
												if (GameContext.sound != null) {
													GameContext.sound.stop();
												}
												if (!GameContext.player.trialMode) {
													this.saveGame(5);
												}

												if (this.currentEvent != null) {
													this.currentEvent.release();
												}

												this.currentEvent = null;
												if (this.visibleEvents != null) {
													for (int idx = 0; idx < this.visibleEvents.length; ++idx) {
														if (this.visibleEvents[idx] != null) {
															this.visibleEvents[idx].release();
														}

														this.visibleEvents[idx] = null;
													}
													this.visibleEvents = null;
												}

												this.overviewMap = null;
												this.menuIndices = null;
												GameContext.stateController.setScreen(0);
												break;
											case 6:
												this.loadGame(this.pendingSlot);
												break;
											case 7:
												this.saveGame(this.pendingSlot);
												break;
											case 22: {
												// Accepting a replacement side quest makes it the
												// active one, takes its step and flags, and shows
												// its log.
												GameContext.player.sideQuest = this.currentEvent.questId;
												if (this.currentEvent.questStep >= 0) {
													GameContext.player.sideQuestStep = this.currentEvent.questStep;
												}

												long flags = GameContext.player.questFlags;
												flags |= this.currentEvent.grantedFlags;
												GameContext.player.questFlags = flags;
												this.returnState = 0;
												this.showScreen(16, false);
												break;
											}
											default:
												break;
										}
										break;
									case 1:
										// Answering no returns to the state that opened the
										// confirmation. For a side-quest offer, the event's icon
										// is queued again and the main tab is shown.
										if (this.returnState == 22 && this.currentEvent != null) {
											this.pendingIcon = this.currentEvent.iconId;
											this.showScreen(0, false);
										} else {
											this.state = this.returnState;
											this.showScreen(this.returnState, false);
										}
										break;
									default:
										break;
								}
								break;
							case 9:
							case 11:
								// In state 11, bit 4096 on its own does nothing; another confirm
								// key starts the battle.
								if (this.state == 11 && keys == 4096) {
									return;
								}

								// Starting a battle grants the event's flags and queues its quest
								// log. state is set to 12 directly, and transitioning lets
								// drawFrame fade out and switch screens.
								if (this.currentEvent != null) {
									long flags = GameContext.player.questFlags;
									flags |= this.currentEvent.grantedFlags;
									GameContext.player.questFlags = flags;
									if (this.currentEvent.questKind == 2) {
										this.sideQuestPending = true;
									} else if (this.currentEvent.questKind == 1) {
										this.mainQuestPending = true;
									}
								}

								this.state = 12;
								this.transitioning = true;
								return;
							case 10:
								// State 10 reads the inherited keyState. While bit 4096 is held,
								// it leaves for screen 3, setting state 0 first when an event is
								// current; any other confirm starts the battle.
								if ((this.keyState & 4096) != 0) {
									if (this.currentEvent != null) {
										this.state = 0;
									}

									GameContext.stateController.setScreen(3);
									return;
								}

								if (this.currentEvent != null) {
									long flags = GameContext.player.questFlags;
									flags |= this.currentEvent.grantedFlags;
									GameContext.player.questFlags = flags;
									if (this.currentEvent.questKind == 2) {
										this.sideQuestPending = true;
									} else if (this.currentEvent.questKind == 1) {
										this.mainQuestPending = true;
									}
								}

								this.state = 12;
								this.transitioning = true;
								return;
							case 12: {
								// After a battle, GameContext.rewards decides the next screen: a
								// side-quest step leads to 16, any other step to 20, and no step
								// to tab 0. A pending level-up inserts screen 26 and keeps that
								// choice in returnState.
								int nextState = 0;
								if (GameContext.rewards != null) {
									if (GameContext.rewards.questStep >= 0) {
										if (GameContext.rewards.questKind == 2) {
											nextState = 16;
										} else {
											nextState = 20;
										}
									}

									GameContext.rewards.release();
									GameContext.rewards = null;
								}

								if (GameContext.player.levelUpFlag) {
									GameContext.player.levelUpFlag = false;
									this.showScreen(26, true);
									this.returnState = nextState;
								} else {
									this.showScreen(nextState, true);
								}
								break;
							}
							case 13:
							case 15:
							case 21:
								// While a message dialog has pages left, confirm only advances it
								// and switches the label once the last page is reached.
								if (this.state == 21 && this.dialogBox != null && !this.dialogBox.finished) {
									this.dialogBox.advance();
									if (this.dialogBox.finished) {
										this.softKeyLabels[0] = this.textTable.get(64);
									}
									return;
								}
								if (this.levelledUp) {
									this.levelledUp = false;
									this.returnState = 0;
									this.showScreen(26, true);
								} else {
									this.showScreen(0, false);
								}
								break;
							case 14:
								// Marks that the route was confirmed here; updateGame starts
								// travel to destinationNode once the map has stopped animating.
								this.returnState = -1;
								this.showScreen(14, false);
								this.destinationNode = this.mapView.selectedNode;
								break;
							case 16:
							case 20:
								// Leaving the level-end statistics applies the held gold change
								// and moves to the next level.
								if (this.currentEvent != null && this.currentEvent.type == 10) {
									if (this.currentEvent.goldChange != 0) {
										GameContext.player.stats.gold = GameContext.player.stats.gold + this.currentEvent.goldChange;
									}

									nextLevel();
									return;
								}
								if (this.levelledUp) {
									this.levelledUp = false;
									// A level-up after route travel returns to tab 3 instead of
									// the -1 marker.
									if (this.returnState == -1) {
										this.returnState = 3;
									}
									this.showScreen(26, true);
									break;
								}
								// A return state of 1 leads to tab 3, and one equal to the current
								// state leads to tab 0; any other value is returned to directly.
								// Example: a log opened from tab 3 has returnState 3 and goes back
								// to tab 3.
								if (this.returnState != 1) {
									if (this.returnState != this.state) {
										this.showScreen(this.returnState, false);
										break;
									}
									this.showScreen(0, false);
								} else {
									this.showScreen(3, false);
								}
								break;
							case 22:
								if (this.dialogBox != null && !this.dialogBox.finished) {
									this.dialogBox.advance();
									if (this.dialogBox.finished) {
										this.softKeyLabels[0] = this.textTable.get(66);
										this.softKeyLabels[2] = this.textTable.get(67);
									}
									return;
								} else if (keys == 131072) {
									this.returnState = 0;
									if (GameContext.player.sideQuest != -1) {
										this.returnState = this.state;
										this.showScreen(8, true);
									} else {
										GameContext.player.sideQuest = this.currentEvent.questId;
										if (this.currentEvent.questStep >= 0) {
											GameContext.player.sideQuestStep = this.currentEvent.questStep;
										}
										long flags = GameContext.player.questFlags;
										flags = flags | this.currentEvent.grantedFlags;
										GameContext.player.questFlags = flags;
										if ((GameContext.player.hintFlags & 4096) == 0) {
											this.addHintFlag(4096);
										}
										this.showScreen(16, false);
									}
								}
								break;
							case 23:
								this.showScreen(3, false);
								break;
							case 24:
								// On the overview, only the exact 131072 key set opens the load
								// list.
								if (keys == 131072) {
									this.showScreen(6, true);
								}
								break;
							case 25:
								this.showScreen(this.returnState, false);
								break;
							case 26:
								// Confirming the level-up screen saves to slot 4, and saveGame
								// then shows screen 25, whose confirm returns to returnState.
								this.saveGame(4);
								break;
							default:
								break;
						}
					}

					if ((keys & 262144) != 0 && this.inputCooldown < 0) {
						this.inputCooldown = 200;
						switch (this.state) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
								// Back from a menu tab opens route selection and remembers the
								// tab, so cancelling the route returns there.
								if (this.showAvailableItems()) {
									return;
								}
								this.mapView.showRoutes(GameContext.player.previousNode);
								this.returnState = this.state;
								this.showScreen(14, false);
								return;
							case 5:
							case 6:
							case 7:
								// Back from settings, load or save returns to the system tab 4, or
								// to the overview 24 in trial mode.
								if (!GameContext.player.trialMode) {
									this.showScreen(4, false);
									return;
								}
								this.showScreen(24, false);
								return;
							case 8:
								// Cancelling a side-quest replacement queues the offer's icon
								// again. Cancelling a level end discards the event and returns to
								// tab 0.
								if (this.returnState == 22 && this.currentEvent != null) {
									this.pendingIcon = this.currentEvent.iconId;
								} else if (this.currentEvent != null && this.currentEvent.type == 10) {
									this.currentEvent.release();
									this.currentEvent = null;
									this.returnState = 0;
								}
								this.state = this.returnState;
								this.showScreen(this.state, false);
								return;
							case 10:
							case 11:
								// Declining an encounter adds its decline flags, drops the stored
								// battle reward copy and flees to the previous node.
								if (this.currentEvent != null) {
									long flags = GameContext.player.questFlags;
									flags |= this.currentEvent.declineFlags;
									GameContext.player.questFlags = flags;
								}
								if (GameContext.rewards != null) {
									GameContext.rewards.release();
									GameContext.rewards = null;
								}
								this.flee();
								return;
							case 14:
								// Cancelling route selection restores the map to the player's node
								// and returns to the remembered state, or to tab 0 when the marker
								// is -1.
								this.mapView.restorePosition(GameContext.player.currentNode, true);
								if (this.returnState != -1) {
									this.showScreen(this.returnState, true);
								} else {
									this.showScreen(0, true);
								}
								return;
							case 18:
								this.showScreen(1, false);
								return;
							case 22:
								// An offer can be declined only after its dialog has finished;
								// declining adds its decline flags.
								if (this.dialogBox.finished) {
									long flags = GameContext.player.questFlags;
									flags |= this.currentEvent.declineFlags;
									GameContext.player.questFlags = flags;
									this.showScreen(0, false);
								}
								break;
							case 24:
								// Back from the overview asks whether to quit, with 24 kept as the
								// return state.
								this.returnState = this.state;
								this.showScreen(8, true);
								return;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the held-direction flags for released keys, using the same direction bits as
	 * handleKeys.
	 */
	public final void onKeyReleased(int keys) {
		if ((keys & 32768) != 0) {
			this.buttonHeld[0] = false;
		}

		if ((keys & 65536) != 0) {
			this.buttonHeld[1] = false;
		}

		if ((keys & 8192) != 0) {
			this.buttonHeld[2] = false;
		}

		if ((keys & 16384) != 0) {
			this.buttonHeld[3] = false;
		}

	}

	public final void onSystemEvent(long flags) {
		// On system event 2, tune 17 starts again when the volume index is not 4 and nothing is
		// playing.
		if (flags == 2L && GameContext.volumeIndex != 4 && GameContext.sound != null && !GameContext.sound.isPlaying()) {
			GameContext.sound.play(17);
		}

	}

	public final void updateGame() {
		// During the level intro, only the timer and the fade advance, and input handling and
		// travel wait.
		if (GameContext.showLevelIntro) {
			this.fadeTimer = (int) (this.fadeTimer + super.frameDelta);
			if (this.fadeTimer >= this.fadeDuration) {
				// The alpha grows by half of frameDelta, at least 1, per frame. With frameDelta 40
				// it rises by 20 per frame and is capped at 255 on the 13th frame.
				this.fadeLevel = (int) (this.fadeLevel + Math.max(super.frameDelta / 2L, 1L));
				if (this.fadeLevel > 255) {
					this.fadeLevel = 255;
				}

				for (int idx = 0; idx < overlayPixels.length; ++idx) {
					overlayPixels[idx] = this.fadeLevel << 24;
				}

				// At full black the intro ends, the quest screen 20 is selected without a queued
				// main log, and setScreen(4) continues.
				if (this.fadeLevel == 255) {
					this.fadeTimer = 0;
					GameContext.showLevelIntro = false;
					this.state = 20;
					this.mainQuestPending = false;
					GameContext.stateController.setScreen(4);
				}
			}
		} else {
			// Held directions scroll by frameDelta >> 3 pixels per frame, so a frameDelta of 40
			// scrolls 5 pixels.
			this.inputCooldown = (int) (this.inputCooldown - super.frameDelta);
			if (this.buttonHeld[0]) {
				this.mapView.scrollUp((int) (super.frameDelta >> 3));
			}

			if (this.buttonHeld[1]) {
				this.mapView.scrollDown((int) (super.frameDelta >> 3));
			}

			if (this.buttonHeld[2]) {
				this.mapView.scrollLeft((int) (super.frameDelta >> 3));
			}

			if (this.buttonHeld[3]) {
				this.mapView.scrollRight((int) (super.frameDelta >> 3));
			}

			this.mapView.update((int) super.frameDelta);
			// A confirmed route starts travel once the map animation stops. Arrival at the end of
			// travel runs rollEncounter, and fleeing is cleared only afterwards, so only the
			// flight's own arrival skips the random roll.
			if (this.state == 14 && this.destinationNode != -1 && !this.mapView.animating) {
				this.mapView.travelTo(this.destinationNode);
				this.showScreen(17, false);
				this.destinationNode = -1;
			} else if (this.state == 17 && !this.mapView.travelling) {
				this.rollEncounter();
				this.fleeing = false;
			}

		}
	}

	private static void drawFadeOverlay() {
		// Covers the screen with 32 pixel tiles, using one column and one row more than the
		// integer quotient, and clips the last tile. Example: a width of 176 gives 6 columns, the
		// last at x 160 and 16 pixels wide.
		for (int x = 0; x < (GameContext.screenWidth / 32) + 1; ++x) {
			for (int y = 0; y < (GameContext.screenHeight / 32) + 1; ++y) {
				GameContext.graphics.drawRGB(overlayPixels, 0, 32, x * 32, y * 32, Math.min(32, GameContext.screenWidth - x * 32), Math.min(32, GameContext.screenHeight - y * 32), true);
			}
		}

	}

	/**
	 * Clears to black, then draws one of three things: the level intro, the battle fade, or the
	 * map with the HUD and the panels of the current state.
	 */
	public final void drawFrame() {
		GameContext.graphics.setColor(0);
		GameContext.graphics.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		if (!GameContext.showLevelIntro) {
			if (this.mapView == null) {
				return;
			}

			this.mapView.paint(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight, this.state == 14, (int) super.frameDelta);
			HudRenderer.drawBorder(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
			// Trial mode draws a background and the overview map in place of the status bar.
			if (!GameContext.player.trialMode) {
				HudRenderer.drawStatusBar(this.levelledUp);
			} else {
				HudRenderer.drawBackground(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
				if (this.overviewMap != null) {
					GameContext.graphics.drawImage(this.overviewMap, GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				HudRenderer.drawBorder(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
			}

			if (this.transitioning) {
				// The battle fade rises at the same rate as the intro fade. At full black it stops
				// the music, releases the HUD images and switches to screen 2.
				this.fadeLevel = (int) (this.fadeLevel + Math.max(super.frameDelta / 2L, 1L));
				if (this.fadeLevel > 255) {
					this.fadeLevel = 255;
				}

				for (int idx = 0; idx < overlayPixels.length; ++idx) {
					overlayPixels[idx] = this.fadeLevel << 24;
				}

				drawFadeOverlay();
				if (this.fadeLevel >= 255) {
					if (GameContext.sound != null) {
						GameContext.sound.stop();
					}

					HudRenderer.releaseImages();

					GameContext.stateController.setScreen(2);
				}
			} else {
				switch (this.state) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 19: {
						int iconWidth = this.menuIcons[0].getWidth();

						for (int idx = 0; idx < this.menuIcons.length; ++idx) {
							GameContext.graphics.drawImage(this.menuIcons[idx], HudRenderer.panelLeftX + idx * (iconWidth + HudRenderer.gap), HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing, 0);
						}

						// The highlight is drawn over the tab whose index equals the state number.
						GameContext.graphics.drawImage(this.highlightImage, HudRenderer.panelLeftX + this.state * (iconWidth + HudRenderer.gap), HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing, 0);
						// The list band is recomputed every frame below the title panel. The
						// selected entry uses font 0, the others font 1, and each entry is centred
						// horizontally.
						this.listTop = HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing + this.menuIcons[0].getHeight() + HudRenderer.rowSpacing + TextUtil.lineHeight() + 2 * HudRenderer.rowHeight + HudRenderer.rowSpacing + HudRenderer.rowSpacing + HudRenderer.rowSpacing;
						this.listBottom = HudRenderer.topOffset + HudRenderer.panelHeight + HudRenderer.rowSpacing + this.menuIcons[0].getHeight() + HudRenderer.rowSpacing + TextUtil.lineHeight() + 2 * HudRenderer.rowHeight + HudRenderer.rowSpacing + HudRenderer.rowSpacing + 2 * HudRenderer.rowHeight + this.menuItems.length * (TextUtil.lineHeight() + 1) + 2;
						HudRenderer.drawPanelSelected(this.listTop, HudRenderer.panelLeftX, this.listBottom, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);

						for (int idx = 0; idx < this.menuItems.length; ++idx) {
							if (this.menuItems[idx] != null) {
								if (idx == this.menuIndices[this.state]) {
									TextUtil.setFont(0);
								} else {
									TextUtil.setFont(1);
								}

								TextUtil.drawString(this.menuItems[idx], GameContext.screenWidth / 2 - TextUtil.stringWidth(this.menuItems[idx]) / 2, this.listTop + HudRenderer.rowHeight + idx * (TextUtil.lineHeight() + 1));
							}
						}

						HudRenderer.drawScrollArrows(this.cursorX, this.cursorY, (this.keyState & 8192) != 0, (this.keyState & 16384) != 0);
						break;
					}
					default:
						break;
				}

				HudRenderer.drawPanelSelected(this.panelTop, HudRenderer.panelLeftX, this.panelBottom, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
				TextUtil.drawString(this.title.toUpperCase(), GameContext.screenWidth / 2, this.panelTop + HudRenderer.rowHeight, 8);
				switch (this.state) {
					case 5:
					case 6:
					case 7:
					case 8:
						if (this.state != 14 && this.state != 3) {
							this.listBottom = this.listTop + 2 * HudRenderer.rowHeight + this.menuItems.length * (TextUtil.lineHeight() + 1) + 2;
							HudRenderer.drawPanelSelected(this.listTop, HudRenderer.panelLeftX, this.listBottom, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);

							for (int idx = 0; idx < this.menuItems.length; ++idx) {
								if (this.menuItems[idx] != null) {
									if (idx == this.menuIndices[this.state]) {
										TextUtil.setFont(0);
									} else {
										TextUtil.setFont(1);
									}

									TextUtil.drawString(this.menuItems[idx], GameContext.screenWidth / 2 - TextUtil.stringWidth(this.menuItems[idx]) / 2, this.listTop + HudRenderer.rowHeight + idx * (TextUtil.lineHeight() + 1));
								}
							}
						}

						if (this.state == 8 && this.textPanel != null) {
							TextUtil.setFont(1);
							this.textPanel.paint(GameContext.graphics, (int) super.frameDelta);
						}
						break;
					case 9:
					case 10:
					case 11:
					case 12:
						// The encounter panel shows the portrait with the opponent's name and
						// level beside it. The battle result in state 12 adds the log below.
						HudRenderer.drawPanelSelected(this.listTop, HudRenderer.panelLeftX, this.listTop + HudRenderer.rowHeight * 2 + this.characterIcon.getHeight(), GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
						GameContext.graphics.drawImage(this.characterIcon, HudRenderer.panelLeftX + HudRenderer.rowHeight * 2, this.listTop + HudRenderer.rowHeight, 0);
						TextUtil.drawString(GameContext.enemyName.toUpperCase(), GameContext.screenWidth / 2 + this.characterIcon.getWidth() / 2, this.listTop + TextUtil.lineHeight(), 8);
						TextUtil.drawString(new StringBuffer().append("Lvl ").append(this.charLevel).toString(), GameContext.screenWidth / 2 + this.characterIcon.getWidth() / 2, this.listTop + 2 * TextUtil.lineHeight(), 8);
						if (this.state == 12) {
							this.textPanel.paint(GameContext.graphics, (int) super.frameDelta);
						}
						break;
					case 13:
					case 16:
					case 20:
					case 23:
					case 26:
						this.textPanel.paint(GameContext.graphics, (int) super.frameDelta);
						break;
					case 14:
						if (this.mapView.currentNode.routes.size() > 1) {
							HudRenderer.drawScrollArrows(this.cursorX, this.cursorY, (this.keyState & 8192) != 0, (this.keyState & 16384) != 0);
						}
						break;
					case 15: {
						HudRenderer.drawPanelSelected(this.panelTop, HudRenderer.panelLeftX, this.panelBottom, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
						TextUtil.drawString(this.title, GameContext.screenWidth / 2, this.panelTop + HudRenderer.rowHeight, 8);
						// The message panel for state 15 ends at a fixed y of 100, and the wrapped
						// lines start 4 pixels inside it.
						HudRenderer.drawPanelSelected(this.listTop, HudRenderer.panelLeftX, 100, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
						String[] wrapped = TextUtil.wrapText(this.messageText, GameContext.screenWidth - 2 * (HudRenderer.panelLeftX + 4));
						for (int idx = 0; idx < wrapped.length; ++idx) {
							TextUtil.drawString(wrapped[idx], HudRenderer.panelLeftX + 4, this.listTop + 4 + idx * TextUtil.lineHeight());
						}
						break;
					}
					case 18:
						HudRenderer.drawScrollArrows(this.cursorX, this.cursorY, (this.keyState & 8192) != 0, (this.keyState & 16384) != 0);
						HudRenderer.drawVerticalScroll(this.listTop, this.listBottom, (this.keyState & 32768) != 0, (this.keyState & 65536) != 0);
						break;
					case 21:
					case 22:
						HudRenderer.drawPanelSelected(this.panelTop, HudRenderer.panelLeftX, this.panelBottom, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
						TextUtil.drawString(this.title, GameContext.screenWidth / 2, this.panelTop + HudRenderer.rowHeight, 8);
						if (this.dialogBox != null) {
							this.dialogBox.paint(GameContext.graphics, (int) super.frameDelta);
						}
						break;
					case 24:
						HudRenderer.drawPanelSelected(this.panelTop, HudRenderer.panelLeftX, this.panelBottom, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
						TextUtil.drawString(this.title, GameContext.screenWidth / 2, this.panelTop + HudRenderer.rowHeight, 8);
						break;
					default:
						break;
				}

				// While the popup or a hint is open, its panel covers the screen, and a single
				// soft key shows text 69 for the popup or text 64 for a hint.
				if (!this.popupActive && !this.tipActive) {
					HudRenderer.drawButtons(this.softKeyLabels, (this.keyState & 131072) != 0, (this.keyState & 4096) != 0, (this.keyState & 262144) != 0);
				} else {
					HudRenderer.fillBackdrop();
					if (this.helpPanel != null) {
						this.helpPanel.paint(GameContext.graphics, (int) super.frameDelta);
					}

					String[] labels = new String[]{this.textTable.get(69), "", ""};
					if (this.tipActive) {
						labels[0] = this.textTable.get(64);
					}

					HudRenderer.drawButtons(labels, (this.keyState & 131072) != 0, (this.keyState & 4096) != 0, (this.keyState & 262144) != 0);
				}

			}
		} else {
			// The intro fills the screen with a constant colour, centres the overview image, and
			// places the cross at the level's offset from mapCoordinates. The title and subtitle
			// are centred by subtracting half their width, and the overlay is drawn once fadeLevel
			// is above 1.
			GameContext.graphics.setColor(917504);
			GameContext.graphics.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			int left = (GameContext.screenWidth - this.overviewImage.getWidth()) >> 1;
			int top = (GameContext.screenHeight - this.overviewImage.getHeight()) >> 1;
			GameContext.graphics.drawImage(this.overviewImage, left, top, 0);
			GameContext.graphics.drawImage(this.crossImage, left + mapCoordinates[GameContext.player.level - 1][0], top + mapCoordinates[GameContext.player.level - 1][1], 0);
			HudRenderer.drawBorder(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
			HudRenderer.drawPanelSelected(HudRenderer.topOffset + HudRenderer.panelHeight, HudRenderer.panelLeftX, HudRenderer.topOffset + HudRenderer.panelHeight + 35, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);
			TextUtil.drawString(this.buildLevelTitle(), GameContext.screenWidth / 2 - TextUtil.stringWidth(this.buildLevelTitle()) / 2, HudRenderer.topOffset + HudRenderer.panelHeight + 5, 0);
			TextUtil.drawString(this.buildLevelSubtitle(), GameContext.screenWidth / 2 - TextUtil.stringWidth(this.buildLevelSubtitle()) / 2, HudRenderer.topOffset + HudRenderer.panelHeight + 17, 0);
			if (this.fadeLevel > 1) {
				drawFadeOverlay();
			}
		}

	}

	public final void onStop() {
	}
}
