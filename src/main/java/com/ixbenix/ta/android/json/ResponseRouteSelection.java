/*
 * Maps the reply to a route search: the routes, plus its progress and error state.
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

/**
 * The routes found for a search. trafficLoaded is false while the server is still working; errorCode is "" when there is no error.
 */
public class ResponseRouteSelection {
	/**
	 * Starts as an empty list, and the error fields as "", so an object built without them reads
	 * as no routes and no error rather than null.
	 */
	private ArrayList<Routes> routes = new ArrayList<Routes>();
	private boolean trafficLoaded;
	private String errorCode = "";
	private String errorMessage = "";

	public ArrayList<Routes> getRoutes() {
		return routes;
	}

	public boolean isTrafficLoaded() {
		return trafficLoaded;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
