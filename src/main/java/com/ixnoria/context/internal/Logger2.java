/*
 * Thin static wrapper over android.util.Log, where several names share one level: d and debug log
 * at debug, w and warn at warning, i, log and info at info.
 */
package com.ixnoria.context.internal;

import android.util.Log;

/**
 * The SDK's log, written to the Android log.
 */
public class Logger2 {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * The only method that logs at error level.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    // Formats only when arguments are given, so a message holding '%' (a JSON body) is kept as is.
    public static void info(String tag, String msg, Object... args) {
        Log.i(tag, args.length == 0 ? msg : String.format(msg, args));
    }
}
