/*
 * Wraps a public stay with bookkeeping the public model does not carry: a duration, three int
 * codes for state, source and status, a last update time and a Wi-Fi flag. Every field is final
 * and set only by the constructor, so an instance never changes and a new value needs a new
 * object.
 */
package com.ixnoria.context.api.model.internal;

import com.ixnoria.context.api.model.AcxUserStay;

/**
 * A user stay with the SDK's own view of it: how long, in what state, and how it was found.
 */
public class AcxUserStayInternal {
    private final AcxUserStay userStay;
    /**
     * Held apart from the wrapped stay's start and end times; the constructor does not check that
     * it matches their difference.
     */
    private final long stayDuration;
    private final int stayState;
    private final int sourceType;
    private final int stayStatus;
    private final long lastUpdateTime;
    private final boolean wifiConnected;

    public AcxUserStayInternal(AcxUserStay userStay, long stayDuration, int stayState, int sourceType,
                               int stayStatus, long lastUpdateTime, boolean wifiConnected) {
        this.userStay = userStay;
        this.stayDuration = stayDuration;
        this.stayState = stayState;
        this.sourceType = sourceType;
        this.stayStatus = stayStatus;
        this.lastUpdateTime = lastUpdateTime;
        this.wifiConnected = wifiConnected;
    }

    public AcxUserStay getUserStay() {
        return userStay;
    }

    public long getStayDuration() {
        return stayDuration;
    }

    public int getStayState() {
        return stayState;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getStayStatus() {
        return stayStatus;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }
}
