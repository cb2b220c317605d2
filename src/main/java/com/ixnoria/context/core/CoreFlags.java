/*
 * Process-wide switches, both off by default, that any code may set directly.
 */
package com.ixnoria.context.core;

public class CoreFlags {
    /** Upload events only over Wi-Fi. */
    public static boolean wifiOnly = false;

    /** Upload raw data only over Wi-Fi. */
    public static boolean uploadOnlyOnWifi = false;
}
