package unnamed;

/**
 * Frame tables of the sprite strips: frames[id][frame] = {x in the strip, dx, dy}, one entry more
 * than the frames (its x ends the last frame). Ids 0..20 are the unit types (strips of 40x48 frames,
 * 41 pixels apart), 21..35 the effects of BattleData.effectAnchors (eight 40x40 frames).
 */
public final class FrameData {
	/** frames in the strip of each unit type */
	private static final int[] UNIT_FRAMES = {3, 3, 14, 24, 10, 12, 12, 12, 12, 12, 10, 12, 12, 16, 3, 28, 28, 28, 28, 28, 28};

	public static final int[][][] frames = new int[36][][];

	static {
		for (int id = 0; id < frames.length; ++id) {
			int count = id < UNIT_FRAMES.length ? UNIT_FRAMES[id] : 8;
			frames[id] = new int[count + 1][];
			for (int frame = 0; frame <= count; ++frame) {
				frames[id][frame] = new int[] {frame * 41, 0, 0};
			}
		}
	}
}
