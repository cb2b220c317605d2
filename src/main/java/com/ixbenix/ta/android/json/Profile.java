/*
 * Shared base giving saved places and routes a last-use time.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;

/**
 * A saved or searched place or route. Sorting puts the most recently used first.
 */
public abstract class Profile implements Serializable, Comparable<Profile> {
	private long recentTime;

	public long getRecentTime() {
		return recentTime;
	}

	public void setRecentTime(long recentTime) {
		this.recentTime = recentTime;
	}

	@Override
	public int compareTo(Profile other) {
		// The arguments are swapped for descending order: times 200 and 100 give compare(100, 200)
		// = -1, so 200 sorts first.
		return Long.compare(other.recentTime, recentTime);
	}
}
