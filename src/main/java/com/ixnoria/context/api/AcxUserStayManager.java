/*
 * Turns a potential stay that has lasted ten minutes from arrival into a stay, and ends it when
 * the location manager drops the potential stay. Confirming first asks the server for the user's
 * important places, when a user exists, and names the stay after the nearest one within 150 m.
 * Each start or end goes to the registered listeners as an internal update carrying a duration in
 * seconds. Both transitions are driven only by onLocation, which must receive the same
 * potential-stay object for as long as it lasts.
 */
package com.ixnoria.context.api;

import android.location.Location;

import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxImportantPlaces;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;
import com.ixnoria.context.api.model.internal.UserInfo;
import com.ixnoria.context.internal.ImportantPlacesApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's stays. A potential stay that lasts becomes a stay, named after the nearest of the
 * user's important places; the listeners hear when it starts and when the user leaves.
 */
public class AcxUserStayManager {
    /** A potential stay this long is a stay. */
    static final long STAY_SECONDS = 10 * 60;

    /**
     * State codes placed in each update; only these two are ever sent from here.
     */
    public static final int STAY_STATE_STAYING = 1;
    public static final int STAY_STATE_ENDED = 4;
    private static final int STAY_STATUS_CONFIRMED = 1;
    private static final int SOURCE_LOCATION = 1;

    public interface UserStayListener {
        void onUserStayUpdate(AcxUserStayInternal userStay);
    }

    private final List<UserStayListener> userStayListeners = new CopyOnWriteArrayList<UserStayListener>();
    private final AcxServiceManager serviceManager;
    /**
     * The potential stay last sent for confirmation, compared by reference, so one potential stay
     * is confirmed at most once even while the places request is pending.
     */
    private AcxUserStay potentialStay;
    /**
     * The started stay. It is set when listeners hear the start and cleared when it ends, so a
     * second start cannot happen while it is set.
     */
    private AcxUserStayInternal stay;

    AcxUserStayManager(AcxServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public void requestUserStayUpdates(UserStayListener listener) {
        if (!userStayListeners.contains(listener)) {
            userStayListeners.add(listener);
        }
    }

    /**
     * An active stay ends on the first fix whose potential stay is null, and its end time is that
     * fix. A new potential stay starts a stay once ten minutes have passed since its arrival time.
     * Example: arrival 10:00 and a fix at 10:08 gives 480 s, so nothing happens; a fix at 10:10
     * gives 600 s, so it is confirmed.
     */
    void onLocation(Location location, AcxUserStay currentPotentialStay) {
        if (currentPotentialStay == null && stay != null) {
            AcxUserStay started = stay.getUserStay();
            AcxUserStay ended = new AcxUserStay(started.getId(), started.getStartTimeInUtcMillis(), location.getTime(),
                    started.getLatE6(), started.getLonE6(), started.getSelectedPlace(), started.getTopCandidatePlaceList());
            stay = null;
            notifyListeners(ended, STAY_STATE_ENDED, location.getTime());
        } else if (currentPotentialStay != null && currentPotentialStay != potentialStay && stay == null
                && location.getTime() - currentPotentialStay.getStartTimeInUtcMillis() >= STAY_SECONDS * 1000) {
            potentialStay = currentPotentialStay;
            confirm(currentPotentialStay, location.getTime());
        }
    }

    // The place comes from the user's important places, asked for when the stay is confirmed.
    private void confirm(final AcxUserStay potential, final long time) {
        // With no user, the stay starts at once with no places and no request.
        UserInfo user = serviceManager.getUserInfo();
        if (user == null) {
            start(potential, new ArrayList<AcxPlace>(), time);
            return;
        }
        // Asynchronous. A failed request still starts the stay, only without a place.
        ImportantPlacesApi.getImportantPlaces(user.getId(), user.getToken(),
                new AcxServiceManager.AcxServerCallback<AcxImportantPlaces>() {
                    @Override
                    public void onSuccess(AcxImportantPlaces result) {
                        start(potential, result.getPlaces(), time);
                    }

                    @Override
                    public void onError(AcxError error) {
                        start(potential, new ArrayList<AcxPlace>(), time);
                    }
                });
    }

    /**
     * Only places within 150 m count, and the nearest wins; with <=, a later place at an equal
     * distance replaces an earlier one. Example: places at 40 m and 90 m pick the 40 m one; none
     * within 150 m leaves nearest null and no candidates.
     */
    private void start(AcxUserStay potential, List<AcxPlace> importantPlaces, long time) {
        AcxPlace nearest = null;
        float nearestDistance = AcxLocationManager.STAY_RADIUS_METERS;
        float[] distance = new float[1];
        for (AcxPlace place : importantPlaces) {
            Location.distanceBetween(potential.getLatE6() / 1e6, potential.getLonE6() / 1e6, place.getLatE6() / 1e6,
                    place.getLonE6() / 1e6, distance);
            if (distance[0] <= nearestDistance) {
                nearest = place;
                nearestDistance = distance[0];
            }
        }
        List<AcxPlace> candidates = new ArrayList<AcxPlace>();
        if (nearest != null) {
            candidates.add(nearest);
        }
        // End time 0 marks the stay as still running; notifyListeners then uses the fix time for
        // the duration.
        AcxUserStay started = new AcxUserStay(potential.getId(), potential.getStartTimeInUtcMillis(), 0,
                potential.getLatE6(), potential.getLonE6(), nearest, candidates);
        notifyListeners(started, STAY_STATE_STAYING, time);
    }

    private void notifyListeners(AcxUserStay userStay, int state, long time) {
        // Example: start 10:00 with end 0 and time 10:10 gives a duration of 600 s.
        long end = userStay.getEndTimeInUtcMillis() > 0 ? userStay.getEndTimeInUtcMillis() : time;
        AcxUserStayInternal update = new AcxUserStayInternal(userStay, (end - userStay.getStartTimeInUtcMillis()) / 1000,
                state, SOURCE_LOCATION, STAY_STATUS_CONFIRMED, time, false);
        // Only a start is kept. The end path has already cleared stay before calling.
        if (state == STAY_STATE_STAYING) {
            stay = update;
        }
        for (UserStayListener listener : userStayListeners) {
            listener.onUserStayUpdate(update);
        }
    }
}
