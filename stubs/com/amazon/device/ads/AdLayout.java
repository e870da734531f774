package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Plain stand-in (no network) for Amazon Mobile Ads, which no package registry serves.
 * A banner view that draws nothing. A load is answered on the main looper through the listener,
 * as the SDK answers its requests; no real ad is ever fetched or paid for.
 */
public class AdLayout extends View {
	/**
	 * Set by a test to make loads fail, as a request with no ad to fill it does.
	 */
	public static boolean failLoads = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;
	private boolean mDestroyed = false;

	/**
	 * The size is ignored here, while the SDK's AdLayout uses it for the banner it requests.
	 */
	public AdLayout(Activity pActivity, AdSize pAdSize) {
		super(pActivity);
	}

	public void setListener(AdListener pListener) {
		mListener = pListener;
	}

	/**
	 * Returns false, and requests nothing, once the banner is destroyed.
	 */
	public boolean loadAd(AdTargetingOptions pOptions) {
		if (mDestroyed) {
			return false;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (failLoads) {
					mListener.onAdFailedToLoad(AdLayout.this, new AdError());
				} else {
					mListener.onAdLoaded(AdLayout.this, new AdProperties());
				}
			}
		});
		return true;
	}

	public void destroy() {
		mDestroyed = true;
	}
}
