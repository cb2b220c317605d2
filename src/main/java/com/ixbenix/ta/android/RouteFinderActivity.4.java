package com.ixbenix.ta.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.androidmapsextensions.TileOverlay;
import com.ixbenix.ta.android.adapters.ExpandableListAdapter;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.Profile;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.Utilities;
import java.util.ArrayList;

/**
 * Screen for choosing a start and destination from recent searches, saved destinations, saved
 * routes or community favourites, then requesting routes in drive or transit mode.
 */
public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener {
	private FragmentActivity activity;
	private Context context;
	private static LinearLayout routeDetailsLayoutView;
	private LinearLayout routeDetailsList;
	private ImageView hideRouteDetailsImageView;
	private ExpandableListAdapter listAdapter;
	private ArrayList<String> headerList;
	private ExpandableListView recentExpandableListView;
	/** The start profile. */
	private DestinationProfile startProfile;
	/** The address auto complete text view. */
	private AutoCompleteTextView startAddressAutoCompleteTextView;
	/** The address auto complete text view. */
	private AutoCompleteTextView destinationAddressAutoCompleteTextView;
	private ProgressBar progressBar;
	private LinearLayout routeButtons;
	/** The destination profile. */
	private DestinationProfile destinationProfile;
	private boolean isDestinationSaved;
	private TileOverlay routeTileOverlay;
	private boolean zoomPanIntoMap;
	private RoutePagerAdapter routePagerAdapter;
	private static LinearLayout driveToggleButton;
	private static LinearLayout transitToggleButton;

	/**
	 * Builds the recent list and its listeners. It reads the address fields, progress bar, route
	 * buttons, overlay, pager adapter and toggle buttons, so those must be set before any touch or
	 * click arrives.
	 */
	private void setUpRecentList() {
		recentExpandableListView = (ExpandableListView) findViewById(R.id.elv_recent);
		recentExpandableListView.startAnimation(AnimationUtils
				.loadAnimation(activity, R.anim.enter_from_bottom));
		recentExpandableListView.setGroupIndicator(null);

		// Starts empty. The child-click handler reads group names from this list, so headers must
		// be added here for clicks to dispatch.
		headerList = new ArrayList<String>();

		listAdapter = new ExpandableListAdapter(this, headerList);
		recentExpandableListView.setAdapter(listAdapter);

		recentExpandableListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						startAddressAutoCompleteTextView.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(destinationAddressAutoCompleteTextView
						.getWindowToken(), 0);
				// Returning false leaves the touch unconsumed, so the list still scrolls and gets
				// child clicks; any touch on it also hides the keyboard for both address fields.
				return false;
			}
		});

		recentExpandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView arg0,
							View arg1, int arg2, long arg3) {
						// Returning true consumes the group click, so tapping a header never
						// expands or collapses that group.
						return true;
					}
				});

		recentExpandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Dispatch goes by the header text, ignoring case. A header matching none
						// of the four names does nothing. childPosition is used as a direct index
						// into the matching CurrentFavouriteLists list, so the list's child order
						// must match that list.
						if (headerList.get(groupPosition).equalsIgnoreCase(
								MainActivity.RECENT)) {
							searchRecent(childPosition);
						} else if (headerList.get(groupPosition)
								.equalsIgnoreCase(
										MainActivity.MENU_MAPPING_SAVED_DESTINATIONS)) {
							searchDestination(childPosition,false);
						} else if (headerList.get(groupPosition)
								.equalsIgnoreCase(
										MainActivity.MENU_MAPPING_SAVED_ROUTES)) {
							activateRoute(childPosition);
						} else if(headerList.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES)) {
							searchDestination(childPosition,true);
						}
						return false;
					}

					private void searchRecent(int childPosition) {
						// childPosition indexes the recent searches directly. A RouteProfile
						// activates a route; a DestinationProfile fills an address field.
						Profile profile = CurrentFavouriteLists.getInstance()
								.getRecentSearches().get(childPosition);
						if (profile instanceof RouteProfile) {
							try {
								// Every favourite route equal to the chosen recent one gets the
								// new recent time, not only the first match.
								for (int i = 0; i < CurrentFavouriteLists
										.getInstance().getFavouriteRoutes()
										.size(); i++) {
									if (CurrentFavouriteLists.getInstance()
											.getFavouriteRoutes().get(i).equals(
													(RouteProfile) profile)) {
										CurrentFavouriteLists.getInstance()
												.getFavouriteRoutes().get(i)
												.setRecentTime(
														System.currentTimeMillis());
									}
								}

								ClickStreamV2.logSelectedItemEvent(
									"Recent List - [Selected item...]", ((RouteProfile) profile).getName(), "Recent", "Route");

								RouteManager.getInstance().activateRoute(
										(RouteProfile) CurrentFavouriteLists.getInstance()
												.getRecentSearches().get(
														childPosition), false);

								Intent intent = new Intent(context,
										MainActivity.class);
								intent
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (profile instanceof DestinationProfile) {
							// The recent destination fills whichever address field has focus. If
							// neither has focus, neither profile changes, but the old route is
							// still cleared and a request still starts with the current start and
							// destination.
							if (destinationAddressAutoCompleteTextView.isFocused()) {
								destinationProfile = (DestinationProfile) profile;
								destinationAddressAutoCompleteTextView
										.setText(destinationProfile.toString());

								ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", 
									destinationProfile.getName(), "Recent", "Destination", "Destination");
							} else if (startAddressAutoCompleteTextView.isFocused()) {
								startProfile = (DestinationProfile) profile;
								startAddressAutoCompleteTextView
										.setText(startProfile.toString());

								ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", 
									startProfile.getName(), "Recent", "Destination", "Origin");
							}

							// The previous route is torn down before a new request: waypoint
							// markers, the tile overlay, the saved flag and the pager's saved
							// routes. The progress bar stays shown and the route buttons hidden
							// until results come back.
							MapUtilities.clearMarkers(activity,
									CurrentMapObjects.getInstance()
											.getWayPointMarkers());
							routeTileOverlay.setVisible(false);
							isDestinationSaved = false;
							routePagerAdapter.clearSavedRoutes();
							progressBar.setVisibility(View.VISIBLE);
							routeButtons.setVisibility(View.GONE);
							showHideRoadClosureLayoutView(false);

							zoomPanIntoMap = true;
							
							// Transit selected uses TransitRouteManager, which reads both fields.
							// Drive selected uses the call without the trailing flag. Neither
							// selected passes an extra true.
							if(transitToggleButton.isSelected()){
								TransitRouteManager.getInstance()
										.startGettingRouteSelectionsThread(activity,
										 		startProfile,
										 		destinationProfile);
							} else if(driveToggleButton.isSelected() || transitToggleButton.isSelected()){
								RouteManager
								.getInstance()
								.startGettingRouteSelectionsThread(
										activity,
										startProfile,
										destinationProfile,
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidToll",
														false),
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidHighway",
														false), null);
							} else {
								RouteManager
								.getInstance()
								.startGettingRouteSelectionsThread(
										activity,
										startProfile,
										destinationProfile,
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidToll",
														false),
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidHighway",
														false), null, true);
							}

							hideKeyboard(false);
						}
					}

					private void activateRoute(int childPosition) {
						try {
							// The selected favourite is compared with every entry, including
							// itself, so it and all equal duplicates get the new recent time.
							for (int i = 0; i < CurrentFavouriteLists
									.getInstance().getFavouriteRoutes().size(); i++) {
								if (CurrentFavouriteLists.getInstance()
										.getFavouriteRoutes().get(childPosition)
										.equals(
												CurrentFavouriteLists
														.getInstance()
														.getFavouriteRoutes().get(
																i))) {
									CurrentFavouriteLists
											.getInstance()
											.getFavouriteRoutes()
											.get(i)
											.setRecentTime(
													System.currentTimeMillis());
								}
							}

						ClickStreamV2.logSelectedItemEvent(
							"Recent List - [Selected item...]", CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(childPosition).getName(), "Saved Route", "Route");
							RouteManager.getInstance().activateRoute(
									CurrentFavouriteLists.getInstance()
											.getFavouriteRoutes().get(
													childPosition), false);

							Intent intent = new Intent(context,
									MainActivity.class);
							// SINGLE_TOP alone reuses MainActivity only if it is already on top;
							// activities above it are not cleared here, unlike in searchRecent.
							intent
									.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Copies name, address, lat and log into a new DestinationProfile, so the
					// route request never holds the stored favourite itself. Only the stored
					// entry's recent time is updated.
					private void searchDestination(int position,boolean isCommunityFav) {
						DestinationProfile profile = new DestinationProfile();
						
						
						if(isCommunityFav){
							profile.setName(CurrentFavouriteLists.getInstance().getCommunityFavourites()
								.get(position).getName());

							profile.setAddress(CurrentFavouriteLists.getInstance().getCommunityFavourites()
								.get(position).getAddress());
							profile.setLat(CurrentFavouriteLists.getInstance().getCommunityFavourites()
								.get(position).getLat());
							profile.setLog(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(
								position).getLog());
							
							CurrentFavouriteLists.getInstance().getCommunityFavourites().get(position).setRecentTime(
									System.currentTimeMillis());
						} else {
							profile.setName(CurrentFavouriteLists.getInstance().getFavouriteDestinations()
								.get(position).getName());

							profile.setAddress(CurrentFavouriteLists.getInstance().getFavouriteDestinations()
								.get(position).getAddress());
							profile.setLat(CurrentFavouriteLists.getInstance().getFavouriteDestinations()
								.get(position).getLat());
							profile.setLog(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(
								position).getLog());
							
							CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(position).setRecentTime(
									System.currentTimeMillis());
						}

						MapUtilities.clearMarkers(activity,
								CurrentMapObjects.getInstance()
										.getWayPointMarkers());

						// Unlike searchRecent, a route request starts only when one of the two
						// fields has focus. Otherwise only the markers are cleared and the
						// keyboard hidden.
						if (destinationAddressAutoCompleteTextView.isFocused()) {
							destinationAddressAutoCompleteTextView
									.setText(profile.toString());

						if(isCommunityFav){							
							ClickStreamV2.logSelectedItemEvent(
								"Recent List - [Selected item...]",	profile.getName(), 
								ClickStreamV2.SECTION_COMMUNITY_FAV, "Destination", "Destination");
						} else {
							ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", 
							profile.getName(), "Saved Destination", "Destination", "Destination"
							);
						}

							routeTileOverlay.setVisible(false);
							isDestinationSaved = false;
							routePagerAdapter.clearSavedRoutes();
							// Assigned before the request because the transit branch reads
							// destinationProfile, while the drive branches pass profile directly;
							// both then refer to the same object.
							destinationProfile = profile;
							progressBar.setVisibility(View.VISIBLE);
							routeButtons.setVisibility(View.GONE);
							showHideRoadClosureLayoutView(false);

							zoomPanIntoMap = true;

							if(transitToggleButton.isSelected()){
								TransitRouteManager.getInstance()
										.startGettingRouteSelectionsThread(activity,
										 		startProfile,
										 		destinationProfile);
							} else if(driveToggleButton.isSelected() || transitToggleButton.isSelected()){
								RouteManager
								.getInstance()
								.startGettingRouteSelectionsThread(
										activity,
										startProfile,
										profile,
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidToll",
														false),
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidHighway",
														false), null);
							} else {
								RouteManager
								.getInstance()
								.startGettingRouteSelectionsThread(
										activity,
										startProfile,
										profile,
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidToll",
														false),
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidHighway",
														false), null, true);
							}						

						} else if (startAddressAutoCompleteTextView.isFocused()) {
							startAddressAutoCompleteTextView.setText(profile
									.toString());
																					
						if(isCommunityFav){							
							ClickStreamV2.logSelectedItemEvent(
								"Recent List - [Selected item...]",	profile.getName(), 
								ClickStreamV2.SECTION_COMMUNITY_FAV, "Destination", "Origin");
						} else {
							ClickStreamV2.logSelectedItemEvent("Recent List - [Selected item...]", 
							profile.getName(), "Saved Destination", "Destination", "Origin"
							);
						}

							routeTileOverlay.setVisible(false);
							isDestinationSaved = false;
							routePagerAdapter.clearSavedRoutes();
							// Assigned before the request for the same reason: the transit branch
							// reads startProfile.
							startProfile = profile;
							progressBar.setVisibility(View.VISIBLE);
							routeButtons.setVisibility(View.GONE);
							showHideRoadClosureLayoutView(false);

							zoomPanIntoMap = true;
							
							if(transitToggleButton.isSelected()){
								TransitRouteManager.getInstance()
										.startGettingRouteSelectionsThread(activity,
										 		startProfile,
										 		destinationProfile);
							} else if(driveToggleButton.isSelected() || transitToggleButton.isSelected()){
								RouteManager
								.getInstance()
								.startGettingRouteSelectionsThread(
										activity,
										profile,
										destinationProfile,
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidToll",
														false),
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidHighway",
														false), null);
							} else {
								RouteManager
								.getInstance()
								.startGettingRouteSelectionsThread(
										activity,
										profile,
										destinationProfile,
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidToll",
														false),
										TAConfigurations.getConfigurations()
												.getBoolean("RouteOptionsAvoidHighway",
														false), null, true);
							}
						}

						hideKeyboard(false);
					}
				});

	}

	/**
	 * Wires the route details panel. The hide button animates the panel out and sets it GONE.
	 */
	private void setUpRouteDetailsLayout() {
		// An empty or absent CustomHeaderFont setting leaves the layout's own typeface on the trip
		// header.
		if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont",
				"").isEmpty()) {
			TextView detailsOfTripTextView = (TextView) findViewById(R.id.tv_details_of_trip);
			detailsOfTripTextView.setTypeface(Utilities.getTypeFace(this,
					TAConfigurations.getConfigurations().getString(
							"CustomHeaderFont", "")));
		}

		routeDetailsLayoutView = (LinearLayout) findViewById(R.id.layout_route_details);
		routeDetailsList = (LinearLayout) findViewById(R.id.route_details_list);
		hideRouteDetailsImageView = (ImageView) findViewById(R.id.iv_hide_route_details);
		hideRouteDetailsImageView.setColorFilter(getResources().getColor(R.color.white));

		hideRouteDetailsImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ClickStreamV2.logEvent("Route Finder - [Hide Route Details]");
				routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(
						TAContext.getAppContext(),
						R.anim.exit_to_bottom));
				routeDetailsLayoutView.setVisibility(View.GONE);
			}
		});
	}

}
