/*
 * Shared limits and names used on the upload path.
 */
package com.ixnoria.context.core;

public class Constants {
    /** Raw rows sent in one upload; the database keeps 100 rows a database row. */
    public static final int MAX_RAW_DATA_UPLOAD_SIZE = 1000;

    /** The EventManager whose events the SDK uploads, and the path it uploads them to. */
    public static final String EVENTS = "events";
    /**
     * Begins and ends with a slash, so callers append it to a base URL without adding separators.
     */
    public static final String EVENTS_PATH = "/events/";
}
