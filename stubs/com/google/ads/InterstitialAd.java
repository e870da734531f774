package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in (no network) for the legacy AdMob SDK, which no package registry serves.
 * A full-screen ad. Loads are answered on the main looper through the listener, as the SDK does.
 * There is no screen to show, so a shown ad is presented and then dismissed at once, as if the
 * user closed it. Nothing is fetched and nothing is paid.
 */
public class InterstitialAd implements Ad {
	/**
	 * Set by a test to make loads fail, as a request with no ad to fill it does.
	 */
	public static boolean failLoads = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;
	private boolean mReady = false;

	/**
	 * The activity and ad unit id are ignored here, whereas the AdMob SDK requests its ads for
	 * that unit.
	 */
	public InterstitialAd(Activity pActivity, String pAdUnitId) {
	}

	public void setAdListener(AdListener pListener) {
		mListener = pListener;
	}

	public void loadAd(AdRequest pRequest) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mReady = !failLoads;
				if (mReady) {
					mListener.onReceiveAd(InterstitialAd.this);
				} else {
					mListener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	/**
	 * Does nothing unless an ad was received, as the SDK does.
	 */
	public void show() {
		if (mReady) {
			mReady = false;
			mListener.onPresentScreen(this);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onDismissScreen(InterstitialAd.this);
				}
			});
		}
	}
}
