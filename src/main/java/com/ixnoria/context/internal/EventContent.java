/*
 * Supplies the JSON object that an Event places under "content".
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventContent {
    public JSONObject toJson() throws JSONException;
}
