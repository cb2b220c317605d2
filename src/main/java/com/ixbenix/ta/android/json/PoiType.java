/*
 * Pairs a numeric kind code with its list of Poi, as listed in GetPoisInfoResponse.
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

/**
 * The POIs of one kind: 10001 venues, 10002 transit hubs, 20001 road closures.
 */
public class PoiType {
	private int code;
	private ArrayList<Poi> pois;

	public int getCode() {
		return code;
	}

	public ArrayList<Poi> getPois() {
		return pois;
	}
}
