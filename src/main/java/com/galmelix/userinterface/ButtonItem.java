package com.galmelix.userinterface;

public final class ButtonItem implements FormItem {
	private int index = ((int) 0);
	private int margin = ((int) 0);
	private String label = ((String) null);

	public ButtonItem(String paramString, int paramInt1, int paramInt2) {
		this.label = paramString;
		this.index = paramInt1;
		this.margin = paramInt2;
	}

	public String getLabel() {
		return this.label;
	}

	public int getType() {
		return 2;
	}
}
