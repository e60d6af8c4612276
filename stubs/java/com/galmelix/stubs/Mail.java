package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Mail, the mall, recharge and the activities, for the stand-in game server (for local runs and
 * tests: not the real game server). Each role's mailbox, 元宝 (the mall's currency) and favourites
 * of the mall (我的收藏, screen 207) are kept here in memory; its bags are Items', its money Trade's,
 * its friends Social's. A mail sent takes its attachments and money from the sender and puts them
 * into the recipient's mailbox; a new role finds a letter of the system's in its mailbox. Recharge
 * is billing: a card is always refused unless a test sets cardsAccepted.
 */
public final class Mail {
	// Client -> server commands.
	static final int READ = 0x00090002, DELETE = 0x00090003, CLEAR = 0x00090004, INBOX = 0x00090005, SEND = 0x00090006,
			TAKE_ITEM = 0x0009000D, TAKE_MONEY = 0x0009000E, COMPOSE = 0x00090013, VIEW_ITEM = 0x00090014,
			TAKE_ALL = 0x00090015, LEAVE_READ = 0x00090017, FRIENDS = 0x00090018, MALL = 0x001D0001, BUY = 0x001D0002,
			GIFT = 0x001D0003, FAVOURITE = 0x001D0005, FAVOURITES = 0x001D0006, RECHARGE = 0x001D0007,
			CHANNEL = 0x001D0008, HISTORY = 0x001D000B, CARD = 0x001D000E, MALL_LEAVE = 0x001D0010,
			GIFT_TO = 0x001D0011, GIFT_COUNT = 0x001D0012, MALL_VIEW = 0x001D0014, TRY_ON = 0x001D0015,
			AWARD = 0x001D0017, MORE = 0x001B0001, ACTIVITIES = 0x001B0002, DETAIL = 0x001B0003, GUIDE = 0x001B0004,
			SIGN_UP = 0x001B0006, SIGN_UP_FORM = 0x001B0009, ACTIVITY_PAGE = 0x001B000A, SCREEN_69 = 0x001A0001;
	// Server -> client packets.
	static final int NEW_MAIL = 0x01090001, MAIL_DATA = 0x01090016, SCREEN = 0x010B0002,
			ACK = 0x010B0006, TEXT_FORM = 0x010B002A, TAKEN = 0x010B002E, ACTIVITY_DATA = 0x010B0031,
			CARD_FORM = 0x010B003B, CLOSE = 0x010B003C, GIFT_FORM = 0x010B003D, MALL_MONEY = 0x010B003E;
	static final int COMPOSE_SCREEN = 26, PICK_SCREEN = 27, BOX_SCREEN = 28, READ_SCREEN = 31, PAD_SCREEN = 63,
			FRIEND_SCREEN = 78, MALL_SCREEN = 85, GIFT_SCREEN = 101, CHANNEL_SCREEN = 212, ACTIVITY_SCREEN = 60,
			ACTIVITY_DETAIL = 61, FAVOURITES_SCREEN = 207;
	static final int START_YUANBAO = 200;
	/** What the mall sells: kind, price in 元宝, most in one purchase, can be tried on. */
	static final int[][] GOODS = { { 1, 50, 1, 1 }, { Items.POTION, 2, 10, 0 }, { Items.MANA, 2, 10, 0 }, { 5, 120, 1, 0 } };
	static final String[] CHANNELS = { "移动充值卡", "联通充值卡", "电信充值卡" };
	static final String[][] EVENTS = { { "每日签到", "每天 0:00-24:00", "找村长签到, 领取红药一瓶。" },
			{ "野狼围猎", "每天 20:00-21:00", "到新手村西侧猎杀野狼, 经验翻倍。" }, { "帮派争霸", "每周六 21:00", "帮派之间的比武, 需要报名。" } };
	/** Billing: whether a recharge card is accepted. Only a test's own call sets it. */
	public static volatile boolean cardsAccepted;

	static final class Letter {
		int id, money;
		String from, title, text;
		boolean read;
		final List<Items.Item> items = new ArrayList<Items.Item>();
	}

	private final World world;
	private final Items items;
	private final Social social;
	private final Trade trade;
	private final Life.Out to;
	private final Map<World.Role, List<Letter>> boxes = new HashMap<World.Role, List<Letter>>();
	private final Map<World.Role, Integer> yuanbao = new HashMap<World.Role, Integer>();
	private final Map<World.Role, World.Role> giftTo = new HashMap<World.Role, World.Role>();
	/** The goods (their place in GOODS) a role has added to its favourites, in that order. */
	private final Map<World.Role, List<Integer>> favourites = new HashMap<World.Role, List<Integer>>();
	private int nextLetter = 1;

	Mail(World world, Items items, Social social, Trade trade, Life.Out to) {
		this.world = world;
		this.items = items;
		this.social = social;
		this.trade = trade;
		this.to = to;
	}

	static Packet packet(int id) {
		return GameServer.packet(id);
	}

	/** A role's mailbox, made on first use with the system's welcome letter (3 红药, 100 银两). */
	private List<Letter> box(World.Role r) {
		List<Letter> b = boxes.get(r);
		if (b == null) {
			boxes.put(r, b = new ArrayList<Letter>());
			Letter l = letter("系统", "欢迎来到新手村", "少侠初入江湖, 送上红药与盘缠, 请查收附件。");
			l.items.add(new Items.Item(Items.kind(Items.POTION), 0, 3));
			l.money = 100;
			b.add(l);
		}
		return b;
	}

	private Letter letter(String from, String title, String text) {
		Letter l = new Letter();
		l.id = nextLetter++ % 120 + 1;
		l.from = from;
		l.title = title;
		l.text = text;
		return l;
	}

	/** On entering: the client's hidden bag (the mail compose copies it) and the new-mail flag. */
	void entered(World.Role r, Consumer<Packet> out) {
		synchronized (world) {
			Items.bagsNew(items.state(r), out);
			out.accept(flag(r));
		}
	}

	private Packet flag(World.Role r) {
		boolean unread = false;
		for (Letter l : box(r))
			unread |= !l.read;
		Packet p = packet(NEW_MAIL);
		p.writeByte(unread ? 1 : 0);
		return p;
	}

	/** Serves one command; false when it is not one of these. */
	boolean handle(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		synchronized (world) {
			switch (cmd) {
				case COMPOSE:
					out.accept(SocialScreens.write(compose(), SCREEN, COMPOSE_SCREEN));
					out.accept(SocialScreens.write(new SocialScreens.Form("邮寄金钱 (金 / 银, 不寄请直接确定)").field(200, 150, "金:", 4, 155)
							.field(200, 220, "银:", 3, 156).bar("确定", "返回"), SCREEN, PAD_SCREEN));
					out.accept(packet(ACK));
					return true;
				case FRIENDS: {
					List<Object[]> rows = new ArrayList<Object[]>();
					for (World.Role f : social.friends(r))
						rows.add(new Object[] { 0, f.id, f.name, f.level + "级" });
					SocialScreens.Form f = new SocialScreens.Form("选择好友").list(100, 70, 600, 340, 7, 300, 200);
					Services.rows(f.payload(), rows.toArray(new Object[0][]));
					f.payload().writeShort(0);
					f.payload().writeShort(1);
					out.accept(SocialScreens.write(f.bar("确定", "返回"), SCREEN, FRIEND_SCREEN));
					out.accept(packet(ACK));
					return true;
				}
				case SEND:
					send(r, p, out);
					return true;
				case VIEW_ITEM: {
					int bag = p.readByte(), slot = p.readShort();
					Items.Item it = bag >= 0 && bag < Items.BAGS.length && slot >= 0 && slot < Items.BAG_SIZE
							? items.state(r).bags[bag][slot] : null;
					Items.message(out, it == null ? "没有物品" : it.kind.name + " x" + it.count + "\n" + it.kind.text);
					return true;
				}
				case INBOX:
					out.accept(SocialScreens.write(inbox(r), SCREEN, BOX_SCREEN));
					out.accept(packet(ACK));
					return true;
				case READ: {
					Letter l = find(r, p.readInt());
					if (l == null) {
						Items.message(out, "邮件不存在");
						return true;
					}
					l.read = true;
					out.accept(SocialScreens.write(reading(l), SCREEN, READ_SCREEN));
					out.accept(flag(r));
					out.accept(packet(ACK));
					return true;
				}
				case TAKE_ITEM:
				case TAKE_MONEY:
				case TAKE_ALL: {
					Letter l = find(r, p.readInt());
					int only = cmd == TAKE_ITEM ? p.readByte() : -1;
					if (l == null) {
						Items.message(out, "邮件不存在");
						return true;
					}
					if (cmd != TAKE_MONEY)
						for (int n = l.items.size() - 1; n >= 0; n--)
							if ((only < 0 || only == n) && items.give(r, l.items.get(n).kind.id, l.items.get(n).count) != null)
								l.items.remove(n);
					if (cmd != TAKE_ITEM) {
						trade.addMoney(r, l.money);
						l.money = 0;
					}
					entered(r, out);
					Packet taken = packet(TAKEN);
					attachments(taken, l);
					taken.writeString(money(l.money));
					out.accept(taken);
					return true;
				}
				case DELETE:
				case CLEAR: {
					Letter l = cmd == DELETE ? find(r, p.readInt()) : null;
					if (cmd == CLEAR)
						box(r).clear();
					else if (l != null)
						box(r).remove(l);
					Packet data = packet(MAIL_DATA);
					inbox(r).writeData(data);
					out.accept(data);
					out.accept(flag(r));
					return true;
				}
				case LEAVE_READ: {
					// Back on the mailbox: its rows with the letter now read.
					Packet data = packet(MAIL_DATA);
					inbox(r).writeData(data);
					out.accept(data);
					return true;
				}
				case MALL_LEAVE:
					out.accept(packet(ACK));
					return true;
				default:
					return shop(r, cmd, p, out);
			}
		}
	}

	private Letter find(World.Role r, int id) {
		for (Letter l : box(r))
			if (l.id == id)
				return l;
		return null;
	}

	/** Screen 26: recipient 87 (and its friend button), title 88, text 89, attachments 90, money 91, postage 5. */
	private static SocialScreens.Form compose() {
		SocialScreens.Form f = new SocialScreens.Form("写邮件").field(100, 60, "收信人:", 12, 87);
		f.payload().writeString(" ");
		f.button(520, 60, 120, 30, 87).label("选择好友", 520, 60, 120, 30, 0).field(100, 100, "标题:", 16, 88);
		f.payload().writeString(" ");
		f.panel(100, 140, 600, 120, 89, "");
		f.board(100, 275, 1, 6, 90).payload().writeShort(0);
		f.field(100, 345, "金钱:", 20, 91).payload().writeString(" ");
		f.text(560, 339, "邮资 10");
		return f.bar("操作", "返回");
	}

	/** Screen 28: one row per letter (id, from, title, read or not). */
	private SocialScreens.Form inbox(World.Role r) {
		SocialScreens.Form f = new SocialScreens.Form("收件箱").list(100, 70, 600, 340, 7, 160, 300, 100);
		List<Letter> b = box(r);
		Packet p = f.payload();
		p.writeByte(b.size());
		for (Letter l : b) {
			p.writeByte(l.id);
			p.writeInt(0);
			p.writeInt(l.id);
			p.writeString("");
			p.writeBoolean(true);
			p.writeString(l.from);
			p.writeString(l.title);
			p.writeString(l.read ? "已读" : "</#FFFF00>未读");
		}
		return f.bar("操作", "返回");
	}

	/** Screen 31: the letter, its attachments (board 90) and its money (91). */
	private static SocialScreens.Form reading(Letter l) {
		SocialScreens.Form f = new SocialScreens.Form(l.title).panel(100, 60, 600, 200, 5, "发信人: " + l.from + "\n" + l.text);
		attachments(f.board(100, 275, 1, 6, 90).payload(), l);
		f.field(100, 345, "金钱:", 20, 91).payload().writeString(money(l.money));
		return f.bar("操作", "返回");
	}

	private static void attachments(Packet p, Letter l) {
		p.writeShort(l.items.size());
		for (Items.Item it : l.items) {
			p.writeInt(it.kind.icon);
			p.writeInt(it.id);
			p.writeByte(it.count);
			p.writeInt(it.kind.color);
			p.writeByte(0);
		}
	}

	private static String money(int m) {
		return m / 1000 + "金 " + m % 1000 + "银";
	}

	/** 589830: recipient, title, text, 6 x (bag, slot, item id), money (金, 银). */
	private void send(World.Role r, Packet p, Consumer<Packet> out) {
		String name = p.readString().trim(), title = p.readString().trim(), text = p.readString();
		int[][] picked = new int[6][];
		for (int n = 0; n < 6; n++) {
			int bag = p.readByte(), slot = p.readShort(), id = p.readInt();
			picked[n] = id == -1 ? null : new int[] { bag, slot, id };
		}
		int money = number(p.readString()) * 1000 + number(p.readString());
		World.Role target = world.byName(name);
		Items.State s = items.state(r);
		List<Items.Item> goods = new ArrayList<Items.Item>();
		for (int[] c : picked) {
			Items.Item it = c == null || c[0] < 0 || c[0] >= Items.BAGS.length || c[1] < 0 || c[1] >= Items.BAG_SIZE ? null
					: s.bags[c[0]][c[1]];
			if (c != null && (it == null || it.id != c[2] || goods.contains(it))) {
				Items.message(out, "附件物品已不在背包中");
				return;
			}
			if (it != null)
				goods.add(it);
		}
		String error = target == null ? "收信人不存在" : title.isEmpty() ? "请输入标题"
				: money < 0 || money > trade.money(r) ? "金钱不足" : null;
		if (error != null) {
			Items.message(out, error);
			return;
		}
		for (int[] c : picked)
			if (c != null)
				s.bags[c[0]][c[1]] = null;
		trade.addMoney(r, -money);
		Letter l = letter(r.name, title, text);
		l.items.addAll(goods);
		l.money = money;
		box(target).add(l);
		to.send(target, flag(target));
		Packet close = packet(CLOSE);
		close.writeByte(1);
		close.writeInt(COMPOSE_SCREEN);
		out.accept(close);
		entered(r, out);
		Items.message(out, "邮件已发送给 " + target.name);
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- the mall, recharge, activities ----

	private int yuanbao(World.Role r) {
		Integer y = yuanbao.get(r);
		return y == null ? START_YUANBAO : y;
	}

	private List<Integer> favourites(World.Role r) {
		return favourites.computeIfAbsent(r, k -> new ArrayList<Integer>());
	}

	private Packet yuanbaoText(World.Role r) {
		Packet p = packet(MALL_MONEY);
		p.writeString("元宝: " + yuanbao(r));
		return p;
	}

	private boolean shop(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		switch (cmd) {
			case MALL:
			case FAVOURITES: {
				// The favourites (screen 207) are the mall's cells of the goods kept, each with its place in GOODS.
				List<Integer> kept = favourites(r);
				int count = cmd == MALL ? GOODS.length : kept.size();
				SocialScreens.Form f = new SocialScreens.Form(cmd == MALL ? "元宝商城" : "我的收藏").board(100, 70, 2, 4, 174);
				Packet d = f.payload();
				d.writeShort(8);
				d.writeShort(count);
				for (int cell = 0; cell < count; cell++) {
					int n = cmd == MALL ? cell : kept.get(cell);
					Items.Kind k = Items.kind(GOODS[n][0]);
					Trade.goodsCell(d, cell, k, GOODS[n][2], k.colored() + "\n价格: " + GOODS[n][1] + " 元宝\n" + k.text);
					d.writeBoolean(GOODS[n][3] == 1);
					d.writeByte(0);
					d.writeShort(n);
				}
				// Board 175, the second view the screen's touch handling also reads, is empty.
				Packet empty = f.board(100, 200, 1, 4, 175).payload();
				empty.writeShort(4);
				empty.writeShort(0);
				f.panel(100, 250, 600, 120, 176, "");
				f.button(100, 380, 300, 36, 177);
				out.accept(SocialScreens.write(f.bar("操作", "返回"), SCREEN, cmd == MALL ? MALL_SCREEN : FAVOURITES_SCREEN));
				out.accept(yuanbaoText(r));
				out.accept(packet(ACK));
				return true;
			}
			case BUY: {
				p.readByte();
				int n = p.readShort(), amount = p.readInt();
				if (n < 0 || n >= GOODS.length || amount < 1 || amount > GOODS[n][2]) {
					Items.message(out, "没有该商品");
					return true;
				}
				int cost = GOODS[n][1] * amount;
				if (cost > yuanbao(r)) {
					Items.message(out, "元宝不足, 请先充值");
					return true;
				}
				if (items.give(r, GOODS[n][0], amount) == null) {
					Items.message(out, "背包已满");
					return true;
				}
				yuanbao.put(r, yuanbao(r) - cost);
				entered(r, out);
				out.accept(yuanbaoText(r));
				Items.message(out, "购买成功: " + Items.kind(GOODS[n][0]).name + " x" + amount + ", 花费 " + cost + " 元宝");
				return true;
			}
			case TRY_ON:
			case MALL_VIEW:
			case FAVOURITE: {
				p.readByte();
				int n = p.readShort();
				Items.Kind k = n >= 0 && n < GOODS.length ? Items.kind(GOODS[n][0]) : null;
				if (k != null && cmd == FAVOURITE && !favourites(r).contains(n))
					favourites(r).add(n);
				Items.message(out, k == null ? "没有该商品" : cmd == TRY_ON ? "试穿 " + k.name + ": " + k.text
						: cmd == FAVOURITE ? k.name + " 已加入收藏" : k.name + "\n价格: " + GOODS[n][1] + " 元宝\n" + k.text);
				return true;
			}
			case GIFT: {
				List<Object[]> rows = new ArrayList<Object[]>();
				for (World.Role f : social.friends(r))
					rows.add(new Object[] { 0, f.id, f.name, f.level + "级" });
				SocialScreens.Form f = new SocialScreens.Form("赠送给好友").list(100, 70, 600, 340, 7, 300, 200);
				Services.rows(f.payload(), rows.toArray(new Object[0][]));
				out.accept(SocialScreens.write(f.bar("确定", "返回"), SCREEN, GIFT_SCREEN));
				out.accept(packet(ACK));
				return true;
			}
			case GIFT_TO: {
				p.readByte();
				int n = p.readShort();
				World.Role friend = world.byId(p.readInt());
				if (friend == null || n < 0 || n >= GOODS.length) {
					Items.message(out, "没有该好友或商品");
					return true;
				}
				giftTo.put(r, friend);
				Packet form = packet(GIFT_FORM);
				form.writeString(friend.name);
				form.writeInt(n);
				form.writeString(Items.kind(GOODS[n][0]).name);
				out.accept(form);
				out.accept(packet(ACK));
				return true;
			}
			case GIFT_COUNT: {
				p.readByte();
				p.readShort();
				int count = p.readInt();
				p.readInt();
				int n = p.readInt();
				World.Role friend = giftTo.remove(r);
				int cost = n >= 0 && n < GOODS.length ? GOODS[n][1] * count : 0;
				if (friend == null || cost <= 0 || count > GOODS[n][2]) {
					Items.message(out, "赠送数量无效");
					return true;
				}
				if (cost > yuanbao(r)) {
					Items.message(out, "元宝不足, 请先充值");
					return true;
				}
				yuanbao.put(r, yuanbao(r) - cost);
				Letter l = letter(r.name, "好友赠礼", r.name + " 从元宝商城赠送给你的礼物, 请查收附件。");
				l.items.add(new Items.Item(Items.kind(GOODS[n][0]), 0, count));
				box(friend).add(l);
				to.send(friend, flag(friend));
				out.accept(yuanbaoText(r));
				Items.message(out, "已赠送给 " + friend.name);
				return true;
			}
			case RECHARGE: {
				p.readString();
				List<Object[]> rows = new ArrayList<Object[]>();
				for (int n = 0; n < CHANNELS.length; n++)
					rows.add(new Object[] { CHANNEL, n, CHANNELS[n], "10/30/50/100 元" });
				SocialScreens.Form f = new SocialScreens.Form("选择充值方式").list(100, 70, 600, 340, 7, 300, 250);
				Services.rows(f.payload(), rows.toArray(new Object[0][]));
				out.accept(SocialScreens.write(f.bar("确定", "返回"), SCREEN, CHANNEL_SCREEN));
				out.accept(packet(ACK));
				return true;
			}
			case CHANNEL: {
				int n = p.readInt();
				p.readString();
				Packet form = packet(CARD_FORM);
				form.writeInt(n);
				form.writeString(n >= 0 && n < CHANNELS.length ? CHANNELS[n] + ": 请输入卡号和密码" : "请输入卡号和密码");
				out.accept(form);
				return true;
			}
			case CARD: {
				p.readInt();
				String card = p.readString();
				p.readString();
				if (cardsAccepted && !card.trim().isEmpty()) {
					yuanbao.put(r, yuanbao(r) + 100);
					Items.message(out, "充值成功, 获得 100 元宝");
				} else
					Items.message(out, "充值失败: 充值卡无效或未支付");
				return true;
			}
			case HISTORY:
				Items.message(out, "充值明细: 暂无充值记录");
				return true;
			case AWARD:
				p.readByte();
				Items.message(out, "您尚未充值, 不能领取该奖励");
				return true;
			case ACTIVITIES:
			case MORE:
			case ACTIVITY_PAGE: {
				SocialScreens.Form f = new SocialScreens.Form("活动公告").list(100, 70, 600, 340, 7, 220, 300);
				List<Object[]> rows = new ArrayList<Object[]>();
				for (int n = 0; n < EVENTS.length; n++)
					rows.add(new Object[] { 0, n, EVENTS[n][0], EVENTS[n][1] });
				Services.rows(f.payload(), rows.toArray(new Object[0][]));
				f.payload().writeShort(1);
				f.payload().writeShort(1);
				f.bar("操作", "返回");
				out.accept(cmd == ACTIVITY_PAGE ? SocialScreens.write(f, ACTIVITY_DATA, 0) : SocialScreens.write(f, SCREEN, ACTIVITY_SCREEN));
				out.accept(packet(ACK));
				return true;
			}
			case DETAIL: {
				int n = p.readInt();
				if (n < 0 || n >= EVENTS.length) {
					Items.message(out, "没有该活动");
					return true;
				}
				SocialScreens.Form f = new SocialScreens.Form(EVENTS[n][0]).panel(100, 70, 600, 300, 5,
						"时间: " + EVENTS[n][1] + "\n" + EVENTS[n][2] + "\n\n按确定键报名。");
				out.accept(SocialScreens.write(f.bar("报名", "返回"), SCREEN, ACTIVITY_DETAIL));
				out.accept(packet(ACK));
				return true;
			}
			case GUIDE:
				p.readInt();
				Items.message(out, "请跟随村长的指引前往活动地点");
				return true;
			case SIGN_UP_FORM: {
				Packet form = packet(TEXT_FORM);
				form.writeString("活动报名");
				form.writeByte(2);
				form.writeString("报名人:");
				form.writeByte(1);
				form.writeString("留言:");
				form.writeByte(0);
				out.accept(form);
				return true;
			}
			case SIGN_UP: {
				String who = p.readString();
				Items.message(out, who.trim().isEmpty() ? "请填写报名人" : who + " 报名成功");
				return true;
			}
			case SCREEN_69:
				Items.message(out, "暂未开放");
				return true;
			default:
				return false;
		}
	}
}
