/*
 * handle locks the shared World and serves a command through its own cases first, then through
 * deal, enhance and gem, which hands on to enchant; each of these returns false for a command it
 * does not serve. Per-role state lives in maps keyed by role id: money, which starts at
 * START_MONEY; a warehouse, made on first use; the open deal; and the forge, gem and compose
 * slots. Per-item state is keyed by item id: enhance levels, set gems, 武魂 levels and enchantments.
 * The slots keep a bag and cell, not an item, so a later read gives whatever then fills that cell.
 * The same layout builders write the whole screen on opening and only its data section in refresh
 * packets. PUT_UP, TAKE_DOWN, MONEY, CONFIRM and CANCEL need an INVITE first and otherwise only
 * answer with a message.
 */
package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The shop, the warehouse, trading between roles, enhancing, 注入武魂 and 附魔, and gems, for the
 * stand-in game server (for local runs and tests: not the real game server). Each role's money,
 * warehouse, enhance and 武魂 levels, enchantments and gems are kept here in memory, its bags are
 * Items'. 商人, an NPC of the village, opens the shop (screen 9), the warehouse (screen 5), the forge
 * (screen 16, picker 17), the gem screens from his second dialog, 宝石 (inlay 52 with pickers 55 and
 * 56, compose 53 with picker 57, take-out 224 with picker 226), and the auction house (Auction.java);
 * 附魔 from the bag opens the enchantments (screen 210). A trade (screen 1) is played against a role
 * of no account, which puts up a 蓝药 and 50 银两 and confirms as soon as the player does; the player
 * puts up to four items on his board and types the money he puts up on the pad (58) over the trade.
 */
final class Trade {
	// Client -> server commands; SHOP, STORE, FORGE, GEM_ROWS, GEMS, COMPOSE_OPEN and TAKE_OUT_OPEN are this stand-in's rows of 商人's dialogs.
	static final int TALK = 0x00070001, SHOP = 0x000C0001, BUY = 0x000C0002, SELL = 0x000C0003, SHOP_VIEW = 0x000C0005,
			SELL_WHITE = 0x000C0007, STORE = 0x000D0001, TAKE_OUT = 0x000D0002, PUT_IN = 0x000D0003,
			STORE_VIEW = 0x000D0005, INVITE = 0x000A0003, CANCEL = 0x000A000A, CONFIRM = 0x000A000D,
			PUT_UP = 0x000A0013, TAKE_DOWN = 0x000A0014, MONEY = 0x000A0023, TRADE_VIEW = 0x000A0028,
			FORGE = 0x00100001, FORGE_SLOT = 0x00100002, FORGE_PUT = 0x00100003, FORGE_DONE = 0x00100005,
			FORGE_START = 0x00100007, FORGE_KEY = 0x0010000C, GEMS = 0x00190001, GEM_ITEM = 0x00190003,
			GEM_ITEM_PUT = 0x00190004, GEM_COMPOSE = 0x00190005, GEM_INLAY = 0x00190006, GEM_SLOT = 0x00190007,
			COMPOSE_PICK = 0x00190008, COMPOSE_PUT = 0x00190009, GEM_VIEW = 0x00190012, GEM_ITEM_VIEW = 0x00190013,
			TAKE_OUT_PUT = 0x00190015, GEM_TAKE_OUT = 0x00190016, TAKE_OUT_ITEM = 0x00190018, COMPOSE_OPEN = 0x00190020,
			TAKE_OUT_OPEN = 0x00190021, GEM_ROWS = 0x00190022, SOUL = 0x00100011, ENCHANT = 0x00100013, ENCHANT_DO = 0x00100014,
			ENCHANT_VIEW = 0x00100016;
	// Server -> client packets.
	static final int STORE_DATA = 0x01060007, TRADE_BOARD = 0x010A0017, PARTNER_LOCK = 0x010A0022,
			TRADE_MONEY = 0x010A0024, SCREEN = 0x010B0002, ACK = 0x010B0006,
			BAG_DATA = 0x010B0011, TEXT_157 = 0x010B0023, NPC_DIALOG = 0x010B0025, CLOSE = 0x010B003C,
			PROGRESS = 0x01100006, FORGE_DATA = 0x01100008, GEM_DATA = 0x010B0021, COMPOSE_DATA = 0x010B0022,
			TAKE_OUT_DATA = 0x010B0040;
	static final int SHOP_SCREEN = 9, STORE_SCREEN = 5, TRADE_SCREEN = 1, FORGE_SCREEN = 16, PICK_SCREEN = 17,
			GEM_SCREEN = 52, COMPOSE_SCREEN = 53, GEM_ITEM_SCREEN = 55, GEM_PICK_SCREEN = 56, COMPOSE_PICK_SCREEN = 57,
			MONEY_PAD = 58, ENCHANT_SCREEN = 210, TAKE_OUT_SCREEN = 224, TAKE_OUT_PICK_SCREEN = 226;
	static final int START_MONEY = 1000, STORE_SIZE = 10, TRADE_CELLS = 4;
	/** What 商人 sells: kind, price, most in one purchase. */
	static final int[][] GOODS = { { Items.POTION, 10, 20 }, { Items.MANA, 15, 20 }, { 1, 120, 3 }, { 5, 800, 5 } };

	/** A gem: 商人 gives three on the first visit to a gem screen; three of them make one of the second level. */
	static final Items.Kind GEM = new Items.Kind(401, "红宝石", 47, 0xFF4040, 20, 0, 0, "镶嵌: 攻击 +5"),
			GEM_2 = new Items.Kind(402, "红宝石(2级)", 47, 0xFF9900, 20, 0, 0, "镶嵌: 攻击 +12");
	/** The enchantments of 附魔 (screen 210), each for ENCHANT_PRICE; 注入武魂 costs SOUL_PRICE. */
	static final Items.Kind[] ENCHANTS = { new Items.Kind(501, "攻击附魔", 48, 0xFF4040, 1, 0, 0, "附魔: 攻击 +8"),
			new Items.Kind(502, "防御附魔", 49, 0x3399FF, 1, 0, 0, "附魔: 防御 +8"), new Items.Kind(503, "生命附魔", 50, 0x00FF00, 1, 0, 0, "附魔: 生命 +50") };
	static final int ENCHANT_PRICE = 50, SOUL_PRICE = 100;

	/** A trade between two roles: what each has put up (bag, slot; null an empty cell of its board) and money, locked and confirmed. */
	static final class Deal {
		final World.Role[] sides;
		final int[][][] goods = new int[2][TRADE_CELLS][];
		final int[] money = new int[2];
		final boolean[] confirmed = new boolean[2];

		Deal(World.Role a, World.Role b) {
			sides = new World.Role[] { a, b };
		}
	}

	private final World world;
	private final Items items;
	final World.Thing merchant;
	private final Map<Integer, Integer> money = new HashMap<Integer, Integer>();
	private final Map<Integer, Items.Item[]> stores = new HashMap<Integer, Items.Item[]>();
	private final Map<Integer, Deal> deals = new HashMap<Integer, Deal>();
	/** The gems on a role's compose screen: bag, slot. */
	private final Map<Integer, int[]> composed = new HashMap<Integer, int[]>();
	/** The item a role enchants, its enchantment and 武魂 level (by item id). */
	private final Map<Integer, Integer> enchanting = new HashMap<Integer, Integer>(), souls = new HashMap<Integer, Integer>();
	private final Map<Integer, Items.Kind> enchants = new HashMap<Integer, Items.Kind>();
	/** The item in a role's forge slot: bag, slot. */
	private final Map<Integer, int[]> forge = new HashMap<Integer, int[]>();
	/** The item on a role's gem screen (bag, slot), and the gems set in items (by item id, three places). */
	private final Map<Integer, int[]> gemItem = new HashMap<Integer, int[]>();
	private final Map<Integer, Items.Kind[]> gems = new HashMap<Integer, Items.Kind[]>();
	/** Enhance levels by item id. */
	private final Map<Integer, Integer> levels = new HashMap<Integer, Integer>();

	Trade(World world, Items items) {
		this.world = world;
		this.items = items;
		merchant = new World.Thing();
		merchant.id = 59001;
		merchant.type = World.NPC;
		merchant.name = "商人";
		merchant.info = "杂货与仓库";
		merchant.sprite = 3;
		merchant.x = World.center(7);
		merchant.y = World.center(12);
		world.map(1).things.add(merchant);
	}

	static Packet packet(int id) {
		return GameServer.packet(id);
	}

	int money(World.Role r) {
		Integer m = money.get(r.id);
		return m == null ? START_MONEY : m;
	}

	/** Money in or out of a role's purse (Mail.java's attachments). */
	void addMoney(World.Role r, int delta) {
		synchronized (world) {
			money.put(r.id, money(r) + delta);
		}
	}

	/** An item's enhance level (0 if never enhanced). */
	int level(int itemId) {
		Integer l = levels.get(itemId);
		return l == null ? 0 : l;
	}

	private Items.Item[] store(World.Role r) {
		Items.Item[] s = stores.get(r.id);
		if (s == null)
			stores.put(r.id, s = new Items.Item[STORE_SIZE]);
		return s;
	}

	/** Serves one command; false when it is not one of these (TALK: only for 商人). */
	boolean handle(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		synchronized (world) {
			Items.State s = items.state(r);
			switch (cmd) {
				case TALK:
				case GEM_ROWS: {
					if (p.readInt() != merchant.id) {
						p.reset();
						p.readInt();
						return false;
					}
					// interface.ui shows five rows: the gem screens are rows of a second dialog (宝石).
					Packet dialog = packet(NPC_DIALOG);
					if (cmd == TALK)
						Services.npcDialog(dialog, merchant.name, "</#FFFF00>商人</#FFFFFF>: 买卖东西, 存放物品, 强化装备, 都可以找我。",
								new Object[][] { { SHOP, merchant.id, "商店" }, { STORE, merchant.id, "仓库" }, { FORGE, merchant.id, "强化" }, { GEM_ROWS, merchant.id, "宝石" },
									{ Auction.OPEN, merchant.id, "拍卖行" } });
					else
						Services.npcDialog(dialog, merchant.name, "</#FFFF00>商人</#FFFFFF>: 宝石可以镶嵌, 合成, 也可以摘除。",
								new Object[][] { { GEMS, merchant.id, "宝石镶嵌" }, { COMPOSE_OPEN, merchant.id, "宝石合成" }, { TAKE_OUT_OPEN, merchant.id, "宝石摘除" } });
					out.accept(dialog);
					out.accept(packet(ACK));
					return true;
				}
				case SHOP:
				case STORE:
				case GEMS:
				case COMPOSE_OPEN:
				case TAKE_OUT_OPEN:
				case FORGE: {
					close(out, 4);
					Items.bagsNew(s, out);
					Packet screen = packet(SCREEN);
					if (cmd == SHOP)
						shop(screen, r, s);
					else if (cmd == STORE)
						store(screen, r, s);
					else if (cmd == GEMS || cmd == TAKE_OUT_OPEN)
						gemLayout(r, s, cmd == GEMS).write(screen, cmd == GEMS ? GEM_SCREEN : TAKE_OUT_SCREEN);
					else if (cmd == COMPOSE_OPEN)
						composeLayout(r, s).write(screen, COMPOSE_SCREEN);
					else
						forge(screen, r, s);
					out.accept(screen);
					out.accept(packet(ACK));
					return true;
				}
				case BUY: {
					int pos = p.readShort(), amount = p.readInt();
					if (pos < 0 || pos >= GOODS.length || amount < 1 || amount > GOODS[pos][2]) {
						Items.message(out, "无法购买");
						return true;
					}
					int cost = GOODS[pos][1] * amount;
					if (cost > money(r)) {
						Items.message(out, "银两不足, 需要 " + cost + " 银两");
						return true;
					}
					Items.Kind k = Items.kind(GOODS[pos][0]);
					for (int n = 0; n < (k.stack == 1 ? amount : 1); n++)
						if (items.give(r, k.id, k.stack == 1 ? 1 : amount) == null) {
							Items.message(out, "背包已满");
							return true;
						}
					money.put(r.id, money(r) - cost);
					bags(s, SHOP_SCREEN, out);
					moneyText(r, SHOP_SCREEN, out);
					return true;
				}
				case SELL: {
					int bag = p.readByte(), slot = p.readShort();
					Items.Item it = s.bags[bag][slot];
					if (it == null) {
						Items.message(out, "没有物品");
						return true;
					}
					s.bags[bag][slot] = null;
					money.put(r.id, money(r) + price(it.kind) / 2 * it.count);
					bags(s, SHOP_SCREEN, out);
					moneyText(r, SHOP_SCREEN, out);
					return true;
				}
				case SELL_WHITE: {
					int n = 0;
					for (int slot = 0; slot < Items.BAG_SIZE; slot++) {
						Items.Item it = s.bags[0][slot];
						if (it != null && it.kind.color == 0xF1F1F1) {
							s.bags[0][slot] = null;
							money.put(r.id, money(r) + price(it.kind) / 2);
							n++;
						}
					}
					if (n == 0) {
						Items.message(out, "没有白色装备");
						return true;
					}
					bags(s, SHOP_SCREEN, out);
					moneyText(r, SHOP_SCREEN, out);
					return true;
				}
				case SHOP_VIEW:
				case STORE_VIEW:
				case TRADE_VIEW: {
					if (cmd == SHOP_VIEW)
						p.readInt();
					int type = p.readInt(), bag = p.readByte(), slot = p.readShort();
					Items.Item it = type == 17 ? goods(slot) : type == 16 ? store(r)[slot] : type == 12 || type == 13 ? dealItem(r, type, slot)
							: s.bags[bag][slot];
					Items.message(out, it == null ? "没有物品" : it.kind.name + (level(it.id) > 0 ? " +" + level(it.id) : "") + "\n" + it.kind.text
							+ "\n价格: " + price(it.kind) + " 银两");
					return true;
				}
				case PUT_IN: {
					int bag = p.readByte();
					p.readInt();
					int slot = p.readShort(), free = free(store(r));
					Items.Item it = s.bags[bag][slot];
					if (it == null || free < 0) {
						Items.message(out, it == null ? "没有物品" : "仓库已满");
						return true;
					}
					s.bags[bag][slot] = null;
					store(r)[free] = it;
					storeData(r, out);
					bags(s, STORE_SCREEN, out);
					return true;
				}
				case TAKE_OUT: {
					p.readInt();
					int pos = p.readShort();
					Items.Item it = pos >= 0 && pos < STORE_SIZE ? store(r)[pos] : null;
					int bag = it == null ? 0 : bagOf(it.kind), free = free(s.bags[bag]);
					if (it == null || free < 0) {
						Items.message(out, it == null ? "没有物品" : "背包已满");
						return true;
					}
					store(r)[pos] = null;
					s.bags[bag][free] = it;
					storeData(r, out);
					bags(s, STORE_SCREEN, out);
					return true;
				}
				default:
					return deal(r, s, cmd, p, out) || enhance(r, s, cmd, p, out) || gem(r, s, cmd, p, out);
			}
		}
	}

	// ---- the trade (screen 1) ----

	private boolean deal(World.Role r, Items.State s, int cmd, Packet p, Consumer<Packet> out) {
		Deal d = deals.get(r.id);
		switch (cmd) {
			case INVITE: {
				World.Role other = world.byId(p.readInt());
				if (other == null || other.account != null || !other.present || other.mapId != r.mapId) {
					Items.message(out, other == null || !other.present ? "对方不在" : "对方正忙");
					return true;
				}
				d = new Deal(r, other);
				deals.put(r.id, d);
				// The partner's side: his first 蓝药 and 50 银两, locked.
				Items.State o = items.state(other);
				for (int slot = 0; slot < Items.BAG_SIZE && d.goods[1][0] == null; slot++)
					if (o.bags[1][slot] != null && o.bags[1][slot].kind.id == Items.MANA)
						d.goods[1][0] = new int[] { 1, slot };
				d.money[1] = Math.min(50, money(other));
				Items.bagsNew(s, out);
				Packet screen = packet(SCREEN);
				tradeScreen(screen, d, s, o);
				out.accept(screen);
				tradeBoards(d, s, o, out);
				out.accept(packet(PARTNER_LOCK));
				// The money to put up is typed first, on the pad over the trade.
				Auction.screen(Auction.pad("放上银两"), MONEY_PAD, out);
				return true;
			}
			case PUT_UP:
			case TAKE_DOWN:
			case MONEY:
			case CONFIRM:
			case CANCEL:
				break;
			default:
				return false;
		}
		if (d == null) {
			Items.message(out, "没有进行中的交易");
			return true;
		}
		Items.State o = items.state(d.sides[1]);
		switch (cmd) {
			case PUT_UP: {
				int bag = p.readByte();
				p.readInt();
				int slot = p.readShort(), cell = -1;
				// The first empty cell of the board; an item put up already keeps its own.
				for (int n = 0; n < TRADE_CELLS; n++)
					if (d.goods[0][n] == null ? cell < 0 : d.goods[0][n][0] == bag && d.goods[0][n][1] == slot)
						cell = n;
				if (s.bags[bag][slot] == null || cell < 0) {
					Items.message(out, s.bags[bag][slot] == null ? "没有物品" : "交易栏已满");
					return true;
				}
				d.goods[0][cell] = new int[] { bag, slot };
				tradeBoards(d, s, o, out);
				return true;
			}
			case TAKE_DOWN: {
				// The item and its cell on the board.
				p.readInt();
				int cell = p.readShort();
				if (cell >= 0 && cell < TRADE_CELLS)
					d.goods[0][cell] = null;
				tradeBoards(d, s, o, out);
				return true;
			}
			case MONEY: {
				int m;
				try {
					m = Integer.parseInt(p.readString().trim()) * 1000 + Integer.parseInt(p.readString().trim());
				} catch (NumberFormatException e) {
					m = -1;
				}
				if (m < 0 || m > money(r)) {
					Items.message(out, "银两不足");
					return true;
				}
				d.money[0] = m;
				tradeBoards(d, s, o, out);
				return true;
			}
			case CANCEL:
				deals.remove(r.id);
				close(out, TRADE_SCREEN);
				Items.message(out, "交易取消");
				return true;
			default: {
				// CONFIRM: the partner has confirmed already; the goods and money change hands.
				deals.remove(r.id);
				World.Role other = d.sides[1];
				Items.Item[] mine = dealCells(d, 0, s), his = dealCells(d, 1, o);
				for (int n = 0; n < TRADE_CELLS; n++) {
					if (mine[n] != null)
						s.bags[d.goods[0][n][0]][d.goods[0][n][1]] = null;
					if (his[n] != null)
						o.bags[d.goods[1][n][0]][d.goods[1][n][1]] = null;
				}
				for (int n = 0; n < TRADE_CELLS; n++) {
					if (mine[n] != null)
						o.bags[bagOf(mine[n].kind)][free(o.bags[bagOf(mine[n].kind)])] = mine[n];
					if (his[n] != null)
						s.bags[bagOf(his[n].kind)][free(s.bags[bagOf(his[n].kind)])] = his[n];
				}
				money.put(r.id, money(r) - d.money[0] + d.money[1]);
				money.put(other.id, money(other) - d.money[1] + d.money[0]);
				close(out, TRADE_SCREEN);
				Items.message(out, "交易成功");
				return true;
			}
		}
	}

	private Items.Item dealItem(World.Role r, int board, int slot) {
		Deal d = deals.get(r.id);
		int side = board == 13 ? 0 : 1;
		return d == null ? null : dealCells(d, side, items.state(d.sides[side]))[slot];
	}

	/** The items on a side's board, null for an empty cell. */
	private static Items.Item[] dealCells(Deal d, int side, Items.State s) {
		Items.Item[] cells = new Items.Item[TRADE_CELLS];
		for (int n = 0; n < TRADE_CELLS; n++)
			cells[n] = d.goods[side][n] == null ? null : s.bags[d.goods[side][n][0]][d.goods[side][n][1]];
		return cells;
	}

	/** Screen 1: the partner's board 12, the own board 13, the bag, the money labels 154 and 158. */
	private void tradeScreen(Packet p, Deal d, Items.State s, Items.State o) {
		ItemScreens.Layout l = new ItemScreens.Layout("与 " + d.sides[1].name + " 交易");
		// Boards 12 and 13 read no data here: 0x010A0017 fills them.
		l.label(d.sides[1].name + " 放上:", 40, 60, 200, 30, 0).board(40, 100, 1, TRADE_CELLS, 12, links(-1, 5, -1, 4));
		l.board(420, 100, 1, TRADE_CELLS, 13, links(-1, 5, 3, -1)).focusNext().grid(40, 200, 2, 8, Items.BAGS, 10, links(4, -1, -1, -1));
		bagCells(l.payload(), s);
		// 0x010A0024 writes the money into the labels of 154 and 158.
		l.field(40, 160, 330, "对方银两: " + d.money[1], " ", 10, 154, links(-1, -1, -1, -1));
		l.field(450, 160, 330, "我的银两: " + d.money[0] + "  (共 " + money(d.sides[0]) + ")", " ", 10, 158, links(-1, -1, -1, -1));
		l.bar("确认", "取消").write(p, TRADE_SCREEN);
	}

	private void tradeBoards(Deal d, Items.State s, Items.State o, Consumer<Packet> out) {
		for (int side = 1; side >= 0; side--) {
			Packet b = packet(TRADE_BOARD);
			b.writeByte(side == 1 ? 12 : 13);
			ItemScreens.items(b, dealCells(d, side, side == 0 ? s : o), true);
			out.accept(b);
		}
		Packet m = packet(TRADE_MONEY);
		m.writeString("对方银两: " + d.money[1]);
		m.writeString("我的银两: " + d.money[0] + "  (共 " + money(d.sides[0]) + ")");
		out.accept(m);
	}

	// ---- enhancing (screens 16 and 17) ----

	private boolean enhance(World.Role r, Items.State s, int cmd, Packet p, Consumer<Packet> out) {
		switch (cmd) {
			case FORGE_SLOT: {
				Packet screen = packet(SCREEN);
				ItemScreens.Layout l = new ItemScreens.Layout("选择要强化的装备").focusNext().grid(40, 80, 2, 8, Items.BAGS, 10, links(-1, -1, -1, -1));
				bagCells(l.payload(), s);
				l.bar("选择", "返回").write(screen, PICK_SCREEN);
				out.accept(screen);
				out.accept(packet(ACK));
				return true;
			}
			case FORGE_PUT: {
				p.readInt();
				int bag = p.readInt(), slot = p.readShort();
				Items.Item it = bag >= 0 && bag < 4 ? s.bags[bag][slot] : null;
				if (it == null || it.kind.board == 0) {
					Items.message(out, "只能强化装备");
					return true;
				}
				forge.put(r.id, new int[] { bag, slot });
				close(out, PICK_SCREEN);
				forgeData(r, s, out);
				return true;
			}
			case FORGE_START:
			case FORGE_KEY: {
				Packet progress = packet(PROGRESS);
				progress.writeByte(forgeItem(r, s) == null ? 0 : 1);
				out.accept(progress);
				if (forgeItem(r, s) == null)
					Items.message(out, "请放上物品");
				return true;
			}
			case FORGE_DONE: {
				p.readString();
				Items.Item it = forgeItem(r, s);
				if (it == null) {
					out.accept(packet(ACK));
					return true;
				}
				levels.put(it.id, level(it.id) + 1);
				forgeData(r, s, out);
				Items.message(out, "强化成功! " + it.kind.name + " +" + level(it.id));
				return true;
			}
			default:
				return false;
		}
	}

	private Items.Item forgeItem(World.Role r, Items.State s) {
		int[] at = forge.get(r.id);
		return at == null ? null : s.bags[at[0]][at[1]];
	}

	/** Screen 16: the item slot (board 93), its level, 强化 (action 74). */
	private void forge(Packet p, World.Role r, Items.State s) {
		forgeLayout(r, s).write(p, FORGE_SCREEN);
	}

	private ItemScreens.Layout forgeLayout(World.Role r, Items.State s) {
		Items.Item it = forgeItem(r, s);
		ItemScreens.Layout l = new ItemScreens.Layout("强化").focusNext().board(340, 100, 1, 1, 93, links(-1, 3, -1, -1));
		slotItem(l.payload(), it);
		l.button(300, 200, 200, 50, "强化", 74, links(2, -1, -1, -1));
		l.text(250, 280, "", 157).payload().writeString(it == null ? "选中格子, 确定: 放上装备" : it.kind.name + "  当前 +" + level(it.id));
		return l.bar("确定", "返回");
	}

	private void forgeData(World.Role r, Items.State s, Consumer<Packet> out) {
		Packet data = packet(FORGE_DATA);
		data.writeByte(1);
		forgeLayout(r, s).writeData(data);
		out.accept(data);
	}

	// ---- gems (screens 52, 55 and 56; compose 53 and 57; take out 224 and 226) ----

	private boolean gem(World.Role r, Items.State s, int cmd, Packet p, Consumer<Packet> out) {
		switch (cmd) {
			case GEM_ITEM:
			case GEM_SLOT:
			case COMPOSE_PICK:
			case TAKE_OUT_ITEM: {
				if (cmd == GEM_SLOT && gemCarrier(r, s) == null) {
					Items.message(out, "请先放上装备");
					return true;
				}
				// The items (装备) or, from the 材料 tab (data type 146), the gems.
				boolean gem = cmd == GEM_SLOT || cmd == COMPOSE_PICK;
				Packet screen = packet(SCREEN);
				ItemScreens.Layout l = new ItemScreens.Layout(gem ? "选择宝石" : "选择装备").focusNext()
						.grid(40, 80, 2, 8, Items.BAGS, gem ? 146 : 10, links(-1, -1, -1, -1));
				bagCells(l.payload(), s);
				l.bar("操作", "返回").write(screen, cmd == GEM_ITEM ? GEM_ITEM_SCREEN : cmd == GEM_SLOT ? GEM_PICK_SCREEN
						: cmd == COMPOSE_PICK ? COMPOSE_PICK_SCREEN : TAKE_OUT_PICK_SCREEN);
				out.accept(screen);
				out.accept(packet(ACK));
				return true;
			}
			case GEM_ITEM_PUT:
			case TAKE_OUT_PUT: {
				p.readInt();
				int bag = p.readInt(), slot = p.readShort();
				Items.Item it = bag >= 0 && bag < 4 ? s.bags[bag][slot] : null;
				if (it == null || it.kind.board == 0) {
					Items.message(out, "只能镶嵌在装备上");
					return true;
				}
				gemItem.put(r.id, new int[] { bag, slot });
				close(out, cmd == GEM_ITEM_PUT ? GEM_ITEM_SCREEN : TAKE_OUT_PICK_SCREEN);
				gemData(r, s, cmd == GEM_ITEM_PUT, out);
				return true;
			}
			case GEM_INLAY: {
				int place = p.readInt(), bag = p.readByte(), slot = p.readShort();
				Items.Item it = gemCarrier(r, s), g = s.bags[bag][slot];
				if (it == null || g == null || g.kind != GEM && g.kind != GEM_2 || place < 0 || place > 2) {
					Items.message(out, "请选择宝石");
					return true;
				}
				Items.Kind set = g.kind, old = inlaid(it)[place];
				if (--g.count == 0)
					s.bags[bag][slot] = null;
				// A gem replaced goes back into the bag.
				if (old != null)
					s.add(2, old, 1);
				inlaid(it)[place] = set;
				close(out, GEM_PICK_SCREEN);
				gemData(r, s, true, out);
				Items.message(out, (old != null ? "更换成功! " : "镶嵌成功! ") + it.kind.name + " 镶上了" + set.name);
				return true;
			}
			case GEM_TAKE_OUT: {
				p.readInt();
				int place = p.readInt();
				Items.Item it = gemCarrier(r, s);
				Items.Kind g = it == null || place < 0 || place > 2 ? null : inlaid(it)[place];
				if (g == null || s.add(2, g, 1) == null) {
					Items.message(out, g == null ? "没有宝石" : "背包已满");
					return true;
				}
				inlaid(it)[place] = null;
				gemData(r, s, false, out);
				Items.message(out, "摘除成功! " + g.name + " 回到背包");
				return true;
			}
			case GEM_VIEW: {
				int id = p.readInt();
				Items.Kind g = id == GEM_2.id ? GEM_2 : GEM;
				Items.message(out, g.name + "\n" + g.text);
				return true;
			}
			case GEM_ITEM_VIEW: {
				Items.Item it = gemCarrier(r, s);
				Items.message(out, it == null ? "没有物品" : it.kind.name + "\n" + it.kind.text);
				return true;
			}
			case COMPOSE_PUT: {
				int bag = p.readByte(), slot = p.readShort();
				Items.Item g = s.bags[bag][slot];
				if (g == null || g.kind != GEM) {
					Items.message(out, "只能合成" + GEM.name);
					return true;
				}
				composed.put(r.id, new int[] { bag, slot });
				close(out, COMPOSE_PICK_SCREEN);
				composeData(r, s, out);
				return true;
			}
			case GEM_COMPOSE: {
				// The choice reads "合成 n 颗": each takes three.
				String choice = p.readString().replaceAll("[^0-9]", "");
				int n = choice.isEmpty() ? 1 : Integer.parseInt(choice);
				Items.Item g = composeGems(r, s);
				if (g == null || g.count < 3 * n) {
					Items.message(out, "宝石不足, 需要 " + 3 * n + " 颗" + GEM.name);
					return true;
				}
				if (s.add(2, GEM_2, n) == null) {
					Items.message(out, "背包已满");
					return true;
				}
				g.count -= 3 * n;
				if (g.count == 0)
					s.bags[composed.get(r.id)[0]][composed.get(r.id)[1]] = null;
				Items.bagsNew(s, out);
				composeData(r, s, out);
				Items.message(out, "合成成功! 获得 " + GEM_2.name + " x" + n);
				return true;
			}
			default:
				return enchant(r, s, cmd, p, out);
		}
	}

	private Items.Item gemCarrier(World.Role r, Items.State s) {
		int[] at = gemItem.get(r.id);
		return at == null ? null : s.bags[at[0]][at[1]];
	}

	private Items.Kind[] inlaid(Items.Item it) {
		Items.Kind[] k = gems.get(it.id);
		if (k == null)
			gems.put(it.id, k = new Items.Kind[3]);
		return k;
	}

	/** Screen 52 (inlay) or 224 (take out): the item (board 93), its three gem places (board 143), the gem at the cursor (145), what is set (157). */
	private ItemScreens.Layout gemLayout(World.Role r, Items.State s, boolean inlay) {
		// The first visit gives three gems (a key of -id marks it).
		if (gemItem.putIfAbsent(-r.id, new int[0]) == null)
			s.add(2, GEM, 3);
		Items.Item it = gemCarrier(r, s);
		ItemScreens.Layout l = new ItemScreens.Layout(inlay ? "宝石镶嵌" : "宝石摘除").focusNext().board(340, 80, 1, 1, 93, links(-1, 3, -1, -1));
		slotItem(l.payload(), it);
		l.board(280, 180, 1, 3, 143, links(2, -1, -1, -1));
		Items.Kind[] set = it == null ? new Items.Kind[3] : inlaid(it);
		l.payload().writeShort(3);
		int n = 0;
		for (Items.Kind g : set) {
			l.payload().writeInt(g == null ? -1 : g.id);
			if (g != null) {
				n++;
				l.payload().writeInt(g.icon);
				l.payload().writeString(g.name);
				l.payload().writeInt(g.color);
				l.payload().writeByte(0);
			}
		}
		l.text(280, 240, "", 145).payload().writeString("");
		l.text(250, 270, "", 157).payload().writeString(it == null ? "选中上格, 确定: 放上装备" : it.kind.name + "  宝石 " + n + "/3");
		return l.bar("确定", "返回");
	}

	private void gemData(World.Role r, Items.State s, boolean inlay, Consumer<Packet> out) {
		Packet data = packet(inlay ? GEM_DATA : TAKE_OUT_DATA);
		gemLayout(r, s, inlay).writeData(data);
		out.accept(data);
	}

	private Items.Item composeGems(World.Role r, Items.State s) {
		int[] at = composed.get(r.id);
		Items.Item g = at == null ? null : s.bags[at[0]][at[1]];
		return g != null && g.kind == GEM ? g : null;
	}

	/** Screen 53: the gems (board 147), how many to make (150), 合成 (action 149) and the text (157). */
	private ItemScreens.Layout composeLayout(World.Role r, Items.State s) {
		if (gemItem.putIfAbsent(-r.id, new int[0]) == null)
			s.add(2, GEM, 3);
		Items.Item g = composeGems(r, s);
		String[] counts = { "合成 1 颗", "合成 2 颗", "合成 3 颗" };
		ItemScreens.Layout l = new ItemScreens.Layout("宝石合成").focusNext().board(340, 80, 1, 1, 147, links(-1, 3, -1, -1));
		slotItem(l.payload(), g);
		l.choice(300, 170, 200, counts, 150, links(2, 4, -1, -1)).payload().writeByte(counts.length);
		for (String c : counts)
			l.payload().writeString(c);
		l.payload().writeByte(0);
		l.button(300, 220, 200, 50, "合成", 149, links(3, -1, -1, -1));
		l.text(200, 300, "", 157).payload().writeString("三颗" + GEM.name + "合成一颗" + GEM_2.name + "    放上: " + (g == null ? "无" : GEM.name + " x" + g.count));
		return l.bar("确定", "返回");
	}

	private void composeData(World.Role r, Items.State s, Consumer<Packet> out) {
		Packet data = packet(COMPOSE_DATA);
		composeLayout(r, s).writeData(data);
		out.accept(data);
	}

	// ---- 注入武魂 and 附魔 (screen 210) ----

	private boolean enchant(World.Role r, Items.State s, int cmd, Packet p, Consumer<Packet> out) {
		switch (cmd) {
			case SOUL:
			case ENCHANT: {
				p.readInt();
				p.readByte();
				p.readShort();
				Items.Item it = find(s, p.readInt());
				if (it == null || it.kind.board == 0) {
					Items.message(out, "只能选择装备");
					return true;
				}
				if (cmd == ENCHANT) {
					enchanting.put(r.id, it.id);
					Packet screen = packet(SCREEN);
					ItemScreens.Layout l = new ItemScreens.Layout("附魔: " + it.kind.name).focusNext().board(250, 120, 1, 3, 16, links(-1, -1, -1, -1));
					Items.Item[] choices = new Items.Item[ENCHANTS.length];
					for (int n = 0; n < choices.length; n++)
						choices[n] = new Items.Item(ENCHANTS[n], ENCHANTS[n].id, 1);
					ItemScreens.items(l.payload(), choices, true);
					l.text(200, 220, "选择一种附魔, 每次 " + ENCHANT_PRICE + " 银两" + (enchants.containsKey(it.id) ? "    现有: " + enchants.get(it.id).name : ""), 5);
					l.bar("操作", "返回").write(screen, ENCHANT_SCREEN);
					out.accept(screen);
					out.accept(packet(ACK));
					return true;
				}
				if (money(r) < SOUL_PRICE) {
					Items.message(out, "银两不足, 需要 " + SOUL_PRICE + " 银两");
					return true;
				}
				addMoney(r, -SOUL_PRICE);
				souls.put(it.id, souls.getOrDefault(it.id, 0) + 1);
				Items.message(out, "注入武魂成功! " + it.kind.name + " 武魂 " + souls.get(it.id) + " 级");
				return true;
			}
			case ENCHANT_DO:
			case ENCHANT_VIEW: {
				int id = p.readInt();
				Items.Kind e = null;
				for (Items.Kind k : ENCHANTS)
					e = k.id == id ? k : e;
				Items.Item it = enchanting.containsKey(r.id) ? find(s, enchanting.get(r.id)) : null;
				if (e == null || cmd == ENCHANT_VIEW || it == null || money(r) < ENCHANT_PRICE) {
					Items.message(out, e == null ? "没有附魔" : cmd == ENCHANT_VIEW ? e.name + "\n" + e.text
							: it == null ? "没有物品" : "银两不足, 需要 " + ENCHANT_PRICE + " 银两");
					return true;
				}
				addMoney(r, -ENCHANT_PRICE);
				enchants.put(it.id, e);
				close(out, ENCHANT_SCREEN);
				Items.message(out, "附魔成功! " + it.kind.name + " 获得" + e.name);
				return true;
			}
			default:
				return false;
		}
	}

	/** An item of a role's bags or equipment by its id. */
	private static Items.Item find(Items.State s, int id) {
		for (Items.Item[][] all : new Items.Item[][][] { s.bags, s.worn })
			for (Items.Item[] cells : all)
				for (Items.Item it : cells)
					if (it != null && it.id == id)
						return it;
		return null;
	}

	/** An item board of one cell (data types 93, 147): the item, or none (id -1 clears the cell). */
	private static void slotItem(Packet p, Items.Item it) {
		p.writeShort(1);
		p.writeShort(0);
		p.writeInt(it == null ? -1 : it.id);
		p.writeInt(it == null ? 0 : it.kind.color);
		p.writeInt(it == null ? 0 : it.kind.icon);
		p.writeByte(0);
	}

	// ---- the shop and the warehouse ----

	private static Items.Item goods(int pos) {
		return pos < 0 || pos >= GOODS.length ? null : new Items.Item(Items.kind(GOODS[pos][0]), 0, 1);
	}

	private static int price(Items.Kind k) {
		for (int[] g : GOODS)
			if (g[0] == k.id)
				return g[1];
		return 20;
	}

	/** A cell of goods (readShopTab; readShopItems reads more after it): the kind, most in one purchase, its text. */
	static void goodsCell(Packet d, int slot, Items.Kind k, int most, String text) {
		d.writeShort(slot);
		d.writeInt(k.id);
		d.writeString(k.colored());
		d.writeInt(k.color);
		d.writeByte(most);
		d.writeShort(k.icon);
		d.writeString(text);
		d.writeByte(0);
	}

	/** Screen 9: 商人's goods (board 17), the bag, the goods' text (165) and the money (157). */
	private void shop(Packet p, World.Role r, Items.State s) {
		ItemScreens.Layout l = new ItemScreens.Layout("商店").focusNext().board(40, 70, 1, 4, 17, links(-1, 3, -1, -1));
		Packet d = l.payload();
		d.writeShort(GOODS.length);
		d.writeBoolean(false);
		d.writeShort(GOODS.length);
		for (int n = 0; n < GOODS.length; n++) {
			Items.Kind k = Items.kind(GOODS[n][0]);
			goodsCell(d, n, k, GOODS[n][2], k.name + "  " + GOODS[n][1] + " 银两/个");
		}
		l.grid(40, 160, 2, 8, Items.BAGS, 10, links(2, -1, -1, -1));
		bagCells(l.payload(), s);
		l.text(300, 80, "", 165);
		l.payload().writeString(" ");
		l.text(300, 120, "", 157);
		l.payload().writeString("银两: " + money(r));
		l.bar("操作", "返回").write(p, SHOP_SCREEN);
	}

	/** Screen 5: the warehouse (board 16) and the bag. */
	private void store(Packet p, World.Role r, Items.State s) {
		ItemScreens.Layout l = new ItemScreens.Layout("仓库").focusNext().board(40, 60, 1, 10, 16, links(-1, 3, -1, -1));
		ItemScreens.items(l.payload(), store(r), true);
		l.grid(40, 200, 2, 8, Items.BAGS, 10, links(2, -1, -1, -1));
		bagCells(l.payload(), s);
		l.bar("操作", "返回").write(p, STORE_SCREEN);
	}

	/** Data type 10 of a grid: the four bags (the client takes their sizes from 0x01060001). */
	static void bagCells(Packet p, Items.State s) {
		for (int b = 0; b < Items.BAGS.length; b++) {
			p.writeByte(b);
			ItemScreens.items(p, s.bags[b], false);
		}
	}

	/** 0x010B0011: every cell of the bags of grid 10 on a screen, the empty ones cleared. */
	static void bags(Items.State s, int screen, Consumer<Packet> out) {
		Packet p = packet(BAG_DATA);
		p.writeInt(screen);
		for (int b = 0; b < Items.BAGS.length; b++) {
			p.writeByte(b);
			cells(p, s.bags[b]);
		}
		out.accept(p);
	}

	private void storeData(World.Role r, Consumer<Packet> out) {
		Packet p = packet(STORE_DATA);
		cells(p, store(r));
		out.accept(p);
	}

	// Every cell: an item, or a record of count 0 that clears it.
	private static void cells(Packet p, Items.Item[] cells) {
		p.writeShort(cells.length);
		for (int n = 0; n < cells.length; n++)
			ItemScreens.item(p, n, cells[n] != null ? cells[n] : new Items.Item(Items.kind(Items.POTION), -1, 0));
	}

	private void moneyText(World.Role r, int screen, Consumer<Packet> out) {
		Packet p = packet(TEXT_157);
		p.writeInt(screen);
		p.writeString("银两: " + money(r));
		out.accept(p);
	}

	static int bagOf(Items.Kind k) {
		return k.board == 0 ? k.id == 301 || k.id / 100 == 4 ? 2 : 1 : k.id == 5 ? 3 : 0;
	}

	static int free(Items.Item[] cells) {
		for (int n = 0; n < cells.length; n++)
			if (cells[n] == null)
				return n;
		return -1;
	}

	static int[] links(int up, int down, int left, int right) {
		return new int[] { up, down, left, right };
	}

	static void close(Consumer<Packet> out, int screen) {
		Packet p = packet(CLOSE);
		p.writeByte(1);
		p.writeInt(screen);
		out.accept(p);
	}
}
