/*
 * Parses and writes a suggested place with an id, optional label and place, and a state. The state
 * travels as a lowercase name and maps to the enum by uppercasing.
 */
package com.ixnoria.context.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A place the server suggests the user name, such as where the user stays at night. The user
 * accepts it (with a name) or rejects it.
 */
public class AcxImportantPlaceSuggestion {
    public enum AcxImportantPlaceSuggestionState {
        PENDING,
        ACCEPTED,
        REJECTED
    }

    private final long id;
    private final String label;
    private final AcxPlace place;
    private final AcxImportantPlaceSuggestionState state;

    private AcxImportantPlaceSuggestion(Builder builder) {
        this.id = builder.id;
        this.label = builder.label;
        this.place = builder.place;
        this.state = builder.state;
    }

    public long getId() {
        return id;
    }

    public AcxImportantPlaceSuggestionState getState() {
        return state;
    }

    /**
     * An id and a state are required; getLong or getString throws JSONException when one is
     * missing. A state with no matching enum constant makes valueOf throw
     * IllegalArgumentException. Locale.US keeps the case mapping independent of the device
     * language.
     */
    public static AcxImportantPlaceSuggestion fromJson(JSONObject json) throws JSONException {
        JSONObject place = json.optJSONObject("place");
        return new Builder(json.getLong("id"), json.optString("label", null),
                place == null ? null : AcxPlace.fromJson(place),
                AcxImportantPlaceSuggestionState.valueOf(json.getString("state").toUpperCase(Locale.US))).build();
    }

    // Fields left unset (id 0, no label, no place) are not written.
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (id > 0) {
            json.put("id", id);
        }
        json.put("label", label);
        if (place != null) {
            json.put("place", place.toJson());
        }
        // The state must be non-null, since its name is read unconditionally.
        json.put("state", state.name().toLowerCase(Locale.US));
        return json;
    }

    public static class Builder {
        private final long id;
        private final String label;
        private final AcxPlace place;
        private final AcxImportantPlaceSuggestionState state;

        public Builder(long id, String label, AcxPlace place, AcxImportantPlaceSuggestionState state) {
            this.id = id;
            this.label = label;
            this.place = place;
            this.state = state;
        }

        public AcxImportantPlaceSuggestion build() {
            return new AcxImportantPlaceSuggestion(this);
        }
    }
}
