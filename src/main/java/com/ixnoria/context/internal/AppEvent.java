/*
 * Builds application events that carry free-form JSON content. create() stamps the current time in
 * milliseconds and wraps the given type in AppEventType, which adds "app_" to the front of the
 * wrapped type's name. JsonContent is filled through its Builder one string pair at a time, and
 * Event.toJson() places the result under "content".
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The application event.
 */
public final class AppEvent extends Event {

    /**
     * Wrapping SystemEventType.TEST, whose name is "test", gives the event type name "app_test".
     */
    public static AppEvent create(final EventType type, final JsonContent content) {
        return new AppEvent(System.currentTimeMillis(), new AppEventType(type), content);
    }

    /**
     * Constructor.
     */
    AppEvent(long time, EventType type, JsonContent content) {
        super(time, type, content);
    }

    /**
     * Wraps an event type and prefixes its name with "app_".
     */
    public static class AppEventType implements EventType {
        private final EventType type;
        public AppEventType(EventType type) {
            Preconditions.checkNotNull(type, "type");
            this.type = type;
        }

        @Override
        public String getName() {
            // The name is rebuilt on each call from the wrapped type's current name.
            return "app_" + type.getName();
        }
    }

    /**
     * The JSON based generic content that used for application-specific
     * development.
     */
    public final static class JsonContent implements EventContent {
        private final JSONObject json;

        public static class Builder {
            private JSONObject json = new JSONObject();
            public Builder() {}

            public Builder put(String key, String value) throws JSONException {
                this.json.put(key, value);
                return this;
            }

            public JsonContent build() {
                return new JsonContent(this);
            }
        }

        private JsonContent(Builder builder) {
            // The builder's JSONObject is kept by reference, so put() calls on the same builder
            // after build() also appear in this content.
            this.json = builder.json;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // The held object itself is returned, so callers that change it change this content
            // too.
            return this.json;
        }
    }
}
