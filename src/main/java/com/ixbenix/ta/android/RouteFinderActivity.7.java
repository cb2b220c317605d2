package com.ixbenix.ta.android;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.androidmapsextensions.TileOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.cache.CurrentWayPoints;
import com.ixbenix.ta.android.json.Address;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.Utilities;

public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener {
    /**
     * These panel and toggle views are static, so they are shared by every instance of this
     * activity.
     */
    private static LinearLayout optionsLayoutView;
	private static LinearLayout roadClosureLayoutView;
    private static LinearLayout saveRouteLayoutView;
	private static LinearLayout saveDestinationLayoutView;
    private static LinearLayout transitToggleButton;
    private static LinearLayout driveToggleButton;

    private DestinationProfile startProfile;
    private DestinationProfile destinationProfile;
    private Context context;
    private FragmentActivity activity;

    private TileOverlay routeTileOverlay;
    private boolean isDestinationSaved;
    private RoutePagerAdapter routePagerAdapter;
    private ProgressBar progressBar;
    private LinearLayout routeButtons;
    private boolean zoomPanIntoMap;

    private ImageView avoidHighwayImageView;
    private ImageView avoidTollImageView;
    private AutoCompleteTextView startAddressAutoCompleteTextView;
    private AutoCompleteTextView destinationAddressAutoCompleteTextView;
    private Button optionsButton;
    private Button addWayPointsButton;
    private ImageView slideDownButton;
    private boolean previousAvoidHighway;
    private boolean previousAvoidToll;
    /**
     * Builds the route options panel from saved settings and wires its buttons. optionsButton is
     * not looked up here, so it must already be set before this runs.
     */
    private void setUpOptionsLayout() {
        if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty()) {
            ((TextView)findViewById(R.id.tv_advanced_options)).setTypeface(Utilities.getTypeFace(RouteFinderActivity.this, TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
        }

        optionsLayoutView = (LinearLayout) findViewById(R.id.layout_save_options);
        avoidHighwayImageView = (ImageView) findViewById(R.id.iv_avoid_highway);
        avoidTollImageView = (ImageView) findViewById(R.id.iv_avoid_toll);
        // With the feature off only the toll toggle and its background are hidden. The saved
        // RouteOptionsAvoidToll value is still read below and sent with route requests.
        if (!TAConfigurations.getConfigurations().getBoolean("EnableFeatureAvoidTollRoutes", false)) {
            avoidTollImageView.setVisibility(View.GONE);
            ImageView avoidTollBackgroundImageView = (ImageView) findViewById(R.id.iv_avoid_toll_bg);
            avoidTollBackgroundImageView.setVisibility(View.GONE);
        }
        addWayPointsButton = (Button) findViewById(R.id.btn_add_way_points);
        slideDownButton = (ImageView) findViewById(R.id.btn_slide_down_in_save_options);
        slideDownButton.setColorFilter(getResources().getColor(R.color.popup_font));

        previousAvoidHighway = TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false);
        previousAvoidToll = TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false);
        addWayPointsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ClickStreamV2.logEvent("Route Finder - Route Options - [Add Waypoint]");
                Toast.makeText(context, getString(R.string.Tap_and_hold_on_map_to_add_waypoint), Toast.LENGTH_LONG).show();
                showHideOptionsLayoutView();
            }
        });

        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideOptionsLayoutView();
            }
        });
        slideDownButton.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves the touch unconsumed, so the view's own handling still runs.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showHideOptionsLayoutView();
                return false;
            }
        });

        avoidHighwayImageView.setSelected(TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false));
        avoidTollImageView.setSelected(TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false));

        // A selected toggle means "avoid", shown with the "off" icon. An unselected toggle shows
        // the "on" icon.
        if (avoidHighwayImageView.isSelected()) {
            avoidHighwayImageView.setImageResource(R.drawable.ic_options_toggle_highway_off);
        } else {
            avoidHighwayImageView.setImageResource(R.drawable.ic_options_toggle_highway_on);
        }
        // The tint is reapplied after each image change.
        avoidHighwayImageView.setColorFilter(getResources().getColor(R.color.secondary_bg));

        if (avoidTollImageView.isSelected()) {
            avoidTollImageView.setImageResource(R.drawable.ic_options_toggle_toll_off);
        } else {
            avoidTollImageView.setImageResource(R.drawable.ic_options_toggle_toll_on);
        }
        avoidTollImageView.setColorFilter(getResources().getColor(R.color.secondary_bg));

        avoidHighwayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avoidHighwayImageView.isSelected()) {
                    avoidHighwayImageView.setSelected(false);
                    avoidHighwayImageView.setImageResource(R.drawable.ic_options_toggle_highway_on);
                } else {
                    avoidHighwayImageView.setSelected(true);
                    avoidHighwayImageView.setImageResource(R.drawable.ic_options_toggle_highway_off);
                }
                ClickStreamV2.logEvent("Route Finder - Route Options - [Toggle Avoid Highway...]", "Enabled:", avoidHighwayImageView.isSelected());
                // Saved straight away, so the value holds even if the panel is never closed. The
                // route refresh waits until showHideOptionsLayoutView closes the panel.
                TAConfigurations.setBoolean("RouteOptionsAvoidHighway", avoidHighwayImageView.isSelected());
                avoidHighwayImageView.setColorFilter(getResources().getColor(R.color.secondary_bg));
            }

        });

        avoidTollImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avoidTollImageView.isSelected()) {
                    avoidTollImageView.setSelected(false);
                    avoidTollImageView.setImageResource(R.drawable.ic_options_toggle_toll_on);
                } else {
                    avoidTollImageView.setSelected(true);
                    avoidTollImageView.setImageResource(R.drawable.ic_options_toggle_toll_off);
                }
                ClickStreamV2.logEvent("Route Finder - Route Options - [Toggle Avoid Toll...]", "Enabled:", avoidTollImageView.isSelected());
                TAConfigurations.setBoolean("RouteOptionsAvoidToll", avoidTollImageView.isSelected());
                avoidTollImageView.setColorFilter(getResources().getColor(R.color.secondary_bg));
            }
        });
    }

    protected void showHideOptionsLayoutView() {
        if (optionsLayoutView.getVisibility() == View.VISIBLE) {
            ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]", "Gesture:", "Tap");
            optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.exit_to_bottom));
            optionsLayoutView.setVisibility(View.GONE);
            // Routes are fetched again only when an avoid option differs from its value at the
            // last close. Toggling an option on and back off before closing causes no new request.
            if ((previousAvoidHighway != avoidHighwayImageView.isSelected()) || (previousAvoidToll != avoidTollImageView.isSelected())) {
                // Record the values just applied, so the next close compares against them.
                previousAvoidHighway = avoidHighwayImageView.isSelected();
                previousAvoidToll = avoidTollImageView.isSelected();

                // Clear the old route and saved routes, show the spinner and hide the route
                // buttons before the fetch starts. This keeps stale results off screen while the
                // new request runs.
                routeTileOverlay.setVisible(false);

                isDestinationSaved = false;
                routePagerAdapter.clearSavedRoutes();
                progressBar.setVisibility(View.VISIBLE);
                routeButtons.setVisibility(View.GONE);
                showHideRoadClosureLayoutView(false);
                zoomPanIntoMap = true;
                if (transitToggleButton.isSelected()) {
                    TransitRouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile);
                } else if (!driveToggleButton.isSelected() && !transitToggleButton.isSelected()) {
                    RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile,
                            TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
                            TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false),
                            CurrentWayPoints.getInstance().getWayPoints(), true);
                } else {
                    RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile,
                            TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
                            TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false),
                            CurrentWayPoints.getInstance().getWayPoints());
                }
            }
            hideKeyboard(false);
        } else {
            // Hide other layout
            ClickStreamV2.logEvent("Route Finder - [Route Options]");
            // Opening this panel first closes any other bottom panel, so only one is visible at a
            // time.
            if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
                ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]", "Gesture:", "Tap");
                saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
                saveDestinationLayoutView.setVisibility(View.GONE);
            }
            if (saveRouteLayoutView.getVisibility() == View.VISIBLE) {
                ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]", "Gesture:", "Tap");
                saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
                saveRouteLayoutView.setVisibility(View.GONE);
            }
            if (roadClosureLayoutView.getVisibility() == View.VISIBLE) {
                ClickStreamV2.logEvent("Route Finder - [Hide Road Closure]", "Gesture:", "Tap");
                roadClosureLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
                roadClosureLayoutView.setVisibility(View.GONE);
            }
            // Show current layout
            optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_bottom));
            optionsLayoutView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves the picked suggestion into the start or destination profile on a worker thread,
     * then re-requests routes on the UI thread. Both text fields are read before the thread
     * starts.
     */
    protected void selectItem(final boolean isDestination, final Address address) {
        final String startAddress = startAddressAutoCompleteTextView.getText().toString();
        final String destinationAddress = destinationAddressAutoCompleteTextView.getText().toString();
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                LatLng latLng = null;
                String addressTitle;
                if (isDestination) {
                    // A "VENUE" suggestion (compared ignoring case) takes its routing point from
                    // POI attributes "1000104" and "1000105". The POI's own position becomes the
                    // actual point. Both attributes must hold numeric strings, since
                    // Double.parseDouble throws otherwise.
                    if (address.getPlaceId().equalsIgnoreCase("VENUE")) {
                        destinationAddressAutoCompleteTextView.setText(address.getAddress());
                        destinationProfile = new DestinationProfile();
                        destinationProfile.setAddress(address.getAddress());
                        destinationProfile.setLat(Double.parseDouble((String) address.getPoi().getExtraPOIAttrsHashMap().get("1000104")));
                        destinationProfile.setLog(Double.parseDouble((String) address.getPoi().getExtraPOIAttrsHashMap().get("1000105")));
                        destinationProfile.setActual_lat(address.getPoi().getLat());
                        destinationProfile.setActual_log(address.getPoi().getLng());
                    } else {
                        // addressTitle is the first word of the typed text, e.g. "123 Main St"
                        // gives "123" and "Central Park" gives "Central".
                        if (destinationAddress.contains(" ")) {
                            addressTitle = destinationAddress.substring(0,destinationAddress.indexOf(" "));
                        } else {
                            addressTitle = destinationAddress;
                        }
                        // A custom place match wins. Otherwise a leading number (a street number)
                        // uses geocoding of the address text, and anything else uses the place ID.
                        latLng = Utilities.getCustomPlace(address.getAddress());
                        if (latLng == null) {
                            if (Utilities.isInteger(addressTitle)) {
                                latLng = Utilities.getLatLongFromGeocode(address.getAddress());
                            } else {
                                latLng = Utilities.getLatLongFromPlaceId(address.getPlaceId());
                            }
                            // When every lookup fails, the profile still gets coordinates (0,0)
                            // rather than null, so later reads of latitude and longitude do not
                            // fail.
                            if (latLng == null) {
                                latLng = new LatLng(0,0);
                            }
                        }
                        destinationProfile = new DestinationProfile();
                        destinationProfile.setAddress(destinationAddress);
                        destinationProfile.setLat(latLng.latitude);
                        destinationProfile.setLog(latLng.longitude);
                        // Only the non-venue path stamps a recent time before the profile is added
                        // to the recent list.
                        destinationProfile.setRecentTime(System.currentTimeMillis());
                    }
                    CurrentFavouriteLists.getInstance().addRecentlySearchedDestinations(destinationProfile);
                    ClickStreamV2.logSelectedItemEvent("Route Finder - [Enter your destination...]", destinationAddress, "Autocomplete", "Address", "Destination");
                } else {
                    if (address.getPlaceId().equalsIgnoreCase("VENUE")) {
                        startAddressAutoCompleteTextView.setText(address.getAddress());
                        startProfile = new DestinationProfile();
                        startProfile.setAddress(address.getAddress());
                        startProfile.setLat(Double.parseDouble((String) address.getPoi().getExtraPOIAttrsHashMap().get("1000104")));
                        startProfile.setLog(Double.parseDouble((String) address.getPoi().getExtraPOIAttrsHashMap().get("1000105")));
                        startProfile.setActual_lat(address.getPoi().getLat());
                        startProfile.setActual_log(address.getPoi().getLng());
                    } else {
                        if (startAddress.contains(" ")) {

                            addressTitle = startAddress.substring(0,startAddress.indexOf(" "));

                        } else {
                            addressTitle = startAddress;
                        }
                        latLng = Utilities.getCustomPlace(address.getAddress());
                        if (latLng == null) {
                            if (Utilities.isInteger(addressTitle)) {
                                latLng = Utilities.getLatLongFromGeocode(address.getAddress());
                            } else {
                                latLng = Utilities.getLatLongFromPlaceId(address.getPlaceId());
                            }
                            if (latLng == null) {
                                latLng = new LatLng(0,0);
                            }
                        }
                        startProfile = new DestinationProfile();
                        startProfile.setAddress(startAddress);
                        startProfile.setLat(latLng.latitude);
                        startProfile.setLog(latLng.longitude);
                        startProfile.setRecentTime(System.currentTimeMillis());
                    }
                    CurrentFavouriteLists.getInstance().addRecentlySearchedDestinations(startProfile);
                    ClickStreamV2.logSelectedItemEvent("Route Finder - [Enter your origin...]", destinationAddress, "Autocomplete", "Address", "Destination");
                }

                // Only in the combined mode (neither toggle selected), the destination routing
                // point is moved to the POI of type 10002 nearest the current location. This
                // happens whichever field was picked.
                if (!transitToggleButton.isSelected() && !driveToggleButton.isSelected()) {
                    GetPoisInfoResponse poisInfoResponse = Utilities.getPoisInfoResponse();
                    LatLng closestVenueLatLng = null;
                    double closetVenueDistance = 0.0;
                    if (poisInfoResponse != null) {
                        for (PoiType poiType : poisInfoResponse.getPOITypes()) {
                            if (poiType.getCode() == 10002) {
                                for (Poi poi : poiType.getPois()) {
                                    double distance = Utilities.getDistance(new LatLng(CurrentLocation.getInstance().getCurrentLocation().getLatitude(), CurrentLocation.getInstance().getCurrentLocation().getLongitude()), new LatLng(poi.getLat(), poi.getLng()));
                                    // The null check lets the first POI win, since the distance
                                    // starts at 0.0. After that only a strictly shorter one
                                    // replaces it, so ties keep the earlier POI.
                                    if (closestVenueLatLng == null || distance < closetVenueDistance) {
                                        closetVenueDistance = distance;
                                        closestVenueLatLng = new LatLng(poi.getLat(), poi.getLng());
                                    }
                                }
                            }
                        }
                    }
                    if (closestVenueLatLng != null) {
                        destinationProfile.setLat(closestVenueLatLng.latitude);
                        destinationProfile.setLog(closestVenueLatLng.longitude);
                        // latLng is null after a venue pick, so in that case the actual point set
                        // from the POI is kept.
                        if (latLng != null) {
                            destinationProfile.setActual_lat(latLng.latitude);
                            destinationProfile.setActual_log(latLng.longitude);
                        }
                    }
                }

                // View changes and the route request start must run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshRecentList();
                        // Picking a new address drops waypoint markers, and waypoints are passed
                        // as null below.
                        MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
                        routeTileOverlay.setVisible(false);
                        isDestinationSaved = false;
                        routePagerAdapter.clearSavedRoutes();
                        progressBar.setVisibility(View.VISIBLE);
                        routeButtons.setVisibility(View.GONE);
                        showHideRoadClosureLayoutView(false);
                        zoomPanIntoMap = true;
                        if (transitToggleButton.isSelected()) {
                            Logger.i("test", "transit");
                            TransitRouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile);
                        } else if (transitToggleButton.isSelected() || driveToggleButton.isSelected()) {
                            Logger.i("test", "drive");
                            RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile,
                                    TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
                                    TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false),
                                    null);
                        } else {
                            Logger.i("test", "drive + transit");
                            // Neither toggle is selected here. The trailing true asks for the
                            // combined drive and transit result.
                            RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile,
                                    TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
                                    TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false),
                                    null, true);
                        }
                        hideKeyboard(false);
                    }
                });
            }
        }).start();
    }
}
