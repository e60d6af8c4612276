/*
 * Wraps an Android Bitmap. Images from create have a Canvas and a CanvasPainter bound to the
 * bitmap, so they can be drawn on through getPainter or beginPaint. Images from fromBytes,
 * fromPixels or ImageLoader have a null painter, and so do getPainter and beginPaint on them.
 * count and nextFrame let a still image stand where a frame sequence is stepped.
 */
package com.galmelix.markup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A Bitmap and, for images made to be drawn on, the Canvas, Paint and CanvasPainter bound to it.
 * Images decoded from bytes or pixels are immutable and have no painter.
 */
public final class Image {
	Bitmap                bitmap;
	CanvasPainter         painter;

	public Image(Bitmap bitmap, Canvas canvas, Paint paint) {
		this.bitmap = bitmap;
		if (canvas != null) {
			painter = new CanvasPainter();
			painter.bind(canvas, paint);
		}
	}

	/** A transparent ARGB image to draw on; a size below 1 is raised to 1. */
	public static Image create(int width, int height) {
		// Bitmap.createBitmap rejects a width or height of 0 or less, so sizes are raised to 1.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		return new Image(bmp, new Canvas(bmp), new Paint(Paint.ANTI_ALIAS_FLAG));
	}
	/** null when the bytes are no image. */
	public static Image fromBytes(byte[] data, int length) {
		// BitmapFactory gives null for data it cannot decode, which is passed on as a null Image.
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, length);
		return bmp == null ? null : new Image(bmp, null, null);
	}
	public static Image fromPixels(int[] pixels, int width, int height) {
		return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), null, null);
	}

	public final CanvasPainter getPainter() {
		return painter;
	}
	/** Clears the image for a fresh drawing and gives its painter. */
	public final CanvasPainter beginPaint() {
		clear();
		return painter;
	}
	public final void endPaint() {
	}
	public final void clear() {
		// Colour 0 is fully transparent, so the whole bitmap is cleared to transparency.
		bitmap.eraseColor(0);
	}
	public final int getWidth() {
		return bitmap.getWidth();
	}
	public final int getHeight() {
		return bitmap.getHeight();
	}
	public final void getPixels(int[] pixels, int stride, int x, int y, int width, int height) {
		// Writes from index 0 of pixels; stride is the number of array entries per row, normally
		// at least width.
		bitmap.getPixels(pixels, 0, stride, x, y, width, height);
	}
	public final void draw(Canvas canvas, Paint paint, Matrix matrix) {
		// The matrix places and transforms the bitmap, and the paint may be null.
		canvas.drawBitmap(bitmap, matrix, paint);
	}
	/** A still image is one frame, so there is nothing to step on to. */
	public final int count() {
		return 1;
	}
	public final void nextFrame() {
	}
}
