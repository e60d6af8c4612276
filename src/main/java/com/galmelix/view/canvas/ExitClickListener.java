/*
 * Handles the exit dialog's confirm button: finishes the stored activity, then ends the process.
 */
package com.galmelix.view.canvas;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {

	ExitClickListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameView.activity.finish();
		System.exit(0);
	}
}
