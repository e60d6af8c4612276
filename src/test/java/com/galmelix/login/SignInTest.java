package com.galmelix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galmelix.markup.DialogHelper;
import com.galmelix.stubs.SignInServer;
import com.galmelix.view.canvas.GameActivity;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.ActionButton;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.ItemList;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.menu.ListItem;
import com.galmelix.view.menu.MessageBox;
import com.galmelix.view.menu.NoviceScreen;
import com.galmelix.view.menu.SplashScreen;
import com.galmelix.view.menu.TaskHelper;
import com.galmelix.view.menu.TextList;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in against the stand-in, through the calls the login screen's buttons and forms make. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static SignInServer server;
	private final GameContext stack = GameContext.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		server = SignInServer.start(0, "127.0.0.1", 5001);
		System.setProperty("galmelix.api", "http://127.0.0.1:" + server.port());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void openLogin() {
		new GameView(Robolectric.buildActivity(GameActivity.class).get());
		stack.reset();
		GameView.clearLoginInfo();
	}

	/** Waits for the request's outcome: true for the given screen (a server list filled), false for a message box (dismissed). */
	private boolean answer(int screen) throws InterruptedException {
		BooleanSupplier done = () -> MessageBox.isVisible() || stack.getScreen(screen) != null
				&& (screen == 79 || ((ItemList) stack.getScreen(screen).findChildById(164)).items.size() > 0);
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean();) {
			assertTrue("no answer", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		boolean box = MessageBox.isVisible();
		while (MessageBox.isVisible()) {
			MessageBox.dismiss();
		}
		return !box;
	}

	/** From a fresh login screen, as its 登录 button does. */
	private boolean login(String name, String password) throws InterruptedException {
		stack.reset();
		SplashScreen.runStage(1);
		LoginHandler.startLoginThread(name, password, "2.0.0.0");
		return answer(42);
	}

	/** From a fresh login screen, as the 用户注册 form's 确认 does. */
	private boolean register(String name, String password, String superPassword) throws InterruptedException {
		stack.reset();
		SplashScreen.runStage(1);
		LoginHandler.startCreateRoleThread(name, GameView.clientId, "2011", password, superPassword,
				GameView.platform, "2.0.0.0", GameView.deviceId);
		return answer(42);
	}

	/** As the 修改密码 form's 确认 does; the outcome is always a message box. */
	private void changePassword(String name, String flag, String old, String now) throws InterruptedException {
		LoginHandler.startPasswordUpdateWithOld(name, flag, old, now);
		assertFalse(answer(-1));
	}

	private static void assertServerList(NoviceScreen screen) {
		ItemList list = (ItemList) screen.findChildById(164);
		assertEquals(1, list.items.size());
		ListItem row = (ListItem) list.items.get(0);
		assertEquals("</#00ff00>Local1", row.getLabel(0).getText());
		assertEquals("</#00ff00>正常", row.getLabel(1).getText());
		assertEquals("1", row.getStatus());
		assertEquals("127.0.0.1:5001", row.getIp() + ":" + row.getPort());
	}

	@Test(timeout = 60000)
	public void registeringLogsInListsTheServerAndStoresTheAccount() throws Exception {
		assertTrue(register("alice1", "pw123", "super9"));
		assertServerList(stack.getCurrentScreen());
		NoviceScreen login = stack.getScreen(20);
		assertEquals("alice1", ((TaskHelper) login.findChildById(51)).getText());
		assertEquals("pw123", ((TaskHelper) login.findChildById(52)).getText());
		assertTrue("保存密码 ticked", ((ActionButton) login.findChildById(67)).expanded);
		assertEquals(1, GameView.loadSaveLogin());
		// as after a restart: the stored account fills the login screen when it opens again
		GameView.setLoginInfo(0, "");
		GameView.setLoginInfo(1, "");
		GameView.loadLoginInfo();
		stack.reset();
		SplashScreen.runStage(1);
		login = stack.getScreen(20);
		assertEquals("alice1", ((TaskHelper) login.findChildById(51)).getText());
		assertEquals("pw123", ((TaskHelper) login.findChildById(52)).getText());
		assertTrue(((ActionButton) login.findChildById(67)).expanded);
	}

	@Test(timeout = 60000)
	public void aTakenOrInvalidNameOrAWrongPasswordOnlyShowsAMessage() throws Exception {
		assertTrue(register("bob22", "pw123", ""));
		assertFalse("用户ID已存在", register("bob22", "other1", ""));
		assertFalse("用户名和密码不合法", register("ab", "pw123", ""));
		assertFalse("密码不正确", login("bob22", "wrong1"));
		assertFalse("用户不存在", login("nobody7", "pw123"));
		assertNull(stack.getScreen(42));
	}

	@Test(timeout = 60000)
	public void aPasswordWithAnAmpersandIsSentWhole() throws Exception {
		assertTrue(register("frank6", "pw123", ""));
		assertFalse("密码不正确", login("frank6", "pw123&"));
	}

	@Test(timeout = 60000)
	public void aChangedPasswordIsStoredAndReplacesTheOldOne() throws Exception {
		assertTrue(register("dave44", "pw123", "super9"));
		changePassword("dave44", "1", "wrong1", "x12345");
		assertEquals("pw123", GameView.getLoginInfo(1));
		changePassword("dave44", "1", "pw123", "newpw5");
		assertEquals("newpw5", DialogHelper.loadStringArray("loginInfo", 2)[1]);
		assertFalse(login("dave44", "pw123"));
		assertTrue(login("dave44", "newpw5"));
	}

	@Test(timeout = 60000)
	public void quickEnterOnAFirstRunCreatesAnAccountAndOpensRoleCreation() throws Exception {
		SplashScreen.runStage(0);
		assertTrue(answer(79));
		NoviceScreen screen = stack.getCurrentScreen();
		assertEquals(79, screen.screenId);
		for (int id = 59; id <= 62; id++) {
			assertFalse(((TextList) screen.findChildById(id)).getContent().isEmpty());
		}
		String[] stored = DialogHelper.loadStringArray("loginInfo", 8);
		assertTrue(stored[0].startsWith("u"));
		assertEquals("127.0.0.1 5001 1", stored[2] + " " + stored[7] + " " + stored[3]);
		assertTrue("the new account logs in", login(stored[0], stored[1]));
	}

	@Test(timeout = 60000)
	public void dangleLoginListsTheServerAsScreen221() throws Exception {
		assertTrue(register("erin55", "pw123", ""));
		stack.reset();
		SplashScreen.runStage(5);
		assertEquals(220, stack.getCurrentScreen().screenId);
		LoginHandler.startQuickLoginThread("dl_erin55", "pw123", GameView.platform, "2.0.0.0", GameView.deviceId);
		assertTrue(answer(221));
		assertServerList(stack.getScreen(221));
	}

	@Test
	public void theRoleCreationLayoutHasItsFourSelectors() {
		LayoutLoader.getInstance().loadLayout("ui/dat/newPlayer_5800.ui", 22, true, "ui/dat/newPlayer_5800.dat");
		NoviceScreen screen = stack.getScreen(22);
		assertEquals("体型1 阵营1 发型1 脸型1", ((TextList) screen.findChildById(59)).getContent() + " "
				+ ((TextList) screen.findChildById(60)).getContent() + " "
				+ ((TextList) screen.findChildById(61)).getContent() + " "
				+ ((TextList) screen.findChildById(62)).getContent());
	}
}
