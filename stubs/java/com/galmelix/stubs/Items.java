/*
 * Keeps each role's bags, worn boards, attributes and skill levels in a map keyed by role id,
 * creating them on first lookup. handle() runs every command while holding a lock on world: it
 * reads the command's fields from the packet, changes that state and replies through the consumer
 * with refreshed bags or boards, a screen or its data, or a message box. Key commands change the
 * hotbar held by Combat, which the constructor links back to this object.
 */
package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Items, equipment, the character panel, skills and the key settings, for the stand-in game server
 * (for local runs and tests: not the real game server): each role's four bags, its worn equipment,
 * its attribute points and skill levels, kept in memory. Equipping, taking off, using, splitting,
 * moving, sorting and dropping change them, and the client is sent the changed bags and boards;
 * the keys change the hotbar Combat keeps. The screens are ItemScreens'.
 */
final class Items {
	// Client -> server commands.
	static final int CHARACTER = 0x00050009, CHARACTER_ROW = 0x00050017, OPEN_BAG = 0x00060001, SPLIT = 0x00060003,
			MOVE = 0x00060004, USE = 0x00060005, DROP = 0x00060006, EQUIP = 0x00060008, TAKE_OFF = 0x00060009,
			VIEW = 0x0006000D, VIEW_PLAYER = 0x00060011, SORT = 0x00060017, SKILL_UP = 0x00120002,
			SKILL_INFO = 0x00120003, SKILLS_OPEN = 0x00120004, KEY_SET = 0x00150001, KEYS_OPEN = 0x00150003,
			KEY_CLEAR = 0x00150007, KEY_INFO = 0x00150009, KEYS_LEAVE = 0x0015000B;
	// Server -> client packets.
	static final int BAGS_NEW = 0x01060001, LEFT = 0x0106000A, RIGHT = 0x0106000B, BAGS_REFRESH = 0x010B0011,
			SCREEN = 0x010B0002, MESSAGE = 0x010B0004, ACK = 0x010B0006, SKILL_DATA = 0x010B0014,
			KEY_DATA = 0x010B0017, LOOK = 0x010B0026, BAG_SCREEN = 0x010B0029, CLOSE = 0x010B003C;
	static final String[] BAGS = { "装备", "道具", "材料", "坐骑" };
	static final int BAG_SIZE = 20, MAX_LEVEL = 5, POTION = 201, MANA = 202, HERB_ID = 301;
	static final String[] ATTRIBUTES = { "力量", "敏捷", "智力", "体质" };

	/** What an item is: its picture, quality colour (the frame), stack, and where it is worn (board 8/9 and place; 0 not worn). */
	static final class Kind {
		final int id, icon, color, stack, board, place;
		final String name, text;

		Kind(int id, String name, int icon, int color, int stack, int board, int place, String text) {
			this.id = id;
			this.name = name;
			this.icon = icon;
			this.color = color;
			this.stack = stack;
			this.board = board;
			this.place = place;
			this.text = text;
		}

		String colored() {
			return String.format("</#%06X>%s", color, name);
		}

		String place() {
			return board == 9 && place == 5 ? "坐骑" : board == 8 ? "左" + (place + 1) : "右" + (place + 1);
		}
	}

	static final class Item {
		final Kind kind;
		final int id;
		int count;

		Item(Kind kind, int id, int count) {
			this.kind = kind;
			this.id = id;
			this.count = count;
		}
	}

	static final class Skill {
		final int id, icon;
		final String name, text;

		Skill(int id, String name, int icon, String text) {
			this.id = id;
			this.name = name;
			this.icon = icon;
			this.text = text;
		}
	}

	// White (15856113) and grey frames are dropped at once; the client asks first for any other colour.
	private static final int WHITE = 0xF1F1F1, GREEN = 0x00FF00, BLUE = 0x3399FF;
	private static final Kind SWORD = new Kind(1, "铁剑", 40, WHITE, 1, 8, 0, "攻击 +12"),
			ARMOUR = new Kind(2, "布甲", 41, WHITE, 1, 8, 2, "防御 +8"),
			BOOTS = new Kind(3, "皮靴", 42, WHITE, 1, 9, 0, "移动速度 +2"),
			JADE = new Kind(4, "翡翠玉佩", 43, GREEN, 1, 9, 1, "生命 +30\n法力 +20"),
			HORSE = new Kind(5, "小马", 46, BLUE, 1, 9, 5, "坐骑: 移动速度 +4"),
			RED = new Kind(POTION, "红药", 21, WHITE, 20, 0, 0, "使用: 恢复生命 60"),
			BLUE_POTION = new Kind(MANA, "蓝药", 44, WHITE, 20, 0, 0, "使用: 恢复法力 40"),
			HERB = new Kind(HERB_ID, "草药", 45, WHITE, 20, 0, 0, "材料: 可用于炼药");
	private static final Kind[] KINDS = { SWORD, ARMOUR, BOOTS, JADE, HORSE, RED, BLUE_POTION, HERB };
	static final Skill[] SKILLS = { new Skill(101, "重击", 11, "对目标造成强力一击, 每级伤害 +10。"),
			new Skill(102, "疾风步", 12, "移动速度提高, 每级持续 +2 秒。"), new Skill(103, "护体", 13, "防御提高, 每级 +5。") };
	/** What may go on a key: the attack (the default slot) and 重击 of Combat's hotbar panels, and 红药. */
	static final int[] KEY_SKILLS = { 100, 101 };

	/** What this server keeps of a role for these jobs. */
	static final class State {
		final Item[][] bags = new Item[BAGS.length][BAG_SIZE];
		/** Board 8 (left) and board 9 (right) of the equipment, 8 places each. */
		final Item[][] worn = new Item[2][8];
		final int[] attributes = { 5, 5, 5, 5 };
		final int[] skills = { 1, 1, 0 };
		int points = 5, skillPoints = 3, nextId = 1;

		Item add(int bag, Kind kind, int count) {
			for (int s = 0; s < BAG_SIZE; s++)
				if (bags[bag][s] == null)
					return bags[bag][s] = new Item(kind, nextId++, count);
			return null;
		}

		int count(int kindId) {
			int n = 0;
			for (Item[] bag : bags)
				for (Item it : bag)
					n += it != null && it.kind.id == kindId ? it.count : 0;
			return n;
		}
	}

	private final World world;
	private final Combat combat;
	private final Map<Integer, State> states = new HashMap<Integer, State>();

	Items(World world, Combat combat) {
		this.world = world;
		this.combat = combat;
		combat.items = this;
	}

	/** A role's state, made on first use: a bag of gear, potions and a herb stack; roles of no account wear the gear. */
	State state(World.Role r) {
		State s = states.get(r.id);
		if (s == null) {
			states.put(r.id, s = new State());
			for (Kind k : new Kind[] { SWORD, ARMOUR, BOOTS, JADE })
				if (r.account == null)
					s.worn[k.board - 8][k.place] = new Item(k, s.nextId++, 1);
				else
					s.add(0, k, 1);
			s.add(1, RED, 5);
			s.add(1, BLUE_POTION, 10);
			s.add(2, HERB, 6);
			s.add(3, HORSE, 1);
		}
		return s;
	}

	/** Puts count of a kind into the bag it belongs in (no packets); null for an unknown kind or a full bag. */
	Item give(World.Role r, int kindId, int count) {
		synchronized (world) {
			for (Kind k : KINDS)
				if (k.id == kindId)
					return state(r).add(k.board == 0 ? k == HERB ? 2 : 1 : k == HORSE ? 3 : 0, k, count);
			return null;
		}
	}

	/** A kind by its id, or null (Trade.java's shop). */
	static Kind kind(int id) {
		for (Kind k : KINDS)
			if (k.id == id)
				return k;
		return null;
	}

	static int icon(int id) {
		for (Skill sk : SKILLS)
			if (sk.id == id)
				return sk.icon;
		return id == POTION ? RED.icon : Combat.icon(id);
	}

	static String name(int id) {
		for (Skill sk : SKILLS)
			if (sk.id == id)
				return sk.name;
		return id == POTION ? RED.name : id == 100 ? "攻击" : "";
	}

	static Packet packet(int id) {
		return GameServer.packet(id);
	}

	/** Serves one command; false when it is not one of these. */
	boolean handle(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		synchronized (world) {
			State s = state(r);
			switch (cmd) {
				case OPEN_BAG: {
					bagsNew(s, out);
					Packet screen = packet(BAG_SCREEN);
					ItemScreens.bagData(screen, s);
					out.accept(screen);
					return true;
				}
				case EQUIP: {
					int slot = p.readShort();
					p.readInt();
					p.readByte();
					int bag = p.readByte();
					Item it = s.bags[bag][slot];
					if (it == null || it.kind.board == 0) {
						message(out, "该物品不能装备");
						return true;
					}
					Item[] board = s.worn[it.kind.board - 8];
					s.bags[bag][slot] = board[it.kind.place];
					board[it.kind.place] = it;
					sendBags(s, out);
					sendWorn(s, out);
					return true;
				}
				case TAKE_OFF: {
					int board = p.readBoolean() ? 0 : 1, place = p.readShort();
					Item it = s.worn[board][place];
					int bag = it != null && it.kind == HORSE ? 3 : 0;
					int free = free(s.bags[bag]);
					if (it == null || free < 0) {
						message(out, it == null ? "没有装备" : "背包已满");
						return true;
					}
					s.worn[board][place] = null;
					s.bags[bag][free] = it;
					sendBags(s, out);
					sendWorn(s, out);
					return true;
				}
				case USE: {
					int bag = p.readByte(), slot = p.readShort();
					Item it = s.bags[bag][slot];
					if (it == null || (it.kind != RED && it.kind != BLUE_POTION)) {
						message(out, "该物品不能直接使用");
						return true;
					}
					if (--it.count == 0)
						s.bags[bag][slot] = null;
					sendBags(s, out);
					return true;
				}
				case SPLIT: {
					int bag = p.readByte(), slot = p.readShort(), amount = p.readByte();
					Item it = s.bags[bag][slot];
					int free = free(s.bags[bag]);
					if (it == null || amount <= 0 || amount >= it.count || free < 0) {
						message(out, free < 0 ? "背包已满" : "无法拆分");
						return true;
					}
					it.count -= amount;
					s.bags[bag][free] = new Item(it.kind, s.nextId++, amount);
					sendBags(s, out);
					return true;
				}
				case MOVE: {
					int bag = p.readByte(), from = p.readShort(), to = p.readShort();
					Item it = s.bags[bag][from];
					s.bags[bag][from] = s.bags[bag][to];
					s.bags[bag][to] = it;
					sendBags(s, out);
					return true;
				}
				case DROP: {
					int bag = p.readByte(), slot = p.readShort();
					s.bags[bag][slot] = null;
					sendBags(s, out);
					return true;
				}
				case SORT:
					for (Item[] bag : s.bags)
						sort(bag);
					sendBags(s, out);
					return true;
				case VIEW: {
					int type = p.readInt(), bag = p.readByte(), slot = p.readShort();
					Item it = type == 8 || type == 9 ? s.worn[type - 8][slot] : s.bags[bag][slot];
					if (it == null) {
						message(out, "没有物品");
						return true;
					}
					Packet look = packet(LOOK);
					ItemScreens.lookData(look, it);
					out.accept(look);
					out.accept(packet(ACK));
					return true;
				}
				case VIEW_PLAYER: {
					int id = p.readInt();
					World.Role other = null;
					for (World.Role o : world.present(r.mapId, r))
						other = o.id == id ? o : other;
					if (other == null) {
						message(out, "该玩家不在当前场景中");
						return true;
					}
					Packet screen = packet(SCREEN);
					ItemScreens.player(screen, other, state(other));
					out.accept(screen);
					out.accept(packet(ACK));
					return true;
				}
				case CHARACTER: {
					int tab = Arrays.binarySearch(ItemScreens.TABS, p.readInt());
					character(r, s, tab < 0 ? 0 : tab, out);
					return true;
				}
				case CHARACTER_ROW: {
					int tab = p.readInt(), row = p.readInt();
					if (tab == ItemScreens.TABS[1] && row >= 0 && row < ATTRIBUTES.length && s.points > 0) {
						s.attributes[row]++;
						s.points--;
						character(r, s, 1, out);
					} else if (tab == ItemScreens.TABS[0])
						message(out, "生命由体质决定, 法力由智力决定, 攻击由力量与武器决定, 防御由敏捷与护甲决定。");
					else
						message(out, s.points > 0 ? "请选择一项属性" : "没有剩余属性点");
					return true;
				}
				case SKILLS_OPEN: {
					Packet screen = packet(SCREEN);
					ItemScreens.skills(screen, s, true);
					out.accept(screen);
					out.accept(packet(ACK));
					return true;
				}
				case SKILL_UP: {
					int k = skill(p.readInt());
					if (k < 0 || s.skillPoints == 0 || s.skills[k] >= MAX_LEVEL) {
						message(out, k < 0 ? "没有该技能" : s.skillPoints == 0 ? "技能点不足" : "该技能已满级");
						return true;
					}
					s.skills[k]++;
					s.skillPoints--;
					Packet data = packet(SKILL_DATA);
					ItemScreens.skills(data, s, false);
					out.accept(data);
					message(out, SKILLS[k].name + " 升到 " + s.skills[k] + " 级");
					return true;
				}
				case SKILL_INFO:
				case KEY_INFO: {
					if (cmd == KEY_INFO)
						p.readByte();
					int id = p.readInt(), k = skill(id);
					message(out, k >= 0 ? SKILLS[k].name + "  " + s.skills[k] + "级\n" + SKILLS[k].text
							: id == POTION ? RED.name + "\n" + RED.text : name(id));
					return true;
				}
				case KEYS_OPEN: {
					Packet screen = packet(SCREEN);
					ItemScreens.keys(screen, combat.hotbar(r), s, true);
					out.accept(screen);
					out.accept(packet(ACK));
					return true;
				}
				case KEY_SET:
				case KEY_CLEAR: {
					if (cmd == KEY_SET)
						p.readInt();
					int row = p.readByte(), column = p.readByte(), id = cmd == KEY_SET ? p.readInt() : 0;
					boolean allowed = id == 0 || id == POTION;
					for (int k : KEY_SKILLS)
						allowed |= k == id;
					if (!allowed || row < 0 || row > 1 || column < 0 || column > 7) {
						message(out, "不能放在快捷键上");
						return true;
					}
					combat.hotbar(r)[row][column] = id;
					combat.sendHotbar(r, out);
					Packet data = packet(KEY_DATA);
					ItemScreens.keys(data, combat.hotbar(r), s, false);
					out.accept(data);
					return true;
				}
				case KEYS_LEAVE:
					out.accept(packet(ACK));
					return true;
				default:
					return false;
			}
		}
	}

	/** The character tab (0 属性, 1 加点, 2 信息) in place of the one open. */
	private void character(World.Role r, State s, int tab, Consumer<Packet> out) {
		int attack = s.attributes[0] * 2, defence = s.attributes[1];
		for (Item[] board : s.worn)
			for (Item it : board)
				if (it != null) {
					attack += it.kind == SWORD ? 12 : 0;
					defence += it.kind == ARMOUR ? 8 : 0;
				}
		String[][] rows = tab == 0
				? new String[][] { { "等级", String.valueOf(r.level) }, { "生命", String.valueOf(Records.maxHp(r) + s.attributes[3] * 5) },
						{ "法力", String.valueOf(Records.maxMp(r) + s.attributes[2] * 5) }, { "攻击", String.valueOf(attack) },
						{ "防御", String.valueOf(defence) } }
				: tab == 1 ? new String[ATTRIBUTES.length + 1][]
						: new String[][] { { "名字", r.name }, { "编号", String.valueOf(r.id) }, { "所在", world.map(r.mapId).name } };
		if (tab == 1) {
			for (int a = 0; a < ATTRIBUTES.length; a++)
				rows[a] = new String[] { ATTRIBUTES[a], s.attributes[a] + (s.points > 0 ? "  (确定加一点)" : "") };
			rows[ATTRIBUTES.length] = new String[] { "剩余点数", String.valueOf(s.points) };
		}
		Packet close = packet(CLOSE);
		close.writeByte(ItemScreens.TAB_SCREENS.length);
		for (int id : ItemScreens.TAB_SCREENS)
			close.writeInt(id);
		out.accept(close);
		Packet screen = packet(SCREEN);
		ItemScreens.character(screen, ItemScreens.TAB_SCREENS[tab], rows);
		out.accept(screen);
		out.accept(packet(ACK));
	}

	private static int skill(int id) {
		for (int k = 0; k < SKILLS.length; k++)
			if (SKILLS[k].id == id)
				return k;
		return -1;
	}

	private static int free(Item[] bag) {
		for (int s = 0; s < bag.length; s++)
			if (bag[s] == null)
				return s;
		return -1;
	}

	/** 整理: stacks of a kind joined up to their limit, the bag ordered by kind, the gaps closed. */
	private static void sort(Item[] bag) {
		for (int a = 0; a < bag.length; a++)
			for (int b = a + 1; b < bag.length && bag[a] != null; b++)
				if (bag[b] != null && bag[b].kind == bag[a].kind && bag[a].count < bag[a].kind.stack) {
					int n = Math.min(bag[b].count, bag[a].kind.stack - bag[a].count);
					bag[a].count += n;
					if ((bag[b].count -= n) == 0)
						bag[b] = null;
				}
		Arrays.sort(bag, Comparator.nullsLast(Comparator.comparingInt((Item it) -> it.kind.id)));
	}

	/**
	 * The changed bags into the open bag screen (0x010B0011 for screen 0, which must be open), every
	 * cell, an empty one as a record of count 0; the client then reloads the name under the cursor.
	 */
	static void sendBags(State s, Consumer<Packet> out) {
		Packet bags = packet(BAGS_REFRESH);
		bags.writeInt(0);
		for (int b = 0; b < BAGS.length; b++) {
			bags.writeByte(b);
			bags.writeShort(BAG_SIZE);
			for (int c = 0; c < BAG_SIZE; c++)
				ItemScreens.item(bags, c, s.bags[b][c] != null ? s.bags[b][c] : new Item(HERB, -1, 0));
		}
		out.accept(bags);
	}

	/** The worn equipment into boards 8 and 9 of the open bag screen. */
	private static void sendWorn(State s, Consumer<Packet> out) {
		for (int b = 0; b < 2; b++) {
			Packet board = packet(b == 0 ? LEFT : RIGHT);
			ItemScreens.items(board, s.worn[b], true);
			out.accept(board);
		}
	}

	/** 0x01060001: the four bags, with their names and sizes. */
	static void bagsNew(State s, Consumer<Packet> out) {
		Packet bags = packet(BAGS_NEW);
		for (int b = 0; b < BAGS.length; b++) {
			bags.writeByte(b);
			bags.writeString(BAGS[b]);
			ItemScreens.items(bags, s.bags[b], true);
		}
		out.accept(bags);
	}

	/** A message box with one button; it also releases the input lock. */
	static void message(Consumer<Packet> out, String text) {
		out.accept(box(text, "确定", "", 0, 0, -1));
	}

	/**
	 * A message box (0x010B0004); with a value (type 1) it asks, its two buttons sending their codes
	 * with the value.
	 */
	static Packet box(String text, String yes, String no, int ok, int cancel, int value) {
		Packet box = packet(MESSAGE);
		box.writeByte(value == -1 ? 0 : 1);
		box.writeString(text);
		box.writeString(yes);
		box.writeString(no);
		box.writeInt(ok);
		box.writeInt(cancel);
		if (value != -1)
			box.writeInt(value);
		return box;
	}
}
