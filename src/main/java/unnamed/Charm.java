package unnamed;

/** A charm or spell (item type 4): costs mana, waits minValue turns before it can be cast again. */
public final class Charm extends Item {
	/** arena lessons needed before the charm is learned (0: learned in the arena) */
	public int uses;
	/** hit points the charm costs besides its mana (the HUD shows them) */
	public int hpCost;

	public final int use(Combatant self, Combatant opponent, int slot) {
		int result = super.use(self, opponent, slot);
		// Results 2 and 9 cost no hit points. Otherwise the cost is capped at hp - 1, so the charm
		// never takes the last point: with hp 5 and hpCost 8 it takes 4.
		if (result != 2 && result != 9) {
			self.reduceHp(Math.min(this.hpCost, self.stats.hp - 1));
		}
		return this.cooldown(result);
	}

	public final Charm copy() {
		Charm copy = new Charm();
		this.copyInto(copy);
		copy.uses = this.uses;
		copy.hpCost = this.hpCost;
		// A copy always starts inactive.
		copy.active = false;
		return copy;
	}
}
