/*
 * Singleton poller for traffic incidents, run every 60 seconds. fetch() runs off the main thread.
 * Any non-null list, even an empty one, replaces the stored incidents and notifies the listeners
 * on the main thread. A null answer, which is what ServerDelegate gives on failure, keeps the
 * previous incidents.
 */
package com.ixbenix.ta.android.managers;

import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.json.Incidents;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The traffic incidents, fetched now and then every minute into CurrentServerResponses.
 */
public class TrafficIncidentManager extends PeriodicFetch {
	public interface TrafficIncidentListener {
		void trafficIncidentChanged();
	}

	private static TrafficIncidentManager instance;

	/**
	 * Copy-on-write, so listeners can change from any thread, or during a notification, without
	 * disturbing the loop.
	 */
	private final List<TrafficIncidentListener> listeners = new CopyOnWriteArrayList<TrafficIncidentListener>();

	private TrafficIncidentManager() {
		super(60);
	}

	public static synchronized TrafficIncidentManager getInstance() {
		if (instance == null) {
			instance = new TrafficIncidentManager();
		}
		return instance;
	}

	public void addListener(TrafficIncidentListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TrafficIncidentListener listener) {
		listeners.remove(listener);
	}

	@Override
	void fetch() {
		final ArrayList<Incidents> incidents = ServerDelegate.getIncidents();
		// An empty list still passes this check, so an answer with no incidents does clear them
		// from the cache.
		if (incidents != null) {
			onMainThread(new Runnable() {
				public void run() {
					CurrentServerResponses.getInstance().setIncidents(incidents);
					for (TrafficIncidentListener listener : listeners) {
						listener.trafficIncidentChanged();
					}
				}
			});
		}
	}
}
