package unnamed;

/**
 * Where the battle sprites stand: anchors[type] = {x, y} of a unit's strip - the enemies' kinds (0-14)
 * on the right, the hero's (15-20) on the left; an enemy kind on the hero's side stands at 176 - x -,
 * offsets[type][0][1] = the unit's middle from its x, effectAnchors[effect] = {x, y, mirrored x, mirrored y}.
 */
public final class BattleData {
	public static final int[][] anchors = new int[21][];
	public static final int[][][] offsets = new int[21][][];
	public static final int[][] effectAnchors = new int[15][];

	static {
		for (int type = 0; type < anchors.length; ++type) {
			anchors[type] = new int[] {type < 15 ? 116 : 20, 100};
			offsets[type] = new int[][] {{0, 20}};
		}
		for (int effect = 0; effect < effectAnchors.length; ++effect) {
			effectAnchors[effect] = new int[] {20, 104, 116, 104};
		}
	}
}
