/*
 * Wraps every call to the app's server. request() opens an HttpURLConnection to ServerURL plus a
 * path and sends an optional body. It returns the body text of a 2xx answer, or null for any other
 * status or exception. get(), send() (Gson-serialized JSON bodies) and encode() build on it, and
 * each public method turns the text back into a Gson type, so a failed call shows up as null or
 * false. Calls that belong to this device carry device_id, the hashed id from TAContext.
 */
package com.ixbenix.ta.android.utilities;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.json.AddDestinationProfileResponse;
import com.ixbenix.ta.android.json.Address;
import com.ixbenix.ta.android.json.AddRouteProfileResponse;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.FindAltRoutesResponse;
import com.ixbenix.ta.android.json.GetAMACamerasResponse;
import com.ixbenix.ta.android.json.GetDestinationProfilesResponse;
import com.ixbenix.ta.android.json.GetParkingInfoResponse;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Incidents;
import com.ixbenix.ta.android.json.NotificationData;
import com.ixbenix.ta.android.json.Polylines;
import com.ixbenix.ta.android.json.RegionSelection;
import com.ixbenix.ta.android.json.ResponsePlaceSearch;
import com.ixbenix.ta.android.json.ResponseRouteSelection;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.json.TrafficResponse;
import com.ixbenix.ta.android.json.WayPoints;
import com.ixbenix.ta.android.setup.TAContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The app's calls to its server, at the configuration's "ServerURL". Each blocks, so it runs off
 * the UI thread, and gives null (or false) when the server can't be reached or refuses.
 */
public class ServerDelegate {
	private static final String TAG = "ServerDelegate";
	/**
	 * One Gson instance shared by all calls. fromJson on a null text returns null, and that is how
	 * request failures pass through every parsing method.
	 */
	private static final Gson gson = new Gson();

	/** The body of the answer, or null. */
	private static String request(String method, String path, String contentType, byte[] body) {
		HttpURLConnection connection = null;
		try {
			// ServerURL is read on every call, so a changed configuration takes effect on the next
			// request.
			String base = TAConfigurations.getConfigurations().getString("ServerURL", "");
			connection = (HttpURLConnection) new URL(base + path).openConnection();
			connection.setRequestMethod(method);
			// Allows 15 s to connect and 30 s per read. A stalled server therefore ends the call
			// with an exception, which is logged and returned as null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				// Writing the body sends the request; only after that is the response code read.
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Integer division keeps the hundreds digit: 204 gives 2 and passes, while 404 gives 4
			// and 500 gives 5, and those are logged and return null. A 204 passes with an empty
			// body, so the boolean calls below report success for it.
			if (connection.getResponseCode() / 100 != 2) {
				Logger.e(TAG, method + " " + path + ": " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return answer.toString("UTF-8");
		} catch (Exception e) {
			Logger.e(TAG, method + " " + path + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Package-private so Utilities can reuse the same connection handling for its lookups.
	 */
	static String get(String path) {
		return request("GET", path, null, null);
	}

	private static String send(String method, String path, Object body) {
		try {
			// UTF-8 is present on every Java platform, so the checked exception is wrapped instead
			// of declared by each caller.
			return request(method, path, "application/json; charset=utf-8", gson.toJson(body).getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(Object value) {
		try {
			// String.valueOf lets numbers and null through; a null value becomes the text "null".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String device() {
		// Query prefix for calls scoped to this device, for example /destinations?device_id=
		// followed by the hash.
		return "device_id=" + encode(TAContext.getHashedDeviceID());
	}

	/** The POIs; kept for Utilities.getPoisInfoResponse(). */
	public static GetPoisInfoResponse getPoisInfoResponse(Context context) {
		// Only a parsed answer replaces the POIs cached in Utilities; a failure keeps the previous
		// ones.
		GetPoisInfoResponse response = gson.fromJson(get("/pois"), GetPoisInfoResponse.class);
		if (response != null) {
			Utilities.setPoisInfoResponse(response);
		}
		return response;
	}

	/** The saved and the community destinations, trying up to tries times. */
	public static GetDestinationProfilesResponse getDestinationProfiles(int tries) {
		// Each try is a full request with its own timeouts and no pause in between. A tries value
		// of 0 or less returns null without calling the server. With tries 3 and the server down,
		// the result is three logged failures and then null.
		for (int i = 0; i < tries; i++) {
			GetDestinationProfilesResponse response = gson.fromJson(get("/destinations?" + device()), GetDestinationProfilesResponse.class);
			if (response != null) {
				return response;
			}
		}
		return null;
	}

	public static AddDestinationProfileResponse addDestination(DestinationProfile destinationProfile) {
		return gson.fromJson(send("POST", "/destinations?" + device(), destinationProfile), AddDestinationProfileResponse.class);
	}

	/** The saved routes, trying up to tries times. */
	public static ArrayList<RouteProfile> getRouteProfiles(int tries) {
		for (int i = 0; i < tries; i++) {
			ArrayList<RouteProfile> response = gson.fromJson(get("/routeprofiles?" + device()),
					new TypeToken<ArrayList<RouteProfile>>() {}.getType());
			if (response != null) {
				return response;
			}
		}
		return null;
	}

	/**
	 * Saves a route under a name. storeRoute keeps the route's lines on the server; activate makes
	 * it the route the server watches the traffic of for this device.
	 */
	public static AddRouteProfileResponse addProfile(String name, Routes route, boolean storeRoute, boolean activate) {
		JsonObject body = new JsonObject();
		body.addProperty("name", name);
		// With storeRoute false, the route field is null and no route lines are sent.
		body.add("route", storeRoute ? gson.toJsonTree(route) : null);
		body.addProperty("activate", activate);
		return gson.fromJson(send("POST", "/routeprofiles?" + device(), body), AddRouteProfileResponse.class);
	}

	/**
	 * Asks for routes from the start to the destination through the waypoints. The server answers
	 * with trafficLoaded false until the routes are ready; routeId names the search.
	 */
	public static ResponseRouteSelection getRouteSelection(String routeId, Location currentLocation, String startAddress,
			String destinationAddress, double startLat, double startLog, double destinationLat, double destinationLog,
			boolean avoidTolls, boolean avoidHighways, ArrayList<WayPoints> wayPoints, boolean withTraffic) {
		JsonObject body = new JsonObject();
		body.addProperty("route_id", routeId);
		// Without a fix, current_lat and current_log are left out instead of being sent as zero.
		if (currentLocation != null) {
			body.addProperty("current_lat", currentLocation.getLatitude());
			body.addProperty("current_log", currentLocation.getLongitude());
		}
		body.addProperty("start_address", startAddress);
		body.addProperty("destination_address", destinationAddress);
		body.addProperty("start_lat", startLat);
		body.addProperty("start_log", startLog);
		body.addProperty("destination_lat", destinationLat);
		body.addProperty("destination_log", destinationLog);
		body.addProperty("avoid_tolls", avoidTolls);
		body.addProperty("avoid_highways", avoidHighways);
		// A null list is sent as an empty array, so the waypoints field is always present.
		body.add("waypoints", gson.toJsonTree(wayPoints != null ? wayPoints : new ArrayList<WayPoints>()));
		body.addProperty("with_traffic", withTraffic);
		return gson.fromJson(send("POST", "/routeselection", body), ResponseRouteSelection.class);
	}

	/**
	 * A faster way from here along the active route. The first answer (statusCode 1) gives the
	 * point on the road to search from, adjustedLatitude/Longitude, to send back.
	 */
	public static FindAltRoutesResponse getAltRouteFinderResponseFromServer(Location location, double adjustedLat,
			double adjustedLog, String routeProfileId) {
		// location must not be null. Coordinates are appended with Java's default double text;
		// only the profile id is URL-encoded.
		return gson.fromJson(get("/altroutes?lat=" + location.getLatitude() + "&log=" + location.getLongitude()
				+ "&adjusted_lat=" + adjustedLat + "&adjusted_log=" + adjustedLog + "&profile_id=" + encode(routeProfileId)),
				FindAltRoutesResponse.class);
	}

	/** The car parks near the device, or near the city when there is no fix. */
	public static GetParkingInfoResponse getParkingInfoResponse(Context context) {
		Location location = CurrentLocation.getInstance().getCurrentLocation();
		// Without a fix, the configured CityLat and CityLon are used, or the literal defaults when
		// the configuration has none. They are read as floats.
		double lat = location != null ? location.getLatitude() : TAConfigurations.getConfigurations().getFloat("CityLat", 43.7046f);
		double log = location != null ? location.getLongitude() : TAConfigurations.getConfigurations().getFloat("CityLon", -79.5556f);
		return gson.fromJson(get("/parking?lat=" + lat + "&log=" + log), GetParkingInfoResponse.class);
	}

	public static ResponsePlaceSearch getPlaceSearchResponse(LatLng latLng) {
		return gson.fromJson(get("/placesearch?lat=" + latLng.latitude + "&log=" + latLng.longitude), ResponsePlaceSearch.class);
	}

	/** Places whose name or address holds the text, as suggestions. */
	public static ArrayList<Address> getPlaceAutocomplete(String input) {
		// The input is URL-encoded, so spaces or '&' in what the user typed can't break the query.
		return gson.fromJson(get("/autocomplete?input=" + encode(input)), new TypeToken<ArrayList<Address>>() {}.getType());
	}

	/** The alert messages of a region. */
	public static ArrayList<RegionSelection> getRegions(String regionCode) {
		return gson.fromJson(get("/regions?code=" + encode(regionCode)), new TypeToken<ArrayList<RegionSelection>>() {}.getType());
	}

	/** This device's route-monitoring notifications. */
	public static NotificationData[] getNotificationRequests() {
		return gson.fromJson(get("/notifications?" + device()), NotificationData[].class);
	}

	public static boolean createNotificationsRequest(NotificationData notification) {
		// True for any 2xx answer, even one with an empty body; the answer itself is not parsed.
		return send("POST", "/notifications", notification) != null;
	}

	public static boolean updateNotificationRequest(NotificationData notification) {
		return send("PUT", "/notifications", notification) != null;
	}

	public static boolean deleteNotificationRequest(NotificationData notification) {
		// The notification is identified to the server only by its name in the query; its other
		// fields are not sent.
		return request("DELETE", "/notifications?name=" + encode(notification.getName()), null, null) != null;
	}

	/** Reports traffic (reportId is the kind: collision, construction...) where the user is. Returns at once. */
	public static void postUserCallRequest(final int reportId, final LatLng latLng) {
		// A new thread per report, so a caller such as the UI thread does not wait. The result is
		// dropped, and a failure only reaches the log.
		new Thread(new Runnable() {
			public void run() {
				JsonObject body = new JsonObject();
				body.addProperty("report_id", reportId);
				body.addProperty("lat", latLng.latitude);
				body.addProperty("log", latLng.longitude);
				// Here the hashed id goes in the JSON body, not in the device_id query parameter
				// the other calls use.
				body.addProperty("device_id", TAContext.getHashedDeviceID());
				send("POST", "/reports", body);
			}
		}).start();
	}

	/** Uploads a recorded voice report. */
	public static boolean postVoiceRecording(String filePath) {
		File file = new File(filePath);
		// Sized from the file length, so the whole recording is held in memory and sent as one
		// body.
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			// read may return fewer bytes than asked for, so the loop continues until the array is
			// full or the stream ends.
			for (int read = 0, n; read < data.length && (n = in.read(data, read, data.length - read)) > 0;) {
				read += n;
			}
		} catch (Exception e) {
			Logger.e(TAG, "voice recording unreadable: " + e);
			return false;
		}
		// The file name goes in the query, URL-encoded, next to device_id.
		return request("POST", "/voice?" + device() + "&name=" + encode(file.getName()), "application/octet-stream", data) != null;
	}

	/** The traffic on a route profile, from where the device is. */
	public static TrafficResponse getTrafficResponse(String profileId, Location location) {
		return gson.fromJson(get("/traffic?profile_id=" + encode(profileId) + "&lat=" + location.getLatitude() + "&log="
				+ location.getLongitude()), TrafficResponse.class);
	}

	/** The highway lines coloured by traffic (typeCondition 0) or by road condition (1). */
	public static ArrayList<Polylines> getHighwayTrafficPolylines(int typeCondition) {
		return gson.fromJson(get("/highwaytraffic?type=" + typeCondition), new TypeToken<ArrayList<Polylines>>() {}.getType());
	}

	public static ArrayList<Incidents> getIncidents() {
		return gson.fromJson(get("/incidents"), new TypeToken<ArrayList<Incidents>>() {}.getType());
	}

	public static GetAMACamerasResponse getAMACamerasResponse() {
		return gson.fromJson(get("/cameras"), GetAMACamerasResponse.class);
	}

	/** Registers the device for push alerts; json is the registration request. */
	public static boolean postRegistration(String json) {
		try {
			// json is sent as given, without going through Gson.
			return request("POST", "/registrations", "application/json; charset=utf-8", json.getBytes("UTF-8")) != null;
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
