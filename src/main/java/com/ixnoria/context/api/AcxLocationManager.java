/*
 * Receives GPS fixes once a minute on the main looper and stores each one as a raw data row. It
 * then reads back the last hour of stored fixes to work out how long the user has been within 150
 * m of the newest fix. Once that dwell reaches five minutes, it creates one potential stay and
 * tells its listeners about it once. It keeps that same object until the dwell drops under five
 * minutes again. Every fix, with the current potential stay or null, then goes to the stay
 * manager, which decides when it becomes a stay. Fixes only arrive between start() and stop().
 */
package com.ixnoria.context.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.core.LocationStatus.GpsState;
import com.ixnoria.context.internal.LocationRow;
import com.ixnoria.context.internal.Logger2;
import com.ixnoria.context.internal.RawDataManager;
import com.ixnoria.context.internal.RawDataRow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's location side. It records each fix from Android's location service as a raw data row,
 * and tells its listeners when the recent fixes show that the user has stopped somewhere.
 */
public class AcxLocationManager implements LocationListener {
    static final String TAG = AcxLocationManager.class.getSimpleName();

    /** Fixes this close to the newest one count as the same spot. */
    static final float STAY_RADIUS_METERS = 150;
    /** Staying this long within the radius makes a potential stay. */
    static final long POTENTIAL_STAY_SECONDS = 5 * 60;
    /**
     * Window in seconds passed to the raw data store when reading back recent fixes.
     */
    private static final int HISTORY_SECONDS = 60 * 60;

    public interface PotentialUserStayListener {
        void onPotentialUserStay(AcxUserStay potentialStay);
    }

    /**
     * Copy-on-write, so a listener can register while onLocationChanged is iterating; the loop
     * sees the list as it was when iteration began.
     */
    private final List<PotentialUserStayListener> potentialUserStayListeners =
            new CopyOnWriteArrayList<PotentialUserStayListener>();
    private final Context context;
    private final AcxUserStayManager userStayManager;
    /**
     * The potential stay already reported. It stays non-null for as long as the dwell lasts, so
     * listeners hear once per stay and the stay manager can compare it by reference.
     */
    private AcxUserStay potentialStay;

    AcxLocationManager(Context context, AcxUserStayManager userStayManager) {
        this.context = context;
        this.userStayManager = userStayManager;
    }

    /**
     * A listener that is already registered is ignored, so it is called only once per potential
     * stay.
     */
    public void requestPotentialUserStayUpdates(PotentialUserStayListener listener) {
        if (!potentialUserStayListeners.contains(listener)) {
            potentialUserStayListeners.add(listener);
        }
    }

    /**
     * Asks for GPS fixes at 60 s intervals with no minimum distance, delivered on the main looper
     * so onLocationChanged runs on the main thread. A runtime failure, such as a missing location
     * permission, is only logged, and no fixes arrive.
     */
    void start() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 1000, 0, this,
                    Looper.getMainLooper());
        } catch (RuntimeException e) {
            Logger2.w(TAG, "[location] no location updates: " + e.getMessage());
        }
    }

    /**
     * Called by AcxServiceManager.initialize on the old instance before replacing it, so two
     * managers never both receive fixes.
     */
    void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        RawDataManager rawData = RawDataManager.getInstance();
        rawData.record(RawDataRow.fromLocation(location, GpsState.ON));

        // The fixes before this one, newest last, back to the first one away from this spot.
        long arrival = location.getTime() / 1000;
        List<LocationRow> history = rawData.getLocationData(HISTORY_SECONDS, false);
        float[] distance = new float[1];
        // Walks from the newest stored fix to the oldest and stops at the first one more than 150
        // m away. Example: rows at 10:00, 10:03 and 10:07 within 100 m, preceded by one at 9:58
        // that is 400 m off, give an arrival of 10:00.
        for (int i = history.size() - 1; i >= 0; i--) {
            LocationRow row = history.get(i);
            // Stored coordinates are degrees times 10^6, so they are divided back to degrees; the
            // distance in meters lands in distance[0].
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), row.getLatE6() / 1e6,
                    row.getLngE6() / 1e6, distance);
            if (distance[0] > STAY_RADIUS_METERS) {
                break;
            }
            arrival = Math.min(arrival, row.getLogTime());
        }

        // Example: arrival 10:00 and a fix at 10:04 gives 240 s, under 300, so the potential stay
        // is cleared. A fix at 10:06 gives 360 s, which creates a new one if none is held.
        if (location.getTime() / 1000 - arrival < POTENTIAL_STAY_SECONDS) {
            potentialStay = null;
        } else if (potentialStay == null) {
            // Both the id and the start time are the arrival time in milliseconds, and the end
            // time is this fix's time. The coordinates are rounded to degrees times 10^6.
            potentialStay = new AcxUserStay(arrival * 1000, arrival * 1000, location.getTime(),
                    (int) Math.round(location.getLatitude() * 1e6), (int) Math.round(location.getLongitude() * 1e6),
                    null, null);
            Logger2.d(TAG, "[location] potential stay since " + arrival);
            for (PotentialUserStayListener listener : potentialUserStayListeners) {
                listener.onPotentialUserStay(potentialStay);
            }
        }
        // Runs on every fix, even when nothing changed; the stay manager relies on receiving the
        // same object while the dwell lasts.
        userStayManager.onLocation(location, potentialStay);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
