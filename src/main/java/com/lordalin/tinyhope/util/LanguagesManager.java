/*
 * Lazily made singleton of UI strings. It loads one properties file, read as UTF-8, on first use.
 * getString falls back to the key itself, and the varargs form formats the found string.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

/**
 * Strings of the device's language from data/strings_<language>.properties, English when that
 * language has no file. Values with arguments use String.format placeholders such as %1$s.
 */
public class LanguagesManager {

	private static LanguagesManager instance = null;

	private Properties mStrings = new Properties();

	private LanguagesManager() {
		// A French locale, for example, gives "fr" and so data/strings_fr.properties.
		FileHandle file = Gdx.files.internal("data/strings_" + Locale.getDefault().getLanguage() + ".properties");
		if (!file.exists()) {
			file = Gdx.files.internal("data/strings_en.properties");
		}
		Reader reader = file.reader("UTF-8");
		try {
			mStrings.load(reader);
			// A failed load is only printed; missing strings then show as their keys.
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static LanguagesManager getInstance() {
		if (instance == null) {
			instance = new LanguagesManager();
		}
		return instance;
	}

	public static void dispose() {
		// The next getInstance reads the file again, picking up a changed default locale.
		instance = null;
	}

	/**
	 * Returns the key itself when it has no string, never null.
	 */
	public String getString(String pKey) {
		return mStrings.getProperty(pKey, pKey);
	}

	public String getString(String pKey, Object... pArgs) {
		// A string "Level %1$s" with the argument 3 gives "Level 3"; a missing key is formatted as
		// the key itself.
		return String.format(getString(pKey), pArgs);
	}
}
