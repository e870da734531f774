package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Plain stand-in (no network) for the legacy AdMob SDK, which no package registry serves.
 * A banner view that draws nothing. A load is answered on the main looper, as the SDK answers
 * its requests, and leaves the banner ready; no real ad is ever fetched or paid for.
 */
public class AdView extends View implements Ad {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mReady = false;
	private boolean mDestroyed = false;

	/**
	 * The size and ad unit id are ignored here, whereas the AdMob SDK requests banners of that
	 * size for that unit.
	 */
	public AdView(Activity pActivity, AdSize pAdSize, String pAdUnitId) {
		super(pActivity);
	}

	public void loadAd(AdRequest pRequest) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mReady = !mDestroyed;
			}
		});
	}

	/**
	 * True once a load was answered and until the banner is destroyed.
	 */
	public boolean isReady() {
		return mReady;
	}

	/**
	 * The banner is not used after this: it is no longer ready and later loads are ignored.
	 */
	public void destroy() {
		mDestroyed = true;
		mReady = false;
	}
}
