/*
 * Carries an error kind and a message to a callback instead of a result. The Builder fixes the
 * kind when it is created and takes an optional message, so getMessage may return null, which
 * toString then prints as "null".
 */
package com.ixnoria.context.api.model;

/**
 * An error handed to a callback instead of a result.
 */
public class AcxError {
    public enum AcxErrorType {
        JSON_EXCEPTION,
        ENCRYPTION_EXCEPTION,
        MISSING_FIELD,
        HTTP_ERROR,
        NETWORK_ERROR
    }

    private final AcxErrorType type;
    private final String message;

    private AcxError(Builder builder) {
        this.type = builder.type;
        this.message = builder.message;
    }

    public AcxErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }

    public static class Builder {
        private final AcxErrorType type;
        private String message;

        public Builder(AcxErrorType type) {
            this.type = type;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public AcxError build() {
            return new AcxError(this);
        }
    }
}
