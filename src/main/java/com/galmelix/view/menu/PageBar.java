/*
 * Draws the scroll bar and the paging arrows of a list or paged control from values its owner
 * pushes in. setScrollRange supplies the thumb's minimum length, the visible height and the scroll
 * range that drawScrollBar uses. setPaging turns the arrows on and sets their minimum spacing.
 * refresh arms a three-frame highlight, which drawIndicator spends one frame per call.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;

/**
 * The scroll bar and page arrows of a scrolling or paged control.
 */
final class PageBar {
	/**
	 * Minimum thumb length in pixels; the thumb is never drawn shorter unless the track itself is
	 * shorter.
	 */
	private int step;
	private int view;
	private int range;
	private int pageWidth;
	private boolean paging = false;
	// Frames left to show the indicator after a page change.
	private int flash = 0;

	void setScrollRange(int step, int view, int range) {
		this.step = step;
		this.view = view;
		this.range = range;
	}

	// Called after the page or scroll position changed.
	void refresh() {
		// Three frames: each drawIndicator call while flash is above zero decrements it and draws
		// the focused arrows once.
		this.flash = 3;
	}

	void setPaging(int pageWidth, boolean enabled) {
		this.pageWidth = pageWidth;
		this.paging = enabled;
	}

	// The left and right arrows centred on cx, w apart. Style 3 is the focused look.
	void drawArrows(CanvasPainter painter, int style, int cx, int y, int w) {
		if (!this.paging) {
			return;
		}
		Image image = style == 3 ? ImageAssets.arrowFocus : ImageAssets.arrow;
		// Arrows sit half the larger of w and pageWidth to each side of cx, so the gap never
		// shrinks below pageWidth.
		int half = Math.max(w, this.pageWidth) >> 1;
		// The left arrow is the same image drawn through drawRotated with transform 2 and placed
		// so that its right edge meets cx - half.
		painter.drawRotated(image, 0, image.getWidth(), image.getHeight(), 2, cx - half - image.getWidth(), y, 20);
		painter.drawAligned(image, cx + half, y, 20);
	}

	// Highlights both arrows for a few frames after a page change.
	void drawIndicator(CanvasPainter painter, int cx, int y, int w) {
		if (this.paging && this.flash > 0) {
			--this.flash;
			this.drawArrows(painter, 3, cx, y, w);
		}
	}

	// A vertical bar at x from y over the viewed height; offset runs from 0 to the scroll range.
	void drawScrollBar(CanvasPainter painter, int x, int y, int offset) {
		// Returning here also keeps the division by range on the thumb-position line from ever
		// seeing zero.
		if (this.range <= 0 || this.view <= 0) {
			return;
		}
		int top = y + ImageAssets.scrollUp.getHeight();
		int track = this.view - ImageAssets.scrollUp.getHeight() - ImageAssets.scrollDown.getHeight();
		// Thumb length is the track scaled by view / (range + view). With view 200, up and down
		// images 10 high and range 200, track is 180 and the thumb is 180*200/400 = 90.
		int thumb = Math.max(this.step, track * this.view / (this.range + this.view));
		thumb = Math.min(thumb, track);
		painter.drawAligned(ImageAssets.scrollUp, x, y, 24);
		painter.drawAligned(ImageAssets.scrollDown, x, y + this.view, 40);
		painter.setColor(9145227);
		painter.strokeRect(x - 6, top, 5, track);
		painter.setColor(16775581);
		// Offset is clamped to range, and the thumb travels over track - thumb pixels. With the
		// numbers above and offset 100, it starts 90*100/200 = 45 pixels below the top of the
		// track.
		painter.fillRect(x - 6, top + (track - thumb) * Math.min(offset, this.range) / this.range, 5, thumb);
	}
}
