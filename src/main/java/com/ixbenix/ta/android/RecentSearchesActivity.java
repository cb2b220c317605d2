/*
 * An Android screen that lists recent searches, saved destinations, saved routes and community
 * favourites or venues in an always-expanded list, with an autocomplete box for new destinations
 * above it. onCreate wires the views and listeners, then starts FetchListTask when any of three
 * lists in the shared CurrentFavouriteLists singleton is empty. After that task, and on every
 * onResume, refreshRecentList rebuilds the merged recent list and headerList, which the adapter
 * reads. A child click is routed by its group's header to searchRecent, searchDestination or
 * activateRoute, which use the child position as an index into the matching singleton list.
 * Destination searches may first wait up to about ten seconds for an accurate GPS fix, then start
 * route selection and open RouteFinderActivity or VenueDetailsActivity.
 */
package com.ixbenix.ta.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.ta.android.adapters.ExpandableListAdapter;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.GetDestinationProfilesResponse;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.managers.AdManager;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.InternetUtilities;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen state is spread between this activity's fields and the CurrentFavouriteLists singleton;
 * every list index used by the click handlers refers to the singleton's lists as last sorted by
 * refreshRecentList.
 */
public class RecentSearchesActivity extends FragmentActivity {

	public static final int MAX_NUM_OF_RECENT_TO_DISPLAY = 10;
	public static final int MAX_NUM_OF_SAVED_TO_DISPLAY = 2;

	/**
	 * The type "VENUE" represents that this is a venue.
	 */
	public static final String TYPE_VENUE = "VENUE";

	/**
	 * The activity
	 */
	private FragmentActivity activity;

	/**
	 * The expandable list view that shows all the recent searches
	 */
	private ExpandableListView recentExpandableListView;

	/**
	 * The list view that shows autocomplete results
	 */
	private ListView autocompleteListView;

	/**
	 * The header list for the expandable list view
	 */
	private ArrayList<String> headerList;

	/**
	 * The view of the autocomplete
	 */
	private AutoCompleteTextView searchDestinationAutoCompleteTextView;

	/**
	 * The PlacesAutoCompleteAdapter instance
	 */
	private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;

	/**
	 * The ExpandableListAdapter instance
	 */
	private ExpandableListAdapter expandableListAdapter;

	/**
	 * The back button
	 */
	private ImageView backButton;

	/**
	 * The context
	 */
	private Context context;

	/**
	 * The ClickStreamV2 session calls follow the lifecycle: onStart starts a session, onResume
	 * resumes it, onPause pauses it and onStop ends it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ClickStreamV2.onPauseSession(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ClickStreamV2.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	/**
	 * Builds the views and listeners in order: back button, search box, expandable list,
	 * autocomplete adapter. It then triggers the server fetch. The list stays empty until
	 * refreshRecentList runs, either from onResume or after the fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is caught and ignored, so every step after the one that
		// throws is skipped without a message.
		try {
			super.onCreate(savedInstanceState);

			Utilities.keepScreenOn(this);

			setContentView(R.layout.activity_recent_searches);

			// The hardware volume keys change the music stream while this screen is in front.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Both fields point at this instance so the anonymous listeners, threads and
			// FetchListTask can use it as a Context or FragmentActivity.
			context = this;
			activity = this;

			backButton = (ImageView) findViewById(R.id.btn_back);
			// SRC_ATOP tints only the icon's opaque pixels with the primary colour and keeps its
			// transparent shape.
			backButton.setColorFilter(getResources().getColor(R.color.primary_bg), PorterDuff.Mode.SRC_ATOP);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logged as "App" here, while onBackPressed logs "Device", so the two ways of
					// leaving this screen are told apart in analytics.
					ClickStreamV2.logEvent("Recent List - [Back]", "Pressed From:", "App");
					finish();
				}
			});

			searchDestinationAutoCompleteTextView = (AutoCompleteTextView) this.findViewById(R.id.tv_search_destination);
			// The hint text depends on the EnableFeaturePanAM configuration flag, which defaults
			// to false.
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeaturePanAM", false)) {
				searchDestinationAutoCompleteTextView.setHint(getString(R.string.Search_destination_venue_code));
			}
			recentExpandableListView = (ExpandableListView) this.findViewById(R.id.elv_recent);
			autocompleteListView = (ListView) this.findViewById(R.id.lv_autocomplete);

			recentExpandableListView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
			// The group arrows are removed because groups are never collapsed: refreshRecentList
			// expands every group, and group clicks are consumed.
			recentExpandableListView.setGroupIndicator(null);

			headerList = new ArrayList<String>();

			expandableListAdapter = new ExpandableListAdapter(this, headerList);

			recentExpandableListView.setAdapter(expandableListAdapter);

			// Touching the list hides the soft keyboard opened by the search box.
			recentExpandableListView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchDestinationAutoCompleteTextView.getWindowToken(), 0);
					// Returning false leaves the event unconsumed, so scrolling and child clicks
					// still work.
					return false;
				}
			});

			// Groups stay expanded; clicking a header does nothing
			recentExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Returning true stops the default collapse or expand on a header click.
					return true;
				}
			});

			// The group's header string, compared ignoring case, chooses the handler.
			// childPosition is then used directly as an index into the list behind that header:
			// recent searches, favourite destinations, favourite routes or community favourites.
			// The venue and community-favourite groups both read community favourites. A header
			// that matches none of these does nothing.
			recentExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

					if (headerList.get(groupPosition).equalsIgnoreCase(MainActivity.RECENT)) {
						searchRecent(childPosition);
					} else if (headerList.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_SAVED_DESTINATIONS)) {
						searchDestination(childPosition, MainActivity.MENU_MAPPING_SAVED_DESTINATIONS);
					} else if (headerList.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_SAVED_ROUTES)) {
						activateRoute(childPosition);
					} else if (headerList.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES)) {
						searchDestination(childPosition, MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES);
					} else if (headerList.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_VENUES)) {
						searchDestination(childPosition, MainActivity.MENU_MAPPING_VENUES);
					}
					// Returning false lets the list view run its default child-click handling
					// after this one.
					return false;
				}
			});

			placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this, R.layout.layout_list_item);

			// The current text is selected when the box gains focus, so typing replaces the
			// previous query.
			searchDestinationAutoCompleteTextView.setSelectAllOnFocus(true);

			searchDestinationAutoCompleteTextView.setAdapter(placesAutoCompleteAdapter);

			searchDestinationAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = true;
					// The keyboard search action picks the first suggestion. It does so only when
					// the box is not empty and the adapter holds at least one non-null item.
					// Otherwise it returns false so the default editor action runs.
					if (actionId == EditorInfo.IME_ACTION_SEARCH && !searchDestinationAutoCompleteTextView.getText().toString().equalsIgnoreCase("") && placesAutoCompleteAdapter.getCount() >= 1 && placesAutoCompleteAdapter.getItem(0) != null) {
						searchNewDestination(0);
					} else {
						handled = false;
					}
					return handled;
				}
			});

			// position here is the row in the suggestion dropdown, which is also the index
			// searchNewDestination uses in placesAutoCompleteAdapter.
			searchDestinationAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					searchNewDestination(position);
				}
			});

			// Called last so the listeners and adapter exist before the task's onPostExecute
			// refreshes the list.
			fetchListFromServer();
		} catch(Exception e) {}
	}

	/**
	 * Fetchs the favourite routes, favourite destination and community
	 * favourites from the server and saves them to currentFavouriteLists.
	 */
	private void fetchListFromServer() {
		// The fetch runs if any one of favourite routes, community favourites or favourite
		// destinations is empty. When all three already hold data, no task starts and the list is
		// built only by onResume. Recently searched destinations are not part of this check.
		if (CurrentFavouriteLists.getInstance().getFavouriteRoutes().size() == 0 || CurrentFavouriteLists.getInstance().getCommunityFavourites().size() == 0 || CurrentFavouriteLists.getInstance().getFavouriteDestinations().size() == 0) {
			// From Honeycomb on, the thread-pool executor runs the task alongside other AsyncTasks
			// instead of queuing it behind them on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new FetchListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				new FetchListTask().execute();
			}
		}
	}

	/**
	 * The asynchronous task to fetch the favourite destinations, community
	 * favourites, and favourite routes form the server
	 */
	private class FetchListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... empty) {

			// Recently searched destinations are restored from the JSON string stored under
			// "RecentlySearchedDestinations", but only when the in-memory list is empty. The
			// default "[]" gives an empty list. A null result from Gson leaves the current list
			// untouched.
			if (CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().size() == 0) {
				Gson gson = new Gson();
				String json = TAConfigurations.getConfigurations().getString("RecentlySearchedDestinations", "[]");
				ArrayList<DestinationProfile> tempList = gson.fromJson(json, new TypeToken<List<DestinationProfile>>() {
				}.getType());
				if (tempList != null) {
					CurrentFavouriteLists.getInstance().setRecentlySearchedDestinations(tempList);
				}
			}

			GetPoisInfoResponse getPoisInfoResponse = null;
			// POI info is requested only when the POI feature is on and community favourites are
			// empty. Otherwise getPoisInfoResponse stays null, which turns off the venue branch
			// below.
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeaturePOI", false)) {
				if (CurrentFavouriteLists.getInstance().getCommunityFavourites().size() == 0) {
					getPoisInfoResponse = ServerDelegate.getPoisInfoResponse(getApplicationContext());
				}
			}

			try {
				// Both destination lists are refilled when either one is empty. Any exception in
				// this block, such as a null response or a coordinate that fails to parse, skips
				// every later step of the block. In that case favourite destinations are not set
				// either.
				if (CurrentFavouriteLists.getInstance().getFavouriteDestinations().size() == 0 || CurrentFavouriteLists.getInstance().getCommunityFavourites().size() == 0) {
					GetDestinationProfilesResponse getDestinationProfilesResponse = ServerDelegate.getDestinationProfiles(1);
					// Community favourites come from the server response when that feature is on.
					// Otherwise, with venues on and POI data present, they are built from POIs
					// instead.
					if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureCommunityFavourites", false)) {
						CurrentFavouriteLists.getInstance().setCommunityFavourites(getDestinationProfilesResponse.getCommunity_destinations());
						CurrentFavouriteLists.getInstance().addCachedDataToCommunityFavourites(getApplicationContext());
					} else if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureVenues", false) && getPoisInfoResponse != null) {
						if (CurrentFavouriteLists.getInstance().getCommunityFavourites().size() == 0) {
							ArrayList<DestinationProfile> destinationProfiles = new ArrayList<DestinationProfile>();
							// Only POI types whose code equals 10001 are turned into destination
							// profiles.
							for (PoiType poiType : getPoisInfoResponse.getPOITypes()) {
								if (poiType.getCode() == 10001) {
									for (Poi poi : poiType.getPois()) {
										DestinationProfile destinationProfile = new DestinationProfile();
										destinationProfile.setDestination_id(String.valueOf(poi.getId()));
										destinationProfile.setName(poi.getName());
										destinationProfile.setAddress(poi.getAddress());
										// The lat and log fields are parsed from two entries of
										// the POI's extra-attribute map. A missing entry or a
										// non-numeric value throws, and the catch below ends the
										// block. The POI's own coordinates go into the actual_lat
										// and actual_log fields.
										destinationProfile.setLat(Double.parseDouble(poi.getExtraPOIAttrsHashMap().get("1000104")));
										destinationProfile.setLog(Double.parseDouble(poi.getExtraPOIAttrsHashMap().get("1000105")));
										destinationProfile.setActual_lat(poi.getLat());
										destinationProfile.setActual_log(poi.getLng());
										destinationProfiles.add(destinationProfile);
									}
								}
							}
							CurrentFavouriteLists.getInstance().setCommunityFavourites(destinationProfiles);
							CurrentFavouriteLists.getInstance().addCachedDataToCommunityFavourites(getApplicationContext());
						}
					}
					// The user's saved destinations are replaced on every pass through this block,
					// whichever feature branch ran above.
					CurrentFavouriteLists.getInstance().setFavouriteDestinations(getDestinationProfilesResponse.getUser_destinations());
					CurrentFavouriteLists.getInstance().addCachedDataToFavouriteDestinations(getApplicationContext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Routes are fetched only when the cache holds none. Of the returned profiles,
				// only those flagged as favourite are kept. A null result makes the loop throw,
				// and the catch leaves the route list empty.
				if (CurrentFavouriteLists.getInstance().getFavouriteRoutes().size() == 0) {
					ArrayList<RouteProfile> routeProfiles = ServerDelegate.getRouteProfiles(1);
					CurrentFavouriteLists.getInstance().getFavouriteRoutes().clear();
					for (RouteProfile routeProfile : routeProfiles) {
						if (routeProfile.isIs_favorite()) {
							CurrentFavouriteLists.getInstance().getFavouriteRoutes().add(routeProfile);
							// The cache update runs after each added route, not once after the
							// loop.
							CurrentFavouriteLists.getInstance().addCachedDataToFavouriteRoutes(getApplicationContext());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog covers the whole background fetch and is hidden in
			// onPostExecute.
			Utilities.showProgressDialog(activity, true);
		}

		@Override
		protected void onPostExecute(Void empty) {
			// The dialog is hidden and the list rebuilt only when TAContext still reports this
			// screen as current. onResume sets that value and calls refreshRecentList, so
			// returning to this screen still shows the fetched data.
			if (TAContext.getCurrentActivity() instanceof RecentSearchesActivity) {
				Utilities.hideProgressDialog();
				refreshRecentList();
				expandableListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Searches for a new destination based on the selected autocomplete
	 * result.
	 *
	 * @param position the position of the selected autocomplete
	 */
	protected void searchNewDestination(int position) {
		// The first attempt always allows waiting for a better GPS fix.
		searchNewDestination(position, false);
	}

	/**
	 * Searches for a new destination based on the selected autocomplete
	 * result. If the forceFindingRoutes is true, searches for routes even if
	 * the current location isn't accurate.
	 *
	 * @param position             the position of the selected autocomplete
	 * @param forceFindingRoutes whether to force searching for routes even
	 *                             if the current location isn't accurate
	 */
	protected void searchNewDestination(final int position, boolean forceFindingRoutes) {
		// All four values come from the same adapter item, so position must be valid in
		// placesAutoCompleteAdapter at the moment of the call.
		final String destination_address = this.placesAutoCompleteAdapter.getItem(position)
				.getAddress();
		final String placeId = this.placesAutoCompleteAdapter.getItem(position)
				.getPlaceId();
		final int poiGroup = this.placesAutoCompleteAdapter.getItem(position).getPoiGroup();
		final Poi poi = this.placesAutoCompleteAdapter.getItem(position).getPoi();

		// Venue suggestions skip the connectivity and location checks and open
		// VenueDetailsActivity directly. The search flag, POI group and POI JSON extras are added
		// only when the item carries a Poi.
		if (placeId.equalsIgnoreCase(TYPE_VENUE)) {
			final Intent intent = new Intent(context, VenueDetailsActivity.class);

			if (poi != null) {
				Gson gson = new Gson();
				intent.putExtra("Search",1);
				intent.putExtra("PoiGroup",poiGroup);
				intent.putExtra("PoiJson",gson.toJson(poi));
			}
			startActivity(intent);
		} else {
			// Other suggestions need connectivity and the location service switched on. Unlike
			// searchDestination, a stored last location is not accepted in place of the location
			// service.
			if (!InternetUtilities.hasInternetConnectivity()) {
				Utilities.showInternetConnectionDialog(this);
			} else if (Utilities.checkIfLocationServiceIsOn(this)) {
				// With an inaccurate fix and no force flag, a background thread polls accuracy
				// once a second for at most ten polls. It stops early once the fix is accurate.
				// For example, if the third poll is accurate, the loop ends after about three
				// seconds.
				if (!CurrentLocation.getInstance().isCurrentLocationAccurate() && !forceFindingRoutes) {
					Utilities.showProgressDialog(activity,false,getString(R.string.Searching_for_a_more_accurate_GPS_fix));
					Thread thread = new Thread(new Runnable() {
						boolean continueShowingProgressDialog = true;

						@Override
						public void run() {
							for (int i=0; i<10 && continueShowingProgressDialog; i++) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (CurrentLocation.getInstance().isCurrentLocationAccurate()) {
									continueShowingProgressDialog = false;
								}
							}
							// Either way the search is repeated on the UI thread with
							// forceFindingRoutes true, so it cannot loop again. The only
							// difference is the toast shown when the fix never became accurate.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (continueShowingProgressDialog) {
										Toast.makeText(context, getString(R.string.The_GPS_location_is_still_not_accurate), Toast.LENGTH_LONG).show();
										searchNewDestination(position, true);
									} else {
										searchNewDestination(position, true);
									}
									Utilities.hideProgressDialog();
								}
							});
						}
					});
					thread.start();

				} else {
					// The keyboard is hidden before the search runs, because this screen stays
					// open while RouteFinderActivity starts.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchDestinationAutoCompleteTextView.getWindowToken(), 0);

					Logger.d("searchtag", "searchDestinationAutoCompleteTextView.getText().toString() = " + searchDestinationAutoCompleteTextView.getText().toString());
					ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", searchDestinationAutoCompleteTextView.getText().toString(), "Autocomplete", "Address", "Destination");


					// Coordinates are looked up on a background thread and applied on the UI
					// thread.
					Thread thread = new Thread(new Runnable() {
						private LatLng latLng;

						@Override
						public void run() {
							String tempDestination;
							// tempDestination is the first word of the address. For "12 Main
							// Street" it is "12".
							if (destination_address.contains(" ")) {
								tempDestination = destination_address.substring(0, destination_address.indexOf(" "));
							} else {
								tempDestination = destination_address;
							}

							// A custom place matching the full address wins. If there is none, a
							// first word that Utilities.isInteger accepts sends the full address
							// to geocoding, as with "12 Main Street". Any other first word
							// resolves the place id instead.
							latLng = Utilities.getCustomPlace(destination_address);
							if (latLng == null) {
								if (Utilities.isInteger(tempDestination)) {
									latLng = Utilities.getLatLongFromGeocode(destination_address);
								} else {
									latLng = Utilities.getLatLongFromPlaceId(placeId);
								}
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// When every lookup returns null, nothing happens: there is no
									// message and the typed text stays.
									if (latLng != null) {
										// No name is set on this profile. searchRecent relies on a
										// null name to recognise recently searched entries.
										DestinationProfile destinationProfile = new DestinationProfile();
										destinationProfile.setAddress(destination_address);
										destinationProfile.setLat(latLng.latitude);
										destinationProfile.setLog(latLng.longitude);
										// The current time is stored as the recent time, which
										// decides where the entry sorts in the recent list.
										destinationProfile.setRecentTime(System.currentTimeMillis());
										CurrentFavouriteLists.getInstance().addRecentlySearchedDestinations(destinationProfile);

										Intent intent = new Intent(context, RouteFinderActivity.class);
										intent.putExtra("DestinationProfile", destinationProfile);
										startActivity(intent);

										RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
										// The box is cleared only after a successful lookup, so a
										// failed search keeps the text for another try.
										searchDestinationAutoCompleteTextView.setText("");
									}
								}
							});
						}
					});
					thread.start();
				}
			}
		}
	}

	/**
	 * Sets this screen as TAContext's current activity, which FetchListTask's onPostExecute
	 * checks. It then rebuilds the list so recent times changed by earlier clicks are reflected on
	 * return.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		AdManager.setupAd(this);
		ClickStreamV2.onResumeSession(this);
		TAContext.setCurrentActivity(this);
		refreshRecentList();
	}

	/**
	 * Refreshes the list of recently searched to show the latest ones.
	 */
	private void refreshRecentList() {
		// The shared lists are sorted in place using the natural order of their element classes.
		// Later click indexes refer to this order.
		Collections.sort(CurrentFavouriteLists.getInstance().getFavouriteRoutes());
		Collections.sort(CurrentFavouriteLists.getInstance().getFavouriteDestinations());
		Collections.sort(CurrentFavouriteLists.getInstance().getCommunityFavourites());
		Collections.sort(CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations());

		// The merged recent list is rebuilt from scratch on every call, so the sources must be
		// sorted first for the first-five picks below.
		CurrentFavouriteLists.getInstance().getRecentSearches().clear();

		// Only the first five positions are checked, not the first five matches. A route there
		// with recent time 0 is skipped and leaves a slot empty. For example, if the second
		// route's time is 0, at most four routes are added.
		for (int i = 0; i < CurrentFavouriteLists.getInstance().getFavouriteRoutes().size() && i < 5; i++){
			if (CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(i).getRecentTime() != 0) {
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(i));
			}
		}
		for (int i = 0; i < CurrentFavouriteLists.getInstance().getFavouriteDestinations().size() && i < 5; i++){
			if (CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(i).getRecentTime() != 0) {
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(i));
			}
		}
		for (int i = 0; i < CurrentFavouriteLists.getInstance().getCommunityFavourites().size() && i < 5; i++){
			if (CurrentFavouriteLists.getInstance().getCommunityFavourites().get(i).getRecentTime() != 0) {
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(i));
			}
		}
		// Recently searched destinations take up to five entries without the recent-time check, so
		// the merged list holds at most twenty items.
		for (int i = 0; i < CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().size() && i < 5; i++){
			CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().get(i));
		}

		// The mixed list of routes and destinations is sorted again by the elements' natural order
		// before display.
		Collections.sort(CurrentFavouriteLists.getInstance().getRecentSearches());
		// Headers are added only for non-empty lists, always in this order: recent, saved
		// destinations, saved routes, then venues or community favourites. The child-click handler
		// reads headerList to find each group's list.
		headerList.clear();
		if (CurrentFavouriteLists.getInstance().getRecentSearches().size() > 0) {
			headerList.add(MainActivity.RECENT);
		}
		if (CurrentFavouriteLists.getInstance().getFavouriteDestinations().size() > 0) {
			headerList.add(MainActivity.MENU_MAPPING_SAVED_DESTINATIONS);
		}
		if (CurrentFavouriteLists.getInstance().getFavouriteRoutes().size() > 0) {
			headerList.add(MainActivity.MENU_MAPPING_SAVED_ROUTES);
		}

		if (CurrentFavouriteLists.getInstance().getCommunityFavourites().size() > 0) {
			// Community favourites appear under the venues header when EnableFeatureVenues is on.
			// That header sends clicks to venue details instead of route finding.
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureVenues", false)) {
				headerList.add(MainActivity.MENU_MAPPING_VENUES);
			} else {
				headerList.add(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES);
			}
		}
		// The null check guards against calls made after setup stopped before the adapter was
		// created.
		if (expandableListAdapter != null) {
			expandableListAdapter.notifyDataSetChanged();

			// Every group is expanded after each refresh. Group clicks are consumed, so the user
			// cannot collapse them.
			for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
				recentExpandableListView.expandGroup(i);
			}
		}
	}

	/**
	 * Activates the selected route.
	 *
	 * @param selectedItemIndex the index of the route to be activated
	 */
	protected void activateRoute(int selectedItemIndex) {
		// With the EnableFeatureOfflineMode flag on, a saved route can be activated without
		// connectivity.
		if (!InternetUtilities.hasInternetConnectivity() && !TAConfigurations.getConfigurations().getBoolean("EnableFeatureOfflineMode", false)) {
			Utilities.showInternetConnectionDialog(this);
		} else {
			try {
				ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(selectedItemIndex).getName(), "Recent", "Route");
				// finish() does not return early, so the recent time is stamped and the route
				// activated after the screen is told to close. If the index is out of range, the
				// get call above throws and the catch runs before finish.
				finish();
				// Stamping the recent time makes the next refreshRecentList include this route
				// among the recent entries.
				CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(selectedItemIndex).setRecentTime(System.currentTimeMillis());
				RouteManager.getInstance().activateRoute(CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(selectedItemIndex), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Searches for the route for the selected destination in the recent list.
	 *
	 * @param selectedItemIndex the index of the destination to search for
	 */
	protected void searchDestination(int selectedItemIndex, String type) {
		// The first attempt always allows waiting for a better GPS fix.
		searchDestination(selectedItemIndex, type, false);
	}

	/**
	 * Searches for the route for the selected destination in the recent list.
	 * If forceFindingRoutes is true, searches for routes even if the locations
	 * isn't accurate.
	 *
	 * @param selectedItemIndex the index of the destination to search for
	 * @param forceFindingRoutes whether to force starting finding routes
	 *                             regardless of the accuracy of the location
	 */
	protected void searchDestination(final int selectedItemIndex, final String type, boolean forceFindingRoutes) {
		// Requires connectivity, plus either the location service switched on or a stored current
		// location.
		if (!InternetUtilities.hasInternetConnectivity()) {
			Utilities.showInternetConnectionDialog(this);
		} else if (Utilities.checkIfLocationServiceIsOn(this) || CurrentLocation.getInstance().getCurrentLocation() != null) {

			// Same wait as in searchNewDestination: up to ten one-second polls, then one forced
			// retry on the UI thread.
			if (!CurrentLocation.getInstance().isCurrentLocationAccurate() && !forceFindingRoutes) {
				Utilities.showProgressDialog(activity,false,getString(R.string.Searching_for_a_more_accurate_GPS_fix));
				Thread thread = new Thread(new Runnable() {
					boolean continueShowingProgressDialog = true;

					@Override
					public void run() {
						for (int i=0; i<10 && continueShowingProgressDialog; i++) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (CurrentLocation.getInstance().isCurrentLocationAccurate()) {
								continueShowingProgressDialog = false;
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (continueShowingProgressDialog) {
									Toast.makeText(context, getString(R.string.The_GPS_location_is_still_not_accurate), Toast.LENGTH_LONG).show();
									searchDestination(selectedItemIndex, type, true);
								} else {
									searchDestination(selectedItemIndex, type, true);
								}
								Utilities.hideProgressDialog();
							}
						});
					}
				});
				thread.start();

			} else {
				DestinationProfile destinationProfile = new DestinationProfile();

				// For venues, the community favourite at the index is matched by destination id
				// against POIs of type code 10001. The first match opens VenueDetailsActivity and
				// returns. Without POI data or a match, nothing happens. Unlike
				// searchNewDestination, no POI group extra is sent.
				if (type.equalsIgnoreCase(MainActivity.MENU_MAPPING_VENUES)) {
					GetPoisInfoResponse getPoisInfoResponse = Utilities.getPoisInfoResponse();
					if (getPoisInfoResponse != null) {
						for (PoiType poiType : getPoisInfoResponse.getPOITypes()) {
							if (poiType.getCode() == 10001) {
								for (Poi poi : poiType.getPois()) {
									if (String.valueOf(poi.getId()).equalsIgnoreCase(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(selectedItemIndex).getDestination_id())) {
										final Intent intent = new Intent(context, VenueDetailsActivity.class);

										if (poi != null) {

											CurrentFavouriteLists.getInstance().getCommunityFavourites().get(selectedItemIndex).setRecentTime(System.currentTimeMillis());
											ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", destinationProfile.getName(), "Venue", "Venue", "Destination");
											Gson gson = new Gson();
											intent.putExtra("Search",1);
											intent.putExtra("PoiJson",gson.toJson(poi));
											startActivity(intent);
											return;
										}
									}
								}
							}
						}
					}
				} else {
					// Any type other than venues or community favourites reads from favourite
					// destinations. Only name, address and coordinates are copied into a new
					// profile. The recent time is stamped on the cached original so
					// refreshRecentList picks it up.
					if (type.equalsIgnoreCase(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES)) {
						destinationProfile.setName(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(selectedItemIndex).getName());
						destinationProfile.setAddress(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(selectedItemIndex).getAddress());
						destinationProfile.setLat(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(selectedItemIndex).getLat());
						destinationProfile.setLog(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(selectedItemIndex).getLog());
						CurrentFavouriteLists.getInstance().getCommunityFavourites().get(selectedItemIndex).setRecentTime(System.currentTimeMillis());
						ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", destinationProfile.getName(), ClickStreamV2.SECTION_COMMUNITY_FAV, "Destination", "Destination");
					} else {
						destinationProfile.setName(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(selectedItemIndex).getName());
						destinationProfile.setAddress(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(selectedItemIndex).getAddress());
						destinationProfile.setLat(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(selectedItemIndex).getLat());
						destinationProfile.setLog(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(selectedItemIndex).getLog());
						CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(selectedItemIndex).setRecentTime(System.currentTimeMillis());
						ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", destinationProfile.getName(), "Saved Destination", "Destination", "Destination");
					}

					// Route selection starts with the avoid-toll and avoid-highway options from
					// configuration, both false by default. RouteFinderActivity then receives the
					// profile as the "DestinationProfile" extra.
					RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
					Intent intent = new Intent(activity, RouteFinderActivity.class);
					intent.putExtra("DestinationProfile", destinationProfile);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Searches the route for the selected recent search, if it is a route, it
	 * activates the route, and if it is a destination it searches for that
	 * destination.
	 *
	 * @param selectedItemIndex the index of the selected recent search
	 */
	protected void searchRecent(int selectedItemIndex) {
		// The first attempt always allows waiting for a better GPS fix.
		searchRecent(selectedItemIndex, false);
	}

	/**
	 * Searches the route for the selected recent search, if it is a route, it
	 * activates the route, and if it is a destination it searches for that
	 * destination. If forceFindingRoutes is true, searches for routes even if
	 * the locations isn't accurate.
	 *
	 * @param selectedItemIndex the index of the selected recent search
	 * @param forceFindingRoutes whether to force starting finding routes
	 *                             regardless of the accuracy of the location
	 */
	protected void searchRecent(final int selectedItemIndex, boolean forceFindingRoutes) {
		if (!InternetUtilities.hasInternetConnectivity()) {
			Utilities.showInternetConnectionDialog(this);
		} else if (Utilities.checkIfLocationServiceIsOn(this) || CurrentLocation.getInstance().getCurrentLocation() != null) {
			// The index refers to the merged recent list built by refreshRecentList. A route is
			// activated straight away without the GPS wait. Every favourite route equal to it gets
			// its recent time stamped.
			if (CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex) instanceof RouteProfile) {
				try {
					for (int j = 0; j < CurrentFavouriteLists.getInstance().getFavouriteRoutes().size(); j++) {
						if(CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex).equals(CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(j))){
							CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(j).setRecentTime(System.currentTimeMillis());
						}
					}

					ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", ((RouteProfile) CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex)).getName(), "Recent", "Route");
					RouteManager.getInstance().activateRoute((RouteProfile)CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex), false);
					// The route is activated before finish() here, the reverse of activateRoute.
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex) instanceof DestinationProfile) {

				// Destinations use the same wait-then-force retry as the other search methods. An
				// element of any other type does nothing.
				if (!CurrentLocation.getInstance().isCurrentLocationAccurate() && !forceFindingRoutes) {
					Utilities.showProgressDialog(activity,false,getString(R.string.Searching_for_a_more_accurate_GPS_fix));
					Thread thread = new Thread(new Runnable() {
						boolean continueShowingProgressDialog = true;

						@Override
						public void run() {
							for (int i=0; i<10 && continueShowingProgressDialog; i++) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (CurrentLocation.getInstance().isCurrentLocationAccurate()) {
									continueShowingProgressDialog = false;
								}
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (continueShowingProgressDialog) {
										Toast.makeText(context, getString(R.string.The_GPS_location_is_still_not_accurate), Toast.LENGTH_LONG).show();
										searchRecent(selectedItemIndex, true);
									} else {
										searchRecent(selectedItemIndex, true);
									}
									Utilities.hideProgressDialog();
								}
							});
						}
					});
					thread.start();

				} else {
					// A new profile holds only name, address and coordinates, so the profile sent
					// to RouteFinderActivity carries no recent time or id.
					DestinationProfile destinationProfile = new DestinationProfile();
					destinationProfile.setName(((DestinationProfile) CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex)).getName());
					destinationProfile.setAddress(((DestinationProfile) CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex)).getAddress());
					destinationProfile.setLat(((DestinationProfile) CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex)).getLat());
					destinationProfile.setLog(((DestinationProfile) CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex)).getLog());

					// A null name marks an entry that came from the recently searched list, since
					// searchNewDestination never sets a name. Only those matches have their new
					// recent time saved through saveRecentlySearchedDestination.
					if (((DestinationProfile) CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex)).getName() == null) {
						for (int j = 0; j < CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().size(); j++) {
							if(CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex).equals(CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().get(j))){
								CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().get(j).setRecentTime(System.currentTimeMillis());
								CurrentFavouriteLists.getInstance().saveRecentlySearchedDestination(CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().get(j));
							}
						}
					} else {
						// Named entries may come from either saved destinations or community
						// favourites, so both lists are searched. Every element equal to the
						// selection is stamped.
						for (int j = 0; j < CurrentFavouriteLists.getInstance().getFavouriteDestinations().size(); j++) {
							if(CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex).equals(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(j))){
								CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(j).setRecentTime(System.currentTimeMillis());
							}
						}

						for (int j = 0; j < CurrentFavouriteLists.getInstance().getCommunityFavourites().size(); j++) {
							if(CurrentFavouriteLists.getInstance().getRecentSearches().get(selectedItemIndex).equals(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(j))){
								CurrentFavouriteLists.getInstance().getCommunityFavourites().get(j).setRecentTime(System.currentTimeMillis());
							}
						}
					}

					ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", destinationProfile.getName(), "Recent", "Destination", "Destination");

					// Route selection starts before RouteFinderActivity opens, with the same
					// configuration options as the other search paths.
					RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
					Intent intent = new Intent(activity, RouteFinderActivity.class);
					intent.putExtra("DestinationProfile", destinationProfile);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * super runs first and closes the screen. The "Device" event is then logged to tell this path
	 * from the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ClickStreamV2.logEvent("Recent List - [Back]", "Pressed From:", "Device");
	}
}
