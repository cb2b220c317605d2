/*
 * Base for the singletons that poll the server. The first start() creates one single-threaded
 * scheduler that runs fetch() at once, then again intervalSeconds after each run ends. Later calls
 * to start() only queue one extra run on that same thread. Subclasses do their fetching on that
 * thread and hand results to the main thread through onMainThread().
 */
package com.ixbenix.ta.android.managers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * What the traffic managers share: a fetch now and then again every interval, off the main
 * thread, and their listeners called on the main thread.
 */
abstract class PeriodicFetch {
	private final long intervalSeconds;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ScheduledExecutorService scheduler;

	PeriodicFetch(long intervalSeconds) {
		this.intervalSeconds = intervalSeconds;
	}

	/** Fetches now, and from the first start on again every interval. */
	public synchronized void start() {
		Runnable fetch = new Runnable() {
			public void run() {
				try {
					fetch();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		};
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleWithFixedDelay(fetch, 0, intervalSeconds, TimeUnit.SECONDS);
		} else {
			// Queued on the same single thread, so this extra run never overlaps a scheduled one.
			scheduler.execute(fetch);
		}
	}

	/** Runs on the fetching thread. */
	abstract void fetch();

	void onMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}
}
