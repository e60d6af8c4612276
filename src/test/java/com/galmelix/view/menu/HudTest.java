/*
 * Drives the in-map HUD by feeding server packets through receive, drawing the HUD into an
 * offscreen 800x480 image and measuring bars or finding icons in the pixels. Taps and key presses
 * go through the same input paths the game uses, and queued() shows the packets the client has
 * sent. Menus and message boxes are checked by their open flags and the command ids they send. The
 * last test drives an EffectLayer on its own to follow a notice sliding in and out.
 */
package com.galmelix.view.menu;

import static com.galmelix.Client.until;
import static com.galmelix.Packets.queued;
import static com.galmelix.Packets.receive;
import static com.galmelix.Packets.run;
import static com.galmelix.Packets.shows;
import static com.galmelix.view.sprite.CombatTest.named;
import static com.galmelix.view.sprite.CombatTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.galmelix.Client;
import com.galmelix.markup.IconSprite;
import com.galmelix.markup.Image;
import com.galmelix.markup.Packet;
import com.galmelix.markup.TextLayout;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.sprite.ChatPanel;
import com.galmelix.view.sprite.EffectLayer;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.ObjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** In the map against the game-server stand-in: the HUD, its progress bar, the server's message boxes and the three menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTest {
	/**
	 * Every test starts in the map with the player in ObjectManager.player, so packets that name
	 * the player's id have a target.
	 */
	@Before
	public void enter() throws Exception {
		Client.start();
		Client.quickEnter();
	}

	/** The HUD as GameFlow draws it over the map, on an 800x480 frame. */
	private static Image hud() {
		// A new image on each call keeps earlier frames out of the pixel checks, and each call is
		// also one drawHud step, which the progress test counts as a frame.
		Image frame = Image.create(800, 480);
		HudController.getInstance().drawHud(frame.getPainter());
		return frame;
	}

	@Test(timeout = 60000)
	public void theHudShowsThePlayersFiguresAndRedrawsThemWhenTheServerSendsNewOnes() throws Exception {
		// HP 50 of 100 and MP 15 of 60 fill half and a quarter of their 116 px bars; rank 2; exp 480 of 1920 is 200 px.
		receive(0x01040005, 50, 100, 15, 60);
		receive(0x01040014, (byte) 2);
		receive(0x01040011, (short) 480);
		Image hud = hud();
		// run measures how many bar pixels follow one another on a row from the given point: 116 *
		// 50 / 100 = 58 and 116 * 15 / 60 = 29.
		assertEquals(58, run(hud, 108, 29, ImageAssets.hpBar));
		assertEquals(29, run(hud, 108, 39, ImageAssets.mpBar));
		// Rank 2 is drawn with tdmxIcons[1], centred on x 20.
		assertTrue(shows(hud, 20 - ImageAssets.tdmxIcons[1].getWidth() / 2, 3, ImageAssets.tdmxIcons[1]));
		assertEquals(200 - 2, run(hud, 140, 416, ImageAssets.exp));
		// A level-up (0x0105000B) fills HP again.
		receive(0x0105000B, (byte) 0, ObjectManager.player.entityId, (short) 7);
		assertEquals(7, ObjectManager.player.getLevel());
		// The level-up fills the whole 116-pixel bar again, although the HP packet set it to half.
		assertEquals(116, run(hud(), 108, 29, ImageAssets.hpBar));
	}

	@Test(timeout = 60000)
	public void theTeamRosterFillsEachMembersBarByHisHp() throws Exception {
		// 0x01130005: one member, 路人乙 at HP 30 of 120, fills a quarter of the 60 px bar
		receive(0x01130005, (byte) 1, false, "路人乙", false, (byte) 0, 5, 30, 120, false);
		// 60 * 30 / 120 = 15 pixels of the team bar.
		assertEquals(15, run(hud(), 59, 158, ImageAssets.teamHpBar));
	}

	@Test(timeout = 60000)
	public void aBuffIconShowsUnderThePortraitAndGoesWhenTheBuffExpires() throws Exception {
		int me = ObjectManager.player.entityId;
		// Count 1 with icon 70 adds the buff, and the later packet with count 0 removes it.
		receive(0x0105000D, (byte) 0, me, (byte) 1, (byte) 70, (byte) 0);
		assertTrue(shows(hud(), 107, 80, ImageAssets.itemIcons[70]));
		// Group 15 (BuffHandler): energy 4 of 10.
		receive(0x010F0001, me, (byte) 4, false);
		// Integer arithmetic gives 116 * 4 / 10 = 46 pixels.
		assertEquals(116 * 4 / 10, run(hud(), 108, 56, ImageAssets.xpBar));
		receive(0x0105000D, (byte) 0, me, (byte) 0, (byte) 0);
		assertFalse(shows(hud(), 107, 80, ImageAssets.itemIcons[70]));
	}

	@Test(timeout = 60000)
	public void theProgressBarSendsItsCommandWhenFullUnlessTheServerInterruptsIt() throws Exception {
		HudController hud = HudController.getInstance();
		// The packet's payload goes out after the command, which gives the queued entry
		// {0x00070009, 77}.
		Packet done = new Packet((byte) 0);
		done.writeInt(77);
		// A length of 2 means the bar fills on the second drawHud, and only then sends the
		// command.
		hud.showProgress("采集中", 2, 0x00070009, done);
		hud();
		assertTrue(hud.isProgressShown() && queued().isEmpty());
		hud();
		assertFalse(hud.isProgressShown());
		assertArrayEquals(new int[] { 0x00070009, 77 }, queued().get(0));
		hud.showProgress("采集中", 2, 0x00070009, done);
		hud();
		// 0x01040015 arrives in mid-fill and closes the bar without sending, so the queue still
		// holds only the packet from the first run.
		receive(0x01040015);
		hud();
		assertFalse(hud.isProgressShown());
		assertEquals(1, queued().size());
	}

	@Test(timeout = 60000)
	public void aServerMessageBoxShowsAndItsButtonsSendTheirCodes() throws Exception {
		// The stand-in's team invitation: 0x010B0004 type 1, the inviter's id the callback of both buttons.
		Entity inviter = named("路人乙");
		// Type, text, the two button labels, their two command codes and the inviter's id, which
		// both buttons carry.
		Object[] box = { (byte) 1, "路人乙邀请你加入队伍", "同意", "拒绝", 0x00130002, 0x00130003, inviter.entityId };
		receive(0x010B0004, box);
		assertTrue(MessageBox.isVisible());
		// The left button, 同意, at the box's bottom left; the right button, 拒绝, is tapped at (673,
		// 297).
		tap(127, 297);
		assertFalse(MessageBox.isVisible());
		until("the roster the stand-in sends on 同意", () -> HudController.entryCount == 2 && "路人乙".equals(HudController.names[0]));
		receive(0x010B0004, box);
		tap(673, 297);
		until("the stand-in's answer to 拒绝", () -> ChatPanel.getInstance().messages.length > 0
				&& ChatPanel.getInstance().messages[0].text.startsWith("你拒绝了路人乙的组队邀请"));
	}

	@Test(timeout = 60000)
	public void aMessageBoxCodeThatAsksAgainSendsOnlyAfterTheSecondOkAndZeroOnlyCloses() throws Exception {
		// With code 167837701 the first OK does not send but keeps the box open, and a second OK
		// is needed before anything goes out.
		MessageBox.show("清空邮箱?", "确定", "返回", 167837701, 0);
		GameView.pressKey(17);
		MessageBox.handleInput();
		assertTrue(MessageBox.isVisible() && queued().isEmpty());
		// Key 18 closes the box with nothing sent.
		GameView.pressKey(18);
		MessageBox.handleInput();
		assertFalse(MessageBox.isVisible() || !queued().isEmpty());
		MessageBox.show("清空邮箱?", "确定", "返回", 167837701, 0);
		for (int i = 0; i < 2; i++) {
			GameView.pressKey(17);
			MessageBox.handleInput();
		}
		assertFalse(MessageBox.isVisible());
		// After two OKs the one packet sent is the bare command 589828.
		assertArrayEquals(new int[] { 589828 }, queued().get(0));
	}

	@Test(timeout = 60000)
	public void theRightSoftKeyOpensTheNineGridWhoseCellsOpenTheirMenusAndBackReturnsToIt() throws Exception {
		// The right soft key's corner, which opens the nine-cell grid and, tapped again, closes
		// it.
		tap(770, 455);
		assertTrue(HudController.menuOpen);
		// 4.社交: the first tap selects the cell, the second opens its menu; its last entry, 返回, goes back to the grid.
		tap(270, 208);
		tap(270, 208);
		// Opening the cell's menu closes the grid, and the menu's first command comes from
		// MenuActionTable.socialCodes.
		assertTrue(HudController.playerMenu.isOpen() && !HudController.menuOpen);
		assertEquals(MenuActionTable.socialCodes[0], HudController.playerMenu.getCommandId(0));
		hud();
		// The menu is drawn before it is tapped; the first tap selects 返回 and the second activates
		// it.
		tap(400, 410);
		tap(400, 410);
		assertTrue(HudController.menuOpen && !HudController.playerMenu.isOpen());
		tap(770, 455);
		assertFalse(HudController.menuOpen);
	}

	@Test(timeout = 60000)
	public void theLeftSoftKeyOpensTheQuickMenuAndItsBackClosesIt() throws Exception {
		// The left soft key's corner; its menu's second entry carries command 131091.
		tap(60, 455);
		assertTrue(HudController.systemMenu.isOpen());
		assertEquals(131091, HudController.systemMenu.getCommandId(1));
		hud();
		tap(400, 437);
		tap(400, 437);
		assertFalse(HudController.systemMenu.isOpen());
	}

	@Test(timeout = 60000)
	public void aTapOnAnotherPlayerWalksToHimAndOpensThePlayerMenuWhoseEntriesTakeATap() throws Exception {
		Entity other = named("路人甲");
		// Entities hold map positions, so the camera offset is taken away to turn them into screen
		// coordinates.
		tap(other.screenX - MapUtil.getCameraX(), other.screenY - MapUtil.getCameraY());
		until("the player menu", HudController.chatMenu::isOpen);
		// One game frame and one HUD draw lay out the open menu before its entries are tapped.
		Client.frame();
		hud();
		// 邀请组队, the fourth entry: sent with the target's id, and the menu closes.
		tap(400, 215);
		tap(400, 215);
		assertFalse(HudController.chatMenu.isOpen());
	}

	@Test(timeout = 60000)
	public void aNoticeSlidesInAndHoldsAgainInTheSlotTheLastOneLeft() throws Exception {
		// Gold markup for the text "7 ", measured into an icon sprite that is used as the notice.
		TextLayout.getInstance().load("</#ffff00>7 ");
		IconSprite gold = TextLayout.getInstance().measure();
		EffectLayer notices = new EffectLayer();
		// One-pixel buffer for reading the frame's rightmost column at row 61.
		int[] edge = new int[1];
		for (int n = 0; n < 2; n++) {
			notices.add(gold);
			// in from the right edge within 10 updates, where it holds for 26, then out within 10
			for (int i = 0; i < 10; i++) {
				notices.update();
			}
			Image frame = Image.create(800, 480);
			notices.drawOverlay(frame.getPainter());
			// An alpha byte of 0xFF means the notice covers the right edge at that point.
			frame.getPixels(edge, 1, 799, 61, 1, 1);
			assertEquals("notice " + n, 0xFF, edge[0] >>> 24);
			// 10 + 40 = 50 updates outlast the 10 in, 26 held and 10 out, so the next notice
			// starts after the first has gone.
			for (int i = 0; i < 40; i++) {
				notices.update();
			}
		}
	}
}
