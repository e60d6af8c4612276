/*
 * Drives the whole game under Robolectric from a text script. It starts local sign-in and game
 * servers, points the client at them, then replays taps, drags, keys, form input and dialog
 * answers line by line. Every input goes to the topmost window: a showing dialog, else the newest
 * activity in forms, else the game activity. After each input, pump runs the main looper in real
 * time so the game thread keeps drawing, opens the activities the game starts and retires finished
 * ones. shot combines the game's last posted frame from ScreenShadow with any open form and dialog
 * into a PNG.
 */
package com.galmelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galmelix.stubs.GameServer;
import com.galmelix.stubs.SignInServer;
import com.galmelix.view.canvas.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the game as a user would, on an 800x480 landscape screen, fed a script of user
 * input (-Dplay.script=FILE, one command a line, # starts a comment):
 *   tap X Y | drag X1 Y1 X2 Y2 | key CODE (Android key code, 4 = back)
 *   type N TEXT (text field N, from 0, of the open Android form) | press N (its button N, from 0)
 *   dialog N (answer the open Android dialog: 1 positive, 2 negative, 3 neutral button)
 *   wait N (frames of 120 ms) | shot NAME (what the screen shows, to target/frames/NAME.png)
 * Run only by: mvn -q test -Dtest=Play -Dplay.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	/**
	 * FRAME_MS is the unit of wait and also the pause after every input.
	 */
	private static final int W = 800, H = 480, FRAME_MS = 120;
	/**
	 * Holds the activities opened from the game's intents, newest last; top() and views() look at
	 * the last one.
	 */
	private final List<ActivityController<? extends Activity>> forms = new ArrayList<>();
	private Activity game;

	@Test
	public void play() throws Exception {
		String script = System.getProperty("play.script");
		// Without the property the test is skipped rather than failed, so a plain test run passes
		// over it.
		Assume.assumeTrue("no -Dplay.script", script != null);
		// Port 0 lets each server take a free port; the sign-in server is given the game server's
		// port so it can hand it out.
		GameServer gameServer = GameServer.start(0);
		SignInServer signIn = SignInServer.start(0, "127.0.0.1", gameServer.port());
		System.setProperty("galmelix.api", "http://127.0.0.1:" + signIn.port());
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Called after setup, because ScreenShadow.create only notifies the callbacks registered
		// by then.
		ScreenShadow.create(W, H);
		for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("play> " + line);
			// A limit of 3 keeps the spaces inside the TEXT of "type N TEXT" as one part.
			run(line.split("\\s+", 3));
		}
	}

	private void run(String[] c) throws Exception {
		switch (c[0]) {
		case "tap":
			touch(MotionEvent.ACTION_DOWN, num(c, 1), num(c, 2));
			touch(MotionEvent.ACTION_UP, num(c, 1), num(c, 2));
			break;
		case "drag": {
			// The split limit left Y1, X2 and Y2 joined in c[2], so they are split again. For
			// "drag 10 20 110 70" the five moves go to (30, 30), then (50, 40), and so on up to
			// (110, 70).
			String[] p = (c[1] + " " + c[2]).split("\\s+");
			int x1 = Integer.parseInt(p[0]), y1 = Integer.parseInt(p[1]);
			int x2 = Integer.parseInt(p[2]), y2 = Integer.parseInt(p[3]);
			touch(MotionEvent.ACTION_DOWN, x1, y1);
			for (int i = 1; i <= 5; i++) {
				touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
			}
			touch(MotionEvent.ACTION_UP, x2, y2);
			break;
		}
		case "key": {
			int code = num(c, 1);
			Dialog d = dialog();
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				// A key goes to a showing dialog first, since the dialog holds input over the
				// activity below it.
				KeyEvent e = new KeyEvent(action, code);
				if (d != null) {
					d.dispatchKeyEvent(e);
				} else {
					top().dispatchKeyEvent(e);
				}
			}
			break;
		}
		case "type":
			this.<EditText>views(EditText.class).get(num(c, 1)).setText(c.length > 2 ? c[2] : "");
			break;
		case "press":
			this.<Button>views(Button.class).get(num(c, 1)).performClick();
			break;
		case "dialog": {
			Dialog d = dialog();
			if (d == null) {
				throw new IllegalStateException("no dialog open");
			}
			((AlertDialog) d).getButton(-num(c, 1)).performClick();
			break;
		}
		case "wait":
			pump(num(c, 1) * FRAME_MS);
			// wait and shot return here, skipping the one-frame pause that follows every other
			// command.
			return;
		case "shot":
			shot(c[1]);
			return;
		default:
			throw new IllegalArgumentException("unknown command: " + c[0]);
		}
		pump(FRAME_MS);
	}

	private static int num(String[] c, int i) {
		// Takes only the first token, since the last split part may carry further words.
		return Integer.parseInt(c[i].split("\\s+")[0]);
	}

	/** Runs the UI thread's queue while real time passes for the game thread, and opens forms the game starts. */
	private void pump(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The do-while idles at least once, even for a zero wait; one started activity is opened
		// per pass.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				open(intent);
			}
			// Walks backwards so that removing an entry leaves the indices still to visit
			// unchanged; each finished form is driven through the rest of its lifecycle.
			for (int i = forms.size() - 1; i >= 0; i--) {
				if (forms.get(i).get().isFinishing()) {
					forms.remove(i).pause().stop().destroy();
				}
			}
			// A real sleep, not looper time, so the game thread advances along with the script.
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Starts the activity an intent names, as Android would resolve it. */
	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// Loads the resolved class by name and builds it with the same intent, so the intent's
		// extras reach it.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		forms.add(Robolectric.buildActivity(type, intent).setup());
	}

	private Activity top() {
		return forms.isEmpty() ? game : forms.get(forms.size() - 1).get();
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		top().dispatchTouchEvent(e);
		e.recycle();
	}

	/** The views of a kind in the open form, in layout order (check boxes are no buttons). */
	@SuppressWarnings("unchecked")
	private <T extends View> List<T> views(Class<T> type) {
		List<T> found = new ArrayList<>();
		List<View> todo = new ArrayList<>();
		todo.add(top().getWindow().getDecorView());
		while (!todo.isEmpty()) {
			View v = todo.remove(0);
			// CompoundButton extends Button, so check boxes are filtered out and press indexes
			// count plain buttons only.
			if (type.isInstance(v) && !(v instanceof CompoundButton)) {
				found.add((T) v);
			}
			if (v instanceof ViewGroup) {
				// Pushing children to the front in reverse keeps a depth-first pre-order: a root
				// with children A and B, where A has child C, yields A, C, B.
				for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
					todo.add(0, ((ViewGroup) v).getChildAt(i));
				}
			}
		}
		return found;
	}

	/** The game's last frame, with an open form over it and an open dialog on top, dimmed below. */
	private void shot(String name) throws Exception {
		// The frame copy from the holder is immutable and a Canvas needs a mutable bitmap, hence
		// the second copy.
		Bitmap screen = ScreenShadow.holder.frame().copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(screen);
		// The game activity itself is not drawn here: its picture comes only from the surface
		// frame.
		if (!forms.isEmpty()) {
			draw(canvas, top().getWindow().getDecorView());
		}
		Dialog d = dialog();
		if (d != null) {
			// Alpha 128 of 255 darkens everything already drawn to about half before the dialog
			// goes on top.
			canvas.drawARGB(128, 0, 0, 0);
			draw(canvas, d.getWindow().getDecorView());
		}
		File file = new File("target/frames/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Draws a window's view tree centred on the screen, laying it out first if it has no size. */
	private static void draw(Canvas canvas, View v) {
		// A window that was never laid out has zero width; measuring it AT_MOST the screen size
		// lets it wrap its content.
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.AT_MOST));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		canvas.save();
		// A 300x200 view is shifted by (250, 140); save and restore keep this shift from reaching
		// the next draw.
		canvas.translate((W - v.getWidth()) / 2f, (H - v.getHeight()) / 2f);
		v.draw(canvas);
		canvas.restore();
	}
}
