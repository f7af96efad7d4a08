package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The scrolling map of a chapter: its tile layers (each an int[] of the width in tiles followed
 * by the tile numbers row by row, -1 empty) drawn from the tile texture, the nodes with their
 * markers, the hero's animated marker, the routes from the current node (chosen with
 * selectNext/selectPrevious) and the hero's travel along a route.
 */
public final class MapView {
	/** the chapter's nodes, by index */
	public MapNode[] nodeData;
	public MapNode currentNode;
	/** the node the chosen route leads to, or the node being travelled to */
	public int selectedNode = -1;
	/** the hero's marker is moving along a route */
	public boolean travelling;
	/** the view is moving to its target */
	public boolean animating;
	private Image texture;
	private int tileWidth;
	private int tileHeight;
	private int layerCount;
	private int[][] layers;
	private int screenWidth;
	private int screenHeight;
	private int mapWidth;
	private int mapHeight;
	private int viewX;
	private int viewY;
	private int targetX;
	private int targetY;
	private int routeIndex;
	private int markerX;
	private int markerY;
	private int fromX;
	private int fromY;
	private int travelTime;
	private int travelDuration;
	private int animTime;

	public MapView(Image texture, int tileWidth, int tileHeight, int layerCount, int[][] layers, int screenWidth, int screenHeight) {
		this.texture = texture;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.layerCount = layerCount;
		this.layers = layers;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	/** lays the node layer over the tiles: the map's size in pixels that bounds the view */
	public final void buildNodes() {
		// The first entry of layer 0 is its width in tiles, and layer 0 alone sets the map size.
		// For example, 20 columns of 16-pixel tiles and 300 tile numbers give 320 x 240 pixels. A
		// width of 0 divides by zero.
		int columns = this.layers[0][0];
		this.mapWidth = columns * this.tileWidth;
		this.mapHeight = (this.layers[0].length - 1) / columns * this.tileHeight;
		this.selectedNode = -1;
		this.travelling = false;
		this.animating = false;
	}

	/** puts the hero on a node; the view follows, sliding when smooth */
	public final void setPosition(int node, boolean smooth) {
		this.currentNode = this.nodeData[node];
		this.markerX = this.currentNode.x;
		this.markerY = this.currentNode.y;
		this.lookAt(this.markerX, this.markerY, smooth);
	}

	/** back from choosing a route: the view returns to the node */
	public final void restorePosition(int node, boolean smooth) {
		this.selectedNode = -1;
		this.setPosition(node, smooth);
	}

	/** starts choosing a route from the current node, the first one not leading back */
	public final void showRoutes(int previousNode) {
		this.routeIndex = 0;
		// Picks the first route that does not lead back to previousNode. If every route leads
		// back, index 0 is chosen.
		for (int idx = 0; idx < this.currentNode.routes.size(); ++idx) {
			if (this.routeTarget(idx) != previousNode) {
				this.routeIndex = idx;
				break;
			}
		}
		this.selectRoute();
	}

	public final void selectNext() {
		if (this.currentNode.routes.size() > 0) {
			// Wraps forward, e.g. with 3 routes 2 goes to 0.
			this.routeIndex = (this.routeIndex + 1) % this.currentNode.routes.size();
			this.selectRoute();
		}
	}

	public final void selectPrevious() {
		if (this.currentNode.routes.size() > 0) {
			// The size is added before subtracting so the modulo never goes negative, e.g. with 3
			// routes 0 goes to 2.
			this.routeIndex = (this.routeIndex + this.currentNode.routes.size() - 1) % this.currentNode.routes.size();
			this.selectRoute();
		}
	}

	/** moves the hero's marker from the current node to a node */
	public final void travelTo(int node) {
		this.selectedNode = node;
		// Travel starts from the marker, not from currentNode. A travel begun mid-route carries on
		// from where the marker stands.
		this.fromX = this.markerX;
		this.fromY = this.markerY;
		MapNode target = this.nodeData[node];
		int dx = target.x - this.fromX;
		int dy = target.y - this.fromY;
		// The duration comes from the x plus y distance at 120 pixels a second, with at least 300
		// ms. For example, dx 60 and dy 30 give 750 ms, while 20 pixels would give 166 and so 300.
		this.travelDuration = Math.max(300, (Math.abs(dx) + Math.abs(dy)) * 1000 / 120);
		this.travelTime = 0;
		this.travelling = true;
		this.animating = false;
	}

	public final void scrollUp(int pixels) {
		this.scrollTo(this.viewX, this.viewY - pixels);
	}

	public final void scrollDown(int pixels) {
		this.scrollTo(this.viewX, this.viewY + pixels);
	}

	public final void scrollLeft(int pixels) {
		this.scrollTo(this.viewX - pixels, this.viewY);
	}

	public final void scrollRight(int pixels) {
		this.scrollTo(this.viewX + pixels, this.viewY);
	}

	/** runs the travel, the view's slide and the marker's animation */
	public final void update(int delta) {
		this.animTime += delta;
		if (this.travelling) {
			this.travelTime += delta;
			MapNode target = this.nodeData[this.selectedNode];
			if (this.travelTime >= this.travelDuration) {
				// Snapping to the target at the end removes any rounding gap. currentNode is not
				// changed here.
				this.markerX = target.x;
				this.markerY = target.y;
				this.travelling = false;
			} else {
				// Straight-line movement; integer division truncates toward the start.
				this.markerX = this.fromX + (target.x - this.fromX) * this.travelTime / this.travelDuration;
				this.markerY = this.fromY + (target.y - this.fromY) * this.travelTime / this.travelDuration;
			}
			// During travel the view jumps with the marker instead of sliding.
			this.lookAt(this.markerX, this.markerY, false);
		} else if (this.animating) {
			// The slide moves delta / 3 pixels a frame, at least 1, e.g. 30 ms gives 10 pixels.
			int step = Math.max(1, delta / 3);
			this.viewX = approach(this.viewX, this.targetX, step);
			this.viewY = approach(this.viewY, this.targetY, step);
			this.animating = this.viewX != this.targetX || this.viewY != this.targetY;
		}
	}

	public final void paint(Graphics g, int width, int height, boolean showRoutes, int delta) {
		// At least one column, so the tile position below never divides by zero for a narrow or
		// missing texture.
		int columns = this.texture == null ? 1 : Math.max(1, this.texture.getWidth() / this.tileWidth);
		for (int layer = 0; layer < this.layerCount; ++layer) {
			int[] tiles = this.layers[layer];
			int mapColumns = tiles[0];
			int rows = (tiles.length - 1) / mapColumns;
			int firstColumn = Math.max(0, this.viewX / this.tileWidth);
			int firstRow = Math.max(0, this.viewY / this.tileHeight);
			// Only tiles from the view's top-left corner to the screen edge are drawn.
			for (int row = firstRow; row < rows && row * this.tileHeight - this.viewY < height; ++row) {
				for (int column = firstColumn; column < mapColumns && column * this.tileWidth - this.viewX < width; ++column) {
					int tile = tiles[1 + row * mapColumns + column];
					if (tile >= 0 && this.texture != null) {
						g.drawRegion(this.texture, tile % columns * this.tileWidth, tile / columns * this.tileHeight, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, column * this.tileWidth - this.viewX, row * this.tileHeight - this.viewY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		if (showRoutes && this.currentNode != null) {
			for (int idx = 0; idx < this.currentNode.routes.size(); ++idx) {
				MapNode target = this.nodeData[this.routeTarget(idx)];
				// The chosen route is drawn red, the others brown.
				g.setColor(target.index == this.selectedNode ? 0xD02020 : 0x402810);
				for (int offset = 0; offset < 2; ++offset) {
					g.drawLine(this.currentNode.x - this.viewX + offset, this.currentNode.y - this.viewY, target.x - this.viewX + offset, target.y - this.viewY);
				}
			}
		}

		for (int idx = 0; idx < this.nodeData.length; ++idx) {
			MapNode node = this.nodeData[idx];
			// Nodes with names of 3 or more characters get the location mark. Shorter names get
			// the waypoint mark.
			Image mark = node.name.length() >= 3 ? HudRenderer.locationMarkImage : HudRenderer.waypointMarkImage;
			if (mark != null) {
				g.drawImage(mark, node.x - this.viewX, node.y - this.viewY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		Sprite hero = HudRenderer.locationAnimSprite;
		if (hero != null) {
			// The hero's marker changes frame every 150 ms.
			hero.setFrame(this.animTime / 150 % hero.getFrameSequenceLength());
			// The sprite's bottom centre stands on the marker point.
			hero.setPosition(this.markerX - this.viewX - hero.getWidth() / 2, this.markerY - this.viewY - hero.getHeight());
			hero.paint(g);
		}
	}

	public final void release() {
		if (this.nodeData != null) {
			for (int idx = 0; idx < this.nodeData.length; ++idx) {
				this.nodeData[idx] = null;
			}
		}
		this.nodeData = null;
		this.currentNode = null;
		this.layers = null;
		this.texture = null;
	}

	private int routeTarget(int route) {
		return ((Integer) this.currentNode.routes.elementAt(route)).intValue();
	}

	private void selectRoute() {
		if (this.currentNode.routes.size() == 0) {
			this.selectedNode = -1;
			return;
		}
		this.selectedNode = this.routeTarget(this.routeIndex);
		MapNode target = this.nodeData[this.selectedNode];
		// While a route is being chosen, the view centres on the route's midpoint.
		this.lookAt((this.currentNode.x + target.x) / 2, (this.currentNode.y + target.y) / 2, true);
	}

	private void lookAt(int x, int y, boolean smooth) {
		// min comes before max, so a map smaller than the screen keeps the view at 0. For example,
		// a 240-pixel screen on a 640-pixel map at x 600 gives min(400, 480) = 400.
		this.targetX = Math.max(0, Math.min(this.mapWidth - this.screenWidth, x - this.screenWidth / 2));
		this.targetY = Math.max(0, Math.min(this.mapHeight - this.screenHeight, y - this.screenHeight / 2));
		if (!smooth) {
			this.viewX = this.targetX;
			this.viewY = this.targetY;
		}
		this.animating = this.viewX != this.targetX || this.viewY != this.targetY;
	}

	private void scrollTo(int x, int y) {
		// Scrolling by hand stops any slide.
		this.viewX = Math.max(0, Math.min(this.mapWidth - this.screenWidth, x));
		this.viewY = Math.max(0, Math.min(this.mapHeight - this.screenHeight, y));
		this.targetX = this.viewX;
		this.targetY = this.viewY;
		this.animating = false;
	}

	/**
	 * Moves by step without ever passing the target.
	 */
	private static int approach(int value, int target, int step) {
		if (value < target) {
			return Math.min(target, value + step);
		}
		return Math.max(target, value - step);
	}
}
