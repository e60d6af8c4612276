/*
 * Callback that ButtonClickListener invokes with the ButtonItem whose button was clicked.
 */
package com.galmelix.userinterface;

import java.io.Serializable;

public abstract class ButtonHandler implements Serializable {
	public abstract void handleButton(ButtonItem button);
}
