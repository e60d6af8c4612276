package com.galmelix.userinterface;

public final class ChoiceItem extends BaseItem implements FormItem {
	private String label = ((String) null);
	private int mode = ((int) 0);
	private String[] options = ((String[]) null);
	private OptionSlot[] slots = ((OptionSlot[]) null);
	private boolean checked = ((boolean) false);
	private int selectedIndex = ((int) 0);

	public ChoiceItem(String paramString) {
		this.label = paramString;
		this.mode = 2;
	}

	public ChoiceItem(String paramString, String[] paramArrayOfString) {
		this.label = paramString;
		this.mode = 4;
		this.options = paramArrayOfString;
		this.slots = null;
	}

	public final void setChecked(boolean paramBoolean) {
		this.checked = paramBoolean;
	}

	public final void setSelectedIndex(int paramInt) {
		this.selectedIndex = paramInt;
	}

	public final String getLabel() {
		return this.label;
	}

	public final boolean isChecked() {
		return this.checked;
	}

	public final String[] getOptions() {
		return this.options;
	}

	public final void setOptions(String option) {
		this.options = new String[] { option };
		this.slots = new OptionSlot[] { null };
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final int getType() {
		return 3;
	}
}
