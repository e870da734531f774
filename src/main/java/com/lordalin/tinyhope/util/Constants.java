/*
 * Preference file name and keys for saved progress, counters and store state.
 */
package com.lordalin.tinyhope.util;

/**
 * Preference file and keys. Level and plant keys are prefixes followed by a number, and the plant
 * prefix is "save_" followed by the plant keys' common start, as the win screen saves them.
 */
public class Constants {
	public static String PREFS_NAME = "tinyhope_prefs";
	public static String PREF_COUNTER_PLAYED = "counter_played";
	public static String PREF_COUNTER_RATE_MODAL_APPEARANCES = "counter_rate_modal";
	public static String PREF_STORE_RATED = "store_rated";
	/**
	 * Followed by a level number, as in "level_made_14".
	 */
	public static String PREF_LEVEL_MADE = "level_made_";
	public static String PREF_LAST_LEVEL_MADE = "last_level_made";
	/**
	 * Followed by a number, like the level prefix.
	 */
	public static String PREF_PLANT_NAME = "save_plant_t";
}
