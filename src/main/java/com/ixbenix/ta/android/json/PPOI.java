package com.ixbenix.ta.android.json;

/**
 * A partner POI. The server sends none of its fields that the app reads.
 */
public class PPOI {
}
