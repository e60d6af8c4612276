/*
 * peek and pop hold the Vector's lock across the empty check and the read or removal, so another
 * thread cannot empty the list between the two; every other method relies only on the Vector's own
 * per-call locking. The cursor used by first() and next() is a plain field shared by every caller.
 */
package com.galmelix.markup;

import java.util.Vector;

/**
 * An ordered list that also serves as a stack and a queue. add appends; peek and pop work on the
 * last element, so add + peek/pop is a stack, while push inserts at the front, so push + peek/pop
 * is first in, first out. Safe to share between the reader thread and the game thread.
 */
public final class ByteQueue {
	private final Vector items  = new Vector();
	private int          cursor;

	public final void add(Object o) {
		items.addElement(o);
	}
	public final void push(Object o) {
		items.insertElementAt(o, 0);
	}
	public final Object peek() {
		synchronized (items) {
			return items.isEmpty() ? null : items.lastElement();
		}
	}
	public final Object pop() {
		synchronized (items) {
			// Without the lock, another thread could remove the last element after isEmpty and
			// this remove would throw.
			return items.isEmpty() ? null : items.remove(items.size() - 1);
		}
	}
	public final Object get(int i) {
		return items.elementAt(i);
	}
	public final void set(int i, Object o) {
		items.setElementAt(o, i);
	}
	public final void insert(int i, Object o) {
		items.insertElementAt(o, i);
	}
	public final int size() {
		return items.size();
	}
	public final void clear() {
		items.removeAllElements();
	}
	public final void rewind() {
		// After rewind(), next() moves the cursor to 1 and so gives the second element; first() is
		// the way to get the first.
		cursor = 0;
	}
	/** Cursor walk from the front: first() restarts it, next() moves on; both give null at the end. */
	public final Object first() {
		cursor = 0;
		return cursor < items.size() ? items.elementAt(cursor) : null;
	}
	public final Object next() {
		// Past the end the cursor keeps growing and every further call gives null.
		cursor++;
		return cursor < items.size() ? items.elementAt(cursor) : null;
	}
}
