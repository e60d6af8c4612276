package com.galmelix.stubs;

import com.galmelix.markup.Packet;

/**
 * The screens of the stand-in game server's services (for local runs and tests: not the real game
 * server), in the client's layout format (LayoutLoader.readScreen, then the data section of
 * loadLayout(Packet, NoviceScreen)): the world map 48, battle mode 64, camp 75, line 84, the
 * auto-fight settings 104 and its item choice 105; and the data section of the NPC dialog
 * (ui/dat/interface.ui, screen 4, 0x010B0025).
 */
final class Services {
	static final int WORLD_MAP = 48, BATTLE_MODE = 64, CAMP = 75, LINE = 84, AUTO_FIGHT = 104, AUTO_ITEMS = 105;

	private Services() {
	}

	/** A screen's layout: controls are added in order, their index is their place. */
	static final class Layout {
		private final Packet controls = new Packet((byte) 0);
		private final Packet data = new Packet((byte) 0);
		private final Packet payloads = new Packet((byte) 0);
		private int count, entries;

		/** A full panel under the screen (a ProgressBar of kind 0 is one filled rectangle), then the title. */
		Layout title(String text) {
			controls.writeByte(6);
			controls.writeByte(0);
			xywh(100, 40, 600, 390);
			controls.writeShort(1);
			controls.writeInt(0);
			controls.writeInt(0x1E1A30);
			controls.writeInt(0x1E1A30);
			end(false, false);
			return label(text, 0, 0, 800, 50);
		}

		/** A TextLabel (type 0, sub 0). */
		Layout label(String text, int x, int y, int w, int h) {
			controls.writeByte(0);
			controls.writeByte(0);
			controls.writeString(text);
			shorts(x, y, w, h, 0);
			return end(false, false);
		}

		/** The bottom soft-key bar (type 0, sub 1); its texts come with the data. */
		Layout bar(String left, String right) {
			controls.writeByte(0);
			controls.writeByte(1);
			controls.writeString(left);
			controls.writeString(right);
			shorts(0, 430, 800, 50, 0);
			data(0).writeString(left);
			payloads.writeString(right);
			return end(false, false);
		}

		/** An ItemList of kind 3 with the given column widths; its rows follow with data type `type`. */
		Layout list(int x, int y, int w, int h, int type, int... columns) {
			controls.writeByte(10);
			controls.writeByte(3);
			xywh(x, y, w, h);
			controls.writeShort(0);
			controls.writeByte(columns.length);
			for (int c : columns)
				controls.writeShort(c);
			data(type);
			return end(true, true);
		}

		/** A text panel (GuildPanel kind 0); data type 5 carries its text. */
		Layout panel(int x, int y, int w, int h, String text) {
			controls.writeByte(11);
			controls.writeByte(0);
			xywh(x, y, w, h);
			controls.writeShort(0);
			controls.writeString("");
			data(5).writeString(text);
			return end(true, false);
		}

		/** A button (ActionButton kind 5) of data type `type` (0: none). */
		Layout button(int x, int y, int w, int h, String text, int type, boolean focused) {
			controls.writeByte(1);
			controls.writeByte(5);
			controls.writeByte(0);
			controls.writeShort(x);
			controls.writeShort(y);
			controls.writeInt(0xFFFFFF);
			controls.writeInt(0x808080);
			controls.writeString(text);
			controls.writeShort(w);
			controls.writeShort(h);
			controls.writeShort(0);
			if (type != 0)
				data(type);
			return end(true, focused);
		}

		/** An item board (BoardScreen kind 0) of rows x columns cells; data type `type` fills it. */
		Layout board(int x, int y, int rows, int columns, int type, boolean focused) {
			controls.writeByte(8);
			controls.writeByte(0);
			controls.writeByte(0);
			controls.writeShort(x);
			controls.writeShort(y);
			controls.writeShort(rows);
			controls.writeShort(columns);
			data(type);
			return end(true, focused);
		}

		/** The payload of the control added last (after its data entry). */
		Packet payload() {
			return payloads;
		}

		/** 0x010B0002: screen id, layout and data. */
		void write(Packet p, int screenId) {
			p.writeInt(screenId);
			p.writeShort(800);
			p.writeShort(480);
			p.writeByte(count);
			p.writeBytes(controls.toByteArray());
			writeData(p);
		}

		/** The data section alone. */
		void writeData(Packet p) {
			p.writeInt(-1);
			p.writeByte(entries);
			p.writeBytes(data.toByteArray());
			p.writeBytes(payloads.toByteArray());
		}

		private Packet data(int type) {
			data.writeByte(count);
			data.writeShort(type);
			entries++;
			return payloads;
		}

		// An absolute position (mode 0), then the size.
		private void xywh(int x, int y, int w, int h) {
			controls.writeByte(0);
			shorts(x, y, w, h);
		}

		private void shorts(int... values) {
			for (int v : values)
				controls.writeShort(v);
		}

		// The trailer: links and focus for a focusable control, then enabled and no extra data.
		private Layout end(boolean focusable, boolean focused) {
			if (focusable) {
				for (int n = 0; n < 4; n++)
					controls.writeByte(-1);
				controls.writeBoolean(focused);
			}
			controls.writeBoolean(true);
			controls.writeByte(0);
			count++;
			return this;
		}
	}

	/** ItemList rows (readListItems): id, command, object, tip, enabled, one text a column. */
	static void rows(Packet p, Object[][] rows) {
		p.writeByte(rows.length);
		for (int n = 0; n < rows.length; n++) {
			p.writeByte(n);
			p.writeInt((Integer) rows[n][0]);
			p.writeInt((Integer) rows[n][1]);
			p.writeString("");
			p.writeBoolean(true);
			for (int c = 2; c < rows[n].length; c++)
				p.writeString((String) rows[n][c]);
		}
	}

	/** The data section of ui/dat/interface.ui (title 15, text 5, rows 7, bar) for 0x010B0025. */
	static void npcDialog(Packet p, String name, String text, Object[][] rows) {
		p.writeInt(-1);
		p.writeByte(4);
		int[] types = { 15, 5, 7, 0 };
		// Control 0 is the panel under the dialog.
		for (int n = 0; n < types.length; n++) {
			p.writeByte(n + 1);
			p.writeShort(types[n]);
		}
		p.writeString(name);
		p.writeString(text);
		rows(p, rows);
		p.writeString("确定");
		p.writeString("返回");
	}

	/** Screen 48: the map (drawn by the focused button), the node's text under it. */
	static void worldMap(Packet p, String text) {
		new Layout().title("世界地图").button(159, 54, 482, 200, "", 0, true).panel(40, 270, 540, 150, text)
				.bar("确定", "返回").write(p, WORLD_MAP);
	}

	/** Screen 64: the battle modes (rows with their descriptions) and the description panel. */
	static void battleMode(Packet p, Object[][] modes, String[] texts) {
		Layout l = new Layout().title("战斗模式").list(150, 70, 500, 170, 162, 480);
		rows(l.payload(), modes);
		for (String t : texts)
			l.payload().writeString(t);
		l.panel(150, 260, 500, 150, texts[0]).bar("确定", "返回").write(p, BATTLE_MODE);
	}

	/** Screen 75: 天罡 or 地煞. */
	static void camp(Packet p, Object[][] rows, String text) {
		Layout l = new Layout().title("阵营选择").list(150, 70, 500, 130, 7, 480);
		rows(l.payload(), rows);
		l.panel(150, 230, 500, 170, text).bar("确定", "返回").write(p, CAMP);
	}

	/** Screen 84: the lines of this server. */
	static void lines(Packet p, Object[][] rows) {
		Layout l = new Layout().title("频道选择").list(150, 80, 500, 300, 7, 300, 180);
		rows(l.payload(), rows);
		l.bar("确定", "返回").write(p, LINE);
	}

	/**
	 * Screen 104: the potions (board 216) and skills (board 217) auto-fight uses, and 开始挂机 (220);
	 * `whole` false writes the data section alone (0x010B003F).
	 */
	static void autoFight(Packet p, boolean whole, int[][] chosen, int[][] icons, String[][] names) {
		Layout l = new Layout().title("挂机设置").label("自动吃药", 150, 80, 200, 30).board(150, 115, 1, 4, 216, true);
		autoSlots(l.payload(), chosen[0], icons[0], names[0]);
		l.label("自动技能", 150, 200, 200, 30).board(150, 235, 1, 4, 217, false);
		autoSlots(l.payload(), chosen[1], icons[1], names[1]);
		l.button(150, 320, 200, 50, "开始挂机", 220, false).bar("选择", "返回");
		if (whole)
			l.write(p, AUTO_FIGHT);
		else
			l.writeData(p);
	}

	/** Screen 105: the things one slot of 104 may hold (board 219). */
	static void autoItems(Packet p, int[] ids, int[] icons, String[] names) {
		Layout l = new Layout().title("选择物品").board(150, 115, 1, 4, 219, true);
		autoSlots(l.payload(), ids, icons, names);
		l.bar("选择", "返回").write(p, AUTO_ITEMS);
	}

	// Boards 216-219: capacity, then the filled cells (slot, icon, count, id, name); id 0 is empty.
	private static void autoSlots(Packet p, int[] ids, int[] icons, String[] names) {
		int n = 0;
		for (int id : ids)
			n += id != 0 ? 1 : 0;
		p.writeShort(4);
		p.writeShort(n);
		for (int s = 0; s < ids.length; s++)
			if (ids[s] != 0) {
				p.writeShort(s);
				p.writeInt(icons[s]);
				p.writeByte(1);
				p.writeInt(ids[s]);
				p.writeString(names[s]);
			}
	}
}
