/*
 * Replaces the holder every SurfaceView returns with one static holder that draws into bitmaps, so
 * the game's drawing thread renders real pixels that tests can read back. create must run after
 * the views have registered their callbacks; it makes the bitmaps and announces the surface. The
 * game draws into back between lockCanvas and unlockCanvasAndPost, and the post copies back into
 * front under the holder's lock. frame and posted read under the same lock.
 */
package com.galmelix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Gives a SurfaceView a surface backed by a bitmap, as the device's screen would be, so the game
 * loop really draws and its last posted frame can be looked at.
 */
@Implements(SurfaceView.class)
public class ScreenShadow extends ShadowSurfaceView {
	/**
	 * Static, so every SurfaceView and every test in the JVM share this one holder.
	 */
	public static final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The system creates the surface: every registered callback hears of it. */
	public static void create(int width, int height) {
		holder.back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		holder.front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Iterates over a copy, so a callback that adds or removes callbacks does not break the
		// loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	public static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		private Bitmap back, front;
		private int posted;

		@Override
		public Canvas lockCanvas() {
			// Returns null until create runs, so drawing before the surface exists gets no canvas.
			return back == null ? null : new Canvas(back);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// The canvas argument is ignored; the whole back bitmap is copied, so front changes
			// only here.
			new Canvas(front).drawBitmap(back, 0, 0, null);
			posted++;
		}

		/** A copy of the last frame posted. */
		public synchronized Bitmap frame() {
			// Before the first post, front is fully transparent; posted tells waiters whether a
			// real frame exists yet.
			return front.copy(Bitmap.Config.ARGB_8888, false);
		}

		public synchronized int posted() {
			return posted;
		}
	}
}
