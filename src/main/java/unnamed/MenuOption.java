package unnamed;

/**
 * One choice in a map place's menu (the places tab): its name (map.txt line 128 + textIndex),
 * the quest flags that show it, and the events it runs (the first one whose rules hold).
 */
public final class MenuOption {
	public int textIndex;
	/**
	 * Bit masks of quest flags; a long holds up to 64 flags.
	 */
	public long requiredFlags;
	public long forbiddenFlags;
	public GameEvent[] events;

	/**
	 * Events are assigned after construction and are null until then.
	 */
	public MenuOption(int textIndex, long requiredFlags, long forbiddenFlags) {
		this.textIndex = textIndex;
		this.requiredFlags = requiredFlags;
		this.forbiddenFlags = forbiddenFlags;
	}
}
