/*
 * Checked exception for requests that got no response, keeping the underlying cause.
 */
package com.ixnoria.context.internal;

/**
 * A request that got no HTTP response: the connection failed or was cut.
 */
public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
