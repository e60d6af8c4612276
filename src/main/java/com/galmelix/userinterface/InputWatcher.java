/*
 * Keeps a TextItem in step with its EditText and trims input past maxLength. onTextChanged copies
 * the whole text into currentValue on every change, and afterTextChanged removes the overflow.
 */
package com.galmelix.userinterface;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class InputWatcher implements TextWatcher {

	private int maxLength;
	private CharSequence watchedText;
	private int selectionEnd;
	private EditText editText;
	private int selectionStart;
	private TextItem textItem;
	private UIActivity uiActivity;

	InputWatcher(UIActivity activity, EditText editText,
			int maxLength, TextItem textItem) {
		this.uiActivity = activity;
		this.editText = editText;
		this.maxLength = maxLength;
		this.textItem = textItem;
	}

	public void afterTextChanged(Editable s) {
		this.selectionStart = this.editText.getSelectionStart();
		this.selectionEnd = this.editText.getSelectionEnd();
		// Runs when the text recorded in beforeTextChanged is longer than maxLength and the cursor
		// is past the start. It deletes the character before the cursor plus any selection. For
		// example, with maxLength 4, typing a fifth character at the end gives a start of 5, so
		// delete(4, 5) removes that character.
		if (this.selectionStart > 0 && this.watchedText.length() > this.maxLength) {
			s.delete(-1 + this.selectionStart, this.selectionEnd);
			int selection = this.selectionStart;
			this.editText.setText(s);
			this.editText.setSelection(selection);
		}
	}

	public void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
		this.watchedText = s;
	}

	public void onTextChanged(CharSequence s, int start,
			int before, int count) {
		String text = this.editText.getText().toString();
		this.textItem.setCurrentValue(text);
	}
}
