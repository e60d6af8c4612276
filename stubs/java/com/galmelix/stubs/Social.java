/*
 * Social commands are served under a lock on the world: handle sends TALK to talk and every other
 * command to serve, and sends ACK only when one of them reports it handled the command. Each
 * role's tasks, friends, blacklist, team, spouse, sworn brothers and apprentices sit in a State
 * that state() creates the first time it is asked for. Guilds sit in an insertion-ordered map,
 * with ids taken from a counter that starts at 1. Replies to the requester go through its out
 * consumer, and packets for other roles go through Life.Out. The hand-in prompt after reaching a
 * task's NPC is sent 500 ms later from a daemon thread. Roles with no account join teams and
 * guilds, and answer chat, at once instead of being asked.
 */
package com.galmelix.stubs;

import com.galmelix.markup.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tasks, chat and the ties between roles, for the stand-in game server (for local runs and tests:
 * not the real game server): 百晓生's tasks (accepted, reached at their NPC, handed in for their
 * reward), chat lines relayed to the roles of their channel (each role's channel mask kept), item
 * links, friends and the blacklist, teams and the HUD roster, guilds (creation, applications,
 * members, ranks, notice, enemies), marriage, sworn brotherhood, apprentices and the rankings. The
 * roles of no account are played by this server: they answer what reaches them. The screens are
 * SocialScreens'.
 */
final class Social {
	// Client -> server commands; TASK_OFFER, TASK_HAND_IN, GUILD_FOUND, GUILD_LIST, GUILD_JOIN, TIES, MARRY,
	// SWORN and TAKE_APPRENTICE are this server's own, sent by the rows of its NPC dialogs or boxes.
	static final int TALK = 0x00070001, CHAT = 0x00080001, CHAT_MASK = 0x00080003, CHAT_ITEM = 0x00080008,
			GUILD_FOUND = 0x000E0001, GUILD_CREATE = 0x000E0002, GUILD_APPLY = 0x000E0003, GUILD_QUIT = 0x000E0004,
			GUILD_INVITE = 0x000E0005, GUILD_RANK = 0x000E0006, GUILD_EXPEL = 0x000E0007, GUILD_HAND_OVER = 0x000E0008,
			GUILD_LIST = 0x000E0009, GUILD_ENEMY = 0x000E000A, GUILD_APPROVE = 0x000E000B, GUILD_INFO = 0x000E000C,
			GUILD_MEMBERS = 0x000E000E, GUILD_NOTICE = 0x000E000F, GUILD_RULES = 0x000E0010,
			GUILD_APPLICANTS = 0x000E0012, GUILD_JOIN = 0x000E0013, GUILD_PAGE = 0x000E00A2, MEMBER_PAGE = 0x000E00A3,
			APPLICANT_PAGE = 0x000E00A4, GUILD_SKILLS = 0x000E00A5, GUILD_ENEMIES = 0x000E00A7, ENEMY_PAGE = 0x000E00A8,
			CHOOSE_PAGE = 0x000E00AC, GUILD_WAR = 0x000E00C0, TASK_ACCEPT = 0x000F0001, TASK_SUBMIT = 0x000F0002,
			TASK_ABANDON = 0x000F0003, TASK_OFFER = 0x000F0004, TASK_HAND_IN = 0x000F0005, TASK_DETAIL = 0x000F0006,
			TASK_LIST = 0x000F0007, TASK_GO = 0x000F0009, TASK_ACCEPT_GO = 0x000F000A, TASK_LOOK = 0x000F000C,
			TEAM_INVITE = 0x00130001, TEAM_ACCEPT = 0x00130002, TEAM_REFUSE = 0x00130003, TEAM_LEAVE = 0x00130004,
			TEAM_DISBAND = 0x00130006, TEAM_KICK = 0x00130007, TEAM_LEAD = 0x00130008, TEAM_OPEN = 0x0013000A,
			FRIENDS = 0x00140001, FRIEND_ADD = 0x00140002, FRIEND_DELETE = 0x00140003, BLACKLIST = 0x00140005,
			BLACK_ADD = 0x00140006, BLACK_REMOVE = 0x00140007, FRIEND_TO_BLACK = 0x00140008, FRIEND_PAGE = 0x0014000A,
			BLACK_PAGE = 0x0014000B, FRIEND_NAME = 0x0014000C, RANKS = 0x00170001, MARRY = 0x00200001,
			SWORN = 0x00200002, TIES = 0x00200003, MARRIAGE = 0x00200008, SWORN_INFO = 0x00200016,
			TAKE_APPRENTICE = 0x00210001, MASTER = 0x00210007, EXPEL_APPRENTICE = 0x00210008;
	// Server -> client packets.
	static final int GUILD_OWN = 0x0104000C, GO_TO = 0x01040010, LINE = 0x01080001, SCREEN = 0x010B0002,
			ACK = 0x010B0006, TEAM_DATA = 0x010B0015, FRIEND_DATA = 0x010B001C,
			BLACK_DATA = 0x010B001D, APPLICANT_DATA = 0x010B001F, MEMBER_DATA = 0x010B0020, NPC_DIALOG = 0x010B0025,
			OFFER = 0x010B0027, HAND_IN = 0x010B0028, TASK_DATA = 0x010B002B, TASK_DONE = 0x010B002D,
			LINK_BAG = 0x010B0030, GUILD_DATA = 0x010B0032, ENEMY_DATA = 0x010B0037, CHOOSE_DATA = 0x010B003A,
			CLOSE = 0x010B003C, LEADER = 0x010F0001, ROSTER = 0x01130005, NO_ROSTER = 0x01130009;
	// Screens this server opens by their packets: the NPC dialog, task.ui, the complete prompt.
	private static final int DIALOG = 4, TASK_OFFER_SCREEN = 13, TASK_SUBMIT_SCREEN = 14, COMPLETE = 82;
	private static final String[] RANK_TITLES = { "富甲天下", "江湖资历", "嗜血杀神", "盖世无双", "帮派武勋", "个人武勋", "本季积分" };
	private static final Pattern LINK = Pattern.compile("\\[(\\d):(\\d\\d)\\]");
	private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "social-later");
		t.setDaemon(true);
		return t;
	});

	/** A task of 百晓生: talk to its NPC, then hand it in to him for exp and 红药. */
	private static final class Quest {
		final int id, exp, potions;
		final String name, npc, text;

		Quest(int id, String name, String npc, String text, int exp, int potions) {
			this.id = id;
			this.name = name;
			this.npc = npc;
			this.text = text;
			this.exp = exp;
			this.potions = potions;
		}
	}

	private static final Quest[] QUESTS = {
			new Quest(1, "拜见村长", "村长", "初来乍到, 先去拜见村长, 他会照应你。\n目标: 与村长交谈。", 100, 2),
			new Quest(2, "寻访银瓶儿", "银瓶儿", "村西的银瓶儿见多识广, 去找她聊聊。\n目标: 与银瓶儿交谈。", 150, 3) };

	/** What this server keeps of a role for these jobs. */
	private static final class State {
		/** The task shown on screens 13, 14 and 32. */
		int shown;
		/** Accepted tasks: true once reached. */
		final Map<Integer, Boolean> tasks = new LinkedHashMap<Integer, Boolean>();
		final Set<Integer> finished = new HashSet<Integer>();
		final List<World.Role> friends = new ArrayList<World.Role>(), black = new ArrayList<World.Role>(),
				sworn = new ArrayList<World.Role>(), apprentices = new ArrayList<World.Role>();
		World.Role spouse;
		Team team;
	}

	private static final class Team {
		World.Role leader;
		final List<World.Role> members = new ArrayList<World.Role>();
	}

	private static final class Guild {
		int id;
		String name, info, notice;
		Guild enemy;
		final List<World.Role> members = new ArrayList<World.Role>(), applicants = new ArrayList<World.Role>();
	}

	private final World world;
	private final Life life;
	private final Items items;
	private final Trade trade;
	private final Life.Out to;
	private final Map<World.Role, State> states = new HashMap<World.Role, State>();
	private final Map<Integer, Guild> guilds = new LinkedHashMap<Integer, Guild>();
	private int nextGuild = 1;

	/** `to` sends to the session playing a role, if there is one. A guild of 路人乙's stands from the start. */
	Social(World world, Life life, Items items, Trade trade, Life.Out to) {
		this.world = world;
		this.life = life;
		this.items = items;
		this.trade = trade;
		this.to = to;
		Guild g = guild(world.walker, "逍遥派", "逍遥自在, 行侠仗义。");
		member(g, world.trader, 0);
	}

	/** Serves one command; false when it is not one of these (TALK: only for 百晓生, else it is looked at and passed on). */
	boolean handle(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		if (r == null)
			return false;
		synchronized (world) {
			if (cmd == TALK ? !talk(r, p, out) : !serve(r, cmd, p, out))
				return false;
		}
		out.accept(packet(ACK));
		return true;
	}

	/** The role's friends (a copy), for the pickers of mail and gifts. */
	List<World.Role> friends(World.Role r) {
		synchronized (world) {
			return new ArrayList<World.Role>(state(r).friends);
		}
	}

	private State state(World.Role r) {
		State s = states.get(r);
		if (s == null)
			states.put(r, s = new State());
		return s;
	}

	private boolean serve(World.Role r, int cmd, Packet p, Consumer<Packet> out) {
		State s = state(r);
		Guild g = guilds.get(r.guildId);
		if (cmd >= RANKS && cmd < RANKS + RANK_TITLES.length) {
			ranking(cmd - RANKS, out);
			return true;
		}
		switch (cmd) {
			case CHAT: {
				int kind = p.readByte(), target = p.readInt();
				String name = p.readString(), text = p.readString();
				chat(r, kind, target, name, text, out);
				return true;
			}
			case CHAT_MASK:
				r.chatMask = p.readInt();
				return true;
			case CHAT_ITEM: {
				Items.State bag = items.state(r);
				Items.bagsNew(bag, out);
				Packet screen = packet(LINK_BAG);
				ItemScreens.bagData(screen, bag);
				out.accept(screen);
				return true;
			}
			// Tasks.
			case TASK_OFFER:
			case TASK_HAND_IN:
			case TASK_DETAIL: {
				Quest q = quest(p.readInt());
				if (q == null)
					return true;
				s.shown = q.id;
				if (cmd == TASK_HAND_IN && !Boolean.TRUE.equals(s.tasks.get(q.id))) {
					Items.message(out, "任务「" + q.name + "」尚未完成。");
					return true;
				}
				Packet screen = packet(cmd == TASK_OFFER ? OFFER : cmd == TASK_HAND_IN ? HAND_IN : SCREEN);
				if (cmd == TASK_DETAIL)
					SocialScreens.taskDetail(q.text, rewardCounts(q), REWARD_NAMES, rewardTexts(q)).write(screen,
							SocialScreens.TASK_DETAIL);
				else
					SocialScreens.taskData(screen, (cmd == TASK_OFFER ? "任务: " : "交任务: ") + q.name,
							cmd == TASK_OFFER ? "</#FFFF00>百晓生</#FFFFFF>: " + q.text
									: "</#FFFF00>百晓生</#FFFFFF>: 做得好! 这是你的奖励。\n经验 " + q.exp,
							rewardCounts(q), REWARD_NAMES, rewardTexts(q));
				out.accept(screen);
				return true;
			}
			case TASK_ACCEPT:
			case TASK_ACCEPT_GO: {
				Quest q = quest(s.shown);
				if (q == null || q != offer(s))
					return true;
				s.tasks.put(q.id, false);
				close(out, cmd == TASK_ACCEPT ? new int[] { TASK_OFFER_SCREEN, DIALOG } : new int[] { DIALOG });
				if (cmd == TASK_ACCEPT_GO)
					goTo(r, q, out);
				Items.message(out, "接受任务「" + q.name + "」。\n" + q.text.substring(q.text.indexOf('\n') + 1));
				return true;
			}
			case TASK_SUBMIT: {
				Quest q = quest(s.shown);
				if (q == null || !Boolean.TRUE.equals(s.tasks.get(q.id)))
					return true;
				s.tasks.remove(q.id);
				s.finished.add(q.id);
				items.give(r, Items.POTION, q.potions);
				close(out, TASK_SUBMIT_SCREEN, DIALOG);
				Items.message(out, "完成任务「" + q.name + "」!\n获得: 经验 " + q.exp + ", 红药 x" + q.potions);
				return true;
			}
			case TASK_LIST:
				out.accept(tasks(s, true));
				return true;
			case TASK_GO: {
				Quest q = quest(p.readInt());
				if (q != null && s.tasks.containsKey(q.id)) {
					close(out, COMPLETE);
					goTo(r, q, out);
					close(out, DIALOG);
				}
				return true;
			}
			case TASK_ABANDON: {
				Quest q = quest(p.readInt());
				if (q == null || s.tasks.remove(q.id) == null)
					return true;
				out.accept(tasks(s, false));
				Items.message(out, "已放弃任务「" + q.name + "」。");
				return true;
			}
			case TASK_LOOK: {
				int n = p.readShort();
				Quest q = quest(s.shown);
				if (q != null && n >= 0 && n < REWARD_NAMES.length)
					Items.message(out, REWARD_NAMES[n] + " x" + rewardCounts(q)[n][2] + "\n" + rewardTexts(q)[n]);
				return true;
			}
			// Team.
			case TEAM_OPEN:
				if (s.team == null)
					Items.message(out, "你还没有队伍。");
				else
					out.accept(team(s.team, true));
				return true;
			case TEAM_INVITE:
				invite(r, world.byId(p.readInt()), out);
				return true;
			case TEAM_ACCEPT: {
				World.Role from = world.byId(p.readInt());
				if (from == null || s.team != null || state(from).team != null && state(from).team.leader != from)
					Items.message(out, s.team != null ? "你已经在队伍中了。" : "邀请已失效。");
				else {
					join(from, r);
					if (from.account == null)
						to.send(r, line(2, from, from.name, "欢迎入队!#02", null));
				}
				return true;
			}
			case TEAM_REFUSE: {
				World.Role from = world.byId(p.readInt());
				if (from != null)
					to.send(from, line(7, null, "", r.name + "拒绝了你的组队邀请。", null));
				out.accept(line(7, null, "", "你拒绝了" + (from == null ? "" : from.name) + "的组队邀请。", null));
				return true;
			}
			case TEAM_LEAVE:
				p.readInt();
				if (s.team != null)
					leave(r, "你离开了队伍。");
				return true;
			case TEAM_DISBAND:
				if (s.team != null && s.team.leader == r)
					disband(s.team);
				return true;
			case TEAM_KICK:
			case TEAM_LEAD: {
				World.Role m = world.byId(p.readInt());
				if (s.team == null || s.team.leader != r || m == null || m == r || !s.team.members.contains(m))
					return true;
				Team t = s.team;
				if (cmd == TEAM_KICK) {
					leave(m, "你被请出了队伍。");
				} else {
					t.leader = m;
					update(t);
				}
				// The team screen the command came from stays open unless the team is gone.
				if (!t.members.isEmpty())
					out.accept(team(t, false));
				return true;
			}
			// Friends and blacklist.
			case FRIEND_NAME:
			case FRIEND_ADD: {
				World.Role t = cmd == FRIEND_NAME ? world.byName(p.readString().trim()) : world.byId(p.readInt());
				if (t == null || t == r || s.friends.contains(t)) {
					Items.message(out, t == null ? "该玩家不存在。" : t == r ? "不能添加自己为好友。" : t.name + "已是你的好友。");
					return true;
				}
				s.black.remove(t);
				s.friends.add(t);
				Items.message(out, "已将" + t.name + "加为好友。");
				to.send(t, line(7, null, "", r.name + "将你加为好友。", null));
				return true;
			}
			case FRIENDS:
			case FRIEND_PAGE:
			case BLACKLIST:
			case BLACK_PAGE: {
				boolean friends = cmd == FRIENDS || cmd == FRIEND_PAGE;
				int page = cmd == FRIEND_PAGE || cmd == BLACK_PAGE ? p.readShort() : 0;
				out.accept(people(friends ? s.friends : s.black, friends, page,
						cmd == FRIENDS || cmd == BLACKLIST ? SCREEN : friends ? FRIEND_DATA : BLACK_DATA));
				return true;
			}
			case FRIEND_DELETE:
			case FRIEND_TO_BLACK:
			case BLACK_REMOVE: {
				World.Role t = world.byId(p.readInt());
				int page = p.readShort();
				boolean friends = cmd != BLACK_REMOVE;
				if (t == null || !(friends ? s.friends : s.black).remove(t))
					return true;
				if (cmd == FRIEND_TO_BLACK)
					s.black.add(t);
				out.accept(people(friends ? s.friends : s.black, friends, page, friends ? FRIEND_DATA : BLACK_DATA));
				Items.message(out, cmd == FRIEND_DELETE ? "已删除好友" + t.name + "。"
						: cmd == FRIEND_TO_BLACK ? "已将" + t.name + "拉进黑名单。" : "已将" + t.name + "移出黑名单。");
				return true;
			}
			case BLACK_ADD: {
				World.Role t = world.byId(p.readInt());
				if (t != null && t != r && !s.black.contains(t)) {
					s.friends.remove(t);
					s.black.add(t);
					Items.message(out, "已将" + t.name + "拉进黑名单。");
				}
				return true;
			}
			// Guild.
			case GUILD_FOUND:
				p.readInt();
				if (g != null) {
					Items.message(out, "你已经有帮会了。");
				} else {
					close(out, DIALOG);
					Packet screen = packet(SCREEN);
					SocialScreens.createGuild().write(screen, SocialScreens.CREATE_GUILD);
					out.accept(screen);
				}
				return true;
			case GUILD_CREATE: {
				String name = p.readString().trim(), info = p.readString().trim();
				boolean taken = false;
				for (Guild other : guilds.values())
					taken |= other.name.equals(name);
				if (g != null || name.isEmpty() || taken) {
					Items.message(out, g != null ? "你已经有帮会了。" : taken ? "帮会名已存在。" : "请输入帮会名称。");
					return true;
				}
				g = guild(r, name, info);
				own(r);
				close(out, SocialScreens.CREATE_GUILD);
				Items.message(out, "帮会「" + name + "」创建成功!");
				// The village's idle 路人甲 wants in.
				World.Role passer = world.byName("路人甲");
				if (passer != null && passer.guildId == 0 && !g.applicants.contains(passer)) {
					g.applicants.add(passer);
					out.accept(line(7, null, "", passer.name + "申请加入帮会「" + name + "」, 请在入帮审核中处理。", null));
				}
				return true;
			}
			case GUILD_LIST:
			case GUILD_PAGE: {
				int page = cmd == GUILD_PAGE ? p.readShort() : 0;
				if (cmd == GUILD_LIST) {
					p.readInt();
					close(out, DIALOG);
				}
				out.accept(guildList(page, cmd == GUILD_LIST ? SCREEN : GUILD_DATA));
				return true;
			}
			case GUILD_APPLY: {
				Guild join = guilds.get(p.readInt());
				if (g != null || join == null || join.applicants.contains(r)) {
					Items.message(out, g != null ? "你已经有帮会了。" : join == null ? "该帮会不存在。" : "已申请, 请等待审核。");
					return true;
				}
				World.Role leader = leader(join);
				if (leader.account == null) {
					member(join, r, 0);
					own(r);
					Items.message(out, leader.name + "批准了你的入帮申请, 欢迎加入「" + join.name + "」!");
				} else {
					join.applicants.add(r);
					to.send(leader, line(7, null, "", r.name + "申请加入帮会「" + join.name + "」。", null));
					Items.message(out, "已申请加入「" + join.name + "」, 请等待审核。");
				}
				return true;
			}
			case GUILD_INFO: {
				p.readByte();
				Guild about = guilds.get(p.readInt());
				if (about == null) {
					Items.message(out, "你没有帮会。");
					return true;
				}
				Packet screen = packet(SCREEN);
				SocialScreens.guildInfo(about.name, "帮主: " + leader(about).name + "\n成员: " + about.members.size()
						+ "人\n敌对帮派: " + (about.enemy == null ? "无" : about.enemy.name) + "\n简介: " + about.info,
						about.notice).write(screen, SocialScreens.GUILD_INFO);
				out.accept(screen);
				return true;
			}
			case GUILD_NOTICE:
			case GUILD_RULES: {
				String text = p.readString();
				if (g == null || r.guildRank != 9)
					return true;
				if (cmd == GUILD_NOTICE)
					g.notice = text;
				else
					g.info = text;
				Items.message(out, cmd == GUILD_NOTICE ? "帮会公告已更新。" : "帮规已更新。");
				for (World.Role m : g.members)
					if (m != r)
						to.send(m, line(3, null, "", (cmd == GUILD_NOTICE ? "新公告: " : "新帮规: ") + text, null));
				return true;
			}
			case GUILD_MEMBERS:
			case MEMBER_PAGE:
			case GUILD_APPLICANTS:
			case APPLICANT_PAGE: {
				int page = cmd == MEMBER_PAGE || cmd == APPLICANT_PAGE ? p.readShort() : 0;
				if (g != null)
					out.accept(members(g, cmd == GUILD_MEMBERS || cmd == MEMBER_PAGE, page,
							cmd == GUILD_MEMBERS || cmd == GUILD_APPLICANTS ? SCREEN
									: cmd == MEMBER_PAGE ? MEMBER_DATA : APPLICANT_DATA));
				return true;
			}
			case GUILD_APPROVE: {
				World.Role a = world.byId(p.readInt());
				int page = p.readShort();
				if (g == null || r.guildRank < 8 || a == null || !g.applicants.remove(a))
					return true;
				if (a.guildId != 0) {
					Items.message(out, a.name + "已经加入了别的帮会。");
				} else {
					member(g, a, 0);
					own(a);
					to.send(a, line(7, null, "", "你已加入帮会「" + g.name + "」。", null));
					if (a.account == null)
						out.accept(line(3, a, a.name, "多谢帮主收留!#05", null));
					Items.message(out, a.name + "已加入帮会。");
				}
				out.accept(members(g, false, page, APPLICANT_DATA));
				return true;
			}
			case GUILD_RANK:
			case GUILD_EXPEL:
			case GUILD_HAND_OVER: {
				World.Role m = world.byId(p.readInt());
				int rank = cmd == GUILD_RANK ? p.readByte() : 0, page = p.readShort();
				if (g == null || r.guildRank != 9 || m == null || m == r || !g.members.contains(m))
					return true;
				if (cmd == GUILD_EXPEL) {
					g.members.remove(m);
					m.guildId = 0;
					m.guildRank = 0;
					to.send(m, line(7, null, "", "你被请出了帮会「" + g.name + "」。", null));
				} else {
					m.guildRank = (byte) (cmd == GUILD_HAND_OVER ? 9 : rank >= 8 ? 8 : 0);
					if (cmd == GUILD_HAND_OVER) {
						r.guildRank = 8;
						own(r);
					}
				}
				own(m);
				out.accept(members(g, true, page, MEMBER_DATA));
				return true;
			}
			case GUILD_QUIT:
				if (g == null)
					return true;
				if (r.guildRank == 9 && g.members.size() > 1) {
					Items.message(out, "帮主须先将帮主之位禅让他人。");
					return true;
				}
				g.members.remove(r);
				if (g.members.isEmpty())
					guilds.remove(g.id);
				r.guildId = 0;
				r.guildRank = 0;
				own(r);
				Items.message(out, "你已退出帮会「" + g.name + "」。");
				return true;
			case GUILD_INVITE: {
				World.Role t = world.byId(p.readInt());
				if (g == null || t == null || t.guildId != 0 || t.refuse[2] == 1) {
					Items.message(out, g == null ? "你没有帮会。" : t == null ? "该玩家不存在。" : t.name + "无法加入你的帮会。");
				} else if (t.account == null) {
					member(g, t, 0);
					own(t);
					Items.message(out, t.name + "加入了帮会「" + g.name + "」。");
				} else {
					to.send(t, Items.box(r.name + "邀请你加入帮会「" + g.name + "」。", "确定", "取消", GUILD_JOIN, 0, g.id));
					Items.message(out, "已邀请" + t.name + "加入帮会。");
				}
				return true;
			}
			case GUILD_JOIN: {
				Guild join = guilds.get(p.readInt());
				if (g == null && join != null) {
					member(join, r, 0);
					own(r);
					Items.message(out, "你已加入帮会「" + join.name + "」。");
				}
				return true;
			}
			case GUILD_SKILLS:
				Items.message(out, g == null ? "你没有帮会。" : "帮会「" + g.name + "」等级不足, 暂无可学的帮派技能。");
				return true;
			case GUILD_WAR:
				Items.message(out, "帮战简介: 互为敌对的帮派, 成员在野外相遇即可交战; 每周结算帮派武勋。");
				return true;
			case GUILD_ENEMIES:
			case ENEMY_PAGE:
			case CHOOSE_PAGE: {
				if (cmd != GUILD_ENEMIES)
					p.readShort();
				if (g == null)
					return true;
				boolean choose = cmd == CHOOSE_PAGE || cmd == GUILD_ENEMIES && g.enemy == null && r.guildRank == 9;
				int id = cmd == GUILD_ENEMIES ? SCREEN : choose ? CHOOSE_DATA : ENEMY_DATA;
				out.accept(choose ? guildList(g, id) : enemies(g, id));
				return true;
			}
			case GUILD_ENEMY: {
				Guild e = guilds.get(p.readInt());
				p.readShort();
				if (g != null && r.guildRank == 9 && e != null && e != g) {
					g.enemy = e;
					close(out, SocialScreens.CHOOSE_ENEMY);
					Items.message(out, "已将「" + e.name + "」设为敌对帮派。");
				}
				return true;
			}
			// Marriage, sworn brotherhood, master and apprentices: formed at 百晓生 with the team, from
			// his second dialog (interface.ui shows five rows).
			case TIES: {
				int id = p.readInt();
				Packet dialog = packet(NPC_DIALOG);
				Services.npcDialog(dialog, world.sage.name, "</#FFFF00>" + world.sage.name + "</#FFFFFF>: 结为夫妻, 义结金兰, 收徒, 都须组队前来。",
						new Object[][] { { MARRY, id, "结为夫妻 (两人组队)" }, { SWORN, id, "义结金兰 (组队)" }, { TAKE_APPRENTICE, id, "收徒 (收队友为徒)" } });
				out.accept(dialog);
				return true;
			}
			case MARRY:
			case SWORN:
			case TAKE_APPRENTICE: {
				p.readInt();
				List<World.Role> others = new ArrayList<World.Role>(s.team == null ? Collections.<World.Role>emptyList()
						: s.team.members);
				others.remove(r);
				if (others.isEmpty() || cmd == MARRY && others.size() != 1) {
					Items.message(out, cmd == MARRY ? "须与意中人两人组队前来。" : "须与对方组队前来。");
					return true;
				}
				close(out, DIALOG);
				for (World.Role o : others) {
					if (cmd == MARRY) {
						s.spouse = o;
						state(o).spouse = r;
					} else if (cmd == SWORN) {
						if (!s.sworn.contains(o))
							s.sworn.add(o);
						if (!state(o).sworn.contains(r))
							state(o).sworn.add(r);
					} else if (!s.apprentices.contains(o)) {
						s.apprentices.add(o);
					}
					to.send(o, line(7, null, "", r.name + (cmd == MARRY ? "与你结为夫妻。" : cmd == SWORN ? "与你义结金兰。" : "收你为徒。"), null));
				}
				Items.message(out, cmd == MARRY ? "你与" + others.get(0).name + "结为夫妻!" : cmd == SWORN ? "义结金兰, 情同手足!" : "收徒成功!");
				return true;
			}
			case MARRIAGE:
				Items.message(out, s.spouse == null ? "你尚未婚配。\n与意中人两人组队, 到百晓生处即可结为夫妻。" : "你的配偶: " + s.spouse.name);
				return true;
			case SWORN_INFO:
				Items.message(out, s.sworn.isEmpty() ? "你还没有结义兄弟。\n与好友组队, 到百晓生处即可义结金兰。" : "结义兄弟: " + names(s.sworn));
				return true;
			case MASTER:
				if (s.apprentices.isEmpty()) {
					Items.message(out, "你还没有徒弟。\n与对方组队, 到百晓生处即可收徒。");
				} else {
					List<Object[]> rows = new ArrayList<Object[]>();
					for (World.Role a : s.apprentices)
						rows.add(new Object[] { 0, a.id, a.name, a.level + "级" });
					Packet screen = packet(SCREEN);
					SocialScreens.list("我的徒弟", SocialScreens.APPRENTICES, rows, 0, "开除", 300, 200).write(screen,
							SocialScreens.APPRENTICES);
					out.accept(screen);
				}
				return true;
			case EXPEL_APPRENTICE: {
				World.Role a = world.byId(p.readInt());
				if (a != null && s.apprentices.remove(a)) {
					close(out, SocialScreens.APPRENTICES);
					Items.message(out, "已将" + a.name + "逐出师门。");
				}
				return true;
			}
			default:
				return false;
		}
	}

	// The rewards: 红药 (Items' 201, icon 21); the count is the task's.
	private static final String[] REWARD_NAMES = { "红药" };

	private static int[][] rewardCounts(Quest q) {
		return new int[][] { { Items.POTION, 21, q.potions } };
	}

	private static String[] rewardTexts(Quest q) {
		return new String[] { "使用: 恢复生命 60" };
	}

	private static Quest quest(int id) {
		for (Quest q : QUESTS)
			if (q.id == id)
				return q;
		return null;
	}

	/** The first task not yet done nor accepted, once every task before it is done. */
	private static Quest offer(State s) {
		for (Quest q : QUESTS) {
			if (!s.finished.contains(q.id))
				return s.tasks.containsKey(q.id) ? null : q;
		}
		return null;
	}

	/** TALK: 百晓生's dialog; for another NPC, an accepted task that wanted it is reached (and false: its own answer comes). */
	private boolean talk(World.Role r, Packet p, Consumer<Packet> out) {
		p.reset();
		p.readInt();
		int id = p.readInt();
		p.reset();
		p.readInt();
		World.Thing npc = null;
		for (World.Thing t : world.map(r.mapId).things)
			npc = t.id == id && t.type == World.NPC ? t : npc;
		if (npc == null || Math.abs(npc.x - r.x) > 3 * World.TILE || Math.abs(npc.y - r.y) > 3 * World.TILE)
			return false;
		State s = state(r);
		if (npc != world.sage) {
			for (Quest q : QUESTS)
				if (q.npc.equals(npc.name) && Boolean.FALSE.equals(s.tasks.get(q.id))) {
					s.tasks.put(q.id, true);
					// After the NPC's own dialog: the prompt to hand the task in, over it.
					Packet done = packet(TASK_DONE);
					done.writeBoolean(q.id == 1);
					done.writeString(q.name);
					done.writeInt(q.id);
					LATER.schedule(() -> out.accept(done), 500, TimeUnit.MILLISECONDS);
				}
			return false;
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Quest q : QUESTS)
			if (Boolean.TRUE.equals(s.tasks.get(q.id)))
				rows.add(new Object[] { TASK_HAND_IN, q.id, "</#FFFF00>交任务: " + q.name });
		Quest next = offer(s);
		if (next != null)
			rows.add(new Object[] { TASK_OFFER, next.id, "</#FFFF00>任务: " + next.name });
		rows.add(new Object[] { GUILD_FOUND, npc.id, "创建帮会" });
		rows.add(new Object[] { GUILD_LIST, npc.id, "加入帮会" });
		rows.add(new Object[] { TIES, npc.id, "结缘: 夫妻, 金兰, 师徒" });
		rows.add(new Object[] { Combat.NPC_BYE, npc.id, "告辞" });
		Packet dialog = packet(NPC_DIALOG);
		Services.npcDialog(dialog, npc.name, "</#FFFF00>" + npc.name + "</#FFFFFF>: 江湖之事, 无所不知。少侠有何贵干?",
				rows.toArray(new Object[0][]));
		out.accept(dialog);
		return true;
	}

	/** Walks the role to where its task goes next: the task's NPC, or 百晓生 once it is reached. */
	private void goTo(World.Role r, Quest q, Consumer<Packet> out) {
		World.Thing target = Boolean.TRUE.equals(state(r).tasks.get(q.id)) ? world.sage : null;
		for (World.Thing t : world.map(r.mapId).things)
			target = target == null && t.type == World.NPC && t.name.equals(q.npc) ? t : target;
		if (target == null || world.map(r.mapId).things.indexOf(target) < 0) {
			Items.message(out, "目标不在本地图。");
			return;
		}
		Packet go = packet(GO_TO);
		go.writeInt(target.id);
		go.writeInt(target.x);
		go.writeInt(target.y);
		out.accept(go);
	}

	/** Screen 15 (or its data alone, 0x010B002B): the accepted tasks, a row's object is the task id. */
	private static Packet tasks(State s, boolean whole) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Map.Entry<Integer, Boolean> e : s.tasks.entrySet())
			rows.add(new Object[] { 0, e.getKey(), quest(e.getKey()).name, e.getValue() ? "</#00FF00>可交还" : "进行中" });
		return SocialScreens.write(SocialScreens.list("任务", SocialScreens.TASKS, rows, 0, "操作", 380, 200), whole ? SCREEN : TASK_DATA,
				SocialScreens.TASKS);
	}

	// ---- chat ----

	/** Relays a chat line to the roles of its channel that hear it; the roles this server plays answer. */
	private void chat(World.Role r, int kind, int target, String name, String text, Consumer<Packet> out) {
		if (text.trim().isEmpty())
			return;
		List<Object[]> links = new ArrayList<Object[]>();
		text = links(r, text, links);
		if (kind == 1) {
			World.Role t = target > 0 ? world.byId(target) : world.byName(name);
			if (t == null || t == r || !t.present) {
				out.accept(line(7, null, "", "对方不在线, 消息未能送达。", null));
				return;
			}
			Packet echo = line(1, t, "你对" + t.name + "说", text, links);
			out.accept(echo);
			if (state(t).black.contains(r))
				return;
			to.send(t, line(1, r, r.name, text, links));
			if (t.account == null)
				out.accept(line(1, t, t.name, "收到你的私信了, " + r.name + "!", null));
			return;
		}
		List<World.Role> hear = new ArrayList<World.Role>();
		State s = state(r);
		Guild g = guilds.get(r.guildId);
		if (kind == 2 && s.team != null)
			hear.addAll(s.team.members);
		else if ((kind == 3 || kind == 4) && g != null)
			hear.addAll(g.members);
		else if (kind == 0 || kind == 5)
			hear.addAll(world.present(r.mapId, null));
		else if (kind == 6 || kind == 8)
			for (int m = 1; world.map(m) != null; m++)
				hear.addAll(world.present(m, null));
		if (!hear.contains(r)) {
			out.accept(line(7, null, "", kind == 2 ? "你还没有队伍。" : kind == 3 || kind == 4 ? "你还没有帮会。" : "该频道不能发言。", null));
			return;
		}
		Packet said = line(kind, r, r.name, text, links);
		World.Role answer = null;
		for (World.Role t : hear) {
			if (t == r || hears(t, kind))
				to.send(t, said);
			answer = answer == null && t.account == null ? t : answer;
		}
		if (answer != null) {
			Packet reply = line(kind, answer, answer.name, r.name + ", 你说的「" + text + "」我听到了。", links);
			for (World.Role t : hear)
				if (hears(t, kind))
					to.send(t, reply);
		}
	}

	/** Channels 2..6 can be switched off in 聊天设置 (mask bit n: ChatPanel kind n); the others are always heard. */
	private boolean hears(World.Role r, int kind) {
		return kind < 2 || kind > 6 || (r.chatMask >> kind & 1) != 0;
	}

	/** "[bag:cell]" of an item link becomes the item's name in brackets, sent as a link in its colour. */
	private String links(World.Role r, String text, List<Object[]> links) {
		Matcher m = LINK.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			int bag = Integer.parseInt(m.group(1)), cell = Integer.parseInt(m.group(2));
			Items.Item[][] bags = items.state(r).bags;
			Items.Item it = bag < bags.length && cell < bags[bag].length ? bags[bag][cell] : null;
			String tag = it == null ? m.group() : "[" + it.kind.name + "]";
			if (it != null)
				links.add(new Object[] { tag, (long) it.id, it.kind.color });
			m.appendReplacement(out, Matcher.quoteReplacement(tag));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** A chat line (ChatMessageHandler): its channel, the speaker (id, name) and the links {tag, item id, colour}. */
	static Packet line(int kind, World.Role from, String name, String text, List<Object[]> links) {
		Packet p = packet(LINE);
		p.writeByte(kind);
		p.writeInt(from == null ? 0 : from.id);
		p.writeInt(0);
		p.writeString(name);
		p.writeString(text);
		if (kind == 7)
			p.writeByte(0);
		p.writeByte(links == null ? 0 : links.size());
		for (int n = 0; links != null && n < links.size(); n++) {
			p.writeString((String) links.get(n)[0]);
			long id = (Long) links.get(n)[1];
			p.writeInt((int) (id >> 32));
			p.writeInt((int) id);
			p.writeByte(0);
			p.writeInt((Integer) links.get(n)[2]);
		}
		return p;
	}

	// ---- team ----

	private void invite(World.Role r, World.Role t, Consumer<Packet> out) {
		State s = state(r);
		if (t == null || t == r || !t.present) {
			Items.message(out, "对方不在线。");
		} else if (s.team != null && s.team.leader != r) {
			Items.message(out, "只有队长才能邀请队员。");
		} else if (state(t).team != null) {
			Items.message(out, t.name + "已经有队伍了。");
		} else if (state(t).black.contains(r) || t.refuse[0] == 1) {
			Items.message(out, t.name + "拒绝了你的组队邀请。");
		} else if (t.account == null) {
			join(r, t);
			for (World.Role m : s.team.members)
				to.send(m, line(2, t, t.name, "我来了, 多多关照!#01", null));
		} else {
			to.send(t, Items.box(r.name + "邀请你加入队伍。", "确定", "取消", TEAM_ACCEPT, TEAM_REFUSE, r.id));
			Items.message(out, "已向" + t.name + "发出组队邀请。");
		}
	}

	/** The member joins the leader's team, made with the leader at its head if he has none. */
	private void join(World.Role leader, World.Role member) {
		Team t = state(leader).team;
		if (t == null) {
			t = state(leader).team = new Team();
			t.leader = leader;
			t.members.add(leader);
		}
		t.members.add(member);
		state(member).team = t;
		update(t);
	}

	private void leave(World.Role r, String why) {
		Team t = state(r).team;
		t.members.remove(r);
		state(r).team = null;
		r.teamLeader = false;
		to.send(r, packet(NO_ROSTER));
		to.send(r, leaderFlag(r));
		to.send(r, line(7, null, "", why, null));
		if (t.members.size() < 2) {
			disband(t);
			return;
		}
		if (t.leader == r)
			t.leader = t.members.get(0);
		update(t);
	}

	private void disband(Team t) {
		for (World.Role m : t.members) {
			state(m).team = null;
			m.teamLeader = false;
			to.send(m, packet(NO_ROSTER));
			to.send(m, leaderFlag(m));
			to.send(m, line(7, null, "", "队伍已解散。", null));
		}
		t.members.clear();
	}

	/** Every member's HUD roster and leader flag. */
	private void update(Team t) {
		for (World.Role m : t.members)
			m.teamLeader = m == t.leader;
		Packet roster = packet(ROSTER);
		roster.writeByte(t.members.size());
		for (World.Role m : t.members) {
			boolean leader = m == t.leader;
			roster.writeBoolean(!leader);
			roster.writeString(m.name);
			roster.writeBoolean(leader);
			roster.writeByte(leader ? 1 : 0);
			roster.writeInt(m.level);
			roster.writeInt(Records.maxHp(m));
			roster.writeInt(Records.maxHp(m));
		}
		roster.writeBoolean(false);
		for (World.Role m : t.members) {
			to.send(m, roster);
			to.send(m, leaderFlag(m));
		}
	}

	/** Group 15's readEnergy block of the role: its energy (Life's) and the leader flag. */
	private Packet leaderFlag(World.Role r) {
		Packet p = packet(LEADER);
		p.writeInt(r.id);
		p.writeByte(life.energy(r));
		p.writeBoolean(r.teamLeader);
		return p;
	}

	/** Screen 38 (or its data alone, 0x010B0015): a row's object is the member, its second column the name. */
	private static Packet team(Team t, boolean whole) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (World.Role m : t.members)
			rows.add(new Object[] { 0, m.id, m == t.leader ? "队长" : "队员", m.name, m.level + "级" });
		return SocialScreens.write(SocialScreens.list("队伍", SocialScreens.TEAM, rows, 0, "操作", 160, 260, 160), whole ? SCREEN : TEAM_DATA,
				SocialScreens.TEAM);
	}

	// ---- friends, guilds, rankings ----

	/** Screen 35 or 40 (or their data alone): a row's command is the role. */
	private static Packet people(List<World.Role> list, boolean friends, int page, int id) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (World.Role t : list)
			rows.add(new Object[] { t.id, 0, t.name, t.level + "级", t.present ? "</#00FF00>在线" : "离线" });
		int screen = friends ? SocialScreens.FRIENDS : SocialScreens.BLACKLIST;
		return SocialScreens.write(SocialScreens.list(friends ? "好友列表" : "黑名单", screen, rows, page, "操作", 260, 140, 160), id, screen);
	}

	private Guild guild(World.Role leader, String name, String info) {
		Guild g = new Guild();
		g.id = nextGuild++;
		g.name = name;
		g.info = info.isEmpty() ? "(暂无简介)" : info;
		g.notice = "欢迎加入" + name + "!";
		guilds.put(g.id, g);
		member(g, leader, 9);
		return g;
	}

	private static void member(Guild g, World.Role r, int rank) {
		g.members.add(r);
		g.applicants.remove(r);
		r.guildId = g.id;
		r.guildRank = (byte) rank;
	}

	private static World.Role leader(Guild g) {
		for (World.Role m : g.members)
			if (m.guildRank == 9)
				return m;
		return g.members.get(0);
	}

	/** The role's own guild and rank (0x0104000C). */
	private void own(World.Role r) {
		Packet p = packet(GUILD_OWN);
		p.writeInt(r.guildId);
		p.writeByte(r.guildRank);
		to.send(r, p);
	}

	/** Screen 12 (or its data alone, 0x010B0032): the guilds, a row's command is the guild. */
	private Packet guildList(int page, int id) {
		return SocialScreens.write(SocialScreens.list("帮会列表", SocialScreens.GUILDS, guildRows(null), page, "操作", 240, 200, 120), id,
				SocialScreens.GUILDS);
	}

	/** Screen 211 (or its data alone, 0x010B003A): the guilds one may set as enemy. */
	private Packet guildList(Guild own, int id) {
		return SocialScreens.write(SocialScreens.list("选择敌对帮派", SocialScreens.CHOOSE_ENEMY, guildRows(own), 0, "设置", 240, 200, 120),
				id, SocialScreens.CHOOSE_ENEMY);
	}

	private List<Object[]> guildRows(Guild except) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Guild g : guilds.values())
			if (g != except)
				rows.add(new Object[] { g.id, 0, g.name, leader(g).name, g.members.size() + "人" });
		return rows;
	}

	/** Screen 206 (or its data alone, 0x010B0037): the enemy guild, its leader and members on the buttons. */
	private Packet enemies(Guild g, int id) {
		List<Object[]> rows = new ArrayList<Object[]>();
		List<String[]> texts = new ArrayList<String[]>();
		if (g.enemy != null) {
			rows.add(new Object[] { g.enemy.id, 0, g.enemy.name, "敌对中" });
			texts.add(new String[] { g.enemy.name, "帮主: " + leader(g.enemy).name, g.enemy.members.size() + "人" });
		}
		return SocialScreens.write(SocialScreens.enemies(rows, texts), id, SocialScreens.ENEMIES);
	}

	/** Screen 47 (members, a row's command is the member) or 50 (applications), or their data alone. */
	private static Packet members(Guild g, boolean members, int page, int id) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (World.Role m : members ? g.members : g.applicants)
			rows.add(members ? new Object[] { m.id, 0, m.name, m.guildRank == 9 ? "帮主" : m.guildRank == 8 ? "副帮主" : "帮众",
					m.level + "级" } : new Object[] { m.id, 0, m.name, m.level + "级" });
		int screen = members ? SocialScreens.MEMBERS : SocialScreens.APPLICANTS;
		SocialScreens.Form f = members ? SocialScreens.list("帮会成员", screen, rows, page, "操作", 240, 160, 140)
				: SocialScreens.list("入帮审核", screen, rows, page, "操作", 300, 200);
		return SocialScreens.write(f, id, screen);
	}

	/** Screen 41: the roles by their money (Trade's) or level, or the guilds; a row's object is the role, whose equipment it shows. */
	private void ranking(int n, Consumer<Packet> out) {
		List<Object[]> rows = new ArrayList<Object[]>();
		if (n == 4) {
			for (Guild g : guilds.values())
				rows.add(new Object[] { 0, leader(g).id, "", g.name, g.members.size() * 100 + "" });
		} else {
			List<World.Role> all = world.all();
			all.sort((a, b) -> b.level - a.level);
			for (World.Role r : all)
				rows.add(new Object[] { 0, r.id, "", r.name,
						(n == 0 ? trade.money(r) : n == 1 ? r.level : n == 2 ? r.level * 3 : r.level * 10) + "" });
		}
		rows.sort((a, b) -> Integer.parseInt((String) b[4]) - Integer.parseInt((String) a[4]));
		for (int i = 0; i < rows.size(); i++)
			rows.get(i)[2] = "第" + (i + 1) + "名";
		Packet screen = packet(SCREEN);
		SocialScreens.list(RANK_TITLES[n], SocialScreens.RANKING, rows, 0, "查看", 160, 260, 180).write(screen,
				SocialScreens.RANKING);
		out.accept(screen);
	}

	private static String names(List<World.Role> roles) {
		StringBuilder b = new StringBuilder();
		for (World.Role r : roles)
			b.append(b.length() == 0 ? "" : "、").append(r.name);
		return b.toString();
	}

	static Packet packet(int id) {
		return GameServer.packet(id);
	}

	private static void close(Consumer<Packet> out, int... screens) {
		Packet close = packet(CLOSE);
		close.writeByte(screens.length);
		for (int s : screens)
			close.writeInt(s);
		out.accept(close);
	}
}
