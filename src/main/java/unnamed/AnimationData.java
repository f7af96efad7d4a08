package unnamed;

/**
 * The stats of a Combatant: hit points, mana and stamina with their maxima, the attributes,
 * level, experience, gold and the battle counters.
 */
public final class AnimationData {
	public int id;
	public int hp;
	public int mp;
	public int stamina;
	public int maxHp;
	public int maxMp;
	public int maxStamina;
	public int critChance;
	public int attack;
	public int defense;
	public int speed;
	public int magic;
	public int luck;
	public int spirit;
	public int statA;
	public int statB;
	/** the level */
	public int characterLevel;
	public int energy;
	public int gold;
	public int experience;
	/** the level when the experience was last committed (at the end of a battle) */
	public int startLevel;
	public int battleCount;
	public int fleeCount;
	public int savedMp;
	public int savedStamina;

	/** statA/statB: points to raise attack, defence, speed (A) and magic, luck, spirit (B); the current values start at the maxima */
	public AnimationData(int id, int characterLevel, int energy, int critChance, int gold, int experience, int battleCount,
			int fleeCount, int statA, int maxHp, int maxMp, int maxStamina, int statB, int savedMp, int attack,
			int defense, int speed, int magic, int luck, int spirit) {
		this.id = id;
		this.characterLevel = characterLevel;
		// The level of the first battle is the starting level until commitExperience sets a new
		// one.
		this.startLevel = characterLevel;
		this.energy = energy;
		this.critChance = critChance;
		this.gold = gold;
		this.experience = experience;
		this.battleCount = battleCount;
		this.fleeCount = fleeCount;
		this.statA = statA;
		this.statB = statB;
		this.maxHp = maxHp;
		this.maxMp = maxMp;
		this.maxStamina = maxStamina;
		this.savedMp = savedMp;
		this.attack = attack;
		this.defense = defense;
		this.speed = speed;
		this.magic = magic;
		this.luck = luck;
		this.spirit = spirit;
		// Current hit points, mana and stamina start full. savedStamina starts at maxStamina,
		// while savedMp comes from its parameter.
		this.hp = maxHp;
		this.mp = maxMp;
		this.stamina = maxStamina;
		this.savedStamina = maxStamina;
	}

	public final int getMaxHp() {
		return this.maxHp;
	}

	public final int getMaxMp() {
		return this.maxMp;
	}

	public final int getMaxStamina() {
		return this.maxStamina;
	}

	public final void setHp(int value) {
		// Clamped to 0..maxHp. With maxHp 50, 70 becomes 50 and -5 becomes 0. setMp and setStamina
		// clamp the same way to their maxima.
		this.hp = Math.max(0, Math.min(value, this.maxHp));
	}

	public final void setMp(int value) {
		this.mp = Math.max(0, Math.min(value, this.maxMp));
	}

	public final void setStamina(int value) {
		this.stamina = Math.max(0, Math.min(value, this.maxStamina));
	}

	/** percent chance of a doubled blow */
	public final int getCritChance() {
		// Luck adds half, rounded down. critChance 5 with luck 9 gives 5 + 4 = 9.
		return this.critChance + this.luck / 2;
	}

	public final int getAttackBase() {
		return this.attack;
	}

	public final int getDefenseBase() {
		return this.defense;
	}

	public final int getSpeed() {
		return this.speed;
	}

	/** mana regained at the start of each own turn */
	public final int getMpRefill() {
		// spirit 5 gives 2 + 2 = 4.
		return 2 + this.spirit / 2;
	}

	/** stamina regained at the start of each own turn */
	public final int getStaminaRefill() {
		// speed 7 gives 4 + 3 = 7.
		return 4 + this.speed / 2;
	}

	/** hit points regained each turn: none, healing comes from potions, skills and charms */
	public static int getHpRefill() {
		return 0;
	}

	public final int getExperience() {
		return this.experience;
	}

	/** experience points needed for the next level */
	public final int getNextLevel() {
		// A total to reach, not an amount per level. Level 3 needs 900 experience in all.
		return this.characterLevel * this.characterLevel * 100;
	}

	/** adds experience; each level reached raises the maxima and attributes and gives a point of each kind */
	public final void addExperience(int amount) {
		this.experience += amount;
		// A loop, so one large gain can pass several levels. At level 1 with 0 experience, adding
		// 450 passes 100 and 400 and stops at level 3, below 900.
		while (this.experience >= this.getNextLevel()) {
			++this.characterLevel;
			this.maxHp += 10;
			this.maxMp += 4;
			this.maxStamina += 4;
			++this.attack;
			++this.defense;
			++this.magic;
			++this.spirit;
			++this.statA;
			++this.statB;
			// Only hit points are refilled to the new maximum; mana and stamina keep their current
			// values.
			this.hp = this.maxHp;
		}
	}

	/** sets the experience and takes the current level as the one the next battle starts from */
	public final void commitExperience(int value) {
		this.experience = value;
		this.startLevel = this.characterLevel;
	}
}
