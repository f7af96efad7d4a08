package unnamed;

/** A skill (item type 3): costs stamina, waits minValue turns before it can be used again. */
public final class Ability extends Item {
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
		return this.cooldown(result);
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
