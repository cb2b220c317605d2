/*
 * Shows one of several lists, chosen by the "ListViewType" extra. A plain thread loads the list,
 * which may mean a server call, and the result is copied into items on the UI thread, because the
 * adapter watches items and may only see changes there. load uses what CurrentFavouriteLists or
 * Utilities already hold and fetches only when that is empty or absent. open chooses what a tap
 * does from the item's runtime class.
 */
package com.ixbenix.ta.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.GetDestinationProfilesResponse;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A list from the drawer ("ListViewType": 0 saved destinations, 1 community favourites, 2 saved
 * routes, 4 venues; "ListViewTitle"). A destination opens the route finder to it, a saved route
 * is activated, a venue opens its details.
 */
public class FavouriteListViewActivity extends FragmentActivity {
	/**
	 * Values carried in "ListViewType". Any value other than 1, 2 or 4, including 3, falls through
	 * load to the saved destinations.
	 */
	public static final int SAVED_DESTINATIONS = 0, COMMUNITY_FAVOURITES = 1, SAVED_ROUTES = 2, VENUES = 4;

	/**
	 * Holds RouteProfile, Poi or DestinationProfile objects, each shown by its toString; it is
	 * changed only on the UI thread.
	 */
	private final List<Object> items = new ArrayList<Object>();
	private ArrayAdapter<Object> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_list);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("ListViewTitle"));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final int type = getIntent().getIntExtra("ListViewType", SAVED_DESTINATIONS);
		adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, items);
		ListView list = (ListView) findViewById(R.id.lv_favourites);
		list.setEmptyView(findViewById(R.id.tv_empty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(items.get(position));
			}
		});
		new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread because load may block on the network.
				final List<?> loaded = load(type);
				runOnUiThread(new Runnable() {
					public void run() {
						items.clear();
						items.addAll(loaded);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/** The list, from what the app holds, else from the server. */
	private List<?> load(int type) {
		// Every branch returns a new list, so the UI thread never shares a list object with the
		// cache.
		CurrentFavouriteLists lists = CurrentFavouriteLists.getInstance();
		if (type == SAVED_ROUTES) {
			if (lists.getFavouriteRoutes().isEmpty()) {
				// Only an empty route cache triggers a fetch, passing the "_Re-entrys" setting, or
				// 3 if it is unset.
				lists.updateFavouriteRoutes(this, TAConfigurations.getConfigurations().getInt("_Re-entrys", 3));
			}
			return new ArrayList<RouteProfile>(lists.getFavouriteRoutes());
		}
		if (type == VENUES) {
			// If nothing is held and the fetch gives null, the loop runs over an empty list and
			// the result is an empty venue list.
			GetPoisInfoResponse pois = Utilities.getPoisInfoResponse() != null ? Utilities.getPoisInfoResponse()
					: ServerDelegate.getPoisInfoResponse(this);
			List<Poi> venues = new ArrayList<Poi>();
			for (PoiType poiType : pois != null ? pois.getPOITypes() : new ArrayList<PoiType>()) {
				// Only the POI type with code 10001 supplies venues; every other type is skipped.
				if (poiType.getCode() == 10001) {
					venues.addAll(poiType.getPois());
				}
			}
			return venues;
		}
		ArrayList<DestinationProfile> destinations = type == COMMUNITY_FAVOURITES ? lists.getCommunityFavourites() : lists.getFavouriteDestinations();
		// A fetch happens only when the chosen cached list is empty. One response fills just one
		// of the two lists, the one this screen shows. The list is then read back from the cache,
		// so anything the addCachedData call merged in is included. If the response is null, the
		// empty list is returned as it is.
		if (destinations.isEmpty()) {
			GetDestinationProfilesResponse response = ServerDelegate.getDestinationProfiles(TAConfigurations.getConfigurations().getInt("_Re-entrys", 3));
			if (response != null) {
				if (type == COMMUNITY_FAVOURITES) {
					lists.setCommunityFavourites(response.getCommunity_destinations());
					lists.addCachedDataToCommunityFavourites(this);
				} else {
					lists.setFavouriteDestinations(response.getUser_destinations());
					lists.addCachedDataToFavouriteDestinations(this);
				}
				destinations = type == COMMUNITY_FAVOURITES ? lists.getCommunityFavourites() : lists.getFavouriteDestinations();
			}
		}
		return new ArrayList<DestinationProfile>(destinations);
	}

	/**
	 * Anything that is not a RouteProfile or a Poi is cast to DestinationProfile, so items must be
	 * one of these three types.
	 */
	private void open(Object item) {
		if (item instanceof RouteProfile) {
			try {
				((RouteProfile) item).setRecentTime(System.currentTimeMillis());
				RouteManager.getInstance().activateRoute((RouteProfile) item, false);
				// SINGLE_TOP with CLEAR_TOP brings back the existing MainActivity and closes the
				// screens above it, instead of stacking a new copy.
				startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (item instanceof Poi) {
			// The Poi reaches the details screen as Gson JSON text, together with "Search" set to
			// 1.
			startActivity(new Intent(this, VenueDetailsActivity.class).putExtra("Search", 1).putExtra("PoiJson", new Gson().toJson(item)));
		} else {
			DestinationProfile destination = (DestinationProfile) item;
			destination.setRecentTime(System.currentTimeMillis());
			// The route request starts with the saved avoid-toll and avoid-highway choices before
			// the finder opens with the stamped destination.
			RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, destination,
					TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
					TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
			startActivity(new Intent(this, RouteFinderActivity.class).putExtra("DestinationProfile", destination));
		}
	}
}
