/*
 * Holds, as one shared object, the markers and polylines currently placed on the map, so other
 * code can find and replace them later. getInstance builds the object on its first call and
 * returns that same object afterwards, so every caller reads and writes the same lists. The
 * getters hand out the live lists rather than copies, so adding to or clearing a returned list
 * changes what every other caller sees. The setters swap in a new list or marker reference and do
 * nothing else to the old one.
 */
package com.ixbenix.ta.android.cache;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.Polyline;

import java.util.ArrayList;

public class CurrentMapObjects {
	/**
	 * Created lazily by getInstance and kept for the life of the process; the private constructor
	 * makes that the only way to obtain one.
	 */
	private static CurrentMapObjects instance;
	
	private ArrayList<Polyline> trafficPolylines = new ArrayList<Polyline>();
	private ArrayList<Polyline> highwayTrafficPolylines = new ArrayList<Polyline>();
	private ArrayList<Polyline> routeSelectionPolylines = new ArrayList<Polyline>();
	private ArrayList<Marker> incidentMarkers = new ArrayList<Marker>();
	/**
	 * Created in the constructor, unlike the polyline and incident lists above, which are created
	 * where they are declared; either way every list starts empty and non-null.
	 */
	private ArrayList<Marker> wayPointMarkers;
	private ArrayList<Marker> amaCameraMarkers;
	private ArrayList<Marker> venueMarkers;
	private ArrayList<Marker> venueParkingMarkers;
	private ArrayList<Marker> parkingMarkers;
	private ArrayList<Marker> transitHubMarkers;
	private ArrayList<Marker> transitDetailMarkers;
	/**
	 * The single markers start as null until a setter supplies one, so readers must check for
	 * null.
	 */
	private Marker startMarker;
	private Marker endMarker;
	private Marker actualEndMarker;
	private Marker myLocationMarker;
	
	/**
	 * The camera list goes through setAmaCameraMarkers, which does the same plain assignment as
	 * the direct writes below.
	 */
	private CurrentMapObjects() {
		setAmaCameraMarkers(new ArrayList<Marker>());
		wayPointMarkers = new ArrayList<Marker>();
		venueMarkers = new ArrayList<Marker>();
		venueParkingMarkers = new ArrayList<Marker>();
		parkingMarkers = new ArrayList<Marker>();
		transitHubMarkers = new ArrayList<Marker>();
		transitDetailMarkers = new ArrayList<Marker>();
	}
	
	/**
	 * Creates the instance on the first call only; later calls return it unchanged.
	 */
	public static CurrentMapObjects getInstance() {
		if (instance == null)
			instance = new CurrentMapObjects();
		
		return instance;
	}
	
	public ArrayList<Polyline> getTrafficPolylines() {
		return trafficPolylines;
	}
	
	/**
	 * Replaces the reference only: passing null leaves getTrafficPolylines returning null, and the
	 * polylines in the old list are not touched here.
	 */
	public void setTrafficPolylines(ArrayList<Polyline> trafficPolylines) {
		this.trafficPolylines = trafficPolylines;
	}
	
	public ArrayList<Polyline> getHighwayTrafficPolylines() {
		return highwayTrafficPolylines;
	}

	public void setHighwayTrafficPolylines(
			ArrayList<Polyline> highwayTrafficPolylines) {
		this.highwayTrafficPolylines = highwayTrafficPolylines;
	}

	public ArrayList<Polyline> getRouteSelectionPolylines() {
		return routeSelectionPolylines;
	}

	public void setRouteSelectionPolylines(ArrayList<Polyline> routeSelectionPolylines) {
		this.routeSelectionPolylines = routeSelectionPolylines;
	}
	
	public Marker getStartMarker() {
		return startMarker;
	}
	
	public void setStartMarker(Marker startMarker) {
		this.startMarker = startMarker;
	}
	
	public Marker getEndMarker() {
		return endMarker;
	}
	
	public void setEndMarker(Marker endMarker) {
		this.endMarker = endMarker;
	}
	
	public Marker getMyLocationMarker() {
		return myLocationMarker;
	}

	public void setMyLocationMarker(Marker myLocationMarker) {
		this.myLocationMarker = myLocationMarker;
	}

	public ArrayList<Marker> getIncidentMarkers() {
		return incidentMarkers;
	}

	public void setIncidentMarkers(ArrayList<Marker> incidentMarkers) {
		this.incidentMarkers = incidentMarkers;
	}

	public ArrayList<Marker> getWayPointMarkers() {
		return wayPointMarkers;
	}

	public void setWayPointMarkers(ArrayList<Marker> wayPointMarkers) {
		this.wayPointMarkers = wayPointMarkers;
	}

	public ArrayList<Marker> getAmaCameraMarkers() {
		return amaCameraMarkers;
	}

	public void setAmaCameraMarkers(ArrayList<Marker> amaCameraMarkers) {
		this.amaCameraMarkers = amaCameraMarkers;
	}

	public ArrayList<Marker> getVenueMarkers() {
		return venueMarkers;
	}

	public void setVenueMarkers(ArrayList<Marker> venueMarkers) {
		this.venueMarkers = venueMarkers;
	}

	public ArrayList<Marker> getVenueParkingMarkers() {
		return venueParkingMarkers;
	}

	public void setVenueParkingMarkers(ArrayList<Marker> venueParkingMarkers) {
		this.venueParkingMarkers = venueParkingMarkers;
	}

	public ArrayList<Marker> getTransitHubMarkers() {
		return transitHubMarkers;
	}

	public void setTransitHubMarkers(ArrayList<Marker> transitHubMarkers) {
		this.transitHubMarkers = transitHubMarkers;
	}

	public Marker getActualEndMarker() {
		return actualEndMarker;
	}

	public void setActualEndMarker(Marker actualEndMarker) {
		this.actualEndMarker = actualEndMarker;
	}

	public ArrayList<Marker> getParkingMarkers() {
		return parkingMarkers;
	}

	public void setParkingMarkers(ArrayList<Marker> parkingMarkers) {
		this.parkingMarkers = parkingMarkers;
	}

	public ArrayList<Marker> getTransitDetailMarkers() {
		return transitDetailMarkers;
	}

	public void setTransitDetailMarkers(ArrayList<Marker> transitDetailMarkers) {
		this.transitDetailMarkers = transitDetailMarkers;
	}
}
