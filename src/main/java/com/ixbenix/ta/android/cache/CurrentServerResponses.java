/*
 * Keeps one shared copy of the latest data received from the server: traffic, transit and highway
 * polyline lists, incidents, points of interest, cameras and the route selection. getInstance
 * creates it on first use and returns the same object afterwards. Each getter returns the stored
 * reference itself and each setter replaces it, so storing a new response drops the old one.
 */
package com.ixbenix.ta.android.cache;

import com.ixbenix.ta.android.json.GetAMACamerasResponse.Cameras;
import com.ixbenix.ta.android.json.Incidents;
import com.ixbenix.ta.android.json.PPOI;
import com.ixbenix.ta.android.json.Polylines;
import com.ixbenix.ta.android.json.ResponseRouteSelection;

import java.util.ArrayList;

/**
 * Remembers the most recent server responses during a session.
 *
 */
public class CurrentServerResponses {
	/**
	 * Lazily created by getInstance; the private constructor leaves that as the only way to obtain
	 * one.
	 */
	private static CurrentServerResponses instance;
	
	/**
	 * The four polyline lists are created at declaration, so they start empty rather than null.
	 */
	private ArrayList<Polylines> trafficPolylines = new ArrayList<Polylines>();
	private ArrayList<Polylines> transitPolylines = new ArrayList<Polylines>();
	private ArrayList<Polylines> highwayTrafficConditionPolylines = new ArrayList<Polylines>();
	private ArrayList<Polylines> highwayRoadConditionPolylines = new ArrayList<Polylines>();
	/**
	 * Starts as an empty list, set in the constructor through setIncidents; the camera list is set
	 * the same way.
	 */
	private ArrayList<Incidents> incidents;
	/**
	 * The only field that starts null, and it stays null until setRouteSelections is called, so
	 * readers must check for it.
	 */
	private ResponseRouteSelection routeSelections;
	private ArrayList<PPOI> ppois;
	private ArrayList<Cameras> amaCameras;
	
	private CurrentServerResponses() {
		setIncidents(new ArrayList<Incidents>());
		setAmaCameras(new ArrayList<Cameras>());
		ppois = new ArrayList<PPOI>();
		routeSelections = null;
	}
	
	/**
	 * The first call creates the instance; every later call returns that same one.
	 */
	public static CurrentServerResponses getInstance() {
		if (instance == null)
			instance = new CurrentServerResponses();
		
		return instance;
	}
	
	public ArrayList<Polylines> getTrafficPolylines() {
		return trafficPolylines;
	}

	public void setTrafficPolylines(ArrayList<Polylines> trafficPolylines) {
		this.trafficPolylines = trafficPolylines;
	}

	public ArrayList<Incidents> getIncidents() {
		return incidents;
	}

	public void setIncidents(ArrayList<Incidents> incidents) {
		this.incidents = incidents;
	}

	public ResponseRouteSelection getRouteSelections() {
		return routeSelections;
	}

	public void setRouteSelections(ResponseRouteSelection routeSelections) {
		this.routeSelections = routeSelections;
	}

	public ArrayList<PPOI> getPpois() {
		return ppois;
	}

	public void setPpois(ArrayList<PPOI> ppois) {
		this.ppois = ppois;
	}

	public ArrayList<Cameras> getAmaCameras() {
		return amaCameras;
	}

	public void setAmaCameras(ArrayList<Cameras> amaCameras) {
		this.amaCameras = amaCameras;
	}

	public ArrayList<Polylines> getHighwayTrafficConditionPolylines() {
		return highwayTrafficConditionPolylines;
	}

	public void setHighwayTrafficConditionPolylines(
			ArrayList<Polylines> highwayTrafficConditionPolylines) {
		this.highwayTrafficConditionPolylines = highwayTrafficConditionPolylines;
	}

	public ArrayList<Polylines> getHighwayRoadConditionPolylines() {
		return highwayRoadConditionPolylines;
	}

	public void setHighwayRoadConditionPolylines(
			ArrayList<Polylines> highwayRoadConditionPolylines) {
		this.highwayRoadConditionPolylines = highwayRoadConditionPolylines;
	}

	public ArrayList<Polylines> getTransitPolylines() {
		return transitPolylines;
	}

	public void setTransitPolylines(ArrayList<Polylines> transitPolylines) {
		this.transitPolylines = transitPolylines;
	}
}
