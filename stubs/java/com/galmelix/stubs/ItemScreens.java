/*
 * Builds the client's screen packets. Layout appends each control's bytes to one buffer, and
 * through data() it adds a (control index, type) entry to a second buffer and returns the payload
 * buffer, so a caller must write a control's payload right after adding that control and before
 * adding the next one. write() sends the screen id, size and control count. It then copies the
 * control bytes, patches the up and down links and focus flag of the AUTO controls into that copy,
 * and appends the data section. item() and items() serialise item records; the remaining methods
 * fill whole screens, or only their data sections when whole is false.
 */
package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * The item, character, skill and key screens of the stand-in game server (for local runs and tests:
 * not the real game server), in the client's layout format (LayoutLoader.readScreen, then the data
 * section of loadLayout(Packet, NoviceScreen)), and the item record (LayoutLoader.readStoreSlot).
 * The bag (ui/dat/pack.ui), item details (ui/dat/look.ui) and the split (ui/dat/packSplit.ui) are
 * the client's own layouts; only their data sections are written here.
 */
final class ItemScreens {
	static final int CHARACTER = 6, CHARACTER_INFO = 7, CHARACTER_POINTS = 8, PLAYER = 25, SKILLS = 30, KEYS = 37;
	/** The character tabs: their button ids, the screen each opens, and their names. */
	static final int[] TABS = { 94, 95, 96 }, TAB_SCREENS = { CHARACTER, CHARACTER_POINTS, CHARACTER_INFO };
	private static final String[] TAB_NAMES = { "属性", "加点", "信息" };
	/** The icon of an empty key (ShortcutItemWidget reads 74 as "nothing on this key"). */
	static final int NO_ICON = 74;

	private ItemScreens() {
	}

	/**
	 * A screen's layout: controls in order (their index is their place), then the data section. A
	 * focusable control gets its links up, down, left and right, or AUTO: the AUTO ones are linked up
	 * and down in their order, and the first of them has the focus.
	 */
	static final class Layout {
		static final int[] AUTO = {};
		/** The AUTO controls: where their links are in the controls, and their index. */
		private final List<int[]> autos = new ArrayList<int[]>();
		private final Packet controls = new Packet((byte) 0);
		private final Packet data = new Packet((byte) 0);
		private final Packet payloads = new Packet((byte) 0);
		private int count, entries;

		/** A panel under the whole screen (a ProgressBar of kind 0 is one filled rectangle), then the title: controls 0 and 1. */
		Layout(String title) {
			this(title, 0, 0, 800, 480);
		}

		/** The panel under the screen in a rectangle, then the title. */
		Layout(String title, int x, int y, int w, int h) {
			controls.writeByte(6);
			controls.writeByte(0);
			at(x, y);
			controls.writeShort(w);
			controls.writeShort(h);
			controls.writeShort(1);
			controls.writeInt(0);
			controls.writeInt(0x1E1A30);
			controls.writeInt(0x1E1A30);
			end(null, false);
			label(title, 0, 0, 800, 50, 0);
		}

		/** A TextLabel (type 0, sub 0); with a type, its text comes with the data. */
		Layout label(String text, int x, int y, int w, int h, int type) {
			controls.writeByte(0);
			controls.writeByte(0);
			controls.writeString(text);
			controls.writeShort(x);
			controls.writeShort(y);
			controls.writeShort(w);
			controls.writeShort(h);
			controls.writeShort(0);
			if (type != 0)
				data(type).writeString(text);
			return end(null, false);
		}

		/** The bottom soft-key bar (type 0, sub 1). */
		Layout bar(String left, String right) {
			controls.writeByte(0);
			controls.writeByte(1);
			controls.writeString(left);
			controls.writeString(right);
			controls.writeShort(0);
			controls.writeShort(430);
			controls.writeShort(800);
			controls.writeShort(50);
			controls.writeShort(0);
			data(0).writeString(left);
			payloads.writeString(right);
			return end(null, false);
		}

		/** Text (ActionButton kind 6); data type 5 carries it. */
		Layout text(int x, int y, String text) {
			return text(x, y, text, 5);
		}

		/** Text drawn as one picture (ActionButton kind 6) of a data type: 5 carries it, 208 (清空该键) keeps the layout's. */
		Layout text(int x, int y, String text, int type) {
			controls.writeByte(1);
			controls.writeByte(6);
			at(x, y);
			controls.writeByte(0);
			controls.writeString(text);
			Packet d = data(type);
			if (type == 5)
				d.writeString(text);
			return end(null, false);
		}

		/** A button (ActionButton kind 5) of data type `type`; that type reads no data here. */
		Layout button(int x, int y, int w, int h, String text, int type, int[] links) {
			controls.writeByte(1);
			controls.writeByte(5);
			at(x, y);
			controls.writeInt(0xFFFFFF);
			controls.writeInt(0x808080);
			controls.writeString(text);
			controls.writeShort(w);
			controls.writeShort(h);
			controls.writeShort(0);
			data(type);
			return end(links, false);
		}

		/** A text panel (GuildPanel kind 0) of data type `type`; 5, 89 and 139 carry its text. */
		Layout panel(int x, int y, int w, int h, int type, String text, int[] links) {
			controls.writeByte(11);
			controls.writeByte(0);
			at(x, y);
			controls.writeShort(w);
			controls.writeShort(h);
			controls.writeShort(0);
			controls.writeString("");
			Packet d = data(type);
			if (type == 5 || type == 89 || type == 139)
				d.writeString(text);
			return end(links, false);
		}

		/** The player's or another object's picture (PlayerStatusSprite, type 14). */
		Layout portrait(int x, int y, int w, int h, int type) {
			return portrait(x, y, w, h, type, true);
		}

		/** A picture that may be disabled (not drawn) until the server enables it. */
		Layout portrait(int x, int y, int w, int h, int type, boolean enabled) {
			controls.writeByte(14);
			at(x, y);
			controls.writeShort(w);
			controls.writeShort(h);
			controls.writeShort(0);
			controls.writeShort(0);
			controls.writeShort(0);
			data(type);
			return end(null, false, enabled);
		}

		/** An ItemList of kind 3; its rows follow with data type `type` (7, or 194 with the detail texts). */
		Layout list(int x, int y, int w, int h, int type, int[] links, boolean focused, int... columns) {
			controls.writeByte(10);
			controls.writeByte(3);
			at(x, y);
			controls.writeShort(w);
			controls.writeShort(h);
			controls.writeShort(0);
			controls.writeByte(columns.length);
			for (int c : columns)
				controls.writeShort(c);
			data(type);
			return end(links, focused);
		}

		/** An input field (TaskHelper kind 0) 400 wide with its label, of data type `type`; 131, 132, 154 and 158 carry its text. */
		Layout field(int x, int y, int labelWidth, String label, String text, int maxLength, int type, int[] links) {
			controls.writeByte(2);
			controls.writeByte(0);
			at(x, y);
			controls.writeShort(labelWidth);
			controls.writeShort(400 - labelWidth);
			controls.writeString(label);
			controls.writeByte(0);
			controls.writeShort(maxLength);
			controls.writeString(text);
			Packet d = data(type);
			if (type == 131 || type == 132 || type == 154 || type == 158)
				d.writeString(text);
			return end(links, false);
		}

		/** A choice of lines (TextList, type 3): left and right step through them. */
		Layout choice(int x, int y, int w, String[] lines, int type, int[] links) {
			controls.writeByte(3);
			controls.writeByte(0);
			at(x, y);
			controls.writeShort(w);
			controls.writeString("");
			controls.writeByte(lines.length);
			for (String line : lines)
				controls.writeString(line);
			controls.writeByte(0);
			controls.writeShort(0);
			data(type);
			return end(links, false);
		}

		/** An item board (BoardScreen kind 1) of rows x columns cells, filled by data type 8 or 9. */
		Layout board(int x, int y, int rows, int columns, int type, int[] links) {
			return board(1, x, y, rows, columns, type, links);
		}

		/** An item board of a kind (0 is touched one cell wider). */
		Layout board(int kind, int x, int y, int rows, int columns, int type, int[] links) {
			controls.writeByte(8);
			controls.writeByte(kind);
			at(x, y);
			controls.writeShort(rows);
			controls.writeShort(columns);
			data(type);
			return end(links, false);
		}

		/** A tabbed grid of boards (BackpackGrid, type 8 kind 2), filled by data type `type`. */
		Layout grid(int x, int y, int rows, int columns, String[] tabs, int type, int[] links) {
			controls.writeByte(8);
			controls.writeByte(2);
			at(x, y);
			controls.writeShort(rows);
			controls.writeShort(columns);
			controls.writeShort(tabs.length);
			for (String t : tabs)
				controls.writeString(t);
			data(type);
			return end(links, false);
		}

		/** A 50x50 slot (ShortcutItemWidget kind 6) of data type `type`; its data follows. */
		Layout slot(int x, int y, int type, int[] links, boolean focused) {
			controls.writeByte(4);
			controls.writeByte(6);
			at(x, y);
			controls.writeShort(50);
			controls.writeShort(50);
			controls.writeShort(0);
			controls.writeShort(0);
			controls.writeShort(0);
			controls.writeShort(0);
			data(type).writeBoolean(true);
			return end(links, focused);
		}

		private boolean focusNext;

		/** The next focusable control gets the focus (Trade.java's screens). */
		Layout focusNext() {
			focusNext = true;
			return this;
		}

		/** A control the caller wrote (type, kind, ...) of data type `type`, then its trailer (Trade.java's screens). */
		Layout control(Packet bytes, int type, int[] links) {
			controls.writeBytes(bytes.toByteArray());
			data(type);
			return end(links, false);
		}

		/** The payload of the control added last. */
		Packet payload() {
			return payloads;
		}

		/** 0x010B0002: screen id, layout and data. */
		void write(Packet p, int screenId) {
			p.writeInt(screenId);
			p.writeShort(800);
			p.writeShort(480);
			p.writeByte(count);
			byte[] c = controls.toByteArray();
			for (int n = 0; n < autos.size(); n++) {
				int at = autos.get(n)[0];
				c[at] = (byte) (n == 0 ? -1 : autos.get(n - 1)[1]);
				c[at + 1] = (byte) (n == autos.size() - 1 ? -1 : autos.get(n + 1)[1]);
				c[at + 4] = (byte) (n == 0 ? 1 : 0);
			}
			p.writeBytes(c);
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

		private void at(int x, int y) {
			controls.writeByte(0);
			controls.writeShort(x);
			controls.writeShort(y);
		}

		// The trailer: for a focusable control (links not null) its links up, down, left, right
		// and focus, then enabled and no extra data.
		private Layout end(int[] links, boolean focused) {
			return end(links, focused, true);
		}

		private Layout end(int[] links, boolean focused, boolean enabled) {
			if (links == AUTO) {
				autos.add(new int[] { controls.length(), count });
				links = new int[] { -1, -1, -1, -1 };
				focused = focusNext = false;
			}
			if (links != null) {
				for (int l : links)
					controls.writeByte(l);
				controls.writeBoolean(focused || focusNext);
				focusNext = false;
			}
			controls.writeBoolean(enabled);
			controls.writeByte(0);
			count++;
			return this;
		}
	}

	private static int[] links(int up, int down, int left, int right) {
		return new int[] { up, down, left, right };
	}

	/** An item as LayoutLoader.readStoreSlot reads it; a count of 0 clears the cell. */
	static void item(Packet p, int slot, Items.Item it) {
		p.writeShort(slot);
		p.writeInt(it.id);
		p.writeInt(it.kind.icon);
		p.writeString(it.kind.colored());
		p.writeByte(0);
		p.writeByte(it.count);
		p.writeByte(it.kind.stack);
		p.writeInt(it.kind.color);
		p.writeByte(0);
		p.writeBoolean(false);
		p.writeInt(0);
		p.writeBoolean(true);
		p.writeByte(it.kind.board);
		p.writeShort(0);
		p.writeInt(0);
		p.writeString(it.kind.text);
		p.writeString("");
	}

	/** A board or bag: the capacity (if asked), the count of filled cells, the items. */
	static void items(Packet p, Items.Item[] cells, boolean capacity) {
		if (capacity)
			p.writeShort(cells.length);
		int n = 0;
		for (Items.Item it : cells)
			n += it != null ? 1 : 0;
		p.writeShort(n);
		for (int s = 0; s < cells.length; s++)
			if (cells[s] != null)
				item(p, s, cells[s]);
	}

	/** The data section of ui/dat/pack.ui (0x010B0029): worn equipment 8 and 9, the portrait, the bags. */
	static void bagData(Packet p, Items.State s) {
		p.writeInt(-1);
		p.writeByte(5);
		int[] types = { 8, 9, 99, 10, 0 };
		// Control 0 is the panel under the screen, 1 the title.
		for (int n = 0; n < types.length; n++) {
			p.writeByte(n + 2);
			p.writeShort(types[n]);
		}
		items(p, s.worn[0], true);
		items(p, s.worn[1], true);
		for (int b = 0; b < Items.BAGS.length; b++) {
			p.writeByte(b);
			items(p, s.bags[b], false);
		}
		p.writeString("操作");
		p.writeString("返回");
	}

	/** The data section of ui/dat/look.ui (0x010B0026): the name and the text of an item. */
	static void lookData(Packet p, Items.Item it) {
		p.writeInt(-1);
		p.writeByte(3);
		int[] types = { 5, 14, 0 };
		for (int n = 0; n < types.length; n++) {
			p.writeByte(n + 1);
			p.writeShort(types[n]);
		}
		p.writeString(it.kind.name);
		p.writeString("</&<50><50>" + it.kind.icon + ">\n" + it.kind.colored() + "\n数量: " + it.count + "\n"
				+ (it.kind.board != 0 ? "装备部位: " + it.kind.place() + "\n" : "") + it.kind.text);
		p.writeString("");
		p.writeString("返回");
	}

	/** Screens 6, 8 and 7: the three tabs, the portrait and one tab's rows (name, value). */
	static void character(Packet p, int screen, String[][] rows) {
		Layout l = new Layout("人物");
		// Tabs are controls 2 to 4, the open one last: each tab button draws the focus label at
		// the open tab's place with its own text, so the open tab's text must come last. The
		// list is control 6.
		int open = 0;
		while (TAB_SCREENS[open] != screen)
			open++;
		int[] at = new int[3];
		for (int n = 0; n < 3; n++)
			at[(open + 1 + n) % 3] = 2 + n;
		for (int n = 0; n < 3; n++) {
			int t = (open + 1 + n) % 3;
			l.button(100 + t * 230, 60, 140, 44, TAB_NAMES[t], TABS[t], links(-1, 6, t == 0 ? -1 : at[t - 1], t == 2 ? -1 : at[t + 1]));
		}
		l.portrait(40, 120, 180, 280, 99).list(250, 120, 470, 290, 7, links(at[open], -1, -1, -1), true, 200, 260);
		rows(l.payload(), rows);
		l.bar(screen == CHARACTER_INFO ? "" : "确定", "返回").write(p, screen);
	}

	private static void rows(Packet p, String[][] rows) {
		p.writeByte(rows.length);
		for (int n = 0; n < rows.length; n++) {
			p.writeByte(n);
			p.writeInt(0);
			p.writeInt(n);
			p.writeString("");
			p.writeBoolean(true);
			for (String c : rows[n])
				p.writeString(c);
		}
	}

	/** Screen 25: another player's picture, name, level and worn equipment. */
	static void player(Packet p, World.Role r, Items.State s) {
		Layout l = new Layout("查看玩家").portrait(300, 60, 200, 260, 100);
		l.payload().writeInt(r.id);
		l.board(150, 70, 4, 2, 8, links(-1, -1, -1, 4));
		items(l.payload(), s.worn[0], true);
		l.board(540, 70, 4, 2, 9, links(-1, -1, 3, -1));
		items(l.payload(), s.worn[1], true);
		l.text(300, 340, r.name + "  " + r.level + "级").bar("", "返回").write(p, PLAYER);
	}

	/** Screen 30: one slot a skill (icon, level, upgrade mark or lock) with its name under it, the points left. */
	static void skills(Packet p, Items.State s, boolean whole) {
		Layout l = skillLayout(s);
		if (whole)
			l.write(p, SKILLS);
		else
			l.writeData(p);
	}

	private static Layout skillLayout(Items.State s) {
		Layout l = new Layout("技能");
		int n = Items.SKILLS.length;
		for (int k = 0; k < n; k++) {
			Items.Skill sk = Items.SKILLS[k];
			int level = s.skills[k];
			// Slot k is control 2 + 2k, its name control 3 + 2k.
			l.slot(150 + k * 180, 120, 92, links(-1, -1, k == 0 ? -1 : 2 * k, k == n - 1 ? -1 : 2 * k + 4), k == 0);
			l.payload().writeInt(sk.id);
			l.payload().writeInt(sk.icon);
			l.payload().writeByte(level);
			l.payload().writeInt(level == 0 ? 2 : s.skillPoints > 0 && level < Items.MAX_LEVEL ? 0 : 1);
			l.payload().writeString(level == 0 ? "未学" : level + "级");
			l.text(150 + k * 180, 180, sk.name + (level == 0 ? " (未学)" : " " + level + "级"));
		}
		return l.text(150, 260, "剩余技能点: " + s.skillPoints).text(150, 300, "选中技能后按\"操作\": 技能升级 / 技能详情").bar("操作", "返回");
	}

	/**
	 * Screen 37: the 2 x 8 keys (data types 105-120: what is on each, its icon, its count), the
	 * grid of what can go on a key (data type 121: skills, items) and 清空该键 (208).
	 */
	static void keys(Packet p, int[][] hotbar, Items.State s, boolean whole) {
		Layout l = new Layout("按键设置");
		for (int r = 0; r < 2; r++)
			for (int c = 0; c < 8; c++) {
				// Key (r, c) is control 2 + 8r + c, the grid control 18.
				int i = 2 + 8 * r + c;
				l.slot(120 + c * 70, 70 + r * 65, 105 + 8 * r + c, links(r == 0 ? -1 : i - 8, r == 0 ? i + 8 : 18,
						c == 0 ? -1 : i - 1, c == 7 ? -1 : i + 1), i == 2);
				int id = hotbar[r][c];
				l.payload().writeInt(id);
				l.payload().writeInt(id == 0 ? NO_ICON : Items.icon(id));
				l.payload().writeShort(id == Items.POTION ? s.count(Items.POTION) : 0);
			}
		l.grid(120, 210, 2, 6, new String[] { "技能", "物品" }, 121, links(10, -1, -1, -1));
		int[][] ids = { Items.KEY_SKILLS, { Items.POTION } };
		for (int b = 0; b < 2; b++) {
			l.payload().writeByte(b);
			l.payload().writeShort(ids[b].length);
			for (int n = 0; n < ids[b].length; n++) {
				l.payload().writeShort(n);
				l.payload().writeInt(Items.icon(ids[b][n]));
				l.payload().writeInt(ids[b][n]);
				l.payload().writeString(Items.name(ids[b][n]));
				l.payload().writeByte(b == 1 ? s.count(ids[b][n]) : 1);
			}
		}
		l.text(600, 220, "清空该键", 208).text(600, 260, "选键, 确定, 再选").bar("确定", "返回");
		if (whole)
			l.write(p, KEYS);
		else
			l.writeData(p);
	}
}
