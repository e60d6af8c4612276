package com.galmelix.stubs;

import static com.galmelix.stubs.Trade.links;

import com.galmelix.markup.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The auction house of the stand-in game server (for local runs and tests: not the real game
 * server). Its lots are kept in memory and seen by every role: a role puts up an item of its bag
 * with a start price and, if it likes, a buyout price (a fee of 5% of the start price is paid at
 * once); the others bid, each bid 10% over the last and held until outbid, or buy out, and the
 * seller may take a lot back. Lots do not run out here. 商人's row 拍卖行 opens the categories
 * (screen 200); prices are typed as 金 and 银, one 金 being 1000 银两.
 */
final class Auction {
	// Client -> server commands; OPEN is this stand-in's row of 商人's dialog.
	static final int OPEN = 0x00160000, BROWSE = 0x00160001, DETAIL = 0x00160002, SELL = 0x00160003, GOODS = 0x00160009,
			BID = 0x0016000C, BUYOUT = 0x0016000D, REFRESH = 0x00160010, PAGE = 0x00160011, SEARCH = 0x00160012,
			MINE = 0x00160014, SELLING = 0x00160015, TAKE_BACK = 0x00160016;
	// Server -> client packets.
	static final int SCREEN = 0x010B0002, ACK = 0x010B0006, SELL_RESET = 0x010B0019, LIST_DATA = 0x010B001B,
			MINE_DATA = 0x010B0035, BUYOUT_DATA = 0x010B0036;
	static final int HOME = 200, LIST = 44, LOT = 45, SELL_SCREEN = 46, SEARCH_SCREEN = 51, BUYOUT_PAD = 71, START_PAD = 72,
			OWN = 202, OWN_LOTS = 203, BUYOUTS = 204;
	static final String[] CATEGORIES = { "武器", "防具", "饰品", "药品", "材料", "其他" }, HOURS = { "12小时", "24小时", "48小时" };
	/** Rows on a page of the lists: as many as list 194 shows. */
	static final int ROWS = 5;

	static final class Lot {
		final int id, hours, start, buyout;
		final World.Role seller;
		final Items.Item item;
		int price;
		World.Role bidder;

		Lot(int id, World.Role seller, Items.Item item, int hours, int start, int buyout) {
			this.id = id;
			this.seller = seller;
			this.item = item;
			this.hours = hours;
			this.start = this.price = start;
			this.buyout = buyout;
		}
	}

	/** The list a role looks at (44, 203 or 204), its page, and on 44 a category (-1 all) or a name. */
	private static final class View {
		int screen, category = -1, page = 1;
		String name;
	}

	private final World world;
	private final Items items;
	private final Trade trade;
	private final List<Lot> lots = new ArrayList<Lot>();
	private final Map<Integer, View> views = new HashMap<Integer, View>();
	/** The lot a role last looked at (screen 45). */
	private final Map<Integer, Lot> looked = new HashMap<Integer, Lot>();
	private int nextId = 1;

	Auction(World world, Items items, Trade trade) {
		this.world = world;
		this.items = items;
		this.trade = trade;
	}

	static Packet packet(int id) {
		return GameServer.packet(id);
	}

	/** Serves one command; false when it is not one of these. */
	boolean handle(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		synchronized (world) {
			Items.State s = items.state(r);
			switch (cmd) {
				case OPEN:
					Trade.close(out, 4);
					screen(new ItemScreens.Layout("拍卖行").focusNext().button(300, 80, 200, 50, "全部物品", 182, links(-1, 3, -1, -1))
							.button(300, 140, 200, 50, "分类浏览", 183, links(2, 4, -1, -1)).button(300, 200, 200, 50, "搜索物品", 184, links(3, 5, -1, -1))
							.button(300, 260, 200, 50, "一口价物品", 185, links(4, 6, -1, -1)).button(300, 320, 200, 50, "我的拍卖", 186, links(5, -1, -1, -1))
							.bar("确定", "返回"), HOME, out);
					return true;
				case BROWSE: {
					int k = p.readInt(), c = p.readInt();
					if (k == 2)
						screen(new ItemScreens.Layout("搜索物品").focusNext().field(200, 150, 100, "物品名称:", "", 12, 122, links(-1, 3, -1, -1))
								.button(300, 230, 200, 50, "搜索", 127, links(2, -1, -1, -1)).bar("确定", "返回"), SEARCH_SCREEN, out);
					else if (k == 4)
						screen(new ItemScreens.Layout("我的拍卖").focusNext().button(300, 120, 200, 50, "我的拍卖品", 195, links(-1, 3, -1, -1))
								.button(300, 200, 200, 50, "出售物品", 196, links(2, -1, -1, -1)).bar("确定", "返回"), OWN, out);
					else
						view(r, k == 3 ? BUYOUTS : LIST, k == 1 && c >= 0 && c < CATEGORIES.length ? c : -1, null, out);
					return true;
				}
				case SEARCH:
					view(r, LIST, -1, p.readString().trim(), out);
					return true;
				case MINE:
					view(r, OWN_LOTS, -1, null, out);
					return true;
				case REFRESH:
				case PAGE: {
					View v = views.get(r.id);
					if (v == null) {
						out.accept(packet(ACK));
						return true;
					}
					v.page = p.readShort();
					refresh(r, out);
					return true;
				}
				case DETAIL: {
					Lot lot = lot(p.readInt());
					if (lot == null) {
						gone(r, out);
						return true;
					}
					looked.put(r.id, lot);
					ItemScreens.Layout l = new ItemScreens.Layout("拍卖物品").focusNext().board(370, 70, 1, 1, 128, links(-1, -1, -1, -1));
					item(l.payload(), lot.item);
					String[] lines = { lot.item.kind.colored() + (lot.item.count > 1 ? " x" + lot.item.count : ""), "卖家: " + lot.seller.name,
							"时限: " + HOURS[lot.hours - 1], price(lot), "一口价: " + (lot.buyout > 0 ? lot.buyout + " 银两" : "无"), "按 0 键查看物品属性" };
					for (int n = 0; n < lines.length; n++)
						l.text(250, 150 + n * 40, lines[n], 5);
					screen(l.bar("", "返回"), LOT, out);
					return true;
				}
				case GOODS: {
					Lot lot = looked.get(r.id);
					Items.message(out, lot == null ? "没有物品" : lot.item.kind.name + "\n" + lot.item.kind.text);
					return true;
				}
				case SELLING: {
					Items.bagsNew(s, out);
					ItemScreens.Layout l = new ItemScreens.Layout("出售物品").board(60, 60, 1, 1, 128, links(-1, 4, -1, -1));
					item(l.payload(), null);
					l.text(140, 75, "", 129).payload().writeString("请在背包中选择物品");
					l.choice(60, 120, 200, HOURS, 130, links(2, 5, -1, -1)).field(60, 160, 80, "起拍价:", "未定", 10, 131, links(4, 6, -1, -1))
							.field(60, 200, 80, "一口价:", "未定", 10, 132, links(5, 8, -1, -1));
					l.text(420, 120, "", 134).payload().writeString("手续费: 起拍价的5%");
					l.focusNext().grid(40, 240, 2, 8, Items.BAGS, 10, links(6, -1, -1, -1));
					Trade.bagCells(l.payload(), s);
					screen(l.bar("拍卖", "返回"), SELL_SCREEN, out);
					// The prices are typed on the pads over it: the start price first, then the buyout.
					screen(pad("一口价 (不设请直接确定)"), BUYOUT_PAD, out);
					screen(pad("起拍价"), START_PAD, out);
					return true;
				}
				case SELL:
					sell(r, s, p, out);
					return true;
				case BID:
				case BUYOUT:
					buy(r, s, cmd == BUYOUT, lot(p.readInt()), out);
					return true;
				case TAKE_BACK: {
					Lot lot = lot(p.readInt());
					if (lot == null || lot.seller != r) {
						gone(r, out);
						return true;
					}
					if (!toBag(s, lot.item)) {
						Items.message(out, "背包已满");
						return true;
					}
					lots.remove(lot);
					if (lot.bidder != null)
						trade.addMoney(lot.bidder, lot.price);
					Items.bagsNew(s, out);
					refresh(r, out);
					Items.message(out, "已撤销: " + lot.item.kind.name + " 回到背包");
					return true;
				}
				default:
					return false;
			}
		}
	}

	private void sell(World.Role r, Items.State s, Packet p, Consumer<Packet> out) {
		int itemId = p.readInt();
		p.readShort();
		int hours = p.readInt(), start, buyout;
		try {
			start = Integer.parseInt(p.readString().trim()) * 1000 + Integer.parseInt(p.readString().trim());
			buyout = Integer.parseInt(p.readString().trim()) * 1000 + Integer.parseInt(p.readString().trim());
		} catch (NumberFormatException e) {
			start = buyout = -1;
		}
		int bag = -1, slot = -1;
		for (int b = 0; b < s.bags.length; b++)
			for (int n = 0; n < Items.BAG_SIZE; n++)
				if (s.bags[b][n] != null && s.bags[b][n].id == itemId) {
					bag = b;
					slot = n;
				}
		int fee = Math.max(1, start / 20);
		if (bag < 0 || start <= 0 || buyout < 0 || hours < 1 || hours > HOURS.length || fee > trade.money(r)) {
			Items.message(out, bag < 0 ? "没有物品" : start <= 0 || buyout < 0 ? "价格有误" : fee > trade.money(r) ? "银两不足, 手续费 " + fee + " 银两" : "时限有误");
			return;
		}
		Items.Item it = s.bags[bag][slot];
		s.bags[bag][slot] = null;
		trade.addMoney(r, -fee);
		lots.add(new Lot(nextId++, r, it, hours, start, buyout));
		Packet reset = packet(SELL_RESET);
		reset.writeInt(-1);
		reset.writeString("请在背包中选择物品");
		reset.writeString("未定");
		reset.writeString("未定");
		reset.writeString("手续费: 起拍价的5%");
		out.accept(reset);
		Trade.bags(s, SELL_SCREEN, out);
		Items.message(out, it.kind.name + " 已上架, 手续费 " + fee + " 银两");
	}

	/** A bid (10% over the last, or the start price) or a buyout; a bid that reaches the buyout price buys. */
	private void buy(World.Role r, Items.State s, boolean buyout, Lot lot, Consumer<Packet> out) {
		if (lot == null || lot.seller == r || buyout && lot.buyout == 0 || !buyout && lot.bidder == r) {
			if (lot == null)
				gone(r, out);
			else
				Items.message(out, lot.seller == r ? "不能购买自己的物品" : buyout ? "该物品没有一口价" : "你已是最高出价者");
			return;
		}
		int price = buyout ? lot.buyout : lot.bidder == null ? lot.start : lot.price + Math.max(1, lot.price / 10);
		boolean sold = buyout || lot.buyout > 0 && price >= lot.buyout;
		price = sold ? lot.buyout : price;
		// A bidder who buys out has his bid back.
		int held = lot.bidder == r ? lot.price : 0;
		if (price - held > trade.money(r)) {
			Items.message(out, "银两不足, 需要 " + price + " 银两");
			return;
		}
		if (sold && !toBag(s, lot.item)) {
			Items.message(out, "背包已满");
			return;
		}
		if (lot.bidder != null)
			trade.addMoney(lot.bidder, lot.price);
		trade.addMoney(r, -price);
		if (sold) {
			lots.remove(lot);
			trade.addMoney(lot.seller, price);
			Items.bagsNew(s, out);
		} else {
			lot.price = price;
			lot.bidder = r;
		}
		refresh(r, out);
		Items.message(out, sold ? "购买成功: " + lot.item.kind.name + " 已放入背包" : "出价成功: " + price + " 银两");
	}

	private boolean toBag(Items.State s, Items.Item it) {
		Items.Item[] bag = s.bags[Trade.bagOf(it.kind)];
		int free = Trade.free(bag);
		if (free >= 0)
			bag[free] = it;
		return free >= 0;
	}

	private Lot lot(int id) {
		for (Lot l : lots)
			if (l.id == id)
				return l;
		return null;
	}

	private void gone(World.Role r, Consumer<Packet> out) {
		if (views.containsKey(r.id))
			refresh(r, out);
		Items.message(out, "该物品已不在拍卖中");
	}

	private static String price(Lot lot) {
		return lot.bidder == null ? "起拍价: " + lot.start + " 银两" : "当前价: " + lot.price + " 银两 (" + lot.bidder.name + ")";
	}

	static int category(Items.Kind k) {
		if (k.board == 0)
			return k.id == Items.POTION || k.id == Items.MANA ? 3 : 4;
		return k.place == 5 ? 5 : k.board == 8 ? k.place < 2 ? 0 : 1 : k.place == 0 ? 1 : 2;
	}

	/** Opens a list screen for a role. */
	private void view(World.Role r, int screen, int category, String name, Consumer<Packet> out) {
		View v = new View();
		v.screen = screen;
		v.category = category;
		v.name = name;
		views.put(r.id, v);
		screen(list(r, v), screen, out);
	}

	/** The data of the list the role looks at, again (0x010B001B, 0x010B0035 or 0x010B0036). */
	private void refresh(World.Role r, Consumer<Packet> out) {
		View v = views.get(r.id);
		Packet p = packet(v.screen == LIST ? LIST_DATA : v.screen == OWN_LOTS ? MINE_DATA : BUYOUT_DATA);
		list(r, v).writeData(p);
		out.accept(p);
	}

	/** Screens 44, 203 and 204: the lots (list 194) of one page, the selected one's texts (139, 140) and the page (141). */
	private ItemScreens.Layout list(World.Role r, View v) {
		List<Lot> shown = new ArrayList<Lot>();
		for (Lot l : lots)
			if (v.screen == OWN_LOTS ? l.seller == r
					: v.screen == BUYOUTS ? l.buyout > 0
							: (v.name == null || l.item.kind.name.contains(v.name)) && (v.category < 0 || category(l.item.kind) == v.category))
				shown.add(l);
		int pages = Math.max(1, (shown.size() + ROWS - 1) / ROWS);
		v.page = Math.max(1, Math.min(v.page, pages));
		shown = shown.subList((v.page - 1) * ROWS, Math.min(shown.size(), v.page * ROWS));
		String title = v.screen == OWN_LOTS ? "我的拍卖品" : v.screen == BUYOUTS ? "一口价物品"
				: v.name != null ? "搜索: " + v.name : v.category >= 0 ? CATEGORIES[v.category] : "全部物品";
		ItemScreens.Layout l = new ItemScreens.Layout(title).list(40, 60, 720, 250, 194, links(-1, -1, -1, -1), true, 280, 200, 200);
		Object[][] rows = new Object[shown.size()][];
		for (int n = 0; n < rows.length; n++) {
			Lot lot = shown.get(n);
			rows[n] = new Object[] { 0, lot.id, lot.item.kind.colored() + (lot.item.count > 1 ? " x" + lot.item.count : ""),
					(lot.bidder == null ? "起拍 " : "当前 ") + lot.price, lot.buyout > 0 ? "一口价 " + lot.buyout : "无一口价" };
		}
		Packet d = l.payload();
		Services.rows(d, rows);
		d.writeByte(rows.length);
		for (Lot lot : shown) {
			d.writeString("卖家: " + lot.seller.name + "    时限: " + HOURS[lot.hours - 1]);
			d.writeString(price(lot));
		}
		d.writeString((rows.length == 0 ? "没有拍卖物品    " : "第 " + v.page + "/" + pages + " 页    ") + "银两: " + trade.money(r));
		d.writeShort(v.page);
		d.writeShort(pages);
		l.text(60, 320, "", 139).text(60, 350, "", 140).text(60, 380, "", 141);
		return l.bar("操作", "返回");
	}

	/** Screens 58, 71 and 72: money as 金 (155) and 银 (156). */
	static ItemScreens.Layout pad(String title) {
		return new ItemScreens.Layout(title).focusNext().field(250, 150, 60, "金:", "0", 6, 155, links(-1, 3, -1, -1))
				.field(250, 220, 60, "银:", "0", 3, 156, links(2, -1, -1, -1)).bar("确定", "返回");
	}

	/** Data type 128: one item, or none. */
	private static void item(Packet p, Items.Item it) {
		p.writeInt(it == null ? -1 : it.id);
		p.writeInt(it == null ? 0 : it.kind.icon);
		p.writeByte(it == null ? 0 : it.count);
		p.writeInt(it == null ? 0 : it.kind.color);
		p.writeByte(0);
	}

	static void screen(ItemScreens.Layout l, int id, Consumer<Packet> out) {
		Packet p = packet(SCREEN);
		l.write(p, id);
		out.accept(p);
		out.accept(packet(ACK));
	}
}
