/*
 * Singleton that runs one transit search at a time on the AsyncTask thread pool. Starting a new
 * search cancels the running task and clears any held answer. The result reaches the listeners on
 * the main thread in onPostExecute. If no listener is registered at that moment, the result is
 * held in hasUndeliveredAnswer and undeliveredAnswer and handed, once, to the next listener added.
 */
package com.ixbenix.ta.android.managers;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.ResponseRouteSelection;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transit searches: the transit counterpart of RouteManager. The listeners get the routes found,
 * or null when none could be found; an answer that comes while none listens goes to the next one.
 */
public class TransitRouteManager {
	public interface TransitRouteListener {
		void routeUpdated(ResponseRouteSelection responseRouteSelection);
	}

	private static TransitRouteManager instance;

	private final List<TransitRouteListener> listeners = new CopyOnWriteArrayList<TransitRouteListener>();
	private AsyncTask<Void, Void, ResponseRouteSelection> transitRouteSelectionOperation;
	/**
	 * Set only when an answer finished while no listener was registered. Together with
	 * undeliveredAnswer it tells a held null answer apart from no answer at all.
	 */
	private boolean hasUndeliveredAnswer;
	private ResponseRouteSelection undeliveredAnswer;

	public static synchronized TransitRouteManager getInstance() {
		if (instance == null) {
			instance = new TransitRouteManager();
		}
		return instance;
	}

	public void addListener(final TransitRouteListener listener) {
		// A listener that is already registered is not added twice, so it is never called twice
		// for one answer.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		// Only the listener being added gets the held answer. The flag is cleared first, so a
		// later addListener call does not deliver the same answer again.
		if (hasUndeliveredAnswer) {
			hasUndeliveredAnswer = false;
			final ResponseRouteSelection answer = undeliveredAnswer;
			undeliveredAnswer = null;
			// Handed on once the listener's screen is up, as the search's own answer would be.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.routeUpdated(answer);
				}
			});
		}
	}

	public void removeListener(TransitRouteListener listener) {
		listeners.remove(listener);
	}

	public AsyncTask<Void, Void, ResponseRouteSelection> getTransitRouteSelectionOperation() {
		return transitRouteSelectionOperation;
	}

	/** From the start (null: where the device is) to the destination; a search under way is cancelled. */
	public synchronized void startGettingRouteSelectionsThread(FragmentActivity activity, final DestinationProfile startProfile,
			final DestinationProfile destinationProfile) {
		if (transitRouteSelectionOperation != null) {
			// After cancel(true), AsyncTask runs onCancelled instead of onPostExecute. So only the
			// newest search can reach the listeners or the held answer.
			transitRouteSelectionOperation.cancel(true);
		}
		hasUndeliveredAnswer = false;
		undeliveredAnswer = null;
		transitRouteSelectionOperation = new AsyncTask<Void, Void, ResponseRouteSelection>() {
			@Override
			protected ResponseRouteSelection doInBackground(Void... params) {
				Location here = CurrentLocation.getInstance().getCurrentLocation();
				// The start point is the given start profile (its getLat/getLog) if there is one,
				// else the last device fix. With neither, from is null and the search yields null
				// without asking the server.
				LatLng from = startProfile != null ? new LatLng(startProfile.getLat(), startProfile.getLog())
						: here != null ? new LatLng(here.getLatitude(), here.getLongitude()) : null;
				return from == null ? null
						: Utilities.getTransitDirectionsDecoded(from, new LatLng(destinationProfile.getLat(), destinationProfile.getLog()));
			}

			@Override
			protected void onPostExecute(ResponseRouteSelection result) {
				// Decided when the answer arrives, not when the search started, so an answer that
				// finishes after every listener has been removed is held for the next one.
				hasUndeliveredAnswer = listeners.isEmpty();
				undeliveredAnswer = hasUndeliveredAnswer ? result : null;
				for (TransitRouteListener listener : listeners) {
					listener.routeUpdated(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
