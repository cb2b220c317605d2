/*
 * Writes analytics events to the app's log under the "ClickStream" tag. Session methods log the
 * phase with the simple class name of the given context. The event methods log plain event
 * strings.
 */
package com.ixbenix.ta.android.analytics;

import android.content.Context;

import com.ixbenix.ta.android.utilities.Logger;

/**
 * The click stream: each user action and screen session is written to the app's log.
 */
public class ClickStreamV2 {
	private static final String TAG = "ClickStream";

	/**
	 * Event and section labels for the community favourites, passed in by callers.
	 */
	public static final String Menu_Community_Favourites = "Menu - [Community Favourites]";
	public static final String SECTION_COMMUNITY_FAV = "Community Favourite";

	public static void onStartSession(Context context) {
		// E.g. from MainActivity this logs "Session start: MainActivity".
		Logger.i(TAG, "Session start: " + context.getClass().getSimpleName());
	}

	public static void onResumeSession(Context context) {
		Logger.i(TAG, "Session resume: " + context.getClass().getSimpleName());
	}

	public static void onPauseSession(Context context) {
		Logger.i(TAG, "Session pause: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Logger.i(TAG, "Session end: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		Logger.i(TAG, event);
	}

	public static void logEvent(String event, String attribute, Object value) {
		// Joined with single spaces, e.g. "Search Type Route".
		Logger.i(TAG, event + " " + attribute + " " + value);
	}

	// The item picked, then where it was picked from and what it is, e.g. "Recent", "Route".
	public static void logSelectedItemEvent(String event, String item, String... sources) {
		// E.g. ("Select", "Home", "Recent", "Route") logs "Select Item: Home From: Recent -
		// Route"; with no sources the text ends in "From: ".
		Logger.i(TAG, event + " Item: " + item + " From: " + String.join(" - ", sources));
	}
}
