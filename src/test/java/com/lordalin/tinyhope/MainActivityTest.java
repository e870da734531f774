/*
 * Robolectric tests of how MainActivity lays out its game view and ad banner and how it answers
 * showAds and showInterAd. start() runs the lifecycle up to resume and then drains the main
 * looper, so the load answers that the ad stubs post there have arrived before any check. A later
 * call that posts work needs another idle() before its effect can be seen. Each test sets the
 * stubs' static failure flags and Configuration.fullVersion for itself, and tearDown resets them.
 */
package com.lordalin.tinyhope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.lordalin.tinyhope.util.Configuration;
import com.lordalin.tinyhope.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J2: MainActivity as Robolectric starts it, with the ad stand-ins answering on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept so a test can pause, stop or destroy the activity it started; each start() replaces it,
	 * so only the latest activity can be driven.
	 */
	private ActivityController<MainActivity> mController;

	@After
	public void tearDown() {
		// These flags are static, so a value set by one test would otherwise carry into every
		// later test in the same run.
		Configuration.fullVersion = false;
		AdLayout.failLoads = false;
		InterstitialAd.failLoads = false;
	}

	private MainActivity start() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return mController.get();
	}

	private static void idle() {
		// Runs every message queued on the main looper, including the load answers that
		// AdLayout.loadAd posts there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewGroup content(MainActivity pActivity) {
		return (ViewGroup) pActivity.findViewById(android.R.id.content);
	}

	/**
	 * The banner is the layout's child drawn after the game view.
	 */
	private static View banner(MainActivity pActivity) {
		// With ads, the content view's first child is the layout holding the game and the banner;
		// the full-version test expects the game view in that place instead.
		ViewGroup layout = (ViewGroup) content(pActivity).getChildAt(0);
		assertEquals(2, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
		return layout.getChildAt(1);
	}

	@Test
	public void freeVersionShowsTheGameWithAHiddenAmazonBannerAtTheBottom() {
		MainActivity activity = start();

		View banner = banner(activity);
		assertTrue(banner instanceof AdLayout);
		assertEquals(View.GONE, banner.getVisibility());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		activity.showAds(true);
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		// With loads succeeding, the interstitial is expected to be ready right after start, so
		// the request is accepted.
		assertTrue(activity.showInterAd());
	}

	@Test
	public void bannerProviderComesFromThePreferenceOrTheAmazonFailure() {
		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0).edit()
				.putString("adProvider", "admob").commit();
		// An "admob" preference written before start is expected to give an AdView banner.
		assertTrue(banner(start()) instanceof AdView);
		// Destroyed before the next start, which overwrites mController.
		mController.destroy();

		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0).edit()
				.clear().commit();
		// With no preference, Amazon's banner is tried first; its failed load is expected to leave
		// AdMob's banner in its place, still hidden.
		AdLayout.failLoads = true;
		View banner = banner(start());
		assertTrue(banner instanceof AdView);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void hidingTheBannerReloadsAmazons() {
		MainActivity activity = start();
		activity.showAds(true);
		idle();

		// The reload is seen through its failure, which swaps in AdMob's banner.
		AdLayout.failLoads = true;
		activity.showAds(false);
		idle();
		assertTrue(banner(activity) instanceof AdView);
		assertEquals(View.GONE, banner(activity).getVisibility());
	}

	@Test
	public void interstitialIsRefusedWhileItsLoadHasFailed() {
		InterstitialAd.failLoads = true;
		MainActivity failed = start();
		assertFalse(failed.showInterAd());
		// That refusal loads it again: once one comes, the next call shows it.
		InterstitialAd.failLoads = false;
		idle();
		assertTrue(failed.showInterAd());

		// The queued show is presented and dismissed, and the dismissal reloads it.
		InterstitialAd.failLoads = true;
		idle();
		assertFalse(failed.showInterAd());
	}

	@Test
	public void destroyingTheActivityDestroysTheBannerInUse() {
		AdLayout amazon = (AdLayout) banner(start());
		mController.pause().stop().destroy();
		// The stub's loadAd returns false only after destroy was called on it, so this shows the
		// activity destroyed the Amazon banner.
		assertFalse(amazon.loadAd(new AdTargetingOptions()));

		AdLayout.failLoads = true;
		AdView admob = (AdView) banner(start());
		// The test expects isReady to go from true to false when the activity is destroyed with
		// the AdMob banner in use.
		assertTrue(admob.isReady());
		mController.pause().stop().destroy();
		assertFalse(admob.isReady());
	}

	@Test
	public void fullVersionHasNoAdsAndIgnoresAdRequests() {
		Configuration.fullVersion = true;
		MainActivity activity = start();

		// In the full version the game view is the content's first child itself, with no layout or
		// banner around it.
		assertTrue(content(activity).getChildAt(0) instanceof GLSurfaceView);
		// A queued banner message would fail on the missing banner.
		activity.showAds(true);
		activity.showAds(false);
		idle();
		assertFalse(activity.showInterAd());
	}
}
