package com.galmelix.userinterface;

import android.widget.Toast;

import java.io.Serializable;

public final class DialogHelper implements Serializable {
	public static String dialogTitle = ((String) "");
	public static String dialogMessage = ((String) "");
	private String message = ((String) null);
	private String title = ((String) null);
	private OptionSlot slot = ((OptionSlot) null);
	private Placeholder placeholder = ((Placeholder) null);
	private Toast toast = ((Toast) null);

	public DialogHelper(String paramString, String paramString2,
			Placeholder paramPlaceholderData) {
		title = paramString;
		message = paramString2;
		slot = null;
		placeholder = paramPlaceholderData;
	}

	public final void show() {
		this.dialogTitle = this.title;
		this.dialogMessage = this.message;
		UIActivity.instance.showDialog(1);
	}

	public final void setMessage(String paramString) {
		this.message = paramString;
	}
}
