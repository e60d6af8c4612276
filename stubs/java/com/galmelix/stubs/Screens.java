package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.List;

/**
 * The screens the stand-in game server (for local runs and tests: not the real game server) sends
 * in the client's layout format (LayoutLoader.readScreen / loadLayout(Packet, NoviceScreen)):
 * the role list, screen 21, built from the account's roles.
 */
final class Screens {
	static final int ROLE_LIST = 21;
	// Control indexes in the role list: the title, the bottom bar, then one button per slot.
	private static final int FIRST_BUTTON = 2;

	private Screens() {
	}

	/** Screen 21 for 0x010B0002: id, layout, then its data section. */
	static void roleList(Packet p, List<World.Role> roles) {
		p.writeInt(ROLE_LIST);
		p.writeShort(800);
		p.writeShort(480);
		p.writeByte(FIRST_BUTTON + World.SLOTS);
		// Title: a TextLabel (type 0, sub 0).
		p.writeByte(0);
		p.writeByte(0);
		p.writeString("选择角色");
		p.writeShort(300);
		p.writeShort(30);
		p.writeShort(200);
		p.writeShort(40);
		p.writeShort(0);
		trailer(p);
		// Bottom bar: a PageTextWidget (type 0, sub 1); ActionButton.onFocusGained sets its left title.
		p.writeByte(0);
		p.writeByte(1);
		p.writeString("操作");
		p.writeString("返回");
		p.writeShort(0);
		p.writeShort(440);
		p.writeShort(800);
		p.writeShort(40);
		p.writeShort(0);
		trailer(p);
		// One focusable button (type 1, kind 5) per slot, linked up and down.
		for (int slot = 0; slot < World.SLOTS; slot++) {
			p.writeByte(1);
			p.writeByte(5);
			p.writeByte(0);
			p.writeShort(250);
			p.writeShort(100 + slot * 100);
			p.writeInt(0xFFFFFF);
			p.writeInt(0x808080);
			p.writeString("");
			p.writeShort(300);
			p.writeShort(70);
			p.writeShort(0);
			int index = FIRST_BUTTON + slot;
			p.writeByte(slot == 0 ? -1 : index - 1);
			p.writeByte(slot == World.SLOTS - 1 ? -1 : index + 1);
			p.writeByte(-1);
			p.writeByte(-1);
			p.writeBoolean(slot == 0);
			trailer(p);
		}
		roleData(p, roles);
	}

	/** The data section of screen 21 (also 0x010B0018): per slot button, dataType 70 + slot with name, role id (0 = empty), slot. */
	static void roleData(Packet p, List<World.Role> roles) {
		p.writeInt(-1);
		p.writeByte(World.SLOTS);
		for (int slot = 0; slot < World.SLOTS; slot++) {
			p.writeByte(FIRST_BUTTON + slot);
			p.writeShort(70 + slot);
		}
		for (int slot = 0; slot < World.SLOTS; slot++) {
			World.Role role = null;
			for (World.Role r : roles)
				if (r.slot == slot)
					role = r;
			p.writeString(role == null ? "新建角色" : role.name + "  " + role.level + "级");
			p.writeInt(role == null ? 0 : role.id);
			p.writeByte(slot);
		}
	}

	// Enabled, no extra data.
	private static void trailer(Packet p) {
		p.writeBoolean(true);
		p.writeByte(0);
	}
}
