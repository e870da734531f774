package com.google.ads;

/**
 * Plain stand-in (no network) for the legacy AdMob SDK, which no package registry serves.
 * Told what happens to an ad.
 */
public interface AdListener {
	public void onReceiveAd(Ad pAd);
	public void onFailedToReceiveAd(Ad pAd, AdRequest.ErrorCode pErrorCode);
	public void onPresentScreen(Ad pAd);
	public void onDismissScreen(Ad pAd);
	public void onLeaveApplication(Ad pAd);
}
