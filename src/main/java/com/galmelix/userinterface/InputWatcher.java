package com.galmelix.userinterface;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class InputWatcher implements TextWatcher {

	private int maxLength;
	private CharSequence charSequence;
	private int end;
	private EditText editText;
	private int start;
	private TextItem textItem;
	private UIActivity uiActivity;

	InputWatcher(UIActivity paramUIActivity, EditText paramEditText,
			int paramInt, TextItem paramTextItem) {
		this.uiActivity = paramUIActivity;
		this.editText = paramEditText;
		this.maxLength = paramInt;
		this.textItem = paramTextItem;
	}

	public void afterTextChanged(Editable paramEditable) {
		this.start = this.editText.getSelectionStart();
		this.end = this.editText.getSelectionEnd();
		if (this.start > 0 && this.charSequence.length() > this.maxLength) {
			paramEditable.delete(-1 + this.start, this.end);
			int i = this.start;
			this.editText.setText(paramEditable);
			this.editText.setSelection(i);
		}
	}

	public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1,
			int paramInt2, int paramInt3) {
		this.charSequence = paramCharSequence;
	}

	public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
			int paramInt2, int paramInt3) {
		String str = this.editText.getText().toString();
		this.textItem.setCurrentValue(str);
	}
}
