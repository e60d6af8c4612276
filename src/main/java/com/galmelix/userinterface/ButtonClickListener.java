/*
 * Routes a click on a form button to the holder's ButtonHandler, passing the matching ButtonItem.
 * A handler must be set on the FormHolder before any click, because getDataHandler's result is
 * used without a null check.
 */
package com.galmelix.userinterface;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
	private final ButtonItem mButtonItem;
	private final FormHolder mFormHolder;
	private UIActivity uiActivity;

	ButtonClickListener(UIActivity activity, FormHolder form,
			ButtonItem button) {
		this.uiActivity = activity;
		this.mFormHolder = form;
		this.mButtonItem = button;
	}

	public void onClick(View view) {
		this.mFormHolder.getDataHandler().handleButton(this.mButtonItem);
	}
}
