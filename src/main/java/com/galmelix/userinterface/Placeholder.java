/*
 * Serializable type whose only members are two shared static instances; DialogHelper keeps a
 * reference to one.
 */
package com.galmelix.userinterface;

import java.io.Serializable;

public final class Placeholder implements Serializable {
	public static final Placeholder EMPTY = new Placeholder();
	private static Placeholder shared = new Placeholder();
}
