/*
 * Records the outcome of one raw data upload as an event. create() stamps the current time in
 * milliseconds and always uses SystemEventType.UPLOAD_RAWDATA, whose lower-cased name
 * "upload_rawdata" becomes the "type" key. RawDataContent is filled through its Builder. Any field
 * left unset keeps the Java default: null for strings, 0 for numbers and false for the flag. Its
 * toJson() then writes all eight values under short keys.
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The event specifically designed for the raw data upload.
 */
public final class RawDataEvent extends Event {

    public static RawDataEvent create(final RawDataContent content) {
        return new RawDataEvent(System.currentTimeMillis(), content);
    }

    /**
     * Constructor.
     */
    private RawDataEvent(long time, RawDataContent content) {
        // The type is fixed, so every raw data event serializes with "type":"upload_rawdata".
        super(time, SystemEventType.UPLOAD_RAWDATA, content);
    }

    /** The sub-content of event. */
    public final static class RawDataContent implements EventContent {
        private final String network;
        private final String result;
        private final int count;
        private final int contentSize;
        private final int sentSize;
        private final long durationMillis;
        private final String initiator; // what triggered the upload
        private final boolean backendTriggered;

        public static class Builder {
            private String network;
            private String result;
            private int count;
            private int contentByteSize;
            private int sentByteSize;
            private long durationMillis;
            private String initiator;
            private boolean backendTriggered;

            public Builder() {}

            public Builder setNetwork(String network) {
                this.network = network;
                return this;
            }
            public Builder setResult(String result) {
                this.result = result;
                return this;
            }
            public Builder setCount(int count) {
                this.count = count;
                return this;
            }
            public Builder setContentByteSize(int contentByteSize) {
                this.contentByteSize = contentByteSize;
                return this;
            }
            public Builder setSentByteSize(int sentByteSize) {
                this.sentByteSize = sentByteSize;
                return this;
            }
            public Builder setDurationMillis(long durationInMillis) {
                this.durationMillis = durationInMillis;
                return this;
            }
            public Builder setInitiator(String initiator) {
                this.initiator = initiator;
                return this;
            }
            public Builder setBackendTriggered(boolean isBackendTriggered) {
                this.backendTriggered = isBackendTriggered;
                return this;
            }

            public RawDataContent build() {
                return new RawDataContent(this);
            }
        }

        private RawDataContent(Builder builder) {
            this.network = builder.network;
            this.result = builder.result;
            this.count = builder.count;
            // The builder's contentByteSize is stored as contentSize and written under the key
            // "content". This gives nested JSON such as
            // {"type":"upload_rawdata","content":{"content":2048,...}} once Event.toJson() wraps
            // it.
            this.contentSize = builder.contentByteSize;
            // The builder's sentByteSize is written under the key "sent".
            this.sentSize = builder.sentByteSize;
            this.durationMillis = builder.durationMillis;
            this.initiator = builder.initiator;
            this.backendTriggered = builder.backendTriggered;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // A new object is built on each call, so callers can change the returned JSON without
            // affecting this content.
            final JSONObject json = new JSONObject();
            json.put("network", this.network);
            json.put("result", this.result);
            json.put("count", this.count);
            json.put("content", this.contentSize);
            json.put("sent", this.sentSize);
            // The duration is written in milliseconds as given to setDurationMillis().
            json.put("duration", this.durationMillis);
            json.put("initiator", this.initiator);
            // The key "be" holds the flag set through setBackendTriggered().
            json.put("be", this.backendTriggered); // backend triggered
            return json;
        }
    }
}
