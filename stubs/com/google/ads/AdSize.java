package com.google.ads;

/**
 * Plain stand-in (no network) for the legacy AdMob SDK, which no package registry serves.
 * Banner sizes: the stand-in banner draws nothing, so they only name the choice.
 */
public class AdSize {
	/**
	 * These carry no width or height here; in the AdMob SDK, BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
