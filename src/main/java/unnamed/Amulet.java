package unnamed;

/** An amulet or relic (item type 5): while carried it raises one stat (effectType 0 hp, 1 attack, 2 defence, 3 magic, 4 critical chance) by effectValue. */
public final class Amulet extends Item {
	public final void equip(Combatant owner) {
		if (!this.equipped) {
			this.equipped = true;
			this.change(owner.stats, this.effectValue);
		}
	}

	public final void unequip(Combatant owner) {
		if (this.equipped) {
			this.equipped = false;
			this.change(owner.stats, -this.effectValue);
		}
	}

	private void change(AnimationData stats, int amount) {
		switch (this.effectType) {
			case 0:
				stats.maxHp += amount;
				stats.setHp(stats.hp);
				break;
			case 1:
				stats.attack += amount;
				break;
			case 2:
				stats.defense += amount;
				break;
			case 3:
				stats.magic += amount;
				break;
			default:
				stats.critChance += amount;
		}
	}
}
