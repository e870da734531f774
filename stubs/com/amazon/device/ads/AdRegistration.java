package com.amazon.device.ads;

/**
 * Plain stand-in (no network) for Amazon Mobile Ads, which no package registry serves.
 * Registers the app with the ad network; there is no network here to register with.
 */
public class AdRegistration {

	/**
	 * The key is ignored here, while the SDK keeps it for the app's ad requests.
	 */
	public static void setAppKey(String pAppKey) {
	}
}
