/*
 * Runs the main map screen. It builds a clustered extended Google map with two canvas-drawn tile
 * overlays (route traffic drawn over highway traffic), the user's location marker, and slide-up
 * panels for map layers and traffic reports. onActivityCreated binds views, applies
 * TAConfigurations feature flags and installs handlers, then calls setUpMapIfNeeded to create the
 * map, overlays and listener objects; onResume registers those listeners with the manager
 * singletons and starts the ETA timer when a route is active, and onPause removes them. Map data
 * comes from the CurrentRoute, CurrentLocation, CurrentMapObjects and CurrentServerResponses
 * singletons, and each toggle is saved as a TAConfigurations boolean.
 */
package com.ixbenix.ta.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.ixbenix.ta.android.BroadcastAlertActivity;
import com.ixbenix.ta.android.CanvasTileProvider;
import com.ixbenix.ta.android.MainActivity;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.RecentSearchesActivity;
import com.ixbenix.ta.android.ReroutingAlertActivity;
import com.ixbenix.ta.android.RouteFinderActivity;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.TAToolTip;
import com.ixbenix.ta.android.TileProjection;
import com.ixbenix.ta.android.TrafficCameraActivity;
import com.ixbenix.ta.android.VenueDetailsActivity;
import com.ixbenix.ta.android.VoiceRecorderActivity;
import com.ixbenix.ta.android.WebViewActivity;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.cache.CurrentRoute;
import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.cache.CurrentTravelTimeMins;
import com.ixbenix.ta.android.customviews.VerticalTextView;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.FindAltRoutesResponse;
import com.ixbenix.ta.android.json.GetParkingInfoResponse;
import com.ixbenix.ta.android.json.Mp3;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.ResponsePlaceSearch;
import com.ixbenix.ta.android.managers.AdManager;
import com.ixbenix.ta.android.managers.AlertsManager;
import com.ixbenix.ta.android.managers.HighwayTrafficManager;
import com.ixbenix.ta.android.managers.LocationManager;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TrafficCameraManager;
import com.ixbenix.ta.android.managers.TrafficIncidentManager;
import com.ixbenix.ta.android.managers.TrafficManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MapViewFragment extends Fragment implements GestureDetector.OnGestureListener {
	private static final int MIN_CLUSTER_SIZE = 5;
	private Button transitToggleButton;
	private Button parkingToggleButton;
	private Button venuesToggleButton;
	private Button incidentsToggleButton;
	private Button roadCamerasToggleButton;
	private Button trafficConditionsToggleButton;
	private Button roadConditionsToggleButton;
	private Button speedTrapToggleButton;
	private ImageView roadOrTrafficConditionsToggleButton;
	private ImageView roadOrTrafficConditionsToggleBackground;
	private ImageView centerLocationButton;
	private ImageView amaCamerasToggleButton;
	private ImageView amaCamerasToggleBackground;
	private ImageView routeDetailsButton;
	private ImageView routeDetailsButtonBackground;
	private RelativeLayout etaLayout;
	private TextView routeEtaTypeTextView;
	private TextView routeEtaTextView;
	private TextView routeDismissTextView;
	/**
	 * Created once by setUpMapIfNeeded; every marker draw, camera move and overlay below goes
	 * through this extended map.
	 */
	private GoogleMap mapView;
	private LocationManager.LocationListener locationListener;
	private HighwayTrafficManager.MjrHwyTrafficListener majorTrafficListener;
	private TrafficManager.TrafficListener trafficListener;
	private TrafficIncidentManager.TrafficIncidentListener trafficIncidentListener;
	private TrafficCameraManager.TrafficCameraListener trafficCameraListener;
	/**
	 * Tile overlays only redraw from their data when clearTileCache is called, so every highway or
	 * route traffic change ends in a clearTileCache on the matching overlay.
	 */
	private TileOverlay highwayTileOverlay;
	private TileOverlay trafficTileOverlay;
	/**
	 * Plain marker used until a fix with a non-zero bearing arrives; after that the rotated
	 * heading marker in CurrentMapObjects takes over.
	 */
	private Marker staticLocationMarker;
	private ImageView ny511HomeImageView;
	private LinearLayout routeDetailsLayoutView;
	private LinearLayout routeDetailsList;
	private ImageView hideRouteDetailsImageView;
	private ImageView hideNearbyPlacesImageView;
	private VerticalTextView driveModeButton;
	private TextView reportTrafficButton;
	private Button callToReportButton;
	private ImageView reportConstructionButton;
	private ImageView reportRoadConditionButton;
	private ImageView reportCollisionButton;
	private LinearLayout layersLayout;
	private ImageView slideDownButtonInLayers;
	private LinearLayout reportTrafficLayout;
	private TAToolTip reportTrafficToolTip;
	private ImageView slideDownButtonInReportTraffic;
	private LinearLayout searchDestinationLayout;
	private TextView searchDestinationTextView;
	private ImageView layerSliderLayout;
	private ImageView menuSliderLayout;
	private LinearLayout legendTrafficLayout;
	private LinearLayout legendRoadConditionLayout;
	/**
	 * Set to null while zoomed in so the map shows every marker, and rebuilt when zooming back
	 * out; the camera listener relies on null meaning clustering is off.
	 */
	private ClusteringSettings clusteringSettings;
	private PublisherAdView adView;
	private LinearLayout mapMagnifiedLayout;
	private TextView helpfulTextView;
	private SupportMapFragment mapViewMagnifiedFragment;
	private GoogleMap mapViewMagnified;
	private LinearLayout nearbyPlacesList;
	private LinearLayout nearbyPlacesLayoutView;
	/**
	 * A new Timer is made on each onResume with an active route; cancelRoute and onPause cancel
	 * it, and a cancelled Timer cannot be scheduled again.
	 */
	private Timer etaTimer;
	
	//Auto Drive Mode
	private String marker_type;
	/**
	 * Milliseconds summed over consecutive fixes faster than 15 km/h; it reaches 20000 before the
	 * pager switches to drive mode.
	 */
	private long autoDriveModeCounter = 0;
	/**
	 * Last fast fix, used to measure the time gap to the next one; set to null when the speed
	 * drops or after the switch.
	 */
	private Location previousLocationForAutoDriveMode = null;
	/**
	 * Created on the UI thread in onActivityCreated, so work posted from the ETA timer or manager
	 * callbacks runs on the UI thread.
	 */
	private Handler handler;
	/**
	 * Report type ids sent to BroadcastAlertActivity as the reportId extra; showBroadcastAlert
	 * also uses them to pick the report text.
	 */
	private final int COLLISION = 2;
	private final int CONSTRUCTION = 3;
	private final int POOR_ROAD_CONDITIONS = 8;
	private final int SPEED_TRAP = 7;
	
	/**
	 * Shared by the layers panel and the report panel, so a fling on either one closes both
	 * panels.
	 */
	private GestureDetectorCompat mDetector; 
	
	private boolean firstCall = true;
	private Lock highwayTrafficLock = new ReentrantLock();
	
	/**
	 * Several views (legends, ETA texts, the route details panel) are found through getActivity()
	 * rather than this fragment's view, so the activity layout must be in place. After binding
	 * views and handlers, the calls at the end run in a fixed order: setupLayers must find the
	 * toggle buttons before initLayers uses them, and setUpMapIfNeeded needs centerLocationButton
	 * already bound.
	 */
	@Override
  public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
      LinearLayout trafficTransitLegendLayout = (LinearLayout) getActivity().findViewById(R.id.traffic_transit_legend_layout);
      LinearLayout roadConditionTransitLegendLayout = (LinearLayout) getActivity().findViewById(R.id.road_condition_transit_legend_layout);
      // Both legend layouts carry a transit row, shown only when the transit feature is enabled.
      if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false))
      	trafficTransitLegendLayout.setVisibility(View.VISIBLE);
      else
      	trafficTransitLegendLayout.setVisibility(View.GONE);
      if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false))
      	roadConditionTransitLegendLayout.setVisibility(View.VISIBLE);
      else
      	roadConditionTransitLegendLayout.setVisibility(View.GONE);
      
    	this.centerLocationButton = (ImageView) this.getView().findViewById(R.id.iv_center_location);
    	this.routeDetailsButton = (ImageView) this.getView().findViewById(R.id.iv_route_details);
    	this.routeDetailsButtonBackground = (ImageView) this.getView().findViewById(R.id.iv_route_details_bg);
    	this.routeEtaTypeTextView = (TextView) this.getActivity().findViewById(R.id.txt_route_eta_type);
    	this.routeEtaTextView = (TextView) this.getActivity().findViewById(R.id.txt_route_eta);
    	this.routeDismissTextView = (TextView) this.getActivity().findViewById(R.id.tv_route_dismiss);
    	this.ny511HomeImageView = (ImageView) this.getView().findViewById(R.id.iv_ny511_home);
    	// Tints the home icon; the same primary tint is used on the menu and layer slider icons
    	// below.
    	this.ny511HomeImageView.setColorFilter(this.getResources().getColor(R.color.primary_bg));
    	this.searchDestinationLayout = (LinearLayout) this.getView().findViewById(R.id.search_destination_layout);
    	this.etaLayout = (RelativeLayout) this.getView().findViewById(R.id.eta_layout);
    	this.menuSliderLayout = (ImageView) this.getView().findViewById(R.id.btn_show_menu_layout);
    	this.menuSliderLayout.setColorFilter(this.getResources().getColor(R.color.primary_bg));
    	this.layerSliderLayout = (ImageView) this.getView().findViewById(R.id.btn_show_layer_layout);
    	this.layerSliderLayout.setColorFilter(this.getResources().getColor(R.color.primary_bg));
    	// With the AMA feature the layers panel is not offered; INVISIBLE keeps the icon's space
    	// in the layout.
    	if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false)) {
  			this.layerSliderLayout.setVisibility(View.INVISIBLE);
      }
    	this.driveModeButton = (VerticalTextView) this.getView().findViewById(R.id.btn_drive_mode);
    	// A custom header font is used only when CustomHeaderFont is non-empty;
    	// Utilities.getTypeFace loads it for each view that needs it.
    	if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty())
    		this.driveModeButton.setTypeface(Utilities.getTypeFace(this.getActivity(), TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
    	this.reportTrafficButton = (TextView) this.getView().findViewById(R.id.btn_report_traffic);
    	if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty())
    		this.reportTrafficButton.setTypeface(Utilities.getTypeFace(this.getActivity(), TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
    	if (!TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
		}
    	this.searchDestinationTextView = (TextView) this.getView().findViewById(R.id.tv_search_destination);
    	// The PanAM build searches by venue code as well, so the search box hint changes.
    	if (TAConfigurations.getConfigurations().getBoolean("EnableFeaturePanAM", false)) {
    		this.searchDestinationTextView.setHint(this.getString(R.string.Search_destination_venue_code));
      }
    	this.reportTrafficLayout = (LinearLayout) this.getView().findViewById(R.id.layout_report_traffic);
    	this.layersLayout = (LinearLayout) this.getView().findViewById(R.id.layout_layers);
    	if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty()) {
    		TextView tvWouldYou = (TextView) this.getActivity().findViewById(R.id.tv_would_you);
    		tvWouldYou.setTypeface(Utilities.getTypeFace(this.getActivity(), TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
    	}
    	this.amaCamerasToggleButton = (ImageView) this.getView().findViewById(R.id.iv_toggle_ama_cameras);
    	this.amaCamerasToggleBackground = (ImageView) this.getView().findViewById(R.id.iv_toggle_ama_cameras_bg);
    	this.roadOrTrafficConditionsToggleButton = (ImageView) this.getView().findViewById(R.id.toggle_road_or_traffic_conditions);
    	this.roadOrTrafficConditionsToggleBackground = (ImageView) this.getView().findViewById(R.id.toggle_road_or_traffic_conditions_bg);
    	this.legendTrafficLayout = (LinearLayout) this.getView().findViewById(R.id.layout_legend_traffic);
	    this.legendRoadConditionLayout = (LinearLayout) this.getView().findViewById(R.id.layout_legend_road_condition);
    	
    	// Follow-me state comes from the saved preference, default on. The button's selected flag
    	// is the live toggle state, and the tertiary tint shows it is on.
    	centerLocationButton.setSelected(TAConfigurations.getConfigurations().getBoolean("CenterLocationToggle", true));
    	if (centerLocationButton.isSelected()) {
        centerLocationButton
        .setColorFilter(getResources().getColor(R.color.tertiary_bg));
  		} else
        centerLocationButton.setColorFilter(null);
    	centerLocationButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				// Branches test the state before the click. Turning follow-me off redraws the
  				// route tiles and resets tilt and bearing to 0 while keeping target and zoom,
  				// which undoes the 3D follow camera the location listener can set.
  				if (centerLocationButton.isSelected()) {
  	    		Toast.makeText(MapViewFragment.this.getActivity(), TAContext.getAppContext().getString(R.string.Follow_Me_Disabled), Toast.LENGTH_SHORT).show();
  	      	centerLocationButton.setColorFilter(null);
              
  	        //clear the tile cache so the tiles are redrawn
  			    trafficTileOverlay.clearTileCache();
  	      	mapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
  		      	mapView.getCameraPosition().target,
  		        mapView.getCameraPosition().zoom,
  		        0, // to set tilt to 0
  		        0)));
  	    	} else {
  	    		// Turning it on centres the camera only when a location is cached; with no fix the
  	    		// toast says so, but the selected flag is still flipped below.
  	    		if (CurrentLocation.getInstance().getCurrentLocation() != null) {
  	    			Toast.makeText(MapViewFragment.this.getActivity(), TAContext.getAppContext().getString(R.string.Follow_Me_Enabled), Toast.LENGTH_SHORT).show();
  		      	centerLocationButton
  		        .setColorFilter(getResources().getColor(R.color.tertiary_bg));
  		      	
  		      	//to center my location
  		      	LatLng latLng = new LatLng(CurrentLocation.getInstance().getCurrentLocation().getLatitude(),
  		            CurrentLocation.getInstance().getCurrentLocation().getLongitude());
  		      	
  		      	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
  						mapView.animateCamera(cameraUpdate);
  	    		} else
  	    			Toast.makeText(MapViewFragment.this.getActivity(), MapViewFragment.this.getString(R.string.Waiting_for_location), Toast.LENGTH_SHORT).show();
  	    	}
  				// Flipped after the branches because they read the old state; saved so that
  				// setUpMapIfNeeded and the next launch see the same value.
  				centerLocationButton.setSelected(centerLocationButton.isSelected() ? false : true);
  				ClickStreamV2.logEvent("Map View - [Toggle Center Location...]" , "Enabled:", centerLocationButton.isSelected());
  				TAConfigurations.setBoolean("CenterLocationToggle", centerLocationButton.isSelected());
  			}
    	});
    	
    	routeDetailsButton.setColorFilter(this.getResources().getColor(R.color.tertiary_bg));
    	routeDetailsButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Details are filled only for an active route, from CurrentRoute directions and
    			// distances, into routeDetailsList (bound by setUpRouteDetailsLayout) before the
    			// panel slides up.
    			if (CurrentRoute.getInstance().isRouteActive()) {
    				ClickStreamV2.logEvent("Map View - [Display Route Details]");
    				Utilities.updateDetailsOfTrip(MapViewFragment.this.getActivity(), (ScrollView) MapViewFragment.this.getActivity().findViewById(R.id.route_details_list_sv), routeDetailsList, CurrentRoute.getInstance().getDirections(), CurrentRoute.getInstance().getDistances(), null);
    			} else {
    				Toast.makeText(MapViewFragment.this.getActivity(), TAContext.getAppContext().getString(R.string.No_route_activated), Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.enter_from_bottom));
    			routeDetailsLayoutView.setVisibility(View.VISIBLE);
    		}
    	});
    	
    	//Instantiate the gesture detector with this fragment as the OnGestureListener
      mDetector = new GestureDetectorCompat(this.getActivity(), this);
      
      reportTrafficLayout.setOnTouchListener(new View.OnTouchListener() {
	      @Override
	      public boolean onTouch(View view, MotionEvent event) {
	        // The detector's result is returned; onDown returns true, so the detector keeps
	        // getting the rest of the gesture and can report a fling.
	        return mDetector.onTouchEvent(event);
	      }
      });
      layersLayout.setOnTouchListener(new View.OnTouchListener() {
	      @Override
	      public boolean onTouch(View view, MotionEvent event) {
	        return mDetector.onTouchEvent(event);
	      }
      });
    	
    	//AMA-specific toggles
    	if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false)) {
  			// AMA builds get a single button that switches between traffic and road-condition
  			// colouring, plus a traffic camera toggle.
  			roadOrTrafficConditionsToggleButton.setVisibility(View.VISIBLE);
  			roadOrTrafficConditionsToggleBackground.setVisibility(View.VISIBLE);
  			// Default is traffic. TypeCondition is saved as 0 for traffic and 1 for road
  			// conditions, and only the matching legend is shown.
  			roadOrTrafficConditionsToggleButton.setSelected(TAConfigurations.getConfigurations().getBoolean("LayerTrafficConditionsToggle", true));
  			if (roadOrTrafficConditionsToggleButton.isSelected()) {
		      TAConfigurations.setInt("TypeCondition", 0);
		      roadOrTrafficConditionsToggleButton.setImageResource(R.drawable.traffic_condition_on);
	        legendTrafficLayout.setVisibility(View.VISIBLE);
	        legendRoadConditionLayout.setVisibility(View.GONE);
  			} else {
		      TAConfigurations.setInt("TypeCondition", 1);
		      roadOrTrafficConditionsToggleButton.setImageResource(R.drawable.road_condition_on);
	        legendTrafficLayout.setVisibility(View.GONE);
	        legendRoadConditionLayout.setVisibility(View.VISIBLE);
  			}
        roadOrTrafficConditionsToggleButton
        .setColorFilter(getResources().getColor(R.color.primary_bg));
        roadOrTrafficConditionsToggleButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Selected means traffic is shown now, so the click switches to road
    				// conditions, and the other way round.
    				if (roadOrTrafficConditionsToggleButton.isSelected()) {
    	    		Toast.makeText(MapViewFragment.this.getActivity(), MapViewFragment.this.getString(R.string.Showing_Road_Conditions), Toast.LENGTH_SHORT).show();
              TAConfigurations.setInt("TypeCondition", 1);
              roadOrTrafficConditionsToggleButton.setImageResource(R.drawable.road_condition_on);
              legendTrafficLayout.setVisibility(View.GONE);
              legendRoadConditionLayout.setVisibility(View.VISIBLE);
    	    	} else {
              Toast.makeText(MapViewFragment.this.getActivity(), MapViewFragment.this.getString(R.string.Showing_Traffic_Conditions), Toast.LENGTH_SHORT).show();
            	TAConfigurations.setInt("TypeCondition", 0);
              roadOrTrafficConditionsToggleButton.setImageResource(R.drawable.traffic_condition_on);
              legendTrafficLayout.setVisibility(View.VISIBLE);
              legendRoadConditionLayout.setVisibility(View.GONE);
              
    	    	}
    				// Asks HighwayTrafficManager for highway data again, so the highway overlay
    				// can redraw for the new TypeCondition.
    				HighwayTrafficManager.getInstance().getHighwayTraffic(false);
    				roadOrTrafficConditionsToggleButton
	            .setColorFilter(getResources().getColor(R.color.primary_bg));
		      	
    				roadOrTrafficConditionsToggleButton.setSelected(roadOrTrafficConditionsToggleButton.isSelected() ? false : true);
    				ClickStreamV2.logEvent("Map View - [Toggle Traffic Condition...]" , "Enabled:", roadOrTrafficConditionsToggleButton.isSelected());
    				// Both toggles are logged on each click, with road conditions logged as the
    				// inverse of the traffic state.
    				ClickStreamV2.logEvent("Map View - [Toggle Road Condition...]" , "Enabled:", roadOrTrafficConditionsToggleButton.isSelected() ? false : true);
    				TAConfigurations.setBoolean("LayerTrafficConditionsToggle", roadOrTrafficConditionsToggleButton.isSelected());
    			}
      	});
     
  			amaCamerasToggleButton.setVisibility(View.VISIBLE);
  			amaCamerasToggleBackground.setVisibility(View.VISIBLE);
  			// Traffic cameras default to off, unlike most layers.
  			amaCamerasToggleButton.setSelected(TAConfigurations.getConfigurations().getBoolean("LayerAMACamerasToggle", false));
  			if (amaCamerasToggleButton.isSelected())
  				amaCamerasToggleButton.setColorFilter(getResources().getColor(R.color.primary_bg));
  			else
            amaCamerasToggleButton.setColorFilter(null);
        amaCamerasToggleButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Hiding removes the camera markers; showing draws them again from the cached
    				// AMA camera response, so no server call happens here.
    				if (amaCamerasToggleButton.isSelected()) {
    	    		Toast.makeText(MapViewFragment.this.getActivity(), MapViewFragment.this.getString(R.string.Hiding_Traffic_Cameras), Toast.LENGTH_SHORT).show();
              amaCamerasToggleButton.setColorFilter(null);
          		MapUtilities.clearMarkers(MapViewFragment.this.getActivity(), CurrentMapObjects.getInstance().getAmaCameraMarkers());
	    	    } else {
              Toast.makeText(MapViewFragment.this.getActivity(), MapViewFragment.this.getString(R.string.Showing_Traffic_Cameras), Toast.LENGTH_SHORT).show();
	    	    	amaCamerasToggleButton.setColorFilter(getResources().getColor(R.color.primary_bg));
	    	    	MapUtilities.drawAmaCameraMarkers(MapViewFragment.this.getActivity(), mapView, CurrentServerResponses.getInstance().getAmaCameras());
	    	    }
    				amaCamerasToggleButton.setSelected(amaCamerasToggleButton.isSelected() ? false : true);
    				ClickStreamV2.logEvent("Map View - [Toggle Traffic Condition...]" , "Enabled:", amaCamerasToggleButton.isSelected());
    				TAConfigurations.setBoolean("LayerAMACamerasToggle", amaCamerasToggleButton.isSelected());
    			}
     	  });
  		} else {
 	  		// Without AMA only the traffic legend is used, and the AMA-only buttons take no space.
 	  		legendTrafficLayout.setVisibility(View.VISIBLE);
        legendRoadConditionLayout.setVisibility(View.GONE);
  			roadOrTrafficConditionsToggleButton.setVisibility(View.GONE);
  			roadOrTrafficConditionsToggleBackground.setVisibility(View.GONE);
  			amaCamerasToggleButton.setVisibility(View.GONE);
  			amaCamerasToggleBackground.setVisibility(View.GONE);
  		}
    	// Creates the map and the listener objects that onResume registers later.
    	setUpMapIfNeeded();
    	setUpRouteDetailsLayout();
    	
    	handler = new Handler();
    	
    	//511 New York home screen
    	if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
    		this.ny511HomeImageView.setVisibility(View.VISIBLE);
  			ny511HomeImageView.setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					ClickStreamV2.logEvent("Map View - [Home]", "Pressed From:", "App");
  					MapViewFragment.this.getActivity().findViewById(R.id.ny511_layout).setVisibility(View.VISIBLE);
  					// Opening the home layout drops location requests to balanced power; the auto
  					// drive mode switch puts them back to high accuracy when it hides this layout.
  					LocationManager.getInstance(MapViewFragment.this.getActivity(), 5).setLocationRequestPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
  				}
  			});
    	} else {
  			this.ny511HomeImageView.setVisibility(View.GONE);
  		}
    	
    	// Same action as cancelRoute, which the drive mode page also reaches through MainActivity.
    	routeDismissTextView.setOnClickListener(new OnClickListener() {
				@Override
        public void onClick(View v) {
					cancelRoute();
        }
    	});
    	
    	menuSliderLayout.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			ClickStreamV2.logEvent("Map View - [Menu...]", "Gesture:", "Tap");
		  		DrawerLayout mDrawerLayout = (DrawerLayout) MapViewFragment.this.getActivity().findViewById(R.id.drawer_layout);
    			ListView mDrawerList = (ListView) MapViewFragment.this.getActivity().findViewById(R.id.left_drawer);
    			mDrawerLayout.openDrawer(mDrawerList);
    		}
    	});
    	
    	// The layers and report panels are exclusive: opening one slides the other away first, and
    	// a second tap on the icon closes the open one.
    	layerSliderLayout.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (layersLayout.getVisibility() == View.VISIBLE) {
		        ClickStreamV2.logEvent("Map View - [Layers]", "Gesture:", "Tap");
    				layersLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
    				layersLayout.setVisibility(View.GONE);
    			} else {
    				if (reportTrafficLayout.getVisibility() == View.VISIBLE) {
				      ClickStreamV2.logEvent("Map View - Report Traffic - [Hide...]" , "Gesture:", "Tap");
		    			reportTrafficLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
			  			reportTrafficLayout.setVisibility(View.GONE);
    				}
    			  ClickStreamV2.logEvent("Map View - [Layers]", "Gesture:", "Tap");
    				layersLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.enter_from_bottom));
			  		layersLayout.setVisibility(View.VISIBLE);
    			}
    		}
    	});
    	
    	searchDestinationTextView.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			ClickStreamV2.logEvent("Map View - [Enter your destination]");
    			
    			//go to Recents Searches Activity
    			Intent intent = new Intent(MapViewFragment.this.getActivity(), RecentSearchesActivity.class);
    			// With NO_HISTORY the search screen is not kept in the back stack once the user
    			// leaves it.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    			startActivity(intent);
    		}
    	});
    	
    	//switch to Drive Mode
			driveModeButton.setOnTouchListener(new View.OnTouchListener() {
	      @Override
	      public boolean onTouch(View view, MotionEvent event) {
	      	// A touch listener runs for each touch event delivered to the view, not once per tap;
	      	// returning false leaves the event for the view's own handling.
	      	ClickStreamV2.logEvent("Map View - [Drive Mode...]", "Gesture:", "Tap");
	      	
	    		ViewPager mPager = (ViewPager) MapViewFragment.this.getActivity().findViewById(R.id.pager);
	    		mPager.setCurrentItem(1);	      	
	        return false;
	      }
      });
    	
			// Mirrors the layers icon: the report panel toggles, and an open layers panel is
			// closed first.
			reportTrafficButton.setOnClickListener(new OnClickListener() {
				@Override
        public void onClick(View v) {
					// The first tap also removes the report tooltip if one was shown.
					if(reportTrafficToolTip != null)
						reportTrafficToolTip.removeToolTip();
					
					if (reportTrafficLayout.getVisibility() == View.VISIBLE) {
			      ClickStreamV2.logEvent("Map View - Report Traffic - [Hide...]", "Gesture:", "Tap");
	          reportTrafficLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
		  			reportTrafficLayout.setVisibility(View.GONE);
	        } else {
	        	if (layersLayout.getVisibility() == View.VISIBLE) {
				      ClickStreamV2.logEvent("Map View - [Layers]", "Gesture:", "Tap");
		    				layersLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
				  		   layersLayout.setVisibility(View.GONE);
        	}
			      ClickStreamV2.logEvent("Map View - [Report Traffic]", "Gesture:", "Tap");
	        	reportTrafficLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.enter_from_bottom));
	          reportTrafficLayout.setVisibility(View.VISIBLE);
	        }
        }
      });
			
			// setupLayers must run before initLayers, which reads the toggle buttons it binds.
			setupReportTraffic();
			setupLayers();
			initLayers();
  }
	
	/**
	 * Deactivates the route on both pages: the drive mode fragment's cancelRoute runs first, then
	 * this page hides its route UI. Any exception inside the try is printed and skips every later
	 * step, so etaTimer must be non-null (set by onResume with an active route) for the route to
	 * reach RouteManager.deactivateRoute and the marker cleanup.
	 */
	public void cancelRoute() {
		MainActivity.driveModeFragment.cancelRoute();
		
		ClickStreamV2.logEvent("Map View - [Cancel Route]");
		routeDetailsButton.setVisibility(View.GONE);
		routeDetailsButtonBackground.setVisibility(View.GONE);
    try {
      Toast.makeText(MapViewFragment.this.getActivity(), TAContext.getAppContext().getString(R.string.Route_deactivated), Toast.LENGTH_SHORT).show();
      etaLayout.setVisibility(View.GONE);
      etaLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_left));
      searchDestinationLayout.setVisibility(View.VISIBLE);
      searchDestinationLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.fadein));
      etaTimer.cancel();
      RouteManager.getInstance().deactivateRoute();
			MapUtilities.clearMarker(this.getActivity(), CurrentMapObjects.getInstance().getStartMarker());
			MapUtilities.clearMarker(this.getActivity(), CurrentMapObjects.getInstance().getEndMarker());
			
      // Route polylines are emptied and the tile cache dropped so the traffic overlay redraws
      // without the old route.
      if (CurrentServerResponses.getInstance().getTrafficPolylines() != null)
        CurrentServerResponses.getInstance().getTrafficPolylines().clear();
      trafficTileOverlay.clearTileCache();
    } catch (Exception e) {
      e.printStackTrace();
    }
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Only binds views and the slide-down handler; the click handlers for these buttons are added
	 * by initLayers according to feature flags.
	 */
	private void setupLayers() {
		//close the layers layout
		this.slideDownButtonInLayers = (ImageView) this.getView().findViewById(R.id.btn_slide_down_in_layers);
		this.slideDownButtonInLayers.setColorFilter(this.getResources().getColor(R.color.popup_font));
		// Any touch closes the panel; returning false lets the view handle the event too.
		this.slideDownButtonInLayers.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        layersLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
		  	layersLayout.setVisibility(View.GONE);
        return false;
      }
    });
		
		//find the layer toggle buttons
		this.speedTrapToggleButton = (Button) this.getView().findViewById(R.id.btn_speed_trap_toggle);
		this.roadConditionsToggleButton = (Button) this.getView().findViewById(R.id.btn_road_conditions_toggle);
		this.trafficConditionsToggleButton = (Button) this.getView().findViewById(R.id.btn_traffic_conditions_toggle);
		this.incidentsToggleButton = (Button) this.getView().findViewById(R.id.btn_incidents_toggle);
		this.roadCamerasToggleButton = (Button) this.getView().findViewById(R.id.btn_road_cameras_toggle);
		this.venuesToggleButton = (Button) this.getView().findViewById(R.id.btn_venues_toggle);
		this.parkingToggleButton = (Button) this.getView().findViewById(R.id.btn_parking_toggle);
		this.transitToggleButton = (Button) this.getView().findViewById(R.id.btn_transit_toggle);
	}
	
	/**
	 * A layer appears only when its feature flag is on (traffic conditions defaults to on, every
	 * other layer to off); otherwise its whole toggle row is hidden. Incidents, venues and transit
	 * draw their markers here first, so initToggleLayerButton can then show or hide them according
	 * to the saved toggle.
	 */
	private void initLayers() {
		Logger.i("performancetag", "4a");
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureSpeedTrap", false)) {
			initToggleLayerButton(speedTrapToggleButton, "LayerSpeedTrapToggle");
			this.speedTrapToggleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleLayerButton(speedTrapToggleButton, "LayerSpeedTrapToggle");
				}
			});
		} else
			((LinearLayout) this.getView().findViewById(R.id.speed_trap_toggle_layout)).setVisibility(View.GONE);
		Logger.i("performancetag", "4b");
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureRoadConditions", false)) {
			initToggleLayerButton(roadConditionsToggleButton, "LayerRoadConditionsToggle");
			this.roadConditionsToggleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleLayerButton(roadConditionsToggleButton, "LayerRoadConditionsToggle");
				}
			});
		} else
			((LinearLayout) this.getView().findViewById(R.id.road_conditions_toggle_layout)).setVisibility(View.GONE);
		Logger.i("performancetag", "4c");
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTrafficConditions", true)) {
			initToggleLayerButton(trafficConditionsToggleButton, "LayerTrafficConditionsToggle");
			this.trafficConditionsToggleButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				toggleLayerButton(trafficConditionsToggleButton, "LayerTrafficConditionsToggle");
  			}
			});
		} else
			((LinearLayout) this.getView().findViewById(R.id.traffic_conditions_toggle_layout)).setVisibility(View.GONE);
		Logger.i("performancetag", "4d");
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureRoadCameras", false)) {
			initToggleLayerButton(roadCamerasToggleButton, "LayerRoadCamerasToggle");
			this.roadCamerasToggleButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				toggleLayerButton(roadCamerasToggleButton, "LayerRoadCamerasToggle");
  			}
			});
		} else
			((LinearLayout) this.getView().findViewById(R.id.road_cameras_toggle_layout)).setVisibility(View.GONE);
		Logger.i("performancetag", "4e");
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureIncidents", false)) {
  		// Existing incident markers are cleared before drawing so a repeat call does not stack
  		// duplicates.
  		MapUtilities.clearMarkers(this.getActivity(), CurrentMapObjects.getInstance().getIncidentMarkers());
  		MapUtilities.drawIncidentMarkers(this.getActivity(), mapView, CurrentServerResponses.getInstance().getIncidents());
      
			initToggleLayerButton(incidentsToggleButton, "LayerIncidentsToggle");
			this.incidentsToggleButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				toggleLayerButton(incidentsToggleButton, "LayerIncidentsToggle");
  			}
			});
		} else
			((LinearLayout) this.getView().findViewById(R.id.incidents_toggle_layout)).setVisibility(View.GONE);
		Logger.i("performancetag", "4f");
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureVenues", false)) {
  		// 10001 is the cluster group that the marker click handler maps to venue details.
  		MapUtilities.drawPoiMarkers(this.getActivity(), mapView, 10001);
      
  		Logger.i("performancetag", "a");
			initToggleLayerButton(venuesToggleButton, "LayerVenuesToggle");
			Logger.i("performancetag", "b");
			this.venuesToggleButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				toggleLayerButton(venuesToggleButton, "LayerVenuesToggle");
  			}
			});
			Logger.i("performancetag", "c");
		} else
			((LinearLayout) this.getView().findViewById(R.id.venues_toggle_layout)).setVisibility(View.GONE);
		Logger.i("performancetag", "4g");
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureParking", false)) {
			initToggleLayerButton(parkingToggleButton, "LayerParkingToggle");
			this.parkingToggleButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				toggleLayerButton(parkingToggleButton, "LayerParkingToggle");
  			}
			});
		} else
			((LinearLayout) this.getView().findViewById(R.id.parking_toggle_layout)).setVisibility(View.GONE);
		Logger.i("performancetag", "4h");
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false)) {
  		// 10002 is the cluster group that the marker click handler maps to the magnified map with
  		// that Poi.
  		MapUtilities.drawPoiMarkers(this.getActivity(), mapView, 10002);
      
			initToggleLayerButton(transitToggleButton, "LayerTransitToggle");
			this.transitToggleButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				toggleLayerButton(transitToggleButton, "LayerTransitToggle");
  			}
			});
		} else
			((LinearLayout) this.getView().findViewById(R.id.transit_toggle_layout)).setVisibility(View.GONE);
	}
	/**
	 * Restores a toggle from its preference, default on, and sets the ON or OFF text. Only
	 * incidents, venues and transit change markers here; the other layers only get their text. The
	 * id checks need every toggle field bound, which setupLayers does before initLayers calls
	 * this.
	 */
	private void initToggleLayerButton(Button toggleButton, String configName) {
		toggleButton.setSelected(TAConfigurations.getConfigurations().getBoolean(configName, true));
		if (toggleButton.isSelected()) {
			toggleButton.setText(R.string.ON);
	      if (toggleButton.getId() == incidentsToggleButton.getId()) {
      		MapUtilities.showMarkers(CurrentMapObjects.getInstance().getIncidentMarkers());
	      } else if (toggleButton.getId() == venuesToggleButton.getId()) {
	      	MapUtilities.showMarkers(CurrentMapObjects.getInstance().getVenueMarkers());
	      } else if (toggleButton.getId() == transitToggleButton.getId()) {
	      	MapUtilities.showMarkers(CurrentMapObjects.getInstance().getTransitHubMarkers());
	      }
		} else {
			toggleButton.setText(R.string.OFF);
	      if (toggleButton.getId() == incidentsToggleButton.getId()) {
      		MapUtilities.hideMarkers(CurrentMapObjects.getInstance().getIncidentMarkers());
	      } else if (toggleButton.getId() == venuesToggleButton.getId()) {
	      	MapUtilities.hideMarkers(CurrentMapObjects.getInstance().getVenueMarkers());
	      } else if (toggleButton.getId() == transitToggleButton.getId()) {
	      	MapUtilities.hideMarkers(CurrentMapObjects.getInstance().getTransitHubMarkers());
	      }
		}
	}
	/**
	 * The branch reads the state before the click: selected means the layer is being turned off.
	 * Incidents and parking markers are removed and redrawn from data; venues and transit are only
	 * hidden or shown, since initLayers drew them once. Traffic conditions only clear the highway
	 * tile cache, and speed trap, road conditions and road cameras only change text.
	 */
	private void toggleLayerButton(Button toggleButton, String configName) {
		if (toggleButton.isSelected()) {
			toggleButton.setText(R.string.OFF);
			if (toggleButton.getId() == speedTrapToggleButton.getId()) {
      } else if (toggleButton.getId() == roadConditionsToggleButton.getId()) {
      } else if (toggleButton.getId() == trafficConditionsToggleButton.getId()) {
      	highwayTileOverlay.clearTileCache();//clear the tile cache so the tiles are redrawn
      } else if (toggleButton.getId() == roadCamerasToggleButton.getId()) {
      } else if (toggleButton.getId() == incidentsToggleButton.getId()) {
      	MapUtilities.clearMarkers(this.getActivity(), CurrentMapObjects.getInstance().getIncidentMarkers());
      } else if (toggleButton.getId() == venuesToggleButton.getId()) {
      	MapUtilities.hideMarkers(CurrentMapObjects.getInstance().getVenueMarkers());
      } else if (toggleButton.getId() == transitToggleButton.getId()) {
      	MapUtilities.hideMarkers(CurrentMapObjects.getInstance().getTransitHubMarkers());
      } else if (toggleButton.getId() == parkingToggleButton.getId()) {
      	MapUtilities.clearMarkers(this.getActivity(), CurrentMapObjects.getInstance().getParkingMarkers());
      }
		} else {
			toggleButton.setText(R.string.ON);
			if (toggleButton.getId() == speedTrapToggleButton.getId()) {
      } else if (toggleButton.getId() == roadConditionsToggleButton.getId()) {
      } else if (toggleButton.getId() == trafficConditionsToggleButton.getId()) {
      	highwayTileOverlay.clearTileCache();
      } else if (toggleButton.getId() == roadCamerasToggleButton.getId()) {
      } else if (toggleButton.getId() == incidentsToggleButton.getId()) {
      	MapUtilities.drawIncidentMarkers(this.getActivity(), mapView, CurrentServerResponses.getInstance().getIncidents());
      } else if (toggleButton.getId() == venuesToggleButton.getId()) {
      	MapUtilities.showMarkers(CurrentMapObjects.getInstance().getVenueMarkers());
      } else if (toggleButton.getId() == transitToggleButton.getId()) {
      	MapUtilities.showMarkers(CurrentMapObjects.getInstance().getTransitHubMarkers());
      } else if (toggleButton.getId() == parkingToggleButton.getId()) {
      	// Parking data is fetched by ServerDelegate inside this click handler, on the UI thread,
      	// each time the layer is turned on.
      	GetParkingInfoResponse getParkingInfoResponse = ServerDelegate.getParkingInfoResponse(this.getActivity());
      	MapUtilities.drawParkingMarkers(this.getActivity(), mapView, getParkingInfoResponse.getCarparks());
      }
		}
		// Saves the inverse of the old state, then reads it back so the selected flag and the
		// preference match. For example, selected true saves false, and the button ends unselected
		// with OFF text.
		TAConfigurations.setBoolean(configName, !toggleButton.isSelected());
		toggleButton.setSelected(TAConfigurations.getConfigurations().getBoolean(configName, true));
	}
	
	/**
	 * Binds the report panel's slide-down, call and report buttons; each report button logs its
	 * tap and passes its type id to showBroadcastAlert.
	 */
	private void setupReportTraffic() {
		//close the Report Traffic layout
		this.slideDownButtonInReportTraffic = (ImageView) this.getView().findViewById(R.id.btn_slide_down_in_report_traffic);
		this.slideDownButtonInReportTraffic.setColorFilter(this.getResources().getColor(R.color.popup_font));
		this.callToReportButton = (Button) this.getView().findViewById(R.id.btn_call_to_report);
		this.reportConstructionButton = (ImageView) this.getView().findViewById(R.id.btn_report_construction);
		this.reportRoadConditionButton = (ImageView) this.getView().findViewById(R.id.btn_report_road_condition);
		this.reportCollisionButton = (ImageView) this.getView().findViewById(R.id.btn_report_incident);
		
		this.slideDownButtonInReportTraffic.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
      	ClickStreamV2.logEvent("Map View - Report Traffic - [Hide...]" , "Gesture:", "Tap");
        reportTrafficLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
		  	reportTrafficLayout.setVisibility(View.GONE);
        return false;
      }
    });
		this.callToReportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Map View - Report Traffic - [Call To Report]");
				
				//close the report traffic layout
				if (reportTrafficLayout.getVisibility() == View.VISIBLE) {
	  			// The panel is closed before the recorder opens, so it is not left up when the
	  			// user comes back.
	  			reportTrafficLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
		  		reportTrafficLayout.setVisibility(View.GONE);
      	}
				//call to report voice recorder activity
				Intent intent = new Intent(MapViewFragment.this.getActivity(), VoiceRecorderActivity.class);
				startActivity(intent);
			}
		});
		this.reportConstructionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Map View - Report Traffic - [Construction]");
				// Construction reports use id 3; the road condition button below sends 8 and the
				// collision button sends 2.
				showBroadcastAlert(CONSTRUCTION);
			}
		});
		this.reportRoadConditionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Map View - Report Traffic - [Road Condition]");
				showBroadcastAlert(POOR_ROAD_CONDITIONS);
			}
		});
		this.reportCollisionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Map View - Report Traffic - [Collision]");
				showBroadcastAlert(COLLISION);
			}
		});
	}
	
	/**
	 * First toggles the report panel (closing it if open, opening it if closed), then opens
	 * BroadcastAlertActivity with the type id and a matching text. An id with no branch below,
	 * such as 5, gets the generic REPORTING text. SINGLE_TOP reuses the alert screen if it is
	 * already on top instead of stacking a new one.
	 */
	protected void showBroadcastAlert(int reportId) {
		if (reportTrafficLayout.getVisibility() == View.VISIBLE) {
			reportTrafficLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
   		reportTrafficLayout.setVisibility(View.GONE);
		} else {
		  reportTrafficLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.enter_from_bottom));
   		reportTrafficLayout.setVisibility(View.VISIBLE);
		}
		
		Intent intent = new Intent(MapViewFragment.this.getActivity(), BroadcastAlertActivity.class);
		intent.putExtra("reportId", reportId);
		String reportText = "";
		if (reportId == CONSTRUCTION)
			reportText = TAContext.getAppContext().getString(R.string.REPORTING_CONSTRUCTION);
		else if (reportId == COLLISION)
			reportText = TAContext.getAppContext().getString(R.string.REPORTING_COLLISION);
		else if (reportId == POOR_ROAD_CONDITIONS)
			reportText = TAContext.getAppContext().getString(R.string.REPORTING_ROAD_CONDITION);
		else if (reportId == SPEED_TRAP)
			reportText = TAContext.getAppContext().getString(R.string.REPORTING_SPEED_TRAP);
		else
			reportText = TAContext.getAppContext().getString(R.string.REPORTING);
		intent.putExtra("reportText", reportText);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
	}
	
  /**
   * Does its work only while mapView is null, so a later call leaves the map, overlays, listeners
   * and markers as they are. The camera starts at the configured city coordinates at zoom 10, with
   * the coded defaults used when none are set.
   */
  private void setUpMapIfNeeded() {
	  if (mapView == null) {
	  	Logger.d("maptag", "create mapView...");
	  	// The map comes from the child SupportMapFragment in this fragment's layout;
	  	// getExtendedMap gives the android-maps-extensions map, which adds clustering and marker
	  	// data.
	  	mapView = ((SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.mapView)).getExtendedMap();
	    clusteringSettings = new ClusteringSettings();
	    // These settings are rebuilt with the same values in the camera listener; both places must
	    // change together.
	    clusteringSettings.clusterSize(180);
	    clusteringSettings.addMarkersDynamically(true);
	    mapView.setClustering(clusteringSettings);
  		mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
	    mapView.getUiSettings().setZoomControlsEnabled(false);
	    mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
	    		TAConfigurations.getConfigurations().getFloat("CityLat", 43.7046F), 
	    		TAConfigurations.getConfigurations().getFloat("CityLon", -79.5556F)), 10));
	  	
	    // Tiles are drawn on demand through CanvasTileProvider.onDraw from the polylines cached in
	    // CurrentServerResponses; z-index 1 puts route traffic above the highway overlay at 0.
	    trafficTileOverlay = mapView.addTileOverlay(new TileOverlayOptions()
	        .fadeIn(true)
	        .tileProvider(new CanvasTileProvider() {
		        @Override
		        public void onDraw(Canvas canvas, TileProjection projection) {
			        MapUtilities.drawRoutes(canvas, projection, CurrentServerResponses.getInstance().getTrafficPolylines());
			      }
        	}));
	    trafficTileOverlay.setZIndex(1);
	    
	    highwayTileOverlay = mapView.addTileOverlay(new TileOverlayOptions()
	        .fadeIn(true)
	        .tileProvider(new CanvasTileProvider() {
		        @Override
		        public void onDraw(Canvas canvas, TileProjection projection) {
		        	MapUtilities.drawHighwayTraffic(canvas, projection);
			      }
	    		}));
	    highwayTileOverlay.setZIndex(0);
	    
	    mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		    // Holds the last camera position at which a whole zoom level change was seen; it
		    // starts null and is filled on the first event.
		    CameraPosition previousCameraPosition;
		    @Override
        public void onCameraChange(CameraPosition cameraPosition) {
		    	// Levels are compared as truncated integers, so 10.7 to 11.2 logs an event while
		    	// 10.2 to 10.9 does not, and the stored position changes only when one is logged.
		    	if (previousCameraPosition == null)
		    		previousCameraPosition = cameraPosition;
		    	else
		    		if ((int) cameraPosition.zoom < (int) previousCameraPosition.zoom) {
			    		ClickStreamV2.logEvent("Map View - [Zoom Out]");
			    		previousCameraPosition = cameraPosition;
			    	} else
		    		if ((int) cameraPosition.zoom > (int) previousCameraPosition.zoom) {
			    		ClickStreamV2.logEvent("Map View - [Zoom Out]");
			    		previousCameraPosition = cameraPosition;
			    	}
		    	
		    	Logger.i("map2", "cameraPosition.zoom = " + cameraPosition.zoom);
		    	Logger.i("map2", "max zoom = " + mapView.getMaxZoomLevel());
		    	//no clustering when zoomed in close
		    	if (cameraPosition.zoom >= mapView.getMaxZoomLevel() - 8.0) {
		    		// Clustering is off within 8 levels of the maximum zoom; for example, with a
		    		// maximum of 21, zoom 13 or more shows every marker on its own.
		    		clusteringSettings = null;
		    		mapView.setClustering(clusteringSettings);
		    	} else {
		    		// Settings are rebuilt only when null, so clustering is not reset on every
		    		// camera move while zoomed out.
		    		if (clusteringSettings == null) {
		    			clusteringSettings = new ClusteringSettings();
		    	    clusteringSettings.clusterSize(180);
		    	    clusteringSettings.addMarkersDynamically(true);
		    	    mapView.setClustering(clusteringSettings);
		    		}
		    	}
		    }
		  });
	    
	    mapView.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
	    	@Override
	    	public void onMapLongClick(LatLng latLng) {
	      	//open the magnified map
      		if (TAConfigurations.getConfigurations().getBoolean("EnableFeaturePanAM", false)) {
	          // A long press opens the magnified map with no Poi, so the user can pan it to choose
	          // a point.
	          setUpMapMagnifiedIfNeeded(latLng, null);
        	}
      	}
      });
      
  		// Returning true consumes each click, so the map's default centring and info window do not
  		// run. A cluster click zooms in one level on the cluster; single markers are handled by
  		// cluster group.
  		mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						if (marker.isCluster()) {
							mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mapView.getCameraPosition().zoom + 1));
						} else if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_INCIDENT) {
	      			ClickStreamV2.logEvent("Map View - [Icon...]", "Name:", marker.getSnippet());
	    				AlertsManager.getInstance().stopAndClearPlayer();
							// The incident snippet holds a JSON array of Mp3 entries, parsed by
							// GetIncidentTask off the UI thread.
							String mp3List = marker.getSnippet();
		      		// On Honeycomb and later, execute runs AsyncTasks one after another, so the
		      		// thread pool executor lets this task run alongside others.
		      		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		      			new GetIncidentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {mp3List});
		      		} else {
		      			new GetIncidentTask().execute(new String[] {mp3List});
		      		}
						} else if (marker.getClusterGroup() == 10001) {
	      			ClickStreamV2.logEvent("Map View - [Icon...]", "Name:", marker.getSnippet());
	      			
	      			Intent intent = new Intent(MapViewFragment.this.getActivity(), VenueDetailsActivity.class);
	      			intent.putExtra("Search", 1);
	      			intent.putExtra("PoiGroup", marker.getClusterGroup());
	      			intent.putExtra("PoiJson", marker.getSnippet());
							startActivity(intent);
						} else if (marker.getClusterGroup() == 10002) {
	      			ClickStreamV2.logEvent("Map View - [Icon...]", "Name:", marker.getSnippet());
	      			
	      			// Transit markers carry their Poi as marker data; the camera centres on it
	      			// before the magnified map opens at the same point.
	      			Poi poi = (Poi) marker.getData();
	  					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(poi.getLat(), poi.getLng()));
	  					mapView.animateCamera(cameraUpdate);
            	
            	setUpMapMagnifiedIfNeeded(new LatLng(poi.getLat(), poi.getLng()), poi);
						} else if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_PARKING) {
	      			ClickStreamV2.logEvent("Map View - [Icon...]", "Name:", marker.getSnippet());
	      			
							AlertDialog.Builder builder = new AlertDialog.Builder(MapViewFragment.this.getActivity());
							builder.setTitle(marker.getTitle());
							builder.setMessage(marker.getSnippet());

							builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int id) {
							    dialog.dismiss();
							  }
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						} else if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_AMA_CAMERA) {
						  Intent intent = new Intent(MapViewFragment.this.getActivity(), TrafficCameraActivity.class);
						  intent.putExtra("TrafficCameraInfo", marker.getSnippet());
						  startActivity(intent);
						}
					return true;
				}
      });

	    if (TAConfigurations.getConfigurations().getBoolean("LayerTrafficConditionsToggle", true)) {
				Logger.d("maptag", "drawing polylines...");
				Logger.d("maptag", "finished drawing polylines...");
	    }
	    
	    // Incidents are drawn at map creation when their toggle is on (default on); clearing first
	    // avoids duplicates.
	    if (TAConfigurations.getConfigurations().getBoolean("LayerIncidentsToggle", true)) {
	      MapUtilities.clearMarkers(this.getActivity(), CurrentMapObjects.getInstance().getIncidentMarkers());
	    	
	    	MapUtilities.drawIncidentMarkers(this.getActivity(), mapView, CurrentServerResponses.getInstance().getIncidents());
	    }
	    
	    // The four data listeners are only created here. onResume registers them with their
	    // managers and onPause removes them, so each redraws only while this fragment is resumed.
	    trafficCameraListener = new TrafficCameraManager.TrafficCameraListener() {
	      @Override
	      public void trafficCameraChanged() {
	      	if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false)) {
	        	if (TAConfigurations.getConfigurations().getBoolean("LayerAMACamerasToggle", false)) {
	        		MapUtilities.clearMarkers(MapViewFragment.this.getActivity(), CurrentMapObjects.getInstance().getAmaCameraMarkers());
	        		
	        		MapUtilities.drawAmaCameraMarkers(MapViewFragment.this.getActivity(), mapView, CurrentServerResponses.getInstance().getAmaCameras());
	        	}	      		
	      	}
	      }
	    };
	    // Each incident update replaces all incident markers from the latest cached response, and
	    // only while the incidents toggle is on.
	    trafficIncidentListener = new TrafficIncidentManager.TrafficIncidentListener() {
	      @Override
	      public void trafficIncidentChanged() {
	      	if (TAConfigurations.getConfigurations().getBoolean("LayerIncidentsToggle", true)) {
	      		MapUtilities.clearMarkers(MapViewFragment.this.getActivity(), CurrentMapObjects.getInstance().getIncidentMarkers());
		      	
	      		MapUtilities.drawIncidentMarkers(MapViewFragment.this.getActivity(), mapView, CurrentServerResponses.getInstance().getIncidents());
	      	}
	      }
	    };
	    
	    // Only drops the highway tiles; the overlay redraws them from HighwayTrafficManager data
	    // through drawHighwayTraffic.
	    majorTrafficListener = new HighwayTrafficManager.MjrHwyTrafficListener() {
	      @Override
	      public void mjrHwyTrafficChanged() {
      		if (highwayTileOverlay != null) {
      			// Posted through the UI-thread handler so clearTileCache runs on the UI thread
      			// whatever thread delivers the callback.
      			handler.post(new Runnable() {
							@Override
							public void run() {
				      	//clear the tile cache so the tiles are redrawn
				      	highwayTileOverlay.clearTileCache();
							}
      			});
      		}
	      }
	    };
	    
	    // Unlike the highway listener, this one clears the traffic tiles directly on whatever
	    // thread calls trafficChanged.
	    trafficListener = new TrafficManager.TrafficListener() {
	      @Override
	      public void trafficChanged() {
	      	Logger.d("alerttag", "draw traffic polylines...");
			    //clear the tile cache so the tiles are redrawn
			    trafficTileOverlay.clearTileCache();
	      }
	    };
	    
	    //to add marker for my own location,
      MarkerOptions myLocationMarkerOptions = new MarkerOptions();
      // Red dot centred on the position; a location must already be cached in CurrentLocation when
      // the map is first set up, since it is read here and below without a null check.
      myLocationMarkerOptions.flat(false);
      myLocationMarkerOptions.anchor(0.5f, 0.5f);
      myLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red));
      
      myLocationMarkerOptions.position(new LatLng(
      		CurrentLocation.getInstance().getCurrentLocation().getLatitude(), 
      		CurrentLocation.getInstance().getCurrentLocation().getLongitude()));
      staticLocationMarker = mapView.addMarker(myLocationMarkerOptions);
  		
	    //follow Center Location
			if (centerLocationButton.isSelected()) {
		    // With follow-me on, the first view starts at the user instead of the city centre, at
		    // the same zoom 10.
		    LatLng latLng = new LatLng(
		    		CurrentLocation.getInstance().getCurrentLocation().getLatitude(), 
		    		CurrentLocation.getInstance().getCurrentLocation().getLongitude());
		    
		    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10);
				mapView.moveCamera(cameraUpdate);
		  }
      
      // Chooses among three cases. If a heading marker exists it is moved, and with follow-me the
      // camera follows it. If not and the bearing is 0, the static red marker is moved or created.
      // A non-zero bearing replaces the static marker with a rotated heading marker saved in
      // CurrentMapObjects, so later fixes take the first case.
      locationListener = new LocationManager.LocationListener() {
      	private boolean showOnceFlag = true;
				@Override
        public void locationChanged(Location location) {
					if (showOnceFlag) {
						showOnceFlag = false;
					}
      		if (CurrentMapObjects.getInstance().getMyLocationMarker() != null) {
      			if (centerLocationButton.isSelected()) {
      				// With an active route and the 3D follow feature, the camera tilts to 90 and
      				// turns to the travel bearing at the current zoom; the follow-me off click
      				// resets tilt and bearing.
      				if (CurrentRoute.getInstance().isRouteActive() && TAConfigurations.getConfigurations().getBoolean("EnableFeatureFollowMe3D", false)) {
      					MapUtilities.followMyLocationMarker(location, CurrentMapObjects.getInstance().getMyLocationMarker());
      					CameraPosition cameraPosition =
      			        new CameraPosition.Builder()
      			          .target(new LatLng(location.getLatitude(), location.getLongitude()))
      			          .bearing(location.getBearing())
      			          .zoom(mapView.getCameraPosition().zoom)
      			          .tilt(90)
      			          .build();
      					mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
      				} else {
		      			// Without 3D follow only the target moves, keeping the user's zoom, tilt
		      			// and bearing.
		      			MapUtilities.updateMyLocationMarker(location, CurrentMapObjects.getInstance().getMyLocationMarker());
		      			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		      			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
		    				mapView.animateCamera(cameraUpdate);
      				}
		    		} else
		    			MapUtilities.updateMyLocationMarker(location, CurrentMapObjects.getInstance().getMyLocationMarker());
      		} else {
						if (location.getBearing() == 0) {
		      		// The static marker can already exist from map setup, so it is moved rather
		      		// than added again.
		      		if (staticLocationMarker != null) {
		      			staticLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		      			
				    		if (centerLocationButton.isSelected()) {
						    	LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
						    	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
									mapView.animateCamera(cameraUpdate);
						      
								}
		      		} else {
				      	//to add marker for my own location,
				        MarkerOptions myLocationMarkerOptions = new MarkerOptions();
				        myLocationMarkerOptions.flat(false);
				        myLocationMarkerOptions.anchor(0.5f, 0.5f);
  					    myLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red));
				        
				        myLocationMarkerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
				        staticLocationMarker = mapView.addMarker(myLocationMarkerOptions);
				    		if (centerLocationButton.isSelected()) {
						    	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 10);
									mapView.animateCamera(cameraUpdate);
				      	}
		      		}
						} else {
		      		// The static marker is removed so only one location marker shows once heading
		      		// data arrives.
		      		if (staticLocationMarker != null) {
		      			staticLocationMarker.remove();
		      		}
			      	//to add marker for my own location,
			        MarkerOptions myLocationMarkerOptions = new MarkerOptions();
			        myLocationMarkerOptions.flat(false);
			        myLocationMarkerOptions.anchor(0.5f, 0.5f);
	  					// red_n is the heading icon, rotated to the fix's bearing.
	  					myLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_n));
			        myLocationMarkerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
			        myLocationMarkerOptions.rotation(location.getBearing());
			    		CurrentMapObjects.getInstance().setMyLocationMarker(mapView.addMarker(myLocationMarkerOptions));
			    		if (centerLocationButton.isSelected()) {
					    	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 10);
								mapView.animateCamera(cameraUpdate);
			      	}
						}
      		}
      		
		   		// Auto drive mode is on by default. Location speed is in metres per second, and
		   		// 3.6 converts it to km/h, so 4.17 m/s or more counts as fast.
		   		if (TAConfigurations.getConfigurations().getBoolean("EnableAutoDriveMode", true)) {
		      		float speed = location.getSpeed();//metre per second
		      		
		      		// Only fixes with a speed of 0 or more are counted; any other value leaves the
		      		// counter and previous fix as they are.
		      		if (speed >= 0) {
			     		//switch to drive mode after driving faster than 15 km/h for 20 seconds
			     		if (speed * 3.6 > 15.0) {
			    			if (previousLocationForAutoDriveMode != null) {
			    				// Adds the gap since the previous fast fix. For example, fixes at
			    				// 18 km/h every 5 s starting at t=0 add 5000 at t=5, 10000 at
			    				// t=10, 15000 at t=15 and 20000 at t=20, which switches to drive
			    				// mode.
			    				long timeSinceLastLocation = location.getTime() - previousLocationForAutoDriveMode.getTime();
			    				
			    				autoDriveModeCounter += timeSinceLastLocation;
			    				if (autoDriveModeCounter >= 20000L) {
			    					autoDriveModeCounter = 0;
			    					// Both values are reset at the switch; a slow fix clears only
			    					// the previous fix, so time already counted stays in
			    					// autoDriveModeCounter.
			    					previousLocationForAutoDriveMode = null;
			    		    	ViewPager mPager = (ViewPager) getActivity().findViewById(R.id.pager);
			    		    	mPager.setCurrentItem(1);
			    					
			    	      	if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
			    	      		//hide 511 New York
			    	    			View view511 = MapViewFragment.this.getActivity().findViewById(R.id.ny511_layout);
			    	    	  	// Drive mode restores high-accuracy location, which the home
			    	    	  	// button had lowered, and hides the home layout if it is showing.
			    	    	  	LocationManager.getInstance(MapViewFragment.this.getActivity(), 5).setLocationRequestPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			    	    			if (view511.getVisibility() == View.VISIBLE)
			    	    				view511.setVisibility(View.GONE);
			    					}
			    				} else {
			    					// The fix becomes the start of the next gap measurement.
			    					previousLocationForAutoDriveMode = location;
			    				}
			    			} else
			    				previousLocationForAutoDriveMode = location;
			     		} else
			      		previousLocationForAutoDriveMode = null;
			     	}
		   		}
				}
      };
	  }
	}
  
	/**
	 * Views and the magnified map are looked up once and kept. A Poi disables gestures and shows
	 * its name and address; with no Poi the user can pan to choose a point. The camera goes to
	 * five levels below the maximum zoom. Each call installs a new touch listener, so the handler
	 * always holds the latest Poi.
	 */
	private void setUpMapMagnifiedIfNeeded(LatLng latLng, final Poi _poi) {
		if (mapMagnifiedLayout == null) {
  		mapMagnifiedLayout = (LinearLayout) MapViewFragment.this.getActivity().findViewById(R.id.mapMagnifiedLayout);
  		helpfulTextView = (TextView) this.getActivity().findViewById(R.id.tv_helpful_text);
	  	mapViewMagnifiedFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.mapViewMagnified);
	  	mapViewMagnified = mapViewMagnifiedFragment.getExtendedMap();
		}
		mapMagnifiedLayout.setVisibility(View.VISIBLE);
  	if (_poi != null) {
  		mapViewMagnified.getUiSettings().setAllGesturesEnabled(false);
  		helpfulTextView.setText(_poi.getName() + ": " + _poi.getAddress());
  	} else {
  		mapViewMagnified.getUiSettings().setAllGesturesEnabled(true);
	  	mapViewMagnified.getUiSettings().setZoomControlsEnabled(false);
	    mapViewMagnified.getUiSettings().setCompassEnabled(false);
	    helpfulTextView.setText(this.getActivity().getString(R.string.Move_the_map));
  	}
	  // The camera is set on every call, including calls that reuse the layout from an earlier
	  // one.
	  mapViewMagnified.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapViewMagnified.getMaxZoomLevel() - 5));
    
    //the image is split in three: to, from and nearby
    ImageView toFromNearbyImageView = (ImageView) this.getActivity().findViewById(R.id.iv_to_from_nearby);
    toFromNearbyImageView.setOnTouchListener(new View.OnTouchListener() {
    	// Written by the background threads below; it is set just before being used as the profile
    	// name and address.
    	String address;
      public boolean onTouch(View v, MotionEvent event) {
	  		// Only a finger lift with a non-negative x acts; other events return false.
	  		if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0) {
	  			// The chosen point is read from the magnified map's centre before the layout is
	  			// hidden.
	  			final LatLng mapViewMagnifiedPosition = mapViewMagnified.getCameraPosition().target;
	  			
	  			//close the map magnified layout
	  			mapMagnifiedLayout.setVisibility(View.GONE);
  				// The image is split into three equal parts. For example, width 300 gives w 100: x
  				// below 100 sets the destination, below 200 the start, below 300 opens nearby
  				// places, and x at or above 300 only closes the layout.
  				int w = (int) ( v.getWidth() / 3f );
	      	if (event.getX() < w) {
          	//get end point as destination profile
	      		new Thread(new Runnable() {
        			// Runs on a new thread because the address lookup and route request block;
        			// startActivity is called from this thread as well.
        			@Override
        			public void run() {
        				// A Poi supplies its own name, address and coordinates; otherwise the
        				// address comes from a reverse lookup of the map centre.
        				if (_poi != null) {
        					DestinationProfile destinationProfile = 
	            			new DestinationProfile();
		            	destinationProfile.setName(_poi.getName());
		            	destinationProfile.setAddress(_poi.getAddress());
		            	destinationProfile.setLat(_poi.getLat());
		            	destinationProfile.setLog(_poi.getLng());
		            	
		          		// The profile goes in the destination slot (third argument) with the start
		          		// left null; the start branch below passes it as the second argument
		          		// instead.
		          		RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, destinationProfile, 
		              		TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), 
		              		TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), 
		              		null);
		            	
		            	//go to Route Finder activity
		            	Intent intent = new Intent(MapViewFragment.this.getActivity(), RouteFinderActivity.class);
		            	intent.putExtra("DestinationProfile", destinationProfile);
		            	startActivity(intent);
        				} else {
        					// The reverse-looked-up address serves as both name and address of the
        					// profile.
        					address = Utilities.getAddressFromLatLong(mapViewMagnifiedPosition);
        					DestinationProfile destinationProfile = new DestinationProfile();
	      					destinationProfile.setName(address);
	      					destinationProfile.setAddress(address);
	      					destinationProfile.setLat(mapViewMagnifiedPosition.latitude);
	      					destinationProfile.setLog(mapViewMagnifiedPosition.longitude);
		          		
	      					RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, destinationProfile, 
		              	TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), 
		              	TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), 
		              	null);
		            	
		            	//go to Route Finder activity
		            	Intent intent = new Intent(MapViewFragment.this.getActivity(), RouteFinderActivity.class);
		            	intent.putExtra("DestinationProfile", destinationProfile);
		            	startActivity(intent);
        				}
        			}
        		}).start();
          } else if (event.getX() < 2 * w) {
          	//get start point as start profile
    				new Thread(new Runnable() {
    					// Same as the destination branch except the profile fills the start slot
    					// and goes to RouteFinderActivity as StartProfile.
    					@Override
    					public void run() {
    						if (_poi != null) {
    							DestinationProfile startProfile = 
		            		new DestinationProfile();
		            	startProfile.setName(_poi.getName());
		            	startProfile.setAddress(_poi.getAddress());
		            	startProfile.setLat(_poi.getLat());
		            	startProfile.setLog(_poi.getLng());
		            	
		          		RouteManager.getInstance().startGettingRouteSelectionsThread(null, startProfile, null, 
		              		TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), 
		              		TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), 
		              		null);
		            	
		            	//go to Route Finder activity
		            	Intent intent = new Intent(MapViewFragment.this.getActivity(), RouteFinderActivity.class);
		            	intent.putExtra("StartProfile", startProfile);
		            	startActivity(intent);
    						} else {
    							address = Utilities.getAddressFromLatLong(mapViewMagnifiedPosition);
    							DestinationProfile startProfile = new DestinationProfile();
	      					startProfile.setName(address);
	      					startProfile.setAddress(address);
	      					startProfile.setLat(mapViewMagnifiedPosition.latitude);
	      					startProfile.setLog(mapViewMagnifiedPosition.longitude);
		          		
	      					RouteManager.getInstance().startGettingRouteSelectionsThread(null, startProfile, null, 
		              	TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), 
		              	TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), 
		              	null);
		            	
		            	//go to Route Finder activity
		            	Intent intent = new Intent(MapViewFragment.this.getActivity(), RouteFinderActivity.class);
		            	intent.putExtra("StartProfile", startProfile);
		            	startActivity(intent);
    						}
    					}
    				}).start();
          } else if (event.getX() < 3 * w) {
          	// A Poi opens its web page. Otherwise a place search around the centre runs on a
          	// background thread, with a progress dialog until the result is posted back to the UI
          	// thread.
          	if (_poi != null) {
          		Intent intent = new Intent(MapViewFragment.this.getActivity(), WebViewActivity.class);
        			intent.putExtra("title", _poi.getName());
        			intent.putExtra("url", _poi.getUrl());
        			startActivity(intent);
          	} else {
    					Utilities.showProgressDialog(MapViewFragment.this.getActivity(), false);
    					new Thread(new Runnable() {
    						@Override
    						public void run() {
    							final ResponsePlaceSearch responsePlaceSearch = ServerDelegate.getPlaceSearchResponse(mapViewMagnifiedPosition);

    							MapViewFragment.this.getActivity().runOnUiThread(new Runnable() {
    								@Override
    								public void run() {
    									Utilities.hideProgressDialog();
    									setupNearbyPlacesLayout(responsePlaceSearch);
    								}
    							});
    						}
    					}).start();
          	}
          }
	      }
	      // Returning false means only the ACTION_DOWN of a touch reaches this listener unless the
	      // view handles it, so ACTION_UP depends on how the image view itself processes touches.
	      return false;
      }
      
      // Runs on the UI thread through runOnUiThread. It looks the views up and installs the hide
      // handler on each call, then fills the list through Utilities.updateNearbyPlaces and slides
      // the panel up.
      private void setupNearbyPlacesLayout(ResponsePlaceSearch responsePlaceSearch) {
    		nearbyPlacesLayoutView = (LinearLayout) MapViewFragment.this.getActivity().findViewById(R.id.layout_nearby_places);
    		nearbyPlacesList = (LinearLayout) MapViewFragment.this.getActivity().findViewById(R.id.nearby_places_list);
  		  
    		hideNearbyPlacesImageView = (ImageView) getActivity().findViewById(R.id.iv_hide_nearby_places);
  	  	hideNearbyPlacesImageView.setColorFilter(getResources().getColor(R.color.white));
  	  	hideNearbyPlacesImageView.setOnClickListener(new OnClickListener() {
          @Override
					public void onClick(View v) {
          	ClickStreamV2.logEvent("Map View - [Hide Nearby Places]", "Gesture:", "Tap");
		    		nearbyPlacesLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
		      	nearbyPlacesLayoutView.setVisibility(View.GONE);
					}
        });
  	  	
  	  	Utilities.updateNearbyPlaces(getActivity(), nearbyPlacesList, responsePlaceSearch);
  	  	
	    	nearbyPlacesLayoutView.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.enter_from_bottom));
  	    nearbyPlacesLayoutView.setVisibility(View.VISIBLE);
      }
    });
    
    //close the Map Magnified layout
  	ImageView dismissButton = (ImageView) this.getActivity().findViewById(R.id.btn_dismiss);
  	// Dismiss only hides the layout; the magnified map and its views stay for the next open.
  	dismissButton.setColorFilter(this.getResources().getColor(R.color.primary_bg));
  	dismissButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
	    	ClickStreamV2.logEvent("Magnified Map View - [Dismiss]" , "Gesture:", "Tap");
        mapMagnifiedLayout.setVisibility(View.GONE);
      }
    });
	}
  
  /**
   * The Timer thread calls run every 6 seconds and only posts the runnable to the UI handler,
   * since the views may be changed only on the UI thread.
   */
  class UpdateEtaTask extends TimerTask {
		@Override
		public void run() {
			handler.post(runnable);
		}
		
		/**
		 * When no special travel time applies, the label cycles on each 6-second tick: monitoring
		 * traffic, then time remaining, then arrival time, then monitoring again, so one full
		 * cycle takes 18 seconds.
		 */
		private Runnable runnable = new Runnable() {
			public void run() {
				Logger.i("etatag", "updating eta...");
				routeEtaTypeTextView.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.fadein));
				if (CurrentRoute.getInstance().isRouteActive()) {
					Logger.i("etatag", "route is active...");
					Logger.i("etatag", "CurrentTravelTimeMins.getInstance().getTravelTimeMins() = " + CurrentTravelTimeMins.getInstance().getTravelTimeMins());
					// A travel time of -1 triggers at most one alternate route request while
					// CallAlternateRoute is true; the flag is cleared first, so later ticks show
					// the monitoring text.
					if (CurrentTravelTimeMins.getInstance().getTravelTimeMins() == -1) {
            if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAlternateRoute", false) && TAConfigurations.getConfigurations().getBoolean("CallAlternateRoute", true)) {
            	TAConfigurations.setBoolean("CallAlternateRoute", false);

            	Logger.d("etatag", "get alternate route...");
              // The thread pool executor keeps the long retry loop in GetAltRoutesTask from
              // blocking other AsyncTasks on Honeycomb and later.
              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new GetAltRoutesTask(MapViewFragment.this.getActivity(), CurrentLocation.getInstance().getCurrentLocation(), -1, -1, CurrentRoute.getInstance().getActiveRouteID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
              } else {
                new GetAltRoutesTask(MapViewFragment.this.getActivity(), CurrentLocation.getInstance().getCurrentLocation(), -1, -1, CurrentRoute.getInstance().getActiveRouteID()).execute();
              }
            } else {
							routeEtaTypeTextView.setText(getString(R.string.MONITORING_TRAFFIC_AHEAD));
						  routeEtaTextView.setVisibility(View.GONE);
            }
					} else if (CurrentTravelTimeMins.getInstance().getTravelTimeMins() == -2) {
					  // -2 means arrival and -3 means monitoring on the route; both hide the time
					  // value.
					  routeEtaTypeTextView.setText(getString(R.string.YOU_HAVE_ARRIVED_AT_YOUR_DESTINATION));
					  routeEtaTextView.setVisibility(View.GONE);
					} else if (CurrentTravelTimeMins.getInstance().getTravelTimeMins() == -3) {
						routeEtaTypeTextView.setText(getString(R.string.MONITORING_TRAFFIC_ON_ROUTE));
					  routeEtaTextView.setVisibility(View.GONE);
					} else if (routeEtaTypeTextView.getText().toString().equalsIgnoreCase(getString(R.string.TIME_REMAINING))) {
						// The cycle step is chosen by comparing the label's current text with the
						// localized strings, so the label text is the only state of the cycle.
						routeEtaTextView.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.fadein));
						routeEtaTypeTextView.setText(getString(R.string.ARRIVAL_TIME));
						routeEtaTextView.setText(String.valueOf(CurrentTravelTimeMins.getInstance().getArrivalTime()));
						routeEtaTextView.setVisibility(View.VISIBLE);
					} else if (routeEtaTypeTextView.getText().toString().equalsIgnoreCase(getString(R.string.MONITORING_TRAFFIC_AHEAD))) {
						routeEtaTextView.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.fadein));
						routeEtaTypeTextView.setText(getString(R.string.TIME_REMAINING));
						routeEtaTextView.setText(String.valueOf(CurrentTravelTimeMins.getInstance().getRemainingTime()));
						routeEtaTextView.setVisibility(View.VISIBLE);
					} else {
						routeEtaTypeTextView.setText(getString(R.string.MONITORING_TRAFFIC_AHEAD));
					  routeEtaTextView.setVisibility(View.GONE);
					}
				} else {
					routeEtaTypeTextView.setText(getString(R.string.SELECT_ROUTE_FOR_TRAVEL_TIME));
				  routeEtaTextView.setVisibility(View.GONE);
				}
      }
		};
 	}
  
  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_view, container, false);
		return view;
	}
	
	/**
	 * The listeners were created in setUpMapIfNeeded and are removed again in onPause. With an
	 * active route, the ETA panel replaces the search bar, a new timer starts at once and repeats
	 * every 6 seconds, the traffic tiles are redrawn, the start and end pins are drawn again, and
	 * the camera fits both points.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.i("performancetag", "1");
		AdManager.setupAd(getActivity());
		Logger.i("performancetag", "2");
		
		Logger.i("performancetag", "3");
		// Registering in onResume pairs with removal in onPause, so callbacks never reach a paused
		// fragment.
		HighwayTrafficManager.getInstance().addListener(this.majorTrafficListener);
		TrafficIncidentManager.getInstance().addListener(this.trafficIncidentListener);
		TrafficCameraManager.getInstance().addListener(this.trafficCameraListener);
		TrafficManager.getInstance().addListener(this.trafficListener);
		LocationManager.getInstance(this.getActivity(), 5).addListener(this.locationListener);
		Logger.i("performancetag", "4");
		
		Logger.i("performancetag", "5");
		if (CurrentRoute.getInstance().isRouteActive()) {
			// Route details are offered only when directions and distances are both present and
			// the feature flag is on (default on).
			if (CurrentRoute.getInstance().getDirections() != null &&  
				  CurrentRoute.getInstance().getDistances() != null &&
    			TAConfigurations.getConfigurations().getBoolean("EnableFeatureRouteDetails", true)) {
    		routeDetailsButton.setVisibility(View.VISIBLE);
    		routeDetailsButtonBackground.setVisibility(View.VISIBLE);
    	} else {
    		routeDetailsButton.setVisibility(View.GONE);
    		routeDetailsButtonBackground.setVisibility(View.GONE);
    	}
			etaLayout.setVisibility(View.VISIBLE);
  		etaLayout.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.enter_from_right));
  		searchDestinationLayout.setVisibility(View.GONE);
    	                        	  		
    	// A new Timer is needed each time because onPause cancels the old one.
    	etaTimer = new Timer();
      etaTimer.schedule(new UpdateEtaTask(), 0, 6000); //every 6 seconds

	    trafficTileOverlay.clearTileCache();
	    
	    // Old pins are cleared first so resuming does not stack duplicate start and end markers.
	    MapUtilities.clearMarker(this.getActivity(), CurrentMapObjects.getInstance().getStartMarker());
			MapUtilities.clearMarker(this.getActivity(), CurrentMapObjects.getInstance().getEndMarker());
			
			// Bounds include only the points that are set; the camera fits them only when a
			// destination exists, so the builder has at least one point when built.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			if (CurrentRoute.getInstance().getStartPoint() != null) {
				builder.include(new LatLng(CurrentRoute.getInstance().getStartPoint().latitude, CurrentRoute.getInstance().getStartPoint().longitude));
				MapUtilities.drawMarker(this.getActivity(), mapView, R.drawable.startpin, CurrentRoute.getInstance().getStartPoint(), MapUtilities.MARKER_TYPE_START);
			}
	    if (CurrentRoute.getInstance().getDestinationPoint() != null) {
				builder.include(new LatLng(CurrentRoute.getInstance().getDestinationPoint().latitude, CurrentRoute.getInstance().getDestinationPoint().longitude));
	    	MapUtilities.drawMarker(this.getActivity(), mapView, R.drawable.endpin, CurrentRoute.getInstance().getDestinationPoint(), MapUtilities.MARKER_TYPE_DESTINATION);
	    	
				// newLatLngBounds with padding throws IllegalStateException if the map has not
				// been laid out yet; the exception is ignored and the camera stays where it is.
				try {
		      mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) Utilities.convertPxToDp(getActivity().getResources(), 50)));
				} catch (IllegalStateException e) {
					//do nothing
				}
	    }
		} else {
  		// With no active route the null checks allow for views or a timer that were never set.
  		routeDetailsButton.setVisibility(View.GONE);
  		routeDetailsButtonBackground.setVisibility(View.GONE);
    	if (etaTimer != null)
      	etaTimer.cancel();
    	if (etaLayout != null)
      	etaLayout.setVisibility(View.GONE);
    	if (searchDestinationLayout != null)
      	searchDestinationLayout.setVisibility(View.VISIBLE);
		}
		Logger.i("performancetag", "6");
	}
	
	@Override
  public void onLowMemory() {
		super.onLowMemory();	
		// Dropping both tile caches frees their bitmaps; tiles are drawn again when the map next
		// needs them.
		highwayTileOverlay.clearTileCache();
		trafficTileOverlay.clearTileCache();
	}
	
	@Override
	public void onPause() {
		super.onPause();
    //clear the tile cache so the tiles are redrawn
  	highwayTileOverlay.clearTileCache();
  	// Both caches are dropped so the overlays draw fresh tiles with the latest data on return.
  	trafficTileOverlay.clearTileCache();
  	// The listeners onResume adds are removed here.
  	HighwayTrafficManager.getInstance().removeListener(this.majorTrafficListener);
  	TrafficIncidentManager.getInstance().removeListener(this.trafficIncidentListener);
  	TrafficCameraManager.getInstance().removeListener(this.trafficCameraListener);
  	TrafficManager.getInstance().removeListener(this.trafficListener);
  	LocationManager.getInstance(this.getActivity(), 5).removeListener(this.locationListener);

  	// The timer is cancelled only when a route is active; onResume makes a new one.
  	if (CurrentRoute.getInstance().isRouteActive()) {
    	  etaLayout.setVisibility(View.VISIBLE);
    	  searchDestinationLayout.setVisibility(View.GONE);
        if (etaTimer != null)
          etaTimer.cancel();
    } else {
    	  etaLayout.setVisibility(View.GONE);
    	  searchDestinationLayout.setVisibility(View.VISIBLE);
    }
	}
	
	/**
	 * Binds the route details panel that the route details button fills and slides up; the hide
	 * icon slides it away.
	 */
	private void setUpRouteDetailsLayout() {
		if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty()) {
  		TextView routeDetailsLabel = (TextView) this.getActivity().findViewById(R.id.tv_details_of_trip);
  		routeDetailsLabel.setTypeface(Utilities.getTypeFace(this.getActivity(), TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
  	}
    routeDetailsLayoutView = (LinearLayout) MapViewFragment.this.getActivity().findViewById(R.id.layout_route_details);
    routeDetailsList = (LinearLayout) MapViewFragment.this.getActivity().findViewById(R.id.route_details_list);
	  
    hideRouteDetailsImageView = (ImageView) getActivity().findViewById(R.id.iv_hide_route_details);
  	hideRouteDetailsImageView.setColorFilter(getResources().getColor(R.color.white));
  	hideRouteDetailsImageView.setOnClickListener(new OnClickListener() {
      @Override
			public void onClick(View v) {
      	ClickStreamV2.logEvent("Map View - [Hide Route Details]");
	    	routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
	      routeDetailsLayoutView.setVisibility(View.GONE);
			}
    });
	}
	
	/**
	 * The activity, location, starting adjusted coordinates and route id are fixed at
	 * construction. doInBackground runs the blocking request loop, and onPostExecute runs on the
	 * UI thread to offer the first returned route in ReroutingAlertActivity.
	 */
	class GetAltRoutesTask extends AsyncTask<Void, Void, Void> {
  	/**
  	 * Written on the background thread and read in onPostExecute, which runs after doInBackground
  	 * completes.
  	 */
  	private FindAltRoutesResponse altRoutesResponse;
  	private Context activity;
  	private Location location;
  	private double adj_lat;
  	private double adj_log;
  	private String routeProfileId;
  	
  	public GetAltRoutesTask(Context activity, Location location, double adj_lat, double adj_log, String routeProfileId) {
  		this.activity = activity;
  		this.location = location; 
  		this.adj_lat = adj_lat;
  		this.adj_log = adj_log;
  		this.routeProfileId = routeProfileId;
    }
    @Override
    protected Void doInBackground(Void... params) {
    	getAlternateRoutes(adj_lat, adj_log);
    	return null;
    }
    @Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    	// Only the first route is offered; with no response or an empty list nothing happens.
    	if (altRoutesResponse != null && altRoutesResponse.getRoutes().length > 0) {
			  Intent intent = new Intent(MapViewFragment.this.getActivity(), ReroutingAlertActivity.class);
			  intent.putExtra("Route", altRoutesResponse.getRoutes()[0]);
			  MapViewFragment.this.getActivity().startActivity(intent);
    	}
    }
    /**
     * Retries once a second while the server gives no answer, or answers status 1 with an empty
     * route list. Each retry feeds back the adjusted coordinates from the previous response. There
     * is no retry limit, and any exception ends the attempt with only a printed stack trace.
     */
    private void getAlternateRoutes(double adj_lat, double adj_log) {
      try {
      	altRoutesResponse = ServerDelegate.getAltRouteFinderResponseFromServer(location, adj_lat, adj_log, routeProfileId);
      	Logger.d("altroutetag", "statusCode = " + (altRoutesResponse != null ? altRoutesResponse.getStatusCode() : null));
        // A status of 1 with an empty route list is handled the same as no response.
        if (altRoutesResponse == null || (altRoutesResponse.getStatusCode() == 1 && altRoutesResponse.getRoutes().length == 0)) {
      		//sleep for 1 second, then call again
      		try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
      		if (altRoutesResponse != null)
      			getAlternateRoutes(altRoutesResponse.getAdjustedLatitude(), altRoutesResponse.getAdjustedLongitude());
      		else
      			getAlternateRoutes(-1, -1);
      	}
      } catch (Exception e) {
      	e.printStackTrace();
      }
    }
  }
  
  /**
   * Returning true tells the detector to keep following the gesture, which onFling needs.
   */
  @Override
	public boolean onDown(MotionEvent event) {
  	Logger.d("gesturetag", "onDown: " + event.toString()); 
    return true;
  } 

  /**
   * A fling in any direction or speed closes whichever of the two panels is open.
   */
  @Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
  	Logger.d("gesturetag", "onFling: " + event1.toString() + event2.toString());
  	if (reportTrafficLayout.getVisibility() == View.VISIBLE) {
			reportTrafficLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
  		reportTrafficLayout.setVisibility(View.GONE);
  	}
  	if (layersLayout.getVisibility() == View.VISIBLE) {
			layersLayout.startAnimation(AnimationUtils.loadAnimation(MapViewFragment.this.getActivity(), R.anim.exit_to_bottom));
  	  layersLayout.setVisibility(View.GONE);
  	}
    return true;
  }

  @Override
	public void onLongPress(MotionEvent event) {
  	Logger.d("gesturetag", "onLongPress: " + event.toString()); 
  }

  /**
   * Returns true, so scrolls on the panels are consumed after being logged.
   */
  @Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
  	Logger.d("gesturetag", "onScroll: " + e1.toString() + e2.toString());
    return true;
  }

  @Override
  public void onShowPress(MotionEvent event) {
  	Logger.d("gesturetag", "onShowPress: " + event.toString());
  }

  @Override
	public boolean onSingleTapUp(MotionEvent event) {
  	Logger.d("gesturetag", "onSingleTapUp: " + event.toString()); 
    return true;
  }
  
  /**
   * Plays the audio alert for an incident marker. onPreExecute stops any playing alert on the UI
   * thread, doInBackground parses the snippet JSON into Mp3 entries with Gson and hands them to
   * AlertsManager.processMp3s, and onPostExecute falls back when processing reports false.
   */
  private class GetIncidentTask extends AsyncTask<String, Void, Boolean> {
  	@Override
  	protected void onPreExecute() {
  		super.onPreExecute();
  		
  		AlertsManager.getInstance().stopAndClearPlayer();
  		Toast.makeText(MapViewFragment.this.getActivity(), MapViewFragment.this.getString(R.string.Loading_alert), Toast.LENGTH_SHORT).show();
    }
  	@Override
  	protected Boolean doInBackground(String... mp3List) {
  		Gson gson = new Gson();
  		// Only the first argument is read; the caller always passes a single snippet.
  		return AlertsManager.getInstance().processMp3s(gson.fromJson(mp3List[0], Mp3[].class));
    }
  	@Override
    protected void onPostExecute(Boolean isMp3sProcessed) {
      super.onPostExecute(isMp3sProcessed);
      
      if (!isMp3sProcessed) {
    		// With the 511NY feature a stock clip is played instead of the incident audio; other
    		// builds only show an error toast.
    		if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {//in New York
    			
    			String mp3File;
    			// The clip is chosen by comparing marker_type with the icon file names, ignoring
    			// case; any other value, including null, gets the generic issue clip.
    			if ("accident_icon.png".equalsIgnoreCase(marker_type)) {
		      	mp3File = "rs_mara_511_reported_accident_v5.mp3";
    			} else if ("incident_icon.png".equalsIgnoreCase(marker_type)) {
		      	mp3File = "rs_mara_511_reported_incident_v5.mp3";
    			} else if ("closure_icon.png".equalsIgnoreCase(marker_type)) {
		      	mp3File = "rs_mara_511_reported_closure_v5.mp3";
    			} else if ("construction_icon.png".equalsIgnoreCase(marker_type)) {
		      	mp3File = "rs_mara_511_reported_construction_v5.mp3";
    			} else {
		      	mp3File = "rs_mara_511_reported_issue_v5.mp3";
    			}
          AlertsManager.getInstance().processMp3(new Mp3(mp3File));
    		} else {
    	    Toast.makeText(MapViewFragment.this.getActivity(), 
        			MapViewFragment.this.getString(R.string.Error_loading_alerts__please_try_again_later), 
        			Toast.LENGTH_SHORT).show();
    		}
    	}
    }
  }
}
