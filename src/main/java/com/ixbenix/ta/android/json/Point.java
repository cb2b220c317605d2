/*
 * A coordinate pair set by the constructor and never changed by this class; Serializable along
 * with the lines holding it.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;

/**
 * A point of a line: latitude and longitude ("log").
 */
public class Point implements Serializable {
	private double lat;
	private double log;

	public double getLat() {
		return lat;
	}

	public double getLog() {
		return log;
	}

	public Point(double lat, double log) {
		this.lat = lat;
		this.log = log;
	}
}
