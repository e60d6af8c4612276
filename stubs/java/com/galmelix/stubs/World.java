package com.galmelix.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-memory world of the stand-in game server (for local runs and tests: not the real game
 * server): each account's roles, each role's map, position and state, and two small walled maps
 * with the things that stand on them. Positions are world pixels; tiles are TILE pixels square.
 */
final class World {
	static final int TILE = 32;
	static final int SLOTS = 3;
	// Thing types, as the client's object records number them (0x01050003).
	static final byte PLAYER = 1, MONSTER = 2, NPC = 3, MATERIAL = 4, GATE = 7;

	static final class Role {
		int id, slot, level = 1, mapId, x, y;
		String account, name;
		/** Seen by the other roles on its map. */
		boolean present;
		/** Settings (Settings.java): the quality asked for, and 1 where the role refuses team, trade, guild invitations. */
		int quality;
		final byte[] refuse = new byte[3];
		/**
		 * Social (Social.java): leads its team; its guild (0 none) and rank there (0 member, 8 vice, 9 leader);
		 * the chat channels it hears (bit n: ChatPanel kind n; kinds 2..6 can be off, 聊天设置).
		 */
		boolean teamLeader;
		int guildId;
		byte guildRank;
		int chatMask = -1;
	}

	/** Something standing on a map that is not a role: an NPC, a monster, a material or a gate. */
	static final class Thing {
		int id, sprite, level, x, y, toMap, toX, toY;
		/** Health a monster has lost; for a material, 1 while it is being gathered. */
		int damage;
		byte type;
		/** An NPC's title, a gate's destination. */
		String name, info;
	}

	static final class GameMap {
		int id, spawnX, spawnY;
		String name;
		/** [row][column], true where a wall stands. */
		boolean[][] walls;
		/** Tiles where a tree is drawn; each is also a wall. */
		final List<int[]> trees = new ArrayList<int[]>();
		final List<Thing> things = new CopyOnWriteArrayList<Thing>();
	}

	private final Map<String, List<Role>> accounts = new HashMap<String, List<Role>>();
	private final Map<Integer, Role> roles = new HashMap<Integer, Role>();
	private final Map<Integer, GameMap> maps = new HashMap<Integer, GameMap>();
	private int nextRoleId = 1001;
	private int nextThingId = 50001;
	final Role walker;
	final Thing rabbit;
	/** Settings.java's: 银瓶儿, who offers the novice guide, and 路人丙, who offers a trade to a role next to him. */
	final Thing guide;
	final Role trader;
	/** Social.java's: 百晓生, who gives tasks and founds guilds. */
	final Thing sage;

	World() {
		GameMap village = map(1, "新手村", 30, 20, 8, 10);
		wall(village, 14, 3, 14, 8);
		wall(village, 14, 12, 14, 16);
		wall(village, 4, 5, 9, 5);
		// Just right of the spawn, so a walk to a point past it goes round.
		wall(village, 12, 8, 12, 12);
		GameMap field = map(2, "郊外", 24, 16, 4, 8);
		wall(field, 10, 4, 16, 4);
		wall(field, 10, 11, 16, 11);
		tree(village, 20, 5);
		tree(village, 22, 15);
		tree(field, 6, 13);
		thing(village, NPC, "村长", 3, 0, 11, 8).info = "新手指引";
		thing(village, MONSTER, "野狼", 2, 3, 6, 9);
		thing(village, MATERIAL, "草药", 4, 1, 6, 14);
		thing(field, MONSTER, "野猪", 2, 5, 18, 8);
		gate(village, 3, 9, field, 4, 8);
		gate(field, 2, 8, village, 24, 10);
		// A role of no account that always stands in the village, so a lone client sees another player.
		Role passer = add(null, "路人甲", 0);
		passer.level = 5;
		place(passer, village, 10, 12);
		passer.present = true;
		// Life's (Life.java): 路人乙 walks his row above the 野兔 and hunts it.
		walker = add(null, "路人乙", 0);
		walker.level = 8;
		place(walker, village, Life.START, Life.ROW);
		walker.present = true;
		rabbit = thing(village, MONSTER, "野兔", 2, 1, Life.START + 1, Life.ROW + 1);
		guide = thing(village, NPC, "银瓶儿", 3, 0, 5, 11);
		guide.info = "新手向导";
		sage = thing(village, NPC, "百晓生", 3, 0, 9, 7);
		sage.info = "江湖百事通";
		trader = add(null, "路人丙", 0);
		trader.level = 3;
		place(trader, village, 17, 10);
		trader.present = true;
	}

	private GameMap map(int id, String name, int width, int height, int spawnTx, int spawnTy) {
		GameMap m = new GameMap();
		m.id = id;
		m.name = name;
		m.walls = new boolean[height][width];
		for (int tx = 0; tx < width; tx++)
			m.walls[0][tx] = m.walls[height - 1][tx] = true;
		for (int ty = 0; ty < height; ty++)
			m.walls[ty][0] = m.walls[ty][width - 1] = true;
		m.spawnX = center(spawnTx);
		m.spawnY = center(spawnTy);
		maps.put(id, m);
		return m;
	}

	private static void wall(GameMap m, int tx0, int ty0, int tx1, int ty1) {
		for (int ty = ty0; ty <= ty1; ty++)
			for (int tx = tx0; tx <= tx1; tx++)
				m.walls[ty][tx] = true;
	}

	private static void tree(GameMap m, int tx, int ty) {
		m.walls[ty][tx] = true;
		m.trees.add(new int[] { tx, ty });
	}

	private Thing thing(GameMap m, byte type, String name, int sprite, int level, int tx, int ty) {
		Thing t = new Thing();
		t.id = nextThingId++;
		t.type = type;
		t.name = name;
		t.sprite = sprite;
		t.level = level;
		t.x = center(tx);
		t.y = center(ty);
		m.things.add(t);
		return t;
	}

	private void gate(GameMap m, int tx, int ty, GameMap to, int toTx, int toTy) {
		Thing t = thing(m, GATE, "传送门", 5, 0, tx, ty);
		t.info = to.name;
		t.toMap = to.id;
		t.toX = center(toTx);
		t.toY = center(toTy);
	}

	static int center(int tile) {
		return tile * TILE + TILE / 2;
	}

	static void place(Role r, GameMap m, int tx, int ty) {
		r.mapId = m.id;
		r.x = center(tx);
		r.y = center(ty);
	}

	GameMap map(int id) {
		return maps.get(id);
	}

	synchronized List<Role> roles(String account) {
		List<Role> list = accounts.get(account);
		return list == null ? new ArrayList<Role>() : new ArrayList<Role>(list);
	}

	/** The role if it belongs to the account, else null. */
	synchronized Role role(String account, int roleId) {
		Role r = roles.get(roleId);
		return r != null && r.account != null && r.account.equals(account) ? r : null;
	}

	/** The roles other than the given one present on a map. */
	synchronized List<Role> present(int mapId, Role except) {
		List<Role> list = new ArrayList<Role>();
		for (Role r : roles.values())
			if (r.present && r.mapId == mapId && r != except)
				list.add(r);
		return list;
	}

	/** Creates a role in the account's first free slot at the village spawn; null with no slot free. */
	synchronized Role create(String account, String name) {
		List<Role> list = accounts.get(account);
		if (list == null)
			accounts.put(account, list = new ArrayList<Role>());
		for (int slot = 0; slot < SLOTS; slot++) {
			boolean used = false;
			for (Role r : list)
				used |= r.slot == slot;
			if (!used) {
				Role r = add(account, name, slot);
				list.add(r);
				GameMap village = maps.get(1);
				r.mapId = village.id;
				r.x = village.spawnX;
				r.y = village.spawnY;
				return r;
			}
		}
		return null;
	}

	private Role add(String account, String name, int slot) {
		Role r = new Role();
		r.id = nextRoleId++;
		r.account = account;
		r.name = name;
		r.slot = slot;
		roles.put(r.id, r);
		return r;
	}

	synchronized boolean nameTaken(String name) {
		for (Role r : roles.values())
			if (r.name.equals(name))
				return true;
		return false;
	}

	synchronized boolean delete(String account, int roleId) {
		Role r = role(account, roleId);
		if (r == null || r.present)
			return false;
		roles.remove(roleId);
		accounts.get(account).remove(r);
		return true;
	}

	/** Any role by its id, or null. */
	synchronized Role byId(int id) {
		return roles.get(id);
	}

	/** Every role. */
	synchronized List<Role> all() {
		return new ArrayList<Role>(roles.values());
	}

	/** Any role by its name, or null. */
	synchronized Role byName(String name) {
		for (Role r : roles.values())
			if (r.name.equals(name))
				return r;
		return null;
	}

	/** The gate whose tile the position stands on, or null. */
	Thing gateAt(int mapId, int x, int y) {
		for (Thing t : maps.get(mapId).things)
			if (t.type == GATE && t.x / TILE == x / TILE && t.y / TILE == y / TILE)
				return t;
		return null;
	}
}
