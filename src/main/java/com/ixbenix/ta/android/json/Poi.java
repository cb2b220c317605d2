/*
 * Holds one point of interest as read from the server or carried by a suggestion: position, icon,
 * link, description and waypoints. Serializable, so it can be passed in an Intent.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A point of interest: venue, transit hub or road closure. Extra attributes are keyed by code, e.g. "1000101" for a venue code.
 */
public class Poi implements Serializable {
	private long id;
	private String name;
	private String address;
	private String description;
	private double lat;
	private double lng;
	private String iconPng;
	private String url;
	private ArrayList<WayPoints> waypoints;
	/**
	 * Starts as an empty map, so a Poi built without extra attributes returns an empty map, not
	 * null, to a caller looking up a code.
	 */
	private HashMap<String, String> extraPOIAttrsHashMap = new HashMap<String, String>();

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getIconPng() {
		return iconPng;
	}

	public String getUrl() {
		return url;
	}

	public ArrayList<WayPoints> getWaypoints() {
		return waypoints;
	}

	public HashMap<String, String> getExtraPOIAttrsHashMap() {
		return extraPOIAttrsHashMap;
	}

	/** The row text: the venue's name. */
	@Override
	public String toString() {
		return name;
	}
}
