package com.galmelix.userinterface;

import android.view.View;
import android.widget.AdapterView;

final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	private final ChoiceItem mChoiceItem;
	private final FormHolder mFormHolder;
	private UIActivity uiActivity;

	SpinnerSelectListener(UIActivity paramUIActivity,
			FormHolder paramFormHolder, ChoiceItem paramChoiceItem) {
		this.uiActivity = paramUIActivity;
		this.mFormHolder = paramFormHolder;
		this.mChoiceItem = paramChoiceItem;
	}

	public void onItemSelected(AdapterView<?> paramAdapterView, View paramView,
			int paramInt, long paramLong) {
		this.mChoiceItem.setSelectedIndex(paramInt);
		if (this.mFormHolder.getFormHandler() != null) {
			this.mFormHolder.getFormHandler().handleItem(this.mChoiceItem);
		}
	}

	public void onNothingSelected(AdapterView<?> paramAdapterView) {
	}
}
