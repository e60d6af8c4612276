/*
 * Plays an animation set loaded with load(). The painter starts stopped, so setPlaying(true) is
 * needed before nextFrame advances. nextFrame steps attached children first, even when this
 * painter is stopped, and draw places each part of the current frame either as the child attached
 * at that slot or as the slot's image. setAction restarts at frame 0, and positions add x, y, the
 * offset and each part's dx, dy.
 */
package com.galmelix.markup;

import java.util.Hashtable;

/**
 * Plays an animation set (see Frame): one action at a time, one frame per nextFrame(). A part whose
 * slot is an attach point draws the painter attached there instead of an image.
 */
public final class Painter {
	private short[][][] frameData;
	private Image[] imageData;
	private int action;
	private int frame;
	private boolean looping = true;
	private boolean playing;
	private boolean visible = true;
	private boolean flipped;
	private int x;
	private int y;
	private int offsetX;
	private int offsetY;
	private int[] points = new int[0];
	private Painter[] children = new Painter[0];

	// The images are copied, so replaceImages does not change the painter they came from.
	public final void load(short[][][] frameData, Image[] imageData) {
		this.frameData = frameData;
		// Only the array is cloned; the Image objects in it are shared with the caller.
		this.imageData = imageData == null ? null : imageData.clone();
		this.action = 0;
		this.frame = 0;
	}

	public final short[][][] getFrameData() {
		return this.frameData;
	}

	public final Image[] getImageData() {
		return this.imageData;
	}

	public final void setAction(int action) {
		this.action = action;
		this.frame = 0;
	}

	public final void setLooping(boolean looping) {
		this.looping = looping;
	}

	public final void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public final boolean isPlaying() {
		return this.playing;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * The arrays grow by one per call; if a point is attached twice, childAt finds the first, so
	 * the later child is never drawn.
	 */
	public final void attach(int point, Painter child) {
		int n = this.points.length;
		int[] newPoints = new int[n + 1];
		Painter[] newChildren = new Painter[n + 1];
		System.arraycopy(this.points, 0, newPoints, 0, n);
		System.arraycopy(this.children, 0, newChildren, 0, n);
		newPoints[n] = point;
		newChildren[n] = child;
		this.points = newPoints;
		this.children = newChildren;
	}

	// Swaps the images of the given slots for the cached images of the given names; a name not in
	// the cache leaves its slot as it was.
	public final void replaceImages(int[] slots, Hashtable cache, String[] names) {
		for (int i = 0; i < slots.length && i < names.length; i++) {
			Image img = names[i] == null ? null : (Image) cache.get(names[i]);
			// A slot at or past the end of the image array is skipped.
			if (img != null && slots[i] < this.imageData.length) {
				this.imageData[slots[i]] = img;
			}
		}
	}

	// An action the set does not have plays action 0.
	private short[][] frames() {
		return this.action < this.frameData.length ? this.frameData[this.action] : this.frameData[0];
	}

	public final void nextFrame() {
		for (int i = 0; i < this.children.length; i++) {
			this.children[i].nextFrame();
		}
		if (!this.playing || this.frameData == null) {
			return;
		}
		// With 4 frames on frame 3, the step reaches 4: a looping painter goes back to 0, any
		// other stays on frame 3 and stops playing.
		if (++this.frame >= frames().length) {
			if (this.looping) {
				this.frame = 0;
			} else {
				this.frame = frames().length - 1;
				this.playing = false;
			}
		}
	}

	public final void paint(CanvasPainter painter) {
		// Draws with anchor 3.
		draw(painter, 3);
	}

	/** Draws the current frame at x, y; each part image is placed by anchor at its offset. */
	public final void draw(CanvasPainter painter, int anchor) {
		if (!this.visible || this.frameData == null || this.frameData.length == 0) {
			return;
		}
		short[][] frames = frames();
		if (frames.length == 0) {
			return;
		}
		// The frame index is clamped so it always names a frame of the current action.
		short[] parts = frames[Math.min(this.frame, frames.length - 1)];
		// Only whole triples are read; bytes of an incomplete last triple are ignored.
		for (int i = 0; i + 2 < parts.length; i += 3) {
			// Flipping mirrors each part's dx around x, and the image is drawn with transform 2
			// instead of 0.
			int dx = this.flipped ? -parts[i + 1] : parts[i + 1];
			int px = this.x + this.offsetX + dx;
			int py = this.y + this.offsetY + parts[i + 2];
			// An attach point wins over an image slot of the same number.
			Painter child = childAt(parts[i]);
			if (child != null) {
				// The child is placed at the part's position, and its own offset and current frame
				// are added there.
				child.setX(px);
				child.setY(py);
				child.draw(painter, anchor);
			} else if (parts[i] < this.imageData.length && this.imageData[parts[i]] != null) {
				Image img = this.imageData[parts[i]];
				painter.drawRotated(img, 0, img.getWidth(), img.getHeight(), this.flipped ? 2 : 0, px, py, anchor);
			}
		}
	}

	private Painter childAt(int point) {
		for (int i = 0; i < this.points.length; i++) {
			if (this.points[i] == point) {
				return this.children[i];
			}
		}
		return null;
	}
}
