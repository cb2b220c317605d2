/*
 * Writes a one-line info log entry of time, event name and detail under the tag "Diagnostics".
 */
package com.ixnoria.context.core;

import com.ixnoria.context.internal.Logger2;
import com.ixnoria.context.internal.TimeUtil;

/**
 * Notes on why the SDK did not do something, written to the log.
 */
public class Diagnostics {
    public enum DiagnosticsEvent {
        /** No upload was possible or needed. */
        NPR
    }

    public static void log(long timeMillis, DiagnosticsEvent event, String detail) {
        // The enum constant's name is printed as is, e.g. NPR, after the time as formatted by
        // TimeUtil.
        Logger2.i("Diagnostics", TimeUtil.formatTime(timeMillis) + " " + event + " " + detail);
    }
}
