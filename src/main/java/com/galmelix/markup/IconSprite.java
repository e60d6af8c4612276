/*
 * Its item references are copied once from the layout's list. Each draw walks them from the stored
 * position, placing every item and drawing all but line breaks.
 */
package com.galmelix.markup;

/**
 * A laid-out block of text that draws itself at its position. It keeps its own copy of the item
 * list, because the layout's list is refilled by the next load.
 */
public final class IconSprite {
	private static final short NEWLINE = 2;
	ByteQueue items = new ByteQueue();
	/**
	 * Not computed here; getWidth and getHeight give whatever package code has stored.
	 */
	int       width;
	int       height;
	private int x;
	private int y;

	IconSprite(ByteQueue source) {
		// Only references are copied, so the LayoutItem objects stay shared with the source and
		// draw overwrites their x and y.
		for (int i = 0; i < source.size(); i++) items.add(source.get(i));
	}

	public final void setX(int x) {
		this.x = x;
	}
	public final void setY(int y) {
		this.y = y;
	}
	public final int getWidth() {
		return width;
	}
	public final int getHeight() {
		return height;
	}
	/** Lays the items out from x, y line by line, as TextLayout does for an image, and draws them. */
	public final void draw(CanvasPainter p) {
		int itemX = x;
		int itemY = y;
		int maxHeight = 0;
		for (int i = 0; i < items.size(); i++) {
			LayoutItem item = (LayoutItem) items.get(i);
			// maxHeight is never reset at a line break, so each break moves down by the tallest
			// item seen so far in the whole draw.
			if (item.height > maxHeight) maxHeight = item.height;
			item.x = itemX;
			item.y = itemY;
			if (item.kind == NEWLINE) {
				itemX = x;
				itemY += maxHeight;
			} else {
				item.draw(p);
				itemX += item.width;
			}
		}
	}
}
