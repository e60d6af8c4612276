/*
 * Does nothing on click, so the cancel button only closes the exit dialog.
 */
package com.galmelix.view.canvas;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

	CancelClickListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
