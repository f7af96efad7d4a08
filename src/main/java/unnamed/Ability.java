package unnamed;

/** A skill (item type 3): costs stamina, waits minValue turns before it can be used again. */
public final class Ability extends Item {
	/** turns left before the skill can be used again */
	public int wait;
	/** hit points and mana the skill costs besides its stamina (the HUD shows them) */
	public int hpCost;
	public int mpCost;

	public final int use(Combatant self, Combatant opponent, int slot) {
		if (self.stats.mp < this.mpCost) {
			return 2;
		}
		int result = super.use(self, opponent, slot);
		if (result != 3 && result != 10) {
			self.reduceHp(Math.min(this.hpCost, self.stats.hp - 1));
			self.reduceMp(this.mpCost);
		}
		if (result != 2 && result != 3 && result != 9 && result != 10) {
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
		this.wait = 0;
	}

	public final void applyEffect(Combatant self, Combatant opponent) {
		this.startEffect(self, opponent);
	}

	public final void removeEffect(Combatant self, Combatant opponent) {
		this.endEffect(self, opponent);
	}

	public final Ability copy() {
		Ability copy = new Ability();
		this.copyInto(copy);
		copy.hpCost = this.hpCost;
		copy.mpCost = this.mpCost;
		copy.active = false;
		return copy;
	}
}
