/*
 * Draws a one-line choice between two arrows and lets keys or touches cycle through the choices.
 * lines holds the shown strings and values the optional ids sent for them, both matched by index.
 * Every change to the lines or the selection drops the cached image, and paint rebuilds it from
 * getContent through TextLayout. getValue and getContent give the current choice to whoever builds
 * the request. The static arrays hold the character-creation names and ids.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;
import com.galmelix.markup.TextLayout;
import com.galmelix.view.canvas.GameView;

import java.util.Vector;

/**
 * A one-line selector (layout type 3): shows the selected line between a left and a right arrow.
 * Keys 10 and 12 or touches beside the line step through the lines.
 */
public final class TextList extends BaseSprite {
	// Character creation choices: the names shown and the ids sent (data types 59 to 62).
	public static String[] bodyNames = { "体型1", "体型2" };
	public static int[] bodyIds = { 0, 1 };
	public static String[] campNames = { "阵营1", "阵营2" };
	public static int[] campIds = { 0, 1 };
	public static String[] hairNames = { "发型1", "发型2" };
	public static int[] hairIds = { 0, 1 };
	public static String[] faceNames = { "脸型1", "脸型2" };
	public static int[] faceIds = { 0, 1 };
	public static String[] tipTexts = { "" };
	/**
	 * lines and values are filled in parallel through addLine and addValue; values may be shorter
	 * or empty.
	 */
	private Vector lines = new Vector();
	private Vector values = new Vector();
	public int selectedIndex = 0;
	private Image image;

	public TextList(byte index, short x, short y, short width, short height, NoviceScreen screen) {
		super(index, x, y, width, height, screen);
		this.focusable = true;
	}

	public final void addLine(String line) {
		this.lines.addElement(line);
		// Setting image to null makes the next paint render the current line again.
		this.image = null;
	}

	public final void addValue(int value) {
		this.values.addElement(Integer.valueOf(value));
	}

	public final void clearLines() {
		this.lines.removeAllElements();
		this.values.removeAllElements();
		// The index goes back to 0 so that it stays valid for whatever lines are added next.
		this.selectedIndex = 0;
		this.image = null;
	}

	public final void setSelectedIndex(int index) {
		// The index is not checked here; getContent expects it to lie within lines when lines is
		// not empty.
		this.selectedIndex = index;
		this.image = null;
	}

	// The id of the selected line, or its index when the lines carry no ids.
	public final int getValue() {
		// With values {7, 9}, index 1 returns 9; with no values, index 1 returns 1.
		return this.selectedIndex < this.values.size() ? ((Integer) this.values.elementAt(this.selectedIndex)).intValue() : this.selectedIndex;
	}

	public final String getContent() {
		return this.lines.isEmpty() ? "" : (String) this.lines.elementAt(this.selectedIndex);
	}

	// Steps the selection by one line, wrapping at both ends.
	private void step(int delta) {
		int count = this.lines.size();
		if (count > 0) {
			// Adding count keeps the sum positive for delta -1: with 3 lines, index 0 steps back
			// to (0 - 1 + 3) % 3 = 2, and index 2 steps forward to 0. With no lines nothing
			// changes.
			this.setSelectedIndex((this.selectedIndex + delta + count) % count);
		}
	}

	@Override
	protected final void handleKeys() {
		// Keys 10 and 12 change the choice; keys 11 and 13 move focus instead.
		if (this.consumeKey(10)) {
			this.step(-1);
		} else if (this.consumeKey(12)) {
			this.step(1);
		} else if (this.consumeKey(11) || this.consumeKey(13)) {
			this.moveFocus(this.screen);
		}
	}

	@Override
	protected final void paint(CanvasPainter painter) {
		if (!this.visible || this.lines.isEmpty()) {
			return;
		}
		// The line is rendered lazily, once after each change, and reused on later frames.
		if (this.image == null) {
			TextLayout.getInstance().load(this.getContent());
			this.image = TextLayout.getInstance().toBitmap();
		}
		int centerX = this.posX + (this.width >> 1);
		painter.drawAligned(this.image, centerX, this.posY, 17);
		Image left = this.focused ? ImageAssets.arrowFocus : ImageAssets.arrow;
		// Both arrows use one image: the left one goes through drawRotated with transform 2 at
		// posX, and the right one is drawn plain at the right edge. Both use the focused image
		// while the control has focus.
		painter.drawRotated(left, 0, left.getWidth(), left.getHeight(), 2, this.posX, this.posY, 20);
		painter.drawAligned(left, this.posX + this.width, this.posY, 24);
	}

	@Override
	protected final void handleTouch() {
		// The two touch boxes are 44 high and start lineHeight + 2 above posY. Each covers one
		// half of the control plus 110 pixels outside it. With width 200, the left box spans posX
		// - 110 to posX + 100 and the right box spans posX + 100 to posX + 310. The left box is
		// tested first.
		int touchY = this.posY - GameView.lineHeight - 2;
		if (GameView.consumeTouchIn(this.posX - 110, touchY, (this.width >> 1) + 110, 44)) {
			this.step(-1);
		} else if (GameView.consumeTouchIn(this.posX + (this.width >> 1), touchY, (this.width >> 1) + 110, 44)) {
			this.step(1);
		}
	}

	@Override
	protected final void onFocusLost(BaseSprite next) {
	}

	@Override
	protected final void paintMenu(CanvasPainter painter) {
	}

	@Override
	protected final void paintOverlay(CanvasPainter painter) {
	}

	@Override
	protected final boolean isMenuOpen() {
		return false;
	}

	@Override
	protected final void handleMenuKeys() {
	}

	@Override
	protected final void tick() {
	}

	@Override
	protected final void handleMenuTouch() {
	}

	@Override
	protected final void onFocusGained() {
	}

	@Override
	protected final void handleDrag() {
	}

	@Override
	protected final void handleRelease() {
	}
}
