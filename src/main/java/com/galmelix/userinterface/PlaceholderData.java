/*
 * Empty serializable type with no fields or methods.
 */
package com.galmelix.userinterface;

import java.io.Serializable;

public final class PlaceholderData implements Serializable {
}
