/*
 * Goes from server choice to the role list, creates and deletes roles, enters the map and leaves
 * it again, all through key presses and Android forms. Each test registers a new account under its
 * own name, so every role list starts with three empty slots. The static helpers walk screens 42,
 * 21 and 22, and read a slot's role id from its amount field, which is 0 for an empty slot. The
 * last test leaves through the menu, closes the connection and checks that quick enter brings back
 * the same role.
 */
package com.galmelix.view.menu;

import static com.galmelix.Client.frame;
import static com.galmelix.Client.key;
import static com.galmelix.Client.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galmelix.Client;
import com.galmelix.login.LoginHandler;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ObjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The role list of the game-server stand-in: picking the server, creating, deleting, entering and leaving. */
@RunWith(RobolectricTestRunner.class)
public class RoleListTest {
	private final GameContext stack = GameContext.getInstance();

	@Before
	public void start() throws Exception {
		// No login yet: toRoleList registers and logs in.
		Client.start();
	}

	/** Registers an account (the login screen's form does so, then logs in) and picks the listed server. */
	static void toRoleList(String account) throws Exception {
		SplashScreen.runStage(1);
		LoginHandler.startRegisterThread(account, GameView.clientId, "2011", "pw123", "", GameView.platform,
				"2.0.0.0", GameView.deviceId);
		// Screen 42 is the server list; the test waits until its list, data type 164, has at least
		// one entry.
		until("the server list", () -> GameContext.getInstance().getScreen(42) != null
				&& ((ItemList) GameContext.getInstance().getScreen(42).findChildById(164)).items.size() > 0);
		// OK picks the first listed server, which leads to the role list, screen 21.
		key(17);
		until("the role list", () -> top() == 21);
	}

	static int top() {
		NoviceScreen s = GameContext.getInstance().getCurrentScreen();
		// -1 when no screen is open.
		return s == null ? -1 : s.screenId;
	}

	static ActionButton slot(int n) {
		// The slots are the controls with data types 70, 71 and 72.
		return (ActionButton) GameContext.getInstance().getScreen(21).findChildById(70 + n);
	}

	/** 创建 on the focused empty slot, then the name form of the creation screen. */
	static Activity nameForm() throws Exception {
		// OK on an empty slot opens the creation screen 22, and OK there opens the name form.
		key(17);
		assertEquals(22, top());
		key(17);
		return Client.form();
	}

	static void create(String name) throws Exception {
		Client.fill(nameForm(), 0, name);
		until("the role in the list", () -> top() == 21 && slot(0).getText().startsWith(name));
	}

	/** 操作, then the nth entry of the role menu (0 进入游戏, 1 删除角色). */
	static void roleMenu(int entry) throws Exception {
		// The role menu opens on entry 0, and each key 13 moves one entry down.
		key(17);
		for (int i = 0; i < entry; i++) {
			key(13);
		}
		key(17);
	}

	/** The menu (right soft key), 0.退出 (row 4, column 2, reached from the top left), 选择人物. */
	static void chooseRole() throws Exception {
		// 18 opens the menu; up three and left two reach the top left; down three and right one
		// reach row 4, column 2; 17 opens 退出 and 17 picks 选择人物.
		for (int k : new int[] { 18, 11, 11, 11, 10, 10, 13, 13, 13, 12, 17, 17 }) {
			key(k);
		}
	}

	@Test(timeout = 60000)
	public void pickingTheServerShowsTheRoleListOfTheAccount() throws Exception {
		toRoleList("amy01");
		// Both sign-in screens, 42 and 20, have been closed.
		assertNull("the sign-in screens closed", stack.getScreen(42));
		assertNull(stack.getScreen(20));
		for (int n = 0; n < 3; n++) {
			assertEquals("新建角色", slot(n).getText());
			assertEquals(0, slot(n).amount);
		}
		// The login info is read by index; after choosing the server, entry 3 is "1".
		assertEquals("1", GameView.getLoginInfo(3));
	}

	@Test(timeout = 60000)
	public void aTypedNameAddsTheRoleAndAnEmptyOneIsRefusedByTheForm() throws Exception {
		toRoleList("bea02");
		Activity form = nameForm();
		// A name that is only a space is refused by the form itself: a dialog shows, and the form
		// stays open.
		Client.fill(form, 0, " ");
		assertTrue("角色名不能为空", ShadowDialog.getLatestDialog().isShowing());
		assertFalse(form.isFinishing());
		frame();
		// After a frame the creation screen is still on top, so no request went out.
		assertEquals("nothing sent", 22, top());
		Client.fill(form, 0, "小贝");
		assertTrue(form.isFinishing());
		until("the role in the list", () -> top() == 21 && slot(0).getText().startsWith("小贝"));
		// A created role gets an id above 0 in its slot's amount.
		assertTrue(slot(0).amount > 0);
		assertEquals("新建角色", slot(1).getText());
	}

	@Test(timeout = 60000)
	public void deletingARoleAsksFirstThenRemovesIt() throws Exception {
		toRoleList("cat03");
		create("小猫");
		roleMenu(1);
		assertTrue(MessageBox.isVisible());
		// In this box OK is 取消, which keeps the role; key 18 confirms the delete.
		key(17);
		assertFalse("取消 keeps the role", MessageBox.isVisible());
		assertEquals(0, slot(0).getText().indexOf("小猫"));
		roleMenu(1);
		key(18);
		until("the slot empty", () -> slot(0).amount == 0);
		assertEquals("新建角色", slot(0).getText());
	}

	@Test(timeout = 60000)
	public void enteringShowsTheMapAndChoosingTheRoleInTheExitMenuReturnsToTheList() throws Exception {
		toRoleList("dan04");
		create("小丹");
		int id = slot(0).amount;
		roleMenu(0);
		until("the map", Client::playing);
		assertEquals(id, ObjectManager.player.entityId);
		// Entering stores the role id as login info entry 6.
		assertEquals(String.valueOf(id), GameView.getLoginInfo(6));
		chooseRole();
		until("the role list again", () -> top() == 21 && slot(0).amount == id);
	}

	@Test(timeout = 60000)
	public void quickRegistrationEntersTheMapAndQuickEnterLaterGoesStraightBack() throws Exception {
		Client.quickEnter();
		int id = ObjectManager.player.entityId;
		until("the role id stored", () -> String.valueOf(id).equals(GameView.getLoginInfo(6)));
		// leave: 选择人物, then back on the role list closes the connection
		chooseRole();
		until("the role list", () -> top() == 21);
		// Back on the role list closes the connection, and the stack reports no screen open.
		key(18);
		assertFalse(stack.isOpen());
		// Stage 0 enters again with the stored account and reaches the same role with no screen
		// left open.
		SplashScreen.runStage(0);
		until("the map again", () -> Client.playing() && ObjectManager.player.entityId == id);
		assertNull(stack.getCurrentScreen());
	}
}
