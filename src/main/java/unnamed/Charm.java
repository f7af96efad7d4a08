package unnamed;

/** A charm or spell (item type 4): costs mana, waits minValue turns before it can be cast again. */
public final class Charm extends Item {
	/** turns left before the charm can be cast again */
	public int wait;
	/** arena lessons needed before the charm is learned (0: learned in the arena) */
	public int uses;
	/** hit points the charm costs besides its mana (none so far) */
	public int hpCost;

	public final int use(Combatant self, Combatant opponent, int slot) {
		int result = super.use(self, opponent, slot);
		if (result != 2 && result != 3 && result != 9 && result != 10) {
			this.wait = this.minValue;
		}
		return result;
	}

	public final boolean isAvailable() {
		return this.wait <= 0;
	}

	public final void tick() {
		if (this.wait > 0) {
			--this.wait;
		}
	}

	public final void activate() {
		this.active = true;
		this.wait = 0;
	}

	public final void applyEffect(Combatant self, Combatant opponent) {
		this.startEffect(self, opponent);
	}

	public final void removeEffect(Combatant self, Combatant opponent) {
		this.endEffect(self, opponent);
	}

	public final Charm copy() {
		Charm copy = new Charm();
		this.copyInto(copy);
		copy.uses = this.uses;
		copy.active = false;
		return copy;
	}
}
