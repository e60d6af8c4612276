/*
 * Holds a SplashScreen reference and defines equals as identity, so an instance equals only
 * itself.
 */
package com.galmelix.view.menu;

final class TrapEquals {

	private SplashScreen screen;

	TrapEquals(SplashScreen screen) {
		this.screen = screen;
	}

	@Override
	public final boolean equals(Object other) {
		return this == other;
	}
}
