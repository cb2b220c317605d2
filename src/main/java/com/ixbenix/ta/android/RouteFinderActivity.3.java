package com.ixbenix.ta.android;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.androidmapsextensions.TileOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.json.Point;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.Utilities;
import java.util.ArrayList;
import java.util.Iterator;

public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener {

    private DestinationProfile startProfile;
    private DestinationProfile destinationProfile;
    private ArrayList<Routes> routes;
    private Button optionsButton;
    private LinearLayout routeButtons;
    private TextView roadClosureTextView;
    private RoutePagerAdapter routePagerAdapter;
    private FragmentActivity activity;
    protected int selectedPageIndex = 0;
    private boolean isDestinationSaved;
    private ProgressBar progressBar;
    private boolean zoomPanIntoMap;

    private static LinearLayout transitToggleButton;
    private static LinearLayout driveToggleButton;
    private TileOverlay routeTileOverlay;

    // Counts road closures touching the start, the destination or the selected route's points.
    private boolean checkIfRoadClosureExists() {
        // With the POI feature off, no closure is ever reported and the text view is left as it
        // is.
        if (!TAConfigurations.getConfigurations().getBoolean("EnableFeaturePOI", false)) {
            return false;
        }

        // Only drive mode is checked, so transit mode, or the mode where both toggles are
        // deselected, always yields false.
        if (driveToggleButton.isSelected()) {
            int size = 0;
            GetPoisInfoResponse poiResponse = Utilities.getPoisInfoResponse();
            int index = 0;
            // An out-of-range page index falls back to the first route instead of throwing.
            if (selectedPageIndex < routes.size())
                index = selectedPageIndex;

            for (PoiType poiObj : poiResponse.getPOITypes()) {
                // Only POIs under type code 20001 are considered, and only those carrying
                // attribute "2000101", which is parsed as the radius of the closure area.
                if (poiObj.getCode() == 20001) {
                    for (Poi poi : poiObj.getPois()) {
                        if (poi.getExtraPOIAttrsHashMap().get("2000101") != null) {
                            LatLngBounds roadClosureBounds = Utilities.getBoundsWithRadius(new LatLng(poi.getLat(), poi.getLng()), Float.parseFloat((String) poi.getExtraPOIAttrsHashMap().get("2000101")));
                            // Each closure counts at most once: the start is tried first, then the
                            // destination, then the route points, where the first hit breaks out.
                            if (roadClosureBounds.contains(new LatLng(startProfile.getLat(), startProfile.getLog()))) {
                                // With exactly one match, the text view keeps that closure's
                                // description; a later match overwrites an earlier one.
                                roadClosureTextView.setText(Html.fromHtml(poi.getDescription()));
                                size++;
                            } else if (roadClosureBounds.contains(new LatLng(destinationProfile.getLat(), destinationProfile.getLog()))) {
                                roadClosureTextView.setText(Html.fromHtml(poi.getDescription()));
                                size++;
                            } else {
                                for(Point point:routes.get(index).getSortedPoints()){
                                    if (roadClosureBounds.contains(new LatLng(point.getLat(), point.getLog()))) {
                                        roadClosureTextView.setText(Html.fromHtml(poi.getDescription()));
                                        size++;
                                        break;
                                    }
                                }
                            }
                            // A second match replaces the single description with a combined
                            // warning and stops the scan at once.
                            if (size >= 2) {
                                roadClosureTextView.setText(Html.fromHtml("<b>"+getString(R.string.POTENTIAL_DELAYS)+"</b><br/><br/>"
                                        + getString(R.string.There_are_multiple_road_closures_on_your_route)+"<br/><br/>"+
                                        getString(R.string.Consider_taking_transit_to_save_time__Transit_is_free_with_your_ticket_purchase)));
                                return true;
                            }
                        }
                    }
                }
            }

            if (size >= 1) {
                return true;
            }
        }

        return false;
    }

    private void setupTransitDriveToggle() {
        LinearLayout driveTransitToggleLayout = (LinearLayout) findViewById(R.id.driveTransitToggleLayout);

        LinearLayout trafficTransitLegendLayout = (LinearLayout) findViewById(R.id.traffic_transit_legend_layout);
        LinearLayout roadConditionTransitLegendLayout = (LinearLayout) findViewById(R.id.road_condition_transit_legend_layout);

        driveToggleButton = (LinearLayout) findViewById(R.id.tb_drive);
        transitToggleButton = (LinearLayout) findViewById(R.id.tb_transit);

        // Drive is preselected before the feature check, so drive mode stays active when the
        // transit toggle is hidden.
        driveToggleButton.setSelected(true);

        if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false)) {
            driveTransitToggleLayout.setVisibility(View.VISIBLE);
            trafficTransitLegendLayout.setVisibility(View.VISIBLE);
            roadConditionTransitLegendLayout.setVisibility(View.VISIBLE);

            // The intent extras are checked in this order, so DriveSelected wins over the others
            // when more than one is true.
            if (getIntent().hasExtra("DriveSelected") && getIntent().getBooleanExtra("DriveSelected", false)) {
                driveToggleButton.setSelected(true);
                transitToggleButton.setSelected(false);

            } else if (getIntent().hasExtra("DriveTransitSelected") && getIntent().getBooleanExtra("DriveTransitSelected", false)) {

                // Neither mode is selected here and both toggles are hidden, so the user cannot
                // switch modes.
                driveToggleButton.setSelected(false);
                transitToggleButton.setSelected(false);

                driveToggleButton.setVisibility(View.GONE);
                transitToggleButton.setVisibility(View.GONE);

            } else if (getIntent().hasExtra("TransitSelected") && getIntent().getBooleanExtra("TransitSelected", false)) {
                driveToggleButton.setSelected(false);
                transitToggleButton.setSelected(true);

            } else {
                driveToggleButton.setSelected(true);
                transitToggleButton.setSelected(false);
            }

            transitToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons are always flipped together, so after a click exactly one is
                    // selected; tapping the active mode switches to the other.
                    if (transitToggleButton.isSelected()) {
                        transitToggleButton.setSelected(false);
                        driveToggleButton.setSelected(true);
                    } else {
                        transitToggleButton.setSelected(true);
                        driveToggleButton.setSelected(false);
                    }
                    toggleDriveOrTransit(driveToggleButton.isSelected());
                }
            });

            driveToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (driveToggleButton.isSelected()) {
                        driveToggleButton.setSelected(false);
                        transitToggleButton.setSelected(true);
                    } else {
                        driveToggleButton.setSelected(true);
                        transitToggleButton.setSelected(false);
                    }
                    toggleDriveOrTransit(driveToggleButton.isSelected());
                }
            });
        } else {
            driveTransitToggleLayout.setVisibility(View.GONE);
            trafficTransitLegendLayout.setVisibility(View.GONE);
            roadConditionTransitLegendLayout.setVisibility(View.GONE);
        }
    }

    private void toggleDriveOrTransit(boolean isDriveToggleSelected) {
        // Markers and the tile overlay from the previous mode are removed before the new routes
        // are requested, so results of both modes never show together.
        MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
        MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getStartMarker());
        MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getEndMarker());
        MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getActualEndMarker());
        MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getTransitDetailMarkers());

        routeTileOverlay.setVisible(false);

        // The saved destination and saved routes are reset because they belong to the mode being
        // left.
        isDestinationSaved = false;
        routePagerAdapter.clearSavedRoutes();
        // The progress bar stays visible and the route buttons stay hidden until the new routes
        // arrive.
        progressBar.setVisibility(View.VISIBLE);
        routeButtons.setVisibility(View.GONE);
        showHideRoadClosureLayoutView(false);

        // This makes the map frame the new routes once they are loaded.
        zoomPanIntoMap = true;

        if (isDriveToggleSelected) {
            optionsButton.setEnabled(true);
            RouteManager.getInstance().startGettingRouteSelectionsThread(
                    activity,
                    startProfile,
                    destinationProfile,
                    TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
                    TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false),
                    null);
        } else {
            // Options are disabled for transit because the transit request takes no avoid-toll or
            // avoid-highway settings.
            optionsButton.setEnabled(false);
            TransitRouteManager.getInstance().startGettingRouteSelectionsThread(
                    activity,
                    startProfile,
                    destinationProfile
            );
        }
    }

}
