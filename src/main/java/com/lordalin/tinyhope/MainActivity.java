/*
 * Hosts the libGDX game on Android and, in the ad-supported build, adds a bottom banner and an
 * AdMob interstitial around it. onCreate registers platform utilities, then either starts the game
 * alone or builds a RelativeLayout with the game view under a banner. The stored adProvider
 * preference picks the banner, and a failed Amazon load falls back to AdMob. The game reaches the
 * ads through IActivityRequestHandler, whose calls only queue messages for a UI-thread Handler
 * that does the view and ad work.
 */
package com.lordalin.tinyhope;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lordalin.tinyhope.util.AndroidPlatformUtils;
import com.lordalin.tinyhope.util.Configuration;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.IActivityRequestHandler;
import com.lordalin.tinyhope.util.ServicesManager;
import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

public class MainActivity extends AndroidApplication implements IActivityRequestHandler {
    /**
     * Preference value that selects the Amazon banner, and also the default when no adProvider is
     * stored, so any other stored string selects AdMob.
     */
    private static final String defaultProvider = "amazon";
    private InterstitialAd interstitial;
    private RelativeLayout mLayout;
    private View adUsedView;

    /**
     * Set when an interstitial load fails and cleared when one arrives or is dismissed;
     * showInterAd reads it to choose between a show and a reload.
     */
    private boolean interAdFailed = false;

    /**
     * Message codes carried in msg.what; they only need to be distinct.
     */
    private final int LOAD_INTER = 3;
    private final int SHOW_INTER = 2;
    private final int SHOW_ADS = 1;
    private final int HIDE_ADS = 0;


    // Need handler for callbacks to the UI thread
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the looper of the thread that constructs the
            // activity, the UI thread, so these cases run there even when showAds or showInterAd
            // is called from another thread.
            switch(msg.what) {
                // Hiding also calls refreshAd, so an Amazon banner fetches a new ad while hidden;
                // an AdMob banner is left as it is.
                case HIDE_ADS: adUsedView.setVisibility(View.GONE); refreshAd(); break;
                case SHOW_ADS: adUsedView.setVisibility(View.VISIBLE); break;
                case SHOW_INTER: interstitial.show(); break;
                case LOAD_INTER: interstitial.loadAd(new AdRequest()); break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.useWakelock = true;
        cfg.useGL20 = true;

        final TinyHopeGame thGame = new TinyHopeGame(this);

        ServicesManager sManager = ServicesManager.getInstance();
        // Set before the ad views are built, because setupAdmob and setupAmazonAds read
        // platformUtils.isTablet().
        sManager.platformUtils = new AndroidPlatformUtils(this);

        // Check configuration to select application version.
        if (Configuration.fullVersion) {
            // The full version builds no banner or interstitial, so adUsedView and interstitial
            // stay null: showAds does nothing and showInterAd returns false.
            initialize(thGame, cfg);
        } else {
            initializeWithAds(thGame, cfg);
        }
    }

    private void initializeWithAds(ApplicationListener pListener, AndroidApplicationConfiguration pCfg) {
        mLayout = new RelativeLayout(this);

        // Do full screen to remove status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Retrieve ad provider from shared prefs.
        SharedPreferences sPrefs = this.getSharedPreferences(Constants.PREFS_NAME, 0);
        String adProvider = sPrefs.getString("adProvider", defaultProvider);

        if (defaultProvider.equals(adProvider)) {
            adUsedView = setupAmazonAds();
        } else {
            adUsedView = setupAdmob();
        }

        // initializeForView returns the game's view instead of making it the content, so the view
        // can share a layout with the banner.
        View gameView = initializeForView(pListener, pCfg);
        // The banner starts hidden; the game reveals it with showAds(true).
        adUsedView.setVisibility(View.GONE);

        // RelativeLayout draws later children on top, so the banner added second overlays the game
        // view.
        mLayout.addView(gameView);
        mLayout.addView(adUsedView);

        // Comes after requestWindowFeature, which Android requires to be called before content is
        // set.
        setContentView(mLayout);

        // Setup interstitial ad.
        setupInterstitialAd();
    }

    @Override
    public void showAds(boolean pShow) {
        // Null only in the full version, where the call is ignored.
        if (adUsedView != null) {
            handler.sendEmptyMessage(pShow ? SHOW_ADS : HIDE_ADS);
        }
    }

    @Override
    public boolean showInterAd() {
        boolean show = false;

        // Returns true as soon as a show is queued on the UI thread, not when the ad appears.
        // Returns false while interAdFailed is set, and loads the ad again for a later call.
        if (interstitial != null && !interAdFailed) {
            handler.sendEmptyMessage(SHOW_INTER);
            show = true;
        } else if (interstitial != null) {
            handler.sendEmptyMessage(LOAD_INTER);
        }

        return show;
    }

    private View setupAdmob() {
        AdSize adSize = AdSize.BANNER;
        // Tablets get SMART_BANNER, which sizes to the screen width; other devices get the fixed
        // BANNER.
        if (ServicesManager.getInstance().platformUtils.isTablet()) {
            adSize = AdSize.SMART_BANNER;
        }

        AdView adView = new AdView(this, adSize, "YOUR_ADMOB_BANNER_ID");
        adView.loadAd(new AdRequest());

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(adParams);

        return adView;
    }

    private View setupAmazonAds() {
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");

        com.amazon.device.ads.AdSize amazonSize = com.amazon.device.ads.AdSize.SIZE_320x50;
        // Tablets get the 728x90 size, other devices 320x50.
        if (ServicesManager.getInstance().platformUtils.isTablet()) {
            amazonSize = com.amazon.device.ads.AdSize.SIZE_728x90;
        }

        AdLayout adView = new AdLayout(this, amazonSize);

        adView.setListener(new AdListener() {
            @Override
            public void onAdLoaded(AdLayout adLayout, AdProperties adProperties) {
                // Do nothing
            }

            @Override
            public void onAdFailedToLoad(AdLayout adLayout, AdError adError) {
                // If Amazon failed let's go with AdMob.
                mLayout.removeView(adUsedView);
                // The replacement starts hidden like the first banner, so it appears only after
                // the next showAds(true). Since it is not an AdLayout, refreshAd no longer reloads
                // anything.
                adUsedView = setupAdmob();
                adUsedView.setVisibility(View.GONE);
                mLayout.addView(adUsedView);
            }

            @Override
            public void onAdExpanded(AdLayout adLayout) {
                // Do nothing
            }

            @Override
            public void onAdCollapsed(AdLayout adLayout) {
                // Do nothing
            }
        });

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adView.setLayoutParams(adParams);

        // Request ad.
        adView.loadAd(new AdTargetingOptions());

        return adView;
    }

    private void refreshAd() {
        // Only an Amazon AdLayout is reloaded, so after the AdMob fallback this does nothing.
        if (adUsedView != null && adUsedView instanceof AdLayout) {
            AdLayout adView = (AdLayout) adUsedView;
            adView.loadAd(new AdTargetingOptions());
        }
    }

    private void setupInterstitialAd() {
        interstitial = new InterstitialAd(this, "YOUR_ADMOB_INTERSTITIAL_ID");

        interstitial.setAdListener(new com.google.ads.AdListener() {
            @Override
            public void onReceiveAd(Ad pAd) {
                // A load that comes after a failed one clears the failure.
                interAdFailed = false;
            }

            @Override
            public void onPresentScreen(Ad pAd) {
                // Do nothing
            }

            @Override
            public void onLeaveApplication(Ad pAd) {
                // Do nothing
            }

            @Override
            public void onFailedToReceiveAd(Ad pAd, AdRequest.ErrorCode pErrorCode) {
                interAdFailed = true;
            }

            @Override
            public void onDismissScreen(Ad pAd) {
                // The next ad is requested as soon as the user closes one, so a later showInterAd
                // has one ready.
                interAdFailed = false;
                interstitial.loadAd(new AdRequest());
            }
        });

        // The first request is made at startup, so an ad can be loaded by the first showInterAd.
        interstitial.loadAd(new AdRequest());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adUsedView != null) {
            // Whichever banner is current, Amazon or the AdMob fallback, is destroyed through its
            // own type.
            if (adUsedView instanceof AdView) {
                ((AdView) adUsedView).destroy();
            } else if (adUsedView instanceof AdLayout) {
                ((AdLayout) adUsedView).destroy();
            }
        }
    }

}
