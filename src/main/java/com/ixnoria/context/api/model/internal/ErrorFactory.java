/*
 * Shortcuts for building AcxError values: one wraps a JSON parse message, the other prefixes a
 * field name, so missingField("id") gives "missing field: id".
 */
package com.ixnoria.context.api.model.internal;

import com.ixnoria.context.api.model.AcxError;

public class ErrorFactory {
    public static AcxError jsonError(String message) {
        return new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(message).build();
    }

    public static AcxError missingField(String fieldName) {
        return new AcxError.Builder(AcxError.AcxErrorType.MISSING_FIELD)
                .message("missing field: " + fieldName).build();
    }
}
