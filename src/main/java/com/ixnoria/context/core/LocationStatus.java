/*
 * Holds the two-value GPS state type used when recording locations.
 */
package com.ixnoria.context.core;

public class LocationStatus {
    /** Whether the device's GPS was on when a location was taken. */
    public enum GpsState {
        ON,
        OFF
    }
}
