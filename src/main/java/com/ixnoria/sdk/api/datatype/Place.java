/*
 * Serializable place record built either from a JSON object or from an AcxPlace, with identity
 * defined solely by the numeric place id. Both factories assign every field, using empty strings
 * and fixed defaults for anything the source lacks, and the getters expose id, coordinates, name,
 * address and category.
 */
package com.ixnoria.sdk.api.datatype;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.internal.Logger2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Serializable {

	private static final long serialVersionUID = 5101254806391335732L;
	protected long placeId;

    protected int latE6;
    protected int lngE6;

    // === place info ===
    protected String name;
    protected String address;

    protected String category;
    protected String subCategory;
    protected String phone;
    protected String source;
    protected String web;
    protected String iconUrl;
    protected int state;
    protected int internalCategoryId;
    protected String verificationCode;

    /**
     * Starts at -1 but both factories overwrite it: optInt gives 0 for a missing key and
     * fromAcxPlace sets 0.
     */
    protected int userCount =-1;

    public Place() {
    }

    public static Place fromJson(JSONObject json) throws JSONException {
        Place poi = new Place();

        // The id is read as a string and parsed, so "42" becomes 42; a missing id, latE6 or lngE6
        // throws JSONException to the caller, while the other keys fall back to defaults.
        poi.placeId = Long.valueOf(json.getString("id"));

        poi.address = json.optString("address", "");
        poi.category = json.optString("category", "");
        poi.latE6 = json.getInt("latE6");
        poi.lngE6 = json.getInt("lngE6");
        // A missing name defaults to a single space, not the empty string used for the other text
        // fields.
        poi.name = json.optString("name", " ");
        poi.source = json.optString("source", "");
        poi.subCategory = json.optString("subCategory", "");
        poi.web = json.optString("web", "");
        poi.phone = json.optString("phone", "");
        poi.iconUrl = json.optString("iconUrl", "");
        poi.state = json.optInt("state", 0);
        poi.internalCategoryId = json.optInt("internalCategoryId", 1);
        poi.verificationCode = json.optString("verificationCode", "");

        try {
            poi.userCount = json.optInt("userCount");
        } catch (Exception e) {
            Logger2.log("ALPlace", "error: missing userCount");
        }

        return poi;
    }

    public static Place fromAcxPlace(AcxPlace place){
        Place poi = new Place();

        poi.placeId = place.getId();

        poi.name = place.getName();
        poi.address = place.getAddress();
        poi.latE6 = place.getLatE6();
        poi.lngE6 = place.getLonE6();

        // The first category entry becomes category and the second becomes subCategory. An empty
        // list gives "" for both.
        if(place.getCategoryList().size() > 0){
            poi.category = place.getCategoryList().get(0);
        }else{
            poi.category = "";
        }

        if(place.getCategoryList().size() > 1){
            poi.subCategory = place.getCategoryList().get(1);
        }else{
            poi.subCategory = "";
        }

        // AcxPlace supplies no source, contact, icon, state or verification data here, so these
        // take the same defaults fromJson uses for missing keys.
        poi.source = "";

        poi.web = "";
        poi.phone = "";
        poi.iconUrl = "";
        poi.state = 0;
        poi.internalCategoryId = 1;
        poi.verificationCode = "";

        poi.userCount = 0;

        return poi;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves, matching equals,
        // which compares only placeId; e.g. id 5 gives 31 + 5 = 36.
        result = prime * result + (int) (placeId ^ (placeId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Place other = (Place) obj;

        if (placeId != other.placeId)
            return false;

        return true;
    }

    public String toString() {
        // The text starts with the label AcxPlace and lists only id, coordinates, name, address
        // and category.
        return String
                .format("AcxPlace [id=%s, latE6=%s, LngE6=%s, name=%s, address=%s, category=%s]",
                        placeId, latE6, lngE6, name, address, category);
    }

    public long getPlaceId() {
        return placeId;
    }

    public int getLatE6() {
        return latE6;
    }

    public int getLngE6() {
        return lngE6;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCategory() {
        return category;
    }
}
