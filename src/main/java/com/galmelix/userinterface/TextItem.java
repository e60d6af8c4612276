package com.galmelix.userinterface;

public final class TextItem implements FormItem {
	private int inputType = ((int) 0);
	private int maxLength = ((int) 0);
	private String label = ((String) "");
	private String value = ((String) "");
	private String currentValue = ((String) "");

	public TextItem(String paramString1, String paramString2, int paramInt1,
			int paramInt2) {
		this.label = paramString1;
		this.value = paramString2;
		this.currentValue = this.value;
		this.maxLength = paramInt1;
		this.inputType = paramInt2;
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
