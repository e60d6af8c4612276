package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Settings, the novice guide and the account prompts of the stand-in game server (for local runs and
 * tests: not the real game server). It keeps each role's quality and refuse flags (功能设置: team,
 * trade, guild invitations) and turns such invitations down for a role that refuses them; 银瓶儿 in the
 * village offers the guide (screen 65), the rename and password prompts (80) and the key and network
 * hub (219); the guide then leads the role step by step: the NPC beside it (88, 89), the way to 村长
 * (90, 92), the reward (93), the bag (95, 96), the mount (98) and, at its end, the rename prompt.
 * 路人丙 offers a trade to a role that stands next to him. A second login of an account gets its first
 * session the exit prompt 215; a second entry of a role in the map gets it 216 and takes it out.
 */
final class Settings {
	// Client -> server commands; the rows of 银瓶儿's dialog send the codes GUIDE_ROW to PASSWORD_ROW.
	static final int REFUSE = 0x00050018, RENAME = 0x00020011, PROMPT_65 = 0x000200AA,
			PROMPT_80 = 0x000200AB, TALK = 0x00070001, BYE = 0x00070005, TRADE = 0x000A0003, GUILD = 0x000E0005,
			TEAM = 0x00130001, TASK_SUBMIT = 0x000F0002, TASK_VIEW = 0x000F000B, GUIDE_ROW = 0x001E0001,
			HUB_ROW = 0x001E0002, RENAME_ROW = 0x001E000B, PASSWORD_ROW = 0x001E000C, NEAR_NPC = 0x001E0003,
			SUBMIT_ROW = 0x001E0004, BAG = 0x001E0005, EQUIP = 0x001E0006, BAG_DONE = 0x001E0007, MOUNT_BAG = 0x001E0008,
			ACCEPT = 0x001E0009, GUIDE_DONE = 0x001E000A;
	// Server -> client packets.
	private static final int GO_TO = 0x01040010, RENAMED = 0x01050017, SCREEN = 0x010B0002,
			ACK = 0x010B0006, NPC_DIALOG = 0x010B0025, WEI = 0x010B0033, WANG = 0x010B0034, CLOSE = 0x010B003C;
	static final int PROMPT = 65, ACCOUNT = 80, TASK = 89, SUBMIT = 92, REWARD = 93, NOVICE_BAG = 95, MOUNT_REWARD = 96,
			MOUNT = 98, SOFT_EXIT = 215, HARD_EXIT = 216, HUB = 219;
	// The guide's steps: offered, at the NPC beside the role, on its way to 村长, rewarded, in the bag, given
	// the mount, in the mount bag.
	static final int OFFERED = 1, BESIDE = 2, TO_CHIEF = 3, REWARDED = 4, IN_BAG = 5, HORSE_GIVEN = 6, ON_MOUNT = 7;
	// The rewards, kinds of Items': 铁剑 and 小马, with their icons.
	private static final int SWORD = 1, SWORD_ICON = 40, HORSE = 5, HORSE_ICON = 46;
	private static final int BAGS_NEW = 0x01060001, PACK_REFRESH = 0x010B0011;
	// How near 路人丙 a role must stand for his offer: on a tile next to his.
	private static final int NEAR = World.TILE * 3 / 2;
	private static final String[] REFUSALS = { "对方设置了拒绝组队", "对方设置了拒绝交易", "对方设置了拒绝入帮" };

	private final World world;
	private final Items items;
	private final Combat.MapSend toMap;
	private final Map<World.Role, Integer> step = new HashMap<World.Role, Integer>();
	private final Map<World.Role, Boolean> offered = new HashMap<World.Role, Boolean>();
	/** Per account and per role: the session that logged in / entered last and how to reach and remove it. */
	private final Map<String, Object[]> logins = new HashMap<String, Object[]>();
	private final Map<World.Role, Object[]> players = new HashMap<World.Role, Object[]>();

	Settings(World world, Items items, Combat.MapSend toMap) {
		this.world = world;
		this.items = items;
		this.toMap = toMap;
	}

	/** 327681 at entry (a short) and from 画质设置 (a byte): the quality the role asked for. */
	synchronized void quality(World.Role r, Packet p) {
		if (r != null && p.length() > 4)
			r.quality = p.length() - 4 == 2 ? p.readShort() : p.readByte();
		p.reset();
		p.readInt();
	}

	/** An account logged in on `session`: an earlier session of it is asked whether to leave (215). */
	synchronized void loggedIn(String account, Object session, Consumer<Packet> out) {
		Object[] old = logins.put(account, new Object[] { session, out });
		if (old != null && old[0] != session)
			send(old, exitScreen(SOFT_EXIT, "您的账号在别处登录"));
	}

	/** A role enters on `session` (its account logged in there too): a session still playing it is taken out and told to leave (216). */
	synchronized void entering(World.Role r, Object session, Consumer<Packet> out, Runnable leave) {
		loggedIn(r.account, session, out);
		Object[] old = players.put(r, new Object[] { session, out, leave });
		offered.remove(r);
		if (old != null && old[0] != session) {
			((Runnable) old[2]).run();
			send(old, exitScreen(HARD_EXIT, "您的角色已在别处进入游戏"));
		}
	}

	/** The role moved: next to 路人丙 he offers a trade, once an entry, or is turned down by its 功能设置. */
	synchronized void moved(World.Role r, Consumer<Packet> out) {
		World.Role trader = world.trader;
		if (r == null || !r.present || r.mapId != trader.mapId || Math.abs(r.x - trader.x) > NEAR || Math.abs(r.y - trader.y) > NEAR
				|| offered.put(r, true) != null)
			return;
		if (r.refuse[1] == 1) {
			out.accept(Life.chat(1, trader, "你设置了拒绝交易, 那就算了吧。", -1));
			return;
		}
		out.accept(Items.box(trader.name + "请求与你交易", "同意", "拒绝", TRADE, 0, trader.id));
	}

	/** The commands of these jobs; false (the packet unread) for any other. */
	synchronized boolean handle(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		Integer at = step.get(r);
		int s = at == null ? 0 : at;
		switch (cmd) {
			case REFUSE: {
				// Three bytes when entering, three ints on leaving 功能设置.
				boolean ints = p.length() - 4 == 12;
				for (int n = 0; n < 3; n++)
					r.refuse[n] = (byte) (ints ? p.readInt() : p.readByte());
				break;
			}
			case TEAM:
			case TRADE:
			case GUILD: {
				int kind = cmd == TEAM ? 0 : cmd == TRADE ? 1 : 2;
				World.Role to = null;
				int id = p.readInt();
				for (World.Role o : world.present(r.mapId, r))
					to = o.id == id ? o : to;
				if (to == null || to.refuse[kind] != 1)
					return unread(p);
				Items.message(out, REFUSALS[kind]);
				break;
			}
			case TALK: {
				int id = p.readInt();
				if (id == world.guide.id && s == BESIDE)
					out.accept(npcTask(WEI, world.guide.name, "我这里有一个任务, 头上的黄叹号表示有任务。",
							new Object[][] { { TASK_VIEW, id, "</#FFFF00>!</#FFFFFF> 拜见村长" } }));
				else if (id == world.guide.id)
					out.accept(dialog(id));
				else if (s == TO_CHIEF && id == chief().id)
					out.accept(npcTask(WANG, chief().name, "你来了! 头上的黄问号表示可以交任务。",
							new Object[][] { { SUBMIT_ROW, id, "</#FFFF00>?</#FFFFFF> 拜见村长" } }));
				else
					return unread(p);
				break;
			}
			case GUIDE_ROW:
				out.accept(close(4));
				step.put(r, OFFERED);
				out.accept(prompt(PROMPT, 163, "您好, 我是银瓶儿。第一次来到新手村吧?\n让我为您讲解操作, 按确定开始。", 1));
				break;
			case HUB_ROW:
				out.accept(close(4));
				out.accept(hub());
				break;
			case RENAME_ROW:
			case PASSWORD_ROW:
				out.accept(close(4));
				out.accept(cmd == RENAME_ROW ? renamePrompt("想给角色换个名字吗?\n按确定输入新名字。")
						: prompt(ACCOUNT, 170, "为了账号安全, 建议修改密码。\n按确定输入新密码。", 2));
				break;
			case PROMPT_65:
			case PROMPT_80:
				break;
			case RENAME: {
				p.readInt();
				String name = p.readString().trim();
				synchronized (world) {
					String error = name.isEmpty() ? "请输入角色名" : world.nameTaken(name) ? "角色名已存在" : null;
					if (error != null) {
						Items.message(out, error);
						break;
					}
					r.name = name;
				}
				Packet renamed = GameServer.packet(RENAMED);
				renamed.writeInt(r.id);
				renamed.writeString(name);
				out.accept(renamed);
				toMap.send(r.mapId, r, renamed);
				Items.message(out, "角色名已改为" + name);
				break;
			}
			case NEAR_NPC:
				if (s == 0)
					return unread(p);
				// The role walks to the NPC beside it and talks to it.
				step.put(r, BESIDE);
				out.accept(goTo(world.guide));
				break;
			case TASK_VIEW:
				if (s != BESIDE)
					return unread(p);
				out.accept(screen(form("拜见村长").focusNext().panel(150, 70, 500, 200, 89,
						"</#FFFF00>银瓶儿</#FFFFFF>: 村长正在找新来的人, 快去拜见他吧。\n奖励: 新手剑", NONE)
						.portrait(0, 0, 800, 160, 199), TASK));
				break;
			case ACCEPT:
				if (s != BESIDE)
					return unread(p);
				step.put(r, TO_CHIEF);
				out.accept(goTo(chief()));
				break;
			case SUBMIT_ROW:
				if (s != TO_CHIEF)
					return unread(p);
				out.accept(screen(form("拜见村长").focusNext().panel(150, 70, 500, 200, 5,
						"</#FFFF00>村长</#FFFFFF>: 好孩子, 这把新手剑送给你。", NONE).portrait(0, 0, 800, 160, 199), SUBMIT));
				break;
			case TASK_SUBMIT:
				if (s != TO_CHIEF)
					return unread(p);
				step.put(r, REWARDED);
				items.give(r, SWORD, 1);
				out.accept(close(SUBMIT));
				out.accept(reward(REWARD, "任务完成", SWORD, SWORD_ICON));
				break;
			case BAG:
				if (s != REWARDED)
					return unread(p);
				step.put(r, IN_BAG);
				out.accept(bags(r, BAGS_NEW, -1));
				out.accept(bags(r, SCREEN, NOVICE_BAG));
				break;
			case EQUIP: {
				if (s != IN_BAG && s != ON_MOUNT)
					return unread(p);
				// As Items' own equip: the item goes onto its place, what was worn there into the bag.
				int slot = p.readShort();
				p.readInt();
				p.readByte();
				int bag = p.readByte();
				synchronized (world) {
					Items.State st = items.state(r);
					Items.Item it = st.bags[bag][slot];
					if (it != null && it.kind.board != 0) {
						Items.Item[] board = st.worn[it.kind.board - 8];
						st.bags[bag][slot] = board[it.kind.place];
						board[it.kind.place] = it;
					}
				}
				out.accept(bags(r, PACK_REFRESH, s == IN_BAG ? NOVICE_BAG : MOUNT));
				break;
			}
			case BAG_DONE:
				if (s != IN_BAG)
					return unread(p);
				step.put(r, HORSE_GIVEN);
				items.give(r, HORSE, 1);
				out.accept(close(NOVICE_BAG));
				out.accept(reward(MOUNT_REWARD, "获得坐骑", HORSE, HORSE_ICON));
				break;
			case MOUNT_BAG:
				if (s != HORSE_GIVEN)
					return unread(p);
				step.put(r, ON_MOUNT);
				out.accept(bags(r, SCREEN, MOUNT));
				break;
			case GUIDE_DONE:
				if (s != ON_MOUNT)
					return unread(p);
				step.remove(r);
				out.accept(close(MOUNT));
				out.accept(Life.chat(7, null, "新手指引完成, 祝您游戏愉快!", 0));
				out.accept(renamePrompt("新手指引完成!\n想给角色换个名字吗? 按确定输入新名字。"));
				break;
			default:
				return false;
		}
		out.accept(GameServer.packet(ACK));
		return true;
	}

	// 村长 (World's), who gives the guide's task its end.
	private World.Thing chief() {
		World.Thing chief = null;
		for (World.Thing t : world.map(1).things)
			chief = "村长".equals(t.name) ? t : chief;
		return chief;
	}

	private static boolean unread(Packet p) {
		p.reset();
		p.readInt();
		return false;
	}

	private static void send(Object[] session, Packet p) {
		@SuppressWarnings("unchecked")
		Consumer<Packet> out = (Consumer<Packet>) session[1];
		out.accept(p);
	}


	private static Packet close(int screenId) {
		Packet p = GameServer.packet(CLOSE);
		p.writeByte(1);
		p.writeInt(screenId);
		return p;
	}

	private static Packet goTo(World.Thing t) {
		Packet p = GameServer.packet(GO_TO);
		p.writeInt(t.id);
		p.writeInt(t.x);
		p.writeInt(t.y);
		return p;
	}

	/** Focusable controls here are reached by touch: no links. */
	private static final int[] NONE = { -1, -1, -1, -1 };

	/** A server screen on a panel of 600 x 390 under its title. */
	private static ItemScreens.Layout form(String title) {
		return new ItemScreens.Layout(title, 100, 40, 600, 390);
	}

	private static Packet screen(ItemScreens.Layout f, int id) {
		Packet p = GameServer.packet(SCREEN);
		f.write(p, id);
		return p;
	}

	/** 银瓶儿's dialog (ui/dat/interface.ui, screen 4). */
	private Packet dialog(int id) {
		Packet p = GameServer.packet(NPC_DIALOG);
		Services.npcDialog(p, world.guide.name, "</#FFFF00>银瓶儿</#FFFFFF>: 欢迎来到新手村! 有什么可以帮您?",
				new Object[][] { { GUIDE_ROW, id, "新手指引" }, { RENAME_ROW, id, "修改角色名" },
						{ PASSWORD_ROW, id, "修改密码" }, { HUB_ROW, id, "按键与网络设置" }, { BYE, id, "告辞" } });
		return p;
	}

	/** The data of noviceInterfaceWei.ui (88) or noviceInterfaceWang.ui (90): name 15, words 5, rows 7, tip 199. */
	private static Packet npcTask(int id, String name, String text, Object[][] rows) {
		Packet p = GameServer.packet(id);
		p.writeInt(-1);
		p.writeByte(4);
		int[] types = { 15, 5, 7, 199 };
		for (int n = 0; n < types.length; n++) {
			p.writeByte(n + 1);
			p.writeShort(types[n]);
		}
		p.writeString(name);
		p.writeString(text);
		Services.rows(p, rows);
		return p;
	}

	/** Screen 65 (panel 163: action, text) or 80 (panel 170: text, dialog type). */
	private static Packet prompt(int id, int type, String text, int action) {
		ItemScreens.Layout f = form(id == PROMPT ? "新手指引" : "账号提示").focusNext().panel(150, 90, 500, 240, type, "", NONE);
		Packet data = f.payload();
		if (type == 163)
			data.writeByte(action);
		data.writeString(text);
		if (type == 170)
			data.writeByte(action);
		return screen(f.label("确定", 20, 440, 100, 30, 0).label("返回", 700, 440, 100, 30, 0), id);
	}

	private static Packet renamePrompt(String text) {
		return prompt(ACCOUNT, 170, text, 1);
	}

	/** 93 or 96: the reward on board 93, the tip 199 and the hand 198 pointing at the right soft key. */
	private static Packet reward(int id, String title, int item, int icon) {
		ItemScreens.Layout f = form(title).board(0, 320, 150, 1, 1, 93, NONE);
		Packet board = f.payload();
		board.writeShort(1);
		board.writeShort(0);
		board.writeInt(item);
		board.writeInt(-1);
		board.writeInt(icon);
		board.writeByte(-1);
		return screen(f.portrait(0, 0, 800, 160, 199).portrait(740, 400, 30, 30, 198), id);
	}

	/**
	 * The role's bags (Items'): as the client's hidden panel (0x01060001, `id` -1), as screen 95 or 98
	 * (the grid 10, the hand 197, 198 disabled until something is equipped, the tip 199), or as the
	 * refresh of that screen's grid (0x010B0011), where an empty cell is sent as such to clear it.
	 */
	private Packet bags(World.Role r, int packet, int id) {
		Packet p = GameServer.packet(packet);
		ItemScreens.Layout f = form(id == MOUNT ? "坐骑" : "背包").focusNext().grid(150, 70, 3, 8, Items.BAGS, 10, NONE);
		Packet data = packet == SCREEN ? f.payload() : p;
		if (packet == PACK_REFRESH)
			p.writeInt(id);
		synchronized (world) {
			Items.State st = items.state(r);
			for (int b = 0; b < Items.BAGS.length; b++) {
				data.writeByte(b);
				if (packet == BAGS_NEW)
					data.writeString(Items.BAGS[b]);
				if (packet != PACK_REFRESH) {
					ItemScreens.items(data, st.bags[b], packet == BAGS_NEW);
					continue;
				}
				data.writeShort(st.bags[b].length);
				for (int c = 0; c < st.bags[b].length; c++)
					if (st.bags[b][c] != null)
						ItemScreens.item(data, c, st.bags[b][c]);
					else
						empty(data, c);
			}
		}
		if (packet == SCREEN)
			f.portrait(200, 180, 30, 30, 197).portrait(740, 400, 30, 30, 198, false).portrait(0, 0, 800, 160, 199)
					.write(p, id);
		return p;
	}

	// An empty cell of a store slot record: a count of 0 clears it.
	private static void empty(Packet p, int slot) {
		p.writeShort(slot);
		p.writeInt(-1);
		p.writeInt(-1);
		p.writeString("");
		p.writeByte(-1);
		p.writeByte(0);
		p.writeByte(0);
		p.writeInt(0);
		p.writeByte(0);
		p.writeBoolean(false);
		p.writeInt(0);
		p.writeBoolean(false);
		p.writeByte(0);
		p.writeShort(0);
		p.writeInt(0);
		p.writeString("");
		p.writeString("");
	}

	/** Screen 219: the network (214) and key (215) settings. */
	private static Packet hub() {
		ItemScreens.Layout f = form("按键与网络设置").focusNext().button(300, 150, 200, 50, "网络设置", 214, new int[] { -1, 3, -1, -1 });
		f.button(300, 250, 200, 50, "手机键值设定", 215, new int[] { 2, -1, -1, -1 });
		return screen(f.bar("确定", "返回"), HUB);
	}

	/** 215 or 216: the question (sprite 211) under the reason. */
	private static Packet exitScreen(int id, String reason) {
		return screen(form("提示").label(reason, 150, 150, 500, 40, 0).portrait(400, 240, 10, 10, 211)
				.label("确定", 20, 440, 100, 30, 0).label("返回", 700, 440, 100, 30, 0), id);
	}
}
