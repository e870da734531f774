package com.amazon.device.ads;

/**
 * Plain stand-in (no network) for Amazon Mobile Ads, which no package registry serves.
 * Banner sizes: the stand-in banner draws nothing, so they only name the choice.
 */
public class AdSize {
	public static final AdSize SIZE_320x50 = new AdSize();
	public static final AdSize SIZE_728x90 = new AdSize();

	private AdSize() {
	}
}
