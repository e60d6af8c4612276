/*
 * Handles the dialog's single neutral button by closing the dialog.
 */
package com.galmelix.userinterface;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {

	private UIActivity uiActivity;

	DismissListener(UIActivity activity) {
		this.uiActivity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
