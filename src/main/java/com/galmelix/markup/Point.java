/*
 * Mutable pair whose public fields are changed in place; no equals is defined.
 */
package com.galmelix.markup;

/** A position in pixels or tiles. */
public final class Point {
	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
