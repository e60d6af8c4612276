/*
 * Mutable statics, so any code can change the design base at run time.
 */
package com.galmelix.view.menu;

/**
 * The design base the layout coordinates are scaled from.
 */
public final class Constants {
	public static int designWidth = 240;
	public static int designHeight = 320;
}
