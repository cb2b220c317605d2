/*
 * Captures one location fix as fixed-point integers that toJson turns into the object
 * RawDataDatabase stores inside each batch array. fromLocation is the only way to build a row, and
 * all fields are final, so a row never changes once made.
 */
package com.ixnoria.context.internal;

import android.location.Location;
import android.location.LocationManager;

import com.ixnoria.context.core.LocationStatus.GpsState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location sample as it is stored and uploaded. Type 30 is a GPS fix, 31 any other.
 */
public class RawDataRow {
    public static final int TYPE_GPS = 30;
    public static final int TYPE_NETWORK = 31;

    private final int type;
    private final long logTime;
    private final int latE6;
    private final int lngE6;
    private final int accuracyE3;
    private final int speedE3;
    private final GpsState gpsState;

    private RawDataRow(int type, long logTime, int latE6, int lngE6, int accuracyE3, int speedE3, GpsState gpsState) {
        this.type = type;
        this.logTime = logTime;
        this.latE6 = latE6;
        this.lngE6 = lngE6;
        this.accuracyE3 = accuracyE3;
        this.speedE3 = speedE3;
        this.gpsState = gpsState;
    }

    public static RawDataRow fromLocation(Location location, GpsState gpsState) {
        // Any provider other than GPS, null included, gives TYPE_NETWORK. Time is cut to whole
        // seconds, and coordinates are rounded to millionths of a degree, so a latitude of 43.6532
        // becomes 43653200. Accuracy and speed are scaled by 1000 and rounded, so an accuracy of 5
        // becomes 5000.
        return new RawDataRow(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? TYPE_GPS : TYPE_NETWORK,
                location.getTime() / 1000, (int) Math.round(location.getLatitude() * 1e6),
                (int) Math.round(location.getLongitude() * 1e6), Math.round(location.getAccuracy() * 1000),
                Math.round(location.getSpeed() * 1000), gpsState);
    }

    public int getType() {
        return type;
    }

    /** UTC seconds. */
    public long getLogTime() {
        return logTime;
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

    public JSONObject toJson() throws JSONException {
        // The "gps" value is the enum constant's name, so a row built with a null gpsState throws
        // NullPointerException here.
        return new JSONObject().put("type", type).put("time", logTime).put("latE6", latE6).put("lngE6", lngE6)
                .put("accuracyE3", accuracyE3).put("speedE3", speedE3).put("gps", gpsState.name());
    }
}
