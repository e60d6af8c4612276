package com.galmelix.view.menu;

final class TrapEquals {

	private SplashScreen handler;

	/**
	 * Keeps the SplashScreen it is given; equals never reads it.
	 */
	TrapEquals(SplashScreen paramClass) {
		this.handler = paramClass;
	}

	@Override
	public final boolean equals(Object paramObject) {
		return this == paramObject;
	}
}
