/*
 * Holds the latest fix in a process-wide singleton. It answers whether that fix is accurate enough
 * and whether the user is moving at driving speed.
 */
package com.ixbenix.ta.android.cache;

import android.location.Location;

/**
 * The device's last location fix.
 */
public class CurrentLocation {
	/** A fix this accurate, in metres, or better is good enough to route from. */
	private static final float ACCURATE_METERS = 100;
	/** Faster than this, in metres a second (about 20 km/h), the user is driving. */
	private static final float DRIVING_SPEED = 5.5f;

	private static CurrentLocation instance;

	/**
	 * Volatile so a fix set by the location thread is seen by readers on other threads.
	 */
	private volatile Location currentLocation;

	public static synchronized CurrentLocation getInstance() {
		if (instance == null) {
			instance = new CurrentLocation();
		}
		return instance;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	public boolean isCurrentLocationAccurate() {
		// The field is read once into a local, so all checks apply to the same fix even if another
		// thread replaces it.
		Location location = currentLocation;
		// E.g. accuracy 80 m is accurate, 150 m is not, and a fix with no accuracy never is.
		return location != null && location.hasAccuracy() && location.getAccuracy() <= ACCURATE_METERS;
	}

	public boolean isDriving() {
		Location location = currentLocation;
		// E.g. 6 m/s (about 22 km/h) counts as driving; a fix with no speed never does.
		return location != null && location.hasSpeed() && location.getSpeed() > DRIVING_SPEED;
	}
}
