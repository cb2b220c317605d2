/*
 * Holds the minutes left, or one of the negative states, for a process-wide singleton. It turns
 * the value into an arrival clock time and a remaining-time text.
 */
package com.ixbenix.ta.android.cache;

import com.ixbenix.ta.android.utilities.Utilities;

import java.text.DateFormat;
import java.util.Date;

/**
 * The travel time left on the active route, in minutes, or a state: -1 no time (off the route),
 * -2 arrived, -3 monitoring the traffic on the route.
 */
public class CurrentTravelTimeMins {
	private static CurrentTravelTimeMins instance;

	/**
	 * Starts in the monitoring state, -3.
	 */
	private volatile int travelTimeMins = -3;

	public static synchronized CurrentTravelTimeMins getInstance() {
		if (instance == null) {
			instance = new CurrentTravelTimeMins();
		}
		return instance;
	}

	public int getTravelTimeMins() {
		return travelTimeMins;
	}

	public void setTravelTimeMins(int travelTimeMins) {
		this.travelTimeMins = travelTimeMins;
	}

	/** The clock time of arrival, e.g. "5:42 PM". */
	public String getArrivalTime() {
		// The long 60000L keeps the sum in long arithmetic; e.g. 35 minutes adds 2,100,000 ms to
		// now. A negative state gives a time that many minutes before now.
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis() + travelTimeMins * 60000L));
	}

	/** The time left, e.g. "1 h 05 min". */
	public String getRemainingTime() {
		return Utilities.getRemainingTime(travelTimeMins);
	}
}
