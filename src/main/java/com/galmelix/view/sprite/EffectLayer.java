/*
 * Runs two independent sets of animations: world-anchored one-shot effects and a fixed pool of
 * five sliding notices. add(effectId, ...) appends a non-looping Painter with its world x, y.
 * update advances every effect, compacts out the finished ones and ticks the notices. draw turns
 * each world position into a screen position by subtracting the camera, and drawOverlay draws the
 * notices. Effects only end if update runs between draws.
 */
package com.galmelix.view.sprite;

import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Frame;
import com.galmelix.markup.IconSprite;
import com.galmelix.markup.Painter;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.map.MapUtil;

/**
 * One-shot effect animations at world positions, and the pool of sliding notices drawn over the
 * HUD.
 */
public final class EffectLayer {
	private Painter[] effects = new Painter[0];
	/**
	 * x, y pairs: effect i is at [2i] and [2i+1]. Only effects is trimmed in update, so this array
	 * can be longer than twice the effect count; the extra tail is never read.
	 */
	private int[] positions = new int[0];
	/**
	 * The five slots are created once and reused; the count of busy ones sets a new notice's
	 * height.
	 */
	private Projectile[] notices = new Projectile[5];

	public EffectLayer() {
		for (int i = 0; i < this.notices.length; i++) {
			this.notices[i] = new Projectile(this);
		}
	}

	private void play(int effectId, int x, int y) {
		Frame f = EffectLoader.loadEffect(effectId);
		if (f == null) {
			return;
		}
		Painter p = new Painter();
		p.load(f.frameData, f.imageData);
		p.setOffset(f.offsetX, f.offsetY);
		p.setLooping(false);
		p.setPlaying(true);
		int n = this.effects.length;
		Painter[] grown = new Painter[n + 1];
		int[] at = new int[(n + 1) * 2];
		System.arraycopy(this.effects, 0, grown, 0, n);
		System.arraycopy(this.positions, 0, at, 0, n * 2);
		grown[n] = p;
		at[n * 2] = x;
		at[n * 2 + 1] = y;
		this.effects = grown;
		this.positions = at;
	}

	// Plays effect effectId and effect effectId2 at world x, y; an effect with no data plays nothing.
	public final void add(int effectId, int x, int y, int effectId2) {
		play(effectId, x, y);
		play(effectId2, x, y);
	}

	// A notice slides in from the right below the ones already showing; with all busy it is dropped.
	public final void add(IconSprite icon) {
		int busy = 0;
		Projectile free = null;
		for (int i = 0; i < this.notices.length; i++) {
			if (!this.notices[i].isIdle()) {
				busy++;
			} else if (free == null) {
				free = this.notices[i];
			}
		}
		if (free != null) {
			free.setImage(icon);
			// Starts at the right screen edge. With two busy slots and a 20 px icon it is placed
			// at y = 60 + 2 * (20 + 8) = 116.
			free.launch(GameView.screenWidth, 60 + busy * (icon.getHeight() + 8));
		}
	}

	public final void update() {
		int kept = 0;
		// Compaction in place: kept never passes i, so the surviving effects and their position
		// pairs move down in their original order.
		for (int i = 0; i < this.effects.length; i++) {
			this.effects[i].nextFrame();
			if (this.effects[i].isPlaying()) {
				this.effects[kept] = this.effects[i];
				this.positions[kept * 2] = this.positions[i * 2];
				this.positions[kept * 2 + 1] = this.positions[i * 2 + 1];
				kept++;
			}
		}
		if (kept < this.effects.length) {
			Painter[] left = new Painter[kept];
			System.arraycopy(this.effects, 0, left, 0, kept);
			this.effects = left;
		}
		for (int i = 0; i < this.notices.length; i++) {
			this.notices[i].update();
		}
	}

	public final void draw(CanvasPainter g) {
		for (int i = 0; i < this.effects.length; i++) {
			this.effects[i].setX(this.positions[i * 2] - MapUtil.getCameraX());
			this.effects[i].setY(this.positions[i * 2 + 1] - MapUtil.getCameraY());
			this.effects[i].draw(g, 3);
		}
	}

	public final void drawOverlay(CanvasPainter g) {
		for (int i = 0; i < this.notices.length; i++) {
			this.notices[i].draw(g);
		}
	}
}
