package unnamed;

/**
 * The sound volume steps; step 4 is sound off.
 */
public final class Difficulty {

	public static final int[] percentages = new int[] { 25, 50, 75, 100, 0 };
}
