/*
 * Form entry that UIActivity draws as a button in the bottom row; getType returns 2, the code that
 * selects the button case.
 */
package com.galmelix.userinterface;

public final class ButtonItem implements FormItem {
	private int index = 0;
	private int margin = 0;
	private String label = null;

	public ButtonItem(String label, int index, int margin) {
		this.label = label;
		this.index = index;
		this.margin = margin;
	}

	public String getLabel() {
		return this.label;
	}

	public int getType() {
		return 2;
	}
}
