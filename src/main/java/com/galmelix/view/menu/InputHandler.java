/*
 * Holds a single active flag that starts false, and reset returns it to false.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;

/**
 * A modal helper of one screen. While active it takes all of the screen's input and is drawn over
 * the children.
 */
final class InputHandler {
	private boolean active = false;

	InputHandler(NoviceScreen screen) {
	}

	boolean isActive() {
		return this.active;
	}

	void reset() {
		this.active = false;
	}

	void handleInput() {
	}

	void paint(CanvasPainter painter) {
	}
}
