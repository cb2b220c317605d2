package com.ixbenix.ta.android.utilities;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.ResponseRouteSelection;

import java.net.URLEncoder;

/**
 * Helpers used across the app: places and addresses looked up on the server, distances, times.
 */
public class Utilities {
	private static volatile GetPoisInfoResponse poisInfoResponse;

	/** The POIs last loaded from the server, or null before they are. */
	public static GetPoisInfoResponse getPoisInfoResponse() {
		return poisInfoResponse;
	}

	static void setPoisInfoResponse(GetPoisInfoResponse response) {
		poisInfoResponse = response;
	}

	/** The distance in metres. */
	public static double getDistance(LatLng from, LatLng to) {
		float[] results = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}

	/** The time for a number of minutes, e.g. "25 min" or "1 h 05 min". */
	public static String getRemainingTime(int minutes) {
		return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + String.format("%02d", minutes % 60) + " min";
	}

	/** A blocking GET on the app's server; the JSON object answered, or null. */
	private static JsonObject lookUp(String path) {
		return new Gson().fromJson(ServerDelegate.get(path), JsonObject.class);
	}

	private static LatLng latLng(JsonObject place) {
		return place == null ? null : new LatLng(place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A place the app knows by this exact name (a stadium, an airport), or null. */
	public static LatLng getCustomPlace(String address) {
		return latLng(lookUp("/customplace?name=" + encode(address)));
	}

	/** The point of an address, or null. Blocking. */
	public static LatLng getLatLongFromGeocode(String address) {
		return latLng(lookUp("/geocode?address=" + encode(address)));
	}

	/** The point of a place picked from the suggestions, or null. Blocking. */
	public static LatLng getLatLongFromPlaceId(String placeId) {
		return latLng(lookUp("/place?place_id=" + encode(placeId)));
	}

	/** The address at a point, or null. Blocking. */
	public static String getAddressFromLatLong(LatLng latLng) {
		JsonObject place = lookUp("/reversegeocode?lat=" + latLng.latitude + "&lng=" + latLng.longitude);
		return place == null ? null : place.get("address").getAsString();
	}

	/** A transit trip between two points as a route, or null. Blocking. */
	public static ResponseRouteSelection getTransitDirectionsDecoded(LatLng from, LatLng to) {
		JsonObject directions = lookUp("/transit?from_lat=" + from.latitude + "&from_lng=" + from.longitude + "&to_lat="
				+ to.latitude + "&to_lng=" + to.longitude);
		return directions == null ? null : new Gson().fromJson(directions, ResponseRouteSelection.class);
	}
}
