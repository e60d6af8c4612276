/*
 * Sends a mail with money, text and an item, opens the server's own letter, buys in the mall and
 * goes through the recharge and activity forms, all by key presses against the server. Android
 * forms are filled through Client.fill, and the server's answers show up in the bag boards, the
 * screen stack, the message box or the queued packets. The bag is read through ItemListHandler's
 * panel, so its contents can be checked while the bag screen is closed.
 */
package com.galmelix.view.menu;

import static com.galmelix.Client.key;
import static com.galmelix.Client.keys;
import static com.galmelix.Client.menu;
import static com.galmelix.Client.top;
import static com.galmelix.Client.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.galmelix.Client;
import com.galmelix.Packets;
import com.galmelix.net.handler.ItemListHandler;
import com.galmelix.net.handler.StateMessageHandler;
import com.galmelix.view.sprite.ObjectManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Mail, the mall, recharge and the activities against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
	private final GameContext stack = GameContext.getInstance();

	@Before
	public void enter() throws Exception {
		Client.enter();
		// The bag's panel is built when the server's item list arrives, even with no bag screen
		// open; bag(n) below needs it.
		until("the hidden bag", () -> ItemListHandler.getInstance().panel != null);
	}

	private static BoardScreen bag(int n) {
		return ItemListHandler.getInstance().panel.slots[n];
	}

	@Test(timeout = 60000)
	public void aMailWithTitleTextItemAndMoneyLeavesTheBagAndReachesTheMailbox() throws Exception {
		String me = ObjectManager.player.nameText;
		// Read before sending, so the same id can be looked for in the attachments and the
		// received letter.
		int sword = bag(0).itemIds[0];
		// 7.邮件, 邮件发送: the compose screen with the money pad on top; 金 0, 银 50, 确定
		menu(2, 0, 0);
		// Screen 63, the money pad, is on top of the compose screen; the two fills give 0 gold and
		// 50 silver.
		top(63);
		key(14);
		Client.fill(Client.form(), 0, "0");
		key(13);
		key(14);
		Client.fill(Client.form(), 0, "50");
		key(17);
		top(26);
		NoviceScreen compose = stack.getScreen(26);
		// The silver appears as fractionPart of the money control, data type 91.
		assertEquals("50", ((TaskHelper) compose.findChildById(91)).fractionPart);
		// down to the text, 操作, 编辑邮件: recipient, title, text in one form
		keys(13, 13, 13, 17, 17);
		// Recipient, title and text fill the form's fields in order from field 0; the player mails
		// himself.
		Client.fill(Client.form(), 0, me, "问候", "你好");
		// down to the attachments, 放置物品: the bag picker; the sword
		keys(13, 17, 17);
		top(27);
		key(17);
		top(26);
		// The chosen sword is now in the compose screen's attachment board, data type 90.
		assertEquals(sword, ((BoardScreen) compose.findChildById(90)).itemIds[0]);
		// 操作, 发送邮件 (the third entry)
		keys(17, 13, 13, 17);
		until("sent", () -> stack.getScreen(26) == null && MessageBox.isVisible());
		assertEquals(-1, bag(0).itemIds[0]);
		// Closing the box lets the following menu keys reach the menu.
		MessageBox.dismiss();
		// 邮件接收: the letter is there
		menu(2, 0, 1);
		top(28);
		ItemList letters = (ItemList) stack.getScreen(28).findChildById(7);
		// The new letter is the second row, after the letter already in the box; label 1 holds the
		// title.
		assertEquals("问候", ((ListItem) letters.items.get(1)).getLabel(1).getText());
		// the second row, 操作, 查看邮件: the sword and the money
		keys(13, 17, 17);
		top(31);
		assertEquals(sword, ((BoardScreen) stack.getScreen(31).findChildById(90)).itemIds[0]);
		assertEquals("0金 50银", ((TaskHelper) stack.getScreen(31).findChildById(91)).getText());
	}

	@Test(timeout = 60000)
	public void theSystemsLetterBlinksOnTheHudItsAttachmentsGoIntoTheBagAndDeletingAsksFirst() throws Exception {
		// The enabled flag makes the new-mail indicator blink; it is cleared once the letter has
		// been read.
		until("the new-mail blink", () -> StateMessageHandler.getInstance().enabled);
		menu(2, 0, 1);
		top(28);
		// 操作, 查看邮件: read, the blink stops
		keys(17, 17);
		top(31);
		until("no new mail", () -> !StateMessageHandler.getInstance().enabled);
		assertEquals("0金 100银", ((TaskHelper) stack.getScreen(31).findChildById(91)).getText());
		// on the letter's text: 操作, 接收所有 (the second entry)
		keys(17, 13, 17);
		// The attachments land in 道具 cell 2 as a stack of 3, and a box confirms it.
		until("taken", () -> bag(1).counts[2] == 3 && MessageBox.isVisible());
		assertEquals(-1, ((BoardScreen) stack.getScreen(31).findChildById(90)).itemIds[0]);
		assertEquals("0金 0银", ((TaskHelper) stack.getScreen(31).findChildById(91)).getText());
		// OK closes the box, then back returns to the mail list.
		keys(17, 18);
		top(28);
		// 操作, 删除邮件: asked first; 确定 deletes
		keys(17, 13, 17);
		assertTrue(MessageBox.isVisible());
		ItemList letters = (ItemList) stack.getScreen(28).findChildById(7);
		// Only the system's letter is in the box.
		assertEquals(1, letters.items.size());
		key(17);
		until("deleted", () -> letters.items.size() == 0);
	}

	@Test(timeout = 60000)
	public void buyingInTheMallTakesThePriceAndAddsTheItem() throws Exception {
		// 8.商城, 元宝商城
		menu(2, 1, 0);
		top(85);
		// Control 177 shows the balance; it is filled in once the server answers.
		ActionButton yuanbao = (ActionButton) stack.getScreen(85).findChildById(177);
		until("the 元宝", () -> "元宝: 200".equals(yuanbao.getText()));
		// the 红药 (second), 操作, 购买, two of them
		keys(12, 17, 17, 12, 17);
		// Two potions take 200 down to 196.
		until("bought", () -> "元宝: 196".equals(yuanbao.getText()));
		assertEquals(2, bag(1).counts[2]);
	}

	/** The form the stand-in sends (the recharge card, the sign-up), once it came. */
	private static Activity cardForm() throws Exception {
		// peekNextStartedActivity leaves the started activity in place, and the form is then taken
		// through Client.form.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		until("the card form", () -> app.peekNextStartedActivity() != null);
		return Client.form();
	}

	@Test(timeout = 60000)
	public void aRechargeCardIsRefusedAndAnEmptyCardNumberIsStoppedByTheForm() throws Exception {
		// 8.商城, 我要充值: the channels; the first one's card form
		menu(2, 1, 1);
		top(212);
		key(17);
		// The card number and password; the server refuses the card.
		Client.fill(cardForm(), 0, "12345678", "8888");
		until("refused", MessageBox::isVisible);
		// OK closes the refusal and picks the channel again, which opens a new card form.
		keys(17, 17);
		Client.fill(cardForm(), 0, "", "8888");
		// A form with an empty number must send nothing, so no queued packet has command 1900558.
		for (int[] sent : Packets.queued()) {
			assertFalse(sent[0] == 1900558);
		}
		assertFalse(MessageBox.isVisible());
	}

	@Test(timeout = 60000)
	public void theActivityListOpensAndItsDetailsShow() throws Exception {
		// the quick menu (left soft key), 1.活动公告
		keys(17, 17);
		top(60);
		// 操作, 查看详情 (the second entry) on the first activity
		keys(17, 13, 17);
		top(61);
		// Screen 61's text, data type 5, holds the activity's hours.
		assertTrue(((GuildPanel) stack.getScreen(61).findChildById(5)).getText().contains("每天 0:00-24:00"));
		// 报名: the server's text form; its answer
		key(17);
		Client.fill(cardForm(), 0, "艾丽", "加油");
		until("signed up", MessageBox::isVisible);
	}
}
