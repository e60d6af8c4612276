/*
 * With SIZE fields per record, field f of record k sits at k * SIZE + f, so X of record 2 is at
 * 10.
 */
package com.galmelix.markup;

/** Field positions of one map sprite record: image index, flip mode, x, y; SIZE fields each. */
public final class SpriteIndex {
	public static final int IMAGE = 0;
	public static final int MODE  = 1;
	public static final int X     = 2;
	public static final int Y     = 3;
	public static final int SIZE  = 4;
}
