/*
 * Holds the user's route and destination lists in memory in one singleton. After the server's
 * lists are loaded, each addCachedData method merges them with copies kept in the
 * "favourite_lists" preferences file. The device's recent time is kept when it is later, and a
 * route's stored path data is filled in when the server gives none. The merged list is then
 * written back as the new copy. Searched destinations are kept separately as JSON in the app
 * settings.
 */
package com.ixbenix.ta.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.GetDestinationProfilesResponse;
import com.ixbenix.ta.android.json.Profile;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's lists: saved routes and destinations and the community's favourites (from the
 * server), the destinations searched for, and the recent ones of all of them. The device keeps its
 * own copy of the server's lists, so what only the device knows (when an entry was last used, and
 * what a route needs to be followed) survives a fresh load from the server.
 */
public class CurrentFavouriteLists {
	/**
	 * Preferences file holding the device's copies of the server lists as JSON, under the keys
	 * "routes", "destinations" and "community".
	 */
	private static final String PREFS = "favourite_lists";
	/**
	 * Settings key in TAConfigurations, not in PREFS, for the searched destinations.
	 */
	private static final String RECENTLY_SEARCHED = "RecentlySearchedDestinations";

	private static CurrentFavouriteLists instance;

	/**
	 * The getters return these lists themselves, so a caller's changes act on the shared lists;
	 * the setters replace them outright.
	 */
	private ArrayList<RouteProfile> favouriteRoutes = new ArrayList<RouteProfile>();
	private ArrayList<DestinationProfile> favouriteDestinations = new ArrayList<DestinationProfile>();
	private ArrayList<DestinationProfile> communityFavourites = new ArrayList<DestinationProfile>();
	private ArrayList<DestinationProfile> recentlySearchedDestinations = new ArrayList<DestinationProfile>();
	/**
	 * Final and never replaced, so callers can fill and clear it in place.
	 */
	private final ArrayList<Profile> recentSearches = new ArrayList<Profile>();

	public static synchronized CurrentFavouriteLists getInstance() {
		if (instance == null) {
			instance = new CurrentFavouriteLists();
		}
		return instance;
	}

	public ArrayList<RouteProfile> getFavouriteRoutes() {
		return favouriteRoutes;
	}

	public ArrayList<DestinationProfile> getFavouriteDestinations() {
		return favouriteDestinations;
	}

	public void setFavouriteDestinations(ArrayList<DestinationProfile> favouriteDestinations) {
		this.favouriteDestinations = favouriteDestinations;
	}

	public ArrayList<DestinationProfile> getCommunityFavourites() {
		return communityFavourites;
	}

	public void setCommunityFavourites(ArrayList<DestinationProfile> communityFavourites) {
		this.communityFavourites = communityFavourites;
	}

	public ArrayList<DestinationProfile> getRecentlySearchedDestinations() {
		return recentlySearchedDestinations;
	}

	public void setRecentlySearchedDestinations(ArrayList<DestinationProfile> recentlySearchedDestinations) {
		this.recentlySearchedDestinations = recentlySearchedDestinations;
	}

	public ArrayList<Profile> getRecentSearches() {
		return recentSearches;
	}

	/** Adds a destination searched for, as the most recent, and keeps the list on the device. */
	public synchronized void addRecentlySearchedDestinations(DestinationProfile destinationProfile) {
		// Stamps the time of the search, in milliseconds, before storing the entry.
		destinationProfile.setRecentTime(System.currentTimeMillis());
		recentlySearchedDestinations.add(destinationProfile);
		saveRecentlySearched();
	}

	/** Keeps the changed entry (its recent time) on the device. */
	public synchronized void saveRecentlySearchedDestination(DestinationProfile destinationProfile) {
		// Writes the whole list, so a change made to any entry in it is kept.
		saveRecentlySearched();
	}

	private void saveRecentlySearched() {
		// Serialized with Gson into one string setting; each call rewrites the whole list.
		TAConfigurations.setString(RECENTLY_SEARCHED, new Gson().toJson(recentlySearchedDestinations));
	}

	public void addCachedDataToCommunityFavourites(Context context) {
		mergeDestinations(context, "community", communityFavourites);
	}

	public void addCachedDataToFavouriteDestinations(Context context) {
		mergeDestinations(context, "destinations", favouriteDestinations);
	}

	/** Gives the routes fresh from the server what the device kept of them, then keeps the list. */
	public void addCachedDataToFavouriteRoutes(Context context) {
		// A TypeToken keeps the element type that Gson needs to build a List<RouteProfile>.
		Type type = new TypeToken<List<RouteProfile>>() {}.getType();
		List<RouteProfile> cached = read(context, "routes", type);
		for (RouteProfile route : favouriteRoutes) {
			for (RouteProfile kept : cached) {
				// Entries are matched with RouteProfile.equals.
				if (route.equals(kept)) {
					// The later use wins, e.g. server 0 and device 1,700 give 1,700.
					route.setRecentTime(Math.max(route.getRecentTime(), kept.getRecentTime()));
					// The path, end points, directions and distances are copied from the kept
					// route only when the fresh one has no polylines, so server data is never
					// replaced.
					if (route.getStoredPolylines() == null) {
						route.setStoredPolylines(kept.getStoredPolylines());
						route.setStartPoint(kept.getStartPoint());
						route.setDestinationPoint(kept.getDestinationPoint());
						route.setDirections(kept.getDirections());
						route.setDistances(kept.getDistances());
					}
				}
			}
		}
		// The merged list replaces the kept copy, so routes no longer on the server are dropped
		// from it as well.
		write(context, "routes", favouriteRoutes);
	}

	private void mergeDestinations(Context context, String key, ArrayList<DestinationProfile> fresh) {
		Type type = new TypeToken<List<DestinationProfile>>() {}.getType();
		List<DestinationProfile> cached = read(context, key, type);
		for (DestinationProfile destination : fresh) {
			for (DestinationProfile kept : cached) {
				// Matched by destination id; an entry with a null id is never merged.
				if (destination.getDestination_id() != null && destination.getDestination_id().equals(kept.getDestination_id())) {
					destination.setRecentTime(Math.max(destination.getRecentTime(), kept.getRecentTime()));
				}
			}
		}
		// Writes the merged list as the new copy.
		write(context, key, fresh);
	}

	private static <T> List<T> read(Context context, String key, Type type) {
		// A missing key reads as "[]", an empty list; a null result from Gson is also turned into
		// an empty list.
		List<T> list = new Gson().fromJson(prefs(context).getString(key, "[]"), type);
		return list != null ? list : new ArrayList<T>();
	}

	private static void write(Context context, String key, Object list) {
		// commit writes synchronously, so the copy is on disk when this returns.
		prefs(context).edit().putString(key, new Gson().toJson(list)).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Loads the saved destinations from the server again, trying up to retries times. */
	public void updateFavouriteDestinations(Context context, int retries) {
		// When the server gives no response or no destination list, the current list is left as it
		// was.
		GetDestinationProfilesResponse response = ServerDelegate.getDestinationProfiles(retries);
		if (response != null && response.getUser_destinations() != null) {
			setFavouriteDestinations(response.getUser_destinations());
			addCachedDataToFavouriteDestinations(context);
		}
	}

	/** Loads the saved routes from the server again, trying up to retries times. */
	public void updateFavouriteRoutes(Context context, int retries) {
		ArrayList<RouteProfile> routeProfiles = ServerDelegate.getRouteProfiles(retries);
		if (routeProfiles != null) {
			// The fresh list replaces the old one before the merge, so the old in-memory entries
			// are dropped.
			favouriteRoutes = routeProfiles;
			addCachedDataToFavouriteRoutes(context);
		}
	}
}
