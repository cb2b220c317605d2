/*
 * Gives tests a bounded wait. The condition is checked first; only while it is false does the loop
 * sleep 10 ms and drain the main looper, and once ten seconds of wall time pass, fail ends the
 * test.
 */
package com.ixbenix.ta.android;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds, for work that calls back from other threads. */
public class Await {
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
