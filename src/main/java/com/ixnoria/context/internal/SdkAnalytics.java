package com.ixnoria.context.internal;

import android.content.Context;

/**
 * The SDK event manager is designed to provide a simple way to record events
 * for monitoring and maintenance. Recording is currently off.
 *
 * It uses the same back-end storage as the EventManager.
 *
 */
public final class SdkAnalytics {

    static final String logTag = SdkAnalytics.class.getSimpleName();

    private final EventManager eventManager;
	private String pathOrUri;

    private static SdkAnalytics instance;
	/**
	 * Only the first call creates the instance. Later calls are ignored, including their path.
	 */
	public static void initialize(Context context, String theUriOrPath) {
		Logger2.d(logTag, "[event,sdk] initialize.");
		if (instance == null)
			instance = new SdkAnalytics(context, theUriOrPath);
	}
    /**
     * Throws IllegalStateException until initialize() has run.
     */
    public static SdkAnalytics getInstance() {
		if (instance == null) {
			throw new IllegalStateException("The manager is not initialized yet.");
		}

        return instance;
    }
    
    private static final Object lock = new Object();

    private SdkAnalytics(Context context, String uriOrPath) {
        // Uses the manager named "sdk_analytics", so other callers of that name share its thread
        // and storage.
        eventManager = EventManager.getInstance(context, "sdk_analytics");
        pathOrUri = uriOrPath;
    }

    /**
     * Only checks and logs the event; nothing is passed to eventManager.
     */
    public void record(Event event) {
    	Preconditions.checkNotNull(event, "event");
    	
    	Logger2.d(logTag, "[event_sdk] recording is off: " + event.toString());
    }
}
