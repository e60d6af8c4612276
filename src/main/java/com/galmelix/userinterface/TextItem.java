/*
 * Describes a text field: its label, initial value, maximum length and an input type code (0 text,
 * 1 password, 2 number, as mapped by UIActivity). value stays the initial text, while currentValue
 * starts equal to it and is overwritten by InputWatcher on each edit, so read currentValue to get
 * what the user typed.
 */
package com.galmelix.userinterface;

public final class TextItem implements FormItem {
	private int inputType = 0;
	private int maxLength = 0;
	private String label = "";
	private String value = "";
	private String currentValue = "";

	public TextItem(String label, String value, int maxLength,
			int inputType) {
		this.label = label;
		this.value = value;
		this.currentValue = this.value;
		this.maxLength = maxLength;
		this.inputType = inputType;
	}

	public final String getLabel() {
		return this.label;
	}

	public final String getValue() {
		return this.value;
	}

	public final int getInputType() {
		return this.inputType;
	}

	public final int getMaxLength() {
		return this.maxLength;
	}

	public final String getCurrentValue() {
		return this.currentValue;
	}

	public final void setCurrentValue(String paramString) {
		this.currentValue = paramString;
	}

	public final int getType() {
		return 1;
	}
}
