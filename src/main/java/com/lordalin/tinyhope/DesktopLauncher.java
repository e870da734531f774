/*
 * Starts the game on the desktop and answers the shared code's platform questions. main registers
 * the launcher with ServicesManager first, then opens the LWJGL window with the game and the
 * configuration below. The launcher serves both as the ad handler passed to the game and as the
 * platform utilities. Only network, model and tracking give real answers here: connectivity comes
 * from the machine's network interfaces, the model from the OS name, and tracking goes to the log.
 */
package com.lordalin.tinyhope;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.lordalin.tinyhope.util.IActivityRequestHandler;
import com.lordalin.tinyhope.util.IPlatformUtils;
import com.lordalin.tinyhope.util.ServicesManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Desktop start. A desktop shows no ads and has no phone, Android SDK or store install, so those
 * answers are empty.
 */
public class DesktopLauncher implements IActivityRequestHandler, IPlatformUtils {

	public static void main(String[] pArgs) {
		DesktopLauncher launcher = new DesktopLauncher();
		// Set before the game is built, so code run while the game starts already finds the
		// platform answers.
		ServicesManager.getInstance().platformUtils = launcher;
		new LwjglApplication(new TinyHopeGame(launcher), createConfiguration());
	}

	/**
	 * A 1200 by 800 window titled Tiny Hope, with GL20 asked for so shader code can run.
	 */
	public static LwjglApplicationConfiguration createConfiguration() {
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Tiny Hope";
		cfg.width = 1200;
		cfg.height = 800;
		cfg.useGL20 = true;
		return cfg;
	}

	@Override
	public void showAds(boolean show) {
	}

	@Override
	public boolean showInterAd() {
		return false;
	}

	@Override
	public String getPhoneId() {
		return null;
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	@Override
	public boolean hasInternetConnection() {
		try {
			// Any single interface that is up and not loopback is enough; the rest are not
			// checked.
			for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (netInterface.isUp() && !netInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// A failure to list interfaces is logged and counts as no connection.
			Gdx.app.error("DesktopLauncher", "network interfaces", e);
		}
		return false;
	}

	@Override
	public boolean hasWifiConnection() {
		return false;
	}

	@Override
	public int getSDKVersion() {
		return 0;
	}

	@Override
	public int getVersionCode() {
		return 0;
	}

	@Override
	public String getModel() {
		// The OS name, such as a Windows or Linux name, stands in the place of a phone model.
		return System.getProperty("os.name");
	}

	@Override
	public boolean isTablet() {
		return false;
	}

	@Override
	public void importPrefsFromFree() {
	}

	@Override
	public void trackPageView(String pPage) {
		Gdx.app.log("Track", pPage);
	}

	@Override
	public void trackEvent(String pCategory, String pAction, String pLabel) {
		Gdx.app.log("Track", pCategory + " " + pAction + " " + pLabel);
	}
}
