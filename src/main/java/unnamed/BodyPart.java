package unnamed;

/** A weapon (item type 1): a blow does attack times minValue..maxValue tenths; style 0 blade, 1 axe, 2 staff. */
public final class BodyPart extends Item {
	public int style;

	public final void equip(Combatant owner) {
		if (owner.weapons != null) {
			for (int idx = 0; idx < owner.weapons.length; ++idx) {
				if (owner.weapons[idx] != null) {
					owner.weapons[idx].equipped = false;
				}
			}
		}
		this.equipped = true;
	}

	public final void unequip(Combatant owner) {
		this.equipped = false;
	}

	public final BodyPart copy(boolean keepState) {
		BodyPart copy = new BodyPart();
		this.copyInto(copy);
		copy.style = this.style;
		if (!keepState) {
			copy.quantity = 1;
			copy.equipped = false;
		}
		return copy;
	}
}
