package unnamed;

import java.util.Vector;

/**
 * A place or waypoint on a chapter's map: its position in map pixels, its name, the nodes its
 * routes lead to, the events that happen on arrival, the place's menu and its random encounters.
 */
public final class MapNode {
	public int index;
	public int x;
	public int y;
	/** the node the hero is put on when he stands here (the node itself unless it forwards) */
	public int redirectNode;
	public String name;
	/** indices (Integer) of the nodes a route leads to */
	public Vector routes = new Vector();
	public GameEvent[] events;
	public MenuOption[] options;
	private int enemy;
	private int backdrop;

	/**
	 * Routes start empty. Events and options stay null until they are assigned.
	 */
	public MapNode(int index, int x, int y, int redirectNode, int enemy, int backdrop, String name) {
		this.index = index;
		this.x = x;
		this.y = y;
		this.redirectNode = redirectNode;
		this.enemy = enemy;
		this.backdrop = backdrop;
		this.name = name;
	}

	/** the character id met at random here, 0 none */
	public final int encounterEnemy() {
		return this.enemy;
	}

	/** the battle backdrop of fights here */
	public final int encounterGroup() {
		return this.backdrop;
	}
}
