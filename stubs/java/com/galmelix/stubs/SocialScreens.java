/*
 * Builds the layout and data packets of the social screens on ItemScreens.Layout through the
 * chaining Form wrapper: each adder returns the Form, so one expression builds a screen and ends
 * with its bar. A control's data goes into payload() right after that control is added, so payload
 * writes must follow the control they belong to. write(Form, id, screen) sends the whole screen
 * only for Items.SCREEN and the data section alone for any other packet id. list clamps the page
 * into one through the page count and, on paged screens, keeps PAGE rows and appends the page and
 * page count. rewards writes the fixed-shape board cells that taskDetail and taskData share.
 */
package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.List;

/**
 * The screens of the stand-in game server's social jobs (for local runs and tests: not the real
 * game server), in the client's layout format (LayoutLoader.readScreen, then the data section of
 * loadLayout(Packet, NoviceScreen)): task list 15 and details 32, guild creation 10, information
 * 11, list 12, members 47, applications 50, enemies 206 and the choice of one 211, friends 35,
 * blacklist 40, team 38, rankings 41 and apprentices 223; and the data of ui/dat/task.ui (13, 14).
 */
final class SocialScreens {
	static final int CREATE_GUILD = 10, GUILD_INFO = 11, GUILDS = 12, TASKS = 15, TASK_DETAIL = 32, FRIENDS = 35,
			TEAM = 38, BLACKLIST = 40, RANKING = 41, MEMBERS = 47, APPLICANTS = 50, ENEMIES = 206, CHOOSE_ENEMY = 211,
			APPRENTICES = 223;
	/** Rows a page of the paged lists (12, 35, 40, 47, 50, 206, 211): as many as their list shows. */
	static final int PAGE = 7;

	private SocialScreens() {
	}

	/** A screen on a panel with its title band, its focusable controls linked in their order (ItemScreens.Layout.AUTO). */
	static final class Form {
		private final ItemScreens.Layout l;

		Form(String title) {
			l = new ItemScreens.Layout(title, 60, 40, 680, 390);
		}

		/** A TextLabel (type 0, sub 0); with a type, its text comes with the data. */
		Form label(String text, int x, int y, int w, int h, int type) {
			l.label(text, x, y, w, h, type);
			return this;
		}

		/** An ItemList of kind 3 with these column widths; its rows follow with data type `type`. */
		Form list(int x, int y, int w, int h, int type, int... columns) {
			l.list(x, y, w, h, type, ItemScreens.Layout.AUTO, false, columns);
			return this;
		}

		/** A text panel (GuildPanel kind 0) of data type `type`. */
		Form panel(int x, int y, int w, int h, int type, String text) {
			l.panel(x, y, w, h, type, text, ItemScreens.Layout.AUTO);
			return this;
		}

		/** An input field (TaskHelper kind 0) of data type `type`, its label left of it. */
		Form field(int x, int y, String label, int maxLength, int type) {
			l.field(x, y, 140, label, "", maxLength, type, ItemScreens.Layout.AUTO);
			return this;
		}

		/** An item board (BoardScreen kind 0) of rows x columns cells; data type `type` fills it. */
		Form board(int x, int y, int rows, int columns, int type) {
			l.board(0, x, y, rows, columns, type, ItemScreens.Layout.AUTO);
			return this;
		}

		/** A button (ActionButton kind 5) of data type `type` that shows a text it is given. */
		Form button(int x, int y, int w, int h, int type) {
			l.button(x, y, w, h, "", type, ItemScreens.Layout.AUTO);
			return this;
		}

		/** Text drawn as one picture (ActionButton kind 6, markup rendered) of data type 5, which carries it. */
		Form text(int x, int y, String text) {
			l.text(x, y, text);
			return this;
		}

		Form bar(String left, String right) {
			l.bar(left, right);
			return this;
		}

		/** Where the payload of the control added last goes (after its data entry). */
		Packet payload() {
			return l.payload();
		}

		/** 0x010B0002: screen id, layout and data. */
		void write(Packet p, int screenId) {
			l.write(p, screenId);
		}

		/** The data section alone (the refresh packets). */
		void writeData(Packet p) {
			l.writeData(p);
		}
	}

	/** The packet `id`: 0x010B0002 with the whole screen, any other with the data section alone. */
	static Packet write(Form f, int id, int screen) {
		Packet p = GameServer.packet(id);
		if (id == Items.SCREEN)
			f.write(p, screen);
		else
			f.writeData(p);
		return p;
	}

	/**
	 * A list screen: the title, one list of rows {command, object, column texts...} and the bar;
	 * paged lists add the page (from 1; a page past the last shows the last) and the page count.
	 */
	static Form list(String title, int screen, List<Object[]> rows, int page, String left, int... columns) {
		Form f = new Form(title).list(100, 70, 600, 340, 7, columns);
		boolean paged = screen != TASKS && screen != TEAM && screen != RANKING && screen != APPRENTICES;
		page = Math.max(1, Math.min(page, (rows.size() + PAGE - 1) / PAGE));
		int from = paged ? (page - 1) * PAGE : 0, to = paged ? Math.min(rows.size(), from + PAGE) : rows.size();
		Services.rows(f.payload(), rows.subList(from, to).toArray(new Object[0][]));
		if (paged) {
			f.payload().writeShort(page);
			f.payload().writeShort(Math.max(1, (rows.size() + PAGE - 1) / PAGE));
		}
		return f.bar(left, "返回");
	}

	/** Screen 206: the enemy guilds (data type 203: rows, three texts a row for buttons 200-202, page and count). */
	static Form enemies(List<Object[]> rows, List<String[]> texts) {
		Form f = new Form("敌对帮派").list(100, 70, 600, 220, 203, 300, 260);
		Services.rows(f.payload(), rows.toArray(new Object[0][]));
		f.payload().writeByte(texts.size());
		for (String[] t : texts)
			for (String s : t)
				f.payload().writeString(s);
		f.payload().writeShort(1);
		f.payload().writeShort(1);
		return f.button(100, 300, 190, 40, 200).button(305, 300, 190, 40, 201).button(510, 300, 190, 40, 202)
				.bar("操作", "返回");
	}

	/** A reward board's cells (data type 152 of task.ui and screen 32): capacity, then each item as readStoreSlot reads it. */
	static void rewards(Packet p, int[][] items, String[] names, String[] texts) {
		p.writeShort(5);
		p.writeShort(items.length);
		for (int n = 0; n < items.length; n++) {
			p.writeShort(n);
			p.writeInt(items[n][0]);
			p.writeInt(items[n][1]);
			p.writeString(names[n]);
			p.writeByte(0);
			p.writeByte(items[n][2]);
			p.writeByte(20);
			p.writeInt(0xF1F1F1);
			p.writeByte(0);
			p.writeBoolean(false);
			p.writeInt(0);
			p.writeBoolean(true);
			p.writeByte(0);
			p.writeShort(0);
			p.writeInt(0);
			p.writeString(texts[n]);
			p.writeString("");
		}
	}

	/** The data section of ui/dat/task.ui (0x010B0027/28): the title 15, the text 5, the rewards 152, the bar. */
	static void taskData(Packet p, String title, String text, int[][] items, String[] names, String[] texts) {
		p.writeInt(-1);
		p.writeByte(4);
		int[][] entries = { { 1, 15 }, { 2, 5 }, { 4, 152 }, { 5, 0 } };
		for (int[] e : entries) {
			p.writeByte(e[0]);
			p.writeShort(e[1]);
		}
		p.writeString(title);
		p.writeString(text);
		rewards(p, items, names, texts);
		p.writeString("确定");
		p.writeString("返回");
	}

	/** Screen 32: a task's text and its rewards. */
	static Form taskDetail(String text, int[][] items, String[] names, String[] texts) {
		Form f = new Form("任务明细").panel(100, 70, 600, 220, 5, text).label("任务奖励:", 100, 300, 600, 30, 0)
				.board(100, 335, 1, 5, 152);
		rewards(f.payload(), items, names, texts);
		return f.bar("查看", "返回");
	}

	/** Screen 10: the name (field 36) and the details (panel 37, a tap asks for them); 创建 sends both. */
	static Form createGuild() {
		return new Form("创建帮会").field(150, 90, "帮会名称:", 6, 36).label("帮会简介 (点击输入):", 150, 150, 500, 30, 0)
				.panel(150, 185, 500, 200, 37, "").bar("创建", "返回");
	}

	/** Screen 11: a guild's information (panel 5) and notice (panel 139; its leader may change it). */
	static Form guildInfo(String name, String info, String notice) {
		return new Form(name).panel(100, 70, 600, 150, 5, info).label("帮会公告:", 100, 230, 600, 30, 0)
				.panel(100, 265, 600, 150, 139, notice).bar("操作", "返回");
	}
}
