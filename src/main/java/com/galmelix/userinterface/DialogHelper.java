/*
 * Shows a titled message through UIActivity's dialog 1. show copies this helper's title and
 * message into the static fields that onCreateDialog and onPrepareDialog read, so the last helper
 * shown wins. UIActivity.instance must already exist.
 */
package com.galmelix.userinterface;

import android.widget.Toast;

import java.io.Serializable;

public final class DialogHelper implements Serializable {
	public static String dialogTitle = "";
	public static String dialogMessage = "";
	private String message = null;
	private String title = null;
	private OptionSlot slot = null;
	private Placeholder placeholder = null;
	private Toast toast = null;

	public DialogHelper(String title, String message,
			Placeholder placeholder) {
		this.title = title;
		this.message = message;
		slot = null;
		this.placeholder = placeholder;
	}

	public final void show() {
		dialogTitle = this.title;
		dialogMessage = this.message;
		UIActivity.instance.showDialog(1);
	}

	/**
	 * Takes effect only on the next call to show.
	 */
	public final void setMessage(String message) {
		this.message = message;
	}
}
