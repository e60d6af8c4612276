package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/**
 * The world records the stand-in game server (for local runs and tests: not the real game server)
 * writes, field for field as the client reads them: roles (UnitActor.readSpawn), the other
 * objects (ObjectManager.createObject), moves, the map (MapUtil.loadMapBytes) and its minimap.
 */
final class Records {
	// Pixels a role walks per client frame.
	private static final int MOVE_SPEED = 8;

	private Records() {
	}

	static int maxHp(World.Role r) {
		return 80 + r.level * 20;
	}

	static int maxMp(World.Role r) {
		return 40 + r.level * 10;
	}

	/**
	 * The player record of 0x01020005 (own) and the other-player record of 0x01050003 type 1. The
	 * shipped body animations are 0 for the own player and 1 for the others, so that is the kind sent.
	 */
	static void role(Packet p, World.Role r, boolean own) {
		p.writeInt(r.id);
		p.writeString(r.name);
		p.writeByte(0);
		p.writeByte(own ? 0 : 1);
		p.writeShort(r.level);
		p.writeByte(0);
		p.writeInt(r.x);
		p.writeInt(r.y);
		p.writeInt(r.y / World.TILE);
		p.writeInt(r.x / World.TILE);
		p.writeInt(maxHp(r));
		p.writeInt(0);
		p.writeInt(maxMp(r));
		p.writeInt(0);
		p.writeByte(0);
		p.writeInt(0);
		p.writeByte(0);
		p.writeByte(MOVE_SPEED);
		// readAppearance: no appearance parts; readMount: not riding; readEnergy: full energy, the team
		// leader flag; readGuild: the guild and the rank there.
		p.writeByte(0);
		p.writeBoolean(false);
		p.writeByte(10);
		p.writeBoolean(r.teamLeader);
		p.writeInt(r.guildId);
		p.writeByte(r.guildRank);
	}

	/** A thing's record of 0x01050003 after its type byte (Monster, Npc, MaterialEntity, Gate). */
	static void thing(Packet p, World.Thing t) {
		p.writeInt(t.id);
		p.writeString(t.name);
		if (t.type == World.NPC || t.type == World.GATE)
			p.writeString(t.info);
		p.writeInt(t.sprite);
		if (t.type == World.MONSTER || t.type == World.MATERIAL) {
			if (t.type == World.MATERIAL)
				p.writeShort(0);
			p.writeShort(t.level);
		}
		p.writeInt(t.x);
		p.writeInt(t.y);
		switch (t.type) {
			case World.MONSTER:
				p.writeInt(t.level * 50);
				p.writeInt(t.level * 50 - t.damage);
				p.writeByte(4);
				break;
			case World.NPC:
				// facing down, no quest mark
				p.writeByte(1);
				p.writeByte(0);
				break;
			case World.MATERIAL:
				// gathering takes 20 progress ticks
				p.writeInt(20 * 120);
				break;
			default:
				p.writeByte(0);
		}
	}

	/** A move of 0x01050002 after its type byte and id: the world pixel to walk to. */
	static void move(Packet p, int x, int y) {
		p.writeInt(x);
		p.writeInt(y);
	}

	/** The map blob of 0x01030001 in MapUtil's layout: ground everywhere, walls drawn and blocked, trees as objects. */
	static void map(Packet p, World.GameMap m) {
		int h = m.walls.length, w = m.walls[0].length;
		p.writeShort(World.TILE);
		p.writeShort(World.TILE);
		p.writeShort(w);
		p.writeShort(h);
		p.writeByte(2);
		p.writeString("ground.png");
		p.writeString("wall.png");
		for (int layer = 0; layer < 4; layer++)
			for (int ty = 0; ty < h; ty++)
				for (int tx = 0; tx < w; tx++) {
					boolean wall = m.walls[ty][tx];
					// background: ground; layer: walls; foreground: none; collision: 0 blocked, -1 walkable.
					p.writeByte(layer == 0 ? 0 : layer == 1 ? (wall ? 1 : -1) : layer == 2 ? -1 : wall ? 0 : -1);
				}
		p.writeByte(1);
		p.writeString("tree.png");
		p.writeShort(m.trees.size());
		for (int[] tree : m.trees) {
			p.writeByte(0);
			p.writeByte(0);
			p.writeShort(World.center(tree[0]));
			p.writeShort((tree[1] + 1) * World.TILE);
		}
	}

	/** The minimap picture of 0x0103000A as PNG bytes, 2 pixels a tile. */
	static byte[] minimap(World.GameMap m) {
		int h = m.walls.length, w = m.walls[0].length;
		BufferedImage image = new BufferedImage(w * 2, h * 2, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h * 2; y++)
			for (int x = 0; x < w * 2; x++)
				image.setRGB(x, y, m.walls[y / 2][x / 2] ? 0x707070 : 0x2E6B2E);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
