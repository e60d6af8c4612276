/*
 * Empty serializable type; ChoiceItem.setOptions fills its slot array with one null entry.
 */
package com.galmelix.userinterface;

import java.io.Serializable;

public final class OptionSlot implements Serializable {

	public OptionSlot() {
	}
}
