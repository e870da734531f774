/*
 * Robolectric checks of AndroidPlatformUtils. Most tests drive one instance made on the test
 * application and fake the system state it reads: the secure setting, the active network, the
 * screen qualifier, and another installed package. The first test goes through MainActivity
 * instead, checking what the activity installs in ServicesManager.
 */
package com.lordalin.tinyhope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lordalin.tinyhope.util.AndroidPlatformUtils;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.IPlatformUtils;
import com.lordalin.tinyhope.util.ServicesManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J3: the platform answers MainActivity installs, read from Android.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformUtilsTest {
	private static final String FREE_PACKAGE = "com.lordalin.tinyhope.free";

	/**
	 * One context is shared by the direct instance and the fakes, so the values set below are what
	 * the instance reads.
	 */
	private Application mApp = RuntimeEnvironment.getApplication();
	private AndroidPlatformUtils mUtils = new AndroidPlatformUtils(mApp);

	@Test
	public void startedActivityAnswersFromAndroid() {
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// setup runs the activity through its start, which replaces ServicesManager's platform
		// answers with Android ones.
		Robolectric.buildActivity(MainActivity.class).setup();

		IPlatformUtils utils = ServicesManager.getInstance().platformUtils;
		assertEquals("9774d56d682e549c", utils.getPhoneId());
		// The manifest's versionCode.
		assertEquals(1, utils.getVersionCode());
	}

	private void connect(int pType, NetworkInfo.State pState) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
		// A null state leaves no active network at all, not a disconnected one.
		NetworkInfo info = pState == null ? null : ShadowNetworkInfo.newInstance(null, pType, 0, true, pState);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	@Test
	public void connectivityFollowsTheActiveNetwork() {
		connect(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertTrue(mUtils.hasInternetConnection());
		assertTrue(mUtils.hasWifiConnection());

		connect(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertTrue(mUtils.hasInternetConnection());
		assertFalse(mUtils.hasWifiConnection());

		// A wifi network that is still connecting counts as neither.
		connect(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
		assertFalse(mUtils.hasInternetConnection());
		assertFalse(mUtils.hasWifiConnection());

		connect(0, null);
		assertFalse(mUtils.hasInternetConnection());
	}

	@Test
	public void normalScreenIsNoTablet() {
		assertFalse(mUtils.isTablet());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void extraLargeScreenIsATablet() {
		assertTrue(mUtils.isTablet());
	}

	@Test
	public void importCopiesTheFreeVersionsPreferencesKeepingOwnOnes() throws Exception {
		SharedPreferences own = mApp.getSharedPreferences(Constants.PREFS_NAME, 0);
		own.edit().putInt(Constants.PREF_COUNTER_PLAYED, 2).commit();
		// Not installed: nothing to read.
		mUtils.importPrefsFromFree();
		// Only the counter written above is present, so the failed import added nothing.
		assertEquals(1, own.getAll().size());

		PackageInfo free = new PackageInfo();
		free.packageName = FREE_PACKAGE;
		free.applicationInfo = new ApplicationInfo();
		free.applicationInfo.packageName = FREE_PACKAGE;
		// A data dir of its own keeps the other package's preference file apart from this app's.
		free.applicationInfo.dataDir = new File(mApp.getDataDir(), "free").getPath();
		// Now createPackageContext for FREE_PACKAGE succeeds, both for the test and for the
		// import.
		shadowOf(mApp.getPackageManager()).installPackage(free);
		mApp.createPackageContext(FREE_PACKAGE, 0).getSharedPreferences(Constants.PREFS_NAME, 0).edit()
				.putInt(Constants.PREF_COUNTER_PLAYED, 9)
				.putInt(Constants.PREF_LAST_LEVEL_MADE, 14)
				.putBoolean(Constants.PREF_LEVEL_MADE + 14, true)
				.commit();

		mUtils.importPrefsFromFree();
		// The counter was already set here to 2, so the other package's 9 is not copied.
		assertEquals(2, own.getInt(Constants.PREF_COUNTER_PLAYED, 0));
		// Keys missing here are copied, of both int and boolean type.
		assertEquals(14, own.getInt(Constants.PREF_LAST_LEVEL_MADE, 0));
		assertTrue(own.getBoolean(Constants.PREF_LEVEL_MADE + 14, false));
	}
}
