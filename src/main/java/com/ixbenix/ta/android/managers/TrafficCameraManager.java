/*
 * Singleton poller for the traffic cameras, run every 300 seconds. fetch() asks ServerDelegate on
 * the fetching thread. When the answer holds a camera list, the list is stored and the listeners
 * are notified on the main thread. A failed answer, or one without cameras, leaves the stored
 * cameras and the listeners untouched.
 */
package com.ixbenix.ta.android.managers;

import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.json.GetAMACamerasResponse;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The traffic cameras, fetched now and then every five minutes into CurrentServerResponses.
 */
public class TrafficCameraManager extends PeriodicFetch {
	public interface TrafficCameraListener {
		void trafficCameraChanged();
	}

	private static TrafficCameraManager instance;

	/**
	 * Copy-on-write, so listeners may be added or removed from any thread, or from inside
	 * trafficCameraChanged, while the loop walks a snapshot.
	 */
	private final List<TrafficCameraListener> listeners = new CopyOnWriteArrayList<TrafficCameraListener>();

	private TrafficCameraManager() {
		super(300);
	}

	public static synchronized TrafficCameraManager getInstance() {
		if (instance == null) {
			instance = new TrafficCameraManager();
		}
		return instance;
	}

	public void addListener(TrafficCameraListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TrafficCameraListener listener) {
		listeners.remove(listener);
	}

	@Override
	void fetch() {
		final GetAMACamerasResponse response = ServerDelegate.getAMACamerasResponse();
		if (response != null && response.getCameras() != null) {
			onMainThread(new Runnable() {
				public void run() {
					// Stored before the listeners run, so each of them reads the new cameras from
					// CurrentServerResponses.
					CurrentServerResponses.getInstance().setAmaCameras(response.getCameras());
					for (TrafficCameraListener listener : listeners) {
						listener.trafficCameraChanged();
					}
				}
			});
		}
	}
}
