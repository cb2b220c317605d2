/*
 * Holds one place and maps it to and from the server's JSON. Every field is optional when parsing.
 * When writing, unset values are left out so a partial place can be sent, and Builder makes such a
 * partial place.
 */
package com.ixnoria.context.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A place as the SDK's server knows it. Coordinates are degrees times 10^6.
 */
public class AcxPlace {
    private long id;
    private String name;
    private String address;
    private int latE6;
    private int lonE6;
    private List<String> categoryList = new ArrayList<String>();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getLatE6() {
        return latE6;
    }

    public int getLonE6() {
        return lonE6;
    }

    public List<String> getCategoryList() {
        return categoryList;
    }

    /**
     * A missing id or coordinate becomes 0, a missing name or address becomes null, and missing
     * categories leave the list empty.
     */
    public static AcxPlace fromJson(JSONObject json) throws JSONException {
        AcxPlace place = new AcxPlace();
        place.id = json.optLong("id");
        place.name = json.optString("name", null);
        place.address = json.optString("address", null);
        place.latE6 = json.optInt("latE6");
        place.lonE6 = json.optInt("lonE6");
        JSONArray categories = json.optJSONArray("categories");
        // The null check is part of the loop condition, so an absent array simply skips the loop.
        for (int i = 0; categories != null && i < categories.length(); i++) {
            place.categoryList.add(categories.getString(i));
        }
        return place;
    }

    // Only the fields that are set are written, so a place with just a name renames a place.
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (id > 0) {
            json.put("id", id);
        }
        json.put("name", name);
        json.put("address", address);
        // Both coordinates are written when either is non-zero, so a place at exactly 0,0 is
        // written as having no coordinates.
        if (latE6 != 0 || lonE6 != 0) {
            json.put("latE6", latE6);
            json.put("lonE6", lonE6);
        }
        if (!categoryList.isEmpty()) {
            json.put("categories", new JSONArray(categoryList));
        }
        return json;
    }

    /**
     * build() returns the builder's single instance, so a later name() call also changes a place
     * that was already built.
     */
    public static class Builder {
        private final AcxPlace place = new AcxPlace();

        public Builder name(String name) {
            place.name = name;
            return this;
        }

        public AcxPlace build() {
            return place;
        }
    }
}
