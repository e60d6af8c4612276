/*
 * Exercises tasks, chat, friends, teams, guilds, marriage, apprentices and rankings against the
 * server's scripted roles, using keys, taps and form fills, then reads screen ids, list widgets,
 * chat history and HUD fields. Each test starts from Client.enter. The helpers reopen the
 * nine-grid from a closed state, talk to 百晓生, walk through 结缘's rows or find a matching chat line,
 * and the tests wait with until wherever a server reply must arrive first. The GameContext stack
 * is the shared view of open screens: checks look screens up by id and children by child id, and a
 * closed screen reads as null.
 */
package com.galmelix.view.menu;

import static com.galmelix.Client.key;
import static com.galmelix.Client.keys;
import static com.galmelix.Client.top;
import static com.galmelix.Client.until;
import static com.galmelix.Packets.receive;
import static com.galmelix.Packets.shows;
import static com.galmelix.view.sprite.CombatTest.named;
import static com.galmelix.view.sprite.CombatTest.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galmelix.Client;
import com.galmelix.Packets;
import com.galmelix.markup.Image;
import com.galmelix.net.handler.ItemListHandler;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ChatMessage;
import com.galmelix.view.sprite.ChatPanel;
import com.galmelix.view.sprite.ObjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Tasks, chat and the ties between roles, against the game-server stand-in (its 百晓生 and the roles it plays). */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * A single shared instance; several waits rely on getScreen returning null once a screen has
	 * closed.
	 */
	private final GameContext stack = GameContext.getInstance();

	@Before
	public void enter() throws Exception {
		Client.enter();
	}

	/** The nine-grid menu (opened anew) at row, column; then, if entry >= 0, that entry of its submenu. */
	private static void menu(int row, int column, int entry) throws Exception {
		// Closing the player menu and hiding the nine-grid first means Client.menu always starts
		// from a closed menu, whatever the previous step left open.
		HudController.playerMenu.close();
		HudController.hideMenu();
		Client.menu(row, column, entry);
	}

	private ItemList list(int screen) {
		// Child 7 is the list widget on each screen these tests read.
		return (ItemList) stack.getScreen(screen).findChildById(7);
	}

	/** Walks to 百晓生; his dialog (screen 4) opens. */
	private void talk() throws Exception {
		tapOn(named("百晓生"));
		top(4);
	}

	/** 结缘 (the fourth row of 百晓生's dialog), then row n of its own dialog. */
	private void ties(int row) throws Exception {
		talk();
		// The first dialog is kept so the wait can tell 结缘's dialog apart from it by identity,
		// since both use screen id 4.
		NoviceScreen dialog = stack.getScreen(4);
		// Three downs then confirm: the fourth row, 结缘.
		keys(13, 13, 13, 17);
		until("结缘's dialog", () -> stack.getScreen(4) != null && stack.getScreen(4) != dialog);
		for (int n = 0; n < row; n++) {
			key(13);
		}
		key(17);
	}

	/** The newest chat line that came from a role (0: the system). */
	private static ChatMessage said(int kind, int from) {
		// Returns the first entry in messages whose kind and sender both match, or null when none
		// does; the tests use kind 0 for 综合, 1 for private and 6 for 世界.
		for (ChatMessage m : ChatPanel.getInstance().messages) {
			if (m.kind == kind && m.senderId == from) {
				return m;
			}
		}
		return null;
	}

	private static int id(String name) {
		return named(name).entityId;
	}

	/** 社交, 2.好友, 添加好友: the name typed into the form. */
	private void addFriend(String name) throws Exception {
		// 社交 at row 1, column 0, entry 1 is 添加好友; 17 opens its name form.
		menu(1, 0, 1);
		key(17);
		Client.fill(Client.form(), 0, name);
		until("added", MessageBox::isVisible);
		// Dismissing the box leaves the 社交 submenu open, which friends() relies on.
		MessageBox.dismiss();
	}

	/** 好友列表 in the menu still open: screen 35. */
	private void friends() throws Exception {
		// Assumes the 社交 submenu is still open on 添加好友: one down reaches 好友列表.
		keys(13, 17);
		top(35);
	}

	@Test(timeout = 60000)
	public void aTaskOfTheNpcIsAcceptedIntoTheListAndAbandoningItAsksFirst() throws Exception {
		talk();
		// The first row of 百晓生's list offers the task; 17 opens its text, screen 13, whose child 5
		// describes the goal.
		assertTrue(list(4).getSelectedItem().getLabel(0).getText().endsWith("任务: 拜见村长"));
		key(17);
		top(13);
		assertTrue(((GuildPanel) stack.getScreen(13).findChildById(5)).getText().contains("与村长交谈"));
		// 操作 on the text: 接受并导航, 接受 - the second
		keys(17, 13, 17);
		until("accepted", () -> stack.getScreen(13) == null && stack.getScreen(4) == null && MessageBox.isVisible());
		MessageBox.dismiss();
		// 2.任务
		menu(0, 1, -1);
		top(15);
		ItemList tasks = list(15);
		assertEquals("拜见村长", tasks.getSelectedItem().getLabel(0).getText());
		// 操作, 3、放弃: asked first, 确定 removes it
		keys(17, 13, 13, 17);
		assertTrue(MessageBox.isVisible());
		assertEquals(1, tasks.items.size());
		key(17);
		// An emptied list may be hidden instead of shown empty, so either state counts as
		// abandoned.
		until("abandoned", () -> tasks.items.size() == 0 || !tasks.visible);
	}

	@Test(timeout = 60000)
	public void aTaskReachedAtItsNpcIsHandedInThereForItsReward() throws Exception {
		talk();
		key(17);
		top(13);
		// 接受并导航: the walk to 村长, his dialog and, over it, the prompt to hand the task in
		keys(17, 17);
		until("accepted", MessageBox::isVisible);
		MessageBox.dismiss();
		// Screen 82 is the hand-in prompt; its child 171 starts with the task's name.
		until("the prompt", () -> stack.getScreen(82) != null);
		assertTrue(((GuildPanel) stack.getScreen(82).findChildById(171)).getText().startsWith("拜见村长"));
		// its 确定: the walk back to 百晓生, whose first row now hands it in
		key(17);
		// Confirming walks back to 百晓生, whose screen 4 reopens with the hand-in row first.
		until("back at 百晓生", () -> stack.getScreen(4) != null && list(4).items.size() > 0
				&& list(4).getSelectedItem().getLabel(0).getText().endsWith("交任务: 拜见村长"));
		key(17);
		top(14);
		keys(17, 17);
		until("handed in", () -> stack.getScreen(14) == null && MessageBox.isVisible());
		MessageBox.dismiss();
		// the reward is in the bag: 5 红药 and 2 more
		menu(1, 1, -1);
		top(0);
		BoardScreen items = ItemListHandler.getInstance().panel.slots[1];
		int potions = 0;
		// Adds the counts of filled cells (an id of -1 marks an empty cell) in tab 1 whose
		// description names 红药; 7 is the reward's 5 plus the 2 more.
		for (int n = 0; n < items.itemIds.length; n++) {
			potions += items.itemIds[n] != -1 && items.descriptions[n].contains("红药") ? items.counts[n] : 0;
		}
		assertEquals(7, potions);
	}

	@Test(timeout = 60000)
	public void aLineTypedInTheChatReachesAnotherRoleWithItsTagAnEmoteAndAnItemLink() throws Exception {
		// the chat key: 聊天频道; its list: the public form
		key(16);
		top(29);
		key(17);
		Activity form = Client.form();
		// Field 2 takes the line's text; screen 73, where the first emote is picked, follows.
		Client.fill(form, 2, "看");
		top(73);
		// the first emote, then 插入道具: the bag; its first item (the 铁剑)
		key(17);
		// Field 1 is filled with the text as it stands; screen 33, the bag, then opens for 插入道具
		// and 17 picks its first item.
		Client.fill(Client.form(), 1, ChatInput.text);
		top(33);
		key(17);
		// Before sending, the text encodes the emote as #01 and the item as [0:00]; the line shown
		// afterwards reads [铁剑] instead.
		assertEquals("看#01[0:00]", ChatInput.text);
		Client.fill(Client.form(), 0, ChatInput.text);
		int me = ObjectManager.player.entityId, passer = id("路人甲");
		// The wait is on 路人甲's public reply; the player's own line must be there by then.
		until("路人甲's answer", () -> said(0, passer) != null);
		ChatMessage mine = said(0, me);
		assertEquals("【综】" + ObjectManager.player.nameText + ":看#01[铁剑]", mine.getText());
		assertEquals("[铁剑]", mine.tags[0]);
		assertTrue(said(0, passer).text.contains("看#01[铁剑]"));
	}

	@Test(timeout = 60000)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theChatWindowDrawsALinesEmoteCodeAsTheEmote() throws Exception {
		// the chat key: 聊天频道; a 【综】 line with #05 comes in
		key(16);
		top(29);
		// Injects a 【综】 line from 路人丙 as if the server had sent it.
		receive(0x01080001, (byte) 0, 7, 0, "路人丙", "今天天气不错#05", (byte) 0);
		Image frame = Image.create(800, 480);
		stack.render(frame.getPainter());
		// the newest line is the first row under the tabs; #05 is emote 117 in it
		int rowY = ChatInput.instance.posY + GameView.lineHeight + 8;
		Image icon = ImageAssets.itemIcons[117];
		boolean emote = false;
		// Slides the icon across the row's width until shows reports a match at some x.
		for (int x = 0; x + icon.getWidth() <= 800 && !emote; x++) {
			emote = shows(frame, x, rowY, icon);
		}
		assertTrue("emote 117 in the row", emote);
	}

	@Test(timeout = 60000)
	public void aPrivateLineReachesOnlyItsTarget() throws Exception {
		int passer = id("路人甲"), walker = id("路人乙");
		// Opens a private chat to 路人甲 by name and id; the form's field 0 holds the line.
		HudController.openChatDialog("路人甲", passer);
		Client.fill(Client.form(), 0, "悄悄话");
		until("路人甲's answer", () -> said(1, passer) != null && said(1, passer).text.contains("收到"));
		// Slot 1 of privateMessages holds the player's own line, prefixed with the target's name.
		assertEquals("你对路人甲说", ChatPanel.getInstance().privateMessages[1].prefix);
		assertEquals(null, said(1, walker));
		// No line of another kind may carry the text, so it reached the private channel only.
		for (ChatMessage m : ChatPanel.getInstance().messages) {
			assertFalse("only private", m.kind != 1 && m.text.contains("悄悄话"));
		}
	}

	@Test(timeout = 60000)
	public void aChannelSwitchedOffInTheChatSettingsStaysOffAfterEnteringTheMapAgain() throws Exception {
		// *.设置, 聊天设置 (the fourth): 世界 (the fifth row) off, back sends the mask
		menu(3, 0, 3);
		top(76);
		keys(13, 13, 13, 13, 17);
		assertEquals(0, LayoutLoader.getInstance().chatFlags[4]);
		key(18);
		HudController.playerMenu.close();
		HudController.hideMenu();
		// Back at the role list, roleMenu(0) enters the map again with the first role.
		RoleListTest.chooseRole();
		until("the role list", () -> RoleListTest.top() == 21);
		RoleListTest.roleMenu(0);
		until("the map again", Client::playing);
		// The flag is still 0 after re-entry, so the mask outlived the session.
		assertEquals(0, LayoutLoader.getInstance().chatFlags[4]);
		// a world line of the player's own shows, 路人甲's world answer does not; his answer to a 综合 line after it does
		int passer = id("路人甲");
		// Channel 6 is 世界 and 0 is 综合; waiting for the later 综合 answer gives a world answer time
		// to arrive first, had it been shown.
		ChatInput.sendChat(6, -1, "", "世界", "");
		ChatInput.sendChat(0, -1, "", "综合", "");
		until("the 综合 answer", () -> said(0, passer) != null);
		assertTrue(said(6, ObjectManager.player.entityId) != null);
		assertEquals(null, said(6, passer));
	}

	@Test(timeout = 60000)
	public void aFriendAddedShowsInTheListAndIsDeletedAndAnEmptyNameIsStoppedByTheForm() throws Exception {
		menu(1, 0, 1);
		key(17);
		Activity form = Client.form();
		// A blank name raises the empty-name dialog while the form stays open for another try.
		Client.fill(form, 0, " ");
		assertTrue("角色名不能为空", ShadowDialog.getLatestDialog().isShowing());
		assertFalse(form.isFinishing());
		// The blank name must not reach the network: no queued packet may carry the command id
		// checked here.
		for (int[] sent : Packets.queued()) {
			assertFalse(sent[0] == 1310732);
		}
		Client.fill(form, 0, "路人甲");
		until("added", MessageBox::isVisible);
		MessageBox.dismiss();
		friends();
		ItemList friends = list(35);
		assertEquals("路人甲", friends.getSelectedItem().getLabel(0).getText());
		// 操作, 删除好友 (the fourth): asked, then gone
		keys(17, 13, 13, 13, 17);
		assertTrue(MessageBox.isVisible());
		key(17);
		until("deleted", () -> friends.items.size() == 0 || !friends.visible);
	}

	@Test(timeout = 60000)
	public void aTeamFormedWithAFriendShowsOnTheHudRosterAndIsLeft() throws Exception {
		addFriend("路人甲");
		friends();
		// 操作, 邀请组队 (the third), 确定: 路人甲 (played by the stand-in) joins
		keys(17, 13, 13, 17, 17);
		// Two roster entries: the player and 路人甲 at index 1.
		until("the roster", () -> HudController.entryCount == 2);
		assertEquals("路人甲", HudController.names[1]);
		until("the leader", ObjectManager.player::isTeamLeader);
		key(18);
		// The roster had two rows before leaving.
		assertEquals(2, leave());
	}

	/** 6.队伍: the player's row (the leader's, the first), 操作, 退出队伍; the count of rows there was. */
	private int leave() throws Exception {
		menu(1, 2, -1);
		top(38);
		// Counted before leaving, because leaving empties the list.
		int rows = list(38).items.size();
		// 17 opens 操作 on the first row, the player's own, and 17 picks 退出队伍.
		keys(17, 17);
		until("left", () -> HudController.entryCount == 0 && !ObjectManager.player.isTeamLeader());
		return rows;
	}

	@Test(timeout = 60000)
	public void aGuildIsFoundedAnotherRoleAppliesIsApprovedAndTheNoticeChanges() throws Exception {
		talk();
		// 创建帮会 (the second row): the name, the details, 创建
		keys(13, 17);
		top(10);
		// 14 opens the name field's form; 13 then 14 does the same for the details field.
		key(14);
		Client.fill(Client.form(), 0, "青龙帮");
		keys(13, 14);
		Client.fill(Client.form(), 0, "锄强扶弱");
		key(17);
		// Rank 9 is what the player holds after founding.
		until("founded", () -> ObjectManager.player.getGuildRank() == 9 && MessageBox.isVisible());
		MessageBox.dismiss();
		// 6.帮派, 入帮审核 (the fifth): 路人甲 asked to join; 操作, 批准入帮
		menu(1, 0, 5);
		keys(13, 13, 13, 13, 17);
		top(50);
		assertEquals("路人甲", list(50).getSelectedItem().getLabel(0).getText());
		// 操作, one down, 17: the second entry, 批准入帮.
		keys(17, 13, 17);
		until("approved", () -> list(50).items.size() == 0 || !list(50).visible);
		MessageBox.dismiss();
		key(18);
		// 帮派信息: down to the notice, 操作, 修改公告
		keys(11, 11, 11, 11, 17);
		top(11);
		assertTrue(((GuildPanel) stack.getScreen(11).findChildById(5)).getText().contains("成员: 2人"));
		// Down to the notice, 操作, then 修改公告 and its form.
		keys(13, 17, 17);
		Client.fill(Client.form(), 0, "今晚帮战");
		// The notice's child 139 shows the new text as soon as the form is filled, before the
		// server's box.
		assertEquals("今晚帮战", ((GuildPanel) stack.getScreen(11).findChildById(139)).getText());
		until("saved", MessageBox::isVisible);
	}

	@Test(timeout = 60000)
	public void aTeammateIsMarriedAndTakenAsApprenticeAtTheNpcAndTheRankingsListTheRoles() throws Exception {
		int passer = id("路人甲");
		addFriend("路人甲");
		friends();
		keys(17, 13, 13, 17, 17);
		until("the roster", () -> HudController.entryCount == 2);
		key(18);
		HudController.playerMenu.close();
		// 结为夫妻 (the first row of 结缘)
		ties(0);
		until("married", () -> stack.getScreen(4) == null && MessageBox.isVisible());
		MessageBox.dismiss();
		// 收徒 (the third row of 结缘), then 社交, 5.师徒: 路人甲, whom 开除 sends away
		ties(2);
		until("taken", () -> stack.getScreen(4) == null && MessageBox.isVisible());
		MessageBox.dismiss();
		// 社交 entry 4, 5.师徒, is screen 223; its first row is the apprentice, and 17 sends 开除.
		menu(1, 0, 4);
		top(223);
		assertEquals(passer, list(223).getSelectedItem().objectId);
		key(17);
		until("sent away", () -> stack.getScreen(223) == null);
		MessageBox.dismiss();
		// 社交, 9.排行榜, 富甲天下: every role, the richest first
		menu(1, 0, 8);
		key(17);
		top(41);
		ItemList ranks = list(41);
		// At least four roles are ranked, and the first row reads 第1名.
		assertTrue(ranks.items.size() >= 4);
		assertEquals("第1名", ranks.getSelectedItem().getLabel(0).getText());
		key(18);
		// Leaves the team formed above, so the team ends before the test does.
		leave();
	}
}
