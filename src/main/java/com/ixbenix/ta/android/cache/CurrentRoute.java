/*
 * Holds the state of the route being followed as a process-wide singleton of fields set one by
 * one. Each field is volatile on its own, so another thread sees every write, but a group of
 * writes is not seen as one.
 */
package com.ixbenix.ta.android.cache;

import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.json.Polylines;

import java.util.ArrayList;

/**
 * The route being followed, if any.
 */
public class CurrentRoute {
	private static CurrentRoute instance;

	/**
	 * ID and name start as "" rather than null.
	 */
	private volatile String activeRouteID = "";
	private volatile String activeRouteName = "";
	/**
	 * False until a route is started; the route data may still be set while this is false.
	 */
	private volatile boolean routeActive;
	private volatile LatLng startPoint;
	private volatile LatLng destinationPoint;
	private volatile ArrayList<Polylines> polylines;
	/**
	 * -1 until a route type is set.
	 */
	private volatile int routeType = -1;
	private volatile ArrayList<String> directions;
	private volatile ArrayList<Double> distances;

	public static synchronized CurrentRoute getInstance() {
		if (instance == null) {
			instance = new CurrentRoute();
		}
		return instance;
	}

	public String getActiveRouteID() {
		return activeRouteID;
	}

	public void setActiveRouteID(String activeRouteID) {
		this.activeRouteID = activeRouteID;
	}

	public String getActiveRouteName() {
		return activeRouteName;
	}

	public void setActiveRouteName(String activeRouteName) {
		this.activeRouteName = activeRouteName;
	}

	public boolean isRouteActive() {
		return routeActive;
	}

	public void setRouteActive(boolean routeActive) {
		this.routeActive = routeActive;
	}

	public LatLng getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(LatLng startPoint) {
		this.startPoint = startPoint;
	}

	public LatLng getDestinationPoint() {
		return destinationPoint;
	}

	public void setDestinationPoint(LatLng destinationPoint) {
		this.destinationPoint = destinationPoint;
	}

	public void setPolylines(ArrayList<Polylines> polylines) {
		this.polylines = polylines;
	}

	public void setRouteType(int routeType) {
		this.routeType = routeType;
	}

	public ArrayList<String> getDirections() {
		return directions;
	}

	public void setDirections(ArrayList<String> directions) {
		this.directions = directions;
	}

	public ArrayList<Double> getDistances() {
		return distances;
	}

	public void setDistances(ArrayList<Double> distances) {
		this.distances = distances;
	}
}
