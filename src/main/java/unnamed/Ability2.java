package unnamed;

/**
 * A potion or other consumable (item type 2). special: the rarer kind (special item rewards);
 * location: 0 carried into battle, 1 in the bag, 2 kept (quest item, not counted).
 */
public final class Ability2 extends Item {
	public boolean special;
	public int location;

	public final void consumeOne() {
		--this.quantity;
		this.refresh();
	}

	/** a potion with none left cannot be chosen */
	public final void refresh() {
		this.active = this.quantity > 0;
	}

	public final void applyEffect(Combatant self) {
		this.startEffect(self, self.opponent);
	}

	public final void removeEffect(Combatant self) {
		this.endEffect(self, self.opponent);
	}

	/** a copy; keepState keeps the chosen-for-battle flags, else it is a fresh potion of the same kind */
	public final Ability2 copy(boolean keepState) {
		Ability2 copy = new Ability2();
		this.copyInto(copy);
		copy.special = this.special;
		copy.location = this.location;
		if (!keepState) {
			copy.quantity = 1;
			copy.active = true;
			copy.inUse = true;
		}
		return copy;
	}
}
