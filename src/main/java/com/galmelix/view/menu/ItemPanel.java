/*
 * Static drawing helpers for the menu controls. Translucent fills go through fill, which draws
 * directly on the painter's Android Canvas with one shared Paint so the alpha byte of the colour
 * applies. Solid colours, outlines and text go through CanvasPainter. A frame is a dark
 * translucent fill, an outer stroke in the style colour and a second stroke 2 px inside it. The
 * text helpers set the colour themselves, and drawPanel clips to its box and then resets the clip
 * to the whole screen.
 */
package com.galmelix.view.menu;

import android.graphics.Paint;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;
import com.galmelix.view.canvas.GameView;

/**
 * Shared drawing of backdrops, framed panels, shades, focus frames and item slots.
 */
public final class ItemPanel {
	// Frame colour by panel style.
	private static final int[] FRAME_COLORS = { 9145227, 15967097, 16775581, 9145227, 15967097 };
	/**
	 * The colour is set again on every fill, so no fill inherits another's colour.
	 */
	private static final Paint FILL = new Paint();

	// Fills with a colour that carries its own alpha (0xAARRGGBB).
	private static void fill(CanvasPainter painter, int argb, int x, int y, int w, int h) {
		FILL.setColor(argb);
		// Canvas.drawRect takes right and bottom edges, hence x + w and y + h.
		painter.getCanvas().drawRect(x, y, x + w, y + h, FILL);
	}

	// Dims the whole screen behind a popup.
	public static void draw(CanvasPainter painter) {
		fill(painter, 0x99000000, 0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	public static void drawBackground(CanvasPainter painter, int x, int y, int w, int h) {
		fill(painter, 0x80000000, x, y, w, h);
	}

	public static void drawBackground(CanvasPainter painter, int pad, int x, int y, int w, int h) {
		// The box grows by pad on every side: pad 4 on a 100x50 box at 10,10 gives 108x58 at 6,6.
		fill(painter, 0x80000000, x - pad, y - pad, w + (pad << 1), h + (pad << 1));
	}

	public static void drawFrame(CanvasPainter painter, int style, int x, int y, int w, int h) {
		fill(painter, 0xE0101828, x, y, w, h);
		// The style is taken modulo the table size, so style 5 uses style 0's colour.
		painter.setColor(FRAME_COLORS[style % FRAME_COLORS.length]);
		painter.strokeRect(x, y, w, h);
		painter.strokeRect(x + 2, y + 2, w - 4, h - 4);
	}

	// The coloured backing of a floating number, 3 px wider than it on each side.
	public static void drawFrame(CanvasPainter painter, int x, int y, int size, int color) {
		painter.setColor(color);
		// The height is size - 6, so size 20 fills a 20x14 block.
		painter.fillRect(x, y, size, size - 6);
	}

	public static void drawShade(CanvasPainter painter, int x, int y, int w, int h) {
		fill(painter, 0xA0000000, x, y, w, h);
	}

	public static void drawFocusFrame(CanvasPainter painter, int x, int y, int w, int h) {
		painter.setColor(16775581);
		painter.strokeRect(x, y, w, h);
		// The second stroke lies 1 px outside the first, giving a 2 px frame.
		painter.strokeRect(x - 1, y - 1, w + 2, h + 2);
	}

	// A button panel with its text centred in the text box.
	public static void drawPanel(CanvasPainter painter, int style, int textWidth, int textHeight, String text, int x, int y, int w, int h) {
		drawFrame(painter, style, x, y, w, h);
		painter.setColor(16777215);
		painter.clipRect(x, y, w, h);
		// The shift binds looser than the minus, so this is (h - min) / 2. A 40 px box with 16 px
		// text puts the text at y + 12.
		painter.drawText(text, x + (w >> 1), y + (h - Math.min(textHeight, GameView.lineHeight) >> 1), 17);
		painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	public static void drawIcon(CanvasPainter painter, int type, int iconIndex, int x, int y) {
		// iconIndex must be within itemIcons; a null icon draws nothing.
		Image icon = ImageAssets.itemIcons[iconIndex];
		if (icon != null) {
			painter.drawAligned(icon, x, y, 20);
		}
	}

	// A shortcut slot: its icon centred and, above one, its count in the lower right corner.
	public static void drawSlot(CanvasPainter painter, ShortcutItemWidget slot) {
		drawFrame(painter, 0, slot.posX, slot.posY, slot.width, slot.height);
		Image icon = ImageAssets.itemIcons[slot.getIconIndex()];
		if (icon != null) {
			painter.drawAligned(icon, slot.posX + (slot.width >> 1), slot.posY + (slot.height >> 1), 3);
		}
		// A count of 0 or 1 is not drawn.
		if (slot.getCount() > 1) {
			painter.setColor(16777215);
			painter.drawText(String.valueOf(slot.getCount()), slot.posX + slot.width - 2, slot.posY + slot.height - GameView.lineHeight, 24);
		}
	}

	public static void drawLabel(CanvasPainter painter, String text, int cx, int cy) {
		painter.setColor(16777215);
		// Moves the text up half a line from cy.
		painter.drawText(text, cx, cy - (GameView.lineHeight >> 1), 17);
	}
}
