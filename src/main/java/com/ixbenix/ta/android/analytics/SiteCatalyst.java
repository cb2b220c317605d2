/*
 * Builds the Adobe reporting set-up with a builder. Building it passes the application context to
 * the Adobe Config, and the report suite ids are stored.
 */
package com.ixbenix.ta.android.analytics;

import android.content.Context;

import com.adobe.mobile.Config;

/**
 * The app's Omniture (Adobe SiteCatalyst) reporting, set up through the Adobe Mobile library.
 */
public class SiteCatalyst {
	private final String reportSuiteIds;

	private SiteCatalyst(Builder builder) {
		this.reportSuiteIds = builder.reportSuiteIds;
		// Config receives the application context rather than the caller's, since the library
		// keeps it beyond any one screen.
		Config.setContext(builder.context.getApplicationContext());
	}

	public static class Builder {
		private final Context context;
		private String reportSuiteIds;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Returns the builder so calls can be chained before build().
		 */
		public Builder reportSuiteIds(String reportSuiteIds) {
			this.reportSuiteIds = reportSuiteIds;
			return this;
		}

		public SiteCatalyst build() {
			return new SiteCatalyst(this);
		}
	}
}
