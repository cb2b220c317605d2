/*
 * Keeps two highway line sets up to date, traffic and road conditions. The periodic fetch and
 * getHighwayTraffic both run load, which asks the server for both sets and hands the store and the
 * listener calls to onMainThread. Comparing with the last fetch lets the periodic path stay silent
 * when nothing has changed.
 */
package com.ixbenix.ta.android.managers;

import com.google.gson.Gson;
import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.json.Polylines;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The highways' lines, by traffic and by road condition, fetched now and then every two minutes
 * into CurrentServerResponses.
 */
public class HighwayTrafficManager extends PeriodicFetch {
	public interface MjrHwyTrafficListener {
		void mjrHwyTrafficChanged();
	}

	private static HighwayTrafficManager instance;

	/**
	 * Copy-on-write, so listeners added or removed during a notification do not break the loop.
	 */
	private final List<MjrHwyTrafficListener> listeners = new CopyOnWriteArrayList<MjrHwyTrafficListener>();
	private String lastLines = "";

	private HighwayTrafficManager() {
		super(120);
	}

	public static synchronized HighwayTrafficManager getInstance() {
		if (instance == null) {
			instance = new HighwayTrafficManager();
		}
		return instance;
	}

	public void addListener(MjrHwyTrafficListener listener) {
		listeners.add(listener);
	}

	public void removeListener(MjrHwyTrafficListener listener) {
		listeners.remove(listener);
	}

	@Override
	void fetch() {
		load(true);
	}

	/**
	 * Fetches the lines now, on a thread of its own. With onlyIfChanged false the listeners are
	 * told even when the lines are the same, so that a change of what is shown redraws them.
	 */
	public void getHighwayTraffic(final boolean onlyIfChanged) {
		new Thread(new Runnable() {
			public void run() {
				load(onlyIfChanged);
			}
		}).start();
	}

	/**
	 * synchronized, so a periodic load and a manual one run one after the other, and lastLines is
	 * compared and updated by one at a time.
	 */
	private synchronized void load(boolean onlyIfChanged) {
		final ArrayList<Polylines> traffic = ServerDelegate.getHighwayTrafficPolylines(0);
		final ArrayList<Polylines> roadConditions = ServerDelegate.getHighwayTrafficPolylines(1);
		// If either request returns null, nothing is stored and lastLines keeps its old value, so
		// the next good fetch is compared with the last good one.
		if (traffic == null || roadConditions == null) {
			return;
		}
		// Compares both lists as one JSON text: the same lines twice in a row give equal text, so
		// with onlyIfChanged true the second load tells nobody.
		String lines = new Gson().toJson(traffic) + new Gson().toJson(roadConditions);
		boolean changed = !lines.equals(lastLines);
		lastLines = lines;
		if (changed || !onlyIfChanged) {
			onMainThread(new Runnable() {
				public void run() {
					CurrentServerResponses.getInstance().setHighwayTrafficConditionPolylines(traffic);
					CurrentServerResponses.getInstance().setHighwayRoadConditionPolylines(roadConditions);
					for (MjrHwyTrafficListener listener : listeners) {
						listener.mjrHwyTrafficChanged();
					}
				}
			});
		}
	}
}
