/*
 * Immutable value holder for one stay: an id, start and end instants in UTC milliseconds, a point
 * given as two ints, the chosen place and the other candidate places. Nothing is validated, so an
 * end before the start or null places pass through unchanged.
 */
package com.ixnoria.context.api.model;

import java.util.List;

/**
 * A time the user stayed at one spot, with the place picked for it and the other candidates.
 */
public class AcxUserStay {
    private final long id;
    private final long startTimeInUtcMillis;
    private final long endTimeInUtcMillis;
    private final int latE6;
    private final int lonE6;
    private final AcxPlace selectedPlace;
    /**
     * The constructor stores the caller's list reference and getTopCandidatePlaceList returns that
     * same list, so later changes the caller makes to it show through this object.
     */
    private final List<AcxPlace> topCandidatePlaceList;

    public AcxUserStay(long id, long startTimeInUtcMillis, long endTimeInUtcMillis, int latE6, int lonE6,
                       AcxPlace selectedPlace, List<AcxPlace> topCandidatePlaceList) {
        this.id = id;
        this.startTimeInUtcMillis = startTimeInUtcMillis;
        this.endTimeInUtcMillis = endTimeInUtcMillis;
        this.latE6 = latE6;
        this.lonE6 = lonE6;
        this.selectedPlace = selectedPlace;
        this.topCandidatePlaceList = topCandidatePlaceList;
    }

    public long getId() {
        return id;
    }

    public long getStartTimeInUtcMillis() {
        return startTimeInUtcMillis;
    }

    public long getEndTimeInUtcMillis() {
        return endTimeInUtcMillis;
    }

    public int getLatE6() {
        return latE6;
    }

    public int getLonE6() {
        return lonE6;
    }

    public AcxPlace getSelectedPlace() {
        return selectedPlace;
    }

    public List<AcxPlace> getTopCandidatePlaceList() {
        return topCandidatePlaceList;
    }
}
