/*
 * Platform-specific services the game calls: device id and model, connectivity checks, version
 * numbers, tablet detection, preference import, and tracking of pages and events.
 */
package com.lordalin.tinyhope.util;

public interface IPlatformUtils {
	public String getPhoneId();
	public boolean hasInternetConnection();
	public boolean hasWifiConnection();
	
	/**
	 * Retorna la versión SDK de Android
	 */
	public int getSDKVersion();
	
	public int getVersionCode();
	public String getModel();
	public boolean isTablet();
	public void importPrefsFromFree();
	public void trackPageView(String pPage);
	public void trackEvent(String pCategory, String pAction, String pLabel);
}
