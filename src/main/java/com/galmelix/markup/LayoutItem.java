/*
 * An item is drawn from its own fields only: an image item looks up a shared icon table, any other
 * kind draws its character.
 */
package com.galmelix.markup;

import com.galmelix.view.menu.ImageAssets;

/**
 * One item of a TextLayout: a character, an item icon or a line break, with its size, colour and
 * the position it was last laid out at.
 */
final class LayoutItem {
	private static final short IMAGE = 1;
	int   width;
	int   height;
	int   x;
	int   y;
	int   color;
	int   value;
	short kind;
	char  ch;

	LayoutItem(TextLayout owner, short kind) {
		this.kind = kind;
	}

	/** Characters in their colour; an image item draws item icon number value, top-left at x, y. */
	final void draw(CanvasPainter p) {
		if (kind == IMAGE) {
			// value must be a valid index into ImageAssets.itemIcons; a null entry there draws
			// nothing.
			Image icon = ImageAssets.itemIcons[value];
			if (icon != null) p.drawAligned(icon, x, y, 20);
		} else {
			p.setColor(color);
			// Anchor 0 is passed for every character.
			p.drawChar(ch, x, y, 0);
		}
	}
}
