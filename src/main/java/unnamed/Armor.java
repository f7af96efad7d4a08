package unnamed;

/** Armour (item type 0): minValue scales attack, maxValue scales defence (tenths); colorCode tints the unit. */
public final class Armor extends Item {
	public int colorCode;

	public final void equip(Combatant owner) {
		if (owner.armors != null) {
			for (int idx = 0; idx < owner.armors.length; ++idx) {
				if (owner.armors[idx] != null) {
					owner.armors[idx].equipped = false;
				}
			}
		}
		this.equipped = true;
	}

	public final void unequip(Combatant owner) {
		this.equipped = false;
	}

	public final Armor copy(boolean keepState) {
		Armor copy = new Armor();
		this.copyInto(copy);
		copy.colorCode = this.colorCode;
		if (!keepState) {
			copy.quantity = 1;
			copy.equipped = false;
		}
		return copy;
	}
}
