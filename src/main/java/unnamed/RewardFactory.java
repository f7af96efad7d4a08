package unnamed;

import java.util.Vector;

/** Picks the next action of a computer-controlled Combatant: one it can pay for and may use now. */
public final class RewardFactory {

	/** a random usable skill, charm or (when hurt) potion of c (tries: unused); skill 0 when none */
	public static Item chooseAction(Combatant c, int tries) {
		Vector usable = new Vector();
		// A stunned combatant gets no candidates and falls back to skill 0.
		if (c.stunned <= 0) {
			// Skills are skipped while guardBonus is positive, and charms while guardValue is.
			if (c.skills != null && c.guardBonus <= 0) {
				for (int idx = 0; idx < c.skills.length; ++idx) {
					if (c.skills[idx].active && c.skills[idx].isAvailable() && c.skills[idx].cost <= c.getStamina()) {
						usable.addElement(c.skills[idx]);
					}
				}
			}
			if (c.charms != null && c.guardValue <= 0) {
				for (int idx = 0; idx < c.charms.length; ++idx) {
					if (c.charms[idx].active && c.charms[idx].isAvailable() && c.charms[idx].cost <= c.getCurMp()) {
						usable.addElement(c.charms[idx]);
					}
				}
			}
			Ability2[] potions = c.getActivePotions();
			// Only below a third of max HP: 9 of 30 qualifies (27 < 30), but 10 does not.
			if (potions != null && c.getCurHp() * 3 < c.stats.getMaxHp()) {
				// Only one random potion joins, so it is as likely as any single skill.
				usable.addElement(potions[GameContext.random.nextInt(potions.length)]);
			}
		}
		if (usable.size() == 0) {
			return Factory.createSkill(0);
		}
		return (Item) usable.elementAt(GameContext.random.nextInt(usable.size()));
	}
}
