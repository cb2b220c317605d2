/*
 * Wraps the list of Poi a nearby-place search returns.
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

/**
 * The places near a point.
 */
public class ResponsePlaceSearch {
	private ArrayList<Poi> results;

	public ArrayList<Poi> getResults() {
		return results;
	}
}
