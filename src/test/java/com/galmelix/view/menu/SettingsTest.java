/*
 * Drives the client through its settings lists, 银瓶儿's dialog and the exit prompts using key codes
 * and taps, then checks the screen ids, stored arrays and entity fields that result. Each test
 * starts from a fresh entry into the map, followed by a short run of frames so the entry packets
 * are handled before any key is sent. The helpers build on one another: setting presses the menu
 * path and then calls choose, and talk taps 银瓶儿 and then calls choose. After each step the tests
 * read the top screen id through RoleListTest.top.
 */
package com.galmelix.view.menu;

import static com.galmelix.Client.frame;
import static com.galmelix.Client.key;
import static com.galmelix.Client.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;

import com.galmelix.Client;
import com.galmelix.dispatch.DataIds;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Packet;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.sprite.ChatMessage;
import com.galmelix.view.sprite.ChatPanel;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.ObjectManager;

import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings (画质, 焦点, 功能, the phone's keys), the novice guide, the account prompts and leaving,
 * in the map of the game-server stand-in: 银瓶儿 stands at (176, 368), 路人丙 at (560, 336).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void enter() throws Exception {
		Client.enter();
		// Runs before every test, so each test's first key follows the packets the server sends
		// after entry.
		settle();
	}

	// The packets that follow the entry (hotbar, HUD, chat) arrive first.
	private static void settle() throws Exception {
		// Ten rounds of a 30 ms sleep and one frame give about 300 ms of waiting, and every frame
		// handles whatever arrived during the pause before it.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			frame();
		}
	}

	/**
	 * Reads the top screen id the same way RoleListTest does; -1 means no screen is open, as the
	 * quality test asserts after pressing back.
	 */
	private static int top() {
		return RoleListTest.top();
	}

	/** The menu, *.设置 (row 3, column 0, reached from the top left), then the nth entry of its list. */
	private static void setting(int entry, int screen) throws Exception {
		// After the leading 18, three ups (11) and two lefts (10) run the selection into the
		// top-left corner whatever was selected before; three downs (13) then reach row 3, column
		// 0, and 17 opens it.
		for (int k : new int[] { 18, 11, 11, 11, 10, 10, 13, 13, 13, 17 }) {
			key(k);
		}
		choose(entry);
		// until polls because the list screen opens only after the client handles the step; the
		// caller passes the expected id, for example 74 for 画质.
		until("screen " + screen, () -> top() == screen);
	}

	/** Row n of the list in focus (its first row is selected), confirmed. */
	private static void choose(int row) throws Exception {
		// Each 13 moves the selection down one row from the first, so choose(2) sends 13, 13, 17
		// and choose(0) confirms the first row directly.
		for (int i = 0; i < row; i++) {
			key(13);
		}
		key(17);
	}

	/** Walks to a tile (it stops where it steps on it). */
	private static void walk(int tx, int ty) throws Exception {
		// Aims at the centre of the tile: tile 10 gives 10 * 32 + 16 = 336 pixels.
		ObjectManager.player.setTarget(tx * 32 + 16, ty * 32 + 16);
		// Integer division maps a pixel back to its tile (336 / 32 = 10), so the wait ends as soon
		// as the player is anywhere on the tile, not only at its centre.
		until("on " + tx + "," + ty, () -> ObjectManager.player.screenX / 32 == tx && ObjectManager.player.screenY / 32 == ty);
		settle();
	}

	/** A tap on 银瓶儿 walks to her and opens her dialog: 新手指引, 修改角色名, 修改密码, 按键与网络设置, 告辞. */
	private static void talk(int row) throws Exception {
		// Touches are in screen coordinates, so the camera offset is subtracted from 银瓶儿's map
		// position; a down followed by an up forms one tap.
		Client.touch(MotionEvent.ACTION_DOWN, 176 - MapUtil.getCameraX(), 368 - MapUtil.getCameraY());
		Client.touch(MotionEvent.ACTION_UP, 176 - MapUtil.getCameraX(), 368 - MapUtil.getCameraY());
		// Screen 4 is her dialog; it opens only after the walk to her, which is why the code
		// polls.
		until("银瓶儿's dialog", () -> top() == 4);
		choose(row);
	}

	/** A new automatic pick; with none in reach the player itself stays the target. */
	private static Entity pick() throws Exception {
		// Resetting the target to the player first means any other result must come from a new
		// pick made during the single frame.
		ObjectManager.setCurrentTarget(ObjectManager.player);
		ObjectManager.getPlayer().setAutoSearch(true);
		frame();
		return ObjectManager.getCurrentTarget();
	}

	@Test(timeout = 60000)
	public void theChosenQualityIsShownOnTheHudAndStored() throws Exception {
		// Entry 1 is 画质, whose list is screen 74; choose(2) picks its third row, 低级, which is
		// stored as 2.
		setting(1, 74);
		choose(2);
		assertEquals("低级 on the HUD icon", 2, HudController.getQuality());
		// Reads one int stored under qualityInfo; its first element must equal the chosen row.
		assertEquals(2, DialogHelper.loadIntArray("qualityInfo", 1)[0]);
		key(18);
		assertEquals(-1, top());
	}

	@Test(timeout = 60000)
	public void theFocusModeDecidesWhichTargetIsPicked() throws Exception {
		// onto 路人甲's tile: a player is the nearest
		walk(10, 12);
		// Entry 2 is 焦点, screen 83; row 1 is 任务模式 and row 0 is 自由模式, as the assertion messages
		// name them.
		setting(2, 83);
		choose(1);
		key(18);
		// The nearest entity here is 路人甲, whose type the assertion takes to be 1, so 任务模式 must
		// pick something with another type.
		assertNotEquals("任务模式: monsters, NPCs, materials only", 1, pick().type);
		setting(2, 83);
		choose(0);
		key(18);
		assertEquals("自由模式: the nearest", "路人甲", pick().spriteName);
	}

	@Test(timeout = 60000)
	public void refusingTradeIsStoredSentOnEnteringAndTurnsAnotherRolesOfferDown() throws Exception {
		// Entry 5 is 功能, screen 228; choosing row 1 sets the middle of the three stored refuse
		// flags, as the expected bytes {0, 1, 0} show.
		setting(5, 228);
		choose(1);
		key(18);
		assertArrayEquals(new byte[] { 0, 1, 0 }, DialogHelper.loadBytes(DataIds.refuseFlagsKey));
		// a new role: the stored flags go with its entry, so 路人丙's offer next to him fails
		Client.start();
		Client.quickEnter();
		settle();
		// Tile (16, 10) is beside 路人丙: his x of 560 gives tile 560 / 32 = 17, and his y of 336
		// gives tile 10.
		walk(16, 10);
		until("路人丙's words", () -> {
			for (ChatMessage m : ChatPanel.getInstance().privateMessages) {
				if (m.text.contains("拒绝交易")) {
					return true;
				}
			}
			return false;
		});
		// The refusal is seen as his private message containing 拒绝交易, with no trade box shown.
		assertFalse("no trade box", MessageBox.isVisible());
	}

	@Test(timeout = 60000)
	public void theKeyScreenRecordsEightPressesAndStoresThem() throws Exception {
		// Row 3 of 银瓶儿's dialog, 按键与网络设置, opens screen 219; then 13 and 17 pick its second row,
		// the key screen 218.
		talk(3);
		until("the key and network settings", () -> top() == 219);
		key(13);
		key(17);
		until("the key screen", () -> top() == 218);
		// the soft keys, up, down, left, right, the centre, then any key to close
		for (int code : new int[] { 1, 2, 19, 20, 21, 22, 23, 62 }) {
			assertEquals(218, top());
			Client.press(code);
		}
		assertEquals("closed", 219, top());
		int[] stored = DialogHelper.loadIntArray("keyInfo", 8);
		// The seven recorded codes are stored as pressed, while the last slot holds 1024 instead
		// of the closing key's code.
		assertArrayEquals(new int[] { 1, 2, 19, 20, 21, 22, 23, 1024 }, stored);
	}

	@Test(timeout = 60000)
	public void theStoredKeysAreLoadedAtStartAndPressTheirGameKeys() throws Exception {
		// as the key screen stores them (F1-F7 for the soft keys, up, down, left, right, the centre); a new start loads them
		DialogHelper.saveIntArray(new int[] { 131, 132, 133, 134, 135, 136, 137, 1024 }, "keyInfo");
		Client.start();
		Client.quickEnter();
		settle();
		int x = ObjectManager.player.screenX;
		Client.press(136);
		// x is captured before the press, so the player must move past where it stood.
		until("walking right", () -> ObjectManager.player.screenX > x);
		Client.press(132);
		assertTrue("the nine-grid", HudController.menuOpen);
	}

	@Test(timeout = 60000)
	public void aNewRoleIsLedThroughTheNoviceGuideToItsLastScreen() throws Exception {
		// Row 0, 新手指引, leads to the guide's offer, screen 65; each 17 then steps to 102 and 86.
		talk(0);
		until("the guide's offer", () -> top() == 65);
		key(17);
		assertEquals(102, top());
		key(17);
		assertEquals(86, top());
		// Up, left, down and right are each tried up to five times, but the inner loop stops as
		// soon as screen 86 gives way, so no further direction keys are sent once the tip appears.
		for (int k : new int[] { 11, 13, 10, 12 }) {
			for (int i = 0; i < 5 && top() == 86; i++) {
				key(k);
			}
		}
		until("the NPC tip", () -> top() == 87);
		// confirm on each screen; back on the reward screens; 17 17 picks a menu's first entry
		int[][] steps = { { 17, 88 }, { 17, 89 }, { 17, 0, 17, 90 }, { 17, 92 }, { 17, 0, 17, 93 }, { 18, 94 },
				{ 17, 95 }, { 17, 0, 17, 0, 18, 96 }, { 18, 97 }, { 17, 98 }, { 17, 0, 17, 0, 18, 80 } };
		// The last number of each step is the expected screen and the rest are keys, except that 0
		// means waiting until the client is idle, so a menu's reply arrives before the next 17.
		for (int[] step : steps) {
			for (int i = 0; i < step.length - 1; i++) {
				if (step[i] == 0) {
					until("the reply", Client::idle);
				} else {
					key(step[i]);
				}
			}
			int screen = step[step.length - 1];
			// For example, {18, 94} sends back once and then waits for screen 94.
			until("screen " + screen, () -> top() == screen);
		}
	}

	@Test(timeout = 60000)
	public void theRenamePromptChangesTheNameTheServerKeeps() throws Exception {
		talk(1);
		until("the rename prompt", () -> top() == 80);
		key(17);
		// Fills field 0 of the form with the new name; the name over the player changes first,
		// then the server's message box appears.
		Client.fill(Client.form(), 0, "小改");
		until("the new name over the player", () -> "小改".equals(ObjectManager.player.nameText));
		until("the server's word", MessageBox::isVisible);
		key(17);
		// Going back to the role list, slot 0 must start with the new name, which shows the server
		// kept it.
		RoleListTest.chooseRole();
		until("the role list", () -> top() == 21 && RoleListTest.slot(0).getText().startsWith("小改"));
	}

	@Test(timeout = 60000)
	public void leavingAsksAndASecondLoginGetsTheExitPrompts() throws Exception {
		// The same path as setting() reaches row 3, column 0; 12 moves right to column 1, 17 opens
		// it, and 13 then 17 picks its second entry, which asks with an Android AlertDialog.
		for (int k : new int[] { 18, 11, 11, 11, 10, 10, 13, 13, 13, 12, 17, 13, 17 }) {
			key(k);
		}
		AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(asked.isShowing());
		// The negative button keeps the session, which the second login below needs because it
		// uses the player's entity id.
		asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// the same account from elsewhere: logging in asks (215), entering with the role forces (216)
		try (Socket other = new Socket(GameView.getLoginInfo(2), Integer.parseInt(GameView.getLoginInfo(7)))) {
			DataOutputStream out = new DataOutputStream(other.getOutputStream());
			// A 20-byte handshake whose first two bytes come from login info entries 4 and 5; the
			// rest stay zero.
			byte[] handshake = new byte[20];
			handshake[0] = (byte) Integer.parseInt(GameView.getLoginInfo(4));
			handshake[1] = (byte) Integer.parseInt(GameView.getLoginInfo(5));
			out.write(handshake);
			Packet login = new Packet((byte) 0);
			// The login packet carries a command int, a version string, an empty string, the 800 x
			// 480 screen size, then the account from login info 0 followed by three empty strings.
			login.writeInt(0x00020004);
			login.writeString("2.0.0.0");
			login.writeString("");
			login.writeInt(800);
			login.writeInt(480);
			for (String s : new String[] { GameView.getLoginInfo(0), "", "", "" }) {
				login.writeString(s);
			}
			send(out, login);
			until("the soft exit prompt", () -> top() == 215);
			Packet enter = new Packet((byte) 0);
			enter.writeInt(0x00020005);
			// Entering with the role already in play turns the soft prompt (215) into the forced
			// one (216).
			enter.writeInt(ObjectManager.player.entityId);
			send(out, enter);
			until("the forced exit prompt", () -> top() == 216);
		}
	}

	/**
	 * Frames each packet as the 4-byte big-endian length written by writeInt, followed by its
	 * bytes; flush sends it at once so the polling waits below can see the reply.
	 */
	private static void send(DataOutputStream out, Packet p) throws Exception {
		byte[] b = p.toByteArray();
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}
}
