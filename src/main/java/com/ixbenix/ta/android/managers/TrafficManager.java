/*
 * Singleton poller for the active route, run every 30 seconds. fetch() reads the current fix and
 * the active route, and skips the run when either is missing. Otherwise it asks the server for the
 * traffic on that route profile, then updates the cached lines, the minutes left and the listeners
 * on the main thread. Alerts are passed to AlertsManager on the fetching thread, each one only
 * once per route profile.
 */
package com.ixbenix.ta.android.managers;

import android.location.Location;

import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentRoute;
import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.cache.CurrentTravelTimeMins;
import com.ixbenix.ta.android.json.TrafficResponse;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The traffic on the active route, fetched now and then every 30 seconds while a route is active:
 * its lines into CurrentServerResponses, its time left into CurrentTravelTimeMins, and each new
 * alert to AlertsManager.
 */
public class TrafficManager extends PeriodicFetch {
	public interface TrafficListener {
		void trafficChanged();
	}

	private static TrafficManager instance;

	private final List<TrafficListener> listeners = new CopyOnWriteArrayList<TrafficListener>();
	/**
	 * Key of the last alert handed on, in the form profileId/alertId. Only fetch() reads or writes
	 * it, and fetch() runs on the single fetching thread.
	 */
	private String lastAlertId;

	private TrafficManager() {
		super(30);
	}

	public static synchronized TrafficManager getInstance() {
		if (instance == null) {
			instance = new TrafficManager();
		}
		return instance;
	}

	public void addListener(TrafficListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TrafficListener listener) {
		listeners.remove(listener);
	}

	@Override
	void fetch() {
		Location location = CurrentLocation.getInstance().getCurrentLocation();
		String profileId = CurrentRoute.getInstance().getActiveRouteID();
		// An inactive route, no fix, or an empty profile id ends the run without a request;
		// listeners are not called.
		if (!CurrentRoute.getInstance().isRouteActive() || location == null || profileId == null || profileId.isEmpty()) {
			return;
		}
		final TrafficResponse response = ServerDelegate.getTrafficResponse(profileId, location);
		if (response == null) {
			return;
		}
		// An alert is new once on each route.
		TrafficResponse.Alert alert = response.getAlert();
		// Example: alert 7 on profile A gives the key A/7, so a later poll that again returns A/7
		// is skipped. Profile B with alert 7 gives B/7 and is handed on. Only the latest key is
		// kept, so A/7 is handed on again once another alert has come in between.
		if (alert != null && !(profileId + "/" + alert.getId()).equals(lastAlertId)) {
			lastAlertId = profileId + "/" + alert.getId();
			AlertsManager.getInstance().processAlerts(alert, false);
		}
		onMainThread(new Runnable() {
			public void run() {
				// Null lines keep the previous lines, while the travel time is overwritten on
				// every answer.
				if (response.getPolylines() != null) {
					CurrentServerResponses.getInstance().setTrafficPolylines(response.getPolylines());
				}
				CurrentTravelTimeMins.getInstance().setTravelTimeMins(response.getTravelTimeMins());
				for (TrafficListener listener : listeners) {
					listener.trafficChanged();
				}
			}
		});
	}
}
