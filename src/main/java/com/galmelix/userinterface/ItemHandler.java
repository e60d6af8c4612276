/*
 * Callback that SpinnerSelectListener invokes with a ChoiceItem after its selection changes.
 */
package com.galmelix.userinterface;

import java.io.Serializable;

public abstract class ItemHandler implements Serializable {
	public abstract void handleItem(BaseItem item);
}
