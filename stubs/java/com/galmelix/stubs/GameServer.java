package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the game's server, for local runs and tests: not the real game server. It listens
 * on loopback, a thread per client. A client first sends a 20-byte handshake (the two auth codes
 * the sign-in stand-in hands out, then zeros); after it every message either way is an int length
 * then that many bytes: an int command id and the payload (net.SocketClient, big-endian, strings
 * as writeUTF). It serves the role list, role creation and deletion, entering a map, the scene
 * change through a gate and movement, keeping its state in a World.
 */
public final class GameServer {
	// Client -> server commands.
	private static final int HEARTBEAT = 0x00010003, PROBE_REPLY = 0x00010004, CREATE_ROLE = 0x00020003,
			LOGIN = 0x00020004, ENTER = 0x00020005, DELETE_ROLE = 0x00020006, QUICK_CREATE = 0x00020009,
			TO_ROLE_LIST = 0x0002000C, ENTERED = 0x0002000D, QUICK_ENTER = 0x00020010, SCENE_LOADED = 0x00030004,
			MOVE = 0x00040002, STOP_WALK = 0x00040016, INIT = 0x00050001, WANT_OBJECTS = 0x00050002;
	// Server -> client packets.
	private static final int INPUT_DISABLED = 0x010100AA, PLAYER = 0x01020005, ROLE_ID = 0x01020009,
			TO_LOGIN = 0x0102000A, MAP = 0x01030001, TELEPORT = 0x01030004, TITLES = 0x01030005,
			OBJECTS_SENT = 0x01030006, SCENE_CHANGE = 0x01030008, SPRITE_IDS = 0x01030009, MINIMAP = 0x0103000A,
			MAP_FLAG = 0x0103000C, HP_MP = 0x01040005, OTHER_MOVE = 0x01050002, ADD_OBJECT = 0x01050003,
			REMOVE_OBJECT = 0x01050004, SCREEN = 0x010B0002, ACK = 0x010B0006,
			ROLE_DATA = 0x010B0018, CLOSE_SCREENS = 0x010B003C;
	private static final int NEW_ROLE_SCREEN = 22;
	private static final int[] SIGN_IN_SCREENS = { 221, 42, 20 };

	private final ServerSocket server;
	private final World world = new World();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Combat combat = new Combat(world, (mapId, except, p) -> {
		for (Session s : sessions)
			if (s.inWorld && s.role.mapId == mapId && s.role != except)
				s.send(p);
	});
	private final Items items = new Items(world, combat);
	private final Trade trade = new Trade(world, items);
	private final Auction auction = new Auction(world, items, trade);
	private final Settings settings = new Settings(world, items, (mapId, except, p) -> {
		for (Session s : sessions)
			if (s.inWorld && s.role.mapId == mapId && s.role != except)
				s.send(p);
	});
	private final Life life = new Life(world, (r, p) -> {
		for (Session s : sessions)
			if (s.inWorld && s.role == r)
				s.send(p);
	});
	private final Social social = new Social(world, life, items, trade, (r, p) -> {
		for (Session s : sessions)
			if (s.inWorld && s.role == r)
				s.send(p);
	});
	private final Mail mail = new Mail(world, items, social, trade, (r, p) -> {
		for (Session s : sessions)
			if (s.inWorld && s.role == r)
				s.send(p);
	});

	private GameServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "game-server");
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts the server on loopback; port 0 takes any free port. */
	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		life.stop();
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Session s : sessions)
			s.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Session s = new Session(server.accept());
				sessions.add(s);
				Thread t = new Thread(s::run, "game-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	static Packet packet(int id) {
		Packet p = new Packet((byte) 0);
		p.writeInt(id);
		return p;
	}

	private void broadcast(int mapId, Session except, Packet p) {
		for (Session s : sessions)
			if (s != except && s.inWorld && s.role.mapId == mapId)
				s.send(p);
	}

	/** One client connection and the conversation with it. */
	private final class Session {
		private final Socket socket;
		private DataOutputStream out;
		private String account;
		private World.Role role;
		// loading: between the enter command and the scene-loaded report; inWorld: seen by others.
		private boolean loading;
		private volatile boolean inWorld;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				byte[] handshake = new byte[20];
				in.readFully(handshake);
				if (handshake[0] != (byte) SignInServer.AUTH_CODE1 || handshake[1] != (byte) SignInServer.AUTH_CODE2)
					return;
				while (true) {
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					if (frame.length < 4)
						continue;
					Packet p = new Packet(frame);
					try {
						handle(p.readInt(), p);
					} catch (IllegalStateException e) {
						// A payload shorter than the command's: nothing done, the input lock released.
						send(packet(ACK));
					}
				}
			} catch (IOException e) {
				// the client left
			} finally {
				leaveWorld();
				sessions.remove(this);
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		synchronized void send(Packet p) {
			byte[] bytes = p.toByteArray();
			try {
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		private void handle(int cmd, Packet p) {
			switch (cmd) {
				case HEARTBEAT:
				case PROBE_REPLY:
				case STOP_WALK:
					break;
				case LOGIN:
					p.readString();
					p.readString();
					p.readInt();
					p.readInt();
					account = p.readString();
					// The server name and the rest name nothing this server needs.
					settings.loggedIn(account, this, this::send);
					sendRoleList();
					break;
				case CREATE_ROLE: {
					p.readByte();
					String name = p.readString().trim();
					String error = account == null ? "请先登录" : name.isEmpty() ? "请输入角色名"
							: world.nameTaken(name) ? "角色名已存在" : null;
					World.Role r = error == null ? world.create(account, name) : null;
					if (r == null) {
						Items.message(this::send, error == null ? "角色已满" : error);
						break;
					}
					Packet close = packet(CLOSE_SCREENS);
					close.writeByte(1);
					close.writeInt(NEW_ROLE_SCREEN);
					send(close);
					sendRoleList();
					break;
				}
				case QUICK_CREATE: {
					p.readString();
					p.readString();
					p.readInt();
					p.readInt();
					account = p.readString();
					p.readString();
					p.readString();
					p.readString();
					String name = account;
					for (int n = 2; world.nameTaken(name); n++)
						name = account + n;
					World.Role r = world.create(account, name);
					if (r == null) {
						refuse("角色已满");
						break;
					}
					Packet id = packet(ROLE_ID);
					id.writeInt(r.id);
					send(id);
					beginEnter(r);
					break;
				}
				case DELETE_ROLE: {
					p.readByte();
					if (!world.delete(account, p.readInt()))
						Items.message(this::send, "无法删除该角色");
					Packet data = packet(ROLE_DATA);
					Screens.roleData(data, world.roles(account));
					send(data);
					break;
				}
				case ENTER: {
					World.Role r = world.role(account, p.readInt());
					if (r == null)
						refuse("角色不存在");
					else
						beginEnter(r);
					break;
				}
				case QUICK_ENTER: {
					p.readString();
					p.readString();
					p.readInt();
					p.readInt();
					account = p.readString();
					p.readString();
					World.Role r = world.role(account, p.readInt());
					if (r == null)
						refuse("角色不存在");
					else
						beginEnter(r);
					break;
				}
				case INIT:
					settings.quality(role, p);
					if (loading)
						sendScene(false);
					else
						send(packet(ACK));
					break;
				case WANT_OBJECTS:
					if (loading)
						sendObjects();
					break;
				case SCENE_LOADED:
					if (loading) {
						loading = false;
						synchronized (world) {
							role.present = true;
						}
						inWorld = true;
						life.entered(role);
						Packet add = packet(ADD_OBJECT);
						add.writeByte(World.PLAYER);
						Records.role(add, role, false);
						broadcast(role.mapId, this, add);
					}
					break;
				case ENTERED: {
					if (role == null)
						break;
					Packet stats = packet(HP_MP);
					stats.writeInt(Records.maxHp(role));
					stats.writeInt(Records.maxHp(role));
					stats.writeInt(Records.maxMp(role));
					stats.writeInt(Records.maxMp(role));
					send(stats);
					Packet input = packet(INPUT_DISABLED);
					input.writeBoolean(false);
					send(input);
					combat.entered(role, this::send);
					mail.entered(role, this::send);
					break;
				}
				case MOVE:
					move(p.readInt(), p.readInt());
					settings.moved(role, this::send);
					break;
				case TO_ROLE_LIST:
					leaveWorld();
					send(packet(TO_LOGIN));
					sendRoleList();
					break;
				default:
					if (role != null && settings.handle(role, cmd, p, this::send))
						break;
					if (social.handle(role, cmd, p, this::send))
						break;
					if (role != null && items.handle(role, cmd, p, this::send))
						break;
					if (role != null && trade.handle(role, cmd, p, this::send))
						break;
					if (role != null && auction.handle(role, cmd, p, this::send))
						break;
					if (role != null && mail.handle(role, cmd, p, this::send))
						break;
					if (role != null && combat.handle(role, cmd, p, this::send))
						send(packet(ACK));
					// Not served here: release the client's input lock.
					else
						send(packet(ACK));
			}
		}

		private void sendRoleList() {
			// The sign-in screens (server list, login) stay open under the role list unless closed.
			Packet close = packet(CLOSE_SCREENS);
			close.writeByte(SIGN_IN_SCREENS.length);
			for (int id : SIGN_IN_SCREENS)
				close.writeInt(id);
			send(close);
			Packet screen = packet(SCREEN);
			Screens.roleList(screen, world.roles(account));
			send(screen);
			send(packet(ACK));
		}

		/** Entering failed after the client left for the map: back to the login screen with the reason. */
		private void refuse(String text) {
			send(packet(TO_LOGIN));
			Items.message(this::send, text);
		}

		private void beginEnter(World.Role r) {
			settings.entering(r, this, this::send, this::leaveWorld);
			leaveWorld();
			role = r;
			loading = true;
		}

		/** The player (first entry only), the map and the sprite ids the loader waits for. */
		private void sendScene(boolean change) {
			World.GameMap m = world.map(role.mapId);
			if (change) {
				send(packet(SCENE_CHANGE));
			} else {
				Packet player = packet(PLAYER);
				Records.role(player, role, true);
				send(player);
			}
			Packet map = packet(MAP);
			Records.map(map, m);
			send(map);
			Packet ids = packet(SPRITE_IDS);
			for (byte type : new byte[] { World.MONSTER, World.NPC, 0 }) {
				int n = 0;
				for (World.Thing t : m.things)
					n += t.type == type ? 1 : 0;
				ids.writeShort(n);
				for (World.Thing t : m.things)
					if (t.type == type)
						ids.writeInt(t.sprite);
			}
			send(ids);
		}

		/** Everything on the map, the HUD's pictures, the player's place, then "objects sent". */
		private void sendObjects() {
			World.GameMap m = world.map(role.mapId);
			for (World.Thing t : m.things) {
				if (life.gone(t))
					continue;
				Packet add = packet(ADD_OBJECT);
				add.writeByte(t.type);
				Records.thing(add, t);
				send(add);
			}
			for (World.Role other : world.present(m.id, role)) {
				Packet add = packet(ADD_OBJECT);
				add.writeByte(World.PLAYER);
				Records.role(add, other, false);
				send(add);
			}
			byte[] png = Records.minimap(m);
			Packet minimap = packet(MINIMAP);
			minimap.writeInt(png.length);
			minimap.writeBytes(png);
			send(minimap);
			Packet titles = packet(TITLES);
			titles.writeString("和平区域");
			titles.writeString(m.name);
			send(titles);
			Packet flag = packet(MAP_FLAG);
			flag.writeByte(0);
			send(flag);
			Packet place = packet(TELEPORT);
			place.writeInt(role.x);
			place.writeInt(role.y);
			send(place);
			send(packet(OBJECTS_SENT));
		}

		/** Keeps the reported position, shows it to the others, and takes a gate to its map. */
		private void move(int x, int y) {
			if (!inWorld)
				return;
			synchronized (world) {
				role.x = x;
				role.y = y;
			}
			World.Thing gate = world.gateAt(role.mapId, x, y);
			if (gate != null) {
				leaveWorld();
				synchronized (world) {
					role.mapId = gate.toMap;
					role.x = gate.toX;
					role.y = gate.toY;
				}
				loading = true;
				sendScene(true);
				return;
			}
			Packet moved = packet(OTHER_MOVE);
			moved.writeByte(World.PLAYER);
			moved.writeInt(role.id);
			Records.move(moved, x, y);
			broadcast(role.mapId, this, moved);
		}

		/** Takes the role off its map; the others there drop it. */
		private void leaveWorld() {
			if (!inWorld)
				return;
			inWorld = false;
			synchronized (world) {
				role.present = false;
			}
			Packet remove = packet(REMOVE_OBJECT);
			remove.writeInt(role.id);
			broadcast(role.mapId, this, remove);
		}
	}
}
