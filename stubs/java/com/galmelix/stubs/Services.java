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

	/** Focusable controls here are reached by touch: no links. */
	private static final int[] NONE = { -1, -1, -1, -1 };

	private Services() {
	}

	/** A screen on a panel of 600 x 390 under the title. */
	private static ItemScreens.Layout layout(String title) {
		return new ItemScreens.Layout(title, 100, 40, 600, 390);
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
		layout("世界地图").focusNext().button(159, 54, 482, 200, "", 0, NONE).panel(40, 270, 540, 150, 5, text, NONE)
				.bar("确定", "返回").write(p, WORLD_MAP);
	}

	/** Screen 64: the battle modes (rows with their descriptions) and the description panel. */
	static void battleMode(Packet p, Object[][] modes, String[] texts) {
		ItemScreens.Layout l = layout("战斗模式").list(150, 70, 500, 170, 162, NONE, true, 480);
		rows(l.payload(), modes);
		for (String t : texts)
			l.payload().writeString(t);
		l.panel(150, 260, 500, 150, 5, texts[0], NONE).bar("确定", "返回").write(p, BATTLE_MODE);
	}

	/** Screen 75: 天罡 or 地煞. */
	static void camp(Packet p, Object[][] rows, String text) {
		ItemScreens.Layout l = layout("阵营选择").list(150, 70, 500, 130, 7, NONE, true, 480);
		rows(l.payload(), rows);
		l.panel(150, 230, 500, 170, 5, text, NONE).bar("确定", "返回").write(p, CAMP);
	}

	/** Screen 84: the lines of this server. */
	static void lines(Packet p, Object[][] rows) {
		ItemScreens.Layout l = layout("频道选择").list(150, 80, 500, 300, 7, NONE, true, 300, 180);
		rows(l.payload(), rows);
		l.bar("确定", "返回").write(p, LINE);
	}

	/**
	 * Screen 104: the potions (board 216) and skills (board 217) auto-fight uses, and 开始挂机 (220);
	 * `whole` false writes the data section alone (0x010B003F).
	 */
	static void autoFight(Packet p, boolean whole, int[][] chosen, int[][] icons, String[][] names) {
		ItemScreens.Layout l = layout("挂机设置").label("自动吃药", 150, 80, 200, 30, 0).focusNext().board(0, 150, 115, 1, 4, 216, NONE);
		autoSlots(l.payload(), chosen[0], icons[0], names[0]);
		l.label("自动技能", 150, 200, 200, 30, 0).board(0, 150, 235, 1, 4, 217, NONE);
		autoSlots(l.payload(), chosen[1], icons[1], names[1]);
		l.button(150, 320, 200, 50, "开始挂机", 220, NONE).bar("选择", "返回");
		if (whole)
			l.write(p, AUTO_FIGHT);
		else
			l.writeData(p);
	}

	/** Screen 105: the things one slot of 104 may hold (board 219). */
	static void autoItems(Packet p, int[] ids, int[] icons, String[] names) {
		ItemScreens.Layout l = layout("选择物品").focusNext().board(0, 150, 115, 1, 4, 219, NONE);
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
