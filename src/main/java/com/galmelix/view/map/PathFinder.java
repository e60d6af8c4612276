/*
 * Runs an A* grid search as soon as it is constructed, then lets callers step through the result
 * with hasNext, next, getX and getY. search keeps the open list as a 1-based binary min-heap on F
 * cost, with slot 0 as an empty placeholder. Each expanded cell is appended to a closed list whose
 * positions act as parent indexes. Only the four straight neighbours are expanded, each costing
 * 10, and the estimate is the Manhattan distance times 10. A cell holding -1 is walkable; x is the
 * column and y the row. If the open list empties before the target is reached, path stays empty.
 */
package com.galmelix.view.map;

/**
 * 基于A*算法来实现寻径方式
 */
public final class PathFinder {
	// 开放列表
	private int[][] openList;
	// 关闭列表
	private int[][] closedList;
	// 寻径路线
	private int[][] path;
	// 当前行进步骤
	private int pathIndex;
	// 起点与终点坐标
	private int startX, startY;
	private int targetX, targetY;
	// 寻径区域图
	private int[][] grid;
	// 寻径区域图的行数与列数
	private int rows;
	private int cols;

	/**
	 * grid is indexed [row][column] and needs at least one row; the whole search runs here, so the
	 * path is ready when construction returns.
	 */
	public PathFinder(int startX, int startY, int targetX, int targetY,
			int[][] grid) {
		this.startX = startX;
		this.startY = startY;
		this.targetX = targetX;
		this.targetY = targetY;
		this.grid = grid;
		// 寻迹区域图中的行与列
		this.rows = grid.length;
		this.cols = grid[0].length;
		// 进行寻径处理
		search();
	}

	private final static void swapNodes(int[][] open, int i, int j) {
		int[] tmp = open[i];
		open[i] = open[j];
		open[j] = tmp;
	}

	/**
	 * The heap parent of slot j is j / 2; the loop stops at slot 1, the root, and equal F costs do
	 * not swap.
	 */
	private final void siftUp(int j) {
		int i;
		// 按F值上浮调整小顶堆
		while (j > 1 && this.openList[j][5] < this.openList[i = (j >> 1)][5]) {
			swapNodes(this.openList, j, i);
			j = i;
		}
	}

	// 不在关闭列表中时返回true
	private final boolean isNotClosed(int x, int y) {
		// Linear scan of the closed list, from the newest entry to the oldest.
		for (int i = this.closedList.length - 1; i >= 0; i--) {
			if (this.closedList[i][0] == x && this.closedList[i][1] == y) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a new array diff slots longer: a positive diff opens a gap of nulls at pos, and a
	 * negative diff drops -diff rows starting at pos. With rows [a, b, c, d], pos 0 and diff 1
	 * gives [null, a, b, c, d]; pos 3 and diff -1 gives [a, b, c].
	 */
	private static int[][] resizeArray(int[][] oldArray, int pos, int diff) {
		int oldLen = oldArray.length;
		int[][] newArray = new int[oldLen + diff][];
		System.arraycopy(oldArray, 0, newArray, 0, pos);
		if (diff > 0) {
			System
					.arraycopy(oldArray, pos, newArray, pos + diff, oldLen
							- pos);
		} else {
			System.arraycopy(oldArray, pos - diff, newArray, pos, oldLen + diff
					- pos);
		}
		return newArray;
	}

	/**
	 * Row layout is x, y, G, H, parent closed index and F; the row is appended at the end and
	 * sifted up into heap order.
	 */
	private final void addOpenNode(int x, int y, int parent) {
		int cost = this.moveCost(x, y, parent);
		int heu = this.heuristic(x, y);
		this.openList = resizeArray(this.openList, this.openList.length, 1);
		this.openList[this.openList.length - 1] = new int[] { x, y, cost, heu,
				parent, cost + heu };
		// 上浮调整堆
		this.siftUp(this.openList.length - 1);
	}

	/**
	 * Manhattan distance scaled to the step cost: from (2, 3) to (5, 1) it is 30 + 20 = 50.
	 */
	private final int heuristic(int x, int y) {
		return Math.abs(this.targetX - x) * 10
				+ Math.abs(this.targetY - y) * 10;
	}

	/**
	 * Returns true only when (x, y) is not in the open list. If present, a cheaper G through
	 * parent replaces G, parent and F, and the row is sifted up; a higher cost changes nothing.
	 */
	private final boolean updateOpenNode(int x, int y, int parent) {
		// 计算附近周围结点的移动路径
		int i = this.openList.length - 1;
		// 在开启列表里找到这个可移动的格子
		while (i > 0) {
			if (this.openList[i][0] == x && this.openList[i][1] == y) {
				// 开启列表里已经存在当前的子节点，则重新计算父节点的到这它的G值，
				// 看看新路径是是否比老路径 要近一些！
				int cost = moveCost(x, y, parent);
				if (cost < this.openList[i][2]) {
					this.openList[i][2] = cost;
					this.openList[i][4] = parent;
					this.openList[i][5] = this.openList[i][2]
							+ this.openList[i][3];
					// 上浮调整堆
					this.siftUp(i);
				}
				return false;
			}
			i--;
		}
		// 没有在相关列表里面找到这个格子
		return true;
	}

	// 屏蔽地形的移动
	private final boolean isWalkable(int x, int y) {
		// Any exception from the lookup, such as an index outside the grid, makes the cell count
		// as walkable.
		try {
			return grid[y][x] == -1;
		} catch (Exception e) {
			new StringBuilder().append(x).append("行列出错").append(y)
					.append("----------------------------").toString();
			return true;
		}
	}

	/**
	 * A neighbour's G is the parent's G plus 10 for a straight step, or 14 when both coordinates
	 * differ; a parent with G 20 gives 30 to a side neighbour.
	 */
	private final int moveCost(int x, int y, int parent) {
		// 相邻的两个节点，对角线移动要消耗14，直上直下横移移动的要消耗10
		int parentX = this.closedList[parent][0], parentY = this.closedList[parent][1], parentCost = this.closedList[parent][2];
		if (parentX - x != 0 && parentY - y != 0) {
			return parentCost + 14;
		} else {
			return parentCost + 10;
		}
	}

	/** 正式开始寻径 **/
	private final int[][] search() {
		// 成功的路径
		this.path = new int[0][];
		// 最开始的格子起始格
		this.openList = new int[2][];

		int heu = this.heuristic(startX, startY);
		// XCoord, YCoord, GCost, HCost, ParentIndex, FCost
		this.openList[0] = new int[] {};
		this.openList[1] = new int[] { startX, startY, 0, heu, 0, 0 + heu };
		this.closedList = new int[0][];

		// 如果开放列表中有节点
		while (this.openList.length > 1) {
			this.closedList = resizeArray(this.closedList,
					this.closedList.length, 1);
			this.closedList[this.closedList.length - 1] = this.openList[1];
			// 借去最后一个换子节点
			this.openList[1] = this.openList[this.openList.length - 1];

			// 删去最后一个格子
			this.openList = resizeArray(this.openList, this.openList.length - 1,
					-1);
			// 子元素个数
			int len = this.openList.length - 1;
			for (int i = 1, j; (i << 1) <= len; i = j) {
				j = i << 1;
				if (j < len && this.openList[j][5] >= this.openList[j + 1][5]) {
					// 拿 j+1值跟F值比较
					j++;
				}
				if (this.openList[i][5] > this.openList[j][5]) {
					swapNodes(this.openList, i, j);
				} else {
					break;
				}
			}

			// current is the popped cell's closed index, used as the parent of its neighbours.
			int current = this.closedList.length - 1;
			if (!(this.closedList[current][0] == this.targetX && this.closedList[current][1] == this.targetY)) {
				int x = this.closedList[current][0];
				int y = this.closedList[current][1];

				// Neighbours are tried above, below, left and right; each must be in bounds and
				// walkable, and it is added only if it is neither open nor closed.
				if (y - 1 >= 0) {
					if (isWalkable(x, y - 1)) {
						if (updateOpenNode(x, y - 1, current)) {
							if (isNotClosed(x, y - 1)) {
								addOpenNode(x, y - 1, current);
							}
						}
					}
				}

				if (y + 1 < this.rows) {
					if (isWalkable(x, y + 1)) {
						if (updateOpenNode(x, y + 1, current)) {
							if (isNotClosed(x, y + 1)) {
								addOpenNode(x, y + 1, current);
							}
						}
					}
				}

				if (x - 1 >= 0) {
					if (isWalkable(x - 1, y)) {
						if (updateOpenNode(x - 1, y, current)) {
							if (isNotClosed(x - 1, y)) {
								addOpenNode(x - 1, y, current);
							}
						}
					}
				}

				if (x + 1 < this.cols) {
					if (isWalkable(x + 1, y)) {
						if (updateOpenNode(x + 1, y, current)) {
							if (isNotClosed(x + 1, y)) {
								addOpenNode(x + 1, y, current);
							}
						}
					}
				}
			} else {
				// Builds path backwards: the target goes in, then each parent from closedList is
				// prepended until the front row has G 0, the start. A target two steps from the
				// start gives three rows, and a start equal to the target gives one.
				path = resizeArray(path, 0, 1);
				this.path[this.path.length - 1] = this.closedList[this.closedList.length - 1];
				while (this.path[0][2] != 0) {
					this.path = resizeArray(this.path, 0, 1);
					this.path[0] = this.closedList[this.path[1][4]];
				}
				this.startX = this.targetX;
				this.startY = this.targetY;
				break;
			}
		}

		// The search lists are released; only path is kept.
		this.openList = null;
		this.closedList = null;
		return this.path;
	}

	public final boolean hasNext() {
		// pathIndex starts at 0 and next never moves it past the last row, so for a non-empty path
		// this is true on every call.
		return this.pathIndex <= this.path.length - 1;
	}

	public final void next() {
		this.pathIndex++;
		if (this.pathIndex > this.path.length - 1) {
			this.pathIndex = this.path.length - 1;
		}
	}

	public final int getX() {
		return this.path[this.pathIndex][0];
	}

	public final int getY() {
		return this.path[this.pathIndex][1];
	}
}
