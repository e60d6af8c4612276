/*
 * Copies a checkbox's new state into its ChoiceItem on every change, so button handlers can read
 * it later through isChecked. Unlike the spinner path, it notifies no ItemHandler.
 */
package com.galmelix.userinterface;

import android.widget.CheckBox;
import android.widget.CompoundButton;

final class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
	private final ChoiceItem mChoiceItem;
	private final CheckBox mCheckBox;
	private UIActivity uiActivity;

	CheckBoxListener(UIActivity activity,
			ChoiceItem choiceItem, CheckBox checkBox) {
		this.uiActivity = activity;
		this.mChoiceItem = choiceItem;
		this.mCheckBox = checkBox;
	}

	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		this.mChoiceItem.setChecked(this.mCheckBox.isChecked());
	}
}
