/*
 * Empty serializable base type; ItemHandler receives instances of it, and ChoiceItem extends it.
 */
package com.galmelix.userinterface;

import java.io.Serializable;

public class BaseItem implements Serializable {
}
