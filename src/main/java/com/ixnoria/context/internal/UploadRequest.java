/*
 * Holds the fixed settings of one scheduled upload series as immutable values. Nothing is checked,
 * so start before end and a positive interval are up to the caller.
 */
package com.ixnoria.context.internal;

/**
 * A repeating raw-data upload: from startTime every interval until endTime, in the
 * SystemClock.elapsedRealtime() base.
 */
public class UploadRequest {
    /**
     * All three times are milliseconds on the elapsedRealtime clock, so they are unaffected by
     * wall-clock changes but start over at reboot.
     */
    private final long startTime;
    private final long interval;
    private final long endTime;
    private final RawDataManager.CallerType callerType;
    private final boolean backendTriggered;
    private final boolean retryOn;

    public UploadRequest(long startTime, long interval, long endTime, RawDataManager.CallerType callerType,
                         boolean backendTriggered, boolean retryOn) {
        this.startTime = startTime;
        this.interval = interval;
        this.endTime = endTime;
        this.callerType = callerType;
        this.backendTriggered = backendTriggered;
        this.retryOn = retryOn;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getInterval() {
        return interval;
    }

    public long getEndTime() {
        return endTime;
    }

    public RawDataManager.CallerType getCallerType() {
        return callerType;
    }

    public boolean isBackendTriggered() {
        return backendTriggered;
    }

    public boolean isRetryOn() {
        return retryOn;
    }
}
