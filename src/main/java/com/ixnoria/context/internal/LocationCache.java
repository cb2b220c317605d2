package com.ixnoria.context.internal;

import java.util.ArrayList;
import java.util.List;

import com.ixnoria.context.core.LocationStatus.GpsState;

/**
 * Caches the location samples for short-term location related checkups in engines.
 * 
 * Use put() to add a sample from low-level listeners, then engine can use
 * get() to get a slice of samples.
 */
class LocationCache {

	static final String logTag = LocationCache.class.getSimpleName();

	/**
	 * Kept in insertion order; get() and trim() treat index 0 as the oldest. The list grows until
	 * trim() is called.
	 */
	private final List<LocationRow> rows = new ArrayList<LocationRow>();
	
	public static LocationCache create() {
		return new LocationCache();
	}
    private LocationCache() {
    	
    }

    /**
     * Copies selected fields into a LocationRow; sampleTime is always 0. put, get and trim share
     * the object lock.
     */
    public synchronized void put(RawDataRow row) {
		Preconditions.checkNotNull(row, "row");
		
		// convert from the row
		int type = row.getType();
		long logTimeInUtcSeconds = row.getLogTime();
		int latE6 = row.getLatE6();
		int lngE6 = row.getLngE6();
		int accuracyE3 = row.getAccuracyE3();
		int speedE3 = row.getSpeedE3();
		GpsState gpsState = row.getGpsState();
		
		LocationRow locationRow = new LocationRow.Builder(type)
				.setLogTime(logTimeInUtcSeconds)
				.setSampleTime(0)
				.setLatE6(latE6)
				.setLngE6(lngE6)
				.setAccuracyE3(accuracyE3)
				.setSpeedE3(speedE3)
				.setGpsState(gpsState)
				.build();
		
		rows.add(locationRow);
		Logger2.i(logTag, String.format("[rawdata,loc_cache] put(): total %d rows.", rows.size()));
	}

	/**
	 * Gets the rows in the cache in the interval [now - duration, now).
	 * 
	 * Note that we do not do read-only, so anyone can modify after got back.
	 * 
	 * @param durationInSeconds
	 *            how far to go back from now, in seconds.
	 * @param isGpsRequired
	 *            true if only return GPS locations, false otherwise.
	 * @return the rows of locations.
	 */
	public synchronized List<LocationRow> get(long durationInSeconds, boolean isGpsRequired) {
		// The window is [now - duration, now) in UTC seconds. At now = 1000 and duration = 60 it
		// keeps log times 940 to 999, so rows from the current second are excluded.
		final long endTimeInUtcSeconds = (System.currentTimeMillis() / 1000);
		final long startTimeInUtcSeconds = endTimeInUtcSeconds - durationInSeconds;
		
		List<LocationRow> data = new ArrayList<LocationRow>(); 
		// Every row is scanned, because rows are not assumed sorted by log time.
		for (int t=0; t<rows.size(); t++) {
			LocationRow locationRow = rows.get(t);
			
			// check
			if (locationRow.getLogTime() >= startTimeInUtcSeconds &&
					locationRow.getLogTime() < endTimeInUtcSeconds) {
				
				// add it in
				// if GPS required, should take GPS values only (type 30)
				if (!isGpsRequired || 
						(isGpsRequired && 
						locationRow.getType() == RawDataRow.TYPE_GPS))
					data.add(locationRow);
			}			
		}		
		
		Logger2.i(logTag, String.format("[rawdata,loc_cache] get(): from %d rows, returned %d rows.", rows.size(), data.size()));
		// A new list is returned, but it holds the cached LocationRow objects themselves.
		return data;
	}	
	
	/**
	 * Keeps the newest 100 rows. With 130 rows the first 30 are removed.
	 */
	public synchronized void trim() {

		/*
		 * Keep only the last x of rows, if there are more than x rows in the
		 * cache.
		 */
		final int maxSize = 100;
		final int oldSize = rows.size();
		if (oldSize > maxSize) {
			int diff = oldSize - maxSize;
			for (int i = 0; i < diff; i++)
				rows.remove(0); // start removing from the start (the oldest)
		}

		// record sample result
		final int newSize = rows.size();

		Logger2.i(logTag, String.format(
				"[rawdata,loc_cache] resized (%d->%d)", oldSize, newSize));
	}
}
