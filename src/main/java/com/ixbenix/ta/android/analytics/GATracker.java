/*
 * Lazily creates one GATracker for the process and logs its start for the app's package.
 */
package com.ixbenix.ta.android.analytics;

import android.content.Context;

import com.ixbenix.ta.android.utilities.Logger;

/**
 * The Google Analytics tracker of the app, one a process.
 */
public class GATracker {
	private static GATracker instance;

	private final Context context;

	private GATracker(Context context) {
		// The application context is kept, so an activity passed in is not held by the singleton.
		this.context = context.getApplicationContext();
		Logger.i("GATracker", "Tracker started for " + this.context.getPackageName());
	}

	/**
	 * Synchronized so two threads calling it first cannot create two trackers.
	 */
	public static synchronized GATracker getInstance(Context context) {
		if (instance == null) {
			instance = new GATracker(context);
		}
		return instance;
	}
}
