/*
 * A saved route: the server's profile id and name, a favourite flag, start and end as LatLng, and
 * the drawn lines, leg directions and leg distances. It is ordered by recent use through Profile.
 * Equality and hashing look only at id and name.
 */
package com.ixbenix.ta.android.json;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A route kept by the server, with what the device needs to follow it.
 */
public class RouteProfile extends Profile {
	private String profile_id;
	private String name;
	private boolean is_favorite;
	private LatLng startPoint;
	private LatLng destinationPoint;
	private ArrayList<Polylines> storedPolylines;
	private ArrayList<String> directions;
	private ArrayList<Double> distances;
	private int routeType;

	public String getProfile_id() {
		return profile_id;
	}

	public void setProfile_id(String profile_id) {
		this.profile_id = profile_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isIs_favorite() {
		return is_favorite;
	}

	public void setIs_favorite(boolean is_favorite) {
		this.is_favorite = is_favorite;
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

	public ArrayList<Polylines> getStoredPolylines() {
		return storedPolylines;
	}

	public void setStoredPolylines(ArrayList<Polylines> storedPolylines) {
		this.storedPolylines = storedPolylines;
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

	public int getRouteType() {
		return routeType;
	}

	public void setRouteType(int routeType) {
		this.routeType = routeType;
	}

	@Override
	public String toString() {
		return name;
	}

	/** The same route: same server id and name. */
	@Override
	public boolean equals(Object other) {
		// Two null ids with equal names still match, since Objects.equals treats two nulls as
		// equal. recentTime, the favourite flag and the geometry are ignored, so a copy with
		// different lines is the same route, and one with a different name is not.
		return other instanceof RouteProfile && Objects.equals(profile_id, ((RouteProfile) other).profile_id)
				&& Objects.equals(name, ((RouteProfile) other).name);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal routes land in the same bucket of a
		// HashSet or HashMap.
		return Objects.hash(profile_id, name);
	}
}
