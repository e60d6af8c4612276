package com.galmelix.userinterface;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {

	private UIActivity uiActivity;

	DismissListener(UIActivity paramUIActivity) {
		this.uiActivity = paramUIActivity;
	}

	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		paramDialogInterface.dismiss();
	}
}
