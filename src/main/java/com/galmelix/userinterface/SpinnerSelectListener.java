/*
 * Records the spinner position as the ChoiceItem's selected index. If the FormHolder has an
 * ItemHandler, it then passes the item to it so it can react at once; without a handler, the index
 * is only stored for later reads.
 */
package com.galmelix.userinterface;

import android.view.View;
import android.widget.AdapterView;

final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	private final ChoiceItem mChoiceItem;
	private final FormHolder mFormHolder;
	private UIActivity uiActivity;

	SpinnerSelectListener(UIActivity activity,
			FormHolder form, ChoiceItem choiceItem) {
		this.uiActivity = activity;
		this.mFormHolder = form;
		this.mChoiceItem = choiceItem;
	}

	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		this.mChoiceItem.setSelectedIndex(position);
		if (this.mFormHolder.getFormHandler() != null) {
			this.mFormHolder.getFormHandler().handleItem(this.mChoiceItem);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
