/*
 * Fields are public and filled in place by EffectLoader; a cached Frame is shared by everyone who
 * loads the same path.
 */
package com.galmelix.markup;

/**
 * One animation set as EffectLoader reads it: the images by slot, and per action the frames, each
 * frame a row of parts {slot, dx, dy, slot, dx, dy, ...}.
 */
public final class Frame {
	public int offsetX;
	public int offsetY;
	public short[][][] frameData;
	public Image[] imageData;
}
