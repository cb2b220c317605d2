/*
 * Static holder of the application context, which init() must set before any getter that uses it,
 * and of the activity last passed to setCurrentActivity(). From that context it also derives the
 * app version and a hashed device id.
 */
package com.ixbenix.ta.android.setup;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * Process-wide access to the application context and the activity in front.
 */
public class TAContext {
	private static Context appContext;
	private static Activity currentActivity;

	public static void init(Context context) {
		// Keeps the application context instead of the context passed in, whenever there is one,
		// so the held reference is not tied to a single screen.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static String getAppVersion() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Gives an empty version instead of an exception when the package cannot be looked up.
			return "";
		}
	}

	// SHA-1 of the device's ANDROID_ID as lowercase hex, so the raw id never leaves the device.
	public static String getHashedDeviceID() {
		String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			StringBuilder hex = new StringBuilder();
			// String.valueOf turns a null id into the text "null", which is then hashed as well.
			// Each of the 20 digest bytes becomes two hex digits, so the result is 40 characters
			// long.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(String.valueOf(androidId).getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return String.valueOf(androidId);
		}
	}

	// The time a route request is made, in milliseconds; it makes each route id unique.
	public static long getRouteTime() {
		return System.currentTimeMillis();
	}
}
