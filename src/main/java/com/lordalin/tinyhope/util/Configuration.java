/*
 * Static flags set per build and read at run time.
 */
package com.lordalin.tinyhope.util;

import com.lordalin.tinyhope.enums.Provider;

/**
 * Build settings. This is the free version: only the full version's build turns fullVersion on.
 */
public class Configuration {
	public static boolean fullVersion = false;
	public static Provider provider = Provider.GOOGLE_PLAY;
	/**
	 * When false, the game runs its normal, non-test behaviour.
	 */
	public static boolean testMode = false;
}
