/*
 * Stand-in for the comScore analytics SDK (com.comscore.analytics), which is not served here. It
 * keeps the settings it is given and sends nothing.
 */
package com.comscore.analytics;

import android.content.Context;

public class comScore {
	private static String customerC2;
	private static String publisherSecret;
	private static Context appContext;

	public static void setCustomerC2(String c2) {
		customerC2 = c2;
	}

	public static void setPublisherSecret(String secret) {
		publisherSecret = secret;
	}

	public static void setAppContext(Context context) {
		appContext = context;
	}
}
