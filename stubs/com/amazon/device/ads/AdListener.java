package com.amazon.device.ads;

/**
 * Plain stand-in (no network) for Amazon Mobile Ads, which no package registry serves.
 * Told what happens to a banner.
 */
public interface AdListener {
	public void onAdLoaded(AdLayout pAdLayout, AdProperties pAdProperties);
	public void onAdFailedToLoad(AdLayout pAdLayout, AdError pAdError);
	/**
	 * The stub AdLayout never calls this or onAdCollapsed.
	 */
	public void onAdExpanded(AdLayout pAdLayout);
	public void onAdCollapsed(AdLayout pAdLayout);
}
