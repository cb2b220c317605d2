/*
 * start registers this object with Android's location service for the provider the priority picks.
 * Each fix arrives on the main looper, is saved in CurrentLocation and is then passed to every
 * listener. Changing the priority while started re-registers at once; before start it applies when
 * start runs. Inside the class, LocationListener names the nested interface, not Android's.
 */
package com.ixbenix.ta.android.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.utilities.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's location: fixes from Android's location service, GPS at high accuracy and the
 * network at balanced power, kept in CurrentLocation and handed to the listeners on the main
 * thread.
 */
public class LocationManager implements LocationListener {
	private static final String TAG = "LocationManager";

	public interface LocationListener {
		void locationChanged(Location location);
	}

	private static LocationManager instance;

	private final Context context;
	private final long intervalMillis;
	private final List<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
	private int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
	private boolean started;

	private LocationManager(Context context, int intervalSeconds) {
		this.context = context.getApplicationContext();
		// Multiplied as a long so that large counts do not overflow int; 60 seconds gives 60000
		// ms.
		this.intervalMillis = intervalSeconds * 1000L;
	}

	/** The first call sets the context and the update interval, in seconds. */
	public static synchronized LocationManager getInstance(Context context, int intervalSeconds) {
		// One application context a process; a new one means a new manager.
		if (instance == null || instance.context != context.getApplicationContext()) {
			// A call with the same application context returns the existing manager and ignores
			// the new interval.
			instance = new LocationManager(context, intervalSeconds);
		}
		return instance;
	}

	public void addListener(LocationListener listener) {
		// Adding the same listener twice keeps one entry, so it is told once per fix.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LocationListener listener) {
		listeners.remove(listener);
	}

	public synchronized void start() {
		started = true;
		requestUpdates();
	}

	/** LocationRequest.PRIORITY_HIGH_ACCURACY or PRIORITY_BALANCED_POWER_ACCURACY. */
	public synchronized void setLocationRequestPriority(int priority) {
		this.priority = priority;
		if (started) {
			requestUpdates();
		}
	}

	private void requestUpdates() {
		android.location.LocationManager locationManager =
				(android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Any value other than PRIORITY_HIGH_ACCURACY, not only balanced power, selects the
		// network provider.
		String provider = priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? android.location.LocationManager.GPS_PROVIDER
				: android.location.LocationManager.NETWORK_PROVIDER;
		try {
			// Removing first leaves this listener registered with the newly chosen provider only.
			locationManager.removeUpdates(this);
			// A minimum distance of 0 means updates come by time alone. A missing permission or
			// provider throws a RuntimeException such as SecurityException, which is logged and
			// leaves no updates.
			locationManager.requestLocationUpdates(provider, intervalMillis, 0, this, Looper.getMainLooper());
		} catch (RuntimeException e) {
			Logger.e(TAG, "No location updates from " + provider + ": " + e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stored before the listeners run, so any of them reading CurrentLocation sees this fix.
		CurrentLocation.getInstance().setCurrentLocation(location);
		for (LocationListener listener : listeners) {
			listener.locationChanged(location);
		}
	}

	/**
	 * These three callbacks are required by Android's interface; status and provider changes are
	 * ignored.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
