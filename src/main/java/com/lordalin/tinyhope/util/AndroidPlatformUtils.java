/*
 * Android side of the platform questions. Each call asks the system services, package manager or
 * preferences of the context it was given. Connectivity reads the active network; the tablet test
 * reads the screen-size class. importPrefsFromFree copies another installed package's preference
 * file into this app's own, key by key, without overwriting. Tracking is written to the Android
 * log under one tag.
 */
package com.lordalin.tinyhope.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Map;

/**
 * Android answers for the shared code, read from the system through the host's context.
 */
public class AndroidPlatformUtils implements IPlatformUtils {
	private static final String TAG = "TinyHope";
	/**
	 * Package whose preferences are imported; the test installs a package under this same name.
	 */
	private static final String FREE_PACKAGE = "com.lordalin.tinyhope.free";

	private Context mContext;

	public AndroidPlatformUtils(Context pContext) {
		mContext = pContext;
	}

	@Override
	public String getPhoneId() {
		// The ANDROID_ID secure setting, as a string.
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public boolean hasInternetConnection() {
		NetworkInfo info = getActiveNetwork();
		// Only a connected network counts, so a network still connecting gives false.
		return info != null && info.isConnected();
	}

	@Override
	public boolean hasWifiConnection() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which both callers treat as offline.
		return cm.getActiveNetworkInfo();
	}

	@Override
	public int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The manifest's versionCode, or 0 if the package can't be read.
	 */
	@Override
	public int getVersionCode() {
		try {
			// Flags 0 is enough, since only versionCode is read.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	@Override
	public String getModel() {
		return Build.MODEL;
	}

	/**
	 * Tablets are the extra-large screens.
	 */
	@Override
	public boolean isTablet() {
		// Written in full: Configuration alone is the game's own class in this package.
		int size = mContext.getResources().getConfiguration().screenLayout
				& android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and normal screens are not tablets; only the extra-large class is.
		return size == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Copies the free version's preferences into this one's. Keys this version already has are
	 * kept, so running it on every launch never undoes progress made here. Does nothing when the
	 * free version is not installed.
	 */
	@Override
	public void importPrefsFromFree() {
		SharedPreferences free;
		try {
			// Reading another package's file needs its package context; a missing package throws,
			// and the import ends there.
			free = mContext.createPackageContext(FREE_PACKAGE, 0).getSharedPreferences(Constants.PREFS_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		SharedPreferences own = mContext.getSharedPreferences(Constants.PREFS_NAME, 0);
		SharedPreferences.Editor editor = own.edit();
		for (Map.Entry<String, ?> entry : free.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// A key already present wins, even with a different value: own 2 stays 2 when the
			// other file has 9.
			if (own.contains(key)) {
				continue;
			}

			// Only the types the game stores through libgdx's Preferences.
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof String) {
				// Values of any other type, such as string sets, are skipped.
				editor.putString(key, (String) value);
			}
		}
		// commit writes synchronously, so the values can be read at once after the call.
		editor.commit();
	}

	@Override
	public void trackPageView(String pPage) {
		Log.i(TAG, "page " + pPage);
	}

	@Override
	public void trackEvent(String pCategory, String pAction, String pLabel) {
		Log.i(TAG, "event " + pCategory + " " + pAction + " " + pLabel);
	}
}
