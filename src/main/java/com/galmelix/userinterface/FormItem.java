/*
 * Type codes used by UIActivity's switch: 1 for a text field, 2 for a button and 3 for a choice.
 */
package com.galmelix.userinterface;

import java.io.Serializable;

public interface FormItem extends Serializable {
	int getType();
}
