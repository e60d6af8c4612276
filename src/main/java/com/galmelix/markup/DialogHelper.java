/*
 * Static helpers used from all over the game. The drawing helpers work through a CanvasPainter and
 * read the screen size and line height from GameView. The record helpers store every array as
 * strings in one preferences file, a count under the key and each value under key.i, and the int
 * and byte forms convert to and from those strings. Assets are opened through GameView.activity,
 * which must be set before any record or asset call.
 */
package com.galmelix.markup;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import com.galmelix.view.canvas.GameView;

/**
 * Shared static helpers: clip resets, image and text drawing, records kept between runs (in the
 * activity's private preferences), asset access and debug output.
 */
public final class DialogHelper {
	/**
	 * One shared generator, so every caller draws from the same sequence.
	 */
	private static final Random random = new Random();

	/** Resets the clip to the whole screen. */
	public static void resetClip(CanvasPainter p) {
		p.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	/** Draws a whole image with an anchor and a sprite transform code (see CanvasPainter.drawRotated). */
	public static void drawImage(CanvasPainter p, Image img, int x, int y, int anchor, int transform) {
		// Source x 0 with the full width and height selects the whole image as one cell.
		p.drawRotated(img, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
	/** Draws the decimal digits of number from a strip of ten digit cells, spacing apart. */
	public static void drawNumber(CanvasPainter p, Image digits, int digitWidth, int digitHeight, int number, int x, int y, int spacing, int anchor) {
		String s = String.valueOf(number);
		for (int i = 0; i < s.length(); i++) {
			// Each character of the decimal string picks a cell by its digit value: 305 draws
			// cells 3, 0 and 5 at x, x + spacing and x + 2 * spacing.
			p.drawRotated(digits, (s.charAt(i) - '0') * digitWidth, digitWidth, digitHeight, 0, x + i * spacing, y, anchor);
		}
	}
	/** A filled dot, as on the minimap. */
	public static void drawMarker(CanvasPainter p, int x, int y, int w, int h, int color) {
		p.setColor(color);
		p.fillRect(x, y, w, h);
	}

	public static void drawLabel(CanvasPainter p, String s, int x, int y, int color, int anchor) {
		p.setColor(color);
		p.drawText(s, x, y, anchor);
	}
	/** Outlined text: the outline colour one pixel off on four sides, then the text on top. */
	public static void drawText(CanvasPainter p, String s, int x, int y, int color, int outlineColor, int anchor) {
		// The four offset copies go first so the text in the main colour is drawn on top of them.
		p.setColor(outlineColor);
		p.drawText(s, x - 1, y, anchor);
		p.drawText(s, x + 1, y, anchor);
		p.drawText(s, x, y - 1, anchor);
		p.drawText(s, x, y + 1, anchor);
		p.setColor(color);
		p.drawText(s, x, y, anchor);
	}
	/** Breaks the text into lines no wider than maxWidth, one line height apart, in the current colour. */
	public static void drawWrappedText(CanvasPainter p, String s, int x, int y, int maxWidth, int anchor) {
		TextStyle style = p.getStyle();
		int start = 0;
		// Wraps by character, not by word: a line ends when adding the next character would pass
		// maxWidth. If three characters fit, "abcdefg" draws "abc", then "def", then "g" at end ==
		// 7. An empty string draws nothing, and the || keeps substring(start, end + 1) from
		// running at the last index.
		for (int end = 1; end <= s.length(); end++) {
			if (end == s.length() || style.stringWidth(s.substring(start, end + 1)) > maxWidth) {
				p.drawText(s.substring(start, end), x, y, anchor);
				y += GameView.lineHeight;
				start = end;
			}
		}
	}
	/** Button text in the UI yellow, wrapped to the button's width. */
	public static void drawTextBlock(CanvasPainter p, String s, int x, int y, int width, int height, int anchor) {
		p.setColor(16775581);
		drawWrappedText(p, s, x, y, width, anchor);
	}

	private static SharedPreferences records() {
		return GameView.activity.getSharedPreferences("records", 0);
	}
	/** Stores values under key: the count at key itself and each value at key.i. */
	private static void save(String key, String[] values) {
		// The count is stored as an int, each value as a string: three values under "chatFlags"
		// give chatFlags = 3 and chatFlags.0 to chatFlags.2. Entries above a smaller new count
		// stay stored, but a load with count -1 reads only up to the stored count.
		SharedPreferences.Editor editor = records().edit().putInt(key, values.length);
		for (int i = 0; i < values.length; i++) editor.putString(key + "." + i, values[i]);
		editor.commit();
	}
	/** count values, "" for any not stored; null when nothing is stored under key. */
	private static String[] load(String key, int count) {
		SharedPreferences records = records();
		if (!records.contains(key)) return null;
		// A negative count means to read as many values as the stored count says.
		String[] values = new String[count < 0 ? records.getInt(key, 0) : count];
		for (int i = 0; i < values.length; i++) values[i] = records.getString(key + "." + i, "");
		return values;
	}
	public static void saveStringArray(String[] values, String key) {
		save(key, values);
	}
	public static String[] loadStringArray(String key, int count) {
		return load(key, count);
	}
	public static void saveIntArray(int[] values, String key) {
		String[] s = new String[values.length];
		for (int i = 0; i < s.length; i++) s[i] = String.valueOf(values[i]);
		save(key, s);
	}
	public static void saveBytes(byte[] values, String key) {
		String[] s = new String[values.length];
		for (int i = 0; i < s.length; i++) s[i] = String.valueOf(values[i]);
		save(key, s);
	}
	public static int[] loadIntArray(String key, int count) {
		String[] s = load(key, count);
		if (s == null) return null;
		int[] values = new int[s.length];
		// An empty string becomes 0; any other text that is not a whole number makes parseInt
		// throw NumberFormatException.
		for (int i = 0; i < s.length; i++) values[i] = s[i].length() == 0 ? 0 : Integer.parseInt(s[i]);
		return values;
	}
	public static byte[] loadBytes(String key) {
		int[] v = loadIntArray(key, -1);
		if (v == null) return null;
		byte[] values = new byte[v.length];
		// saveBytes stored signed values such as "-1", so the cast gives back exactly the byte
		// that was saved.
		for (int i = 0; i < v.length; i++) values[i] = (byte) v[i];
		return values;
	}

	/** An asset of the app; a leading '/' is dropped. */
	public static InputStream openResource(String path) throws IOException {
		// Asset paths are relative to the asset root, so an absolute-style path is made relative.
		return GameView.activity.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
	}
	/**
	 * One image for each name, null for a null name or a missing image. The images of a pack are
	 * kept as separate files in the asset folder named by pkgPath.
	 */
	public static Image[] loadImages(String pkgPath, String[] names) {
		Image[] images = new Image[names.length];
		for (int i = 0; i < names.length; i++) {
			// Nothing is cached here, so each call loads every named image again.
			if (names[i] != null) images[i] = ImageLoader.load(pkgPath + "/" + names[i]);
		}
		return images;
	}
	/**
	 * These unpack the app's packed image data. No unpacking is done: decode hands back the bytes
	 * it is given, and decodeAll gives no data for any id, so nothing is delivered for them.
	 */
	public static byte[] decode(byte[] payload, int id) {
		return payload;
	}
	public static byte[][] decodeAll(byte[] payload, int[] ids) {
		// The array has one slot per id, and every slot is null.
		return new byte[ids.length][];
	}

	public static int randomInt(int n) {
		// n must be positive, since Random.nextInt throws otherwise; the result is 0 to n - 1.
		return random.nextInt(n);
	}
	public static void log(String message) {
		System.out.println(message);
	}
}
