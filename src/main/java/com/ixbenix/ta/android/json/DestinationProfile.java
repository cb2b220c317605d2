/*
 * A destination as listed or saved, ordered by recent use through Profile, with its coordinates in
 * lat/log and the waypoints its route must pass. toString picks the label a list shows for it.
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

/**
 * A destination. actual_lat/actual_log, when not 0, are where the trip really ends (a venue behind its entrance, a stop after a transit hub).
 */
public class DestinationProfile extends Profile {
	private String destination_id;
	private String name;
	private String address;
	private double lat;
	/**
	 * log holds the longitude that pairs with lat; the name is kept as it stands.
	 */
	private double log;
	private double actual_lat;
	private double actual_log;
	/**
	 * Starts null; setWaypoints keeps the very list passed, so later changes to that list show
	 * here.
	 */
	private ArrayList<WayPoints> waypoints;

	public String getDestination_id() {
		return destination_id;
	}

	public void setDestination_id(String destination_id) {
		this.destination_id = destination_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLog() {
		return log;
	}

	public void setLog(double log) {
		this.log = log;
	}

	public double getActual_lat() {
		return actual_lat;
	}

	public void setActual_lat(double actual_lat) {
		this.actual_lat = actual_lat;
	}

	public double getActual_log() {
		return actual_log;
	}

	public void setActual_log(double actual_log) {
		this.actual_log = actual_log;
	}

	public ArrayList<WayPoints> getWaypoints() {
		return waypoints;
	}

	public void setWaypoints(ArrayList<WayPoints> waypoints) {
		this.waypoints = waypoints;
	}

	/** The row text: the name, or the address when there is none. */
	@Override
	public String toString() {
		// An empty name counts as missing: with name "" the address is returned, and with both
		// null the result is null.
		return name != null && !name.isEmpty() ? name : address;
	}
}
