/*
 * Stand-in for android-maps-extensions' Polyline (com.androidmapsextensions): a line on the
 * stand-in map.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final GoogleMap map;
	private final List<LatLng> points;
	private final int color;

	Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public void remove() {
		map.remove(this);
	}
}
