/*
 * Holds one location sample as a set of immutable fields, filled through a Builder. The type is
 * fixed when the Builder is created, and the Builder's setters can be chained in any order before
 * build() copies their values. Any field left unset stays at 0, except gpsState, which defaults to
 * GpsState.ON.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.LocationStatus.GpsState;

/**
 * This is a in-memory version of LocationRow,
 * sometimes we need fast access it in memory
 * without being converted it to protobuf form
 * to improve performance.
 * */
public final class LocationRow {

	// data field
	private final int locationType;
	private final long logTime;
	private final long sampleTime;
	private final int latE6;
	private final int lngE6;
	private final int accuracyE3;
	private final int speedE3;
	private final GpsState gpsState;
	
    /**
     * A row of type 0 with every number 0 and gpsState ON, built from an untouched Builder.
     */
    public final static LocationRow EMPTY = new LocationRow.Builder(0).build();

	public static class Builder {
		/**
		 * LocationCache.get() compares this value against the current time in whole seconds, so it
		 * must be in the same unit.
		 */
		private long logTime = 0;
		private long sampleTime = 0;
		private int latE6 = 0;
		private int lngE6 = 0;
		private int accuracyE3 = 0;
		private int speedE3 = 0;
		/**
		 * Rows built without setGpsState() report ON, including EMPTY.
		 */
		private GpsState gpsState = GpsState.ON;

		private final int locationType;

		/**
		 * The type can't be changed after construction, so each Builder makes rows of one type
		 * only.
		 */
		public Builder(int locationType) {
			this.locationType = locationType;
		}

		public Builder setLogTime(long logTimeInUtcSeconds) {
			this.logTime = logTimeInUtcSeconds;
			return this;
		}

		public Builder setSampleTime(long sampleTimeInUtcSeconds) {
			this.sampleTime = sampleTimeInUtcSeconds;
			return this;
		}

		public Builder setLatE6(int latE6) {
			this.latE6 = latE6;
			return this;
		}

		public Builder setLngE6(int lonE6) {
			this.lngE6 = lonE6;
			return this;
		}

		public Builder setAccuracyE3(int accuracyE3) {
			this.accuracyE3 = accuracyE3;
			return this;
		}

		public Builder setSpeedE3(int speedE3) {
			this.speedE3 = speedE3;
			return this;
		}

		public Builder setGpsState(GpsState gpsState) {
			this.gpsState = gpsState;
			return this;
		}

		public LocationRow build() {
			return new LocationRow(this);
		}
	}

	/**
	 * Each value is copied, so calling setters on the same Builder after build() does not change
	 * rows that were already built.
	 */
	private LocationRow(Builder builder) {
		this.locationType = builder.locationType;
		this.logTime = builder.logTime;
		this.sampleTime = builder.sampleTime;
		this.latE6 = builder.latE6;
		this.lngE6 = builder.lngE6;
		this.accuracyE3 = builder.accuracyE3;
		this.speedE3 = builder.speedE3;
		this.gpsState = builder.gpsState;
	}

	public int getType() {
		return locationType;
	}

	public long getLogTime() {
		return logTime;
	}

	public long getSampleTime() {
		return sampleTime;
	}

	public int getLatE6() {
		return latE6;
	}

	public int getLngE6() {
		return lngE6;
	}

	public int getAccuracyE3() {
		return accuracyE3;
	}

	public int getSpeedE3() {
		return speedE3;
	}
	
	public GpsState getGpsState() {
		return gpsState;
	}
}
