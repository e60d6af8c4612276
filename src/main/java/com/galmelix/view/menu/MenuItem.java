/*
 * Holds one menu entry's label, command id, optional callback packet, layout rectangle and
 * selected and enabled flags for its owning ListMenu; the three-argument constructor leaves the
 * entry enabled.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.Packet;

/**
 * One entry of a ListMenu level: its label, the command it sends and the packet sent with it.
 */
final class MenuItem {
	final ListMenu owner;
	String label;
	int commandId;
	Packet callback;
	int x;
	int y;
	int width;
	int height;
	boolean selected;
	boolean enabled = true;

	MenuItem(ListMenu owner, String label, int commandId) {
		this.owner = owner;
		this.label = label;
		this.commandId = commandId;
	}

	MenuItem(ListMenu owner, String label, int commandId, boolean enabled) {
		this(owner, label, commandId);
		this.enabled = enabled;
	}
}
