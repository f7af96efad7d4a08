package unnamed;

/** A screen position (x, y) with a z for depth. */
public final class Point {
	public int x;
	public int y;
	public int z;

	public Point(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
