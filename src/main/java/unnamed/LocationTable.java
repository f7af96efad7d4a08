package unnamed;

/**
 * The texts of one chapter's places (/data/lang/gb/locN.txt): main quests, main quest steps, side
 * quests, side quest steps, notes and event texts, each kind after a header line (#main, #mainstep,
 * #side, #sidestep, #note, #event). The offsets say, per chapter, where a kind starts in getText.
 */
public final class LocationTable {
	public static int[] sideQuestOffsets = new int[9];
	/** where the chapter's side quests end: the limit less the offset is their number */
	public static int[] sideQuestLimits = new int[9];
	public int[] mainQuestOffsets = new int[9];
	public int[] mainQuestStepOffsets = new int[9];
	public int[] sideQuestStepOffsets = new int[9];
	public int[] noteOffsets = new int[9];
	public int[] eventTextOffsets = new int[9];
	private String[] texts;

	public LocationTable(int level) {
		String[] lines = TextTable.readLines("/data/lang/gb/loc" + level + ".txt");
		this.texts = new String[lines.length];
		int count = 0;
		for (int idx = 0; idx < lines.length; ++idx) {
			String line = lines[idx];
			if (line.startsWith("#")) {
				if (line.equals("#main")) {
					this.mainQuestOffsets[level - 1] = count;
				} else if (line.equals("#mainstep")) {
					this.mainQuestStepOffsets[level - 1] = count;
				} else if (line.equals("#side")) {
					sideQuestOffsets[level - 1] = count;
				} else if (line.equals("#sidestep")) {
					sideQuestLimits[level - 1] = count;
					this.sideQuestStepOffsets[level - 1] = count;
				} else if (line.equals("#note")) {
					this.noteOffsets[level - 1] = count;
				} else if (line.equals("#event")) {
					this.eventTextOffsets[level - 1] = count;
				}
			} else {
				this.texts[count++] = line;
			}
		}
	}

	public final String getText(int index) {
		if (this.texts == null || index < 0 || index >= this.texts.length || this.texts[index] == null) {
			return "";
		}
		return this.texts[index];
	}

	public final void release() {
		this.texts = null;
	}
}
