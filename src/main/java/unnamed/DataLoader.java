package unnamed;

/**
 * Reads the game's data files. Characters: /data/text/characters.txt, one a line, fields split by ';':
 * id;name;kind;role;target;portrait;chapter;level;rank;hp;mp;stamina;attack;defense;speed;magic;luck;spirit;
 * crit;gold;skills;charms;potions;armours;weapons;amulets - the last six are lists split by ','
 * (potions as id*count, a leading 's' for a special potion), '-' for none; the first armour and weapon are worn.
 */
public final class DataLoader {

	/** the character with this id, ready for battle; null when there is none */
	public static Combatant loadCombatant(int id, String path) {
		String[] lines = TextTable.readLines(path);
		for (int idx = 0; idx < lines.length; ++idx) {
			String[] f = split(lines[idx], ';');
			// Lines with fewer than 26 fields are skipped. A line that has enough fields but a
			// non-numeric first field throws NumberFormatException.
			if (f.length >= 26 && Integer.parseInt(f[0]) == id) {
				return build(f);
			}
		}
		return null;
	}

	private static Combatant build(String[] f) {
		// kind, role, target and portrait are fields 2 to 5. The name in field 1 is not read here.
		Combatant c = new Combatant(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
		c.level = Integer.parseInt(f[6]);
		c.rank = Integer.parseInt(f[8]);
		// Field 10 (mp) also serves as savedMp. Energy, experience, the battle counters, statA and
		// statB start at 0.
		c.stats = new AnimationData(Integer.parseInt(f[0]), Integer.parseInt(f[7]), 0, Integer.parseInt(f[18]),
				Integer.parseInt(f[19]), 0, 0, 0, 0, Integer.parseInt(f[9]), Integer.parseInt(f[10]), Integer.parseInt(f[11]),
				0, Integer.parseInt(f[10]), Integer.parseInt(f[12]), Integer.parseInt(f[13]), Integer.parseInt(f[14]),
				Integer.parseInt(f[15]), Integer.parseInt(f[16]), Integer.parseInt(f[17]));
		if (c.stats.characterLevel > 1) {
			// Experience starts at exactly what the current level took to reach: level 3 starts
			// with 400. Level 1 keeps 0.
			c.stats.experience = (c.stats.characterLevel - 1) * (c.stats.characterLevel - 1) * 100;
		}
		String[] list = split(f[20], ',');
		for (int idx = 0; idx < list.length; ++idx) {
			if (!list[idx].equals("-")) {
				Ability skill = Factory.createSkill(Integer.parseInt(list[idx]));
				// Skills and charms read from the file start active and in use.
				skill.active = true;
				skill.inUse = true;
				c.addSkill(skill);
			}
		}
		list = split(f[21], ',');
		for (int idx = 0; idx < list.length; ++idx) {
			if (!list[idx].equals("-")) {
				Charm charm = Factory.createCharm(Integer.parseInt(list[idx]));
				charm.active = true;
				charm.inUse = true;
				c.addCharm(charm);
			}
		}
		list = split(f[22], ',');
		for (int idx = 0; idx < list.length; ++idx) {
			if (!list[idx].equals("-")) {
				// "s3*2" adds two special potions of id 3, each a separate object. A count of 0
				// adds none.
				boolean special = list[idx].charAt(0) == 's';
				String[] part = split(special ? list[idx].substring(1) : list[idx], '*');
				for (int n = Integer.parseInt(part[1]); n > 0; --n) {
					c.addPotion(Factory.createConsumable(Integer.parseInt(part[0]), special));
				}
			}
		}
		list = split(f[23], ',');
		for (int idx = 0; idx < list.length; ++idx) {
			if (!list[idx].equals("-")) {
				// Every listed armour is passed to equipArmor in file order, and weapons the same
				// way below.
				c.equipArmor(Factory.createArmor(Integer.parseInt(list[idx])));
			}
		}
		list = split(f[24], ',');
		for (int idx = 0; idx < list.length; ++idx) {
			if (!list[idx].equals("-")) {
				c.equipWeapon(Factory.createWeapon(Integer.parseInt(list[idx])));
			}
		}
		list = split(f[25], ',');
		for (int idx = 0; idx < list.length; ++idx) {
			if (!list[idx].equals("-")) {
				c.addAmulet(Factory.createAmulet(Integer.parseInt(list[idx])));
			}
		}
		return c;
	}

	/** the parts of a line between the separators */
	public static String[] split(String line, char separator) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		int at;
		while ((at = line.indexOf(separator, start)) != -1) {
			parts.addElement(line.substring(start, at));
			start = at + 1;
		}
		parts.addElement(line.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// ---- the world map ----

	/** the lines of the .map file being read by loadMapData, and the next one to read */
	private static String[] mapLines;
	private static int mapLine;

	/**
	 * Reads one node of a chapter's map (/data/text/0N.map) into Factory.loadedNodes and returns
	 * the index of the next; index 0 opens the file. Format, one record a line ('#' a comment):
	 * the number of nodes; then per node "N index x y redirect enemy backdrop routes name"
	 * (routes: node indices split by ',', '-' none; name: the rest of the line, '-' none),
	 * followed by its events "E key=value ..." and its place options "O textIndex required forbidden",
	 * each with its events "OE key=value ...". Event keys: id type sub text icon unlock value enemy
	 * gold (gold change) grant link reward=type:id:count[:byid] needgold req forb
	 * cond=type:id:value[:not] decline declinemask step quest kind (1 main, 2 side) bonus (bonus gold)
	 * exp weapons armors potions charms amulets (id lists split by ',').
	 */
	public static int loadMapData(int index, String path) {
		// Index 0 reads the file, sizes loadedNodes from the count line, and steps past that line.
		if (index == 0) {
			mapLines = TextTable.readLines(path);
			mapLine = 0;
			Factory.loadedNodes = new MapNode[Integer.parseInt(nextMapLine().trim())];
			mapLine++;
		}
		String[] f = split(nextMapLine(), ' ');
		StringBuffer name = new StringBuffer();
		// f[0] is the "N" tag. The name is fields 8 onward joined again with single spaces, so a
		// name may contain spaces.
		for (int idx = 8; idx < f.length; ++idx) {
			name.append(idx > 8 ? " " : "").append(f[idx]);
		}
		MapNode node = new MapNode(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
				Integer.parseInt(f[5]), Integer.parseInt(f[6]), name.toString().equals("-") ? "" : name.toString());
		String[] routes = split(f[7], ',');
		for (int idx = 0; idx < routes.length; ++idx) {
			if (!routes[idx].equals("-")) {
				node.routes.addElement(new Integer(Integer.parseInt(routes[idx])));
			}
		}
		// Moves past the N line so that the loop reads this node's own records.
		mapLine++;
		java.util.Vector events = new java.util.Vector();
		java.util.Vector options = new java.util.Vector();
		java.util.Vector optionEvents = null;
		String line;
		// Stops at the next "N " line or at the end of the file, leaving that line for the next
		// call. Lines of any other kind are skipped.
		while ((line = nextMapLine()) != null && !line.startsWith("N ")) {
			if (line.startsWith("E ")) {
				events.addElement(parseEvent(line));
			} else if (line.startsWith("OE ")) {
				// An OE line must come after an O line of the same node; before one, optionEvents
				// is still null.
				optionEvents.addElement(parseEvent(line));
			} else if (line.startsWith("O ")) {
				// The events gathered so far belong to the previous option and are attached before
				// a new option begins. The last option is closed after the loop.
				closeOption(options, optionEvents);
				String[] o = split(line, ' ');
				options.addElement(new MenuOption(Integer.parseInt(o[1]), Long.parseLong(o[2]), Long.parseLong(o[3])));
				optionEvents = new java.util.Vector();
			}
			mapLine++;
		}
		closeOption(options, optionEvents);
		// A node with no events or options keeps whatever MapNode itself sets.
		if (events.size() > 0) {
			node.events = new GameEvent[events.size()];
			events.copyInto(node.events);
		}
		if (options.size() > 0) {
			node.options = new MenuOption[options.size()];
			options.copyInto(node.options);
		}
		// Stored by the index read from the file, not by the call's index, so nodes may appear in
		// any order.
		Factory.loadedNodes[node.index] = node;
		// After the last node the lines are dropped, so the next read must start again with index
		// 0.
		if (index + 1 >= Factory.loadedNodes.length) {
			mapLines = null;
		}
		return index + 1;
	}

	/** a map layer file: its width in tiles on the first line, then the rows of tile numbers (-1 empty) */
	public static int[] loadLayer(String path) {
		String[] lines = TextTable.readLines(path);
		java.util.Vector tiles = new java.util.Vector();
		for (int idx = 0; idx < lines.length; ++idx) {
			// Every number goes into the array, the width included: layer[0] is the width and the
			// tiles start at layer[1]. Empty fields from repeated spaces are skipped.
			String[] f = split(lines[idx].trim(), ' ');
			for (int n = 0; n < f.length; ++n) {
				if (f[n].length() > 0) {
					tiles.addElement(f[n]);
				}
			}
		}
		int[] layer = new int[tiles.size()];
		for (int idx = 0; idx < layer.length; ++idx) {
			layer[idx] = Integer.parseInt((String) tiles.elementAt(idx));
		}
		return layer;
	}

	private static String nextMapLine() {
		// Skips blank lines and lines whose very first character is '#'.
		while (mapLine < mapLines.length && (mapLines[mapLine].trim().length() == 0 || mapLines[mapLine].startsWith("#"))) {
			mapLine++;
		}
		return mapLine < mapLines.length ? mapLines[mapLine] : null;
	}

	private static void closeOption(java.util.Vector options, java.util.Vector optionEvents) {
		if (optionEvents != null && optionEvents.size() > 0) {
			MenuOption option = (MenuOption) options.lastElement();
			option.events = new GameEvent[optionEvents.size()];
			optionEvents.copyInto(option.events);
		}
	}

	private static GameEvent parseEvent(String line) {
		String[] f = split(line, ' ');
		// Every field starts at zero. Fields without '=' are ignored.
		GameEvent event = new GameEvent((byte) 0, (byte) 0);
		for (int idx = 1; idx < f.length; ++idx) {
			int at = f[idx].indexOf('=');
			if (at < 0) {
				continue;
			}
			String key = f[idx].substring(0, at);
			String value = f[idx].substring(at + 1);
			// Used only by reward and cond. Their flag depends on whether a fourth part exists,
			// not on its value: "1:2:3:x" sets it.
			String[] v = split(value, ':');
			if (key.equals("id")) {
				event.id = Integer.parseInt(value);
			} else if (key.equals("type")) {
				event.type = Integer.parseInt(value);
			} else if (key.equals("sub")) {
				event.subtype = Integer.parseInt(value);
			} else if (key.equals("text")) {
				event.textIndex = Integer.parseInt(value);
			} else if (key.equals("icon")) {
				event.iconId = Integer.parseInt(value);
			} else if (key.equals("unlock")) {
				event.unlockId = Integer.parseInt(value);
			} else if (key.equals("value")) {
				event.value = Integer.parseInt(value);
			} else if (key.equals("enemy")) {
				event.enemyId = Integer.parseInt(value);
			} else if (key.equals("gold")) {
				event.goldChange = Integer.parseInt(value);
			} else if (key.equals("grant")) {
				event.grantedFlags = Long.parseLong(value);
			} else if (key.equals("link")) {
				event.linkedFlags = Long.parseLong(value);
			} else if (key.equals("reward")) {
				event.setReward(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), v.length > 3);
			} else if (key.equals("needgold")) {
				event.goldRequirement = Integer.parseInt(value);
			} else if (key.equals("req")) {
				event.requiredFlags = Long.parseLong(value);
			} else if (key.equals("forb")) {
				event.forbiddenFlags = Long.parseLong(value);
			} else if (key.equals("cond")) {
				event.setCondition(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), v.length > 3);
			} else if (key.equals("decline")) {
				event.declineFlags = Long.parseLong(value);
			} else if (key.equals("declinemask")) {
				event.declineMask = Long.parseLong(value);
			} else if (key.equals("step")) {
				event.questStep = Integer.parseInt(value);
			} else if (key.equals("quest")) {
				event.questId = Integer.parseInt(value);
			} else if (key.equals("kind")) {
				event.questKind = Integer.parseInt(value);
			} else if (key.equals("bonus")) {
				event.bonusGold = Integer.parseInt(value);
			} else if (key.equals("exp")) {
				event.experienceReward = Integer.parseInt(value);
			} else {
				// Any key not matched above, not only "amulets", lands in amuletIds.
				java.util.Vector ids = key.equals("weapons") ? event.weaponIds : key.equals("armors") ? event.armorIds
						: key.equals("potions") ? event.potionIds : key.equals("charms") ? event.charmIds : event.amuletIds;
				String[] list = split(value, ',');
				for (int n = 0; n < list.length; ++n) {
					// Ids are stored as Byte, so each must lie in -128..127 or parsing throws.
					ids.addElement(new Byte(Byte.parseByte(list[n])));
				}
			}
		}
		return event;
	}
}
