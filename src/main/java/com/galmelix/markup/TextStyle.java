/*
 * Size and measurement go through one Paint, whose text size starts at 20.
 */
package com.galmelix.markup;

import android.graphics.Paint;

/**
 * A font size and the Paint that measures text at that size, set up as CanvasPainter draws it.
 */
public final class TextStyle {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextStyle() {
		paint.setTextSize(20);
	}

	public final float getTextSize() {
		return paint.getTextSize();
	}
	public final void setFontSize(int size) {
		paint.setTextSize(size);
	}
	/** Advance width at the current size. */
	public final int charWidth(char c) {
		// A character is measured as a one-character string.
		return stringWidth(String.valueOf(c));
	}
	public final int stringWidth(String s) {
		// Widths are rounded up, so 12.3 pixels counts as 13 and measured text is never narrower
		// than drawn.
		return (int) Math.ceil(paint.measureText(s));
	}
	/** The height from the top of the text, where CanvasPainter places y, to the bottom. */
	public final int lineHeight() {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// fm.top lies above the baseline and is negative, so its absolute value plus fm.bottom
		// gives the full height.
		return (int) Math.ceil(Math.abs(fm.top) + fm.bottom);
	}
}
