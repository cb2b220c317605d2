/*
 * Holds the reply to a search for a better route: the candidate routes, a status code, and an
 * adjusted latitude and longitude.
 */
package com.ixbenix.ta.android.json;

/**
 * A faster route for the active one. statusCode 1 means the server is still looking.
 */
public class FindAltRoutesResponse {
	private Routes[] routes;
	private int statusCode;
	private double adjustedLatitude;
	private double adjustedLongitude;

	public Routes[] getRoutes() {
		return routes;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public double getAdjustedLatitude() {
		return adjustedLatitude;
	}

	public double getAdjustedLongitude() {
		return adjustedLongitude;
	}
}
