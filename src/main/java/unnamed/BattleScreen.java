/*
 * Runs one turn-based battle between the shared player combatant and a single enemy, from
 * step-by-step loading through to the reward screen. advanceState is called repeatedly and
 * performs one loading step per call as the stage counts down from 10. handleKeys turns key bits
 * into menu actions, category and item choices, and queued actions. updateGame advances the
 * timers, alternates turns between player (1) and enemy (2) through a waiting state (0), and
 * settles the outcome. drawFrame and renderBackground paint the result. Rewards are written into
 * GameContext.player by applyBattleResult, and release undoes the loading and clears both
 * combatants.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Relies on the base class fields lastTickTime, frameDelta and keyState, which the update, input
 * and drawing methods read and write.
 */
public final class BattleScreen extends GameScreen2 {
    /**
     * Static, so one value is shared by every instance. Stage 10 recomputes it as 5500 - luck *
     * 500 with a floor of 500: luck 2 gives 4500 ms, and luck 11 or more gives 500 ms.
     */
    private static int moveDelay = 5000; // default move delay for both sides

    private Combatant playerSide;
    private Combatant enemySide;
    private Backdrop backdrop;

    /**
     * Current action category as read by refreshSelection: 0 skills, 1 charms, 2 potions; any
     * other value falls back to skills.
     */
    private int selection = 0;
    /**
     * Passed to drawSkillSlots. It is set to 1 by the 32768 key bit and to 2 by the 65536 key bit,
     * and onKeyReleased clears it to 0.
     */
    private int arrowDirection = 32768;

    /**
     * Milliseconds during which handleKeys ignores all input. Several keys set it to 200, and
     * updateGame reduces it by frameDelta, plus an extra 50 per frame while paused or in the menu.
     */
    private int cooldown;
    private Item selectedItem;
    /**
     * Loading countdown for advanceState. It starts at 10 and drops by one per call, and release
     * puts it back to 10 so the next battle loads from the beginning.
     */
    private int stage = 10;

    // turn states: 1=player, 2=enemy, 0=waiting for animations
    private int turn;
    /**
     * Side that takes over when the waiting state 0 ends; it is reset to 0 after each switch.
     */
    private int nextTurn;
    /**
     * Minimum wait in state 0 before the turn switches. It is 1000 ms after an action or a player
     * stun, and 0 after an enemy stun or a timeout.
     */
    private int phaseTimer;
    /**
     * Decreases only while turn is 1 or 2. At a turn switch, a positive value means the previous
     * side acted in time, and only then is that side's first queued entry removed.
     */
    private int turnTimer;  // turn timeout after moveDelay ms

    /**
     * Set once the rewards are applied. It blocks item changes and turn logic, and switches
     * drawFrame to the fade.
     */
    private boolean battleOver;
    /**
     * Set when a side is defeated or reaches 0 HP; once it is set, updateGame stops choosing and
     * performing actions.
     */
    private boolean outcomeDecided;
    /**
     * While set, updateGame returns early, so the battle is frozen behind the options menu.
     */
    private boolean menuOpen;

    /**
     * Pixels by which the selected item's name overflows its box; 0 means the name fits and does
     * not scroll.
     */
    private int maxScroll;
    private int scrollOffset;
    private int scrollTimer;
    private boolean scrollReverse;

    /**
     * Set to 750 after an action. Once it goes negative, both sides call applyPending on every
     * frame until the next action resets it.
     */
    private int pendingTimer;
    /**
     * One screen-wide row of ARGB pixels used to draw the fade one line at a time.
     */
    private int[] fadeBuffer;
    private int fadeAlpha;
    private boolean fading;
    private boolean paused;

    /**
     * Highlighted entry of the four-entry options menu, wrapping between 0 and 3.
     */
    private int menuIndex;
    private String[] menuLabels;
    private boolean subMenuOpen;
    private ScrollText subMenu;

    private TextTable textTable;
    /**
     * Copy of lastTickTime taken when the menu opens, written back when the menu is closed with
     * the 262144 key bit.
     */
    private long savedTickTime;


    // CONSTRUCTION & LIFECYCLE
    public BattleScreen() {
        this.stage = 10;
    }

    /**
     * Performs the step for the current stage, decrements it, and returns what remains; stages 5
     * and 4 do nothing. The order matters: 10 binds playerSide and the text table, 8 builds
     * enemySide from the player's values and links both opponents, 7 and 3 use enemySide, and 1
     * needs the text table for its labels.
     */
    public final int advanceState() {
        switch (stage) {
            case 1:
                // Starts one of two tracks, picked by the low bit of the current time, but only if
                // sound exists, volume index 4 (which the code treats as silent) is not set, and
                // nothing is already playing.
                if (GameContext.sound != null && GameContext.volumeIndex != 4 && !GameContext.sound.isPlaying()) {
                    if ((System.currentTimeMillis() & 1L) != 0L)
                        GameContext.sound.play(22);
                    else
                        GameContext.sound.play(18);
                }

                buildMenuLabels();
                break;

            case 2:
                // The player always moves first, with a full move timer.
                this.turn = 1;
                this.selection = 0;
                this.turnTimer = moveDelay;
                this.menuOpen = false;
                this.battleOver = false;
                this.outcomeDecided = false;
                this.refreshSelection();

                GameContext.player.clearQueued();
                // Selection is recomputed after the player's queue is cleared, so the selected
                // item and scroll bounds reflect the emptied queue.
                this.refreshSelection();
                break;

            case 3:
                try {
                    Image playerIcon;
                    // A transformed player gets a different portrait.
                    if (!this.playerSide.transformed)
                        playerIcon = ImageLoader.load("/data/interface/R176x220/icon_ch_02.png");
                    else
                        playerIcon = ImageLoader.load("/data/interface/R176x220/icon_ch_08.png");

                    Image enemyIcon;
                    // Areas 15 to 20 reuse the player's normal portrait for the enemy. Any other
                    // area builds the name from the enemy index padded to two digits, so index 7
                    // loads icon_ch_07.png and index 12 loads icon_ch_12.png.
                    switch (GameContext.areaId) {
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            enemyIcon = ImageLoader.load("/data/interface/R176x220/icon_ch_02.png");
                            break;
                        default:
                            String prefix = "/data/interface/R176x220/icon_ch_";
                            String path;

                            if (this.enemySide.index < 10)
                                path = prefix + "0" + this.enemySide.index;
                            else
                                path = prefix + this.enemySide.index;

                            enemyIcon = ImageLoader.load(path + ".png");
                    }

                    // Both sprites are assigned only after both images have loaded, so if the
                    // enemy image fails, the player icon is not set either.
                    Sprite playerIconSprite = new Sprite(playerIcon);
                    Sprite enemyIconSprite = new Sprite(enemyIcon);

                    this.playerSide.sprite = playerIconSprite;
                    this.enemySide.sprite = enemyIconSprite;
                } catch (Exception ex) {
                    // icons are left unset if loading fails
                }
                break;

            case 6:
                this.backdrop = new Backdrop(GameContext.backdropId);
                break;

            case 7:
                this.enemySide.refreshState();
                this.enemySide.showNumber(1);
                break;

            case 9:
                this.playerSide.refreshState();
                this.playerSide.showNumber(0);
                this.playerSide.opponent = this.enemySide;
                this.playerSide.reset();
                break;

            // Case 8 runs after case 9, so the opponent links are set here in both directions once
            // enemySide exists.
            case 8:
                // Battle id -1 creates a mirror enemy. It copies the player's current HP, MP,
                // stamina and six attributes, plus the active charms and skills, enabled potions,
                // weapons and armor.
                if (GameContext.battleId == -1) {
                    this.enemySide = new Combatant(-1, GameContext.areaId, GameContext.levelId, 2);
                    this.enemySide.stats = new AnimationData(
                            GameContext.animSource, 0, 0, 2, 0, 300, 0, 0, 0,
                            this.playerSide.getCurHp(), this.playerSide.getCurMp(),
                            this.playerSide.getStamina(), 0, 0,
                            this.playerSide.stats.attack, this.playerSide.stats.defense,
                            this.playerSide.stats.speed, this.playerSide.stats.magic,
                            this.playerSide.stats.luck, this.playerSide.stats.spirit
                    );
                    this.enemySide.setCharms(this.playerSide.getActiveCharms());
                    this.enemySide.setSkills(this.playerSide.getActiveSkills());
                    this.enemySide.setPotions(this.playerSide.getEnabledPotions());
                    this.enemySide.setWeapons(this.playerSide.weapons);
                    this.enemySide.setArmors(this.playerSide.armors);

                    // With more than one enabled potion, two random potion effects are queued on
                    // the mirror; both draws may pick the same potion.
                    if (this.enemySide.getEnabledPotions() != null && this.enemySide.getEnabledPotions().length > 1) {
                        int potIdx = GameContext.random.nextInt(this.enemySide.getEnabledPotions().length);
                        this.enemySide.queueEffect(this.enemySide.getEnabledPotions()[potIdx].effectType,
                                this.enemySide.getEnabledPotions()[potIdx].effectValue);

                        if (this.enemySide.getEnabledPotions() != null) {
                            potIdx = GameContext.random.nextInt(this.enemySide.getEnabledPotions().length);
                            this.enemySide.queueEffect(this.enemySide.getEnabledPotions()[potIdx].effectType,
                                    this.enemySide.getEnabledPotions()[potIdx].effectValue);
                        }
                    }

                    // Sets the experience later granted by applyBattleResult: a level 7 player
                    // gets 700.
                    this.enemySide.rank = this.playerSide.getCharacterLevel() * 100;

                } else if (GameContext.battleId == 666666) {
                    this.enemySide = new Combatant(-1, GameContext.areaId, GameContext.levelId, 2);
                    this.enemySide.stats = new AnimationData(
                            GameContext.animSource, 0, 0, 2, 0, 300, 0, 0, 0,
                            this.playerSide.getCurHp(), this.playerSide.getCurMp(),
                            this.playerSide.getStamina(), 0, 0,
                            this.playerSide.stats.attack, this.playerSide.stats.defense,
                            this.playerSide.stats.speed, this.playerSide.stats.magic,
                            this.playerSide.stats.luck, this.playerSide.stats.spirit
                    );
                    this.enemySide.setCharms(this.playerSide.charms);
                    this.enemySide.setSkills(this.playerSide.skills);
                    this.enemySide.setPotions(this.playerSide.potions);

                } else {
                    // Any other battle id reads a predefined enemy with that id from the character
                    // text file.
                    this.enemySide = DataLoader.loadCombatant(GameContext.battleId, "/data/text/characters.txt");
                }

                this.enemySide.opponent = this.playerSide;
                this.playerSide.opponent = this.enemySide;
                this.playerSide.resetSelection();
                break;

            // First loading step. It resets pause and log state, loads HUD assets, and binds the
            // shared player object, so changes made during the battle apply directly to
            // GameContext.player.
            case 10:
                this.paused = false;
                GameContext.battleLog = "";
                HudRenderer.loadGameAssets();

                // The table is kept between battles and is only recreated after release has
                // cleared it.
                if (this.textTable == null)
                    this.textTable = new TextTable("battle");

                GameContext.activeTextTable = this.textTable;
                this.playerSide = GameContext.player;

                moveDelay = 5500 - GameContext.player.luck * 500;
                if (moveDelay < 500) {
                    moveDelay = 500;
                }

                // Sized to one screen row, matching the width passed to drawRGB in drawFrame.
                this.fadeBuffer = new int[GameContext.screenWidth];
                this.fadeAlpha = 0;
                this.fading = false;
                break;
        }

        this.stage--;
        System.gc();
        return this.stage;
    }

    /**
     * Fills the four options-menu labels from the battle text table, so it needs stage 10 to have
     * run. It is rebuilt after each volume or vibration change so the labels show the new setting.
     */
    private void buildMenuLabels() {
        this.menuLabels = new String[4];

        if (GameContext.vibrationEnabled)
            this.menuLabels[2] = this.textTable.get(5);
        else
            this.menuLabels[2] = this.textTable.get(6);

        this.menuLabels[3] = this.textTable.get(2);
        this.menuLabels[0] = this.textTable.get(0);

        // Shows "label: percent%" with the percentage taken from Difficulty.percentages at the
        // volume index, or a separate text for index 4.
        if (GameContext.volumeIndex != 4)
            this.menuLabels[1] = this.textTable.get(3) + ": " + Difficulty.percentages[GameContext.volumeIndex] + "%";
        else
            this.menuLabels[1] = this.textTable.get(4);
    }


    /**
     * Opens the scrolling text panel for the chosen menu entry. For entry 3 the text depends on
     * campaign mode.
     */
    private void buildSubMenu() {
        this.subMenuOpen = true;

        switch (this.menuIndex) {
            case 3:
                if (GameContext.campaignMode) {
                    this.subMenu = new ScrollText(0, HudRenderer.panelLeftX, 0,
                            GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(8));
                } else {
                    this.subMenu = new ScrollText(0, HudRenderer.panelLeftX, 0,
                            GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(7));
                }
                break;
            default:
                this.subMenu = new ScrollText(0, HudRenderer.panelLeftX, 0,
                        GameContext.screenWidth - HudRenderer.panelLeftX, this.textTable.get(8));
                break;
        }

        // position sub menu above the buttons area
        int subMenuY = Math.max(
                GameContext.screenHeight - HudRenderer.topOffset - HudRenderer.panelHeight
                        - 4 * HudRenderer.rowSpacing - this.subMenu.getTextHeight(),
                HudRenderer.topOffset + HudRenderer.panelHeight + 4 * HudRenderer.rowSpacing
        );

        this.subMenu.setBounds(subMenuY, HudRenderer.panelLeftX,
                GameContext.screenHeight - HudRenderer.topOffset - HudRenderer.panelHeight - 4 * HudRenderer.rowSpacing,
                GameContext.screenWidth - HudRenderer.panelLeftX);
    }

    /**
     * Frees the battle's resources and resets the stage so the next use reloads from step 10. It
     * dereferences playerSide and enemySide without checks, so both must have been loaded.
     */
    public final void release() {
        this.stage = 10;

        if (GameContext.sound != null)
            GameContext.sound.stop();

        if (this.textTable != null)
            this.textTable.release();

        this.textTable = null;
        GameContext.activeTextTable = null;

        if (this.subMenu != null)
            this.subMenu.clear();

        this.subMenu = null;
        this.menuLabels = null;

        System.gc();

        if (this.backdrop != null)
            this.backdrop.release();

        System.gc();
        this.backdrop = null;

        this.playerSide.releaseHud();
        System.gc();

        this.enemySide.releaseAll();
        this.playerSide.clearTarget();
        System.gc();

        HudRenderer.releaseImages();
        System.gc();

        this.selectedItem = null;
        this.fadeBuffer = null;
        System.gc();

        // Only in campaign mode is the shared GameContext.player released and cleared; otherwise
        // the player survives for the screens that follow.
        if (GameContext.campaignMode && GameContext.player != null) {
            this.playerSide.releaseAll();
            GameContext.player.releaseAll();
            GameContext.player = null;
            System.gc();
        }

        this.playerSide = null;
        this.enemySide = null;
        System.gc();
    }

    /**
     * Picks the item shown for the current category and resets the name marquee. With no item the
     * name is empty, so nothing scrolls.
     */
    private void refreshSelection() {
        String skillName = "";

        switch (this.selection) {
            case 0:
                this.selectedItem = this.playerSide.getTargetSkill();
                break;
            case 1:
                this.selectedItem = this.playerSide.getTargetCharm();
                break;
            case 2:
                this.selectedItem = this.playerSide.getTargetPotion();
                break;
            default:
                this.selectedItem = this.playerSide.getTargetSkill();
                break;
        }

        if (this.selectedItem != null)
            skillName = this.selectedItem.name;

        // The visible width is the action-queue image width minus 12. A 120-pixel name in a
        // 100-pixel image overflows by 32, while a short name gives a negative value that is
        // clamped to 0.
        this.maxScroll = TextUtil.stringWidth(skillName) - (HudRenderer.actionQueueImage.getWidth() - 12);
        if (this.maxScroll < 0)
            this.maxScroll = 0;

        this.scrollOffset = 0;
        this.scrollTimer = 0;
        this.scrollReverse = false;
    }

    /**
     * Runs nothing while the cooldown is positive. When the menu is open it handles only menu keys
     * and returns. Otherwise it handles retreat, pause, menu open or close, category and item
     * changes, and action queuing, all in one call.
     */
    public final void handleKeys(int keys) {
        if (this.cooldown > 0)
            return;

        if (this.menuOpen && !this.subMenuOpen) {
            if ((keys & 262144) != 0) {
                this.menuOpen = false;
                super.lastTickTime = this.savedTickTime;
            }

            // Menu entries wrap, so moving down from 3 returns to 0 and moving up from 0 goes to
            // 3.
            if ((keys & 65536) != 0) {
                this.menuIndex++;
                if (this.menuIndex >= 4)
                    this.menuIndex = 0;
            } else if ((keys & 32768) != 0) {
                this.menuIndex--;
                if (this.menuIndex < 0)
                    this.menuIndex = 3;
            }

            if ((keys & 4096) != 0 || (keys & 131072) != 0) {
                switch (this.menuIndex) {
                    case 0:
                        this.menuOpen = false;
                        return;
                    case 1:
                        // Cycles through Difficulty.percentages and wraps to 0 after the last
                        // entry. Music is then started if none is playing, or stopped when the new
                        // index is 4.
                        GameContext.volumeIndex++;
                        if (GameContext.volumeIndex == Difficulty.percentages.length)
                            GameContext.volumeIndex = 0;

                        GameContext.sound.play(GameContext.volumeIndex);

                        if (GameContext.sound != null && GameContext.volumeIndex != 4 && !GameContext.sound.isPlaying()) {
                            if ((System.currentTimeMillis() & 1L) != 0L)
                                GameContext.sound.play(22);
                            else
                                GameContext.sound.play(18);
                        }

                        if (GameContext.volumeIndex == 4 && GameContext.sound != null && GameContext.sound.isPlaying())
                            GameContext.sound.stop();

                        // Labels are rebuilt and settings saved after each change so the menu text
                        // and stored settings match.
                        this.buildMenuLabels();
                        GameContext.saveSettings();
                        break;
                    case 2:
                        GameContext.vibrationEnabled = !GameContext.vibrationEnabled;

                        // A 100 ms vibration confirms that vibration was just turned on.
                        if (GameContext.vibrationEnabled)
                            GameContext.display.vibrate(100);

                        this.buildMenuLabels();
                        GameContext.saveSettings();
                        break;
                    case 3:
                        this.buildSubMenu();
                        break;
                }
            }

            // Returning here keeps menu keys from also steering the battle.
            return;
        }

        // Once the fade starts, battle input is ignored; only the menu branch above still reacts.
        if (this.fading)
            return;

        // Retreat is allowed only when GameContext.allowRetreat is set. Outside campaign mode the
        // result is applied first, and battles 0x13 and 0x26 lead to screen 6 while others lead to
        // screen 4. This does not return, so the other key bits in the same call are still
        // handled.
        if (GameContext.allowRetreat && (keys & 2) != 0) {
            if (!GameContext.campaignMode) {
                this.applyBattleResult();

                if (GameContext.battleId == 0x13 || GameContext.battleId == 0x26)
                    GameContext.stateController.setScreen(6);
                else
                    GameContext.stateController.setScreen(4);
            } else {
                GameContext.stateController.setScreen(0);
            }
        }

        if ((keys & 128) != 0)
            this.paused = !this.paused;

        // With the sub menu open and the menu flag still set, input reaches this point, so the
        // 262144 key bit first closes the sub menu and only a later press opens the menu again.
        if ((keys & 262144) != 0) {
            if (this.subMenuOpen) {
                this.subMenuOpen = false;
                return;
            }

            this.menuOpen = true;
            this.savedTickTime = super.lastTickTime;
            this.cooldown = 200;
            return;
        }

        // In the sub menu, the 131072 key bit leaves to screen 0 for entry 3 and does nothing for
        // other entries.
        if ((keys & 131072) != 0 && this.subMenuOpen) {
            switch (this.menuIndex) {
                case 3:
                    GameContext.stateController.setScreen(0);
                default:
                    return;
            }
        }

        if ((keys & 16384) != 0) {
            this.selection++;

            // Skips categories with nothing in them, while skills (0) are always accepted, so the
            // loop ends. From 0 with no charms in use, 1 is skipped and the choice lands on 2;
            // from 2, the step past 2 wraps to 0.
            while (this.selection > 2
                    || this.selection == 2 && this.playerSide.getActivePotions() == null
                    || this.selection == 1 && this.playerSide.getCharmsInUse() == null) {
                this.selection++;
                if (this.selection > 2)
                    this.selection = 0;
            }

            this.refreshSelection();
        }

        if ((keys & 8192) != 0) {
            this.selection--;

            // The mirror of the loop above: from 0 the choice goes to -1, then wraps to 2 and is
            // checked again, so it stops on the first category that has items.
            while (this.selection < 0
                    || this.selection == 2 && this.playerSide.getActivePotions() == null
                    || this.selection == 1 && this.playerSide.getCharmsInUse() == null) {
                this.selection--;
                if (this.selection < 0)
                    this.selection = 2;
            }

            this.refreshSelection();
        }

        // Steps to the previous item within the current category. This is ignored after the battle
        // ends, and arrowDirection is set for the HUD.
        if ((keys & 32768) != 0 && !this.battleOver) {
            this.arrowDirection = 1;
            this.cooldown = 200;

            switch (this.selection) {
                case 0:
                    this.playerSide.prevSkill();
                    break;
                case 1:
                    this.playerSide.prevCharm();
                    break;
                case 2:
                    this.playerSide.prevPotion();
                    break;
            }

            this.refreshSelection();
        }

        if ((keys & 65536) != 0 && !this.battleOver) {
            this.cooldown = 200;
            this.arrowDirection = 2;

            switch (this.selection) {
                case 0:
                    this.playerSide.nextSkill();
                    break;
                case 1:
                    this.playerSide.nextCharm();
                    break;
                case 2:
                    this.playerSide.nextPotion();
                    break;
            }

            this.refreshSelection();
        }

        // Queues the item of the current category, but only while neither side is defeated.
        if ((keys & 4096) != 0) {
            this.cooldown = 200;

            if (!this.playerSide.defeated && !this.enemySide.defeated) {
                Item chosen = null;

                switch (this.selection) {
                    case 0:
                        chosen = this.playerSide.getTargetSkill();
                        break;
                    case 1:
                        chosen = this.playerSide.getTargetCharm();
                        break;
                    case 2:
                        chosen = this.playerSide.getTargetPotion();
                        // When the potion being used is the last one, the selection moves back to
                        // charms, or to skills if no charms are in use. For example, selection 2
                        // with no charms becomes 0.
                        if (this.playerSide.sumActivePotionQuantities() == 1) {
                            this.selection--;
                            if (this.playerSide.getCharmsInUse() == null)
                                this.selection--;
                        }
                        break;
                }

                this.playerSide.queueAction(chosen);
            }
        }
    }

    /**
     * Either arrow release clears the highlight set by the matching press.
     */
    public final void onKeyReleased(int keys) {
        if ((keys & 32768) != 0)
            this.arrowDirection = 0;

        if ((keys & 65536) != 0)
            this.arrowDirection = 0;
    }

    /**
     * On event 2, the current track resumes if sound is allowed, and the menu opens so the battle
     * stays frozen.
     */
    public final void onSystemEvent(long eventId) {
        if (eventId == 2L) {
            if (GameContext.volumeIndex != 4 && GameContext.sound != null && !GameContext.sound.isPlaying())
                GameContext.sound.play(GameContext.sound.currentSound);

            this.menuOpen = true;
        }
    }

    /**
     * Grants rewards into GameContext.player, but only if the player side was not defeated. It
     * writes the battle log shown later, using text-table entries for the headings.
     */
    private void applyBattleResult() {
        if (!this.playerSide.defeated) {
            if (GameContext.player.actionQueue != null) {
                // Queued entries of type 2 that were never performed are given back through
                // addPotion.
                for (int qi = 0; qi < GameContext.player.actionQueue.size(); qi++) {
                    if (GameContext.player.actionQueue.elementAt(qi) != null) {
                        if (((Item) GameContext.player.actionQueue.elementAt(qi)).type == 2)
                            GameContext.player.addPotion((Ability2) GameContext.player.actionQueue.elementAt(qi));
                    } else {
                        GameContext.stateController.statusLog = "Kai mitteilen: Bug 1";
                        System.out.println("------------------------------ELSE-TEIL, das war wohl der alte BUG!!!, gefixt HURRA");
                    }
                }
            } else {
                GameContext.stateController.statusLog = "Kai mitteilen: Bug 2";
                System.out.println("------------------------------ELSE-TEIL 2, das war wohl der alte BUG!!!, gefixt HURRA");
            }

            GameContext.player.stats.battleCount++;

            // Read before experience is added, so a level increase can be detected at the end.
            int startLevel = GameContext.player.stats.startLevel;
            GameContext.battleLog = "";

            // rollDrops gives gold in [0], the drop kind in [1] (0 armor, 1 weapon, 2 consumable)
            // and the drop id in [2], with -1 meaning no drop.
            int[] gains = this.enemySide.rollDrops();
            int bonusGold = 0;

            if (GameContext.rewards != null && GameContext.rewards.bonusGold > 0)
                bonusGold = GameContext.rewards.bonusGold;

            boolean hasSpecialLoot = GameContext.rewards != null
                    && (GameContext.rewards.amuletIds.size() > 0
                    || GameContext.rewards.potionIds.size() > 0
                    || GameContext.rewards.charmIds.size() > 0
                    || GameContext.rewards.weaponIds.size() > 0
                    || GameContext.rewards.armorIds.size() > 0);

            // A transformed player or an empty haul gets only the text-25 line. Otherwise the
            // gains are listed under the text-23 heading.
            if (!GameContext.player.transformed && (gains[0] > 0 || gains[2] != -1 || bonusGold > 0 || hasSpecialLoot)) {
                GameContext.battleLog += this.textTable.get(23) + "\n";

                if (gains[0] > 0 || bonusGold > 0) {
                    // Drop gold and bonus gold are combined: 30 plus 20 logs " 50 " followed by
                    // the currency text and adds 50 gold.
                    GameContext.battleLog += " " + (gains[0] + bonusGold) + " " + this.textTable.get(24) + "\n";
                    GameContext.player.stats.gold += gains[0] + bonusGold;
                }

                if (gains[2] != -1) {
                    switch (gains[1]) {
                        case 0:
                            // Each drop is created twice, once for its name in the log and once
                            // for the object that is equipped or added.
                            GameContext.battleLog += " - " + Factory.createArmor(gains[2]).name + "\n";
                            GameContext.player.equipArmor(Factory.createArmor(gains[2]));
                            break;
                        case 1:
                            GameContext.battleLog += " - " + Factory.createWeapon(gains[2]).name + "\n";
                            GameContext.player.equipWeapon(Factory.createWeapon(gains[2]));
                            break;
                        case 2:
                            GameContext.battleLog += " - " + Factory.createConsumable(gains[2], false).name + "\n";
                            GameContext.player.addPotion(Factory.createConsumable(gains[2], false));
                    }
                }

                // Fixed battle rewards from GameContext.rewards. Charms go through
                // createConsumable with true and are stored through addPotion like potions, while
                // amulets are added by id.
                if (hasSpecialLoot) {
                    for (int di = 0; di < GameContext.rewards.weaponIds.size(); di++) {
                        GameContext.player.equipWeapon(Factory.createWeapon(((Byte) GameContext.rewards.weaponIds.elementAt(di)).byteValue()));
                        GameContext.battleLog += " - " + Factory.createWeapon(((Byte) GameContext.rewards.weaponIds.elementAt(di)).byteValue()).name + "\n";
                    }

                    for (int di = 0; di < GameContext.rewards.armorIds.size(); di++) {
                        GameContext.player.equipArmor(Factory.createArmor(((Byte) GameContext.rewards.armorIds.elementAt(di)).byteValue()));
                        GameContext.battleLog += " - " + Factory.createArmor(((Byte) GameContext.rewards.armorIds.elementAt(di)).byteValue()).name + "\n";
                    }

                    for (int di = 0; di < GameContext.rewards.potionIds.size(); di++) {
                        GameContext.player.addPotion(Factory.createConsumable(((Byte) GameContext.rewards.potionIds.elementAt(di)).byteValue(), false));
                        GameContext.battleLog += " - " + Factory.createConsumable(((Byte) GameContext.rewards.potionIds.elementAt(di)).byteValue(), false).name + "\n";
                    }

                    for (int di = 0; di < GameContext.rewards.charmIds.size(); di++) {
                        GameContext.player.addPotion(Factory.createConsumable(((Byte) GameContext.rewards.charmIds.elementAt(di)).byteValue(), true));
                        GameContext.battleLog += " - " + Factory.createConsumable(((Byte) GameContext.rewards.charmIds.elementAt(di)).byteValue(), true).name + "\n";
                    }

                    for (int di = 0; di < GameContext.rewards.amuletIds.size(); di++) {
                        GameContext.player.addRelicById(((Byte) GameContext.rewards.amuletIds.elementAt(di)).byteValue());
                        GameContext.battleLog += " - " + Factory.createAmulet(((Byte) GameContext.rewards.amuletIds.elementAt(di)).byteValue()).name + "\n";
                    }
                }
            } else {
                GameContext.battleLog += this.textTable.get(25) + "\n";
            }

            // The enemy's rank is logged and granted as experience. If the level rose from
            // startLevel, levelUpFlag is set.
            if (!GameContext.player.transformed) {
                GameContext.battleLog += this.textTable.get(26) + ": " + this.enemySide.rank + "\n";
                GameContext.player.stats.addExperience(this.enemySide.rank);

                if (GameContext.player.getCharacterLevel() - startLevel > 0)
                    GameContext.player.levelUpFlag = true;
            }
        }
    }

    /**
     * Per-frame battle logic, driven by frameDelta in milliseconds. It handles timers, the name
     * marquee, outcome detection and reward handoff, then AI choice, action execution and turn
     * switching while the battle is undecided.
     */
    public final void updateGame() {
        this.cooldown = (int) (this.cooldown - super.frameDelta);

        // Zeroing frameDelta also zeroes the time seen by drawFrame and renderBackground for this
        // frame.
        if (this.paused || this.menuOpen) {
            this.cooldown -= 50;
            super.frameDelta = 0L;
            return;
        }

        if (this.turn != 0)
            this.turnTimer = (int) (this.turnTimer - super.frameDelta);

        this.scrollTimer = (int) (this.scrollTimer + super.frameDelta);
        this.phaseTimer = (int) (this.phaseTimer - super.frameDelta);

        // The name moves one pixel every 100 ms or more, bouncing at the ends. With maxScroll 32
        // it climbs to 33, turns, and goes down to -1 before moving forward again.
        if (this.scrollTimer > 100 && this.maxScroll > 0) {
            this.scrollTimer = 0;

            if (this.scrollReverse)
                this.scrollOffset--;
            else
                this.scrollOffset++;

            if (this.scrollOffset > this.maxScroll)
                this.scrollReverse = true;

            if (this.scrollOffset < 0)
                this.scrollReverse = false;
        }

        // The outcome is fixed only after the winner's attack animation has finished; the winner
        // then switches to its idle animation.
        if (!this.outcomeDecided && this.playerSide.defeated && !this.enemySide.isAnimating()) {
            this.outcomeDecided = true;
            this.enemySide.startIdleAnim();
        } else if (!this.outcomeDecided && this.enemySide.defeated && !this.playerSide.isAnimating()) {
            this.outcomeDecided = true;
            this.playerSide.startIdleAnim();

            // Outside campaign mode, battles 0x13 and 0x26 skip the fade and go straight to screen
            // 6 with rewards applied.
            if (!GameContext.campaignMode && (GameContext.battleId == 0x13 || GameContext.battleId == 0x26)) {
                this.applyBattleResult();
                GameContext.stateController.setScreen(6);
                return;
            }
        }

        // Runs once, after both sides stop animating. Campaign mode leaves for screen 0 without
        // rewards; otherwise rewards are applied, a defeated player may be restored to full stats,
        // and the fade begins.
        if (this.outcomeDecided && !this.playerSide.isAnimating() && !this.enemySide.isAnimating() && !this.battleOver) {
            GameContext.player.stats.commitExperience(GameContext.player.stats.getExperience());
            this.playerSide.applyTimedEffects();
            this.enemySide.applyTimedEffects();

            if (GameContext.campaignMode) {
                GameContext.stateController.setScreen(0);
                return;
            }

            this.battleOver = true;
            this.applyBattleResult();

            if (GameContext.applyStats && GameContext.player.defeated) {
                GameContext.player.defeated = false;
                GameContext.player.applyMaxStats();
            }

            this.fading = true;
        }

        // Effects keep ticking after the outcome, so the final animations can finish.
        this.playerSide.tickEffects((int) super.frameDelta);
        this.enemySide.tickEffects((int) super.frameDelta);

        if (!this.outcomeDecided && !this.battleOver) {
            // The enemy chooses an action only on its turn and only when its queue is empty.
            if (this.turn == 2
                    && this.enemySide.actionQueue.size() == 0
                    && !this.enemySide.defeated) {
                this.enemySide.queueAction(RewardFactory.chooseAction(this.enemySide, 5));
            }

            this.pendingTimer = (int) (this.pendingTimer - super.frameDelta);
            if (this.pendingTimer < 0) {
                this.playerSide.applyPending();
                this.enemySide.applyPending();
            }

            switch (this.turn) {
                case 1:
                    // A stunned player passes the turn with a 1000 ms wait instead of acting.
                    if (this.playerSide.stunned > 0) {
                        this.nextTurn = 2;
                        this.turn = 0;
                        this.phaseTimer = 1000;
                        this.turnTimer = moveDelay;
                    } else if (this.playerSide.actionQueue.size() != 0) {
                        // The kind and effect are read from the front of the queue before
                        // performAction runs. A result of 7 shows the display on the opponent, 1
                        // or 8 show nothing, and any other result shows it on the actor.
                        int qKind = ((Item) this.playerSide.actionQueue.firstElement()).type;
                        int qEffect = ((Item) this.playerSide.actionQueue.firstElement()).effectType;
                        int result = this.playerSide.performAction(false, -1);

                        this.pendingTimer = 750;
                        this.nextTurn = 2;
                        this.turn = 0;
                        this.phaseTimer = 1000;
                        this.turnTimer = moveDelay;

                        if (result == 7)
                            this.enemySide.getDisplayCode(qKind, qEffect);
                        else if (result != 1 && result != 8)
                            this.playerSide.getDisplayCode(qKind, qEffect);
                    }
                    break;

                case 2:
                    // A stunned enemy passes with no wait, so the player gets the turn as soon as
                    // animations end.
                    if (this.enemySide.stunned > 0) {
                        this.nextTurn = 1;
                        this.turn = 0;
                        this.phaseTimer = 0;
                        this.turnTimer = moveDelay;
                    } else if (this.enemySide.actionQueue.size() != 0) {
                        int qKind = ((Item) this.enemySide.actionQueue.firstElement()).type;
                        int qEffect = ((Item) this.enemySide.actionQueue.firstElement()).effectType;
                        int result = this.enemySide.performAction(false, -1);

                        this.pendingTimer = 750;
                        this.turn = 0;
                        this.phaseTimer = 1000;
                        this.nextTurn = 1;
                        this.turnTimer = moveDelay;

                        if (result == 7)
                            this.playerSide.getDisplayCode(qKind, qEffect);
                        else if (result != 1 && result != 8)
                            this.enemySide.getDisplayCode(qKind, qEffect);
                    }
                    break;
            }

            // Switches sides only after the wait has run out and both sides are still. Zero HP on
            // either side ends the battle here instead of switching.
            if (this.turn == 0 && this.phaseTimer < 0 && !this.playerSide.isAnimating() && !this.enemySide.isAnimating()) {
                if (this.playerSide.getCurHp() <= 0) {
                    this.outcomeDecided = true;
                    return;
                }

                if (this.enemySide.getCurHp() <= 0) {
                    this.outcomeDecided = true;
                    return;
                }

                this.turn = this.nextTurn;
                this.pendingTimer = -1;

                // Start of the player's turn: the enemy's timed effects tick, the player's
                // regeneration and poison apply, and the player refills stamina, MP and HP. The
                // enemy's performed entry is dropped unless its turn timed out.
                if (this.turn == 1) {
                    this.enemySide.tickTimedEffects();
                    this.playerSide.applyRegenerationAndPoison();

                    if (this.turnTimer > 0)
                        this.enemySide.removeQueued(0);

                    this.playerSide.refillStamina();
                    this.playerSide.refillMp();
                    this.playerSide.refillHp();
                    this.playerSide.tickChildren();
                } else {
                    // Start of the enemy's turn, the mirror of the branch above.
                    this.playerSide.tickTimedEffects();
                    this.enemySide.applyRegenerationAndPoison();

                    if (this.turnTimer > 0)
                        this.playerSide.removeQueued(0);

                    this.enemySide.refillStamina();
                    this.enemySide.refillMp();
                    this.enemySide.refillHp();
                    this.enemySide.tickChildren();
                }

                this.nextTurn = 0;
                this.phaseTimer = 1000;
                this.turnTimer = moveDelay;
            }

            // Timeout: a side that has not acted within moveDelay (4500 ms at luck 2) loses the
            // turn, and the switch follows at once because phaseTimer is 0.
            if (this.turnTimer <= 0 && this.turn != 0) {
                if (this.turn == 1)
                    this.nextTurn = 2;
                else
                    this.nextTurn = 1;

                this.turn = 0;
                this.phaseTimer = 0;
            }
        }
    }

    /**
     * Draws either the options menu, the end-of-battle fade, or the battle HUD, and optionally an
     * FPS readout.
     */
    public final void drawFrame() {
        if (this.menuOpen) {
            if (!this.subMenuOpen) {
                HudRenderer.fillBackdrop();
                HudRenderer.drawBorder(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
            }

            TextUtil.setFont(1);
            // Centers four rows vertically: with height 220, a line height of 14 and rowSpacing 5,
            // the menu top is 110 - 30 - 5 = 75.
            int menuTop = GameContext.screenHeight / 2 - 4 * (TextUtil.lineHeight() + 1) / 2 - HudRenderer.rowSpacing;
            int menuHeight = GameContext.screenHeight - menuTop;
            HudRenderer.drawPanelSelected(menuTop, HudRenderer.panelLeftX, menuHeight, GameContext.screenWidth - HudRenderer.panelLeftX, GameContext.graphics);

            for (int mi = 0; mi < this.menuLabels.length; mi++) {
                if (this.menuLabels[mi] != null) {
                    // The highlighted entry is drawn in font 0 and the others in font 1.
                    if (mi == this.menuIndex)
                        TextUtil.setFont(0);
                    else
                        TextUtil.setFont(1);

                    TextUtil.drawString(this.menuLabels[mi],
                            GameContext.screenWidth / 2 - TextUtil.stringWidth(this.menuLabels[mi]) / 2,
                            menuTop + HudRenderer.rowSpacing + 1 + mi * TextUtil.lineHeight());
                }
            }

            // The sub menu covers the main menu with its own backdrop, scroll text and two button
            // labels. The pressed look of each button comes from keyState.
            if (this.subMenuOpen) {
                HudRenderer.fillBackdrop();
                HudRenderer.drawBorder(GameContext.graphics, GameContext.screenWidth, GameContext.screenHeight);
                TextUtil.setFont(1);
                this.subMenu.paint(GameContext.graphics, (int) super.frameDelta);
                String[] subLabels = new String[]{this.textTable.get(9), "", this.textTable.get(10)};
                HudRenderer.drawButtons(subLabels, (keyState & 131072) != 0,
                        (keyState & 4096) != 0, (keyState & 262144) != 0);
            } else {
                String[] mainLabels = new String[]{this.textTable.get(11), "",
                        this.textTable.get(12)};

                // The volume and vibration entries use a different left-button label.
                if (this.menuIndex == 1 || this.menuIndex == 2)
                    mainLabels[0] = this.textTable.get(13);

                HudRenderer.drawButtons(mainLabels, (keyState & 131072) != 0,
                        (keyState & 4096) != 0, (keyState & 262144) != 0);
            }

            return;
        }

        if (this.battleOver) {
            TextUtil.setFont(1);

            // Alpha rises by half the frame time, but by at least 1 per frame, capped at 255. With
            // 40 ms frames it rises by 20, so the fade reaches 255 in 13 frames and then moves to
            // screen 4.
            if (this.fading) {
                this.fadeAlpha += Math.max(super.frameDelta / 2L, 1L);
                if (this.fadeAlpha > 255)
                    this.fadeAlpha = 255;

                // alpha << 24 with no color bits gives black at that opacity, which drawRGB blends
                // because its alpha flag is true.
                for (int fi = 0; fi < this.fadeBuffer.length; fi++)
                    this.fadeBuffer[fi] = this.fadeAlpha << 24;

                for (int fi = 0; fi < GameContext.screenHeight; fi++)
                    GameContext.graphics.drawRGB(this.fadeBuffer, 0, GameContext.screenWidth, 0, fi, GameContext.screenWidth, 1, true);

                if (this.fadeAlpha >= 255)
                    GameContext.stateController.setScreen(4);
            }
        } else {
            HudRenderer.drawBattleEffects(this.playerSide, this.enemySide);
            HudRenderer.drawSkillSlots(this.playerSide, this.selection, this.arrowDirection);
            HudRenderer.drawActionQueue(this.playerSide);
            HudRenderer.drawSelectedItemName(this.playerSide, this.selection, this.scrollOffset);
            HudRenderer.drawBattleStats(this.playerSide, this.enemySide, this.selectedItem);
        }

        if (GameContext.showFps) {
            GameContext.graphics.setColor(0xff0000);
            // Frames per second derived from the last frame time: 50 ms gives 20.
            GameContext.graphics.drawString("FPS: " + 1000L / super.frameDelta, 0, 40, 0);
        }
    }

    /**
     * Clears to black and draws the backdrop and both sides' messages. It stops once the battle is
     * over, leaving the fade overlay in drawFrame as the only drawing.
     */
    public final void renderBackground() {
        if (!this.battleOver) {
            GameContext.graphics.setColor(0);
            GameContext.graphics.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            this.backdrop.draw();
            this.enemySide.showMessage((int) super.frameDelta);
            this.playerSide.showMessage((int) super.frameDelta);
            this.enemySide.flushDisplay();
        }
    }


}
