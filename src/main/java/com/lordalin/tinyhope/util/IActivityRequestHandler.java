/*
 * Callbacks the platform layer implements to toggle ads and to request the ad shown by
 * showInterAd.
 */
package com.lordalin.tinyhope.util;

public interface IActivityRequestHandler {
	public void showAds(final boolean show);
	public boolean showInterAd();
}
