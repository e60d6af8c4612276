package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Acting in the world, for the stand-in game server (for local runs and tests: not the real game
 * server): the hotbar it hands out, attacks and skills on monsters (which lose health, strike back,
 * die and come back), items, gathering (into Items' bags), auto-fight and its settings, talking to
 * NPCs, the NPC list and world-map navigation, getting unstuck, the line, the battle mode and the
 * camp. Per-role state (health, cooldowns, items) is kept here; things on the maps are the World's.
 */
final class Combat {
	/** Sends a packet to every client on a map but the given role's (null: to all of them). */
	interface MapSend {
		void send(int mapId, World.Role except, Packet p);
	}

	// Client -> server commands.
	static final int SCENE_GO = 0x00030005, UNSTUCK = 0x00030006, LINE_PICK = 0x00030010, ACT = 0x00040003,
			BATTLE_MODES = 0x0004000A, BATTLE_MODE_SET = 0x0004000B, TIANGANG = 0x00040017, DISHA = 0x00040018,
			TALK = 0x00070001, NPC_HEAL = 0x00070002, NPC_CAMP = 0x00070003, NPC_GUIDE = 0x00070004,
			NPC_BYE = 0x00070005, NPC_GO = 0x00070006, LINES = 0x00020013, USE_ITEM = 0x00150004,
			WORLD_MAP = 0x00180001, MAP_HELP = 0x00180002, AUTO_SETTINGS = 0x001F0001, AUTO_SLOT = 0x001F0002,
			AUTO_SET = 0x001F0003, AUTO_CLEAR = 0x001F0005, AUTO_ON = 0x001F0006, AUTO_OFF = 0x001F0007,
			AUTO_HIT = 0x001F0008, AUTO_START = 0x001F0009;
	// Server -> client packets.
	static final int MAP_NODES = 0x01030007, MAP_NODE = 0x0103000B, TELEPORT = 0x01030004, HP_MP = 0x01040005,
			HOTBAR = 0x0104000A, DEFAULT_SLOT = 0x0104000D, PANELS = 0x0104000E, COOLDOWN = 0x0104000F,
			GO_TO = 0x01040010, GUARD_ON = 0x01040020, GUARD_OFF = 0x01040022, ATTACK = 0x01050006,
			HEALTH = 0x01050005, DIE = 0x01050009, ADD = 0x01050003, REMOVE = 0x01050004, SCREEN = 0x010B0002,
			NPC_DIALOG = 0x010B0025, CLOSE = 0x010B003C, AUTO_DATA = 0x010B003F;

	/** A hotbar entry: the client's panel id is the skill/item id, `icon` its picture. */
	private static final class Skill {
		final int id, icon, range, cooldown, damage, mp, effect;
		final String name;

		Skill(int id, int icon, String name, int range, int cooldown, int damage, int mp, int effect) {
			this.id = id;
			this.icon = icon;
			this.name = name;
			this.range = range;
			this.cooldown = cooldown;
			this.damage = damage;
			this.mp = mp;
			this.effect = effect;
		}
	}

	// The default attack (the 攻击 button), a skill and a potion; ranges in pixels, cooldowns in ms.
	private static final Skill ATTACK_SKILL = new Skill(100, 10, "攻击", 64, 1200, 40, 0, 0),
			STRIKE = new Skill(101, 11, "重击", 96, 6000, 70, 10, 1), POTION = new Skill(201, 21, "红药", 0, 3000, 0, 0, 0);
	// Function slots (client SkillSlot mode 2): 16 next focus mode, 6 world map, 7 NPC list, 14/15 switch rows.
	private static final int[] FUNCTIONS = { 16, 6, 7, 14, 15 }, FUNCTION_ICONS = { 31, 32, 33, 34, 35 };
	private static final int POTION_HEAL = 60, COUNTER_DAMAGE = 12, RESPAWN_MS = 10000, GATHER_TICKS = 20;
	// World-map nodes (1-based): their map (0 none), position on the world map, type, links up/down/left/right.
	private static final String[] NODE_NAMES = { "新手村", "郊外", "主城" },
			NODE_TEXTS = { "新手村: 和平区域, 村长在此等候新人。", "郊外: 野外区域, 野猪出没。", "主城: 战场区域, 尚未开放。" };
	private static final int[][] NODES = { { 1, 120, 160, 0, -1, -1, -1, 2 }, { 2, 300, 110, 1, -1, -1, 1, 3 },
			{ 0, 500, 200, 2, -1, -1, 2, -1 } };
	private static final String[] MODES = { "和平模式", "组队模式", "全体模式" }, LINE_NAMES = { "1线", "2线", "3线" },
			MODE_TEXTS = { "和平模式: 不能攻击其他玩家。", "组队模式: 可以攻击队伍以外的玩家。", "全体模式: 可以攻击所有玩家。" };
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in-timer");
		t.setDaemon(true);
		return t;
	});

	/** What this server knows of a role beyond the World's record. */
	private static final class State {
		int hp, mp, potions = 5, mode, line = 1, camp;
		final Map<Integer, Long> ready = new HashMap<Integer, Long>();
		/** Auto-fight choices: [0] potions (board 216), [1] skills (217), 4 slots each; 0 empty. */
		final int[][] auto = new int[2][4];
		/** The hotbar, 2 rows of 8 panel ids (0 empty); Items' key settings change it. Row 0: the skill, the potion, focus mode, world map, NPC list, next row; row 1: back. */
		final int[][] rows = { { STRIKE.id, POTION.id, 16, 6, 7, 14, 0, 0 }, { 15, 0, 0, 0, 0, 0, 0, 0 } };
	}

	private final World world;
	private final MapSend toMap;
	private final Map<Integer, State> states = new HashMap<Integer, State>();
	/** The bags gathering fills (Items sets it: Items is made with this Combat). */
	Items items;

	Combat(World world, MapSend toMap) {
		this.world = world;
		this.toMap = toMap;
	}

	private State state(World.Role r) {
		State s = states.get(r.id);
		if (s == null) {
			states.put(r.id, s = new State());
			s.hp = Records.maxHp(r);
			s.mp = Records.maxMp(r);
		}
		return s;
	}

	static Packet packet(int id) {
		return GameServer.packet(id);
	}

	/** After entering the world: the default attack, the hotbar panels and rows, the world map. */
	void entered(World.Role r, Consumer<Packet> out) {
		synchronized (world) {
			sendStats(r, out);
		}
		// The default attack first: 0x0104000E registers it again after its own list.
		Packet attack = packet(DEFAULT_SLOT);
		attack.writeInt(ATTACK_SKILL.icon);
		attack.writeInt(ATTACK_SKILL.id);
		attack.writeInt(ATTACK_SKILL.cooldown);
		attack.writeByte(ATTACK_SKILL.range);
		out.accept(attack);
		sendHotbar(r, out);
		Packet nodes = packet(MAP_NODES);
		nodes.writeInt(NODES.length);
		for (int n = 0; n < NODES.length; n++) {
			nodes.writeInt(NODES[n][1]);
			nodes.writeInt(NODES[n][2]);
			nodes.writeInt(n + 1);
			nodes.writeByte(NODES[n][3]);
			for (int d = 4; d < 8; d++)
				nodes.writeInt(NODES[n][d]);
			nodes.writeString(NODE_TEXTS[n]);
			nodes.writeString(NODE_NAMES[n]);
		}
		int here = node(r.mapId);
		nodes.writeInt(here);
		nodes.writeInt(here);
		// The world map is 640x300 pixels, covered by 4x3 copies of tile picture 0 (160x100,
		// drawn from its bottom-left corner).
		nodes.writeInt(640);
		nodes.writeInt(300);
		nodes.writeShort(12);
		for (int ty = 1; ty <= 3; ty++)
			for (int tx = 0; tx < 4; tx++) {
				nodes.writeShort(0);
				nodes.writeByte(0);
				nodes.writeShort(tx * 160);
				nodes.writeShort(ty * 100);
			}
		out.accept(nodes);
	}

	/** The hotbar's panels (0x0104000E) and its rows (0x0104000A). */
	void sendHotbar(World.Role r, Consumer<Packet> out) {
		Packet panels = packet(PANELS);
		panels.writeByte(2 + FUNCTIONS.length);
		panels.writeInt(STRIKE.icon);
		panels.writeByte(1);
		panels.writeInt(STRIKE.id);
		panels.writeInt(STRIKE.cooldown);
		panels.writeByte(STRIKE.range);
		panels.writeByte(0);
		panels.writeInt(POTION.icon);
		panels.writeByte(0);
		panels.writeInt(POTION.id);
		panels.writeInt(POTION.cooldown);
		synchronized (world) {
			panels.writeShort(state(r).potions);
		}
		for (int n = 0; n < FUNCTIONS.length; n++) {
			panels.writeInt(FUNCTION_ICONS[n]);
			panels.writeByte(2);
			panels.writeInt(FUNCTIONS[n]);
		}
		out.accept(panels);
		Packet rows = packet(HOTBAR);
		rows.writeByte(2);
		synchronized (world) {
			for (int[] row : state(r).rows) {
				int n = 0;
				for (int id : row)
					n += id != 0 ? 1 : 0;
				rows.writeByte(n);
				for (int c = 0; c < row.length; c++)
					if (row[c] != 0) {
						rows.writeInt(row[c]);
						rows.writeByte(c);
					}
			}
		}
		rows.writeByte(0);
		out.accept(rows);
	}

	/** The live hotbar rows of a role (Items' key settings write into them). */
	int[][] hotbar(World.Role r) {
		return state(r).rows;
	}

	/** The picture of a hotbar panel id, -1 for none. */
	static int icon(int id) {
		Skill s = id == ATTACK_SKILL.id ? ATTACK_SKILL : skill(id);
		if (s != null)
			return s.icon;
		for (int n = 0; n < FUNCTIONS.length; n++)
			if (FUNCTIONS[n] == id)
				return FUNCTION_ICONS[n];
		return -1;
	}

	/** Serves one command; false when it is not one of these. */
	boolean handle(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		synchronized (world) {
			switch (cmd) {
				case ACT: {
					int target = p.readInt(), skill = p.readInt();
					if (skill == 0)
						gather(r, target, out);
					else
						attack(r, target, skill == STRIKE.id ? STRIKE : ATTACK_SKILL, out);
					return true;
				}
				case AUTO_HIT:
					attack(r, p.readInt(), ATTACK_SKILL, out);
					return true;
				case USE_ITEM: {
					State s = state(r);
					long now = System.currentTimeMillis();
					if (p.readInt() != POTION.id || s.potions <= 0 || now < s.ready.getOrDefault(POTION.id, 0L))
						return true;
					s.ready.put(POTION.id, now + POTION.cooldown);
					s.potions--;
					s.hp = Math.min(Records.maxHp(r), s.hp + POTION_HEAL);
					sendStats(r, out);
					Packet cd = packet(COOLDOWN);
					cd.writeByte(1);
					cd.writeInt(POTION.id);
					cd.writeByte(s.potions);
					out.accept(cd);
					return true;
				}
				case AUTO_ON:
				case AUTO_START:
					if (cmd == AUTO_START)
						close(out, Services.AUTO_FIGHT);
					out.accept(packet(GUARD_ON));
					return true;
				case AUTO_OFF:
					out.accept(packet(GUARD_OFF));
					return true;
				case AUTO_SETTINGS:
				case AUTO_SET:
				case AUTO_CLEAR: {
					State s = state(r);
					if (cmd == AUTO_SET) {
						int kind = p.readShort() - 216, slot = p.readShort(), id = p.readInt();
						if (kind >= 0 && kind < 2 && slot >= 0 && slot < 4)
							s.auto[kind][slot] = id;
					} else if (cmd == AUTO_CLEAR) {
						int kind = p.readInt(), id = p.readInt();
						for (int n = 0; n < 4 && kind >= 0 && kind < 2; n++)
							s.auto[kind][n] = s.auto[kind][n] == id ? 0 : s.auto[kind][n];
					}
					Packet screen = packet(cmd == AUTO_SETTINGS ? SCREEN : AUTO_DATA);
					int[][] icons = new int[2][4];
					String[][] names = new String[2][4];
					for (int k = 0; k < 2; k++)
						for (int n = 0; n < 4; n++) {
							Skill c = skill(s.auto[k][n]);
							icons[k][n] = c == null ? 0 : c.icon;
							names[k][n] = c == null ? "" : c.name;
						}
					Services.autoFight(screen, cmd == AUTO_SETTINGS, s.auto, icons, names);
					out.accept(screen);
					return true;
				}
				case AUTO_SLOT: {
					// Potions for board 216, skills for the others.
					Skill c = p.readShort() == 216 ? POTION : STRIKE;
					Packet screen = packet(SCREEN);
					Services.autoItems(screen, new int[] { c.id }, new int[] { c.icon }, new String[] { c.name });
					out.accept(screen);
					return true;
				}
				case TALK:
					talk(r, p.readInt(), out);
					return true;
				case NPC_HEAL: {
					State s = state(r);
					s.hp = Records.maxHp(r);
					s.mp = Records.maxMp(r);
					sendStats(r, out);
					close(out, 4);
					Items.message(out, "村长为你恢复了生命与法力。");
					return true;
				}
				case NPC_CAMP: {
					close(out, 4);
					Packet screen = packet(SCREEN);
					Services.camp(screen, new Object[][] { { TIANGANG, 1, "天罡" }, { DISHA, 2, "地煞" } },
							"天罡与地煞是两大阵营, 选定后不可更改。");
					out.accept(screen);
					return true;
				}
				case NPC_GUIDE:
				case NPC_GO:
				case SCENE_GO: {
					int id = p.readInt();
					World.Thing to = cmd == NPC_GO ? thing(r.mapId, id) : null;
					if (cmd != NPC_GO) {
						// A map: the gate on this map that leads there.
						int map = cmd == NPC_GUIDE ? id : id >= 1 && id <= NODES.length ? NODES[id - 1][0] : 0;
						if (map == r.mapId) {
							Items.message(out, "您已在" + world.map(map).name + "。");
							return true;
						}
						for (World.Thing t : world.map(r.mapId).things)
							to = t.type == World.GATE && t.toMap == map && map != 0 ? t : to;
					}
					if (cmd == NPC_GUIDE)
						close(out, 4);
					if (to == null) {
						Items.message(out, "暂时无法前往该地。");
						return true;
					}
					Packet go = packet(GO_TO);
					go.writeInt(to.id);
					go.writeInt(to.x);
					go.writeInt(to.y);
					out.accept(go);
					return true;
				}
				case NPC_BYE:
					close(out, 4);
					return true;
				case WORLD_MAP: {
					Packet node = packet(MAP_NODE);
					node.writeInt(node(r.mapId));
					out.accept(node);
					Packet screen = packet(SCREEN);
					Services.worldMap(screen, NODE_TEXTS[node(r.mapId) - 1]);
					out.accept(screen);
					return true;
				}
				case MAP_HELP:
					Items.message(out, "方向键在相连的地点间移动光标; 确定打开菜单: 当前位置、前往目标、选择主城。");
					return true;
				case UNSTUCK: {
					World.GameMap m = world.map(r.mapId);
					r.x = m.spawnX;
					r.y = m.spawnY;
					Packet place = packet(TELEPORT);
					place.writeInt(r.x);
					place.writeInt(r.y);
					out.accept(place);
					Items.message(out, "已脱离卡死, 回到" + m.name + "。");
					return true;
				}
				case LINES: {
					Object[][] rows = new Object[LINE_NAMES.length][];
					for (int n = 0; n < rows.length; n++)
						rows[n] = new Object[] { 0, n + 1, LINE_NAMES[n], n + 1 == state(r).line ? "当前" : "流畅" };
					Packet screen = packet(SCREEN);
					Services.lines(screen, rows);
					out.accept(screen);
					return true;
				}
				case LINE_PICK: {
					int line = p.readInt();
					if (line >= 1 && line <= LINE_NAMES.length) {
						state(r).line = line;
						Items.message(out, "已切换到" + LINE_NAMES[line - 1] + "。");
					}
					return true;
				}
				case BATTLE_MODES: {
					// The current mode's row carries command 1: choosing it asks nothing.
					Object[][] rows = new Object[MODES.length][];
					for (int n = 0; n < rows.length; n++)
						rows[n] = new Object[] { n == state(r).mode ? 1 : BATTLE_MODE_SET, n,
								MODES[n] + (n == state(r).mode ? " (当前)" : "") };
					Packet screen = packet(SCREEN);
					Services.battleMode(screen, rows, MODE_TEXTS);
					out.accept(screen);
					return true;
				}
				case BATTLE_MODE_SET: {
					int mode = p.readInt();
					if (mode >= 0 && mode < MODES.length) {
						state(r).mode = mode;
						close(out, Services.BATTLE_MODE);
						Items.message(out, "已开启" + MODES[mode] + "。");
					}
					return true;
				}
				case TIANGANG:
				case DISHA:
					state(r).camp = cmd == TIANGANG ? 1 : 2;
					Items.message(out, "你加入了" + (cmd == TIANGANG ? "天罡" : "地煞") + "。");
					return true;
				default:
					return false;
			}
		}
	}

	/** An attack or skill on a monster in reach and off cooldown; the monster strikes back. */
	private void attack(World.Role r, int targetId, Skill skill, Consumer<Packet> out) {
		World.Thing t = thing(r.mapId, targetId);
		State s = state(r);
		long now = System.currentTimeMillis();
		if (t == null || t.type != World.MONSTER || now < s.ready.getOrDefault(skill.id, 0L))
			return;
		// A step of slack for the position reports that are still on their way.
		if (distance(r.x, r.y, t.x, t.y) > skill.range + World.TILE || s.mp < skill.mp) {
			if (s.mp < skill.mp)
				Items.message(out, "法力不足。");
			return;
		}
		s.ready.put(skill.id, now + skill.cooldown);
		s.mp -= skill.mp;
		t.damage = Math.min(maxHp(t), t.damage + skill.damage);
		boolean dead = t.damage >= maxHp(t);
		// Its health as the map's clients see it (Actor.readHealth: hp, maxHp, mp, maxMp).
		Packet health = packet(HEALTH);
		health.writeByte(World.MONSTER);
		health.writeInt(t.id);
		health.writeInt(maxHp(t) - t.damage);
		health.writeInt(maxHp(t));
		health.writeInt(0);
		health.writeInt(0);
		toMap.send(r.mapId, null, health);
		// The attacker's swing (type 0 to its own client, 1 to the others) with the hit on the
		// target; it also starts the skill's cooldown on the attacker's hotbar.
		for (int type = 0; type < 2; type++) {
			Packet swing = packet(ATTACK);
			swing.writeByte(type);
			swing.writeInt(r.id);
			swing.writeInt(t.id);
			swing.writeByte(skill == STRIKE ? 1 : 0);
			swing.writeByte(skill.effect);
			swing.writeByte(facing(r.x, r.y, t.x, t.y));
			swing.writeInt(skill.id);
			if (type == 0)
				out.accept(swing);
			else
				toMap.send(r.mapId, r, swing);
		}
		if (dead) {
			Packet die = packet(DIE);
			die.writeByte(2);
			die.writeInt(t.id);
			toMap.send(r.mapId, null, die);
			comeBack(r.mapId, t, RESPAWN_MS);
		} else {
			Packet back = packet(ATTACK);
			back.writeByte(2);
			back.writeInt(t.id);
			back.writeInt(r.id);
			back.writeByte(0);
			back.writeByte(2);
			back.writeByte(facing(t.x, t.y, r.x, r.y));
			back.writeInt(0);
			toMap.send(r.mapId, null, back);
			s.hp = Math.max(1, s.hp - COUNTER_DAMAGE);
		}
		sendStats(r, out);
	}

	/** Gathering a material in reach: it is used up when the client's progress bar is full. */
	private void gather(World.Role r, int targetId, Consumer<Packet> out) {
		World.Thing t = thing(r.mapId, targetId);
		if (t == null || t.type != World.MATERIAL || t.damage != 0
				|| distance(r.x, r.y, t.x, t.y) > 2 * World.TILE)
			return;
		t.damage = 1;
		int mapId = r.mapId;
		TIMER.schedule(() -> {
			synchronized (world) {
				Packet remove = packet(REMOVE);
				remove.writeInt(t.id);
				toMap.send(mapId, null, remove);
				comeBack(mapId, t, RESPAWN_MS);
				if (items.give(r, Items.HERB_ID, 1) == null) {
					Items.message(out, "背包已满");
					return;
				}
				Items.bagsNew(items.state(r), out);
				Items.message(out, "采集完成, 获得" + t.name + " x1。");
			}
		}, GATHER_TICKS * 120L, TimeUnit.MILLISECONDS);
	}

	/** Takes a thing off its map and puts it back whole after `ms`. */
	private void comeBack(int mapId, World.Thing t, int ms) {
		world.map(mapId).things.remove(t);
		TIMER.schedule(() -> {
			synchronized (world) {
				t.damage = 0;
				world.map(mapId).things.add(t);
				toMap.send(mapId, null, thingRecord(t));
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	/** Talking to an NPC in reach: its dialog, one row per service. */
	private void talk(World.Role r, int npcId, Consumer<Packet> out) {
		World.Thing npc = thing(r.mapId, npcId);
		if (npc == null || npc.type != World.NPC || distance(r.x, r.y, npc.x, npc.y) > 3 * World.TILE)
			return;
		World.Thing gate = null;
		for (World.Thing t : world.map(r.mapId).things)
			gate = t.type == World.GATE ? t : gate;
		Packet dialog = packet(NPC_DIALOG);
		Services.npcDialog(dialog, npc.name, "</#FFFF00>" + npc.name + "</#FFFFFF>: 年轻人, 有什么需要帮忙的吗?",
				new Object[][] { { NPC_HEAL, npc.id, "恢复生命与法力" }, { NPC_CAMP, npc.id, "选择阵营 (天罡/地煞)" },
						{ NPC_GUIDE, gate == null ? r.mapId : gate.toMap, "带我去" + (gate == null ? "别处" : gate.info) },
						{ NPC_BYE, npc.id, "告辞" } });
		out.accept(dialog);
	}

	private World.Thing thing(int mapId, int id) {
		for (World.Thing t : world.map(mapId).things)
			if (t.id == id)
				return t;
		return null;
	}

	private static Skill skill(int id) {
		return id == POTION.id ? POTION : id == STRIKE.id ? STRIKE : null;
	}

	private static int maxHp(World.Thing t) {
		return t.level * 50;
	}

	private static Packet thingRecord(World.Thing t) {
		Packet add = packet(ADD);
		add.writeByte(t.type);
		Records.thing(add, t);
		return add;
	}

	private void sendStats(World.Role r, Consumer<Packet> out) {
		State s = state(r);
		Packet stats = packet(HP_MP);
		stats.writeInt(s.hp);
		stats.writeInt(Records.maxHp(r));
		stats.writeInt(s.mp);
		stats.writeInt(Records.maxMp(r));
		out.accept(stats);
	}

	private static void close(Consumer<Packet> out, int screen) {
		Packet close = packet(CLOSE);
		close.writeByte(1);
		close.writeInt(screen);
		out.accept(close);
	}

	private static int node(int mapId) {
		for (int n = 0; n < NODES.length; n++)
			if (NODES[n][0] == mapId)
				return n + 1;
		return 1;
	}

	private static int distance(int x0, int y0, int x1, int y1) {
		return (int) Math.hypot(x1 - x0, y1 - y0);
	}

	/** The facing from one point toward another: 0 up, 1 down, 2 left, 3 right. */
	private static int facing(int x0, int y0, int x1, int y1) {
		return Math.abs(x1 - x0) > Math.abs(y1 - y0) ? (x1 < x0 ? 2 : 3) : y1 < y0 ? 0 : 1;
	}
}
