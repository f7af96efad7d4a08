package unnamed;

import java.util.Vector;

/**
 * One event of the world map (a record of a chapter's .map file): what it is (type), when it may
 * happen (flags required and forbidden, a condition, a gold requirement, a quest), what it does
 * (flags granted, gold, an item given, a text shown, a fight) and its rewards. Also the rewards a
 * map fight hands the battle (GameContext.rewards).
 */
public final class GameEvent {
	public int id;
	/** 0 shop, 1 heal, 3 dialog, 4/6/12-15 rewards and dialogs, 5 side quest, 7/8/9 fights, 10 chapter end, 11 main quest, 16 move, 17 party change */
	public int type;
	public int subtype;
	/** index of the text among the chapter's event texts (LocationTable) */
	public int textIndex;
	/** portrait shown with the text (icon_ch_NN), 0 none */
	public int iconId;
	/** note unlocked by the event, -1 none */
	public int unlockId = -1;
	public int value;
	public int enemyId;
	/** gold added (or taken when negative) when the event happens */
	public int goldChange;
	public long grantedFlags;
	public long linkedFlags;
	/** item given: -1 none, 0 item, 1 special item, 2 supply, 3 bonus, 4 relic */
	public int rewardType = -1;
	public int rewardId;
	public int rewardCount;
	public boolean rewardById;
	/** 0 none, above 0 at least this much gold, below 0 less than minus this much */
	public int goldRequirement;
	public long requiredFlags;
	public long forbiddenFlags;
	/** -1 none, 0 item, 1 special item, 2 equipped weapon, 3 equipped armour, 4 relic */
	public int conditionType = -1;
	public int conditionId;
	public int conditionValue;
	public boolean conditionInverted;
	/** flags set when the offer (side quest, fight) is declined */
	public long declineFlags;
	public long declineMask;
	public int questStep = -1;
	public int questId;
	/** 1 main quest, 2 side quest */
	public int questKind;
	public int bonusGold;
	public int experienceReward;
	public Vector weaponIds = new Vector();
	public Vector armorIds = new Vector();
	public Vector potionIds = new Vector();
	public Vector charmIds = new Vector();
	public Vector amuletIds = new Vector();

	public GameEvent(byte id, byte type) {
		this.id = id;
		this.type = type;
	}

	public final void setFlags(long granted, long linked) {
		this.grantedFlags = granted;
		this.linkedFlags = linked;
	}

	public final void setReward(int type, int id, int count, boolean byId) {
		this.rewardType = type;
		this.rewardId = id;
		this.rewardCount = count;
		this.rewardById = byId;
	}

	public final void setRequirements(long required, long forbidden) {
		this.requiredFlags = required;
		this.forbiddenFlags = forbidden;
	}

	public final void setCondition(int type, int id, int value, boolean inverted) {
		this.conditionType = type;
		this.conditionId = id;
		this.conditionValue = value;
		this.conditionInverted = inverted;
	}

	public final void setDecline(long flags, long mask) {
		this.declineFlags = flags;
		this.declineMask = mask;
	}

	public final void release() {
		this.weaponIds.removeAllElements();
		this.armorIds.removeAllElements();
		this.potionIds.removeAllElements();
		this.charmIds.removeAllElements();
		this.amuletIds.removeAllElements();
	}
}
