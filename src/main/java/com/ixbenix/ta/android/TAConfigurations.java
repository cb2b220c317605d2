/*
 * Keeps the app's settings in the default shared preferences. Every getter and setter goes through
 * getConfigurations, which copies in the bundled JSON defaults the first time, so callers always
 * see the defaults in place.
 */
package com.ixbenix.ta.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

/**
 * The app's settings. Defaults ship in res/raw/configurations.json and are copied into the
 * preferences on first use; a value set at run time is kept over its default.
 */
public class TAConfigurations {
	/**
	 * Key of a flag stored among the settings; once it is true, the JSON file is not read again.
	 */
	private static final String DEFAULTS_LOADED = "ConfigurationDefaultsLoaded";

	public static SharedPreferences getConfigurations() {
		Context context = TAContext.getAppContext();
		SharedPreferences configurations = PreferenceManager.getDefaultSharedPreferences(context);
		if (!configurations.getBoolean(DEFAULTS_LOADED, false)) {
			loadDefaults(context, configurations);
		}
		return configurations;
	}

	private static void loadDefaults(Context context, SharedPreferences configurations) {
		SharedPreferences.Editor editor = configurations.edit();
		try (InputStream in = context.getResources().openRawResource(R.raw.configurations);
				Scanner scanner = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// file as one string.
			JSONObject defaults = new JSONObject(scanner.useDelimiter("\\A").next());
			for (Iterator<String> keys = defaults.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = defaults.get(key);
				// A key already present keeps its value, so a setting changed at run time is never
				// overwritten by its default.
				if (configurations.contains(key)) {
					continue;
				}
				if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Number) {
					editor.putFloat(key, ((Number) value).floatValue());
				} else {
					editor.putString(key, value.toString());
				}
			}
		} catch (Exception e) {
			Logger.e("config", "Error loading configurations: " + e);
		}
		// The flag is written after the try, so it is set even when the file could not be read,
		// and the load is not attempted again.
		editor.putBoolean(DEFAULTS_LOADED, true).commit();
	}

	/**
	 * Each setter commits synchronously, and only after getConfigurations has put the defaults in.
	 */
	public static void setBoolean(String key, boolean value) {
		getConfigurations().edit().putBoolean(key, value).commit();
	}

	public static void setInt(String key, int value) {
		getConfigurations().edit().putInt(key, value).commit();
	}

	public static void setFloat(String key, float value) {
		getConfigurations().edit().putFloat(key, value).commit();
	}

	public static void setString(String key, String value) {
		getConfigurations().edit().putString(key, value).commit();
	}
}
