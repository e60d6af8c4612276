/*
 * A single shared view that draws a clipped, scrolling map window from tile images and marks the
 * selected node with a pulsing four-part marker, a type icon and a name label. Key presses move
 * the selection along links between nodes. load, setTiles, setMapSize, setNodeTypes, setNames and
 * loadTiles supply the data; load must come before initialize, and paint reads all of it each
 * frame. select records a target, then paint animates non-instant moves a step per call before
 * clamping the offset so the map covers the window. Node ids are 1-based: positions, links, types,
 * names and keys are read at id - 1, while getPosition matches ids against column 2 of
 * nodePositions.
 */
package com.galmelix.view.map;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Image;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.GuildPanel;
import com.galmelix.view.menu.ImageAssets;
import com.galmelix.view.menu.ItemPanel;

public final class MapView {

	// 当前结点
	private int selected;

	// 上一个结点
	private int previous;

	/**
	 * Screen position of the window's top-left corner, set by initialize; every map draw adds it
	 * to the offset.
	 */
	private int originX;

	private int originY;

	// 标记滚动开始时的偏移点
	private int baseX;

	private int baseY;

	// 滚动的距离
	private int scrollX;

	private int scrollY;

	// 横竖方向需要滚动的距离
	private int deltaX;

	private int deltaY;

	// 滚动步长
	private int scrollStep = 20;

	// 地图偏移量
	private int offsetX;

	private int offsetY;

	// 选择图片大小
	private int markerWidth;

	private int markerHeight;

	private Image markerImage;

	// 地图块
	private Image[] tileImages;

	// 选择可视窗口宽，高度
	private int viewWidth;

	private int viewHeight;

	// 地图总宽，高度
	private int mapWidth;

	private int mapHeight;

	// 数据
	private int[][] nodePositions;

	private String[] keys;

	// 地图信息
	private short[][] tiles;

	// 连接关系
	private int[][] links;

	// 转换到下一节点
	private int nextIndex;

	/**
	 * Eight-step cycle indexed by GameView.frameCount in paint; values 0 to 3 map to marker gaps
	 * of 15, 12, 9 and 5 pixels, so the marker closes in and then opens out again.
	 */
	private int[] pulseFrames = { 0, 1, 2, 3, 3, 2, 1, 0 };

	// 结点类型(和平区，非安全区，战场)
	private byte[] nodeTypes;

	// 是否瞬时启动
	private boolean instant;

	// 游标位置
	private int cursorX;

	private int cursorY;

	// 滚动方向及是否正在滚动
	private boolean scrollLeft;

	private boolean scrollingX;

	private boolean scrollUp;

	private boolean scrollingY;

	// 起始结点
	private int startIndex;

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MapView instance = null;

	private String[] names;

	/**
	 * Gap in pixels between the cursor point and each marker copy, refreshed by paint from
	 * pulseFrames.
	 */
	private int markerOffset;

	private MapView() {
		// Both axes start out marked as scrolling, so moveDirection ignores key presses until a
		// select call, such as the one in initialize, sets instant.
		this.scrollingX = true;
		this.scrollingY = true;
	}

	public static MapView getInstance() {
		if (null == instance) {
			instance = new MapView();
		}
		return instance;
	}

	// 按键移动到相连的结点
	public final void onKeyPressed(int key) {
		// Each accepted key picks one column of the selected node's links row; any other key code
		// does nothing.
		if (key == 10) {
			moveDirection(2);
		} else if (key == 12) {
			moveDirection(3);
		} else if (key == 11) {
			moveDirection(0);
		} else if (key == 13) {
			moveDirection(1);
		}
	}

	private void moveDirection(int direction) {
		// Input is ignored while no node is selected or a non-instant move is still scrolling on
		// either axis. Node ids are 1-based, so a node's links row is at selected - 1. A link of -1
		// means there is no node in that direction.
		if (this.selected != -1 && (this.instant || !this.scrollingX && !this.scrollingY)) {
			int current = this.selected;
			int target = this.links[current - 1][direction];
			if (target != -1) {
				select(target, false);
				// Refreshes the detail panel with the new node's key only after select has changed
				// selected.
				showLevelDetail();
			}
		}
	}

	public final void setMapSize(int width, int height) {
		this.mapWidth = width;
		this.mapHeight = height;
	}

	public final void setTiles(short[][] tiles) {
		this.tiles = tiles;
	}

	/**
	 * 根据keys得到相应的位置信息
	 * 
	 * @param indexKey
	 */
	private int[] getPosition(int indexKey) {
		// Returns the first nodePositions row whose third column equals the id; an id with no
		// match yields {0, 0}.
		int[] position = new int[2];
		for (int i = 0; i < nodePositions.length; i++) {
			if (indexKey == nodePositions[i][2]) {
				position[0] = nodePositions[i][0];
				position[1] = nodePositions[i][1];
				break;
			}
		}
		return position;
	}

	/**
	 * Resets the scroll counters and marks both axes as scrolling. Instant mode centres the target
	 * at once: with viewWidth 482 and a node at x 600, offsetX becomes -600 + 241 = -359.
	 * Otherwise it stores the distance from the previous node, e.g. x 600 to x 400 gives deltaX
	 * -200 and sets scrollLeft, and paint animates it. previous is set last so the next move
	 * measures from this node.
	 */
	public final void select(int index, boolean instant) {
		this.instant = instant;
		this.selected = index;
		this.scrollX = 0;
		this.scrollY = 0;
		this.scrollingX = true;
		this.scrollingY = true;
		this.scrollLeft = false;
		this.scrollUp = false;
		int targetX = getPosition(this.selected)[0];
		int targetY = getPosition(this.selected)[1];
		if (instant) {
			this.offsetX = -targetX + (this.viewWidth >> 1);
			this.offsetY = -targetY + (this.viewHeight >> 1);
			// baseX and baseY are the offsets that the next animated move scrolls away from.
			this.baseX = this.offsetX;
			this.baseY = this.offsetY;
		} else {
			int fromX = getPosition(this.previous)[0];
			int fromY = getPosition(this.previous)[1];
			this.deltaX = targetX - fromX;
			this.deltaY = targetY - fromY;
			if (this.deltaX < 0) {
				this.scrollLeft = true;
			}
			if (this.deltaY < 0) {
				this.scrollUp = true;
			}
		}
		this.previous = this.selected;

	}

	/**
	 * Clips to the window and fills the background, steps any pending scroll, clamps the offsets,
	 * draws the tiles, the type icon, the marker and the name label, then lifts the clip to draw
	 * the fixed control icons.
	 */
	public final void paint(CanvasPainter painter) {
		painter.clipRect(this.originX, this.originY, this.viewWidth,
				this.viewHeight);
		painter.setColor(0x657E69);
		painter.fillRect(this.originX, this.originY, this.viewWidth,
				this.viewHeight);

		// 计算偏移X
		if (!this.instant && this.scrollingX) {
			if (this.scrollLeft) {
				this.scrollX -= this.scrollStep;
				if (this.scrollX < this.deltaX) {
					this.scrollX = this.deltaX;
					this.scrollingX = false;
				}
			} else {
				this.scrollX += this.scrollStep;
				if (this.scrollX >= this.deltaX) {
					this.scrollX = this.deltaX;
					this.scrollingX = false;
				}
			}
			this.offsetX = this.baseX - this.scrollX;
			if (!this.scrollingX) {
				this.baseX = this.offsetX;
			}
		}
		// Keeps the map edge from leaving a gap on the right; the next clamp keeps it from leaving
		// one on the left. With mapWidth 1000 and viewWidth 482, offsetX stays within [-518,
		// 0]. If the map is narrower than the window, the second clamp wins and offsetX becomes 0.
		if (this.offsetX + this.mapWidth < this.viewWidth) {
			this.offsetX = this.viewWidth - this.mapWidth;
		}
		if (this.offsetX > 0) {
			this.offsetX = 0;
		}
		// 计算偏移Y
		if (!this.instant && this.scrollingY) {
			if (this.scrollUp) {
				this.scrollY -= this.scrollStep;
				if (this.scrollY < this.deltaY) {
					this.scrollY = this.deltaY;
					this.scrollingY = false;
				}
			} else {
				this.scrollY += this.scrollStep;
				if (this.scrollY >= this.deltaY) {
					this.scrollY = this.deltaY;
					this.scrollingY = false;
				}
			}
			this.offsetY = this.baseY - this.scrollY;
			if (!this.scrollingY) {
				this.baseY = this.offsetY;
			}
		}
		if (this.offsetY + this.mapHeight < this.viewHeight) {
			this.offsetY = this.viewHeight - this.mapHeight;
		}
		if (this.offsetY > 0) {
			this.offsetY = 0;
		}
		// 画地图
		int length = this.tiles.length;
		for (int index = 0; index < length; ++index) {
			Image src = this.tileImages[this.tiles[index][0]];
			int dx = this.originX + this.offsetX;
			int dy = this.originY + this.offsetY;
			DialogHelper.drawImage(painter, src, dx + this.tiles[index][2], dy
					+ this.tiles[index][3], 36,
					this.tiles[index][1]);
		}
		// The cursor reads nodePositions by selected - 1, not by the column-2 search that select
		// uses. With no selection it keeps its last position, and the marker below is still drawn
		// there.
		if (this.selected != -1) {
			this.cursorX = this.originX + this.offsetX
					+ this.nodePositions[this.selected - 1][0];
			this.cursorY = this.originY + this.offsetY
					+ this.nodePositions[this.selected - 1][1];
		}

		length = this.pulseFrames.length;
		// frameCount modulo 8 indexes pulseFrames, so the marker gap repeats every eight frames.
		int frame = GameView.frameCount % length;
		switch (this.pulseFrames[frame]) {
		case 3:
			this.markerOffset = 5;
			break;
		case 2:
			this.markerOffset = 9;
			break;
		case 1:
			this.markerOffset = 12;
			break;
		case 0:
			this.markerOffset = 15;
			break;
		}
		// 结点类型图标
		if (this.selected != -1) {
			// Node types 0, 1 and 2 each draw their icon at the cursor; any other value draws
			// none.
			switch (this.nodeTypes[this.selected - 1]) {
			case 0:
				DialogHelper.drawImage(painter, ImageAssets.peaceIcon, this.cursorX,
						this.cursorY, 3, 0);
				break;
			case 1:
				DialogHelper.drawImage(painter, ImageAssets.wildernessIcon, this.cursorX,
						this.cursorY, 3, 0);
				break;
			case 2:
				DialogHelper.drawImage(painter, ImageAssets.battlefieldIcon, this.cursorX,
						this.cursorY, 3, 0);
				break;
			}
		}

		// Four copies of the marker image sit right, left, above and below the cursor, each pushed
		// out by markerOffset. The copies above and below swap width and height in their placement
		// and pass different last arguments to drawImage.
		DialogHelper.drawImage(painter, this.markerImage,
				this.cursorX + this.markerOffset, this.cursorY
						- (this.markerHeight >> 1), 20, 3);
		DialogHelper.drawImage(painter, this.markerImage,
				this.cursorX - this.markerOffset - this.markerWidth, this.cursorY
						- (this.markerHeight >> 1), 20, 0);

		DialogHelper.drawImage(painter, this.markerImage, this.cursorX
				- (this.markerHeight >> 1), this.cursorY - this.markerOffset - this.markerWidth,
				20, 5);
		DialogHelper.drawImage(painter, this.markerImage, this.cursorX
				- (this.markerHeight >> 1), this.cursorY + this.markerOffset,
				20, 6);

		// 结点名字
		if (this.selected != -1) {
			// The name label sits at the window's bottom-left, its background as wide as the text
			// and one line high.
			String name = this.names[this.selected - 1];
			int w = GameView.textStyle.stringWidth(name);
			int h = GameView.lineHeight;
			int bgX = this.originX;
			int bgY = this.originY + this.viewHeight - h;
			ItemPanel.drawBackground(painter, 5, bgX, bgY, w, h);
			painter.setColor(0xffffff);
			painter.drawText(name, bgX, bgY, 20);
		}

		// Resets the clip to the full screen so the controls drawn next are not limited to the map
		// window.
		painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);

		// The four direction icons sit left, above, right and below a confirm button at (610 + sw
		// + 20, 290), spaced by the icon size plus 20 pixels.
		int sw = ImageAssets.dirIcon.getWidth();
		int sh = ImageAssets.dirIcon.getHeight();
		DialogHelper.drawImage(painter, ImageAssets.dirIcon, 610+sw+20, 290-sh-20, 0, 3);
		DialogHelper.drawImage(painter, ImageAssets.dirIcon, 610+sw*2+40, 290, 0, 6);
		DialogHelper.drawImage(painter, ImageAssets.dirIcon, 610, 290, 0, 5);

		DialogHelper.drawImage(painter, ImageAssets.dirIcon, 610+sw+20, 290+sh+20, 0, 0);
		
		DialogHelper.drawImage(painter, ImageAssets.sureButton, 610+sw+20, 290, 0, 0);
	}

	/**
	 * Jumps to the node without scrolling, which also makes it the start point of the next
	 * animated move through previous.
	 */
	public final void setCurrentNode(int currentNode) {
		select(currentNode, true);
		this.selected = currentNode;
	}

	public final void setNextIndex(int nextIndex) {
		this.nextIndex = nextIndex;
	}

	/**
	 * 地图数据
	 * 
	 * @param nodePositions
	 *            结点位置
	 * @param links
	 *            连接关系
	 * @param keys
	 *            索引关键字
	 * @param selected
	 *            当前选中位置
	 * @param startIndex
	 *            起始结点
	 */
	public final void load(int[][] nodePositions, int[][] links, String[] keys,
			int selected, int startIndex) {
		// Keeps the passed arrays themselves; nextIndex starts at the selected node until
		// setNextIndex changes it.
		this.nodePositions = nodePositions;
		this.links = links;
		this.keys = keys;
		this.selected = selected;
		// 下一节点
		this.nextIndex = selected;
		this.startIndex = startIndex;
	}

	public final void setNodeTypes(byte[] nodeTypes) {
		this.nodeTypes = nodeTypes;
	}

	public final void setKeys(String[] keys) {
		this.keys = keys;
	}

	/**
	 * Fixes the window at 482 by 200 pixels at (159, 54) and reads the marker size, then centres
	 * on the selected node at once; load must come first because select searches nodePositions.
	 */
	public final void initialize() {
		this.viewWidth = 482;
		this.viewHeight = 200;
		this.originX = 159;
		this.originY = 54;
		this.markerImage = ImageAssets.arrowFocus;
		this.markerWidth = this.markerImage.getWidth();
		this.markerHeight = this.markerImage.getHeight();
		select(this.selected, true);
	}

	public final void setNames(String[] names) {
		this.names = names;
	}

	/**
	 * Builds one name slot per tiles row and writes "<index>.png" at the slot equal to each tile's
	 * image index, then loads the set from worldmap/worldmap.pkg. An image index of tiles.length
	 * or more throws, and slots no tile uses stay null.
	 */
	public final void loadTiles() {
		this.tileImages = new Image[this.tiles.length];
		String[] tileNames = new String[this.tiles.length];
		for (int i = 0; i < this.tiles.length; i++) {
			short index = this.tiles[i][0];
			tileNames[index] = index + ".png";
		}

		this.tileImages = DialogHelper
				.loadImages("worldmap/worldmap.pkg", tileNames);
	}

	public final int getSelected() {
		return this.selected;
	}

	/**
	 * Animates to nextIndex and refreshes the panel; unlike key moves it does not wait for a
	 * running scroll to finish.
	 */
	public final void moveToNext() {
		select(this.nextIndex, false);
		showLevelDetail();
	}

	public final void moveToStart() {
		select(this.startIndex, false);
		showLevelDetail();
	}
	/**
	 * Writes the selected node's key into child 5 of screen 48, cast to GuildPanel; selected must
	 * be a valid 1-based id.
	 */
	private void showLevelDetail(){
		 ((GuildPanel)GameContext.getInstance().getScreen(48).findChildById(5)).setText(keys[selected - 1]);
	
	}

	public final int getNextIndex() {
		return this.nextIndex;
	}

}
