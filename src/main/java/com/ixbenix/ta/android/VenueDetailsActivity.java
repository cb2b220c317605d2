/*
 * Shows the details of one venue that the launching intent passes as JSON, and offers web pages
 * and three ways to route to it. onCreate decodes the "Search", "PoiJson" and "ProfileJson" extras
 * into fields, fills the labels from the venue's extra-attribute map and wires the buttons. Each
 * route button checks connectivity and the current location first, then calls a select method.
 * That method builds a DestinationProfile and either returns a result intent to the caller or
 * opens RouteFinderActivity and starts computing routes. onResume refreshes the ad and registers
 * this activity as the current one.
 */
package com.ixbenix.ta.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.managers.AdManager;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.InternetUtilities;
import com.ixbenix.ta.android.utilities.Utilities;

public class VenueDetailsActivity extends FragmentActivity {
    /**
     * Both activity and context hold this instance; the anonymous listeners use them because
     * `this` inside a listener is the listener.
     */
    private FragmentActivity activity;
    private Context context;
    private Poi poi;
    /**
     * Taken from the "Search" extra, or -1 when it is absent; only 0 and 1 lead anywhere in the
     * select methods, so with -1 a route click builds a profile and then does nothing.
     */
    private int search;
    private ImageView backButton;
    private LinearLayout driveButton;
    private LinearLayout driveTransitButton;
    private LinearLayout transitButton;
    /**
     * Only ever tested for null: when the caller sent "ProfileJson", a search of 1 returns a
     * result instead of opening a new route finder.
     */
    private DestinationProfile existingDestinationProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.keepScreenOn(this);

        setContentView(R.layout.activity_venue_details);
        // Makes the hardware volume keys adjust the media stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        context = this;
        activity = this;

        backButton = (ImageView) findViewById(R.id.btn_back);

        // SRC_ATOP paints white only where the icon has pixels, so the arrow keeps its shape and
        // its transparent background.
        backButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClickStreamV2.logEvent("Venue Details - [Back]", "Pressed From:", "App");

                finish();
            }
        });

        Gson gson = new Gson();
        search = getIntent().getIntExtra("Search", -1);
        // Every later use of poi dereferences it without a check, so callers must always supply
        // "PoiJson".
        poi = gson.fromJson(getIntent().getStringExtra("PoiJson"), Poi.class);

        if (getIntent().hasExtra("ProfileJson")) {
            existingDestinationProfile = gson.fromJson(getIntent().getStringExtra("ProfileJson"), DestinationProfile.class);
        } else {
            existingDestinationProfile = null;
        }

        TextView venueTitleTextView = (TextView) findViewById(R.id.tv_title);
        TextView venueCodeTextView = (TextView) findViewById(R.id.tv_venue_code);

        // The header font is applied only when the configured name is non-empty; the same setting
        // is read three times.
        if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty()) {
            venueTitleTextView.setTypeface(Utilities.getTypeFace(this, TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
            venueCodeTextView.setTypeface(Utilities.getTypeFace(this, TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
        }

        TextView accessToVenueTextView = (TextView) findViewById(R.id.tv_access_to_venue);
        TextView accessToVenueDescriptionTextView = (TextView) findViewById(R.id.tv_access_to_venue_description);

        Button venueMapButton = (Button) findViewById(R.id.btn_venue_map);

        // The map button is hidden when attribute 1000110 is absent or empty; unlike the checks
        // below, the literal text "null" does not count as missing here.
        if (poi.getExtraPOIAttrsHashMap().get("1000110") == null ||
                poi.getExtraPOIAttrsHashMap().get("1000110").isEmpty()) {
            venueMapButton.setVisibility(View.GONE);
        }

        Button venueDetailsButton = (Button) findViewById(R.id.btn_venue_details);
        Button reserveButton = (Button) findViewById(R.id.btn_reserve);

        // The reserve button is shown only for a real value of 1000109; the listener is attached
        // only in the else branch, so a hidden button never gets one.
        if (poi.getExtraPOIAttrsHashMap().get("1000109") == null
                || poi.getExtraPOIAttrsHashMap().get("1000109").equalsIgnoreCase("null")
                || poi.getExtraPOIAttrsHashMap().get("1000109").equalsIgnoreCase("")) {

            reserveButton.setVisibility(View.GONE);
        } else {
            reserveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("title", poi.getName() != null ? poi.getName() : "");
                    // The URL is read from the map at click time, not captured when the listener
                    // is created.
                    intent.putExtra("url", poi.getExtraPOIAttrsHashMap().get("1000109"));
                    startActivity(intent);
                }
            });
        }

        venueMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("title", poi.getName() != null ? poi.getName() : "");
                // The URL is built as a relative image path, for example a value of A12 gives
                // "images/A12.jpg".
                intent.putExtra("url", "images/" + poi.getExtraPOIAttrsHashMap().get("1000110") + ".jpg");
                startActivity(intent);
            }
        });

        venueDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("title", poi.getName() != null ? poi.getName() : "");
                // This button is never hidden, and poi.getUrl() is passed on as is, even when
                // empty.
                intent.putExtra("url", poi.getUrl());
                startActivity(intent);
            }
        });

        driveButton = (LinearLayout) findViewById(R.id.btn_drive);
        driveTransitButton = (LinearLayout) findViewById(R.id.btn_drive_transit);
        transitButton = (LinearLayout) findViewById(R.id.btn_transit);

        String accessToVenueString = "";

        // Builds an HTML bullet list: the first item has no break and each later one is prefixed
        // with <br/>. If 1000111 is missing but 1000107 is "Gate B", the text starts "<br/>• Gate
        // B", which renders as a leading blank line.
        if (poi.getExtraPOIAttrsHashMap().get("1000111") != null && !poi.getExtraPOIAttrsHashMap().get("1000111").equalsIgnoreCase("null") &&
                !poi.getExtraPOIAttrsHashMap().get("1000111").equalsIgnoreCase("")) {
            accessToVenueString += ("\u2022 " + poi.getExtraPOIAttrsHashMap().get("1000111"));
        }

        if (poi.getExtraPOIAttrsHashMap().get("1000107") != null && !poi.getExtraPOIAttrsHashMap().get("1000107").equalsIgnoreCase("null") &&
                !poi.getExtraPOIAttrsHashMap().get("1000107").equalsIgnoreCase("")) {
            accessToVenueString += ("<br/>\u2022 " + poi.getExtraPOIAttrsHashMap().get("1000107"));
        }

        if (poi.getExtraPOIAttrsHashMap().get("1000113") != null && !poi.getExtraPOIAttrsHashMap().get("1000113").equalsIgnoreCase("null") &&
                !poi.getExtraPOIAttrsHashMap().get("1000113").equalsIgnoreCase("")) {
            accessToVenueString += ("<br/>\u2022 " + poi.getExtraPOIAttrsHashMap().get("1000113"));
        }

        if (poi.getExtraPOIAttrsHashMap().get("1000106") != null && !poi.getExtraPOIAttrsHashMap().get("1000106").equalsIgnoreCase("null") &&
                !poi.getExtraPOIAttrsHashMap().get("1000106").equalsIgnoreCase("")) {
            accessToVenueString += ("<br/>\u2022 " + poi.getExtraPOIAttrsHashMap().get("1000106"));
        }

        // Html.fromHtml turns the <br/> tags, and any markup inside the attribute values, into
        // styled text; an empty string leaves the label blank.
        accessToVenueTextView.setText(Html.fromHtml(accessToVenueString));

        String accessToVenueDescriptionString = "";

        // The two description values are joined with no separator, so "Parking on site." and
        // "Shuttle available." show as "Parking on site.Shuttle available.".
        if (poi.getExtraPOIAttrsHashMap().get("1000103") != null && !poi.getExtraPOIAttrsHashMap().get("1000103").equalsIgnoreCase("null") &&
                !poi.getExtraPOIAttrsHashMap().get("1000103").equalsIgnoreCase("")) {
            accessToVenueDescriptionString += (poi.getExtraPOIAttrsHashMap().get("1000103"));
        }

        if (poi.getExtraPOIAttrsHashMap().get("1000112") != null && !poi.getExtraPOIAttrsHashMap().get("1000112").equalsIgnoreCase("null") &&
                !poi.getExtraPOIAttrsHashMap().get("1000112").equalsIgnoreCase("")) {
            accessToVenueDescriptionString += (poi.getExtraPOIAttrsHashMap().get("1000112"));
        }


        accessToVenueDescriptionTextView.setText(Html.fromHtml(accessToVenueDescriptionString));

        // All three route buttons use the same guard order: a missing connection shows a dialog,
        // and a missing location fix shows a toast. The select methods therefore run only with a
        // location present, which selectDriveTransitButton relies on.
        driveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!InternetUtilities.hasInternetConnectivity()) {
                    Utilities.showInternetConnectionDialog(activity);
                } else {
                    if (CurrentLocation.getInstance().getCurrentLocation() == null) {
                        // The toast uses the application context, so it is not tied to this
                        // activity's window.
                        Toast.makeText(TAContext.getAppContext(), getString(R.string.Current_location_cannot_be_found__Turn_On_your_GPS_Location_Services), Toast.LENGTH_SHORT).show();
                    } else {
                        selectDriveButton();
                    }
                }
            }
        });

        driveTransitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!InternetUtilities.hasInternetConnectivity()) {
                    Utilities.showInternetConnectionDialog(activity);
                } else {
                    if (CurrentLocation.getInstance().getCurrentLocation() == null) {
                        Toast.makeText(TAContext.getAppContext(), getString(R.string.Current_location_cannot_be_found__Turn_On_your_GPS_Location_Services), Toast.LENGTH_SHORT).show();
                    } else {
                        selectDriveTransitButton();
                    }
                }

            }
        });

        transitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!InternetUtilities.hasInternetConnectivity()) {
                    Utilities.showInternetConnectionDialog(activity);
                } else {
                    if (CurrentLocation.getInstance().getCurrentLocation() == null) {
                        Toast.makeText(TAContext.getAppContext(), getString(R.string.Current_location_cannot_be_found__Turn_On_your_GPS_Location_Services), Toast.LENGTH_SHORT).show();
                    } else {
                        selectTransitButton();
                    }
                }
            }
        });

        venueTitleTextView.setText(poi.getName() != null ? poi.getName() : "");
        // The venue code comes straight from attribute 1000101 with no check for a missing value.
        venueCodeTextView.setText(poi.getExtraPOIAttrsHashMap().get("1000101"));

    }

    /**
     * The routing target is the point from attributes 1000104 and 1000105, parsed as doubles,
     * while actual_lat and actual_log keep the venue's own coordinates. Both attributes must hold
     * numbers, or parseDouble throws.
     */
    protected void selectDriveButton() {
        DestinationProfile profile = new DestinationProfile();

        profile.setName(poi.getName());
        profile.setAddress(poi.getAddress());
        profile.setLat(Double.parseDouble(poi.getExtraPOIAttrsHashMap().get("1000104")));
        profile.setLog(Double.parseDouble(poi.getExtraPOIAttrsHashMap().get("1000105")));
        profile.setActual_lat(poi.getLat());
        profile.setActual_log(poi.getLng());
        profile.setWaypoints(poi.getWaypoints());

        Intent intent = new Intent(context, RouteFinderActivity.class);
        // The mode flag travels on the intent in every branch, but the profile is attached only
        // when a new route finder is started.
        intent.putExtra("DriveSelected", true);

        // With search 0 the intent goes back to the caller as the result and this screen closes.
        if (search == 0) {
            setResult(RESULT_OK, intent);
            finish();
        } else if (search == 1) {
            if (existingDestinationProfile == null) {
                intent.putExtra("DestinationProfile", profile);
                // RouteFinderActivity is started before the route thread. Route selection uses the
                // avoid-toll and avoid-highway settings, both false when not configured.
                startActivity(intent);
                RouteManager.getInstance().startGettingRouteSelectionsThread(activity, null,
                        profile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
                        TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
            } else {
                // When the caller already has a destination profile, only the mode flag goes back;
                // the newly built profile is discarded.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Instead of the venue's point, the routing target here is the type-10002 POI closest to the
     * user's current position. Waypoints are not set.
     */
    protected void selectDriveTransitButton() {
        DestinationProfile profile = new DestinationProfile();

        profile.setName(poi.getName());
        profile.setAddress(poi.getAddress());

        GetPoisInfoResponse poisInfo = Utilities.getPoisInfoResponse();

        LatLng closestLatLng = null;

        // The starting value of 0 never wins, because the closestLatLng == null test always
        // accepts the first candidate. With distances 500, 300 and 800, the method keeps 300.
        double minDistanceFound = 0;

        LatLng currentLocationLatLng;

        // Find the POI of type 10002 nearest to the current location
        if (poisInfo != null) {
            for (PoiType poiType : poisInfo.getPOITypes()) {
                if (poiType.getCode() == 10002) {
                    // The loop variable shadows the field poi, so inside the loop poi is a
                    // candidate stop, while the field is used again below for the venue's own
                    // coordinates.
                    for (Poi poi : poiType.getPois()) {
                        // The current location is read again for every candidate; the click
                        // listener has already made sure it is not null.
                        currentLocationLatLng = new LatLng(CurrentLocation.getInstance().getCurrentLocation().getLatitude(),
                                CurrentLocation.getInstance().getCurrentLocation().getLongitude());

                        LatLng stopLatLng = new LatLng(poi.getLat(), poi.getLng());

                        double distanceToStop = Utilities.getDistance(currentLocationLatLng, stopLatLng);

                        // The strict comparison keeps the first of several stops that are equally
                        // close.
                        if (closestLatLng == null || distanceToStop < minDistanceFound) {
                            minDistanceFound = distanceToStop;
                            closestLatLng = new LatLng(poi.getLat(), poi.getLng());
                        }
                    }
                }
            }
        }

        // If there is no POI response or no type 10002 POI, closestLatLng stays null and the click
        // does nothing, with no message.
        if (closestLatLng != null) {
            profile.setLat(closestLatLng.latitude);
            profile.setLog(closestLatLng.longitude);
            // Here poi is the field again, so actual_lat and actual_log hold the venue while lat
            // and log hold the chosen stop.
            profile.setActual_lat(poi.getLat());
            profile.setActual_log(poi.getLng());

            Intent intent = new Intent(context, RouteFinderActivity.class);
            intent.putExtra("DriveTransitSelected", true);

            if (search == 0) {
                setResult(RESULT_OK, intent);
                finish();
            } else if (search == 1) {
                if (existingDestinationProfile == null) {
                    intent.putExtra("DestinationProfile", profile);
                    startActivity(intent);
                    // The same route request as the drive path, except for a trailing true
                    // argument.
                    RouteManager.getInstance().startGettingRouteSelectionsThread(activity, null,
                            profile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
                            TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null, true);
                } else {
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Builds the same profile as selectDriveButton, including waypoints, but flags the intent
     * TransitSelected.
     */
    protected void selectTransitButton() {
        DestinationProfile profile = new DestinationProfile();

        profile.setName(poi.getName());
        profile.setAddress(poi.getAddress());
        profile.setLat(Double.parseDouble(poi.getExtraPOIAttrsHashMap().get("1000104")));
        profile.setLog(Double.parseDouble(poi.getExtraPOIAttrsHashMap().get("1000105")));
        profile.setActual_lat(poi.getLat());
        profile.setActual_log(poi.getLng());
        profile.setWaypoints(poi.getWaypoints());

        Intent intent = new Intent(context, RouteFinderActivity.class);
        intent.putExtra("TransitSelected", true);

        if (search == 0) {
            setResult(RESULT_OK, intent);
            finish();
        } else if (search == 1) {
            if (existingDestinationProfile == null) {
                intent.putExtra("DestinationProfile", profile);
                startActivity(intent);
                // Transit routes come from TransitRouteManager, which gets only the activity, a
                // null and the profile, with no toll or highway options.
                TransitRouteManager.getInstance().startGettingRouteSelectionsThread(this, null, profile);
            } else {
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs each time the screen returns to the front, such as after WebViewActivity
        // or RouteFinderActivity closes, so the ad and the current-activity reference are
        // refreshed every time.
        AdManager.setupAd(this);
        TAContext.setCurrentActivity(this);
    }
}
