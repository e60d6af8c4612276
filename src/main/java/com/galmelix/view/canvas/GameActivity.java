package com.galmelix.view.canvas;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: a full-screen landscape window whose only content is the GameView.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(128, 128);
		setRequestedOrientation(0);
		requestWindowFeature(1);
		getWindow().setFlags(1024, 1024);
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
		System.exit(0);
	}
}
