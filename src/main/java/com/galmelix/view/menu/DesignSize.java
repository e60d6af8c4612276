/*
 * Two mutable statics, zero until a layout assigns them.
 */
package com.galmelix.view.menu;

/**
 * The design size of the layout loaded last: 800x480 for the newer screens, else 240x320.
 */
public final class DesignSize {
	public static int width;
	public static int height;
}
