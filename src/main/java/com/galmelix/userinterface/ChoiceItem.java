/*
 * Holds a labeled choice and the user's answer, which listeners write back: a spinner sets
 * selectedIndex and a checkbox sets checked. UIActivity draws the item as a checkbox when it has
 * exactly one option and as a spinner otherwise.
 */
package com.galmelix.userinterface;

public final class ChoiceItem extends BaseItem implements FormItem {
	private String label = null;
	private int mode = 0;
	private String[] options = null;
	private OptionSlot[] slots = null;
	private boolean checked = false;
	private int selectedIndex = 0;

	/**
	 * Leaves options null, so setOptions must be called before the form is shown; UIActivity reads
	 * options.length.
	 */
	public ChoiceItem(String label) {
		this.label = label;
		this.mode = 2;
	}

	public ChoiceItem(String label, String[] options) {
		this.label = label;
		this.mode = 4;
		this.options = options;
		this.slots = null;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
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

	/**
	 * Replaces all options with this single one, so the item is drawn as a checkbox labeled with
	 * it.
	 */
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
