package unnamed;

/**
 * Base of everything a Combatant carries or uses: armour (type 0), weapons (1), potions (2),
 * skills (3), charms (4) and amulets (5). One catalogue record of /data/text/items.txt each.
 * Skills, charms and potions share the effect kinds that use() carries out.
 */
public abstract class Item {
	public static final int DAMAGE = 0;
	public static final int MAGIC_DAMAGE = 1;
	public static final int HEAL = 2;
	public static final int GUARD = 3;
	public static final int ATTACK_BOOST = 4;
	public static final int MAGIC_BOOST = 5;
	public static final int DEFENSE_BOOST = 6;
	public static final int RESTORE_MANA = 7;
	public static final int RESTORE_STAMINA = 8;
	public static final int POISON = 9;
	public static final int REGENERATION = 10;
	public static final int STUN = 11;
	public static final int DRAIN_STAMINA = 12;
	public static final int DRAIN_MANA = 13;

	public int id;
	public int type;
	public String name;
	public int cost;
	public int quantity;
	public boolean inUse;
	public boolean active;
	public boolean equipped;
	public boolean rare;
	public int frameIndex;
	public int animation;
	public int animationTime;
	public int effectType;
	public int effectValue;
	public int duration;
	public int minValue;
	public int maxValue;
	/** per kind: armour colour code, weapon style, potion location, skill hit point cost, charm uses */
	public int extra;
	/** rank of a skill or charm, and the hero level at which it is learned */
	public int level;
	public int requiredLevel;
	/** skills and charms: turns left before it can be used again */
	public int wait;

	/** fills the fields from a catalogue record: type;id;name;cost;effect;value;duration;animation;time;frame;min;max;rare;extra;level;requiredLevel */
	final void read(String[] f) {
		// The record needs at least 16 fields. A non-numeric field throws NumberFormatException.
		this.type = Integer.parseInt(f[0]);
		this.id = Integer.parseInt(f[1]);
		this.name = f[2];
		this.cost = Integer.parseInt(f[3]);
		this.effectType = Integer.parseInt(f[4]);
		this.effectValue = Integer.parseInt(f[5]);
		this.duration = Integer.parseInt(f[6]);
		this.animation = Integer.parseInt(f[7]);
		this.animationTime = Integer.parseInt(f[8]);
		this.frameIndex = Integer.parseInt(f[9]);
		this.minValue = Integer.parseInt(f[10]);
		this.maxValue = Integer.parseInt(f[11]);
		// Rare only when the field is exactly "1".
		this.rare = f[12].equals("1");
		this.extra = Integer.parseInt(f[13]);
		this.level = Integer.parseInt(f[14]);
		this.requiredLevel = Integer.parseInt(f[15]);
		// One record is one item; quantity starts at 1.
		this.quantity = 1;
		// a new skill, charm or potion goes into the battle bar
		this.inUse = true;
	}

	/**
	 * Copies every field except wait, so the copy starts with no cooldown.
	 */
	final void copyInto(Item to) {
		to.id = this.id;
		to.type = this.type;
		to.name = this.name;
		to.cost = this.cost;
		to.quantity = this.quantity;
		to.inUse = this.inUse;
		to.active = this.active;
		to.equipped = this.equipped;
		to.rare = this.rare;
		to.frameIndex = this.frameIndex;
		to.animation = this.animation;
		to.animationTime = this.animationTime;
		to.effectType = this.effectType;
		to.effectValue = this.effectValue;
		to.duration = this.duration;
		to.minValue = this.minValue;
		to.maxValue = this.maxValue;
		to.extra = this.extra;
		to.level = this.level;
		to.requiredLevel = this.requiredLevel;
	}

	/**
	 * Carries out the action of self against opponent. Result codes (Combatant.performAction):
	 * 0 done, 1 evaded, 2 too little mana, 3 too little stamina, 4 hit (skill/potion), 5 hit (charm),
	 * 7 opponent killed, 9 charm refused while guarding, 10 skill refused while stanced.
	 */
	public int use(Combatant self, Combatant opponent, int slot) {
		// Refusals are checked before any cost is paid, so a refused action costs nothing.
		if (this.type == 4 && self.guardValue > 0) {
			return 9;
		}
		if (this.type == 3 && self.guardBonus > 0) {
			return 10;
		}
		// Skills pay stamina and charms pay mana. Other types pay nothing. The cost is paid before
		// the evasion roll, so an evaded blow still spends it.
		if (this.type == 3) {
			if (self.stats.stamina < this.cost) {
				return 3;
			}
			self.reduceStamina(this.cost);
		} else if (this.type == 4) {
			if (self.stats.mp < this.cost) {
				return 2;
			}
			self.reduceMp(this.cost);
		}
		int amount;
		switch (this.effectType) {
			case DAMAGE:
			case MAGIC_DAMAGE:
				// Only physical damage can be evaded. The chance in percent is the opponent's
				// speed minus self's, e.g. 12 against 7 gives 5%. When self is faster, nothing is
				// ever evaded.
				if (this.effectType == DAMAGE && GameContext.random.nextInt(100) < opponent.getSpeed() - self.getSpeed()) {
					return 1;
				}
				amount = self.varyValue(damage(self, opponent, this.effectType == MAGIC_DAMAGE, this.effectValue));
				// The damage is only queued here. The kill test below compares against the current
				// hit points minus this blow.
				opponent.addPendingDamage(amount);
				if (opponent.getCurHp() - amount <= 0) {
					return 7;
				}
				return this.type == 4 ? 5 : 4;
			case HEAL:
				self.stats.setHp(self.stats.hp + this.effectValue);
				self.queueEffect(0, this.effectValue);
				return 0;
			case RESTORE_MANA:
				self.stats.setMp(self.stats.mp + this.effectValue);
				self.queueEffect(1, this.effectValue);
				return 0;
			case RESTORE_STAMINA:
				self.stats.setStamina(self.stats.stamina + this.effectValue);
				self.queueEffect(2, this.effectValue);
				return 0;
			case DRAIN_STAMINA:
				// A drain never takes more than the opponent has, e.g. a value of 20 against 8
				// stamina drains 8.
				opponent.addPendingStamina(Math.min(this.effectValue, opponent.stats.stamina));
				return this.type == 4 ? 5 : 4;
			case DRAIN_MANA:
				opponent.addPendingMana(Math.min(this.effectValue, opponent.stats.mp));
				return this.type == 4 ? 5 : 4;
			default:
				// timed effects: Combatant.applyPending calls applyEffect for duration turns
				return 0;
		}
	}

	/** damage of one blow: the base value grown by attack (or magic), cut by defence (or spirit) and guard */
	static int damage(Combatant self, Combatant opponent, boolean magic, int base) {
		int attack;
		int defense;
		if (magic) {
			// Negative boosts are ignored, both here and for defence and guard below.
			attack = self.stats.magic + Math.max(self.magicBoost, 0);
			defense = opponent.stats.spirit;
		} else {
			attack = self.getAttack() + Math.max(self.attackBoost, 0);
			// A physical attack is scaled by a weapon roll, in tenths, between min and max
			// inclusive. For example, attack 20 with a roll of 12 gives 24. The weapon max must
			// not be below its min, or nextInt throws.
			attack = attack * (self.getWeaponMin() + GameContext.random.nextInt(self.getWeaponMax() - self.getWeaponMin() + 1)) / 10;
			defense = opponent.getDefense();
		}
		defense += Math.max(opponent.defenseBoost, 0) + Math.max(opponent.guardValue, 0);
		// Defence counts half, and a blow always does at least 1. For example, base 5, attack 24
		// and defence 30 give 5 + 24 - 15 = 14.
		return Math.max(1, base + attack - defense / 2);
	}

	/** a skill or charm that has acted waits minValue turns; returns the result of use */
	final int cooldown(int result) {
		// A refusal (no mana, no stamina, guarding, stanced) starts no cooldown. An evaded or
		// successful use does.
		if (result != 2 && result != 3 && result != 9 && result != 10) {
			// With minValue 0 the item can be used again at once.
			this.wait = this.minValue;
		}
		return result;
	}

	public final boolean isAvailable() {
		return this.wait <= 0;
	}

	/** one of the owner's turns has passed */
	public final void tick() {
		if (this.wait > 0) {
			--this.wait;
		}
	}

	public final void activate() {
		this.active = true;
		// Clearing wait makes an activated item usable at once.
		this.wait = 0;
	}

	public final void applyEffect(Combatant self, Combatant opponent) {
		this.startEffect(self, opponent);
	}

	public final void removeEffect(Combatant self, Combatant opponent) {
		this.endEffect(self, opponent);
	}

	/** starts a timed effect (kinds GUARD..STUN) */
	final void startEffect(Combatant self, Combatant opponent) {
		switch (this.effectType) {
			case GUARD:
				self.setGuard(this.effectValue);
				break;
			case ATTACK_BOOST:
				self.setAttackBoost(this.effectValue);
				break;
			case MAGIC_BOOST:
				self.setMagicBoost(this.effectValue);
				break;
			case DEFENSE_BOOST:
				self.setDefenseBoost(this.effectValue);
				break;
			case POISON:
				self.poison = this.effectValue;
				break;
			case REGENERATION:
				self.regeneration = this.effectValue;
				break;
			case STUN:
				// Stun needs an opponent. With null it does nothing.
				if (opponent != null) {
					opponent.stunned = 1;
				}
				break;
		}
	}

	/** ends a timed effect */
	final void endEffect(Combatant self, Combatant opponent) {
		switch (this.effectType) {
			case GUARD:
				self.setGuard(0);
				break;
			case ATTACK_BOOST:
				self.attackBoost = 0;
				break;
			case MAGIC_BOOST:
				self.magicBoost = 0;
				break;
			case DEFENSE_BOOST:
				self.defenseBoost = 0;
				break;
			case POISON:
				self.poison = 0;
				break;
			case REGENERATION:
				self.regeneration = 0;
				break;
			case STUN:
				if (opponent != null) {
					opponent.stunned = 0;
				}
				break;
		}
	}
}
