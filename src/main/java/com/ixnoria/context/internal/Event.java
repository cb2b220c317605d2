/*
 * Holds the timestamp, type and content shared by every event and turns them into JSON or a
 * readable string. toJson() writes the keys "time", "type" and "content", where "type" is the
 * type's getName(). toString() prints the same three values in brackets.
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

/* The base of all the events.
 *
 * */

public abstract class Event {
    private final long timestamp;
    private final EventType type;
    private final EventContent content;

    Event(long time, EventType type, EventContent content) {
        Preconditions.checkNotNull(time, "time");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(content, "content");

        this.timestamp = time;
        this.type = type;
        this.content = content;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The time is whatever subclasses pass in; AppEvent and RawDataEvent pass
        // System.currentTimeMillis().
        json.put("time", this.timestamp);
        json.put("type", this.type.getName());
        if (content != null && !content.toJson().toString().isEmpty())
            json.put("content", this.content.toJson());
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("time="); sb.append(this.timestamp); sb.append(",");
        sb.append("type="); sb.append(this.type.getName()); sb.append(",");
        // A JSONException is caught here so toString() never throws; "invalid_json" is printed in
        // place of the content.
        sb.append("content="); try { sb.append(content.toJson().toString()); } catch (JSONException e) { sb.append("invalid_json"); }
        sb.append("]");
        return sb.toString();
    }
}
