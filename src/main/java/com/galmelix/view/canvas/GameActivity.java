/*
 * Builds a kept-on, landscape, untitled, full-screen window holding a new GameView. It gives the
 * game thread two entry points: the exit dialog, posted to the UI thread, and a hard exit.
 */
package com.galmelix.view.canvas;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Launcher activity: a full-screen landscape window whose only content is the GameView.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Android accepts requestWindowFeature only before content is set, so this must stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GameView view = new GameView(this);
		setContentView(view);
		// GameView.onKeyDown sees the back key only while the view has focus.
		view.requestFocus();
	}

	/** Callers run on the game thread, so the dialog is built on the UI thread. */
	public void showExitDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				GameView.showExitDialog();
			}
		});
	}

	public void exit() {
		finish();
		// System.exit ends the process after finish, so no static game state carries into the next
		// launch.
		System.exit(0);
	}
}
