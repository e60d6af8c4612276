/*
 * One cursor is shared by every walk, and the insert and remove calls adjust it so a walk in
 * progress neither skips nor repeats an element.
 */
package com.galmelix.markup;

import java.util.Vector;

import com.galmelix.view.sprite.Entity;

/**
 * A list of entities with one cursor. Walk it with first() (or rewind() and current()), then
 * next() until null. removeCurrent() steps the cursor back, so the next() after it gives the
 * element that followed the removed one.
 */
public final class ObjectList {
	private final Vector items  = new Vector();
	private int          cursor;

	public final void add(Entity e) {
		items.addElement(e);
	}
	/** Inserts before the element the cursor is on, so it keeps pointing at that element. */
	public final void insertBefore(Entity e) {
		// The index is clamped to the list, and the cursor moves on by one: with the cursor on C
		// in [A, B, C], X goes in at 2 and the cursor moves to 3, still on C.
		items.insertElementAt(e, Math.max(0, Math.min(cursor, items.size())));
		cursor++;
	}
	public final void rewind() {
		cursor = 0;
	}
	public final Entity first() {
		cursor = 0;
		return current();
	}
	public final Entity next() {
		cursor++;
		return current();
	}
	public final Entity current() {
		// A cursor before the start, as after removing element 0, gives null here, and the next()
		// after it gives element 0.
		return cursor >= 0 && cursor < items.size() ? (Entity) items.elementAt(cursor) : null;
	}
	public final void removeCurrent() {
		// The cursor steps back one: removing B from [A, B, C] at cursor 1 leaves cursor 0, so
		// next() gives C.
		if (cursor >= 0 && cursor < items.size()) items.removeElementAt(cursor--);
	}
	public final Entity get(int i) {
		return (Entity) items.elementAt(i);
	}
	public final int indexOf(Entity e) {
		return items.indexOf(e);
	}
	public final int size() {
		return items.size();
	}
	public final void clear() {
		items.removeAllElements();
		// The cursor is reset too, so a new walk starts at the front.
		cursor = 0;
	}
}
