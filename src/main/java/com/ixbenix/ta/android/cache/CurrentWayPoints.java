/*
 * Keeps the waypoints of the route search in one shared list.
 */
package com.ixbenix.ta.android.cache;

import com.ixbenix.ta.android.json.WayPoints;

import java.util.ArrayList;

/**
 * The waypoints of the route being searched for.
 */
public class CurrentWayPoints {
	private static CurrentWayPoints instance;

	/**
	 * Final and never replaced; callers add to and clear this list in place.
	 */
	private final ArrayList<WayPoints> wayPoints = new ArrayList<WayPoints>();

	public static synchronized CurrentWayPoints getInstance() {
		if (instance == null) {
			instance = new CurrentWayPoints();
		}
		return instance;
	}

	public ArrayList<WayPoints> getWayPoints() {
		return wayPoints;
	}
}
