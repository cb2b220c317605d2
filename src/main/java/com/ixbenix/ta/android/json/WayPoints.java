/*
 * Copies a LatLng into plain doubles, lat and log, when constructed; Serializable, and read back
 * with getLat and getLog.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;
import com.google.android.gms.maps.model.LatLng;

/**
 * A point the route must pass.
 */
public class WayPoints implements Serializable {
	private double lat;
	private double log;

	public double getLat() {
		return lat;
	}

	public double getLog() {
		return log;
	}

	public WayPoints(LatLng latLng) {
		this.lat = latLng.latitude;
		this.log = latLng.longitude;
	}
}
