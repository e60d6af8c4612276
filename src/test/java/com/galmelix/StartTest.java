/*
 * Starts the game activity on an 800x480 screen and polls the frames ScreenShadow captures,
 * checking single pixels against the asset images expected at each stage. waitFor refreshes the
 * shared frame field from the holder and retries its check until it holds or its time runs out.
 * The shows, white and black helpers read only that field, so they are valid only inside waitFor's
 * checks. The stages are checked in order, each with its own time limit.
 */
package com.galmelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.galmelix.view.canvas.GameActivity;
import com.galmelix.view.canvas.GameView;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The program starts: the logos, then the loading steps, then the main menu (screen mode 4). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private Activity game;
	/**
	 * Static so the static helpers can read it; only waitFor writes it.
	 */
	private static Bitmap frame;

	@Test
	public void startShowsTheLogosThenTheLoadingStepsThenTheMainMenu() throws Exception {
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		ScreenShadow.create(800, 480);
		try {
			Bitmap logo0 = asset("logo_0.png"), logo1 = asset("logo_1.png");
			// The logo's centre pixel and a corner pixel must both match in the same frame.
			assertTrue("logo_0 on white", waitFor(() -> shows(logo0, 400, 240) && white(5, 5), 3000));
			assertTrue("logo_1 on black", waitFor(() -> shows(logo1, 400, 240) && black(5, 5), 4000));
			Bitmap loading = asset("ui/UIBase/loading.png");
			assertTrue("loading screen", waitFor(() -> shows(loading, 0, 0, 5, 5), 4000));
			Bitmap menu = asset("ui/UIBase/menu.png");
			Bitmap focus = asset("ui/UIBase/focusButton.png"), button = asset("ui/UIBase/smallButton.png");
			// The focus image sits at the first button's position, and rows one and four, each
			// step 86 pixels apart, show the plain button.
			assertTrue("main menu, first of five buttons selected", waitFor(() -> shows(menu, 0, 0, 400, 240)
					&& shows(focus, 31, 51, 4, 4) && shows(button, 31, 51 + 86, 4, 4)
					&& shows(button, 31, 51 + 86 * 4, 4, 4), 8000));
		} finally {
			// Runs even when an assertion fails.
			GameView.setScreenMode(15);
		}
	}

	private Bitmap asset(String path) throws Exception {
		try (InputStream in = game.getAssets().open(path)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/** The screen shows the centre of the image centred at (cx, cy). */
	private static boolean shows(Bitmap image, int cx, int cy) {
		// For a 200x100 image centred at (400, 240), the image is drawn at (300, 190) and its
		// pixel (100, 50) is compared with screen pixel (400, 240).
		return shows(image, cx - image.getWidth() / 2, cy - image.getHeight() / 2, image.getWidth() / 2,
				image.getHeight() / 2);
	}

	/** The screen shows the image's pixel (px, py), the image being drawn at (x, y). */
	private static boolean shows(Bitmap image, int x, int y, int px, int py) {
		// Uses exact colour equality, so it holds only where the image is drawn unscaled and
		// opaque at that pixel.
		return frame.getPixel(x + px, y + py) == image.getPixel(px, py);
	}

	private static boolean white(int x, int y) {
		return frame.getPixel(x, y) == 0xFFFFFFFF;
	}

	private static boolean black(int x, int y) {
		return frame.getPixel(x, y) == 0xFF000000;
	}

	private static boolean waitFor(BooleanSupplier seen, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// No frame is read until one has been posted, since front is blank before that.
			if (ScreenShadow.holder.posted() > 0) {
				frame = ScreenShadow.holder.frame();
				if (seen.getAsBoolean()) {
					return true;
				}
			}
			Thread.sleep(20);
		}
		// A limit of zero or less never checks at all.
		return false;
	}
}
