/*
 * Builds a hero with non-default values in every field that describe reads, renders it to text,
 * saves it to slot 2, clears the player and loads it back. The loaded GameContext.player must
 * render to the identical text, and the slot's name must show the chapter and the character level.
 * Slot 3 is expected to be empty, so loading it fails and its name is the placeholder.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Saving: a hero with items of every kind saved and loaded again; an empty slot. */
public class SaveTest {

	/** every part of the hero that a save keeps, as text */
	private static String describe(Combatant hero) {
		// One line of scalar fields, then one line per item across the six lists, so any lost or
		// reordered value changes the text.
		StringBuffer text = new StringBuffer();
		AnimationData s = hero.stats;
		text.append(hero.level).append(' ').append(hero.getCharacterLevel()).append(' ').append(s.hp).append(' ').append(s.mp).append(' ')
				.append(s.stamina).append(' ').append(s.maxHp).append(' ').append(s.experience).append(' ').append(s.gold).append(' ')
				.append(s.attack).append(' ').append(s.statA).append(' ').append(s.statB).append(' ').append(s.battleCount).append(' ')
				.append(hero.currentNode).append(' ').append(hero.previousNode).append(' ').append(hero.questFlags).append(' ')
				.append(hero.hintFlags).append(' ').append(hero.mainQuest).append(' ').append(hero.mainQuestStep).append(' ')
				.append(hero.sideQuest).append(' ').append(hero.sideQuestStep).append(' ').append(hero.relicsFound).append(' ')
				.append(hero.levelStartTime).append(' ').append(hero.notes[0]).append(' ').append(hero.getCurrentArmor().id).append(' ')
				.append(hero.getCurrentWeapon().id).append('\n');
		// The lists are read without null checks, so describe needs a hero whose six lists all
		// exist.
		Item[][] lists = new Item[][] { hero.armors, hero.weapons, hero.potions, hero.skills, hero.charms, hero.amulets };
		for (int i = 0; i < lists.length; i++) {
			for (int j = 0; j < lists[i].length; j++) {
				Item item = lists[i][j];
				// The class name and the three flags are part of each line, so an item restored as
				// another subtype or with a flag flipped fails the comparison.
				text.append(item.getClass().getName()).append(item.id).append(' ').append(item.name).append(' ').append(item.quantity)
						.append(item.inUse).append(item.active).append(item.equipped);
				if (item instanceof Ability2) {
					text.append(((Ability2) item).special);
				}
				text.append('\n');
			}
		}
		return text.toString();
	}

	@Test
	public void aHeroSavedAndLoadedIsTheSame() {
		Phone.start();
		Combatant hero = DataLoader.loadCombatant(0, "/data/text/characters.txt");
		hero.level = 3;
		hero.stats.addExperience(500);
		hero.stats.gold = 345;
		hero.stats.setHp(17);
		hero.equipArmor(Factory.createArmor(2));
		hero.getCurrentArmor();
		// The second armour is equipped through the item itself, so the equipped flag comes from
		// Item.equip.
		hero.armors[1].equip(hero);
		hero.equipWeapon(Factory.createWeapon(1));
		// The same weapon twice checks that duplicates survive the round trip.
		hero.equipWeapon(Factory.createWeapon(1));
		hero.addPotion(Factory.createConsumable(1, true));
		hero.potions[0].inUse = false;
		hero.addSkill(Factory.createSkill(4));
		hero.charms[1].inUse = false;
		hero.addAmulet(Factory.createAmulet(2));
		hero.moveTo(5);
		// Bit 40 lies above the low 32 bits: the value is 1099511627785, so a save keeping only an
		// int would lose it.
		hero.questFlags = 1L | 8L | (1L << 40);
		hero.hintFlags = 6;
		hero.mainQuest = 0;
		hero.mainQuestStep = 2;
		hero.sideQuest = 1;
		hero.sideQuestStep = 0;
		hero.relicsFound = 2;
		hero.levelStartTime = 1234L;
		hero.unlock(3);
		GameContext.player = hero;
		// The text is taken before saving, so it reflects the hero as built.
		String saved = describe(hero);
		assertTrue(GameContext.saveGame(2));
		// With the player cleared, only loadGame can supply the hero compared below.
		GameContext.player = null;
		assertTrue(GameContext.loadGame(2));
		assertEquals(saved, describe(GameContext.player));
		// The hero's level 3 appears as Chapter 3 in the slot's name.
		assertEquals("Chapter 3, level " + hero.getCharacterLevel(), FeatureFlags.saveSlotNames()[2]);
	}

	@Test
	public void anEmptySlotLoadsAsFalse() {
		Phone.start();
		assertFalse(GameContext.loadGame(3));
		assertEquals("---- ----", FeatureFlags.saveSlotNames()[3]);
	}
}
