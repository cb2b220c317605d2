/*
 * Parses the server's list of places the user has named into AcxPlace objects.
 */
package com.ixnoria.context.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the user has named: the accepted suggestions.
 */
public class AcxImportantPlaces {
    private final List<AcxPlace> places = new ArrayList<AcxPlace>();

    public List<AcxPlace> getPlaces() {
        return places;
    }

    /**
     * The "places" array is required, and a missing one throws; an empty array gives an empty
     * list. getPlaces returns the live list.
     */
    public static AcxImportantPlaces fromJson(JSONObject json) throws JSONException {
        AcxImportantPlaces importantPlaces = new AcxImportantPlaces();
        JSONArray places = json.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            importantPlaces.places.add(AcxPlace.fromJson(places.getJSONObject(i)));
        }
        return importantPlaces;
    }
}
