/*
 * A lazily created singleton keeps the open screens in a Vector in stacking order. setScreen adds
 * a screen on top and replaces any open screen with the same screenId, so ids stay unique.
 * popScreen removes the top screen and resets the current child of the new top. pushScreen
 * reorders without any reset. Tick and input calls go only to the top screen, while render paints
 * every screen from first to last, so later screens cover earlier ones.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;

import java.util.Vector;

/**
 * The stack of open screens. The last screen is the top one: it takes the input, and every screen
 * is drawn from the bottom up.
 */
public final class GameContext {

	private static GameContext instance;
	private Vector screens = new Vector();

	public static GameContext getInstance() {
		if (instance == null) {
			instance = new GameContext();
		}
		return instance;
	}

	public NoviceScreen getScreen(int id) {
		for (int index = 0; index < this.screens.size(); ++index) {
			NoviceScreen screen = (NoviceScreen) this.screens.elementAt(index);
			// The first match wins; since setScreen keeps ids unique, there is at most one.
			if (screen.screenId == id) {
				return screen;
			}
		}
		return null;
	}

	public NoviceScreen getCurrentScreen() {
		return this.screens.isEmpty() ? null : (NoviceScreen) this.screens.lastElement();
	}

	// Replaces an open screen with the same id and puts the new one on top.
	public void setScreen(NoviceScreen screen) {
		if (screen == null) {
			return;
		}
		NoviceScreen old = this.getScreen(screen.screenId);
		if (old != null) {
			// Removing the old screen first keeps one screen per id, and the new screen goes on
			// top even if the old one sat lower.
			this.screens.removeElement(old);
		}
		this.screens.addElement(screen);
		screen.active = true;
		screen.resetCurrentChild();
	}

	public void popScreen() {
		if (!this.screens.isEmpty()) {
			this.screens.removeElementAt(this.screens.size() - 1);
			NoviceScreen top = this.getCurrentScreen();
			if (top != null) {
				top.resetCurrentChild();
			}
		}
	}

	// Brings an open screen back to the top.
	public void pushScreen(int id) {
		NoviceScreen screen = this.getScreen(id);
		if (screen != null) {
			// Unlike setScreen, this keeps the screen's current child and active flag; an unknown
			// id changes nothing.
			this.screens.removeElement(screen);
			this.screens.addElement(screen);
		}
	}

	public void reset() {
		// Drops every screen without calling anything on them.
		this.screens.removeAllElements();
	}

	public boolean isOpen() {
		return !this.screens.isEmpty();
	}

	public void tick() {
		NoviceScreen top = this.getCurrentScreen();
		if (top != null) {
			top.tick();
		}
	}

	public void handleKeys() {
		NoviceScreen top = this.getCurrentScreen();
		if (top != null) {
			top.handleKeys();
		}
	}

	public void handleTouch() {
		NoviceScreen top = this.getCurrentScreen();
		if (top != null) {
			top.handleTouch();
		}
	}

	public void handleDrag() {
		NoviceScreen top = this.getCurrentScreen();
		if (top != null) {
			top.handleDrag();
		}
	}

	public void handleRelease() {
		NoviceScreen top = this.getCurrentScreen();
		if (top != null) {
			top.handleRelease();
		}
	}

	public void render(CanvasPainter painter) {
		for (int index = 0; index < this.screens.size(); ++index) {
			((NoviceScreen) this.screens.elementAt(index)).paint(painter);
		}
	}
}
