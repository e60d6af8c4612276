package com.galmelix.userinterface;

import android.widget.CheckBox;
import android.widget.CompoundButton;

final class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
	private final ChoiceItem mChoiceItem;
	private final CheckBox mCheckBox;
	private UIActivity uiActivity;

	CheckBoxListener(UIActivity paramUIActivity,
			ChoiceItem paramChoiceItem, CheckBox paramCheckBox) {
		this.uiActivity = paramUIActivity;
		this.mChoiceItem = paramChoiceItem;
		this.mCheckBox = paramCheckBox;
	}

	public void onCheckedChanged(CompoundButton paramCompoundButton,
			boolean paramBoolean) {
		this.mChoiceItem.setChecked(this.mCheckBox.isChecked());
	}
}
