package com.ixbenix.ta.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.androidmapsextensions.TileOverlay;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.cache.CurrentWayPoints;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.WayPoints;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.utilities.MapUtilities;
import java.util.ArrayList;
import java.util.List;

/**
 * Route finder screen; it also handles gestures through GestureDetector.OnGestureListener.
 */
public class RouteFinderActivity extends FragmentActivity implements
		GestureDetector.OnGestureListener {

	private FragmentActivity activity;

	private RoutePagerAdapter routePagerAdapter;
	private ProgressBar progressBar;

	private DestinationProfile startProfile;
	private DestinationProfile destinationProfile;

	private GoogleMap mapView;
	private GoogleMap mapViewMagnified;
	private Fragment mapViewMagnifiedFragment;
	
	/**
	 * Static, so these toggle buttons are shared by every instance of this activity.
	 */
	static private LinearLayout transitToggleButton;
	static private LinearLayout driveToggleButton;
	private LinearLayout routeButtons;
	
    private LinearLayout mapMagnifiedLayout;

	
    private AutoCompleteTextView destinationAddressAutoCompleteTextView;
    private AutoCompleteTextView startAddressAutoCompleteTextView; 
            
    private TileOverlay routeTileOverlay;

	private boolean isDestinationSaved;
	private boolean zoomPanIntoMap;
    
    
	/**
	 * Restores the ad space, hides the soft keyboard for both address fields and takes focus off
	 * them. When hideRecentListView is false and the recent list is visible, the list is hidden
	 * and routeButtons plays the exit animation.
	 */
	private void hideKeyboard(boolean hideRecentListView) {
		findViewById(R.id.ad_space).setVisibility(View.VISIBLE);
		if (!hideRecentListView
				&& findViewById(R.id.recent_list).getVisibility() == View.VISIBLE) {
			routeButtons.startAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.exit_to_bottom));
			findViewById(R.id.recent_list).setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(startAddressAutoCompleteTextView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(destinationAddressAutoCompleteTextView.getWindowToken(), 0);
		// Focus moves to the hidden layout first, so clearing focus on the two address fields does
		// not leave either of them focused.
		findViewById(R.id.hidden_layout).requestFocus();
        startAddressAutoCompleteTextView.clearFocus();
        destinationAddressAutoCompleteTextView.clearFocus();
	}
	
	/**
	 * Shows the magnified map centred on latLng with a spinner of location actions. The address
	 * becomes the start or destination text. A non-null waypointMarker means an existing waypoint
	 * was picked, which shows the delete button.
	 */
	private void setUpMapMagnifiedIfNeeded(final LatLng latLng,final String address , final Marker waypointMarker) {
	        // Do a null check to confirm that we have not already instantiated the map.
	        if (mapViewMagnifiedFragment == null) {

	        	// The layout, fragment and extended map are looked up together on the first call
	        	// and reused later. The fragment field is the only guard, so these three must stay
	        	// in step.
	        	mapMagnifiedLayout = (LinearLayout) findViewById(R.id.mapMagnifiedLayout);
	        	mapViewMagnifiedFragment =  getSupportFragmentManager().findFragmentById(R.id.mapViewMagnified); 
	            mapViewMagnified = ((SupportMapFragment) mapViewMagnifiedFragment).getExtendedMap();
	        }
	        mapMagnifiedLayout.setVisibility(View.VISIBLE);
        	mapViewMagnifiedFragment.getView().setVisibility(View.VISIBLE);        	
        	ImageView crosshairImage = (ImageView)findViewById(R.id.iv_cross_hair);
        	crosshairImage.setPadding(0, 0, 0, 0);
        	crosshairImage.setImageResource(R.drawable.ic_waypoint_cross_hair);
        	final Spinner setLocationOptionsSpinner = (Spinner)findViewById(R.id.spin_set_location_options);
        	 
        	List<String> list = new ArrayList<String> ();
        	// Adding a waypoint is offered only while the count is below "WaypointMaxLimit"
        	// (default 5). With 5 waypoints and the default, only the start and destination
        	// options appear.
        	if(CurrentWayPoints.getInstance().getWayPoints().size() < TAConfigurations.getConfigurations().getInt("WaypointMaxLimit", 5)){
        		list.add("Add as Way Point");
        	}     		
        	list.add("Set as Start Point");
    		list.add("Set as Destination Point");    	
        	
        	// The adapter is rebuilt on every call, so the options follow the current waypoint
        	// count.
        	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String> (this,
        	        android.R.layout.simple_spinner_item, list);
        	
        	// attaching data adapter to spinner
        	setLocationOptionsSpinner.setAdapter(dataAdapter);
        	
        	 mapViewMagnified.getUiSettings().setZoomControlsEnabled(false);
        	 mapViewMagnified.getUiSettings().setCompassEnabled(false);
        	 // Opens 5 levels below the map's maximum zoom; a maximum of 21 gives zoom 16.
        	 mapViewMagnified.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapViewMagnified.getMaxZoomLevel() - 5));

        	ImageView acceptButton = (ImageView) findViewById(R.id.btn_accept);
        	ImageView dismissButton = (ImageView) findViewById(R.id.btn_dismiss);
        	ImageView deleteButton = (ImageView) findViewById(R.id.btn_delete);
        	acceptButton.setColorFilter(getResources().getColor(R.color.primary_bg));
        	dismissButton.setColorFilter(getResources().getColor(R.color.primary_bg));
        	deleteButton.setColorFilter(getResources().getColor(R.color.primary_bg));
        	
        	// Delete applies only to an existing waypoint marker.
        	if(waypointMarker != null){
        		deleteButton.setVisibility(View.VISIBLE);	
        	}else{
        		deleteButton.setVisibility(View.GONE);
        	}
        	
        	acceptButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// The branch is picked by matching the selected label, ignoring case, against
					// the same literals added to the list above. A renamed label must be changed
					// in both places.
					if (setLocationOptionsSpinner.getSelectedItem().toString()
							.equalsIgnoreCase("Set as Start Point")) {
						ClickStreamV2.logEvent("Route Finder - [Add Start Point]");
						MapUtilities.clearMarkers(
								activity,
								CurrentMapObjects.getInstance()
										.getWayPointMarkers());
						startAddressAutoCompleteTextView.setText(address);
						
						// The start profile carries only the address text.
						startProfile = new DestinationProfile();
						startProfile.setAddress(startAddressAutoCompleteTextView.getText().toString());
						
						// Each action hides the current route overlay, marks the destination
						// unsaved, drops saved routes and shows progress before a new route
						// request starts.
						routeTileOverlay.setVisible(false);
						isDestinationSaved = false;
						routePagerAdapter.clearSavedRoutes();

						progressBar.setVisibility(View.VISIBLE);
						routeButtons.setVisibility(View.GONE);

						zoomPanIntoMap = true;

						// Transit is used when its toggle is selected. When neither toggle is
						// selected, RouteManager gets an extra trailing true; otherwise the drive
						// request is sent without it. Avoid-toll and avoid-highway come from
						// configuration and default to false.
						if (transitToggleButton.isSelected()) {
							
							TransitRouteManager
							.getInstance()
							.startGettingRouteSelectionsThread(
									activity,
									startProfile,
									destinationProfile);
							
						} else if (!driveToggleButton.isSelected() && !transitToggleButton.isSelected()) {
							
							RouteManager
									.getInstance()
									.startGettingRouteSelectionsThread(
											activity,
											startProfile,
											destinationProfile,
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidToll",
															false),
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidHighway",
															false), null, true);
							
						} else {
							
							RouteManager
									.getInstance()
									.startGettingRouteSelectionsThread(
											activity,
											startProfile,
											destinationProfile,
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidToll",
															false),
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidHighway",
															false), null);
							
						}
						
						
					} else if (setLocationOptionsSpinner
							.getSelectedItem()
							.toString()
							.equalsIgnoreCase(
									"Set as Destination Point")) {
						ClickStreamV2.logEvent("Route Finder - [Add Destination Point]");
						MapUtilities.clearMarkers(
								activity,
								CurrentMapObjects.getInstance()
										.getWayPointMarkers());
						destinationAddressAutoCompleteTextView.setText(address);
						
						
						// The destination takes its coordinates from the magnified map's camera
						// centre at the moment of accept, not from latLng.
						destinationProfile = new DestinationProfile();
						destinationProfile.setAddress(destinationAddressAutoCompleteTextView.getText().toString());
						destinationProfile.setLat(mapViewMagnified.getCameraPosition().target.latitude);
						destinationProfile.setLog(mapViewMagnified.getCameraPosition().target.longitude);
						
						
						routeTileOverlay.setVisible(false);
						isDestinationSaved = false;
						routePagerAdapter.clearSavedRoutes();

						progressBar.setVisibility(View.VISIBLE);
						routeButtons.setVisibility(View.GONE);
						showHideRoadClosureLayoutView(false);

						zoomPanIntoMap = true;

						if (transitToggleButton.isSelected()) {
							
							TransitRouteManager
							.getInstance()
							.startGettingRouteSelectionsThread(
									activity,
									startProfile,
									destinationProfile);
							
						} else if (!driveToggleButton.isSelected() && !transitToggleButton.isSelected()) {
							
							RouteManager
									.getInstance()
									.startGettingRouteSelectionsThread(
											activity,
											startProfile,
											destinationProfile,
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidToll",
															false),
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidHighway",
															false), null, true);
							
						} else {		
										
							RouteManager
									.getInstance()
									.startGettingRouteSelectionsThread(
											activity,
											startProfile,
											destinationProfile,
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidToll",
															false),
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidHighway",
															false), null);
							
						}
						
						
						
					} else if (setLocationOptionsSpinner
							.getSelectedItem()
							.toString()
							.equalsIgnoreCase("Add as Way Point")) {
						ClickStreamV2.logEvent("Route Finder - Waypoint - [Add]");
						MapUtilities.clearMarkers(
								activity,
								CurrentMapObjects.getInstance()
										.getWayPointMarkers());
						
						// The new waypoint is the magnified map's camera centre, appended to the
						// shared waypoint list. The markers were cleared just above and are now
						// redrawn on the main map from the full list.
						CurrentWayPoints.getInstance().getWayPoints()
								.add(new WayPoints(mapViewMagnified.getCameraPosition().target));

						
						MapUtilities.drawWayPointMarkers(activity, mapView, CurrentWayPoints.getInstance().getWayPoints());
						
						routeTileOverlay.setVisible(false);
						isDestinationSaved = false;
						routePagerAdapter.clearSavedRoutes();

						progressBar.setVisibility(View.VISIBLE);
						routeButtons.setVisibility(View.GONE);
						
						zoomPanIntoMap = true;

						if (transitToggleButton.isSelected()) {
							
							TransitRouteManager
							.getInstance()
							.startGettingRouteSelectionsThread(
									activity,
									startProfile,
									destinationProfile);
							
						} else if (!driveToggleButton.isSelected() && !transitToggleButton.isSelected()) {
							
							// Only the waypoint action passes the waypoint list; the other actions
							// pass null.
							RouteManager
									.getInstance()
									.startGettingRouteSelectionsThread(
											activity,
											startProfile,
											destinationProfile,
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidToll",
															false),
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidHighway",
															false),
											CurrentWayPoints.getInstance()
													.getWayPoints(), true);
							
						} else {
							
							RouteManager
									.getInstance()
									.startGettingRouteSelectionsThread(
											activity,
											startProfile,
											destinationProfile,
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidToll",
															false),
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidHighway",
															false),
											CurrentWayPoints.getInstance()
													.getWayPoints());
							
						}
						
					} else if (setLocationOptionsSpinner
							.getSelectedItem()
							.toString()
							.equalsIgnoreCase("Clear all Way Points")) {
						ClickStreamV2.logEvent("Route Finder - Waypoint - [Clear All]");
						
						MapUtilities.clearMarkers(
								activity,
								CurrentMapObjects.getInstance()
										.getWayPointMarkers());
						
						routeTileOverlay.setVisible(false);
						isDestinationSaved = false;
						routePagerAdapter.clearSavedRoutes();

						progressBar.setVisibility(View.VISIBLE);
						routeButtons.setVisibility(View.GONE);
						showHideRoadClosureLayoutView(false);
						
						zoomPanIntoMap = true;
						
						if (transitToggleButton.isSelected()) {
							
							TransitRouteManager
							.getInstance()
							.startGettingRouteSelectionsThread(
									activity,
									startProfile,
									destinationProfile);
							
						} else if (!driveToggleButton.isSelected() && !transitToggleButton.isSelected()) {
							
							RouteManager
									.getInstance()
									.startGettingRouteSelectionsThread(
											activity,
											startProfile,
											destinationProfile,
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidToll",
															false),
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidHighway",
															false), null, true);
							
						} else {
							
							RouteManager
									.getInstance()
									.startGettingRouteSelectionsThread(
											activity,
											startProfile,
											destinationProfile,
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidToll",
															false),
											TAConfigurations
													.getConfigurations()
													.getBoolean("RouteOptionsAvoidHighway",
															false), null);
							
						}
						
						
					}
					// The magnified view closes after accept whatever action was chosen, including
					// when no label matched.
					mapMagnifiedLayout.setVisibility(View.GONE);
		            mapViewMagnifiedFragment.getView().setVisibility(View.GONE); 

					
				}
			});
        	
        	dismissButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dismiss only closes the magnified view and leaves routes, markers and
					// waypoints unchanged.
					ClickStreamV2.logEvent("Route Finder - Waypoint - [Dismiss]");
					mapMagnifiedLayout.setVisibility(View.GONE);
		            mapViewMagnifiedFragment.getView().setVisibility(View.GONE);
								
				}
			});

	}

}
