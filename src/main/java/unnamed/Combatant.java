/*
 * Keeps one fighter's battle and inventory state: stats, equipment and consumable arrays, an
 * action queue, pending stat changes, timed effects and a queue of short-lived feedback entries. A
 * turn runs through queueAction, which checks cost and guards and caps the queue at five items,
 * then performAction, which uses the head item on opponent, picks animations and records dodge and
 * timed-effect state, then applyPending, which turns the accumulated damage and losses into stat
 * changes and feedback and registers timed effects. tickTimedEffects counts those effects down and
 * reverts expired ones through fresh Factory instances, while tickEffects ages the feedback
 * entries. Inventory arrays grow and shrink by copying, with armors, weapons and potions stacked
 * by id through quantity. setTransformed, backupEquipment and restoreEquipment park and bring back
 * stats and equipment, and the last fields hold the hero's map and quest progress.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * The add and remove methods keep each inventory array either null or non-empty: the first add
 * creates a one-element array, and removing the last entry sets the field to null instead of
 * leaving a zero-length array.
 */
public final class Combatant {

    public int slot;

    /**
     * Holds current hp, mp, stamina and energy plus the stat formulas; the getters, the reduce and
     * restore methods and the refill methods all delegate to it, and setTransformed swaps it out
     * for a while.
     */
    public AnimationData stats;

    /**
     * Battle view of this combatant; refreshState builds it from kind, role and variant, and
     * releaseHud and releaseAll set it to null, so display calls need refreshState to have run
     * first.
     */
    public BattleUnit display;

    public Sprite sprite;

    /**
     * Armors, weapons and potions stack by id through quantity; amulets keep one entry per id;
     * skills and charms are appended without any id check.
     */
    public Amulet[] amulets;
    public Ability2[] potions;
    public Ability[] skills;
    public Charm[] charms;
    public Armor[] armors;
    public BodyPart[] weapons;

    /**
     * Items chosen for the turn, capped at five by queueAction; performAction and applyPending
     * both work on the head element.
     */
    public Vector actionQueue;

    /**
     * Index into the list from getSkillsInUse, not into skills; nextSkill and prevSkill wrap it.
     */
    private int skillCursor;

    /**
     * Index into the list from getCharmsInUse, moved by nextCharm and prevCharm.
     */
    private int charmCursor;

    /**
     * Index into the list from getActivePotions; removePotion and nextPotion return it to 0 when
     * it runs past the end.
     */
    private int potionCursor;

    // index of the equipped armor
    private int armorIndex;

    // index of the equipped weapon
    private int weaponIndex;

    /**
     * Target for performAction, applyPending, the timed-effect methods and
     * applyRegenerationAndPoison; they read it without a null check, so it must be set while those
     * run.
     */
    public Combatant opponent;

    /**
     * Works on the opponent, not on this combatant: the opponent's applyRegenerationAndPoison
     * subtracts this value from the opponent's regeneration.
     */
    public int poison;

    /**
     * Stamina gained per applyRegenerationAndPoison call, reduced by the opponent's pendingAttack.
     */
    public int pendingBonus;

    /**
     * Subtracted from the opponent's pendingBonus in the opponent's applyRegenerationAndPoison.
     */
    public int pendingAttack;

    /**
     * Hp gained per applyRegenerationAndPoison call, reduced by the opponent's poison.
     */
    public int regeneration;

    /**
     * Only read on the opponent side: while the opponent's value is above 0, applyPending skips
     * skills with ids 6 to 8.
     */
    public int stunned;

    /**
     * While positive, queueAction refuses type-4 items with code 4.
     */
    public int guardValue;

    /**
     * While positive, queueAction refuses type-3 items; setGuard with a positive value sets it to
     * -1, which lifts that block.
     */
    public int guardBonus;

    /**
     * The setters keep at most one of the three boosts set; each writes -1 to the other two.
     */
    public int attackBoost;

    public int magicBoost;

    public int defenseBoost;

    /**
     * pendingMana, pendingStamina and pendingEnergy are zeroed by reset; the mana and stamina
     * losses that applyPending applies are held in the private pendingManaLoss and
     * pendingStaminaLoss instead.
     */
    public int pendingMana;

    public int pendingStamina;

    public int pendingEnergy;

    /**
     * Hp loss summed by addPendingDamage and applied in one step by applyPending, which then
     * zeroes it.
     */
    public int pendingDamage;

    private int pendingManaLoss;

    private int pendingStaminaLoss;

    /**
     * Set by performAction on the opponent for result 7 and by applyRegenerationAndPoison when hp
     * drops to 0 or below; no method here sets it back to false.
     */
    public boolean defeated;

    /**
     * Animation id of the item last started by performAction.
     */
    private int lastAnimation;

    /**
     * Starts at 1; setPowerLevel copies the old value into previousPower before overwriting, so
     * the pair shows the last change.
     */
    public int power;

    public int previousPower;

    public int rank;

    /**
     * Multiplies into the gold rolled by rollDrops; at level 0 no item drop is rolled.
     */
    public int level;

    /**
     * kind, role and variant select the BattleUnit built by refreshState; for kinds -1, 33 and 34
     * refreshState recomputes role and variant from the equipment.
     */
    private int kind;
    public int role;

    private int variant;

    public long seed;

    public int hpMax;

    public int mpMax;

    public int staminaMax;

    public int energyMax;

    public int luck;

    public int agility;

    public byte facing;

    public byte flagByte;

    public long timestamp;

    /**
     * Both counters rise together when a rare armor or weapon id is first seen and on every
     * addRelicById call.
     */
    public byte levelRelicsFound;

    public byte relicsFound;

    /**
     * Distinct ids gathered by addTrackedId in insertion order; null when empty.
     */
    public int[] dropIds;

    // triples of (kind, id, remaining turns)
    private int[] timedEffects;

    // triples of (effect, amount, age)
    public Vector effectQueue;

    /**
     * Set by performAction when a skill or charm returns result 1 and turned into effect 6 by
     * applyPending.
     */
    private boolean dodgedFlag;

    /**
     * Set by varyValue on a critical roll and turned into effect 15 by applyPending.
     */
    private boolean criticalFlag;

    /**
     * Head item whose timed effect still has to be registered; performAction sets it for results
     * 0, 4 and 5 when the duration is positive, and applyPending consumes it.
     */
    private Item pendingItem;

    public int index;

    /**
     * Animation chosen by pickAction for the current action, -1 for none; tickEffects resets it
     * once actionTimer goes negative.
     */
    private int actionAnim;

    /**
     * Set to 600 by performAction and counted down by tickEffects; pickAction sets it to 0 for
     * potions without an animation and for every charm, so the animation is cleared by the next
     * tickEffects call with a positive elapsed time.
     */
    private int actionTimer;

    /**
     * True between setTransformed(true) and setTransformed(false); refreshState then uses role 10.
     */
    public boolean transformed;

    /**
     * Equipment parked by backupEquipment and rebuilt by restoreEquipment.
     */
    public Armor[] savedArmors;

    public BodyPart[] savedWeapons;

    public Ability2[] savedPotions;

    public Amulet[] savedAmulets;

    /**
     * Energy held aside by backupEquipment and added back by restoreEquipment.
     */
    public int savedExp;

    /**
     * Stats, skills and charms parked by setTransformed(true) and put back by
     * setTransformed(false).
     */
    public AnimationData savedStats;

    public Ability[] savedSkills;

    public Charm[] savedCharms;

    /**
     * Weapon ids, narrowed to byte, already counted as rare finds by equipWeapon; bannedIds does
     * the same for armors in equipArmor.
     */
    public byte[] lockedIds;

    public byte[] bannedIds;

    public int spare;

    /**
     * Starts with empty queues, all three cursors at 0, power 1 and the four maxima at -1; stats,
     * display and the inventory arrays stay null until assigned.
     */
    public Combatant(int kind, int role, int variant, int index) {
        this.kind = kind;
        this.role = role;
        this.variant = variant;
        this.index = index;
        this.actionQueue = new Vector();
        this.skillCursor = 0;
        this.charmCursor = 0;
        this.potionCursor = 0;
        this.defeated = false;
        this.power = 1;
        this.hpMax = -1;
        this.mpMax = -1;
        this.staminaMax = -1;
        this.energyMax = -1;
        this.effectQueue = new Vector();
        this.actionAnim = -1;
    }

    // varies a value by up to 20 percent and may double it on a critical roll
    public final int varyValue(int value) {
        // Zero returns at once, with no crit roll and criticalFlag left untouched.
        if (value == 0) {
            return 0;
        } else {
            // Magnitude 0 to 20 percent, then a coin flip for the sign, so the change spans -20 to
            // +20 percent.
            int percent = GameContext.random.nextInt(21);

            if (GameContext.random.nextInt(2) == 0) {
                percent = -percent;
            }

            // When integer division rounds the change to zero, one call in three steps by 1 in the
            // chosen direction instead, upward when percent is 0. Example: value 4 at +15 percent
            // gives 4*15/100 = 0, so the result is 5 with chance 1/3 and stays 4 otherwise; value
            // 50 at -12 percent takes the else branch, 50 + (-6) = 44.
            if (Math.abs(value * percent / 100) < 1 && GameContext.random.nextInt(3) == 0) {
                if (percent < 0) {
                    --value;
                } else {
                    ++value;
                }
            } else {
                value += value * percent / 100;
            }

            // The crit roll comes after the variance, so a crit doubles the varied number (44
            // becomes 88); applyPending reports the flag later.
            if (GameContext.random.nextInt(100) < this.stats.getCritChance()) {
                value *= 2;
                this.criticalFlag = true;
            }

            return value;
        }
    }

    /**
     * Appends one (effect, amount, age) triple with age 400; tickEffects ages and removes it.
     * Effect 0 carries hp changes, queued by applyPending and applyRegenerationAndPoison; a
     * negative amount triggers a vibration, but only for GameContext.player with vibration
     * enabled.
     */
    public final void queueEffect(int effect, int amount) {
        if (effect == 0 && amount < 0 && GameContext.player == this && GameContext.vibrationEnabled) {
            GameContext.display.vibrate(100);
        }

        this.effectQueue.addElement(new Integer(effect));
        this.effectQueue.addElement(new Integer(amount));
        this.effectQueue.addElement(new Integer(400));
    }

    /**
     * Ticks every skill and every charm; entries must be non-null because there is no per-entry
     * check.
     */
    public final void tickChildren() {
        int idx;
        if (this.skills != null) {
            for (idx = 0; idx < this.skills.length; ++idx) {
                this.skills[idx].tick();
            }
        }

        if (this.charms != null) {
            for (idx = 0; idx < this.charms.length; ++idx) {
                this.charms[idx].tick();
            }
        }
    }

    public final void tickEffects(int elapsed) {
        // The action animation is cleared only after actionTimer drops below zero, so a timer of
        // 600 lasts 600 units of elapsed time.
        this.actionTimer -= elapsed;
        if (this.actionTimer < 0 && this.actionAnim != -1) {
            this.actionAnim = -1;
        }

        int pos;
        // Each age grows by elapsed/16, at least 1: elapsed 50 adds 3, elapsed 10 adds 1.
        for (pos = 2; pos < this.effectQueue.size(); pos += 3) {
            this.effectQueue.setElementAt(new Integer(((Integer) this.effectQueue.elementAt(pos)).intValue() + Math.max(elapsed >> 4, 1)), pos);
        }

        boolean expired;
        // Effects 3, 4 and 5 live until their age exceeds 520, all others until it exceeds 460.
        // From 400 at +3 per call, a default entry goes after 21 calls (463) and an effect-3 entry
        // after 41 (523). pos does not advance after a removal because the next triple has shifted
        // into the same slots.
        for (pos = 2; pos < this.effectQueue.size(); pos += expired ? 0 : 3) {
            switch (((Integer) this.effectQueue.elementAt(pos - 2)).intValue()) {
                case 3:
                case 4:
                case 5:
                    expired = ((Integer) this.effectQueue.elementAt(pos)).intValue() > 520;
                    break;
                default:
                    expired = ((Integer) this.effectQueue.elementAt(pos)).intValue() > 460;
            }

            if (expired) {
                this.effectQueue.removeElementAt(pos - 2);
                this.effectQueue.removeElementAt(pos - 2);
                this.effectQueue.removeElementAt(pos - 2);
            }
        }
    }

    /**
     * Makes display match the combatant's current look and returns 0 on every path.
     */
    public final int refreshState() {
        // A missing display forces a new BattleUnit; otherwise the existing one only reloads its
        // sprite, unless the kind check below forces a rebuild.
        boolean rebuild = this.display == null;
        // For these kinds role and variant follow the equipment, so the unit is always rebuilt;
        // when not transformed, armors must be non-null because the current armor's fields are
        // read.
        if (this.kind == -1 || this.kind == 33 || this.kind == 34) {
            rebuild = true;
            // The result is discarded; the call only refreshes armorIndex or, with nothing
            // equipped, equips the first armor.
            this.getCurrentArmor();
            if (!this.transformed) {
                // Armor with maxValue above minValue picks 16, 18 or 20 and other armor picks 15,
                // 17 or 19; weapon style 1 or 2 chooses the middle or last of each trio, while any
                // other style or no weapon chooses the first. Example: equal min and max with a
                // style-2 weapon gives role 19.
                if (this.getCurrentArmor().maxValue > this.getCurrentArmor().minValue) {
                    if (this.getCurrentWeapon() == null) {
                        this.role = 16;
                    } else {
                        switch (this.getCurrentWeapon().style) {
                            case 1:
                                this.role = 18;
                                break;
                            case 2:
                                this.role = 20;
                                break;
                            default:
                                this.role = 16;
                        }
                    }
                } else if (this.getCurrentWeapon() != null) {
                    switch (this.getCurrentWeapon().style) {
                        case 1:
                            this.role = 17;
                            break;
                        case 2:
                            this.role = 19;
                            break;
                        default:
                            this.role = 15;
                    }
                } else {
                    this.role = 15;
                }

                this.variant = this.getCurrentArmor().colorCode;
            } else {
                // While transformed the equipment is ignored: role 10 and variant -1.
                this.role = 10;
                this.variant = -1;
            }
        }

        // The old unit is released before it is replaced.
        if (rebuild || this.display == null) {
            if (this.display != null) {
                this.display.release();
            }

            this.display = null;
            this.display = new BattleUnit(this.kind, this.role, this.variant);
            return 0;
        }

        if (this.display != null) {
            this.display.loadSprite();
        }

        return 0;
    }

    /**
     * Scales the stats' attack base by the current armor's minValue in tenths; with no armor the
     * factor is 10, so the base is returned unchanged. Example: base 12 and minValue 15 give
     * 12*15/10 = 18.
     */
    public final int getAttack() {
        return this.stats.getAttackBase() * this.getArmorMin() / 10;
    }

    /**
     * Same scaling with the armor's maxValue: base 8 and maxValue 25 give 20.
     */
    public final int getDefense() {
        return this.stats.getDefenseBase() * this.getArmorMax() / 10;
    }

    public final int getSpeed() {
        return this.stats.getSpeed();
    }

    /**
     * Without a weapon, 10 is returned, the same neutral value the armor helpers use.
     */
    public final int getWeaponMin() {
        if (this.getCurrentWeapon() == null) {
            return 10;
        }

        return this.getCurrentWeapon().minValue;
    }

    public final int getWeaponMax() {
        if (this.getCurrentWeapon() == null) {
            return 10;
        }

        return this.getCurrentWeapon().maxValue;
    }

    private int getArmorMin() {
        if (this.getCurrentArmor() == null) {
            return 10;
        }

        return this.getCurrentArmor().minValue;
    }

    private int getArmorMax() {
        if (this.getCurrentArmor() == null) {
            return 10;
        }

        return this.getCurrentArmor().maxValue;
    }

    /**
     * Validates and queues an item, returning 0 when queued, 5 when a skill or charm is not
     * available, 2 or 3 when stamina or mp is short, 4 when a guard blocks it, and 1 when five
     * items are already queued. The checks run in that order, so an unavailable item never reports
     * a cost problem. Potions (type 2) skip the cost and guard checks.
     */
    public final int queueAction(Item item) {
        if (item.type == 3 && !item.isAvailable()) {
            return 5;
        } else if (item.type == 4 && !item.isAvailable()) {
            return 5;
        } else if (item.type == 3 && this.stats.stamina < item.cost) {
            this.queueEffect(8, 0);
            return 2;
        } else if (item.type == 4 && this.stats.mp < item.cost) {
            this.queueEffect(9, 0);
            return 3;
        } else if (item.type == 4 && this.guardValue > 0) {
            this.queueEffect(11, 0);
            return 4;
        } else if (item.type == 3 && this.guardBonus > 0) {
            this.queueEffect(12, 0);
            return 4;
        } else if (this.actionQueue.size() >= 5) {
            return 1;
        } else {
            this.actionQueue.addElement(item);
            // A potion leaves the inventory as soon as it is queued: a stack loses one, and a
            // single potion loses its entry through removePotion. removeQueued does not give it
            // back.
            if (item.type == 2) {
                if (item.quantity > 1) {
                    ((Ability2) item).consumeOne();
                } else {
                    this.removePotion(item.id, ((Ability2) item).special);
                }
            }

            return 0;
        }
    }

    /**
     * Sum of quantities across all armor entries minus 4; with no armors it returns -4. Example:
     * stacks of 2 and 3 give 1.
     */
    public final int getArmorSum() {
        int total = 0;
        if (this.armors != null) {
            for (int idx = 0; idx < this.armors.length; ++idx) {
                total += this.armors[idx].quantity;
            }
        }

        return total - 4;
    }

    /**
     * Same as getArmorSum with an offset of 3.
     */
    public final int getWeaponSum() {
        int total = 0;
        if (this.weapons != null) {
            for (int idx = 0; idx < this.weapons.length; ++idx) {
                total += this.weapons[idx].quantity;
            }
        }

        return total - 3;
    }

    /**
     * Offset 7; entries must be non-null here.
     */
    public final int getPotionSum() {
        int total = 0;
        if (this.potions != null) {
            for (int idx = 0; idx < this.potions.length; ++idx) {
                total += this.potions[idx].quantity;
            }
        }

        return total - 7;
    }

    /**
     * Counts entries, not quantities, because amulets do not stack; the offset is 5.
     */
    public final int getAmuletCount() {
        int total = 0;
        if (this.amulets != null) {
            total = this.amulets.length;
        }

        return total - 5;
    }

    /**
     * Clears pending values and refills mp and stamina to their maxima; hp is left as it is, and
     * applyMaxStats is the method that also refills hp.
     */
    public final void reset() {
        this.pendingDamage = 0;
        this.poison = 0;
        this.pendingStaminaLoss = 0;
        this.pendingBonus = 0;
        this.pendingManaLoss = 0;
        this.pendingStamina = 0;
        this.pendingMana = 0;
        this.pendingEnergy = 0;
        this.stats.setMp(this.stats.getMaxMp());
        this.stats.setStamina(this.stats.getMaxStamina());
        // Timed effects are dropped without running their removeEffect; applyTimedEffects is the
        // method that reverts them.
        this.timedEffects = null;
        if (this.effectQueue != null) {
            this.effectQueue.removeAllElements();
        }

    }

    /**
     * The position must be a valid index; only the empty case is guarded.
     */
    public final void removeQueued(int position) {
        if (this.actionQueue.size() > 0) {
            this.actionQueue.removeElementAt(position);
        }
    }

    public final void clearQueued() {
        this.actionQueue.removeAllElements();
    }

    /**
     * Lists potions that are non-null, type 2, active and in use, in inventory order, by counting
     * in a first pass and filling a right-sized array in the second. Returns null, never an empty
     * array, when none match; potionCursor indexes this list.
     */
    public final Ability2[] getActivePotions() {
        if (this.potions == null) {
            return null;
        } else {
            int count = 0;

            int idx;
            for (idx = 0; idx < this.potions.length; ++idx) {
                if (this.potions[idx] != null && this.potions[idx].type == 2 && this.potions[idx].active && this.potions[idx].inUse) {
                    ++count;
                }
            }

            if (count == 0) {
                return null;
            } else {
                Ability2[] result = new Ability2[count];
                count = 0;

                for (idx = 0; idx < this.potions.length; ++idx) {
                    if (this.potions[idx] != null && this.potions[idx].type == 2 && this.potions[idx].active && this.potions[idx].inUse) {
                        result[count] = this.potions[idx];
                        ++count;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Unlike getActivePotions, this returns an empty array, not null, when skills exist but none
     * is active; it returns null only when skills is null. Entries must be non-null.
     */
    public final Ability[] getActiveSkills() {
        Ability[] result = null;
        if (this.skills != null) {
            int count = 0;

            int idx;
            for (idx = 0; idx < this.skills.length; ++idx) {
                if (this.skills[idx].active) {
                    ++count;
                }
            }

            result = new Ability[count];
            count = 0;

            for (idx = 0; idx < this.skills.length; ++idx) {
                if (this.skills[idx].active) {
                    result[count] = this.skills[idx];
                    ++count;
                }
            }
        }

        return result;
    }

    /**
     * Same counting pattern as getActiveSkills, over charms.
     */
    public final Charm[] getActiveCharms() {
        Charm[] result = null;
        if (this.charms != null) {
            int count = 0;

            int idx;
            for (idx = 0; idx < this.charms.length; ++idx) {
                if (this.charms[idx].active) {
                    ++count;
                }
            }

            result = new Charm[count];
            count = 0;

            for (idx = 0; idx < this.charms.length; ++idx) {
                if (this.charms[idx].active) {
                    result[count] = this.charms[idx];
                    ++count;
                }
            }
        }

        return result;
    }

    /**
     * Filters only on non-null and active, without the type and inUse tests of getActivePotions;
     * gives an empty array when potions exist but none is active.
     */
    public final Ability2[] getEnabledPotions() {
        Ability2[] result = null;
        if (this.potions != null) {
            int count = 0;

            int idx;
            for (idx = 0; idx < this.potions.length; ++idx) {
                if (this.potions[idx] != null && this.potions[idx].active) {
                    ++count;
                }
            }

            result = new Ability2[count];
            count = 0;

            for (idx = 0; idx < this.potions.length; ++idx) {
                if (this.potions[idx] != null && this.potions[idx].active) {
                    result[count] = this.potions[idx];
                    ++count;
                }
            }
        }

        return result;
    }

    /**
     * Sums the quantities of potions whose location is 0 or 1; other locations are ignored, and no
     * potions gives 0.
     */
    public final int sumActivePotionQuantities() {
        int total = 0;
        if (this.potions != null) {
            for (int idx = 0; idx < this.potions.length; ++idx) {
                if (this.potions[idx] != null && (this.potions[idx].location == 0 || this.potions[idx].location == 1)) {
                    total += this.potions[idx].quantity;
                }
            }
        }

        return total;
    }

    /**
     * True when a non-special stack with this id holds at least amount; quantities of separate
     * stacks are not added together. Special stacks are checked by hasSpecialItem.
     */
    public final boolean hasItem(int id, int amount) {
        if (this.potions != null) {
            for (int idx = 0; idx < this.potions.length; ++idx) {
                if (this.potions[idx] != null && !this.potions[idx].special && this.potions[idx].id == id && this.potions[idx].quantity >= amount) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean hasSpecialItem(int id, int amount) {
        if (this.potions != null) {
            for (int idx = 0; idx < this.potions.length; ++idx) {
                if (this.potions[idx] != null && this.potions[idx].special && this.potions[idx].id == id && this.potions[idx].quantity >= amount) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks up an amulet by id; amulets do not stack, so only presence is tested.
     */
    public final boolean hasAmulet(int id) {
        if (this.amulets != null) {
            for (int idx = 0; idx < this.amulets.length; ++idx) {
                if (this.amulets[idx] != null && this.amulets[idx].id == id) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Type 3 searches skills and type 4 searches charms, matching the item type codes used in
     * queueAction; any other type returns false.
     */
    public final boolean hasEnabledEffect(int id, int type) {
        switch (type) {
            case 3:
                if (this.skills != null) {
                    for (int idx = 0; idx < this.skills.length; ++idx) {
                        if (this.skills[idx] != null && this.skills[idx].id == id && this.skills[idx].active) {
                            return true;
                        }
                    }
                }
                break;
            case 4:
                if (this.charms != null) {
                    for (int idx = 0; idx < this.charms.length; ++idx) {
                        if (this.charms[idx] != null && this.charms[idx].id == id && this.charms[idx].active) {
                            return true;
                        }
                    }
                }
        }

        return false;
    }

    /**
     * Skills that are both active and in use, or null when none are; skillCursor indexes this
     * list.
     */
    private Ability[] getSkillsInUse() {
        if (this.skills == null) {
            return null;
        } else {
            int count = 0;

            int idx;
            for (idx = 0; idx < this.skills.length; ++idx) {
                if (this.skills[idx].active && this.skills[idx].inUse) {
                    ++count;
                }
            }

            if (count == 0) {
                return null;
            } else {
                Ability[] result = new Ability[count];
                count = 0;

                for (idx = 0; idx < this.skills.length; ++idx) {
                    if (this.skills[idx].active && this.skills[idx].inUse) {
                        result[count] = this.skills[idx];
                        ++count;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Charm counterpart of getSkillsInUse; null when none qualify, and charmCursor indexes it.
     */
    public final Charm[] getCharmsInUse() {
        if (this.charms == null) {
            return null;
        } else {
            int count = 0;

            int idx;
            for (idx = 0; idx < this.charms.length; ++idx) {
                if (this.charms[idx].active && this.charms[idx].inUse) {
                    ++count;
                }
            }

            if (count == 0) {
                return null;
            } else {
                Charm[] result = new Charm[count];
                count = 0;

                for (idx = 0; idx < this.charms.length; ++idx) {
                    if (this.charms[idx].active && this.charms[idx].inUse) {
                        result[count] = this.charms[idx];
                        ++count;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Returns the equipped armor, and null only when there are no armors. The cached armorIndex is
     * trusted if it still points at an equipped entry; otherwise the first equipped entry is found
     * and cached. With nothing equipped, the first armor is equipped and returned, and armorIndex
     * is left as it was.
     */
    public final Armor getCurrentArmor() {
        if (this.armors == null) {
            return null;
        } else if (this.armorIndex < this.armors.length && this.armors[this.armorIndex] != null && this.armors[this.armorIndex].equipped) {
            return this.armors[this.armorIndex];
        } else {
            for (int idx = 0; idx < this.armors.length; ++idx) {
                if (this.armors[idx].equipped) {
                    this.armorIndex = idx;
                    return this.armors[idx];
                }
            }

            this.armors[0].equip(this);
            return this.armors[0];
        }
    }

    /**
     * Same lookup as getCurrentArmor, over weapons and weaponIndex.
     */
    public final BodyPart getCurrentWeapon() {
        if (this.weapons == null) {
            return null;
        } else if (this.weaponIndex < this.weapons.length && this.weapons[this.weaponIndex] != null && this.weapons[this.weaponIndex].equipped) {
            return this.weapons[this.weaponIndex];
        } else {
            for (int idx = 0; idx < this.weapons.length; ++idx) {
                if (this.weapons[idx].equipped) {
                    this.weaponIndex = idx;
                    return this.weapons[idx];
                }
            }

            this.weapons[0].equip(this);
            return this.weapons[0];
        }
    }

    /**
     * Adds id once; the array grows by one per new id and keeps insertion order.
     */
    public final void addTrackedId(int id) {
        int idx;
        if (this.dropIds == null) {
            this.dropIds = new int[1];
            this.dropIds[0] = id;
        } else {
            boolean found = false;

            for (idx = 0; idx < this.dropIds.length && !found; ++idx) {
                if (this.dropIds[idx] == id) {
                    found = true;
                }
            }

            if (!found) {
                int[] grown = new int[this.dropIds.length + 1];
                System.arraycopy(this.dropIds, 0, grown, 0, this.dropIds.length);
                grown[this.dropIds.length] = id;
                this.dropIds = grown;
            }
        }
    }

    /**
     * Accumulates until applyPending, so several hits add up and are shown as one number.
     */
    public final void addPendingDamage(int amount) {
        this.pendingDamage += amount;
    }

    /**
     * Adds to pendingManaLoss, not to the public pendingMana.
     */
    public final void addPendingMana(int amount) {
        this.pendingManaLoss += amount;
    }

    public final void addPendingStamina(int amount) {
        this.pendingStaminaLoss += amount;
    }

    public final void clearTrackedIds() {
        this.dropIds = null;
    }

    /**
     * Adds a copy of the armor to the inventory. Only the first armor added to an empty list is
     * equipped; later ones join a stack with the same id or are appended unequipped. Example:
     * adding id 3 twice leaves one entry whose quantity rose by one on the second add.
     */
    public final void equipArmor(Armor armor) {
        // A rare armor counts toward relicsFound only the first time its id is seen, and bannedIds
        // records that id.
        if (armor.rare && !this.isBanned((byte) armor.id)) {
            this.addBannedId((byte) armor.id);
            ++this.relicsFound;
            ++this.levelRelicsFound;
        }

        Armor copy = armor.copy(false);
        if (this.armors == null) {
            this.armors = new Armor[1];
            copy.equip(this);
            this.armors[0] = copy;
        } else {
            boolean found = false;

            for (int idx = 0; idx < this.armors.length; ++idx) {
                if (this.armors[idx].id == copy.id) {
                    this.armors[idx].quantity = this.armors[idx].quantity + 1;
                    found = true;
                    break;
                }
            }

            if (!found) {
                Armor[] grown = new Armor[this.armors.length + 1];
                System.arraycopy(this.armors, 0, grown, 0, this.armors.length);
                grown[this.armors.length] = copy;
                this.armors = grown;
            }
        }
    }

    /**
     * Weapon version of equipArmor, using lockedIds for the rare check.
     */
    public final void equipWeapon(BodyPart weapon) {
        if (weapon.rare && !this.isLocked((byte) weapon.id)) {
            this.addLockedId((byte) weapon.id);
            ++this.relicsFound;
            ++this.levelRelicsFound;
        }

        BodyPart copy = weapon.copy(false);
        if (this.weapons == null) {
            this.weapons = new BodyPart[1];
            this.weapons[0] = copy;
            this.weapons[0].equip(this);
        } else {
            boolean found = false;

            for (int idx = 0; idx < this.weapons.length; ++idx) {
                if (this.weapons[idx].id == copy.id) {
                    this.weapons[idx].quantity = this.weapons[idx].quantity + 1;
                    found = true;
                    break;
                }
            }

            if (!found) {
                BodyPart[] grown = new BodyPart[this.weapons.length + 1];
                System.arraycopy(this.weapons, 0, grown, 0, this.weapons.length);
                grown[this.weapons.length] = copy;
                this.weapons = grown;
            }
        }
    }

    /**
     * Stores a refreshed copy; an existing stack with the same id and special flag grows by one
     * and is refreshed again, otherwise the copy is appended. Special and plain potions of one id
     * stay in separate stacks.
     */
    public final void addPotion(Ability2 potion) {
        Ability2 copy;
        (copy = potion.copy(false)).refresh();
        if (this.potions == null) {
            this.potions = new Ability2[1];
            this.potions[0] = copy;
        } else {
            boolean found = false;

            for (int idx = 0; idx < this.potions.length; ++idx) {
                if (this.potions[idx].id == copy.id && this.potions[idx].special == copy.special) {
                    this.potions[idx].quantity = this.potions[idx].quantity + 1;
                    this.potions[idx].refresh();
                    found = true;
                    break;
                }
            }

            if (!found) {
                Ability2[] grown = new Ability2[this.potions.length + 1];
                System.arraycopy(this.potions, 0, grown, 0, this.potions.length);
                grown[this.potions.length] = copy;
                this.potions = grown;
            }
        }
    }

    /**
     * Stores the given amulet object itself and equips it only when its id is new; a duplicate id
     * is ignored without calling equip.
     */
    public final void addAmulet(Amulet amulet) {
        if (this.amulets == null) {
            this.amulets = new Amulet[1];
            this.amulets[0] = amulet;
            amulet.equip(this);
        } else {
            boolean found = false;

            for (int idx = 0; idx < this.amulets.length; ++idx) {
                if (this.amulets[idx].id == amulet.id) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                amulet.equip(this);
                Amulet[] grown = new Amulet[this.amulets.length + 1];
                System.arraycopy(this.amulets, 0, grown, 0, this.amulets.length);
                grown[this.amulets.length] = amulet;
                this.amulets = grown;
            }
        }
    }

    /**
     * Unequips the first amulet with this id and rebuilds the array without it; removing the last
     * one sets amulets to null, and an unknown id does nothing.
     */
    public final void removeAmulet(int id) {
        if (this.amulets == null) {
            return;
        } else {
            int found = -1;

            for (int idx = 0; idx < this.amulets.length && found == -1; ++idx) {
                if (this.amulets[idx].id == id) {
                    found = idx;
                }
            }

            if (found != -1) {
                if (this.amulets.length == 1) {
                    this.amulets[0].unequip(this);
                    this.amulets = null;
                } else {
                    this.amulets[found].unequip(this);
                    Amulet[] shrunk = new Amulet[this.amulets.length - 1];
                    System.arraycopy(this.amulets, 0, shrunk, 0, found);
                    System.arraycopy(this.amulets, found + 1, shrunk, found, this.amulets.length - found - 1);
                    this.amulets = shrunk;
                }
            }
        }
    }

    /**
     * Removes one copy of a weapon: a stack above 1 just loses one, a single entry leaves the
     * array, and removing the last entry sets the array to null.
     */
    public final void removeWeapon(int id) {
        if (this.weapons == null) {
            return;
        } else {
            int found = -1;

            for (int idx = 0; idx < this.weapons.length && found == -1; ++idx) {
                if (this.weapons[idx].id == id) {
                    found = idx;
                    // the last equipped piece goes away, so equip another one
                    if (this.weapons[idx].equipped && this.weapons[idx].quantity == 1 && this.weapons.length > 1) {
                        this.weapons[idx].unequip(this);
                        // The replacement is the first other entry, which is index 0 unless the
                        // removed entry is at 0. After the array shrinks, weaponIndex can point
                        // one past the shifted entry; getCurrentWeapon checks the cached index
                        // before trusting it.
                        for (int other = 0; other < this.weapons.length; ++other) {
                            if (other != found) {
                                this.weaponIndex = other;
                                this.weapons[other].equip(this);
                                break;
                            }
                        }
                    }
                }
            }

            if (found != -1) {
                if (this.weapons[found].quantity > 1) {
                    this.weapons[found].quantity = this.weapons[found].quantity - 1;
                } else if (this.weapons.length == 1) {
                    this.weapons = null;
                } else {
                    BodyPart[] shrunk = new BodyPart[this.weapons.length - 1];
                    System.arraycopy(this.weapons, 0, shrunk, 0, found);
                    System.arraycopy(this.weapons, found + 1, shrunk, found, this.weapons.length - found - 1);
                    this.weapons = shrunk;
                }
            }

        }
    }

    /**
     * Armor counterpart of removeWeapon, with the same replacement rule for the equipped piece.
     */
    public final void removeArmor(int id) {
        if (this.armors == null) {
            return;
        } else {
            int found = -1;

            for (int idx = 0; idx < this.armors.length && found == -1; ++idx) {
                if (this.armors[idx].id == id) {
                    found = idx;
                    // the last equipped piece goes away, so equip another one
                    if (this.armors[idx].equipped && this.armors[idx].quantity == 1 && this.armors.length > 1) {
                        this.armors[idx].unequip(this);
                        for (int other = 0; other < this.armors.length; ++other) {
                            if (other != found) {
                                this.armorIndex = other;
                                this.armors[other].equip(this);
                                break;
                            }
                        }
                    }
                }
            }

            if (found != -1) {
                if (this.armors[found].quantity > 1) {
                    this.armors[found].quantity = this.armors[found].quantity - 1;
                } else if (this.armors.length == 1) {
                    this.armors = null;
                } else {
                    Armor[] shrunk = new Armor[this.armors.length - 1];
                    System.arraycopy(this.armors, 0, shrunk, 0, found);
                    System.arraycopy(this.armors, found + 1, shrunk, found, this.armors.length - found - 1);
                    this.armors = shrunk;
                }
            }

        }
    }

    /**
     * Removes one potion from the stack matching both id and special flag; an unknown pair does
     * nothing.
     */
    public final void removePotion(int id, boolean special) {
        if (this.potions == null) {
            return;
        } else {
            int found = -1;

            for (int idx = 0; idx < this.potions.length && found == -1; ++idx) {
                if (this.potions[idx].id == id && special == this.potions[idx].special) {
                    found = idx;
                }
            }

            if (found != -1) {
                if (this.potions[found].quantity > 1) {
                    this.potions[found].quantity = this.potions[found].quantity - 1;
                } else if (this.potions.length == 1) {
                    this.potions = null;
                } else {
                    Ability2[] shrunk = new Ability2[this.potions.length - 1];
                    System.arraycopy(this.potions, 0, shrunk, 0, found);
                    System.arraycopy(this.potions, found + 1, shrunk, found, this.potions.length - found - 1);
                    this.potions = shrunk;
                    // Shrinking the list can leave potionCursor past the end of the in-use list,
                    // so it returns to 0.
                    if (this.getActivePotions() == null || this.potionCursor >= this.getActivePotions().length) {
                        this.potionCursor = 0;
                    }
                }
            }

        }
    }

    /**
     * Appends without checking for duplicates; equipWeapon calls isLocked first.
     */
    public final void addLockedId(byte id) {
        byte[] grown;
        if (this.lockedIds == null) {
            this.lockedIds = new byte[1];
            this.lockedIds[0] = id;
        } else {
            grown = new byte[this.lockedIds.length + 1];
            System.arraycopy(this.lockedIds, 0, grown, 0, this.lockedIds.length);
            grown[this.lockedIds.length] = id;
            this.lockedIds = grown;
        }
    }

    public final boolean isLocked(byte id) {
        if (this.lockedIds == null) {
            return false;
        } else {
            for (int idx = 0; idx < this.lockedIds.length; ++idx) {
                if (this.lockedIds[idx] == id) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Same as addLockedId for bannedIds; equipArmor calls isBanned first.
     */
    public final void addBannedId(byte id) {
        byte[] grown;
        if (this.bannedIds == null) {
            this.bannedIds = new byte[1];
            this.bannedIds[0] = id;
        } else {
            grown = new byte[this.bannedIds.length + 1];
            System.arraycopy(this.bannedIds, 0, grown, 0, this.bannedIds.length);
            grown[this.bannedIds.length] = id;
            this.bannedIds = grown;
        }
    }

    public final boolean isBanned(byte id) {
        if (this.bannedIds == null) {
            return false;
        } else {
            for (int idx = 0; idx < this.bannedIds.length; ++idx) {
                if (this.bannedIds[idx] == id) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Appends a copy without checking ids, so the same skill can be held twice; activate is called
     * on the copy when the source is active.
     */
    public final void addSkill(Ability skill) {
        Ability copy = skill.copy();
        if (skill.active) {
            copy.activate();
        }

        if (this.skills == null) {
            this.skills = new Ability[1];
            this.skills[0] = copy;
        } else {
            Ability[] grown = new Ability[this.skills.length + 1];
            System.arraycopy(this.skills, 0, grown, 0, this.skills.length);
            grown[this.skills.length] = copy;
            this.skills = grown;
        }
    }

    /**
     * Overwrites the first skill with the given id by a copy of skill, keeping its slot; when
     * skills is null or no id matches, nothing changes.
     */
    public final void replaceSkill(int id, Ability skill) {
        Ability copy = skill.copy();
        if (skill.active) {
            copy.activate();
        }

        if (this.skills == null) {
            return;
        } else {
            int found = -1;

            for (int idx = 0; idx < this.skills.length && found == -1; ++idx) {
                if (this.skills[idx].id == id) {
                    found = idx;
                }
            }

            if (found != -1) {
                this.skills[found] = copy;
            }

        }
    }

    /**
     * Charm counterpart of replaceSkill.
     */
    public final void replaceCharm(int id, Charm charm) {
        Charm copy = charm.copy();
        if (charm.active) {
            copy.activate();
        }

        if (this.charms == null) {
            return;
        } else {
            int found = -1;

            for (int idx = 0; idx < this.charms.length && found == -1; ++idx) {
                if (this.charms[idx].id == id) {
                    found = idx;
                }
            }

            if (found != -1) {
                this.charms[found] = copy;
            }

        }
    }

    /**
     * Charm counterpart of addSkill.
     */
    public final void addCharm(Charm charm) {
        Charm copy = charm.copy();
        if (charm.active) {
            copy.activate();
        }

        if (this.charms == null) {
            this.charms = new Charm[1];
            this.charms[0] = copy;
        } else {
            Charm[] grown = new Charm[this.charms.length + 1];
            System.arraycopy(this.charms, 0, grown, 0, this.charms.length);
            grown[this.charms.length] = copy;
            this.charms = grown;
        }
    }

    /**
     * Takes the array itself, not a copy, and reruns equip for each entry already marked equipped,
     * passing GameContext.player rather than this combatant. Entries must be non-null.
     */
    public final void setWeapons(BodyPart[] weaponList) {
        this.weapons = weaponList;
        if (this.weapons != null) {
            for (int idx = 0; idx < this.weapons.length; ++idx) {
                if (this.weapons[idx].equipped) {
                    this.weapons[idx].equip(GameContext.player);
                }
            }
        }

    }

    /**
     * Armor counterpart of setWeapons, with the same use of GameContext.player.
     */
    public final void setArmors(Armor[] armorList) {
        this.armors = armorList;
        if (this.armors != null) {
            for (int idx = 0; idx < this.armors.length; ++idx) {
                if (this.armors[idx].equipped) {
                    this.armors[idx].equip(GameContext.player);
                }
            }
        }

    }

    /**
     * Unlike setWeapons, fills a new array with copy(true) of each entry, while addPotion uses
     * copy(false).
     */
    public final void setPotions(Ability2[] potionList) {
        this.potions = null;
        if (potionList != null) {
            this.potions = new Ability2[potionList.length];
            for (int i = 0; i < this.potions.length; ++i) {
                this.potions[i] = potionList[i].copy(true);
            }
        }
    }

    /**
     * Takes the array itself and equips every amulet in it.
     */
    public final void setAmulets(Amulet[] amuletList) {
        this.amulets = amuletList;
        if (this.amulets != null) {
            for (int i = 0; i < this.amulets.length; ++i) {
                this.amulets[i].equip(this);
            }
        }
    }

    /**
     * Replaces skills with copies and reactivates those that are active in the source; a null list
     * leaves skills null.
     */
    public final void setSkills(Ability[] abilityList) {
        this.skills = null;
        if (abilityList != null) {
            this.skills = new Ability[abilityList.length];
            for (int i = 0; i < this.skills.length; ++i) {
                this.skills[i] = abilityList[i].copy();
                if (abilityList[i].active) {
                    this.skills[i].activate();
                }
            }
        }
    }

    public final void setCharms(Charm[] charmList) {
        this.charms = null;
        if (charmList != null) {
            this.charms = new Charm[charmList.length];
            for (int i = 0; i < this.charms.length; ++i) {
                this.charms[i] = charmList[i].copy();
                if (charmList[i].active) {
                    this.charms[i].activate();
                }
            }
        }
    }

    public final int getCurHp() {
        return this.stats.hp;
    }

    public final int getMaxHp() {
        return this.stats.getMaxHp();
    }

    public final int getCurMp() {
        return this.stats.mp;
    }

    public final int getMaxMp() {
        return this.stats.getMaxMp();
    }

    public final int getStamina() {
        return this.stats.stamina;
    }

    public final int getMaxStamina() {
        return this.stats.getMaxStamina();
    }

    /**
     * Null when nothing is in use or when skillCursor is past the end of the in-use list.
     */
    public final Ability getTargetSkill() {
        Ability[] inUse;
        return (inUse = this.getSkillsInUse()) != null && this.skillCursor < inUse.length ? inUse[this.skillCursor] : null;
    }

    public final Charm getTargetCharm() {
        Charm[] inUse;
        return (inUse = this.getCharmsInUse()) != null && this.charmCursor < inUse.length ? inUse[this.charmCursor] : null;
    }

    public final Ability2 getTargetPotion() {
        Ability2[] inUse;
        return (inUse = this.getActivePotions()) != null && this.potionCursor < inUse.length ? inUse[this.potionCursor] : null;
    }

    /**
     * Puts all three cursors back on the first entry.
     */
    public final void resetSelection() {
        this.potionCursor = 0;
        this.charmCursor = 0;
        this.skillCursor = 0;
    }

    /**
     * Wraps forward: with three in-use potions, cursor 2 becomes 0; with none it stays 0.
     */
    public final void nextPotion() {
        ++this.potionCursor;
        if (this.getActivePotions() == null || this.potionCursor >= this.getActivePotions().length) {
            this.potionCursor = 0;
        }

    }

    /**
     * Wraps backward to the last in-use potion; with no list the cursor stays at -1 and
     * getTargetPotion returns null.
     */
    public final void prevPotion() {
        --this.potionCursor;
        if (this.potionCursor < 0 && this.getActivePotions() != null) {
            this.potionCursor = this.getActivePotions().length - 1;
        }

    }

    public final void nextSkill() {
        ++this.skillCursor;
        if (this.getSkillsInUse() == null || this.skillCursor >= this.getSkillsInUse().length) {
            this.skillCursor = 0;
        }

    }

    public final void prevSkill() {
        --this.skillCursor;
        if (this.skillCursor < 0 && this.getSkillsInUse() != null) {
            this.skillCursor = this.getSkillsInUse().length - 1;
        }

    }

    public final void nextCharm() {
        ++this.charmCursor;
        if (this.getCharmsInUse() == null || this.charmCursor >= this.getCharmsInUse().length) {
            this.charmCursor = 0;
        }

    }

    public final void prevCharm() {
        --this.charmCursor;
        if (this.charmCursor < 0 && this.getCharmsInUse() != null) {
            this.charmCursor = this.getCharmsInUse().length - 1;
        }

    }

    /**
     * Calls activate on every skill, whatever its current state.
     */
    public final void resetSkills() {
        if (this.skills == null) {
            return;
        } else {
            for (int idx = 0; idx < this.skills.length; ++idx) {
                this.skills[idx].activate();
            }

        }
    }

    public final void resetCharms() {
        if (this.charms == null) {
            return;
        } else {
            for (int idx = 0; idx < this.charms.length; ++idx) {
                this.charms[idx].activate();
            }

        }
    }

    /**
     * True for roles 2, 4, 5 and 7, and for 17 to 20 unless armorId is 5; every other role gives
     * false.
     */
    private static boolean isPhysical(int role, int armorId) {
        switch (role) {
            case 2:
            case 4:
                return true;
            case 5:
                return true;
            case 7:
                return true;
            case 17:
            case 18:
            case 19:
            case 20:
                if (armorId == 5) {
                    return false;
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * Same table as isPhysical plus roles 3, 15 and 16; roles 15 to 20 give false when armorId is
     * 5. pickAction passes -1 as armorId where the armor does not take part.
     */
    private static boolean isMagical(int role, int armorId) {
        switch (role) {
            case 2:
            case 3:
            case 4:
                return true;
            case 5:
                return true;
            case 7:
                return true;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                if (armorId == 5) {
                    return false;
                }

                return true;
            default:
                return false;
        }
    }

    // picks the animation shown for an action, -1 for none
    private int pickAction(int itemType, int itemId, int result, int myRole, int targetRole, int targetArmorId, boolean specialPotion) {
        int animId = -1;
        switch (itemType) {
            // Potions: special ones and ids 6, 7 and 9 to 17 use animation 13; any other potion
            // gets none and zeroes actionTimer.
            case 2:
                if (specialPotion) {
                    return 13;
                }

                switch (itemId) {
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        return 13;
                    default:
                        this.actionTimer = 0;
                }
                break;
            // Skills: ids 15 to 23 use 13 and role 9 uses 14 before the result is considered;
            // otherwise only results 1, 4 and 7 pick an animation, and the rest leave -1.
            case 3:
                if (itemId >= 15 && itemId <= 23) {
                    return 13;
                }

                if (myRole == 9) {
                    return 14;
                }

                switch (result) {
                    case 1:
                        switch (myRole) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                                // Random picks: 4 + nextInt(5) gives 4 to 8, and nextInt(4) gives
                                // 0 to 3. Example: role 3 against a magical target picks 4 to 8,
                                // while against role 0 it picks 0 to 3.
                                if (isMagical(targetRole, -1) && isMagical(this.role, -1)) {
                                    animId = 4 + GameContext.random.nextInt(5);
                                } else {
                                    animId = GameContext.random.nextInt(4);
                                }
                                break;
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                                // Roles 15 to 20 pick 9 + nextInt(3), so 9 to 11.
                                animId = 9 + GameContext.random.nextInt(3);
                                break;
                            default:
                                animId = GameContext.random.nextInt(4);
                        }
                        break;
                    case 4:
                    case 7:
                        // Results 4 and 7 use the 4-to-8 range only when this role is magical and
                        // the target is physical with its armor taken into account. Example: role
                        // 3 against role 17 wearing armor 5 is not physical, so the pick is 0 to
                        // 3.
                        if (isMagical(myRole, -1) && isPhysical(targetRole, targetArmorId)) {
                            animId = 4 + GameContext.random.nextInt(5);
                        } else {
                            animId = GameContext.random.nextInt(4);
                        }
                }
                break;
            // Charms map ids in groups of three or four to 12, 13, 14 or 15; ids outside 0 to 31
            // keep -1, and actionTimer is zeroed for every charm.
            case 4:
                switch (itemId) {
                    case 0:
                    case 1:
                    case 2:
                        animId = 15;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        animId = 12;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        animId = 12;
                        break;
                    case 9:
                    case 10:
                    case 11:
                        animId = 14;
                        break;
                    case 12:
                    case 13:
                    case 14:
                        animId = 13;
                        break;
                    case 15:
                    case 16:
                    case 17:
                        animId = 13;
                        break;
                    case 18:
                    case 19:
                    case 20:
                        animId = 14;
                        break;
                    case 21:
                    case 22:
                    case 23:
                        animId = 13;
                        break;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        animId = 12;
                        break;
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        animId = 14;
                        break;
                }

                this.actionTimer = 0;
        }

        return animId;
    }

    /**
     * Uses the head of actionQueue on the opponent and returns the item's result code, or 1 when
     * the queue is empty. targetSlot is passed only when useTarget is true, and -1 otherwise.
     */
    public final int performAction(boolean useTarget, int targetSlot) {
        this.actionTimer = 600;
        this.actionAnim = -1;
        if (this.actionQueue.size() == 0) {
            return 1;
        } else {
            int result;
            if (!useTarget) {
                result = ((Item) this.actionQueue.firstElement()).use(this, this.opponent, -1);
            } else {
                result = ((Item) this.actionQueue.firstElement()).use(this, this.opponent, targetSlot);
            }

            // Results 2, 3, 9 and 10 show their feedback and drop the item from the queue; every
            // other result leaves the item at the head, where applyPending reads it. Result 2
            // shows effect 9 and result 3 shows effect 8.
            switch (result) {
                case 2:
                    this.queueEffect(9, 0);
                    this.actionQueue.removeElementAt(0);
                    break;
                case 3:
                    this.queueEffect(8, 0);
                    this.actionQueue.removeElementAt(0);
                    break;
                case 9:
                    this.queueEffect(11, 0);
                    this.actionQueue.removeElementAt(0);
                    break;
                case 10:
                    this.queueEffect(12, 0);
                    this.actionQueue.removeElementAt(0);
                    break;
                default:
                    // Effect 16 is queued for every result that reaches this branch.
                    this.queueEffect(16, 0);
                    // Only results 0, 4 and 5 with a positive duration leave a pendingItem for
                    // applyPending to register as timed.
                    if (result == 0 || result == 4 || result == 5) {
                        switch (((Item) this.actionQueue.firstElement()).type) {
                            case 2:
                                if (((Ability2) this.actionQueue.firstElement()).duration > 0) {
                                    this.pendingItem = (Item) this.actionQueue.firstElement();
                                }
                                break;
                            case 3:
                                if (((Ability) this.actionQueue.firstElement()).duration > 0) {
                                    this.pendingItem = (Item) this.actionQueue.firstElement();
                                }
                                break;
                            case 4:
                                if (((Charm) this.actionQueue.firstElement()).duration > 0) {
                                    this.pendingItem = (Item) this.actionQueue.firstElement();
                                }
                        }
                    }

                    this.lastAnimation = ((Item) this.actionQueue.firstElement()).animation;
                    this.display.startAction(this.lastAnimation, ((Item) this.actionQueue.firstElement()).animationTime);
                    // The opponent's armor id, or -1 without armor, lets pickAction treat armor 5
                    // differently.
                    int targetArmorId = -1;
                    if (this.getCurrentArmor() != null) {
                        this.getCurrentArmor();
                    }

                    if (this.opponent.getCurrentArmor() != null) {
                        targetArmorId = this.opponent.getCurrentArmor().id;
                    }

                    this.actionAnim = this.pickAction(((Item) this.actionQueue.firstElement()).type, ((Item) this.actionQueue.firstElement()).id, result, this.role, this.opponent.role, targetArmorId, ((Item) this.actionQueue.firstElement()).type == 2 && ((Ability2) this.actionQueue.firstElement()).special);
                    // The opponent reacts by item type and result: 4 (and 5 for charms) plays
                    // animation 3, 7 plays 4 and marks it defeated, and 1 for skills and charms
                    // plays 5 and sets dodgedFlag.
                    switch (((Item) this.actionQueue.firstElement()).type) {
                        case 2:
                            switch (result) {
                                case 4:
                                    this.opponent.display.startAction(3, 204);
                                    break;
                                case 7:
                                    this.opponent.display.startAction(4, 204);
                                    this.opponent.defeated = true;
                            }
                            break;
                        case 3:
                            switch (result) {
                                case 1:
                                    this.opponent.display.startAction(5, 204);
                                    this.dodgedFlag = true;
                                    break;
                                case 4:
                                    this.opponent.display.startAction(3, 204);
                                    break;
                                case 7:
                                    this.opponent.display.startAction(4, 204);
                                    this.opponent.defeated = true;
                            }
                            break;
                        case 4:
                            switch (result) {
                                case 1:
                                    this.opponent.display.startAction(5, 204);
                                    this.dodgedFlag = true;
                                    break;
                                case 4:
                                    this.opponent.display.startAction(3, 204);
                                    break;
                                case 5:
                                    this.opponent.display.startAction(3, 204);
                                    break;
                                case 7:
                                    this.opponent.display.startAction(4, 204);
                                    this.opponent.defeated = true;
                            }
                            break;
                    }

                    // Results 11 and 12 add effects 14 and 13 on top.
                    switch (result) {
                        case 11:
                            this.queueEffect(14, 0);
                            break;
                        case 12:
                            this.queueEffect(13, 0);
                            break;
                    }
            }

            return result;
        }
    }

    /**
     * Turns an action's outcome into stat changes; it runs after performAction and before the head
     * item leaves the queue. Damage, stamina loss and mana loss are each applied, shown as a
     * negative amount with effects 0, 2 and 1, and zeroed; then the dodge and crit flags become
     * effects 6 and 15.
     */
    public final void applyPending() {
        if (this.pendingDamage != 0) {
            this.reduceHp(this.pendingDamage);
            this.queueEffect(0, -this.pendingDamage);
            this.pendingDamage = 0;
        }

        if (this.pendingStaminaLoss != 0) {
            this.reduceStamina(this.pendingStaminaLoss);
            this.queueEffect(2, -this.pendingStaminaLoss);
            this.pendingStaminaLoss = 0;
        }

        if (this.pendingManaLoss != 0) {
            this.reduceMp(this.pendingManaLoss);
            this.queueEffect(1, -this.pendingManaLoss);
            this.pendingManaLoss = 0;
        }

        if (this.dodgedFlag) {
            this.dodgedFlag = false;
            this.queueEffect(6, 0);
        }

        if (this.criticalFlag) {
            this.criticalFlag = false;
            this.queueEffect(15, 0);
        }

        // The timed effect is registered first and then applied; addTimedEffect reverts an earlier
        // copy of the same effect, so a repeat refreshes the turns instead of stacking.
        // applyEffect is called on the queue head, where performAction left the item it stored in
        // pendingItem.
        if (this.pendingItem != null) {
            switch (this.pendingItem.type) {
                case 2:
                    this.addTimedEffect(2, this.pendingItem.id, this.pendingItem.duration);
                    ((Ability2) this.actionQueue.firstElement()).applyEffect(this);
                    break;
                case 3:
                    // Skills 6 to 8 are skipped entirely, neither registered nor applied, while
                    // the opponent's stunned is positive.
                    if (this.pendingItem.id < 6 || this.pendingItem.id > 8 || this.opponent.stunned <= 0) {
                        this.addTimedEffect(3, this.pendingItem.id, this.pendingItem.duration);
                        ((Ability) this.actionQueue.firstElement()).applyEffect(this, this.opponent);
                    }
                    break;
                case 4:
                    this.addTimedEffect(4, this.pendingItem.id, this.pendingItem.duration);
                    ((Charm) this.actionQueue.firstElement()).applyEffect(this, this.opponent);
            }

            this.pendingItem = null;
        }

    }

    /**
     * The first argument is ignored; only code is passed to the unit.
     */
    public final int getDisplayCode(int unused, int code) {
        return this.display.pickFrame(code);
    }

    // returns { gold, drop kind or -1, drop grade or -1 }
    public final int[] rollDrops() {
        int[] drops;
        (drops = new int[3])[0] = 0;
        for (int idx = 1; idx < drops.length; ++idx) {
            drops[idx] = -1;
        }

        // Gold comes with a 60 percent chance, between L and 2L, where L is level times this
        // combatant's character level. Example: level 3 and character level 4 give 12 to 24.
        if (GameContext.random.nextInt(100) < 60) {
            drops[0] = this.level * this.getCharacterLevel() + GameContext.random.nextInt(this.level * this.getCharacterLevel() + 1);
        }

        // Items need a level above 0 and a 35 percent roll; kind and grade then come from a second
        // roll of 0 to 99, and the grade depends on GameContext.player's character level, not on
        // this combatant's.
        if (this.level > 0 && GameContext.random.nextInt(100) < 35) {
            int roll;
            // Roll below 10: kind 1 with grade 3 at player level 6 or more, else grade 1 on a coin
            // flip, otherwise falling through to grade 0.
            if ((roll = GameContext.random.nextInt(100)) < 10) {
                drops[1] = 1;
                if (GameContext.player.getCharacterLevel() >= 6) {
                    drops[2] = 3;
                    return drops;
                }

                if (GameContext.random.nextInt(2) <= 0) {
                    drops[2] = 1;
                    return drops;
                }
            } else if (roll < 20) {
                drops[1] = 0;
                if (GameContext.player.getCharacterLevel() >= 6) {
                    drops[2] = 2;
                    return drops;
                }
            } else {
                // Roll 20 to 99: kind 2 with grade 4 or 2 at a chance of 1/4 each, else grade 0.
                drops[1] = 2;
                switch (GameContext.random.nextInt(4)) {
                    case 0:
                        drops[2] = 4;
                        return drops;
                    case 1:
                        drops[2] = 2;
                        return drops;
                }
            }

            drops[2] = 0;
        }

        return drops;
    }

    public final void showMessage(int frame) {
        this.display.advanceFrame(frame);
        this.display.refreshSprites();
    }

    public final void flushDisplay() {
        this.display.refreshSpecialEffect();
    }

    public final void reduceHp(int amount) {
        this.stats.setHp(this.stats.hp - amount);
    }

    private void restoreHp(int amount) {
        this.stats.setHp(this.stats.hp + amount);
    }

    public final void reduceMp(int amount) {
        this.stats.setMp(this.stats.mp - amount);
    }

    private void restoreMp(int amount) {
        this.stats.setMp(this.stats.mp + amount);
    }

    public final void reduceStamina(int amount) {
        this.stats.setStamina(this.stats.stamina - amount);
    }

    private void restoreStamina(int amount) {
        this.stats.setStamina(this.stats.stamina + amount);
    }

    public final void showNumber(int value) {
        this.display.setFacing(value);
    }

    public final boolean isAnimating() {
        return this.display.animating;
    }

    public final void startIdleAnim() {
        this.display.startAction(6, -1);
    }

    public final void refillMp() {
        this.restoreMp(this.stats.getMpRefill());
    }

    public final void refillStamina() {
        this.restoreStamina(this.stats.getStaminaRefill());
    }

    /**
     * The hp refill comes from a static AnimationData value, while the mp and stamina refills come
     * from this combatant's stats.
     */
    public final void refillHp() {
        this.restoreHp(AnimationData.getHpRefill());
    }

    /**
     * A positive guard sets guardBonus to -1, which lifts queueAction's block on skills; a zero or
     * negative value leaves guardBonus unchanged.
     */
    public final void setGuard(int value) {
        if (value > 0) {
            this.guardBonus = -1;
        }

        this.guardValue = value;
    }

    /**
     * Each boost setter keeps only one boost, and the other two become -1.
     */
    public final void setAttackBoost(int value) {
        this.magicBoost = -1;
        this.defenseBoost = -1;
        this.attackBoost = value;
    }

    public final void setMagicBoost(int value) {
        this.attackBoost = -1;
        this.defenseBoost = -1;
        this.magicBoost = value;
    }

    public final void setDefenseBoost(int value) {
        this.attackBoost = -1;
        this.magicBoost = -1;
        this.defenseBoost = value;
    }

    public final int getStatA() {
        return this.stats.statA;
    }

    public final void reduceStatA(int amount) {
        this.stats.statA = this.stats.statA - amount;
    }

    public final int getStatB() {
        return this.stats.statB;
    }

    public final void reduceStatB(int amount) {
        this.stats.statB = this.stats.statB - amount;
    }

    public final int getCharacterLevel() {
        return this.stats.characterLevel;
    }

    public final void setCharacterLevel(int value) {
        this.stats.characterLevel = value;
    }

    public final void setPowerLevel(int value) {
        this.previousPower = this.power;
        this.power = value;
    }

    public final void setEnergy(int value) {
        this.stats.energy = value;
    }

    /**
     * Drops the battle view; refreshState builds a new one.
     */
    public final void releaseHud() {
        if (this.display != null) {
            this.display.release();
        }

        this.display = null;
    }

    public final void clearTarget() {
        this.opponent = null;
    }

    /**
     * Ends the combatant's use: stats, queues, inventory and opponent are null afterwards, so
     * methods that read them throw NullPointerException. Array entries are nulled before the
     * arrays, and the queues are emptied before they are dropped.
     */
    public final void releaseAll() {
        int idx;
        this.pendingItem = null;
        if (this.display != null) {
            this.display.release();
        }

        this.display = null;
        this.stats = null;
        this.sprite = null;
        if (this.amulets != null) {
            for (idx = 0; idx < this.amulets.length; ++idx) {
                if (this.amulets[idx] != null) {
                    this.amulets[idx] = null;
                }
            }
        }

        this.amulets = null;
        if (this.potions != null) {
            for (idx = 0; idx < this.potions.length; ++idx) {
                if (this.potions[idx] != null) {
                    this.potions[idx] = null;
                }
            }
        }

        this.potions = null;
        if (this.skills != null) {
            for (idx = 0; idx < this.skills.length; ++idx) {
                if (this.skills[idx] != null) {
                    this.skills[idx] = null;
                }
            }
        }

        this.skills = null;
        if (this.charms != null) {
            for (idx = 0; idx < this.charms.length; ++idx) {
                if (this.charms[idx] != null) {
                    this.charms[idx] = null;
                }
            }
        }

        this.charms = null;
        if (this.armors != null) {
            for (idx = 0; idx < this.armors.length; ++idx) {
                if (this.armors[idx] != null) {
                    this.armors[idx] = null;
                }
            }
        }

        this.armors = null;
        if (this.weapons != null) {
            for (idx = 0; idx < this.weapons.length; ++idx) {
                if (this.weapons[idx] != null) {
                    this.weapons[idx] = null;
                }
            }
        }

        this.weapons = null;
        if (this.actionQueue != null) {
            this.actionQueue.removeAllElements();
        }

        this.actionQueue = null;
        if (this.effectQueue != null) {
            this.effectQueue.removeAllElements();
        }

        this.effectQueue = null;
        this.opponent = null;
        this.dropIds = null;
        this.timedEffects = null;
    }

    /**
     * Reverts every timed effect still listed by calling removeEffect on a fresh Factory instance
     * of its id; the list itself is left as it is.
     */
    public final void applyTimedEffects() {
        if (this.timedEffects != null) {
            for (int idx = 0; idx < this.timedEffects.length; idx += 3) {
                switch (this.timedEffects[idx]) {
                    case 2:
                        Factory.createConsumable(this.timedEffects[idx + 1], true).removeEffect(this);
                        break;
                    case 3:
                        Factory.createSkill(this.timedEffects[idx + 1]).removeEffect(this, this.opponent);
                        break;
                    case 4:
                        Factory.createCharm(this.timedEffects[idx + 1]).removeEffect(this, this.opponent);
                }
            }
        }
    }

    /**
     * Counts every entry down by one turn and reverts those that fall below 0, keeping the rest in
     * order. Example: an effect added with 2 turns reads 1, then 0, and is removed on the third
     * call. When every entry expires, the list becomes null.
     */
    public final void tickTimedEffects() {
        if (this.timedEffects != null) {
            int count = 0;

            int idx;
            for (idx = 0; idx < this.timedEffects.length; idx += 3) {
                --this.timedEffects[idx + 2];

                if (this.timedEffects[idx + 2] < 0) {
                    ++count;
                }
            }

            if (count > 0) {
                int[] remaining;
                // remaining is null only when every entry expired, and in that case the loop below
                // never writes to it.
                if (count * 3 >= this.timedEffects.length) {
                    remaining = null;
                } else {
                    remaining = new int[this.timedEffects.length - 3 * count];
                }

                count = 0;

                for (idx = 0; idx < this.timedEffects.length; idx += 3) {
                    if (this.timedEffects[idx + 2] >= 0) {
                        remaining[count] = this.timedEffects[idx];
                        remaining[count + 1] = this.timedEffects[idx + 1];
                        remaining[count + 2] = this.timedEffects[idx + 2];
                        count += 3;
                    } else {
                        // Expired entries are reverted through a fresh Factory instance, as in
                        // applyTimedEffects.
                        switch (this.timedEffects[idx]) {
                            case 2:
                                Factory.createConsumable(this.timedEffects[idx + 1], true).removeEffect(this);
                                break;
                            case 3:
                                Factory.createSkill(this.timedEffects[idx + 1]).removeEffect(this, this.opponent);
                                break;
                            case 4:
                                Factory.createCharm(this.timedEffects[idx + 1]).removeEffect(this, this.opponent);
                        }
                    }
                }

                this.timedEffects = remaining;
            }

        }
    }

    /**
     * The net hp change is this regeneration minus the opponent's poison, and the net stamina
     * change is this pendingBonus minus the opponent's pendingAttack; each is shown and applied
     * only when nonzero. Example: regeneration 3 against poison 5 queues effect 0 with -2 and
     * lowers hp by 2.
     */
    public final void applyRegenerationAndPoison() {
        if (this.regeneration - this.opponent.poison != 0) {
            this.queueEffect(0, this.regeneration - this.opponent.poison);
            this.restoreHp(this.regeneration - this.opponent.poison);
            // Only the hp path can defeat the combatant, and it plays animation 4 on the display.
            if (this.getCurHp() <= 0) {
                this.display.startAction(4, -1);
                this.defeated = true;
            }
        }

        if (this.pendingBonus - this.opponent.pendingAttack != 0) {
            this.queueEffect(2, this.pendingBonus - this.opponent.pendingAttack);
            this.restoreStamina(this.pendingBonus - this.opponent.pendingAttack);
        }

    }

    /**
     * Unlike reset, this also refills hp.
     */
    public final void applyMaxStats() {
        this.stats.setHp(this.stats.getMaxHp());
        this.stats.setMp(this.stats.getMaxMp());
        this.stats.setStamina(this.stats.getMaxStamina());
    }

    /**
     * Registers an effect that lasts the given number of ticks; turns of 0 or less are ignored.
     * When kind and id match an entry, its current effect is reverted and its turns reset, so the
     * caller's next applyEffect replaces it instead of stacking. Otherwise a new triple is
     * appended.
     */
    private void addTimedEffect(int kind, int id, int turns) {
        if (turns > 0) {
            if (this.timedEffects == null) {
                this.timedEffects = new int[3];
                this.timedEffects[0] = kind;
                this.timedEffects[1] = id;
                this.timedEffects[2] = turns;
            } else {
                boolean found = false;

                for (int idx = 0; idx < this.timedEffects.length && !found; idx += 3) {
                    if (this.timedEffects[idx] == kind && this.timedEffects[idx + 1] == id) {
                        found = true;
                        if (kind == 3) {
                            Factory.createSkill(this.timedEffects[idx + 1]).removeEffect(this, this.opponent);
                        } else if (kind == 4) {
                            Factory.createCharm(this.timedEffects[idx + 1]).removeEffect(this, this.opponent);
                        } else if (kind == 2) {
                            Factory.createConsumable(this.timedEffects[idx + 1], true).removeEffect(this);
                        }

                        this.timedEffects[idx + 2] = turns;
                    }
                }

                if (!found) {
                    int[] grown = new int[this.timedEffects.length + 3];
                    System.arraycopy(this.timedEffects, 0, grown, 0, this.timedEffects.length);
                    grown[this.timedEffects.length] = kind;
                    grown[this.timedEffects.length + 1] = id;
                    grown[this.timedEffects.length + 2] = turns;
                    this.timedEffects = grown;
                }
            }

        }
    }

    /**
     * true saves stats, skills and charms, loads the stats of entry 20 from the characters file,
     * and gives one active skill from Factory id 2 with skillCursor at 0; equipment is not
     * touched. false restores the saved set and refills hp, and without saved stats it only clears
     * the flag.
     */
    public final void setTransformed(boolean enabled) {
        this.transformed = enabled;
        if (enabled) {
            this.savedStats = this.stats;
            this.savedCharms = this.charms;
            this.savedSkills = this.skills;
            this.charms = null;
            this.skills = null;
            this.stats = DataLoader.loadCombatant(20, "/data/text/characters.txt").stats;
            this.addSkill(Factory.createSkill(2));
            this.skillCursor = 0;
            this.skills[0].activate();
        } else if (this.savedStats != null) {
            this.stats = this.savedStats;
            this.stats.setHp(this.stats.getMaxHp());
            this.skills = this.savedSkills;
            this.charms = this.savedCharms;
        }

    }

    /**
     * Parks armors, potions and weapons and leaves those fields null. savedAmulets keeps the old
     * array while removeAmulet unequips each amulet and builds new arrays, so the saved array
     * still lists every amulet. Energy moves into savedExp, and hp is refilled.
     */
    public final void backupEquipment() {
        this.savedArmors = this.armors;
        this.armors = null;
        this.savedPotions = this.potions;
        this.potions = null;
        this.savedWeapons = this.weapons;
        this.weapons = null;
        this.savedAmulets = this.amulets;
        // removeAmulet sets amulets to null after the last one, which ends the loop.
        while (this.amulets != null) {
            this.removeAmulet(this.amulets[0].id);
        }

        this.savedExp = this.stats.energy;
        this.stats.energy = 0;
        this.stats.setHp(this.stats.getMaxHp());
    }

    /**
     * Rebuilds parked equipment from Factory by id, with one add per copy so stacks come back with
     * their quantities, on top of whatever is held now. Only ids, counts and the potion special
     * flag carry over. The first armor and weapon added to an empty list become equipped,
     * whichever was equipped before. The saved lists are then cleared and savedExp is added back
     * to energy.
     */
    public final void restoreEquipment() {
        int idx;
        int copyNo;
        if (this.savedArmors != null) {
            for (idx = 0; idx < this.savedArmors.length; ++idx) {
                for (copyNo = 0; copyNo < this.savedArmors[idx].quantity; ++copyNo) {
                    // equipArmor's rare check already finds the id in bannedIds, so relics are not
                    // counted twice.
                    this.equipArmor(Factory.createArmor(this.savedArmors[idx].id));
                }
            }
        }

        if (this.savedWeapons != null) {
            for (idx = 0; idx < this.savedWeapons.length; ++idx) {
                for (copyNo = 0; copyNo < this.savedWeapons[idx].quantity; ++copyNo) {
                    this.equipWeapon(Factory.createWeapon(this.savedWeapons[idx].id));
                }
            }
        }

        if (this.savedPotions != null) {
            for (idx = 0; idx < this.savedPotions.length; ++idx) {
                for (copyNo = 0; copyNo < this.savedPotions[idx].quantity; ++copyNo) {
                    this.addPotion(Factory.createConsumable(this.savedPotions[idx].id, this.savedPotions[idx].special));
                }
            }
        }

        if (this.savedAmulets != null) {
            for (idx = 0; idx < this.savedAmulets.length; ++idx) {
                this.addAmulet(Factory.createAmulet(this.savedAmulets[idx].id));
            }
        }

        this.savedArmors = null;
        this.savedWeapons = null;
        this.savedPotions = null;
        this.savedAmulets = null;
        this.stats.energy = this.stats.energy + this.savedExp;
        this.savedExp = 0;
    }

    // ---- the hero on the world map ----

    /** the quest flags of the chapter, set by the map's events */
    public long questFlags;

    /** the map's hints already shown (bits) */
    public int hintFlags;

    /**
     * -1 means no quest and no step; beginMainQuest sets the main step back to -1.
     */
    public int mainQuest = -1;
    public int mainQuestStep = -1;
    public int sideQuest = -1;
    public int sideQuestStep = -1;
    public byte sideQuestsCompleted;
    public byte levelSideQuestsCompleted;

    /** the play time when the chapter began */
    public long levelStartTime;

    /** the notes found in the chapter (indices among its note texts) */
    public int[] notes;

    /** the node the hero stands on and the one he came from */
    public int currentNode = 1;
    /**
     * moveTo copies currentNode here before storing the new node.
     */
    public int previousNode = 1;

    /** steps walked while transformed */
    public int specialModeSteps;

    /** a demo's limits (stays false) */
    public boolean trialMode;

    public final void moveTo(int node) {
        this.previousNode = this.currentNode;
        this.currentNode = node;
    }

    /** adds a note to the chapter's notes, once */
    public final void unlock(int note) {
        // A linear search rules out duplicates, then the array grows by one, so notes stay in the
        // order found.
        int count = this.notes == null ? 0 : this.notes.length;
        for (int idx = 0; idx < count; ++idx) {
            if (this.notes[idx] == note) {
                return;
            }
        }
        int[] grown = new int[count + 1];
        if (count > 0) {
            System.arraycopy(this.notes, 0, grown, 0, count);
        }
        grown[count] = note;
        this.notes = grown;
    }

    public final void beginMainQuest() {
        this.mainQuestStep = -1;
    }

    /** forgets what belonged to the chapter that ended */
    public final void resetLevel() {
        this.notes = null;
        this.specialModeSteps = 0;
        // A transformation ends with the chapter, restoring the saved stats, skills and charms and
        // refilling hp.
        if (this.transformed) {
            this.setTransformed(false);
        }
    }

    /**
     * Goes through addPotion, so the new potion stacks with others of the same id and flag.
     */
    public final void addItemById(int id, boolean special) {
        this.addPotion(Factory.createConsumable(id, special));
    }

    /**
     * Goes through equipWeapon, so weapon stacks grow and the rare check applies.
     */
    public final void addSupplyById(int id) {
        this.equipWeapon(Factory.createWeapon(id));
    }

    /**
     * The counters rise on every call, even when addAmulet ignores an id already held.
     */
    public final void addRelicById(int id) {
        this.addAmulet(Factory.createAmulet(id));
        ++this.relicsFound;
        ++this.levelRelicsFound;
    }

    // ---- battle ----

    /** a level was gained in the last battle (the map shows it) */
    public boolean levelUpFlag;
}
