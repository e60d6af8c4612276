package com.galmelix.userinterface;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
	private final ButtonItem mButtonItem;
	private final FormHolder mFormHolder;
	private UIActivity uiActivity;

	ButtonClickListener(UIActivity paramUIActivity, FormHolder paramFormHolder,
			ButtonItem paramButtonItem) {
		this.uiActivity = paramUIActivity;
		this.mFormHolder = paramFormHolder;
		this.mButtonItem = paramButtonItem;
	}

	public void onClick(View paramView) {
		this.mFormHolder.getDataHandler().handleButton(this.mButtonItem);
	}
}
