/*
 * Holds the last alert played in a process-wide singleton, for replaying.
 */
package com.ixbenix.ta.android.cache;

import com.ixbenix.ta.android.json.TrafficResponse;

/**
 * The last traffic alert played, so that it can be played again.
 */
public class CurrentAlerts {
	private static CurrentAlerts instance;

	/**
	 * Volatile so an alert set on one thread is seen by the thread that replays it.
	 */
	private volatile TrafficResponse.Alert lastPlayedAlert;

	public static synchronized CurrentAlerts getInstance() {
		if (instance == null) {
			instance = new CurrentAlerts();
		}
		return instance;
	}

	public TrafficResponse.Alert getLastPlayedAlert() {
		return lastPlayedAlert;
	}

	public void setLastPlayedAlert(TrafficResponse.Alert lastPlayedAlert) {
		this.lastPlayedAlert = lastPlayedAlert;
	}
}
