/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android), which is not served here. It does
 * no crash reporting.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
