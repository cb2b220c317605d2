package com.ixnoria.context.internal;

/**
 * Implemented by SystemEventType and wrapped by AppEvent.AppEventType.
 */
public interface EventType {
    /**
     * The returned name should be unique, since it is sent as the event
     * "type" to distinguish different events.
     */
    public String getName();
}
