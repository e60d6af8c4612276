/*
 * Drives the real client inside Robolectric for tests. start boots the loopback game and sign-in
 * servers once per run and rebuilds a GameView up to the main menu. frame reproduces one pass of
 * the game loop, and the key, touch, menu and form helpers feed input and then step a frame. until
 * polls frames with a 10 s limit, and enter chains start, menu cleanup and quickEnter to reach a
 * playable map. All state is static, so tests share it and must call start or enter first.
 */
package com.galmelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galmelix.net.SocketClient;
import com.galmelix.stubs.GameServer;
import com.galmelix.stubs.SignInServer;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameActivity;
import com.galmelix.view.canvas.GameFlow;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.menu.MessageBox;
import com.galmelix.view.menu.SplashScreen;
import com.galmelix.view.sprite.ObjectManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The client against the stand-in servers on loopback, run a frame of GameView's loop at a time
 * on the test thread (input by screen mode, then the network, then the mode's update; no drawing),
 * with touches given to the game view and forms opened as Android would open them.
 */
public final class Client {
	private static GameView view;
	/**
	 * Guards only the server start: the servers stay up for the whole run, while every start still
	 * resets the client.
	 */
	private static boolean started;

	private Client() {
	}

	/** Starts both stand-ins (once a run) and a new game view, loaded up to the main menu, with no login or connection. */
	public static void start() throws Exception {
		if (!started) {
			started = true;
			GameServer game = GameServer.start(0);
			// Port 0 lets each server pick a free port. The sign-in server is given the game
			// server's port, and the client finds the sign-in server through the galmelix.api
			// property.
			SignInServer signIn = SignInServer.start(0, "127.0.0.1", game.port());
			System.setProperty("galmelix.api", "http://127.0.0.1:" + signIn.port());
		}
		// Drops any earlier connection and the static game and object state, so each test starts
		// fresh.
		SocketClient.getInstance().close(true);
		GameContext.getInstance().reset();
		ObjectManager.clearAndForgetPlayer();
		view = new GameView(Robolectric.buildActivity(GameActivity.class).get());
		// A fixed 800x480 screen keeps width-dependent layout, such as chat wrapping, the same on
		// every run.
		GameView.screenWidth = 800;
		GameView.screenHeight = 480;
		GameView.clearLoginInfo();
		// the resident loading steps from the first, up to the main menu (entering a map leaves loadStep at its last)
		SplashScreen.loadStep = 0;
		GameView.setScreenMode(1);
		// Each call runs one loading step; the loop stops once screen mode 4 (the main menu) is
		// reached.
		while (mode() != 4) {
			SplashScreen.getInstance().advanceLoadStep();
		}
	}

	/**
	 * Reads a static field even if it is private; a renamed field fails here with
	 * NoSuchFieldException.
	 */
	private static Object field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static int mode() throws Exception {
		return (Integer) field(GameView.class, "screenMode");
	}

	/** In the map (screen mode 14, GameFlow mode 3) with the player and input switched on. */
	public static boolean playing() {
		try {
			return mode() == 14 && (Integer) field(GameFlow.class, "mode") == 3 && ObjectManager.player != null
					&& !(Boolean) field(GameView.class, "inputDisabled");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The input is not locked waiting for the server. */
	public static boolean idle() {
		try {
			return !(Boolean) field(GameView.class, "uiBusy");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One frame of GameView.run. */
	public static void frame() throws Exception {
		// Same order as the game loop: an open message box takes the input; otherwise keys go to
		// GameContext in mode 4 or to GameFlow in mode 14, and only while the input is not busy.
		// Network dispatch and flush run on every frame.
		if (MessageBox.isVisible()) {
			MessageBox.handleInput();
		} else if (idle()) {
			if (mode() == 4 && GameContext.getInstance().isOpen()) {
				GameContext.getInstance().handleKeys();
			} else if (mode() == 14) {
				GameFlow.handleKeys();
			}
		}
		SocketClient.getInstance().dispatchIncoming();
		SocketClient.getInstance().flushOutgoing();
		if (mode() == 14) {
			GameFlow.update();
		}
	}

	public static void key(int code) throws Exception {
		GameView.pressKey(code);
		frame();
	}

	public static void keys(int... codes) throws Exception {
		for (int k : codes) {
			key(k);
		}
	}

	/** A key of the phone (an Android key code) pressed on the game view, then a frame. */
	public static void press(int keyCode) throws Exception {
		view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frame();
	}

	/**
	 * The nine-grid menu (right soft key), the cell at row, column from the top left, confirmed;
	 * then, if entry >= 0, that entry of its submenu.
	 */
	public static void menu(int row, int column, int entry) throws Exception {
		// A fixed key sequence first puts the selection on the top-left cell. Then 13 steps rows,
		// 12 steps columns and 17 confirms; for example, menu(1, 2, -1) presses 13 once, 12 twice,
		// then 17, and picks no submenu entry.
		keys(18, 11, 11, 11, 10, 10);
		for (int n = 0; n < row; n++) {
			key(13);
		}
		for (int n = 0; n < column; n++) {
			key(12);
		}
		key(17);
		for (int n = 0; n < entry; n++) {
			key(13);
		}
		if (entry >= 0) {
			key(17);
		}
	}

	/** Runs frames until the client shows what is waited for, 10 s at most. */
	public static void until(String what, BooleanSupplier seen) throws Exception {
		// The condition is checked before each frame, so an already true condition returns without
		// running a frame. The 5 ms sleep gives the server threads time, and the assert fails the
		// test once 10 s have passed.
		for (long end = System.currentTimeMillis() + 10000; !seen.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("not seen: " + what, System.currentTimeMillis() < end);
			frame();
		}
	}

	/** Runs frames until a screen is on top and the server's answer has unlocked the input. */
	public static void top(int screen) throws Exception {
		// idle() is also required because the screen can be on top before the reply unlocks the
		// input.
		until("screen " + screen + " on top", () -> GameContext.getInstance().getCurrentScreen() != null
				&& GameContext.getInstance().getCurrentScreen().screenId == screen && idle());
	}

	/** start, the menus and message box a test before may have left open (they are static) closed, then quickEnter. */
	public static void enter() throws Exception {
		start();
		HudController.resetMenus();
		HudController.hideMenu();
		MessageBox.dismiss();
		quickEnter();
	}

	/** 快速进入 on a first run: quick registration, then 进入游戏 on the role creation screen, into the map. */
	public static void quickEnter() throws Exception {
		SplashScreen.runStage(0);
		until("role creation after quick registration", () -> GameContext.getInstance().getScreen(79) != null);
		// On the role creation screen: four moves with 13, then a confirm with 17.
		for (int k : new int[] { 13, 13, 13, 13, 17 }) {
			key(k);
		}
		until("the map", Client::playing);
	}

	/** A touch event at a logical pixel (the test's screen is not scaled), then a frame. */
	public static void touch(int action, int x, int y) throws Exception {
		long now = SystemClock.uptimeMillis();
		// The last argument is the meta state (none); the coordinates are passed unscaled.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
		frame();
	}

	/** The form the game last started, opened; its text fields and buttons are found in order. */
	public static Activity form() {
		// Takes the next started Intent from Robolectric's queue, so each call consumes one
		// started form.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("a form was started", intent != null);
		return Robolectric.buildActivity(UIActivity.class, intent).setup().get();
	}

	/** The views of a kind in a form, in layout order. */
	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> views(Activity form, Class<T> type) {
		List<T> found = new ArrayList<>();
		List<View> todo = new ArrayList<>();
		todo.add(form.getWindow().getDecorView());
		while (!todo.isEmpty()) {
			View v = todo.remove(0);
			// CompoundButton extends Button, so checkboxes and radio buttons are skipped;
			// otherwise they would shift the button indices that fill uses.
			if (type.isInstance(v) && !(v instanceof CompoundButton)) {
				found.add((T) v);
			}
			// Children are pushed to the front in reverse, so they come out next and in order,
			// which gives a depth-first, pre-order walk.
			for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
				todo.add(0, ((ViewGroup) v).getChildAt(i));
			}
		}
		return found;
	}

	/** Types into a form's text fields in order, then presses its button. */
	public static void fill(Activity form, int button, String... texts) {
		for (int i = 0; i < texts.length; i++) {
			// Field i gets texts[i]. The view tree is walked again for each text, and passing more
			// texts than there are fields throws IndexOutOfBoundsException.
			views(form, EditText.class).get(i).setText(texts[i]);
		}
		// button is an index among the non-compound buttons in layout order.
		views(form, Button.class).get(button).performClick();
	}
}
