package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.HashMap;
import java.util.Map;

/**
 * Life in the stand-in game server's world (for local runs and tests: not the real game server).
 * A timer of its own, one tick a second, walks 路人乙 along his row of the village (he hides at the
 * end of it and shows again at its start) and lets him hunt the 野兔 below it, which dies at its
 * second hit and comes back. Each role that enters a map gets, from the ticks of its own entry: a
 * chat line from 路人乙, his blessing (a buff icon, more maximum HP, exp and energy while it lasts, a
 * level-up when the exp bar is full) that then expires, and, once an entry, his team invitation as
 * a message box when it stands on his row at his walk, unless it refuses invitations (Social.java
 * answers the box). Bounded: a role's own events end ROLE_TICKS after its entry, and the village
 * moves only while a role of an account is on its map.
 */
final class Life {
	/** Sends a packet to the session playing a role, if there is one. */
	interface Out {
		void send(World.Role to, Packet p);
	}

	// The invitation's button codes (0x010B0004 type 1, the inviter's id the callback; Social.java answers).
	static final int ACCEPT = 0x00130002, REFUSE = 0x00130003;
	private static final int HP_MP = 0x01040005, EXP = 0x01040011, RANK = 0x01040014, MOVE = 0x01050002,
			ADD = 0x01050003, REMOVE = 0x01050004, ATTACK = 0x01050006, DIE = 0x01050009, LEVEL = 0x0105000B,
			ICONS = 0x0105000D, SHOW = 0x0105000F, CHAT = 0x01080001, ENERGY = 0x010F0001;
	static final int ROLE_TICKS = 12, BUFF_ICON = 70, BUFF_HP = 40, FULL_EXP = 1920, HITS = 2;
	// 路人乙's row and the ticks of his round: two a tile from START to END, then hidden for two.
	static final int ROW = 13, START = 9, END = 11, ROUND = (END - START + 1) * 2 + 2;

	private final World world;
	private final Out out;
	private final World.Role walker;
	private final World.Thing rabbit;
	private final Map<World.Role, Own> own = new HashMap<World.Role, Own>();
	private final Thread timer;
	private volatile boolean stopped;
	private int clock, hits, deadAt = -1;

	/** A role's figures as the HUD shows them and its ticks since it entered. */
	private static final class Own {
		int t, hp, maxHp, mp, energy, exp, buff;
		boolean asked;
	}

	Life(World world, Out out) {
		this.world = world;
		this.out = out;
		walker = world.walker;
		rabbit = world.rabbit;
		timer = new Thread(this::run, "game-life");
		timer.setDaemon(true);
		timer.start();
	}

	void stop() {
		stopped = true;
		timer.interrupt();
	}

	private void run() {
		while (!stopped) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (world) {
				tick();
			}
		}
	}

	/** A role has entered a map: its own events start over. */
	void entered(World.Role r) {
		synchronized (world) {
			Own o = new Own();
			o.maxHp = o.hp = Records.maxHp(r);
			o.mp = Records.maxMp(r);
			o.energy = 10;
			own.put(r, o);
		}
	}

	/** True while the thing is dead, so a role entering then is not sent it. */
	boolean gone(World.Thing t) {
		synchronized (world) {
			return t == rabbit && deadAt >= 0;
		}
	}

	/** The role's energy as the HUD shows it (10 when Life keeps none for it). */
	int energy(World.Role r) {
		synchronized (world) {
			Own o = own.get(r);
			return o == null ? 10 : o.energy;
		}
	}

	private void tick() {
		boolean watched = false;
		for (Map.Entry<World.Role, Own> e : own.entrySet().toArray(new Map.Entry[0])) {
			World.Role r = e.getKey();
			if (!r.present) {
				own.remove(r);
				continue;
			}
			watched |= r.mapId == walker.mapId;
			roleTick(r, e.getValue());
		}
		if (watched)
			villageTick();
	}

	private void roleTick(World.Role r, Own o) {
		o.t++;
		if (o.t == 1) {
			energy(r, o, 0);
			out.send(r, shortPacket(EXP, o.exp));
			out.send(r, bytePacket(RANK, Math.min(4, r.level)));
		} else if (o.t == 2) {
			out.send(r, chat(0, walker, "大家好#01", -1));
		} else if (o.t == 3) {
			o.buff = ROLE_TICKS - o.t - 2;
			icons(r, BUFF_ICON);
			o.maxHp += BUFF_HP;
			hpMp(r, o);
		} else if (o.buff > 0) {
			o.buff--;
			o.hp = Math.min(o.maxHp, o.hp + 10);
			energy(r, o, Math.min(10, o.energy + 2));
			o.exp += 300;
			if (o.exp >= FULL_EXP) {
				o.exp -= FULL_EXP;
				r.level++;
				Packet level = GameServer.packet(LEVEL);
				level.writeByte(0);
				level.writeInt(r.id);
				level.writeShort(r.level);
				out.send(r, level);
				o.maxHp = Records.maxHp(r) + BUFF_HP;
				o.hp = o.maxHp;
				o.mp = Records.maxMp(r);
				out.send(r, bytePacket(RANK, Math.min(4, r.level)));
			}
			out.send(r, shortPacket(EXP, o.exp));
			hpMp(r, o);
		} else if (o.t == ROLE_TICKS - 1) {
			icons(r);
			o.maxHp = Records.maxHp(r);
			o.hp = Math.min(o.hp, o.maxHp);
			hpMp(r, o);
			out.send(r, chat(7, null, walker.name + "的祝福消失了", 1));
		}
		int tx = r.x / World.TILE;
		if (!o.asked && clock % ROUND < ROUND - 2 && r.mapId == walker.mapId && r.y / World.TILE == ROW
				&& tx >= START - 1 && tx <= END + 1 && r.refuse[0] == 0) {
			o.asked = true;
			out.send(r, Items.box(walker.name + "邀请你加入队伍", "同意", "拒绝", ACCEPT, REFUSE, walker.id));
		}
	}

	private void villageTick() {
		int step = ++clock % ROUND;
		if (step < ROUND - 2 && step % 2 == 0) {
			walker.x = World.center(START + step / 2);
			walker.y = World.center(ROW);
			Packet move = GameServer.packet(MOVE);
			move.writeByte(World.PLAYER);
			move.writeInt(walker.id);
			Records.move(move, walker.x, walker.y);
			toVillage(move);
			if (deadAt < 0 && walker.x == rabbit.x && rabbit.y - walker.y == World.TILE)
				attack();
		} else if (step >= ROUND - 2) {
			// Hidden at the end of his row, then shown again at its start.
			Packet show = GameServer.packet(SHOW);
			show.writeInt(walker.id);
			show.writeBoolean(step == ROUND - 1);
			if (step == ROUND - 1) {
				walker.x = World.center(START);
				show.writeInt(walker.x);
				show.writeInt(walker.y);
				show.writeByte(3);
			}
			toVillage(show);
		}
		if (deadAt >= 0 && clock - deadAt == 1) {
			Packet remove = GameServer.packet(REMOVE);
			remove.writeInt(rabbit.id);
			toVillage(remove);
		} else if (deadAt >= 0 && clock - deadAt == 6) {
			deadAt = -1;
			hits = 0;
			Packet add = GameServer.packet(ADD);
			add.writeByte(rabbit.type);
			Records.thing(add, rabbit);
			toVillage(add);
			toVillage(chat(6, null, rabbit.name + "又出现在" + world.map(walker.mapId).name, -1));
		}
	}

	/** 路人乙 strikes the 野兔 below him; the HITS-th strike kills it. */
	private void attack() {
		Packet strike = GameServer.packet(ATTACK);
		strike.writeByte(World.PLAYER);
		strike.writeInt(walker.id);
		strike.writeInt(rabbit.id);
		strike.writeByte(0);
		strike.writeByte(0);
		strike.writeByte(1);
		strike.writeInt(0);
		toVillage(strike);
		if (++hits == HITS) {
			deadAt = clock;
			Packet die = GameServer.packet(DIE);
			die.writeByte(rabbit.type);
			die.writeInt(rabbit.id);
			toVillage(die);
		}
	}

	private void toVillage(Packet p) {
		for (World.Role r : own.keySet())
			if (r.mapId == walker.mapId)
				out.send(r, p);
	}

	private void hpMp(World.Role r, Own o) {
		Packet p = GameServer.packet(HP_MP);
		p.writeInt(o.hp);
		p.writeInt(o.maxHp);
		p.writeInt(o.mp);
		p.writeInt(Records.maxMp(r));
		out.send(r, p);
	}

	// Group 15: the energy and the team-leader flag of Actor.readEnergy.
	private void energy(World.Role r, Own o, int energy) {
		o.energy = energy;
		Packet p = GameServer.packet(ENERGY);
		p.writeInt(r.id);
		p.writeByte(energy);
		p.writeBoolean(r.teamLeader);
		out.send(r, p);
	}

	// The first row of status icons under the portrait (0x0105000D); none clears it.
	private void icons(World.Role r, int... first) {
		Packet p = GameServer.packet(ICONS);
		p.writeByte(0);
		p.writeInt(r.id);
		p.writeByte(first.length);
		for (int icon : first)
			p.writeByte(icon);
		p.writeByte(0);
		out.send(r, p);
	}

	/** A chat line (ChatMessageHandler): kind is the channel, a system line (7) carries its ticker flag. */
	static Packet chat(int kind, World.Role from, String text, int ticker) {
		Packet p = GameServer.packet(CHAT);
		p.writeByte(kind);
		p.writeInt(from == null ? 0 : from.id);
		p.writeInt(0);
		p.writeString(from == null ? "" : from.name);
		p.writeString(text);
		if (kind == 7)
			p.writeByte(ticker);
		p.writeByte(0);
		return p;
	}

	private static Packet shortPacket(int id, int v) {
		Packet p = GameServer.packet(id);
		p.writeShort(v);
		return p;
	}

	private static Packet bytePacket(int id, int v) {
		Packet p = GameServer.packet(id);
		p.writeByte(v);
		return p;
	}
}
