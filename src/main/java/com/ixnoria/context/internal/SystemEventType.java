package com.ixnoria.context.internal;

import java.util.Locale;

/*
 * System event types.
 *
 * NOTE: should NOT start with "app_" or else it will be confused with the {@link AppEvent}.
 */
public enum SystemEventType implements EventType {
    UPLOAD_RAWDATA,
    DEVICE_ID_MIGRATION,

    TEST;

    @Override
    public String getName() {
        // Locale.US keeps lower-casing stable on any device locale, e.g. UPLOAD_RAWDATA becomes
        // "upload_rawdata".
        return name().toLowerCase(Locale.US);
    }

}
