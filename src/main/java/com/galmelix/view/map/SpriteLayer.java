/*
 * Keeps sprite objects sorted by ascending y and draws any one of them by index, offset by the
 * MapUtil camera, when MapUtil reports its position visible. getCount and getDepth expose the
 * count and each object's y, so callers can interleave drawing by depth. update advances the
 * animation frame of every loaded image.
 */
package com.galmelix.view.map;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Image;
import com.galmelix.markup.SpriteIndex;

public final class SpriteLayer {

	// 对象数据(图片索引，翻转模式，X，Y)
	private int[][] objects;

	private Image[] images;

	// 当前区域最小，最大坐标
	private int left;

	private int top;

	private int width;

	private int height;

	// 横向，纵向间隔
	private int marginX;

	private int marginY;

	/**
	 * Adds a 96-pixel margin on every side. For viewWidth 480, width is 672 and left is -96.
	 */
	public SpriteLayer(int viewWidth, int viewHeight) {
		this.marginX = 96;
		this.marginY = 96;
		this.width = viewWidth + this.marginX * 2;
		this.height = viewHeight + this.marginY * 2;
		this.left = 0 - this.marginX;
		this.top = 0 - this.marginY;
	}

	/**
	 * 按Y坐标排序
	 */
	public final void setObjects(Image[] images, int[][] objects) {
		this.images = images;
		// Exchange sort by ascending y that swaps the four fields inside the caller's rows, so the
		// passed array is reordered in place. With y values 30, 10, 20, the first pass gives 10,
		// 30, 20 and the second gives 10, 20, 30.
		int[] tmp = new int[SpriteIndex.SIZE];
		for (int i = 0; i < objects.length; i++) {
			for (int j = i; j < objects.length; j++) {
				if (objects[i][SpriteIndex.Y] > objects[j][SpriteIndex.Y]) {
					tmp[SpriteIndex.IMAGE] = objects[i][SpriteIndex.IMAGE];
					tmp[SpriteIndex.MODE] = objects[i][SpriteIndex.MODE];
					tmp[SpriteIndex.X] = objects[i][SpriteIndex.X];
					tmp[SpriteIndex.Y] = objects[i][SpriteIndex.Y];

					objects[i][SpriteIndex.IMAGE] = objects[j][SpriteIndex.IMAGE];
					objects[i][SpriteIndex.MODE] = objects[j][SpriteIndex.MODE];
					objects[i][SpriteIndex.X] = objects[j][SpriteIndex.X];
					objects[i][SpriteIndex.Y] = objects[j][SpriteIndex.Y];

					objects[j][SpriteIndex.IMAGE] = tmp[SpriteIndex.IMAGE];
					objects[j][SpriteIndex.MODE] = tmp[SpriteIndex.MODE];
					objects[j][SpriteIndex.X] = tmp[SpriteIndex.X];
					objects[j][SpriteIndex.Y] = tmp[SpriteIndex.Y];
				}
			}
		}
		this.objects = objects;
	}

	public final int getCount() {
		return this.objects.length;
	}

	public final int getDepth(int index) {
		return this.objects[index][SpriteIndex.Y];
	}

	public final void update() {
		// Steps each non-null image one frame per call; an image shared by several objects still
		// advances only once.
		int count = this.images.length;
		for (int i = 0; i < count; i++) {
			if (this.images[i] != null) {
				this.images[i].nextFrame();
			}
		}
	}

	public final void drawObject(CanvasPainter painter, int index) {
		int imageIndex = this.objects[index][SpriteIndex.IMAGE];
		int mode = this.objects[index][SpriteIndex.MODE];
		int x = this.objects[index][SpriteIndex.X];
		int y = this.objects[index][SpriteIndex.Y];
		// Skips objects that MapUtil does not report visible for this position with 100 and 200;
		// drawn objects are moved into screen space by subtracting the camera position.
		if (MapUtil.isVisible(x, y, 100, 200)) {
			int drawX = x - MapUtil.getCameraX();
			int drawY = y - MapUtil.getCameraY();
			// A null image slot leaves the object undrawn.
			if (this.images[imageIndex] != null) {
				DialogHelper.drawImage(painter, this.images[imageIndex], drawX, drawY,
						36, mode);
			}
		}
	}
}
