/*
 * Immutable pair of status and body, with range checks on the status.
 */
package com.ixnoria.context.internal;

/**
 * A response's status code and body.
 */
public class HttpResponse2 {
    private final int statusCode;
    private final String body;

    HttpResponse2(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Ranges are half-open: 200 to 299 succeed, so a 304 is neither a success nor an error under
     * these checks.
     */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean isClientError() {
        return statusCode >= 400 && statusCode < 500;
    }

    public boolean isServerError() {
        return statusCode >= 500 && statusCode < 600;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
