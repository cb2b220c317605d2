/*
 * Formats epoch milliseconds as text with a fixed pattern and the US locale.
 */
package com.ixnoria.context.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    // A readable local time, e.g. "2026-12-15 08:30:00".
    public static String formatTime(long utcMillis) {
        // A new formatter per call, since SimpleDateFormat must not be shared across threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(utcMillis));
    }
}
