/*
 * Asset images are decoded straight into immutable Images. The integer helpers use wider
 * arithmetic where squares could overflow an int.
 */
package com.galmelix.markup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Loads asset images, and small integer helpers for layout and ranges.
 */
public final class ImageLoader {
	/** The image at an asset path (a leading '/' is allowed), or null when it cannot be read. */
	public static Image load(String path) {
		try {
			InputStream in = DialogHelper.openResource(path);
			try {
				// The finally closes the stream even when decoding fails, and any exception, a
				// missing asset included, gives null.
				Bitmap bmp = BitmapFactory.decodeStream(in);
				return bmp == null ? null : new Image(bmp, null, null);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
	public static int pow(int base, int exp) {
		int result = 1;
		while (exp-- > 0) result *= base;
		return result;
	}
	public static int distance(int x1, int y1, int x2, int y2) {
		// The squares are worked in double so large coordinates do not overflow an int; the result
		// is truncated, so (0,0) to (3,4) gives 5.
		return (int) Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1));
	}
	/** Whether two circles overlap. */
	public static boolean inRange(int x1, int y1, int r1, int x2, int y2, int r2) {
		long dx = x2 - x1, dy = y2 - y1, r = r1 + r2;
		// Working in long keeps the squares from overflowing, and the test is strict: centres 5
		// apart with radii 2 and 3 give 25 < 25, false, so circles that only touch are not in
		// range.
		return dx * dx + dy * dy < r * r;
	}
	public static Image createSpare() {
		Image spare = Image.create(1, 1);
		// A 1x1 image filled with opaque black.
		spare.bitmap.eraseColor(0xff000000);
		return spare;
	}
}
