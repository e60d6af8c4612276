/*
 * Each control holds its rectangle, style values and four focus links into the screen's child
 * list. consumeKey records the matched key in the shared static keyCode. moveFocus later turns
 * that key into a link direction, swaps the focused flags, calls onFocusLost on the old control
 * and onFocusGained on the new one, and sets screen.currentChild. Subclasses supply the painting,
 * input, menu and focus callbacks that the screen dispatches.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.view.canvas.GameView;

/**
 * Base of every control on a NoviceScreen and of the screen itself: bounds, data type, focus links
 * and the callbacks the screen dispatches.
 */
public abstract class BaseSprite {

	// The last key matched by consumeKey, read by moveFocus to pick the link direction.
	public static int keyCode;
	protected byte index;
	public short posX;
	public short posY;
	public short width;
	public short height;
	public NoviceScreen screen;
	public ListMenu menu;
	protected short dataType;
	public byte kind;
	public short style;
	public int color;
	public int borderColor;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean focused = false;
	public boolean focusable = false;
	// Indices into the screen's children for up, down, left and right; -1 is no link.
	protected byte[] links = new byte[] { -1, -1, -1, -1 };

	protected BaseSprite(byte index, short x, short y, short width, short height, NoviceScreen screen) {
		this.index = index;
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.screen = screen;
	}

	// The data type given by the layout's data section; NoviceScreen.findChildById matches on it.
	public short getType() {
		return this.dataType;
	}

	public void setDataType(short dataType) {
		this.dataType = dataType;
	}

	public byte getKind() {
		return this.kind;
	}

	/**
	 * Sets kind, not dataType; getType returns dataType and getKind returns kind.
	 */
	public void setType(byte kind) {
		this.kind = kind;
	}

	public void setStyle(short style) {
		this.style = style;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isFocused() {
		return this.focused;
	}

	public boolean isFocusable() {
		return this.focusable;
	}

	public void setLink(byte dir, byte index) {
		this.links[dir] = index;
	}

	public void setFocused(boolean focused, NoviceScreen screen) {
		// Only a true value moves screen.currentChild here. A false value leaves currentChild
		// pointing at this control. Neither runs the focus callbacks, unlike moveFocus.
		this.focused = focused;
		if (focused) {
			screen.currentChild = this;
		}
	}

	public short getWidth() {
		return this.width;
	}

	public short getHeight() {
		return this.height;
	}

	public void setTop(short y) {
		this.posY = y;
	}

	protected boolean consumeKey(int key) {
		// Records the key only when GameView.consumeKey accepts it; otherwise keyCode keeps the
		// earlier key.
		if (GameView.consumeKey(key)) {
			keyCode = key;
			return true;
		}
		return false;
	}

	protected boolean wasKeyPressed(int key) {
		// Does not record keyCode, so moveFocus does not see keys checked this way.
		return GameView.wasKeyPressed(key);
	}

	// Moves the focus along the link for the last matched direction key (11 up, 13 down, 10 left,
	// 12 right). Returns false when there is no focusable, enabled control that way.
	protected boolean moveFocus(NoviceScreen screen) {
		int dir;
		switch (keyCode) {
		case 11:
			dir = 0;
			break;
		case 13:
			dir = 1;
			break;
		case 10:
			dir = 2;
			break;
		case 12:
			dir = 3;
			break;
		default:
			return false;
		}

		// The byte link widens to int, so -1 fails the first test below.
		int target = this.links[dir];
		if (target < 0 || target >= screen.getChildren().size()) {
			return false;
		}

		BaseSprite next = (BaseSprite) screen.getChildren().elementAt(target);
		// The target must exist, be focusable and be enabled; otherwise focus stays on this
		// control.
		if (next == null || !next.isFocusable() || !next.enabled) {
			return false;
		}

		// onFocusLost runs after this control is unfocused but before next gains focus, so it sees
		// next as the control about to take focus.
		this.focused = false;
		this.onFocusLost(next);
		screen.currentChild = next;
		next.focused = true;
		next.onFocusGained();
		return true;
	}

	protected void init() {
		// A new array with no links, so links set earlier do not carry over.
		this.links = new byte[] { -1, -1, -1, -1 };
	}

	protected abstract void handleKeys();

	protected abstract void paint(CanvasPainter painter);

	protected abstract void onFocusLost(BaseSprite next);

	protected abstract void paintMenu(CanvasPainter painter);

	protected abstract void paintOverlay(CanvasPainter painter);

	protected abstract boolean isMenuOpen();

	protected abstract void handleMenuKeys();

	protected abstract void tick();

	protected abstract void handleTouch();

	protected abstract void handleMenuTouch();

	protected abstract void onFocusGained();

	protected abstract void handleDrag();

	protected abstract void handleRelease();
}
