/*
 * Loads a map in stages that must run in order, because they share the Packet cursor in data.
 * loadMapBytes stores the bytes, loadMapHeader reads the sizes and tile images, loadMapTiles reads
 * the three layers and the collision grid, and loadMapObjects reads the object images and objects,
 * then drops the cursor. resetMap clears the loaded state but keeps mapBytes. The camera is a
 * top-left world position clamped to the map. A frame draws the background, then the middle layer
 * (which also steps the object animations), then the objects by index with their depths, then the
 * foreground.
 */
package com.galmelix.view.map;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;
import com.galmelix.markup.ImageLoader;
import com.galmelix.markup.Packet;
import com.galmelix.markup.Point;
import com.galmelix.view.canvas.GameView;

/**
 * The scene map: tiles, collision, the object layer and the camera over GameView's design-size
 * view. All positions are world pixels unless named tiles.
 */
public final class MapUtil {
	/**
	 * Default is 32 until loadMapHeader overwrites it with the header value.
	 */
	public static int tileWidth = 32;
	public static int tileHeight = 32;
	// 地图宽高（格数）
	public static int mapWidth;
	public static int mapHeight;
	private static byte mapFlag;
	private static byte[] mapBytes;
	/**
	 * Read cursor shared by the load stages. It is null after loadMapObjects, so reading again
	 * needs a new loadMapHeader.
	 */
	private static Packet data;
	private static Image[] tileImages;
	// 背景层、中间层、前景层
	private static byte[][][] layers;
	// -1 可走, 0 阻挡, 1..4 斜角
	private static int[][] collision;
	private static SpriteLayer spriteLayer;
	private static int cameraX;
	private static int cameraY;
	// Slide direction by corner kind 1..4 and move direction 0 up, 1 down, 2 left, 3 right.
	private static final int[][] SLIDE = { { -1, 0, -1, 2 }, { -1, 1, 2, -1 }, { 0, -1, -1, 3 }, { 1, -1, 3, -1 } };

	/**
	 * The map of packet 0x01030001, big-endian, strings as writeUTF:
	 * short tileWidth, short tileHeight, short mapWidth, short mapHeight (tiles);
	 * byte n, n x UTF tile image ("map/<name>"); three layers (background, layer, foreground) of
	 * mapHeight x mapWidth bytes, row by row, each a tile image index or -1 for none;
	 * mapHeight x mapWidth collision bytes (-1 walkable, 0 blocked, 1..4 corner that slides);
	 * byte m, m x UTF object image ("map/<name>"); short k, k x {byte image, byte transform,
	 * short x, short y} objects drawn bottom-anchored at world x, y.
	 */
	public static void loadMapBytes(byte[] bytes) {
		mapBytes = bytes;
	}

	public static void resetMap() {
		tileImages = null;
		layers = null;
		collision = null;
		spriteLayer = null;
		cameraX = 0;
		cameraY = 0;
	}

	private static Image[] readImages() {
		// The count byte comes first, then that many names, each loaded under "map/".
		Image[] images = new Image[data.readByte()];
		for (int i = 0; i < images.length; i++) {
			images[i] = ImageLoader.load("map/" + data.readString());
		}
		return images;
	}

	private static byte[][] readGrid() {
		// Each row is its own array of mapWidth bytes, so every grid is indexed [y][x].
		byte[][] grid = new byte[mapHeight][];
		for (int y = 0; y < mapHeight; y++) {
			grid[y] = data.readBytes(mapWidth);
		}
		return grid;
	}

	public static void loadMapHeader() {
		// A new Packet starts at the first byte, so the header stage must run before the others.
		data = new Packet(mapBytes);
		tileWidth = data.readShort();
		tileHeight = data.readShort();
		mapWidth = data.readShort();
		mapHeight = data.readShort();
		tileImages = readImages();
	}

	public static void loadMapTiles() {
		// Array initializers evaluate left to right, so the grids fill background, middle and
		// foreground in stream order, and the fourth grid read next is the collision grid.
		layers = new byte[][][] { readGrid(), readGrid(), readGrid() };
		byte[][] grid = readGrid();
		collision = new int[mapHeight][mapWidth];
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				// Widening a byte keeps its sign, so -1 stays -1 (walkable).
				collision[y][x] = grid[y][x];
			}
		}
	}

	public static void loadMapObjects() {
		Image[] images = readImages();
		int[][] objects = new int[data.readShort()][];
		for (int i = 0; i < objects.length; i++) {
			// Arguments evaluate left to right, matching the stream order: image, transform, x, y.
			objects[i] = new int[] { data.readByte(), data.readByte(), data.readShort(), data.readShort() };
		}
		spriteLayer = new SpriteLayer(GameView.designWidth, GameView.designHeight);
		spriteLayer.setObjects(images, objects);
		data = null;
	}

	public static void setMapFlag(byte flag) {
		mapFlag = flag;
	}

	public static int getCameraX() {
		return cameraX;
	}

	public static int getCameraY() {
		return cameraY;
	}

	private static int clampX(int px) {
		// Centres the view on px, then clamps it to the map. Example: a 240-wide view on a 40-tile
		// map of 32 px (1280 px). px 100 gives -20, clamped to 0. px 1200 gives min(1080, 1040) =
		// 1040. On a map narrower than the view the upper bound is negative, and max makes it 0.
		return Math.max(0, Math.min(px - (GameView.designWidth >> 1), mapWidth * tileWidth - GameView.designWidth));
	}

	private static int clampY(int py) {
		return Math.max(0, Math.min(py - (GameView.designHeight >> 1), mapHeight * tileHeight - GameView.designHeight));
	}

	public static void centerCamera(int px, int py) {
		cameraX = clampX(px);
		cameraY = clampY(py);
	}

	// Moves half of the way to the centred camera each frame.
	public static void scrollCamera(int px, int py) {
		// Integer division: a camera at 0 with target 100 goes 50, 75, 87, and so on. A 1 px gap
		// stays, because 1 / 2 is 0.
		cameraX += (clampX(px) - cameraX) / 2;
		cameraY += (clampY(py) - cameraY) / 2;
	}

	public static Point toTile(int px, int py) {
		// Integer division truncates toward zero, so pixel -1 maps to tile 0 rather than -1.
		return new Point(px / tileWidth, py / tileHeight);
	}

	public static boolean isInside(int tx, int ty) {
		return tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight;
	}

	public static boolean isBlocked(int tx, int ty) {
		// Indexes [ty][tx] with no bounds check, so call isInside first.
		return collision[ty][tx] == 0;
	}

	public static boolean isWalkable(int tx, int ty) {
		return collision[ty][tx] == -1;
	}

	public static boolean canSlide(int tx, int ty) {
		return collision[ty][tx] >= 1 && collision[ty][tx] <= 4;
	}

	public static int getSlideDirection(int moveDir, int tx, int ty) {
		// Valid only where canSlide holds: kinds 1..4 become rows 0..3, and moveDir 0..3 picks the
		// column.
		return SLIDE[collision[ty][tx] - 1][moveDir];
	}

	// PathFinder's grid, rows by columns: -1 walkable.
	public static int[][] getCollisionGrid() {
		// Returns the live array, not a copy, so any change made by the caller changes collision
		// here.
		return collision;
	}

	public static boolean isVisible(int px, int py, int marginX, int marginY) {
		// The margins widen the view rectangle on every side, so objects just off screen still
		// count as visible.
		return px >= cameraX - marginX && px < cameraX + GameView.designWidth + marginX
				&& py >= cameraY - marginY && py < cameraY + GameView.designHeight + marginY;
	}

	private static void drawTiles(CanvasPainter g, byte[][] layer) {
		// Visits only the tiles under the camera window. With the camera at 40 and 32 px tiles, x0
		// is 1. x1 and y1 are capped at the last tile; x0 and y0 are never negative because the
		// camera is clamped.
		int x0 = cameraX / tileWidth;
		int y0 = cameraY / tileHeight;
		int x1 = Math.min(mapWidth - 1, (cameraX + GameView.designWidth) / tileWidth);
		int y1 = Math.min(mapHeight - 1, (cameraY + GameView.designHeight) / tileHeight);
		for (int ty = y0; ty <= y1; ty++) {
			for (int tx = x0; tx <= x1; tx++) {
				int index = layer[ty][tx];
				// Skips -1 (no tile) and any null slot in tileImages.
				if (index >= 0 && tileImages[index] != null) {
					g.drawAligned(tileImages[index], tx * tileWidth - cameraX, ty * tileHeight - cameraY, 20);
				}
			}
		}
	}

	public static void drawBackground(CanvasPainter g) {
		// Clears to black first, so empty cells and any area outside the map show black.
		g.setColor(0);
		g.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
		// layers is null until loadMapTiles runs, so until then only the black fill is drawn.
		if (layers != null) {
			drawTiles(g, layers[0]);
		}
	}

	// Also steps the object layer's animations, once a frame.
	public static void drawLayer(CanvasPainter g) {
		if (layers != null) {
			drawTiles(g, layers[1]);
			// Stepping the animations here means they advance only while a map is drawn.
			spriteLayer.update();
		}
	}

	public static int getObjectCount() {
		// Before loadMapObjects the count is 0, so callers looping up to it draw nothing.
		return spriteLayer == null ? 0 : spriteLayer.getCount();
	}

	public static int getObjectDepth(int i) {
		return spriteLayer.getDepth(i);
	}

	public static void drawObject(CanvasPainter g, int i) {
		spriteLayer.drawObject(g, i);
	}

	public static void drawForeground(CanvasPainter g) {
		if (layers != null) {
			drawTiles(g, layers[2]);
		}
	}
}
