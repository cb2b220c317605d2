package com.ixbenix.ta.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixbenix.ta.android.adapters.ExpandableListAdapter;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.cache.CurrentWayPoints;
import com.ixbenix.ta.android.json.AddDestinationProfileResponse;
import com.ixbenix.ta.android.json.AddRouteProfileResponse;
import com.ixbenix.ta.android.json.Address;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.NotificationData;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.json.Point;
import com.ixbenix.ta.android.json.Profile;
import com.ixbenix.ta.android.json.ResponseRouteSelection;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.json.WayPoints;
import com.ixbenix.ta.android.managers.AdManager;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * RouteFinderActivity is the activity that allows the user to plot a
 * route between a start and a destination.
 */
public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener{
                
        public static final int MAX_NUM_OF_RECENT_TO_DISPLAY = 10;
        public static final int MAX_NUM_OF_SAVED_TO_DISPLAY = 2;
        /**
         * Index of the page last chosen in viewPager. It is assigned only in onPageSelected and is
         * never reset when a new result replaces routes. The tile overlay, the start button, the
         * road-closure check, the pager adapter's saveRoute and the details list all use it to
         * pick the route they work on.
         */
        protected int selectedPageIndex = 0;

		/**
		 * Static tooltip that the footer, both address fields and the route details button remove
		 * when they are touched. Each of those places checks it for null first, because nothing in
		 * this class assigns it.
		 */
		private static TAToolTip saveRouteToolTip;
        private FragmentActivity activity;
                
        private ViewPager viewPager;
        private ImageView hideRouteDetailsImageView;
        /**
         * These panels and the two toggle layouts are static so that the static nested
         * RouteInfoFragment can show, hide and test them without holding a reference to the
         * activity. Each onCreate assigns them again from the new layout.
         */
        private static LinearLayout routeDetailsLayoutView;
        private static LinearLayout roadClosureLayoutView;
        private static LinearLayout optionsLayoutView;
        private static LinearLayout saveRouteLayoutView;
        private static LinearLayout saveDestinationLayoutView;
        private ImageView backButton;
        private Button optionsButton;
        private LinearLayout searchDestinationLayout;
        private LinearLayout routeButtons;
        private Button startButton;
        private Button saveRouteButton;
        private Button addWayPointsButton;        
        private Button saveDestinationButton;        
        /**
         * Toggle selection encodes the routing mode that every request handler tests. Only transit
         * selected means transit routing, only drive selected means plain drive routing, and
         * neither selected means drive routing with the extra true argument.
         */
        private static LinearLayout driveToggleButton;
        private static LinearLayout transitToggleButton;
        private LinearLayout routeDetailsList;
        private ProgressBar progressBar;
        
        private ExpandableListView recentExpandableListView;
        
        private GoogleMap mapView;
        
        private RoutePagerAdapter routePagerAdapter;
        
        private Context context;
        private TileOverlay routeTileOverlay;        
        
        /**
         * Text of the magnified map's spinner actions. The spinner list and the accept handler in
         * setUpMapMagnifiedIfNeeded use the same wording as string literals, so any change to a
         * label has to be made in all of those places together.
         */
        private final String SET_START_POINT = "Set as Start Point";
        private final String SET_DESTINATION_POINT = "Set as Destination Point";
        private final String ADD_WAY_POINT = "Add as Way Point";
        private final String CLEAR_WAY_POINTS = "Clear all Way Points";
        
        /**
         * Static flag written by every route listener callback and read by RouteInfoFragment when
         * a page is built. It decides whether a page keeps its "checking for delays" spinner or
         * hides it. The transit listener always sets it to true.
         */
        private static boolean mIsTimedOut = false;
        
        
        /**
         * The two ends of the route, passed to every route request. lat and log hold the point
         * used for routing. actual_lat and actual_log, when non-zero, hold a second point that the
         * start button and the destination pin prefer. Handlers replace or edit one of these
         * before each request.
         */
        private DestinationProfile startProfile;
        private DestinationProfile destinationProfile;
        
        /**
         * Passed to the destination marker drawing so the pin can show the saved state. It is set
         * true only after a destination save, and every new route request resets it to false.
         */
        private boolean isDestinationSaved = false;
        private ImageView slideDownButton;
        private ImageView slideDownSaveRouteButton;
        private ImageView slideDownSaveDestinationButton;
        private ImageView slideDownRoadClosureButton;
        /**
         * Routes from the latest listener result. The pager's page count, the option dots, the
         * tile overlay, the details list and the start and save buttons all read it. It starts as
         * an empty list, so the pager shows no pages before the first answer.
         */
        private ArrayList<Routes> routes;
        
        private int GPS_fix = 0;
        
        /**
         * Group titles of the recent list, rebuilt by refreshRecentList. The child click handler
         * compares a tapped child's group title against the MainActivity constants to decide what
         * the tap does.
         */
        private ArrayList<String> headerList;
        private ExpandableListAdapter listAdapter;
        private TextView roadClosureTextView;
        
        private LinearLayout mapMagnifiedLayout;
        
        private ImageView swapAddressesImageView;
        
        private AutoCompleteTextView startAddressAutoCompleteTextView;
        private AutoCompleteTextView destinationAddressAutoCompleteTextView;
        
        /* Status variable to check whether we have started drawing hubs. */
        private boolean isHubsDrawn = false;
        
        private RouteManager.RouteListener routeListener;
        
        private TransitRouteManager.TransitRouteListener transitRouteListener;
        private GestureDetectorCompat mDetector;
        
        private ToolTipRelativeLayout toolTipRelativeLayout;
        private EditText routeNameEditText;
        private EditText destinationNameEditText;
        private ImageView avoidTollImageView;
            private ImageView avoidHighwayImageView;
        /**
         * Avoid-toll and avoid-highway values as they were at setup, or at the last options-panel
         * close that changed them. Closing the panel compares the current toggles against these
         * values to decide whether routes must be requested again.
         */
        private boolean previousAvoidToll;
        private boolean previousAvoidHighway;
        /**
         * Set true before each new route request. The first listener result for that request then
         * fits the camera to the route and checks for road closures, and it clears the flag so
         * later results for the same request leave the camera where the user put it.
         */
        private boolean zoomPanIntoMap = true;
        /**
         * Views inside the notification dialog built in setupSaveNotificationLayout. They are kept
         * in fields because the save-route thread reads the time picker and the day checkboxes
         * when it builds the NotificationData.
         */
        private TimePicker notificationTimePicker;
        private CheckBox monCheckBox;
        private CheckBox tueCheckBox;
        private CheckBox wedCheckBox;
        private CheckBox thuCheckBox;
        private CheckBox friCheckBox;
        private CheckBox satCheckBox;
        private CheckBox sunCheckBox;
        private CheckBox enableNotificationCheckBox;
        
        /**
         * Stays null until the first map long-press. setUpMapMagnifiedIfNeeded tests it to know
         * whether the magnified map fragment and mapViewMagnified still have to be looked up.
         */
        private Fragment mapViewMagnifiedFragment;

        private GoogleMap mapViewMagnified;
        
        @Override
        protected void onStart() {
                // Analytics sessions open in onStart and close in onStop. onResume and onPause
                // make the matching resume and pause calls.
                super.onStart();
                ClickStreamV2.onStartSession(this);
        }

        @Override
        protected void onStop() {
                super.onStop();
                ClickStreamV2.onEndSession(this);
        }

	/**
	 * Initialises an instance of the class RouteFinderActivity and performs
	 * all required set up.
	 * <p>
	 * Keeps the screen on, sets the activity view layout to be
	 * <code>activity_route_finder</code> and sets the stream audio control
	 * level to that for music volume.
	 * <p>
	 * The OnItemClickListeners, OnEditorActionListeners and
	 * OnFocusChangeListeners for the AutoCompleteTextViews
	 * <code>startAddressAutoCompleteTextView</code> and
	 * <code>destinationAddressAutoCompleteTextView</code> are provisioned to
	 * process the start point and end point locations chosen by the user and
	 * to display the recent locations list when the views gain focus.
	 * <p>
	 * The gesture detector <code>mDetector</code> handles touches on the
	 * options, save destination, save route and road closure layouts.
	 * <p>
	 * The adapter <code>routePagerAdapter</code> is set for the view pager
	 * <code>viewPager</code>, and a handler is provided for the case when the
	 * page is changed.
	 * <p>
	 * The OnClickListener for the button <code>startButton</code> starts the
	 * task which activates the selected route.
	 * <p>
	 * The OnClickListener for <code>swapAddressesImageView</code> reverses
	 * the start and destination locations and requests new routes.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Utilities.keepScreenOn(this);
		setContentView(R.layout.activity_route_finder);
		// Makes the hardware volume keys adjust the music stream, not the ringer, while this
		// screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		// activity and context both refer to this instance, so the anonymous listeners below can
		// pass it to helpers without writing RouteFinderActivity.this.
		activity = this;
		context = this;
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setColorFilter(getResources().getColor(R.color.primary_bg));
		// The on-screen back icon logs the event and finishes at once. It skips the panel-by-panel
		// closing that the device back key runs in onBackPressed.
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View view ) {
				ClickStreamV2.logEvent("Route Finder - [Back]", "Pressed From:", "App");
				RouteFinderActivity.this.finish();
			}
		});
		View footerView = findViewById(R.id.footer);
		footerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				if( saveRouteToolTip != null) {
					saveRouteToolTip.removeToolTip();
				}
			}
		});
		// Runs before the other setup so that the static toggle layouts exist and already hold the
		// mode taken from the intent. The later code in this method that calls isSelected on them
		// depends on that.
		setupTransitDriveToggle();
		
		swapAddressesImageView = (ImageView) findViewById(R.id.btn_swap_addresses);
		swapAddressesImageView.setColorFilter(getResources().getColor(R.color.primary_bg));
		startAddressAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.tv_start_address);
		destinationAddressAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.tv_destination_address);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		routeButtons = (LinearLayout) findViewById(R.id.route_buttons);
		// A single PlacesAutoCompleteAdapter instance serves both address fields. The item clicks
		// and the search-key handlers below both take suggestions from it, including getItem(0) as
		// the default choice.
		final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(this, R.layout.layout_list_item);
		startAddressAutoCompleteTextView.setSelectAllOnFocus(true);
		startAddressAutoCompleteTextView.setAdapter(adapter);
		// A tapped suggestion is shown in the field and passed to selectItem(false, ...).
		// selectItem resolves it to coordinates on a worker thread, stores it as the new start and
		// then requests routes.
		startAddressAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
				startAddressAutoCompleteTextView.setText(((Address)adapterView.getItemAtPosition(position)).getAddress());
				selectItem(false, (Address)adapterView.getItemAtPosition(position));
			}
		});
		// Handles the keyboard search key in two cases and returns true when it consumes the key.
		// When neither case applies it returns false, so the key gets its default handling.
		startAddressAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				// Case 1 is an empty start with a typed destination. The empty start stands for
				// the current location only if the start hint mentions My Location. Otherwise the
				// key is consumed and nothing is requested.
				if( actionId == EditorInfo.IME_ACTION_SEARCH 
						&& (startAddressAutoCompleteTextView.getText().toString().equalsIgnoreCase("") 
						&& !destinationAddressAutoCompleteTextView.getText().toString().equalsIgnoreCase("")) ) {
					if( startAddressAutoCompleteTextView.getHint().toString().contains("My Location") ) {
						// The new start holds only the current GPS coordinates, so the old start's
						// name, address and actual point are dropped along with it.
						startProfile = new DestinationProfile();
						startProfile.setLat(CurrentLocation.getInstance().getCurrentLocation().getLatitude());
						startProfile.setLog(CurrentLocation.getInstance().getCurrentLocation().getLongitude());
						MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
						// We need to clear the way point markers and remove the route from the map.
						routeTileOverlay.setVisible(false);
						// Reset that comes before every new route request in this class.
						// Saved-route flags are cleared because the set of pages will change, the
						// progress bar shows and the route buttons hide until a listener answers,
						// the road closure panel closes, and zoomPanIntoMap is set so the answer
						// moves the camera.
						isDestinationSaved = false;
						routePagerAdapter.clearSavedRoutes();
						progressBar.setVisibility(View.VISIBLE);
						routeButtons.setVisibility(View.GONE);
						showHideRoadClosureLayoutView(false);
						zoomPanIntoMap = true;
						// Three-way mode dispatch used throughout this class. In this case
						// RouteManager is given null for the start, while TransitRouteManager is
						// given startProfile.
						if( transitToggleButton.isSelected() ) {
							TransitRouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile);
						} else if( !driveToggleButton.isSelected() && !transitToggleButton.isSelected() ) {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, null, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null, true);
						} else {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, null, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
						}
						hideKeyboard(false);
					}
					return true;
				}
				// Case 2 is a start field with text while the shared adapter has a first
				// suggestion. Pressing search then takes that first suggestion, exactly as if it
				// had been tapped.
				if( actionId == EditorInfo.IME_ACTION_SEARCH 
						&& !startAddressAutoCompleteTextView.getText().toString().equalsIgnoreCase("") 
						&& adapter.getItem(0) != null ) {
					startAddressAutoCompleteTextView.setText(adapter.getItem(0).getAddress());
					selectItem(false, adapter.getItem(0));
					return true;
				}
				return false;
			}
		});
		// On losing focus the field selects all its text, so the next tap or typing replaces it.
		// On gaining focus the recent list slides up from the bottom if it was hidden, and the ad
		// space is hidden to make room for it.
		startAddressAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if( !hasFocus ) {
					startAddressAutoCompleteTextView.selectAll();
				} else {
					if( findViewById(R.id.recent_list).getVisibility() != View.VISIBLE ) {
						if( saveRouteToolTip != null) {
							saveRouteToolTip.removeToolTip();
						}
						findViewById(R.id.recent_list).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
						findViewById(R.id.recent_list).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.ad_space).setVisibility(View.GONE);
				}
			}
		});
		destinationAddressAutoCompleteTextView.setSelectAllOnFocus(true);
		destinationAddressAutoCompleteTextView.setAdapter(adapter);
		// Destination counterpart of the start field's item click. The chosen suggestion is
		// resolved through selectItem(true, ...) and becomes destinationProfile.
		destinationAddressAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
				destinationAddressAutoCompleteTextView.setText(adapter.getItem(position).getAddress());
				selectItem(true, adapter.getItem(position));
			}
		});
		// Mirrors the start field's search-key handling with the two roles swapped. In case 1 the
		// current GPS position is written into a new destinationProfile, and RouteManager is given
		// null for the destination.
		destinationAddressAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				if( actionId == EditorInfo.IME_ACTION_SEARCH 
						&& (destinationAddressAutoCompleteTextView.getText().toString().equalsIgnoreCase("") 
						&& !startAddressAutoCompleteTextView.getText().toString().equalsIgnoreCase("")) ) {
					if( destinationAddressAutoCompleteTextView.getHint().toString().contains("My Location") ) {
						destinationProfile = new DestinationProfile();
						destinationProfile.setLat(CurrentLocation.getInstance().getCurrentLocation().getLatitude());
						destinationProfile.setLog(CurrentLocation.getInstance().getCurrentLocation().getLongitude());
						MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
						// We need to clear the way point markers and remove the route from the map.
						routeTileOverlay.setVisible(false);
						isDestinationSaved = false;
						routePagerAdapter.clearSavedRoutes();
						progressBar.setVisibility(View.VISIBLE);
						routeButtons.setVisibility(View.GONE);
						showHideRoadClosureLayoutView(false);
						zoomPanIntoMap = true;
						if( transitToggleButton.isSelected() ) {
							TransitRouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile);
						} else if( !driveToggleButton.isSelected() && !transitToggleButton.isSelected() ) {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, null, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null, true);
						} else {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, null, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
						}
						hideKeyboard(false);
					}
					return true;
				}
				if( actionId == EditorInfo.IME_ACTION_SEARCH 
						&& !destinationAddressAutoCompleteTextView.getText().toString().equalsIgnoreCase("") 
						&& adapter.getItem(0) != null ) {
					destinationAddressAutoCompleteTextView.setText(adapter.getItem(0).getAddress());
					selectItem(true, adapter.getItem(0));
					return true;
				}
				return false;
			}
		});
		// Same focus behaviour as the start field: select all on leaving, and reveal the recent
		// list and hide the ad space on entering.
		destinationAddressAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if( !hasFocus ) {
					destinationAddressAutoCompleteTextView.selectAll();
				} else {
					if( findViewById(R.id.recent_list).getVisibility() != View.VISIBLE ) {
						if( saveRouteToolTip != null) {
							saveRouteToolTip.removeToolTip();
						}
						findViewById(R.id.recent_list).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
						findViewById(R.id.recent_list).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.ad_space).setVisibility(View.GONE);
				}
			}
		});
		startButton = (Button) findViewById(R.id.btn_start);
		optionsButton = (Button)findViewById(R.id.btn_options);
		
		searchDestinationLayout = (LinearLayout) findViewById(R.id.search_destination_layout);
		
		// setUpMapIfNeeded also loads startProfile and destinationProfile from the intent and
		// creates both route listeners. So it has to run before any handler that can read those
		// fields and before onResume registers the listeners.
		setUpMapIfNeeded();
		
		setUpRecentList();

		// Needs optionsButton, looked up a few steps earlier, because it attaches the button's
		// click listener.
		setUpOptionsLayout();
		
		setUpSaveDestinationLayout();
		
		setUpSaveRouteLayout();
		
		setUpRoadClosureLayout();
		
		setUpRouteDetailsLayout();
		
		if( driveToggleButton.isSelected() && TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false) ) {
			Toast.makeText(context, getString(R.string.Tap_Transit_to_save_time_to_your_destination), Toast.LENGTH_LONG).show();
		}
		// Route options only apply to driving, so the options button starts disabled in transit
		// mode. toggleDriveOrTransit enables or disables it again whenever the mode changes.
		if( transitToggleButton.isSelected() ) {
			optionsButton.setEnabled(false);
		}
		if( !driveToggleButton.isSelected() && !transitToggleButton.isSelected() && TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false) ) {
			Toast.makeText(context, getString(R.string.Change_transit_Hub_by_selecting_another_Hub_marker), Toast.LENGTH_SHORT).show();
		}
		
		// The activity itself is the gesture listener. Touches on the four sliding panels are fed
		// to one detector, so a fling on any of them closes every open panel through onFling.
		// Returning the detector's result lets the panel keep receiving the rest of the gesture.
		mDetector = new GestureDetectorCompat(this, this);
		optionsLayoutView.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch( View v, MotionEvent event ) {
        		return mDetector.onTouchEvent(event);
        	}
		});
		saveDestinationLayoutView.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch( View v, MotionEvent event ) {
        		return mDetector.onTouchEvent(event);
        	}
		});
		saveRouteLayoutView.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch( View v, MotionEvent event ) {
        		return mDetector.onTouchEvent(event);
        	}
		});
		roadClosureLayoutView.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch( View v, MotionEvent event ) {
        		return mDetector.onTouchEvent(event);
        	}
		});
		
		// Created empty before the adapter, so the adapter's getCount returns 0 until a listener
		// result replaces the list.
		routes = new ArrayList<Routes>();
		routePagerAdapter = new RoutePagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(routePagerAdapter);
		// Keeps up to three pages on each side of the current page alive instead of the default
		// one.
		viewPager.setOffscreenPageLimit(3);
		// On each selection the details list and option dots update at once, while the map redraw
		// waits 500 ms. A new selection cancels a redraw that is still pending, so swiping fast
		// across several pages redraws only the page where the user stops.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			// Redraws the pins and re-renders the overlay for the new selectedPageIndex, then fits
			// the camera to that route. It closes the road closure panel first, so the panel
			// reopens only if the newly selected route has a closure.
			Runnable redrawMapRunnable = new Runnable() {
				@Override
				public void run() {
					drawStartAndDestinationPin(isDestinationSaved);
					// Tiles that were already drawn still show the previous route. Clearing the
					// cache makes the canvas tile provider paint them again from the new
					// selection.
					routeTileOverlay.clearTileCache();
					routeTileOverlay.setVisible(true);
					MapUtilities.zoomPanIntoMap(activity, mapView, routes.get(selectedPageIndex).getPolylines());
					showHideRoadClosureLayoutView(false);
					if( checkIfRoadClosureExists() ) {
						showHideRoadClosureLayoutView(true);
					}
				}
			};
			@Override
			public void onPageScrollStateChanged( int state ) { }

			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) { }

			@Override
			public void onPageSelected( int pageIndex ) {             
				mainHandler.removeCallbacks(redrawMapRunnable);
				selectedPageIndex = pageIndex;
				Utilities.updateDetailsOfTrip(activity, 
						(ScrollView)findViewById(R.id.route_details_list_sv), 
						routeDetailsList, 
						routes.get(selectedPageIndex).getLegsInstructions(), 
						routes.get(selectedPageIndex).getLegsLengthsKM(), 
						null);
				LinearLayout routeOptionsLayout = (LinearLayout) findViewById(R.id.layout_route_option);
				routeOptionsLayout.removeAllViews();
				// Builds one dot per route, using the selected image for the chosen page. For
				// example, 3 routes with page 1 selected gives plain, selected, plain.
				for( int i = 0 ; i < routes.size() ; i++ ) {
					ImageView imageView = new ImageView(getApplicationContext());
					imageView.setPadding(5, 0, 5, 2);
					if( selectedPageIndex == i ) {
						imageView.setImageResource(R.drawable.ic_option_selected);
					} else {
						imageView.setImageResource(R.drawable.ic_option);
					}
					routeOptionsLayout.addView(imageView);
				}
				mainHandler.postDelayed(redrawMapRunnable, 500);
			}
		});

		// Activates the selected route through ActivateRouteTask, passing both address texts and
		// both end points. Each coordinate prefers its actual value whenever that value is
		// non-zero, chosen one coordinate at a time: actual_lat 43.6 with actual_log 0 gives
		// (43.6, log).
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				ClickStreamV2.logEvent("Route Finder - [Start]");
				// From Honeycomb on, plain execute() runs tasks one after another on a single
				// thread. Naming the thread pool executor lets this task run alongside other
				// tasks. Older versions simply call execute().
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
					new ActivateRouteTask(
						activity
						, startAddressAutoCompleteTextView.getText().toString()
						, destinationAddressAutoCompleteTextView.getText().toString()
						, routes.get(selectedPageIndex)
						, false
						, new LatLng(startProfile.getActual_lat() != 0.0 ? startProfile.getActual_lat() : startProfile.getLat(), startProfile.getActual_log() != 0.0 ? startProfile.getActual_log() : startProfile.getLog())
						, new LatLng(destinationProfile.getActual_lat() != 0.0 ? destinationProfile.getActual_lat() : destinationProfile.getLat(), destinationProfile.getActual_log() != 0.0 ? destinationProfile.getActual_log() : destinationProfile.getLog())
					).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					new ActivateRouteTask(
						activity
						, startAddressAutoCompleteTextView.getText().toString()
						, destinationAddressAutoCompleteTextView.getText().toString()
						, routes.get(selectedPageIndex)
						, false
						, new LatLng(startProfile.getActual_lat() != 0.0 ? startProfile.getActual_lat() : startProfile.getLat(), startProfile.getActual_log() != 0.0 ? startProfile.getActual_log() : startProfile.getLog())
						, new LatLng(destinationProfile.getActual_lat() != 0.0 ? destinationProfile.getActual_lat() : destinationProfile.getLat(), destinationProfile.getActual_log() != 0.0 ? destinationProfile.getActual_log() : destinationProfile.getLog())
					).execute(new Void[0]);
				}
			}
		});
		
		// Swaps start and destination. With both fields empty, only the My Location hint moves to
		// the other field. Otherwise the texts are exchanged, the hints follow, both profiles are
		// rebuilt with their roles reversed, and routes are requested again.
		swapAddressesImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Pins are removed before the swap so the old start and destination markers do not
				// stay on the map while the new request runs.
				MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getStartMarker());
				MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getEndMarker());
				MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getActualEndMarker());
				MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getTransitDetailMarkers());
				String startAddress = startAddressAutoCompleteTextView.getText().toString();
				String destinationAddress = destinationAddressAutoCompleteTextView.getText().toString();
				// With both fields empty there is nothing to exchange, so only the hints change,
				// and no request is made in this branch.
				if( startAddress.equalsIgnoreCase("") && destinationAddress.equalsIgnoreCase("") ) {
					if( startAddressAutoCompleteTextView.getHint().toString().contains("My Location") ) {
						startAddressAutoCompleteTextView.setHint("Enter Start");
						destinationAddressAutoCompleteTextView.setHint("Destination: My Location");
					} else {
						startAddressAutoCompleteTextView.setHint("Start: My Location");
						destinationAddressAutoCompleteTextView.setHint("Enter Destination");
					}
				} else {
					ClickStreamV2.logEvent("Route Finder - [Reverse Addresses]");
					// Only a destination was typed. It moves into the start field, and the
					// now-empty destination field stands for My Location.
					if( startAddress.equalsIgnoreCase("") ) {
						startAddressAutoCompleteTextView.setText(destinationAddress);
						destinationAddressAutoCompleteTextView.setText("");
						startAddressAutoCompleteTextView.setHint("Enter Start");
						destinationAddressAutoCompleteTextView.setHint("Destination: My Location");
					} else if( destinationAddress.equalsIgnoreCase("") ) {
						startAddressAutoCompleteTextView.setText("");
						destinationAddressAutoCompleteTextView.setText(startAddress);
						startAddressAutoCompleteTextView.setHint("Start: My Location");
						destinationAddressAutoCompleteTextView.setHint("Enter Destination");
					} else {
						startAddressAutoCompleteTextView.setText(destinationAddress);
						destinationAddressAutoCompleteTextView.setText(startAddress);
						if( startAddressAutoCompleteTextView.getHint().toString().contains("My Location") ) {
							startAddressAutoCompleteTextView.setHint("Enter Start");
							destinationAddressAutoCompleteTextView.setHint("Destination: My Location");
						} else {
							startAddressAutoCompleteTextView.setHint("Start: My Location");
							destinationAddressAutoCompleteTextView.setHint("Enter Destination");
						}
					}
					// The new destination is built from the old start. In plain drive mode all
					// four coordinates are copied unchanged. Otherwise it depends on whether the
					// old destination had an actual point: with start lat 43.1, destination lat
					// 43.9 and destination actual_lat 43.5, the result is lat 43.9 and actual_lat
					// 43.1. With destination actual_lat 0, the result is lat 43.1 and actual_lat
					// 0.
					DestinationProfile tempDestinationProfile = new DestinationProfile();
					tempDestinationProfile.setDestination_id(startProfile.getDestination_id());
					tempDestinationProfile.setAddress(startProfile.getAddress());
					if( !transitToggleButton.isSelected() && ( driveToggleButton.isSelected() || driveToggleButton.isSelected() ) ) {
						tempDestinationProfile.setLat(startProfile.getLat());
						tempDestinationProfile.setLog(startProfile.getLog());
						tempDestinationProfile.setActual_lat(startProfile.getActual_lat());
						tempDestinationProfile.setActual_log(startProfile.getActual_log());
					} else {
						tempDestinationProfile.setLat(destinationProfile.getActual_lat() == 0 ? startProfile.getLat() : destinationProfile.getLat());
						tempDestinationProfile.setLog(destinationProfile.getActual_log() == 0  ? startProfile.getLog() : destinationProfile.getLog());
						tempDestinationProfile.setActual_lat(destinationProfile.getActual_lat() == 0 ? 0.0 : startProfile.getLat());
						tempDestinationProfile.setActual_log(destinationProfile.getActual_log() == 0 ? 0.0 : startProfile.getLog());
					}
					tempDestinationProfile.setName(startProfile.getName());
					tempDestinationProfile.setRecentTime(startProfile.getRecentTime());
					
					// The new start is built from the old destination. In plain drive mode its
					// coordinates are copied as they are. Otherwise it keeps a single point and
					// clears actual: destination lat 43.9 with actual_lat 43.5 gives start lat
					// 43.5, while an actual_lat of 0 or of 43.9 gives 43.9.
					DestinationProfile tempStartProfile = new DestinationProfile();
					tempStartProfile.setDestination_id(destinationProfile.getDestination_id());
					tempStartProfile.setAddress(destinationProfile.getAddress());
					if( !transitToggleButton.isSelected() && ( driveToggleButton.isSelected() || driveToggleButton.isSelected() ) ) {
						tempStartProfile.setLat(destinationProfile.getLat());
						tempStartProfile.setLog(destinationProfile.getLog());
						tempStartProfile.setActual_lat(destinationProfile.getActual_lat());
						tempStartProfile.setActual_log(destinationProfile.getActual_log());
					} else {
						// The former destination becomes the start, preferring its actual location when it differs from the stored one.
						tempStartProfile.setLat(destinationProfile.getActual_lat() != 0 && destinationProfile.getActual_lat() != destinationProfile.getLat() ? destinationProfile.getActual_lat() : destinationProfile.getLat());
						tempStartProfile.setLog(destinationProfile.getActual_log() != 0 && destinationProfile.getActual_log() != destinationProfile.getLog() ? destinationProfile.getActual_log() : destinationProfile.getLog());
						tempStartProfile.setActual_lat(0.0);
						tempStartProfile.setActual_log(0.0);
					}
					tempStartProfile.setName(destinationProfile.getName());
					tempStartProfile.setRecentTime(destinationProfile.getRecentTime());
					
					// The fields are assigned only after both temporaries are complete, because
					// each temporary was built from the other field's old value.
					startProfile = tempStartProfile;
					destinationProfile = tempDestinationProfile;
					// The addresses are taken from the fields, which already hold the swapped
					// text, replacing the addresses copied from the old profiles.
					startProfile.setAddress(startAddressAutoCompleteTextView.getText().toString());
					destinationProfile.setAddress(destinationAddressAutoCompleteTextView.getText().toString());
					
					MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
					// We need to clear the way point markers and remove the route from the map.
					routeTileOverlay.setVisible(false);
					
					isDestinationSaved = false;
					routePagerAdapter.clearSavedRoutes();
					progressBar.setVisibility(View.VISIBLE);
					routeButtons.setVisibility(View.GONE);
					showHideRoadClosureLayoutView(false);
					zoomPanIntoMap = true;
					if( transitToggleButton.isSelected() ) {
						TransitRouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile);
					} else if( !driveToggleButton.isSelected() && !driveToggleButton.isSelected() ) {
						RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null, true);
					} else {
						RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
					}
					hideKeyboard(false);
				}
			}
		});
	}

    // Counts road closures touching the start, the destination or the selected route's points.
    private boolean checkIfRoadClosureExists() {
        // Road closures are only checked when the POI feature is enabled. Otherwise the method
        // reports none and leaves the text view unchanged.
        if (!TAConfigurations.getConfigurations().getBoolean("EnableFeaturePOI", false)) {
            return false;
        }

        // Only drive mode is checked. Transit mode and the neither-selected mode always return
        // false.
        if (driveToggleButton.isSelected()) {
            int size = 0;
            GetPoisInfoResponse poiResponse = Utilities.getPoisInfoResponse();
            int index = 0;
            // Falls back to route 0 when selectedPageIndex points past the end of the current
            // list, for example after a new result brought fewer routes.
            if (selectedPageIndex < routes.size())
                index = selectedPageIndex;

            // Scans the POIs of type 20001 that carry extra attribute 2000101. That attribute's
            // value is parsed as a float and used as the radius of a bounds box around the POI.
            for (PoiType poiObj : poiResponse.getPOITypes()) {
                if (poiObj.getCode() == 20001) {
                    for (Poi poi : poiObj.getPois()) {
                        if (poi.getExtraPOIAttrsHashMap().get("2000101") != null) {
                            LatLngBounds roadClosureBounds = Utilities.getBoundsWithRadius(new LatLng(poi.getLat(), poi.getLng()), Float.parseFloat(poi.getExtraPOIAttrsHashMap().get("2000101")));
                            // Each POI counts at most once. The start is tested first, then the
                            // destination, then the selected route's sorted points, stopping at
                            // the first point that falls inside. Each match writes that POI's
                            // description into the text view.
                            if (roadClosureBounds.contains(new LatLng(startProfile.getLat(), startProfile.getLog()))) {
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
                            // As soon as two POIs have matched, the text becomes a fixed
                            // multiple-closures message and the method returns. With three
                            // matching POIs, the third is never examined.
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

            // Exactly one match leaves that POI's own description in the text view and reports a
            // closure.
            if (size >= 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the starting mode from intent extras and wires the two toggles. Drive is selected
     * first, so with the transit feature off the toggles and legends stay hidden and the screen
     * runs in drive mode. With the feature on, DriveSelected, DriveTransitSelected and
     * TransitSelected are checked in that order, and the first extra that is present and true
     * wins. DriveTransitSelected deselects and hides both toggles, which is the neither-selected
     * mode the rest of the class tests for.
     */
    private void setupTransitDriveToggle() {
        LinearLayout driveTransitToggleLayout = (LinearLayout) findViewById(R.id.driveTransitToggleLayout);

        LinearLayout trafficTransitLegendLayout = (LinearLayout) findViewById(R.id.traffic_transit_legend_layout);
        LinearLayout roadConditionTransitLegendLayout = (LinearLayout) findViewById(R.id.road_condition_transit_legend_layout);

        driveToggleButton = (LinearLayout) findViewById(R.id.tb_drive);
        transitToggleButton = (LinearLayout) findViewById(R.id.tb_transit);

        driveToggleButton.setSelected(true);

        if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false)) {
            driveTransitToggleLayout.setVisibility(View.VISIBLE);
            trafficTransitLegendLayout.setVisibility(View.VISIBLE);
            roadConditionTransitLegendLayout.setVisibility(View.VISIBLE);

            if (getIntent().hasExtra("DriveSelected") && getIntent().getBooleanExtra("DriveSelected", false)) {
                driveToggleButton.setSelected(true);
                transitToggleButton.setSelected(false);

            } else if (getIntent().hasExtra("DriveTransitSelected") && getIntent().getBooleanExtra("DriveTransitSelected", false)) {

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

            // Each tap flips both toggles, so after any tap exactly one is selected, and then
            // requests routes in the new mode. Tapping the toggle that is already selected
            // switches to the other mode.
            transitToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

    /**
     * Removes every pin, including waypoints and transit detail markers, because the old drawing
     * belongs to the previous mode. It then runs the usual reset and requests routes from
     * RouteManager with the options button enabled, or from TransitRouteManager with it disabled.
     * RouteManager is given null for waypoints here.
     */
    private void toggleDriveOrTransit(boolean isDriveToggleSelected) {
        MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
        MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getStartMarker());
        MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getEndMarker());
        MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getActualEndMarker());
        MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getTransitDetailMarkers());

        routeTileOverlay.setVisible(false);

        isDestinationSaved = false;
        routePagerAdapter.clearSavedRoutes();
        progressBar.setVisibility(View.VISIBLE);
        routeButtons.setVisibility(View.GONE);
        showHideRoadClosureLayoutView(false);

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
            optionsButton.setEnabled(false);
            TransitRouteManager.getInstance().startGettingRouteSelectionsThread(
                    activity,
                    startProfile,
                    destinationProfile
            );
        }
    }

	/**
	 * Sets up the expandable list of recent, saved and community entries. Its group titles come
	 * from headerList, which refreshRecentList fills. refreshRecentList runs in onResume and again
	 * after each selectItem.
	 */
	private void setUpRecentList() {
		recentExpandableListView = (ExpandableListView) findViewById(R.id.elv_recent);
		recentExpandableListView.startAnimation(AnimationUtils
				.loadAnimation(activity, R.anim.enter_from_bottom));
		recentExpandableListView.setGroupIndicator(null);

		headerList = new ArrayList<String>();

		listAdapter = new ExpandableListAdapter(this, headerList);
		recentExpandableListView.setAdapter(listAdapter);

		// Touching the list hides the keyboard for both fields. The listener returns false, so the
		// list still scrolls and handles taps itself.
		recentExpandableListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						startAddressAutoCompleteTextView.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(destinationAddressAutoCompleteTextView
						.getWindowToken(), 0);
				return false;
			}
		});

		// Returning true marks group clicks as handled, so tapping a header never collapses its
		// group. refreshRecentList expands every group after each refresh.
		recentExpandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView arg0,
							View arg1, int arg2, long arg3) {
						return true;
					}
				});

		// A child tap is routed by its group's title to searchRecent, searchDestination or
		// activateRoute. childPosition is then used as an index into the matching
		// CurrentFavouriteLists list. Returning false leaves the tap to the list's default
		// handling.
		recentExpandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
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

					// A recent entry is either a saved route or a destination. A route gets its
					// recent time refreshed, is activated, and the user goes back to MainActivity.
					// A destination fills whichever address field has focus and starts a new route
					// request.
					private void searchRecent(int childPosition) {
						Profile profile = CurrentFavouriteLists.getInstance()
								.getRecentSearches().get(childPosition);
						if (profile instanceof RouteProfile) {
							try {
								// Stamps the current time on every favourite route equal to the
								// chosen one. A non-zero recent time is what makes
								// refreshRecentList consider a saved route for the recent group.
								for (int i = 0; i < CurrentFavouriteLists
										.getInstance().getFavouriteRoutes()
										.size(); i++) {
									if (CurrentFavouriteLists.getInstance()
											.getFavouriteRoutes().get(i).equals(
													profile)) {
										CurrentFavouriteLists.getInstance()
												.getFavouriteRoutes().get(i)
												.setRecentTime(
														System.currentTimeMillis());
									}
								}

								ClickStreamV2.logSelectedItemEvent(
									"Recent List - [Selected item...]", ((RouteProfile) profile).getName(), "Recent", "Route");

								// Activation, the intent and finish all run inside the try. If any
								// of them throws, the stack trace is printed and the steps after
								// the failing call do not run.
								RouteManager.getInstance().activateRoute(
										(RouteProfile) CurrentFavouriteLists.getInstance()
												.getRecentSearches().get(
														childPosition), false);

								// After activation the user returns to MainActivity and this
								// screen finishes. The flags are the same pair used by
								// activateRoute.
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
							// The entry replaces the profile of whichever field has focus. If
							// neither field is focused, no profile changes, but the reset and the
							// request below still run.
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
							
							// The order of the last two cases differs from the other handlers but
							// gives the same result. Drive or transit selected means plain drive
							// routing, and only the neither-selected mode adds the true argument.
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

					// Handles a saved-route tap. It stamps the time on every favourite route equal
					// to the chosen one, logs the choice, activates the route and returns to
					// MainActivity. Any exception is printed and the screen stays open.
					private void activateRoute(int childPosition) {
						try {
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
							// CLEAR_TOP with SINGLE_TOP reuses the MainActivity below and drops the
							// screens above it, as in searchRecent.
							intent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Copies the name, address, lat and log of a saved destination or community
					// favourite into a fresh profile, and stamps the source entry's recent time.
					// The copy, not the source entry, becomes the start or destination, depending
					// on which field has focus.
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

						// The destination branch stores the copy in destinationProfile and passes
						// the same object to RouteManager, so both refer to one profile.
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
							// destinationProfile is replaced only in this branch. If neither field
							// has focus, no request is made and only the markers are cleared and
							// the keyboard hidden.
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

						// Runs for both branches and for the no-focus case, closing the recent
						// list and the keyboard.
						hideKeyboard(false);
					}
				});

	}

	private void setUpRouteDetailsLayout() {
		// An empty CustomHeaderFont setting keeps the layout's own font. Any other value is loaded
		// through Utilities.getTypeFace and applied to the panel header.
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

		// Hiding the details panel only slides it away. Its contents stay as they are and are
		// refreshed again by page changes or marker taps.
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

	/**
	 * Method call to set-up slidable save destination layout components
	 * with event handlers. 
	 */
	private void setUpSaveDestinationLayout() {
		if (!TAConfigurations.getConfigurations()
				.getString("CustomHeaderFont", "").isEmpty()) {
			((TextView) findViewById(R.id.tv_save_destination))
					.setTypeface(Utilities.getTypeFace(this,
							TAConfigurations.getConfigurations().getString(
									"CustomHeaderFont", "")));
			((TextView) findViewById(R.id.tv_would_this_be_a_destination))
					.setTypeface(Utilities.getTypeFace(this,
							TAConfigurations.getConfigurations().getString(
									"CustomHeaderFont", "")));
		}
		saveDestinationLayoutView = ((LinearLayout) findViewById(R.id.layout_save_destination));
		slideDownSaveDestinationButton = ((ImageView) findViewById(R.id.btn_slide_down_save_destination));
		slideDownSaveDestinationButton.setColorFilter(getResources().getColor(
				R.color.popup_font));
		destinationNameEditText = ((EditText) findViewById(R.id.et_input_destination_name));

		saveDestinationButton = (Button) findViewById(R.id.btn_save_destination_in_options);
		// Checks that a destination name and a destination address were typed. It then writes both
		// into destinationProfile and saves on a background thread. A missing field shows a toast
		// and does nothing else.
		saveDestinationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) RouteFinderActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(routeNameEditText.getWindowToken(),
						0);

				if (destinationNameEditText.getText().toString().isEmpty()) {
					Toast.makeText(
							TAContext.getAppContext(),
							getString(R.string.Please_enter_a_destination_name_before_saving),
							Toast.LENGTH_LONG).show();
				} else if (destinationAddressAutoCompleteTextView.getText()
						.toString().isEmpty()) {
					Toast.makeText(
							TAContext.getAppContext(),
							getString(R.string.Please_enter_the_destination_address_before_saving),
							Toast.LENGTH_LONG).show();
				} else {
					destinationProfile.setName(destinationNameEditText
							.getText().toString());
					destinationProfile.setAddress(destinationAddressAutoCompleteTextView
							.getText().toString());
					
					Toast.makeText(
							TAContext.getAppContext(),
							TAContext.getAppContext().getString(R.string.Saving_destination), 
							Toast.LENGTH_LONG).show();

					ClickStreamV2.logEvent("Route Finder - Save Destination - [Save...]",
							"Name:", destinationProfile.getName());
					
					(new Thread(new Runnable() {
						public void run() {
							try {
								// The UI is updated first, before the server call: the pin is
								// redrawn as saved, a "Destination saved" toast appears and the
								// panel closes. The screen therefore does not wait for the
								// network, and a later server failure shows a toast without taking
								// the saved pin back.
								RouteFinderActivity.this
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												isDestinationSaved = true; 
												drawStartAndDestinationPin(isDestinationSaved);

												Toast.makeText(
														TAContext
																.getAppContext(),
														getString(R.string.Destination_saved),
														Toast.LENGTH_SHORT)
														.show();
												showHideDestinationLayoutView();

											}
										});

								// Runs on the background thread. A null response means no answer
								// came back, and it leads to the connection-error toast.
								final AddDestinationProfileResponse response = ServerDelegate
										.addDestination(destinationProfile);

								if (response != null) {
									// Stores the server's id on the profile, then reloads the
									// favourite destinations using the _Re-entrys setting, which
									// defaults to 3 when it is absent.
									destinationProfile.setDestination_id(response
											.getDestinationId());

									CurrentFavouriteLists
											.getInstance()
											.updateFavouriteDestinations(
													context,
													TAConfigurations
															.getConfigurations()
															.getInt("_Re-entrys",
																	3));

									RouteFinderActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// An empty error message means the save succeeded. A
													// destination named home or work, in any case, then
													// sets the matching IsHomeAddressSure or
													// IsWorkAddressSure flag.
													if (!response
															.getError_msg()
															.equalsIgnoreCase(
																	"")) {
														Toast.makeText(
																TAContext
																		.getAppContext(),
																getString(R.string.Error)
																		+ ": "
																		+ response
																				.getError_msg(),
																Toast.LENGTH_SHORT)
																.show();
													} else if(destinationProfile.getName().toLowerCase().equalsIgnoreCase("HOME")) {
														TAConfigurations.setBoolean(
																"IsHomeAddressSure", 
																true);
													} else if(destinationProfile.getName().toLowerCase().equalsIgnoreCase("WORK")) {
														TAConfigurations.setBoolean(
																"IsWorkAddressSure", 
																true);
													}
												}
											});
								} else {
									RouteFinderActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															TAContext
																	.getAppContext(),
															getString(R.string.Error_connecting_to_servers),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
								}
							} catch (Exception e) {

								// Any exception on the thread is only printed, and no toast is
								// shown for it.
								e.printStackTrace();
							}
						}
					})).start();

				}

			}
		});

		// The toggle is run from a touch listener rather than a click listener. Returning false
		// leaves the event to the view's own handling.
		slideDownSaveDestinationButton
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						showHideDestinationLayoutView();
						return false;
					}
				});

	}
	
	/**
	 * Removes the start, destination, actual-destination and transit detail markers, then draws
	 * them again for the current routes. Callers use it after new results, on page changes and
	 * after a destination save.
	 */
	protected void drawStartAndDestinationPin(boolean isDestinationSaved) {
		MapUtilities.clearMarker(activity, CurrentMapObjects
				.getInstance().getStartMarker());
		MapUtilities.clearMarker(activity, CurrentMapObjects
				.getInstance().getEndMarker());
		MapUtilities.clearMarker(activity, CurrentMapObjects
				.getInstance().getActualEndMarker());
		
		MapUtilities.clearMarkers(activity, CurrentMapObjects
				.getInstance().getTransitDetailMarkers());

		// Nothing is redrawn until there is a first route with at least one polyline, so before a
		// result arrives the old markers are removed and nothing replaces them.
		if (routes.size() > 0 && routes.get(0).getPolylines().size() > 0) {
			MapUtilities.drawMarker(activity, mapView, R.drawable.startpin,
					new LatLng(startProfile.getLat(), startProfile.getLog()), MapUtilities.MARKER_TYPE_START);
			// The destination label is the text before the first comma in the destination field,
			// so "A, B, C" gives "A". When the field is empty the label is "My Location".
			String destinationName = "";
			
			if(destinationAddressAutoCompleteTextView.getText()
					.toString().equalsIgnoreCase("")) {
				destinationName = "My Location";
			} else {
				destinationName = destinationAddressAutoCompleteTextView
						.getText().toString().split(",")[0];
			}
			
			// Transit detail markers are drawn from the legs of routes.get(0).
			MapUtilities.drawTransitDetailMarkers(activity, mapView, 
					routes.get(0).getLegsInstructions());
			
			// In the neither-selected mode the POI markers of type 10002 are drawn once per
			// activity. isHubsDrawn keeps later redraws from adding them a second time.
			if(!driveToggleButton.isSelected() && !transitToggleButton.isSelected() 
					&& !isHubsDrawn) {
				isHubsDrawn = true;
				MapUtilities.drawPoiMarkers(activity, mapView, 10002);
			}
			
			// In drive mode, when the destination has an actual point that differs from lat and
			// log in both coordinates, an ic_parking pin goes at lat/log and the destination pin
			// goes at the actual point. Otherwise a single destination pin is placed, each
			// coordinate taken from actual when it is non-zero and from lat or log when it is
			// zero.
			if((driveToggleButton.isSelected()) && 
					(destinationProfile.getActual_lat() != 0.0) && 
					(destinationProfile.getActual_log() != 0.0) &&
					(destinationProfile.getActual_lat() != destinationProfile.getLat()) && 
					(destinationProfile.getActual_log() != destinationProfile.getLog())) {
				MapUtilities.drawMarker(activity, mapView, R.drawable.ic_parking, 
						new LatLng(destinationProfile.getLat(), destinationProfile.getLog()), 
						MapUtilities.MARKER_TYPE_ACTUAL_DESTINATION);
				
				MapUtilities.drawDestinationMarker(activity, mapView,
						new LatLng(destinationProfile.getActual_lat(), destinationProfile.getActual_log()),
						destinationName, isDestinationSaved);
			} else {
				MapUtilities.drawDestinationMarker(activity, mapView, 
						new LatLng(destinationProfile.getActual_lat() != 0.0 ? destinationProfile.getActual_lat() : destinationProfile.getLat(), 
								destinationProfile.getActual_log() != 0.0 ? destinationProfile.getActual_log() : destinationProfile.getLog()), 
								destinationName, isDestinationSaved);
			}
		}
	}

	/**
	 * Shows/Hides road closure layout, depending on forceOpen parameter.
	 * @param forceOpen opens the road closure layout and hides the other panels; otherwise closes it.
	 */
	@SuppressWarnings("deprecation")
	protected void showHideRoadClosureLayoutView(boolean forceOpen) {
		// Does nothing when the POI feature is off, so callers can call it in every mode without
		// checking the flag themselves.
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeaturePOI", false)) {
			if (!forceOpen) {
				// Closing always restores the ad space, even when the panel was already hidden.
				findViewById(R.id.ad_space).setVisibility(View.VISIBLE);
				if (roadClosureLayoutView.getVisibility() == View.VISIBLE) {
					roadClosureLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.exit_to_bottom));
					roadClosureLayoutView.setVisibility(View.GONE);
				}
			} else {
				ClickStreamV2.logEvent("Route Finder - [Display Road Closure]");
				// Opening first closes the save destination, save route and options panels, so the
				// road closure panel is the only one of those on screen. The route details panel
				// is not touched.
				if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
					ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]",
							"Gesture:", "Tap");
					saveDestinationLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.exit_to_bottom));
					saveDestinationLayoutView.setVisibility(View.GONE);
				}
				if (saveRouteLayoutView.getVisibility() == View.VISIBLE) {
					ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]",
							"Gesture:", "Tap");
					saveRouteLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.exit_to_bottom));
					saveRouteLayoutView.setVisibility(View.GONE);
				}
				if (optionsLayoutView.getVisibility() == View.VISIBLE) {
					ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]",
							"Gesture:", "Tap");
					optionsLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.exit_to_bottom));
					optionsLayoutView.setVisibility(View.GONE);
				}
				if (roadClosureLayoutView.getVisibility() == View.GONE) {
					roadClosureLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.enter_from_bottom));
					roadClosureLayoutView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows/Hides save destination layout, depending on current visibility.
	 */
	protected void showHideDestinationLayoutView() {
		// Closing restores the ad space. Opening hides the save route, options and road closure
		// panels and the ad space before this panel slides up.
		if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
			findViewById(R.id.ad_space).setVisibility(View.VISIBLE);
			ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]",
					"Gesture:", "Tap");
			saveDestinationLayoutView.startAnimation(AnimationUtils
					.loadAnimation(getApplicationContext(),
							R.anim.exit_to_bottom));
			saveDestinationLayoutView.setVisibility(View.GONE);
		} else {
			ClickStreamV2.logEvent("Route Finder - [Save Destination]");
			if (saveRouteLayoutView.getVisibility() == View.VISIBLE) {
				ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]",
						"Gesture:", "Tap");
				saveRouteLayoutView.startAnimation(AnimationUtils
						.loadAnimation(getApplicationContext(),
								R.anim.exit_to_bottom));
				saveRouteLayoutView.setVisibility(View.GONE);
			}
			if (optionsLayoutView.getVisibility() == View.VISIBLE) {
				ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]",
						"Gesture:", "Tap");
				optionsLayoutView.startAnimation(AnimationUtils
						.loadAnimation(getApplicationContext(),
								R.anim.exit_to_bottom));
				optionsLayoutView.setVisibility(View.GONE);
			}
			if (roadClosureLayoutView.getVisibility() == View.VISIBLE) {
				ClickStreamV2.logEvent(
						"Route Finder - [Hide Road Closure]", "Gesture:",
						"Tap");
				roadClosureLayoutView.startAnimation(AnimationUtils
						.loadAnimation(getApplicationContext(),
								R.anim.exit_to_bottom));
				roadClosureLayoutView.setVisibility(View.GONE);
			}
			findViewById(R.id.ad_space).setVisibility(View.GONE);
			saveDestinationLayoutView.startAnimation(AnimationUtils
					.loadAnimation(getApplicationContext(),
							R.anim.enter_from_bottom));
			saveDestinationLayoutView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Method call to set-up slidable road closure layout components
	 * with event handlers. 
	 */
	private void setUpRoadClosureLayout() {
		roadClosureLayoutView = ((LinearLayout) findViewById(R.id.layout_road_closure));
		slideDownRoadClosureButton = ((ImageView) findViewById(R.id.btn_slide_down_road_closure));
		slideDownRoadClosureButton.setColorFilter(getResources().getColor(
				R.color.popup_font));
		roadClosureTextView = ((TextView) findViewById(R.id.txt_road_closure));

		// Hides the panel from a touch listener and returns false so the event still reaches the
		// button view.
		slideDownRoadClosureButton
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						roadClosureLayoutView
								.startAnimation(AnimationUtils.loadAnimation(
										getApplicationContext(),
										R.anim.exit_to_bottom));
						
						roadClosureLayoutView.setVisibility(View.GONE);
						return false;
					}
				});

	}

    /**
     * Wires the save route panel: the optional header font, the notification dialog, the
     * slide-down toggle and the save button with its background save.
     */
    private void setUpSaveRouteLayout() {

        if (!TAConfigurations.getConfigurations().getString(
                "CustomHeaderFont", "").isEmpty()) {
            ((TextView) findViewById(R.id.tv_save_route))
                    .setTypeface(Utilities.getTypeFace(this, TAConfigurations
                            .getConfigurations().getString("CustomHeaderFont",
                                    "")));
            ((TextView) findViewById(R.id.tv_would_this_be_a_route))
                    .setTypeface(Utilities.getTypeFace(this, TAConfigurations
                            .getConfigurations().getString("CustomHeaderFont",
                                    "")));
        }

        saveRouteLayoutView = (LinearLayout) findViewById(R.id.layout_save_route);

        slideDownSaveRouteButton = (ImageView) findViewById(R.id.btn_slide_down_save_route);
        slideDownSaveRouteButton.setColorFilter(getResources().getColor(
                R.color.popup_font));

        routeNameEditText = (EditText) findViewById(R.id.et_input_route_name);

        saveRouteButton = (Button) findViewById(R.id.btn_save_route_in_options);

        // Has to run before any save, because the save thread reads the enable checkbox, the time
        // picker and the day checkboxes that this method looks up.
        setupSaveNotificationLayout();

        slideDownSaveRouteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                showHideRouteLayoutView();

                return false;
            }
        });

        // Route names must not be empty and must not start with "To " (case-sensitive, including
        // the space). "To work" is rejected, while "Towork" and "to work" are accepted.
        saveRouteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Close the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(routeNameEditText.getWindowToken(),
                        0);

                if (routeNameEditText.getText().toString().isEmpty()) {
                    Toast.makeText(TAContext.getAppContext(),
                            getString(R.string.Please_enter_a_route_name),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (routeNameEditText.getText().toString().startsWith("To ")) {
                        Toast.makeText(TAContext.getAppContext(),
                                getString(R.string.Invalid_route_name),
                                Toast.LENGTH_LONG).show();
                    } else {

                        ClickStreamV2.logEvent(
                                "Route Finder - Save Route - [Save...]",
                                "Name:", routeNameEditText.getText().toString());

                        Toast.makeText(
                                TAContext.getAppContext(),
                                TAContext
                                        .getAppContext()
                                        .getString(R.string.Saving_route),
                                Toast.LENGTH_LONG).show();

                        // The route is marked saved on screen before the server call. The thread
                        // then adds a profile for the selected route. On success it reloads the
                        // favourite routes and sends a notification request built from the panel's
                        // settings. On failure it shows an error toast.
                        Thread updateRouteThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Marks the page at selectedPageIndex as saved. It
                                            // runs on the UI thread because it changes the
                                            // fragment's image view.
                                            routePagerAdapter.saveRoute();
                                            Toast.makeText(TAContext.getAppContext(),
                                                    getString(R.string.Route_saved),
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                            showHideRouteLayoutView();

                                        }
                                    });

                                    // A null response, or one reporting an error, skips the
                                    // favourites reload and the notification and goes to the error
                                    // toast.
                                    final AddRouteProfileResponse response = ServerDelegate
                                            .addProfile(
                                                    routeNameEditText
                                                            .getText()
                                                            .toString(),
                                                    routes.get(selectedPageIndex),
                                                    true, false);

                                    if (response != null && !response.hasError()) {
                                        CurrentFavouriteLists
                                                .getInstance()
                                                .updateFavouriteRoutes(
                                                        context,
                                                        TAConfigurations
                                                                .getConfigurations()
                                                                .getInt(
                                                                        "_Re-entrys",
                                                                        3));

                                        // Create the notification here
                                        NotificationData notificationData = new NotificationData();
                                        // yyyyMMddHHmmss yields 14 digits, so the notification
                                        // name is the route name, then "#schedule-", then a
                                        // timestamp that changes every second.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                                "yyyyMMddHHmmss");
                                        String currentTimeStamp = simpleDateFormat
                                                .format(new Date());

                                        notificationData
                                                .setAppVersion(TAContext
                                                        .getAppVersion());
                                        notificationData
                                                .setName(routeNameEditText
                                                        .getText().toString()
                                                        + "#schedule-"
                                                        + currentTimeStamp);
                                        notificationData.setDeviceId(TAContext
                                                .getHashedDeviceID());
                                        notificationData
                                                .setRouteName(routeNameEditText
                                                        .getText().toString());
                                        notificationData
                                                .setProfileId(response
                                                        .getProfile_Id());
                                        notificationData
                                                .setIsFavourite(false);
                                        // The schedule is sent whether or not notifications were
                                        // enabled; setActive carries the checkbox state.
                                        notificationData
                                                .setActive(enableNotificationCheckBox
                                                        .isChecked());
                                        // The start time is written in 24-hour form with two
                                        // digits for each part, so hour 7 and minute 5 give
                                        // "07:05".
                                        notificationData
                                                .setStartTime(String.format(
                                                        "%02d",
                                                        notificationTimePicker
                                                                .getCurrentHour())
                                                        + ":"
                                                        + String.format(
                                                        "%02d",
                                                        notificationTimePicker
                                                                .getCurrentMinute()));
                                        notificationData
                                                .setMonday(monCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setTuesday(tueCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setWednesday(wedCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setThursday(thuCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setFriday(friCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setSaturday(satCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setSunday(sunCheckBox
                                                        .isChecked());

                                        ServerDelegate.createNotificationsRequest(notificationData);

                                        ClickStreamV2.logEvent(
                                                "Advance Monitoring - [Create...]",
                                                "Value:",
                                                notificationData.toString());

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Shows the server's message when a response came
                                                // back with an error, and a fixed text when there
                                                // was no response at all.
                                                Toast.makeText(TAContext.getAppContext(),
                                                        response != null
                                                                ? response.getError_msg()
                                                                : "Error: We have difficulty saving your route at this time due to server issues. Please try again later.",
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    // Any exception in the save, including one from the
                                    // notification step, shows the same fixed error toast.
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(TAContext.getAppContext(),
                                                    "Error: We have difficulty saving your route at this time due to server issues. Please try again later.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        updateRouteThread.start();
                    }
                }
            }
        });
    }

    /**
     * Builds the dialog used to choose notification days and a time, and ties it to the enable
     * checkbox. The dialog and its views are created once and kept in fields, so a save reads
     * whatever was chosen last.
     */
    private void setupSaveNotificationLayout() {
        enableNotificationCheckBox = (CheckBox) findViewById(R.id.cb_enable_notification);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_setup_notification);

        if (!TAConfigurations.getConfigurations().getString(
                "CustomHeaderFont", "").isEmpty()) {
            TextView textView = (TextView) dialog
                    .findViewById(R.id.TextView01);
            textView.setTypeface(Utilities.getTypeFace(this, TAConfigurations
                    .getConfigurations().getString("CustomHeaderFont", "")));
        }

        dialog.getWindow().setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        monCheckBox = (CheckBox) dialog.findViewById(R.id.cb_mon);
        tueCheckBox = (CheckBox) dialog.findViewById(R.id.cb_tue);
        wedCheckBox = (CheckBox) dialog.findViewById(R.id.cb_wed);
        thuCheckBox = (CheckBox) dialog.findViewById(R.id.cb_thu);
        friCheckBox = (CheckBox) dialog.findViewById(R.id.cb_fri);
        satCheckBox = (CheckBox) dialog.findViewById(R.id.cb_sat);
        sunCheckBox = (CheckBox) dialog.findViewById(R.id.cb_sun);

        notificationTimePicker = (TimePicker) dialog
                .findViewById(R.id.tp_notification);

        // Checking the box opens the dialog with every day ticked. Done requires at least one day
        // and writes a summary into the checkbox label, and Cancel unticks the box. Unchecking
        // resets the label; its setChecked(false) does not fire the listener again because the
        // state is already false.
        enableNotificationCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                                                 boolean isChecked) {

                        ClickStreamV2.logEvent(
                                "Route Finder - Save Route - [Toggle Advance Monitoring...]",
                                "Enabled:", isChecked);

                        if (isChecked) {
                            dialog.show();

                            // The Done and Cancel listeners are set again each time the box is
                            // checked, and each new listener replaces the previous one.
                            Button doneButton = (Button) dialog
                                    .findViewById(R.id.btn_done);
                            Button cancelButton = (Button) dialog
                                    .findViewById(R.id.btn_cancel);

                            // All seven days are ticked on every opening, so an earlier selection
                            // is not carried over to the next one.
                            monCheckBox.setChecked(true);
                            tueCheckBox.setChecked(true);
                            wedCheckBox.setChecked(true);
                            thuCheckBox.setChecked(true);
                            friCheckBox.setChecked(true);
                            satCheckBox.setChecked(true);
                            sunCheckBox.setChecked(true);

                            doneButton
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // With no day ticked, the dialog stays open and a
                                            // toast asks for at least one day.
                                            if (!monCheckBox.isChecked()
                                                    && !tueCheckBox
                                                    .isChecked()
                                                    && !wedCheckBox
                                                    .isChecked()
                                                    && !thuCheckBox
                                                    .isChecked()
                                                    && !friCheckBox
                                                    .isChecked()
                                                    && !satCheckBox
                                                    .isChecked()
                                                    && !sunCheckBox
                                                    .isChecked()) {
                                                Toast.makeText(
                                                        context,
                                                        getString(R.string.Please_select_at_least_one_day_of_the_week_to_schedule_notification),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            } else {
                                                // After the dialog closes the label is built. Hours
                                                // above 12 have 12 taken off, and hour 12 or later
                                                // gives PM: 13:05 gives "01:05 PM", 12:30 gives
                                                // "12:30 PM", and 0:15 gives "00:15 AM".
                                                dialog.dismiss();

                                                // 12-hour display of the picked time
                                                String time = new StringBuilder()
                                                        .append(String
                                                                .format(
                                                                        "%02d",
                                                                        (notificationTimePicker
                                                                                .getCurrentHour() > 12 ? notificationTimePicker
                                                                                .getCurrentHour() - 12
                                                                                : notificationTimePicker
                                                                                .getCurrentHour())))
                                                        .append(":")
                                                        .append(String
                                                                .format(
                                                                        "%02d",
                                                                        notificationTimePicker
                                                                                .getCurrentMinute()))
                                                        .append(" ")
                                                        .append(notificationTimePicker
                                                                .getCurrentHour() >= 12 ? "PM"
                                                                : "AM")
                                                        .toString();

                                                // All seven days give EVERYDAY, exactly Monday to
                                                // Friday gives WEEKDAYS, and exactly Saturday and
                                                // Sunday gives WEEKENDS. Any other set is listed
                                                // with the trailing comma removed, so Monday plus
                                                // Wednesday gives "MON, WED".
                                                String days;

                                                if (monCheckBox.isChecked()
                                                        && tueCheckBox
                                                        .isChecked()
                                                        && wedCheckBox
                                                        .isChecked()
                                                        && thuCheckBox
                                                        .isChecked()
                                                        && friCheckBox
                                                        .isChecked()
                                                        && satCheckBox
                                                        .isChecked()
                                                        && sunCheckBox
                                                        .isChecked()) {
                                                    days = "EVERYDAY";
                                                } else if (monCheckBox
                                                        .isChecked()
                                                        && tueCheckBox
                                                        .isChecked()
                                                        && wedCheckBox
                                                        .isChecked()
                                                        && thuCheckBox
                                                        .isChecked()
                                                        && friCheckBox
                                                        .isChecked()
                                                        && !satCheckBox
                                                        .isChecked()
                                                        && !sunCheckBox
                                                        .isChecked()) {
                                                    days = "WEEKDAYS";
                                                } else if (!monCheckBox
                                                        .isChecked()
                                                        && !tueCheckBox
                                                        .isChecked()
                                                        && !wedCheckBox
                                                        .isChecked()
                                                        && !thuCheckBox
                                                        .isChecked()
                                                        && !friCheckBox
                                                        .isChecked()
                                                        && satCheckBox
                                                        .isChecked()
                                                        && sunCheckBox
                                                        .isChecked()) {
                                                    days = "WEEKENDS";
                                                } else {
                                                    days = new StringBuilder()
                                                            .append(monCheckBox
                                                                    .isChecked() ? "MON, "
                                                                    : "")
                                                            .append(tueCheckBox
                                                                    .isChecked() ? "TUE, "
                                                                    : "")
                                                            .append(wedCheckBox
                                                                    .isChecked() ? "WED, "
                                                                    : "")
                                                            .append(thuCheckBox
                                                                    .isChecked() ? "THU, "
                                                                    : "")
                                                            .append(friCheckBox
                                                                    .isChecked() ? "FRI, "
                                                                    : "")
                                                            .append(satCheckBox
                                                                    .isChecked() ? "SAT, "
                                                                    : "")
                                                            .append(sunCheckBox
                                                                    .isChecked() ? "SUN, "
                                                                    : "")
                                                            .toString()
                                                            .replaceAll(
                                                                    ", $", "");
                                                }

                                                // The label becomes the time followed by the days,
                                                // for example "08:00 AM WEEKDAYS".
                                                enableNotificationCheckBox
                                                        .setText(time
                                                                + " " + days);
                                            }
                                        }
                                    });

                            cancelButton
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            ClickStreamV2.logEvent(
                                                    "Advance Monitoring - [Cancel]");

                                            dialog.dismiss();
                                            enableNotificationCheckBox.setChecked(false);
                                        }
                                    });
                        } else {
                            enableNotificationCheckBox
                                    .setText(R.string.Setup_advance_monitoring);
                            enableNotificationCheckBox.setChecked(false);
                        }
                    }
                });
    }

    /**
     * Toggles the save route panel. Closing restores the ad space. Opening hides the save
     * destination and options panels and the ad space before this panel slides up.
     */
    protected void showHideRouteLayoutView() {

        if (saveRouteLayoutView.getVisibility() == View.VISIBLE) {
            findViewById(R.id.ad_space).setVisibility(View.VISIBLE);

            ClickStreamV2.logEvent(
                    "Route Finder - Save Route - [Hide]",
                    "Gesture:", "Tap");

            saveRouteLayoutView
                    .startAnimation(AnimationUtils.loadAnimation(
                            getApplicationContext(),
                            R.anim.exit_to_bottom));
            saveRouteLayoutView.setVisibility(View.GONE);
        } else {
            ClickStreamV2.logEvent(
                    "Route Finder - [Save Route]");

            if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
                ClickStreamV2.logEvent(
                        "Route Finder - Save Destination - [Hide]",
                        "Gesture:", "Tap");

                saveDestinationLayoutView.startAnimation(AnimationUtils
                        .loadAnimation(getApplicationContext(),
                                R.anim.exit_to_bottom));
                saveDestinationLayoutView.setVisibility(View.GONE);
            }
            if (optionsLayoutView.getVisibility() == View.VISIBLE) {
                ClickStreamV2.logEvent(
                        "Route Finder - Route Options - [Hide]",
                        "Gesture:", "Tap");

                optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.exit_to_bottom));
                optionsLayoutView.setVisibility(View.GONE);
            }

            findViewById(R.id.ad_space).setVisibility(View.GONE);

            saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.enter_from_bottom));
            saveRouteLayoutView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sets up the route options panel. The avoid-toll control and its background are hidden unless
     * EnableFeatureAvoidTollRoutes is on. The previous* fields record the stored avoid settings
     * here, so that closing the panel can tell whether they changed.
     */
    private void setUpOptionsLayout() {
        if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty()) {
            ((TextView)findViewById(R.id.tv_advanced_options)).setTypeface(Utilities.getTypeFace(RouteFinderActivity.this, TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
        }

        optionsLayoutView = (LinearLayout) findViewById(R.id.layout_save_options);
        avoidHighwayImageView = (ImageView) findViewById(R.id.iv_avoid_highway);
        avoidTollImageView = (ImageView) findViewById(R.id.iv_avoid_toll);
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
        // Only tells the user to long-press the map and then toggles the panel. The waypoint
        // itself is added through the magnified map's spinner.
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
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showHideOptionsLayoutView();
                return false;
            }
        });

        // The image is the reverse of the selection: a selected (avoid) toggle shows the "off"
        // art, and an unselected one shows the "on" art.
        avoidHighwayImageView.setSelected(TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false));
        avoidTollImageView.setSelected(TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false));

        if (avoidHighwayImageView.isSelected()) {
            avoidHighwayImageView.setImageResource(R.drawable.ic_options_toggle_highway_off);
        } else {
            avoidHighwayImageView.setImageResource(R.drawable.ic_options_toggle_highway_on);
        }
        avoidHighwayImageView.setColorFilter(getResources().getColor(R.color.secondary_bg));

        if (avoidTollImageView.isSelected()) {
            avoidTollImageView.setImageResource(R.drawable.ic_options_toggle_toll_off);
        } else {
            avoidTollImageView.setImageResource(R.drawable.ic_options_toggle_toll_on);
        }
        avoidTollImageView.setColorFilter(getResources().getColor(R.color.secondary_bg));

        // Each tap flips the selection, swaps the image and stores the setting immediately. Routes
        // are requested again only when the panel closes.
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
                TAConfigurations.setBoolean("RouteOptionsAvoidHighway", avoidHighwayImageView.isSelected());
                avoidHighwayImageView.setColorFilter(getResources().getColor(R.color.secondary_bg));
            }

        });

        // Same tap behaviour as the highway toggle, stored under RouteOptionsAvoidToll.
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

    /**
     * Closing compares the avoid toggles with the previous* values. If either differs, it runs the
     * reset and requests routes with the current waypoints. Turning avoid toll on and then off
     * again before closing leaves both equal, so no request is made.
     */
    protected void showHideOptionsLayoutView() {
        if (optionsLayoutView.getVisibility() == View.VISIBLE) {
            ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]", "Gesture:", "Tap");
            optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.exit_to_bottom));
            optionsLayoutView.setVisibility(View.GONE);
            if ((previousAvoidHighway != avoidHighwayImageView.isSelected()) || (previousAvoidToll != avoidTollImageView.isSelected())) {
                // Stored before the request, so the next close compares against the settings this
                // request used.
                previousAvoidHighway = avoidHighwayImageView.isSelected();
                previousAvoidToll = avoidTollImageView.isSelected();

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
            // Every close of the panel also closes the recent list and the keyboard.
            hideKeyboard(false);
        } else {
            // Hide other layout
            ClickStreamV2.logEvent("Route Finder - [Route Options]");
            // Opening hides the save destination, save route and road closure panels before the
            // options panel slides up.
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
     * Resolves a chosen suggestion to coordinates on a background thread, stores it as the start
     * or destination, records it in the recent searches, and then requests routes on the UI
     * thread. Both field texts are read here, on the caller's thread, before the worker starts.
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
                    // A VENUE suggestion carries a POI. Its extra attributes 1000104 and 1000105
                    // are parsed into lat and log, and the POI's own coordinates become the actual
                    // point.
                    if (address.getPlaceId().equalsIgnoreCase("VENUE")) {
                        // The field text is set through runOnUiThread because this code runs on
                        // the worker thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                destinationAddressAutoCompleteTextView.setText(address.getAddress());
                            }
                        });
                        destinationProfile = new DestinationProfile();
                        destinationProfile.setAddress(address.getAddress());
                        destinationProfile.setLat(Double.parseDouble(address.getPoi().getExtraPOIAttrsHashMap().get("1000104")));
                        destinationProfile.setLog(Double.parseDouble(address.getPoi().getExtraPOIAttrsHashMap().get("1000105")));
                        destinationProfile.setActual_lat(address.getPoi().getLat());
                        destinationProfile.setActual_log(address.getPoi().getLng());
                    } else {
                        // The first word of the typed text picks the lookup. A custom place match
                        // is used first. Otherwise an integer first word uses geocoding of the
                        // address, and any other first word uses the place id. "42 Abc" gives "42"
                        // and so geocoding, while "Airport" uses the place id.
                        if (destinationAddress.contains(" ")) {
                            addressTitle = destinationAddress.substring(0,destinationAddress.indexOf(" "));
                        } else {
                            addressTitle = destinationAddress;
                        }
                        latLng = Utilities.getCustomPlace(address.getAddress());
                        if (latLng == null) {
                            if (Utilities.isInteger(addressTitle)) {
                                latLng = Utilities.getLatLongFromGeocode(address.getAddress());
                            } else {
                                latLng = Utilities.getLatLongFromPlaceId(address.getPlaceId());
                            }
                            // If every lookup fails, the point becomes (0, 0) instead of null, so
                            // the profile always receives numbers.
                            if (latLng == null) {
                                latLng = new LatLng(0,0);
                            }
                        }
                        destinationProfile = new DestinationProfile();
                        // The address stored is the typed text captured before the thread started,
                        // not the suggestion's own address.
                        destinationProfile.setAddress(destinationAddress);
                        destinationProfile.setLat(latLng.latitude);
                        destinationProfile.setLog(latLng.longitude);
                        destinationProfile.setRecentTime(System.currentTimeMillis());
                    }
                    // The new profile goes into the recently searched destinations, which
                    // refreshRecentList merges into the recent group.
                    CurrentFavouriteLists.getInstance().addRecentlySearchedDestinations(destinationProfile);
                    ClickStreamV2.logSelectedItemEvent("Route Finder - [Enter your destination...]", destinationAddress, "Autocomplete", "Address", "Destination");
                } else {
                    if (address.getPlaceId().equalsIgnoreCase("VENUE")) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                startAddressAutoCompleteTextView.setText(address.getAddress());
                            }
                        });
                        startProfile = new DestinationProfile();
                        startProfile.setAddress(address.getAddress());
                        startProfile.setLat(Double.parseDouble(address.getPoi().getExtraPOIAttrsHashMap().get("1000104")));
                        startProfile.setLog(Double.parseDouble(address.getPoi().getExtraPOIAttrsHashMap().get("1000105")));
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

                // In the neither-selected mode the destination's routing point is replaced by the
                // POI of type 10002 that lies nearest to the current location, not to the chosen
                // place. This happens whether the start or the destination was picked.
                if (!transitToggleButton.isSelected() && !driveToggleButton.isSelected()) {
                    GetPoisInfoResponse poisInfoResponse = Utilities.getPoisInfoResponse();
                    LatLng closestHubLatLng = null;
                    double closestHubDistance = 0.0;
                    if (poisInfoResponse != null) {
                        for (PoiType poiType : poisInfoResponse.getPOITypes()) {
                            if (poiType.getCode() == 10002) {
                                for (Poi poi : poiType.getPois()) {
                                    double distance = Utilities.getDistance(new LatLng(CurrentLocation.getInstance().getCurrentLocation().getLatitude(), CurrentLocation.getInstance().getCurrentLocation().getLongitude()), new LatLng(poi.getLat(), poi.getLng()));
                                    // closestHubLatLng is null only for the first POI, so that POI
                                    // is taken whatever its distance. After that, only a strictly
                                    // smaller distance replaces the current choice.
                                    if (closestHubLatLng == null || distance < closestHubDistance) {
                                        closestHubDistance = distance;
                                        closestHubLatLng = new LatLng(poi.getLat(), poi.getLng());
                                    }
                                }
                            }
                        }
                    }
                    if (closestHubLatLng != null) {
                        destinationProfile.setLat(closestHubLatLng.latitude);
                        destinationProfile.setLog(closestHubLatLng.longitude);
                        // latLng is null after a venue pick, so in that case the actual point set
                        // from the POI is kept; an origin pick keeps the destination's.
                        if (isDestination && latLng != null) {
                            destinationProfile.setActual_lat(latLng.latitude);
                            destinationProfile.setActual_log(latLng.longitude);
                        }
                    }
                }

                // Back on the UI thread the recent list is refreshed to include the new entry, and
                // then the usual reset and mode dispatch run.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshRecentList();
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
    
    
	/**
	 * Restores the ad space, hides the soft keyboard for both address fields and takes focus off
	 * them. When keepRecentListView is false and the recent list is visible, the list is hidden
	 * and routeButtons plays the exit animation.
	 */
	private void hideKeyboard(boolean keepRecentListView) {
		findViewById(R.id.ad_space).setVisibility(View.VISIBLE);
		if (!keepRecentListView
				&& findViewById(R.id.recent_list).getVisibility() == View.VISIBLE) {
			routeButtons.startAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.exit_to_bottom));
			findViewById(R.id.recent_list).setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(startAddressAutoCompleteTextView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(destinationAddressAutoCompleteTextView.getWindowToken(), 0);
		// Focus moves to a hidden view first, so clearing focus on the two fields does not hand it
		// straight back to one of them.
		findViewById(R.id.hidden_layout).requestFocus();
        startAddressAutoCompleteTextView.clearFocus();
        destinationAddressAutoCompleteTextView.clearFocus();
	}
	
	/**
	 * Shows a zoomed second map at a long-pressed point, with a spinner of actions. The fragment
	 * and map are looked up only on the first call. Every call rebuilds the spinner and sets new
	 * click listeners that replace the old ones, so the address in use is always the one from the
	 * latest long-press.
	 */
	private void setUpMapMagnifiedIfNeeded(final LatLng latLng,final String address , final Marker waypointMarker) {
	        // Do a null check to confirm that we have not already instantiated the map.
	        if (mapViewMagnifiedFragment == null) {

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
        	// Add as Way Point is offered only while the waypoint count is below WaypointMaxLimit,
        	// which defaults to 5. With 5 stored and no setting, only the start and destination
        	// options are listed.
        	if(CurrentWayPoints.getInstance().getWayPoints().size() < TAConfigurations.getConfigurations().getInt("WaypointMaxLimit", 5)){
        		list.add("Add as Way Point");
        	}     		
        	list.add("Set as Start Point");
    		list.add("Set as Destination Point");    	
        	
        	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String> (this,
        	        android.R.layout.simple_spinner_item, list);
        	
        	// attaching data adapter to spinner
        	setLocationOptionsSpinner.setAdapter(dataAdapter);
        	
        	 mapViewMagnified.getUiSettings().setZoomControlsEnabled(false);
        	 mapViewMagnified.getUiSettings().setCompassEnabled(false);
        	 // Centres on the pressed point five zoom levels below the magnified map's maximum,
        	 // with its zoom controls and compass turned off.
        	 mapViewMagnified.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapViewMagnified.getMaxZoomLevel() - 5));

        	ImageView acceptButton = (ImageView) findViewById(R.id.btn_accept);
        	ImageView dismissButton = (ImageView) findViewById(R.id.btn_dismiss);
        	ImageView deleteButton = (ImageView) findViewById(R.id.btn_delete);
        	acceptButton.setColorFilter(getResources().getColor(R.color.primary_bg));
        	dismissButton.setColorFilter(getResources().getColor(R.color.primary_bg));
        	deleteButton.setColorFilter(getResources().getColor(R.color.primary_bg));
        	
        	// The delete button appears only when a waypoint marker is passed in. onMapLongClick
        	// passes null, so it is hidden for long-presses.
        	if(waypointMarker != null){
        		deleteButton.setVisibility(View.VISIBLE);	
        	}else{
        		deleteButton.setVisibility(View.GONE);
        	}
        	
        	// Acts on the spinner's text: set the start, set the destination, add a waypoint, or
        	// clear the waypoints. Each action is followed by a reset and a request. The magnified
        	// map closes afterwards whichever branch ran.
        	acceptButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					if (setLocationOptionsSpinner.getSelectedItem().toString()
							.equalsIgnoreCase("Set as Start Point")) {
						ClickStreamV2.logEvent("Route Finder - [Add Start Point]");
						MapUtilities.clearMarkers(
								activity,
								CurrentMapObjects.getInstance()
										.getWayPointMarkers());
						startAddressAutoCompleteTextView.setText(address);
						
						startProfile = new DestinationProfile();
						startProfile.setAddress(startAddressAutoCompleteTextView.getText().toString());
						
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
						
						
						destinationProfile = new DestinationProfile();
						destinationProfile.setAddress(destinationAddressAutoCompleteTextView.getText().toString());
						// The destination point is the magnified map's current camera target.
						// Panning the small map before accepting therefore moves the point away
						// from the spot that was long-pressed.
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
						
						// The waypoint is also taken from the camera target. Markers are cleared
						// first and then redrawn from the whole list, so no marker is drawn twice.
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
					// Reached after any spinner choice, including one that matches no branch.
					mapMagnifiedLayout.setVisibility(View.GONE);
		            mapViewMagnifiedFragment.getView().setVisibility(View.GONE); 

					
				}
			});
        	
        	// Dismiss only hides the magnified map and its layout. Routes, profiles and waypoints
        	// stay unchanged.
        	dismissButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ClickStreamV2.logEvent("Route Finder - Waypoint - [Dismiss]");
					mapMagnifiedLayout.setVisibility(View.GONE);
		            mapViewMagnifiedFragment.getView().setVisibility(View.GONE);
								
				}
			});

	}

	/**
	 * Its body runs only while mapView is null. It sets up the map, the route tile overlay,
	 * long-press and marker handling, loads the start and destination from the intent or the
	 * current location, and creates both route listeners.
	 */
	private void setUpMapIfNeeded() {
		if (mapView == null) {
			mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getExtendedMap();
			mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			mapView.getUiSettings().setZoomControlsEnabled(false);
			// Starts over the configured city (CityLat and CityLon) at zoom 5. Further down, the
			// camera animates to the current location if one is known.
			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(TAConfigurations.getConfigurations().getFloat("CityLat", 43.7046f), TAConfigurations.getConfigurations().getFloat("CityLon", -79.5556f)), 5));
			// The route is painted by a canvas tile provider rather than map polylines, so showing
			// another route only needs clearTileCache and setVisible(true).
			routeTileOverlay = mapView.addTileOverlay(new TileOverlayOptions()
					.tileProvider(new CanvasTileProvider() {
						@Override
						public void onDraw(Canvas canvas, TileProjection tileProjection) {
							// Each tile draws only the polylines of the route on the currently
							// selected page, and nothing before the routes arrive.
							if (selectedPageIndex < routes.size()) {
								MapUtilities.drawRoutes(canvas, tileProjection, routes.get(selectedPageIndex).getPolylines());
							}
						}
					}));
			mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					Logger.i("camtag", "cameraPosition.zoom: " + cameraPosition.zoom);
				}
			});
			// The address lookup runs on a new thread. The Handler is created on the main thread
			// together with this listener and posts the result back to that thread.
			mapView.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

				Handler handler = new Handler();

				@Override
				public void onMapLongClick(final LatLng latLng) {
					Logger.i("maptag", "onMapLongClick...");
					Thread t = new Thread(new Runnable() {
						public void run() {
							Logger.i("maptag", "running thread...");
							final String address = Utilities.getAddressFromLatLong(latLng);
							Logger.i("maptag", "running post...");
							handler.post(new Runnable() {
								public void run() {
									Logger.i("maptag", "setup magnified map...");
									// At or above WaypointMaxLimit (default 5) the magnified map
									// does not open at all, and a toast states the limit.
									if ((CurrentWayPoints.getInstance().getWayPoints().size() < TAConfigurations.getConfigurations().getInt("WaypointMaxLimit", 5))) {
										setUpMapMagnifiedIfNeeded(latLng, address, null);
									} else {
										Toast.makeText(context, getString(R.string.You_cannot_add_more_than) + " " + TAConfigurations.getConfigurations().getInt("WaypointMaxLimit", 5) + " "
												+ getString(R.string.waypoints), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					});
					t.start();
				}
			});
			// Dispatches on the marker's cluster group. Every path, including markers that match
			// no case, returns true, which tells the map the click is handled so its default
			// marker behaviour does not run.
			mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(final Marker marker) {
					// Marker of a point of interest: route to it as the new destination
					if (marker.getClusterGroup() == 10002 && marker.getData() != null) {
						// Only lat and log of the existing destination change; its name, address
						// and actual point stay as they were.
						destinationProfile.setLat(((Poi) marker.getData()).getLat());
						destinationProfile.setLog(((Poi) marker.getData()).getLng());
						MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
						routeTileOverlay.setVisible(false);
						isDestinationSaved = false;
						routePagerAdapter.clearSavedRoutes();
						progressBar.setVisibility(View.VISIBLE);
						routeButtons.setVisibility(View.GONE);
						showHideRoadClosureLayoutView(false);
						zoomPanIntoMap = true;
						if (driveToggleButton.isSelected() || transitToggleButton.isSelected()) {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile, TAConfigurations.getConfigurations().getBoolean(
									"RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
						} else {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile, TAConfigurations.getConfigurations().getBoolean(
									"RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null, true);
						}
						hideKeyboard(false);
						return true;
					}
					// Tapping the destination pin opens the save destination panel when the
					// marker's data, read as a Boolean, is false.
					if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_DESTINATION && !((Boolean) marker.getData())) {
						showHideDestinationLayoutView();
						return true;
					}
					// Asks for confirmation before deleting a waypoint. The snippet holds the
					// waypoint's list position as text. Integer.parseInt yields an int, so
					// List.remove removes by position: "2" removes the third waypoint. The markers
					// are then redrawn and routes requested with the shorter list.
					if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_WAY_POINT) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						alertDialogBuilder.setMessage(getString(R.string.Delete_waypoint)).setCancelable(false).setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ClickStreamV2.logEvent("Route Finder - Waypoint - [Delete]");
								CurrentWayPoints.getInstance().getWayPoints().remove(Integer.parseInt(marker.getSnippet()));
								MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
								MapUtilities.drawWayPointMarkers(activity, mapView, CurrentWayPoints.getInstance().getWayPoints());
								routeTileOverlay.setVisible(false);
								isDestinationSaved = false;
								routePagerAdapter.clearSavedRoutes();
								progressBar.setVisibility(View.VISIBLE);
								routeButtons.setVisibility(View.GONE);
								showHideRoadClosureLayoutView(false);
								zoomPanIntoMap = true;
								if (transitToggleButton.isSelected()) {
									TransitRouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile);
								} else if (driveToggleButton.isSelected() || transitToggleButton.isSelected()) {
									RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile,
											TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
											TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), CurrentWayPoints.getInstance().getWayPoints());
								} else {
									RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile,
											TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
											TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), CurrentWayPoints.getInstance().getWayPoints(), true);
								}
							}
						}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						return true;
					}
					// A transit detail marker opens the route details panel for the selected
					// route, passing the marker's data string as the last argument to
					// updateDetailsOfTrip. It also hides the save destination and options panels.
					if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_TRANSIT_DETAIL && marker.getData() != null) {
						routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
						routeDetailsLayoutView.setVisibility(View.VISIBLE);
						Utilities.updateDetailsOfTrip(activity, (ScrollView) findViewById(R.id.route_details_list_sv), routeDetailsList,
								routes.get(selectedPageIndex).getLegsInstructions(), routes.get(selectedPageIndex).getLegsLengthsKM(), (String) marker.getData());
						if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
							saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.exit_to_bottom));
							saveDestinationLayoutView.setVisibility(View.GONE);
						}
						if (optionsLayoutView.getVisibility() == View.VISIBLE) {
							optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.exit_to_bottom));
							optionsLayoutView.setVisibility(View.GONE);
						}
						return true;
					}

					return true;
				}
			});
			// Without a profile in the intent, the current location (once there is a fix) is used
			// and the field shows a "My Location" hint.
			if (getIntent().hasExtra("StartProfile")) {
				// An intent profile is used as it arrives. Only a missing extra falls back to the
				// current location, and only when a fix exists.
				startProfile = (DestinationProfile) getIntent().getSerializableExtra("StartProfile");
			} else {
				startProfile = new DestinationProfile();
				if (CurrentLocation.getInstance().getCurrentLocation() != null) {
					startProfile.setLat(CurrentLocation.getInstance().getCurrentLocation().getLatitude());
					startProfile.setLog(CurrentLocation.getInstance().getCurrentLocation().getLongitude());
				}
				startAddressAutoCompleteTextView.setHint("My Location");
			}
			if (getIntent().hasExtra("DestinationProfile")) {
				destinationProfile = (DestinationProfile) getIntent().getSerializableExtra("DestinationProfile");
			} else {
				destinationProfile = new DestinationProfile();
				if (CurrentLocation.getInstance().getCurrentLocation() != null) {
					destinationProfile.setLat(CurrentLocation.getInstance().getCurrentLocation().getLatitude());
					destinationProfile.setLog(CurrentLocation.getInstance().getCurrentLocation().getLongitude());
				}
				destinationAddressAutoCompleteTextView.setHint("My Location");
			}

			// A non-empty name is shown in the field in preference to the address.
			if (startProfile.getName() != null && !startProfile.getName().equalsIgnoreCase("")) {
				startAddressAutoCompleteTextView.setText(startProfile.getName());
			} else {
				startAddressAutoCompleteTextView.setText(startProfile.getAddress());
			}
			if (destinationProfile.getName() != null && !destinationProfile.getName().equalsIgnoreCase("")) {
				destinationAddressAutoCompleteTextView.setText(destinationProfile.getName());
			} else {
				destinationAddressAutoCompleteTextView.setText(destinationProfile.getAddress());
			}
			if (CurrentLocation.getInstance().getCurrentLocation() != null) {
				LatLng latLng = new LatLng(CurrentLocation.getInstance().getCurrentLocation().getLatitude(), CurrentLocation.getInstance().getCurrentLocation().getLongitude());
				// Animates to the current location at the map's minimum zoom level.
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mapView.getMinZoomLevel());
				mapView.animateCamera(cameraUpdate);
			}
			// The body is posted with runOnUiThread so views are touched on the main thread,
			// whatever thread RouteManager calls from. isTimedOut is kept in the static flag that
			// the pages read.
			routeListener = new RouteManager.RouteListener() {

				@Override
				public void routeUpdated(final ResponseRouteSelection responseRouteSelection, final boolean isTimedOut) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mIsTimedOut = isTimedOut;

							// A result with routes shows the footer and the route buttons,
							// replaces routes and refreshes the pager. A null or empty result
							// hides the footer and shows a toast, and the previous routes stay in
							// place.
							if (responseRouteSelection != null && responseRouteSelection.getRoutes().size() != 0) {
								findViewById(R.id.footer).setVisibility(View.VISIBLE);

								Logger.d("routefinder", "routes size: " + routes.size());
								if (progressBar.getVisibility() == View.VISIBLE) {
									progressBar.setVisibility(View.GONE);
								}
								if (routeButtons.getVisibility() != View.VISIBLE) {
									routeButtons.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
									routeButtons.setVisibility(View.VISIBLE);
								}
								routes = responseRouteSelection.getRoutes();
								// With getItemPosition returning POSITION_NONE, this rebuilds
								// every page from the new list.
								routePagerAdapter.notifyDataSetChanged();

								LinearLayout pagerL = (LinearLayout) findViewById(R.id.layout_route_option);
								pagerL.removeAllViews();
								// The dots are rebuilt with the current selectedPageIndex, which
								// keeps its value from before this result.
								for (int i = 0; i < routes.size(); i++) {
									ImageView iv = new ImageView(getApplicationContext());
									iv.setPadding(2, 2, 2, 2);
									if (selectedPageIndex == i)
										iv.setImageResource(R.drawable.ic_option_selected);
									else
										iv.setImageResource(R.drawable.ic_option);
									pagerL.addView(iv);
								}

								// A non-empty error code shows the message and closes the screen,
								// even though routes were delivered with it.
								if (!responseRouteSelection.getErrorCode().equalsIgnoreCase("")) {
									Toast.makeText(getApplicationContext(), responseRouteSelection.getErrorMessage(), Toast.LENGTH_LONG).show();
									finish();
								} else {
									drawStartAndDestinationPin(isDestinationSaved);
									// Only the first result after a request fits the camera and
									// checks road closures. Later results for the same request
									// only redraw the pins and the overlay.
									if (zoomPanIntoMap) {
										zoomPanIntoMap = false;
										MapUtilities.zoomPanIntoMap(activity, mapView, routes.get(selectedPageIndex).getPolylines());
										if (checkIfRoadClosureExists()) {
											showHideRoadClosureLayoutView(true);
										}
									}
									routeTileOverlay.clearTileCache();
									routeTileOverlay.setVisible(true);
								}

							} else {
								findViewById(R.id.footer).setVisibility(View.GONE);
								Toast.makeText(context, getString(R.string.No_routes_found__please_try_later), Toast.LENGTH_SHORT).show();
							}

						}
					});

				}
			};
			// Handles results the same way as the drive listener, except that mIsTimedOut is
			// always set to true, no road closure check is made, and a transit-specific toast is
			// shown when no routes come back.
			transitRouteListener = new TransitRouteManager.TransitRouteListener() {

				@Override
				public void routeUpdated(final ResponseRouteSelection responseRouteSelection) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mIsTimedOut = true;

							if (responseRouteSelection != null && responseRouteSelection.getRoutes().size() != 0) {
								findViewById(R.id.footer).setVisibility(View.VISIBLE);

								Logger.d("routefinder", "routes size: " + routes.size());
								if (progressBar.getVisibility() == View.VISIBLE) {
									progressBar.setVisibility(View.GONE);
								}
								if (routeButtons.getVisibility() != View.VISIBLE) {
									routeButtons.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
									routeButtons.setVisibility(View.VISIBLE);
								}
								routes = responseRouteSelection.getRoutes();
								routePagerAdapter.notifyDataSetChanged();

								LinearLayout pagerL = (LinearLayout) findViewById(R.id.layout_route_option);
								pagerL.removeAllViews();
								for (int i = 0; i < routes.size(); i++) {
									ImageView iv = new ImageView(getApplicationContext());
									iv.setPadding(2, 2, 2, 2);
									if (selectedPageIndex == i)
										iv.setImageResource(R.drawable.ic_option_selected);
									else
										iv.setImageResource(R.drawable.ic_option);
									pagerL.addView(iv);
								}

								if (!responseRouteSelection.getErrorCode().equalsIgnoreCase("")) {
									Toast.makeText(getApplicationContext(), responseRouteSelection.getErrorMessage(), Toast.LENGTH_LONG).show();
									finish();
								} else {
									drawStartAndDestinationPin(isDestinationSaved);
									if (zoomPanIntoMap) {
										zoomPanIntoMap = false;
										MapUtilities.zoomPanIntoMap(activity, mapView, routes.get(selectedPageIndex).getPolylines());
									}
									routeTileOverlay.clearTileCache();
									routeTileOverlay.setVisible(true);
								}

							} else {
								findViewById(R.id.footer).setVisibility(View.GONE);
								Toast.makeText(context, getString(R.string.No_transit_routes_found), Toast.LENGTH_SHORT).show();
							}
						}
					});

				}
			};

		}
	}
	
	/**
	 * Hides the search bar when it is visible or when shouldHide is true, and otherwise slides it
	 * in from the top. With shouldHide false and the bar hidden, it appears.
	 */
	protected void showHideSearchDestinationLayout(boolean shouldHide){
		if(searchDestinationLayout.getVisibility()==View.VISIBLE||shouldHide){
			searchDestinationLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.exit_to_top));
			searchDestinationLayout.setVisibility(View.GONE);
		}
		else{
			searchDestinationLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_top));
			searchDestinationLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void finish() {
	
		super.finish();
	
	}
	
	/**
	 * Listeners are removed here and added again in onResume, so they stay registered with the
	 * managers only while this screen is resumed.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		ClickStreamV2.onPauseSession(this);
		
		RouteManager.getInstance().removeListener(routeListener);
		
		TransitRouteManager.getInstance().removeListener(transitRouteListener);
		
	}

	/**
	 * Besides registering the listeners, each resume rebuilds the recent list from
	 * CurrentFavouriteLists and closes the keyboard and the recent list.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		AdManager.setupAd(this);
				
		ClickStreamV2.onResumeSession(this);

		// Records this screen as the current activity in TAContext on every resume.
		TAContext.setCurrentActivity(this);
		
		RouteManager.getInstance().addListener(routeListener);
		
		TransitRouteManager.getInstance().addListener(transitRouteListener);
		
		refreshRecentList();
		
		hideKeyboard(false);
		
	}
	
	private void refreshRecentList(){
		// Up to five entries from each list; saved and community entries only if they were used recently
		
		Collections.sort(CurrentFavouriteLists.getInstance().getFavouriteRoutes());
		Collections.sort(CurrentFavouriteLists.getInstance().getFavouriteDestinations());
		Collections.sort(CurrentFavouriteLists.getInstance().getCommunityFavourites());
		Collections.sort(CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations());
		
		// The recent list is rebuilt from scratch each time. The limit of five counts positions,
		// not matches: if the first five of seven sorted saved routes include two with recent time
		// 0, only three are added, even when routes six and seven were used. Recently searched
		// destinations are added without the time check, and the combined list is sorted again.
		CurrentFavouriteLists.getInstance().getRecentSearches().clear();
		
		// An entry with a recent time of 0 is skipped.
		for(int i = 0;i<CurrentFavouriteLists.getInstance().getFavouriteRoutes().size()&&i<5;i++)
			if(CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(i).getRecentTime()!=0)
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(i));
		
		for(int i = 0;i<CurrentFavouriteLists.getInstance().getFavouriteDestinations().size()&&i<5;i++)
			if(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(i).getRecentTime()!=0)
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(i));
		
		for(int i = 0;i<CurrentFavouriteLists.getInstance().getCommunityFavourites().size()&&i<5;i++)
			if(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(i).getRecentTime()!=0)
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(i));
		
		for(int i = 0;i<CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().size()&&i<5;i++)
			CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().get(i));
		
		Collections.sort(CurrentFavouriteLists.getInstance().getRecentSearches());
		
		// Headers appear in a fixed order and only for lists that are not empty. The child click
		// handler relies on these exact strings.
		headerList.clear();
		if(CurrentFavouriteLists.getInstance().getRecentSearches().size()>0)
			headerList.add(MainActivity.RECENT);	
		if(CurrentFavouriteLists.getInstance().getFavouriteDestinations().size()>0)
			headerList.add(MainActivity.MENU_MAPPING_SAVED_DESTINATIONS);
		if(CurrentFavouriteLists.getInstance().getFavouriteRoutes().size()>0)
			headerList.add(MainActivity.MENU_MAPPING_SAVED_ROUTES);
		if(CurrentFavouriteLists.getInstance().getCommunityFavourites().size()>0)
			headerList.add(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES);
		
		// Every group is expanded after each refresh, and because the group click handler returns
		// true, none of them can be collapsed by tapping.
		if(listAdapter!=null){
			listAdapter.notifyDataSetChanged();
			for(int i = 0;i<listAdapter.getGroupCount();i++)
				recentExpandableListView.expandGroup(i);
		}
	}

	/**
	 * Returning true makes the detector go on to recognise the rest of the gesture, so flings on
	 * the panels are reported.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		Logger.d("gesturetag", "onDown: " + e.toString()); 
		return true;
	}

	/**
	 * Any fling, in any direction and with any velocity, on any of the four panels closes every
	 * open panel among save destination, save route, options and road closure. It then hides the
	 * keyboard and the recent list.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		Logger.d("gesturetag", "onFling: " + e1.toString()+e2.toString()); 
	
		if(saveDestinationLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]","Gesture:", "Swipe Down");
			saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			saveDestinationLayoutView.setVisibility(View.GONE);
		}
		
		if(saveRouteLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]","Gesture:", "Swipe Down");
			saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			saveRouteLayoutView.setVisibility(View.GONE);
		}
		
		if(optionsLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]","Gesture:", "Swipe Down");
			optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			optionsLayoutView.setVisibility(View.GONE);
		}
		
		if(roadClosureLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - [Hide Road Closure]","Gesture:", "Swipe Down");
			roadClosureLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			roadClosureLayoutView.setVisibility(View.GONE);
		}
		
		hideKeyboard(false);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		Logger.d("gesturetag", "onLongPress: " + e.toString()); 
		
	}

	/**
	 * Returning true marks scrolls as handled. They are only logged.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		
		Logger.d("gesturetag", "onScroll: " + e1.toString()+e2.toString()); 
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		Logger.d("gesturetag", "onShowPress: " + e.toString()); 
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		Logger.d("gesturetag", "onSingleTapUp: " + e.toString());
		
		return true;
		
	}


	/**
	 * Back closes one layer at a time, in the order recent list, save destination, save route,
	 * options, route details, road closure, and leaves the screen only when none is open.
	 * hideKeyboard(true) leaves the recent list for this chain to close with its own animation.
	 */
	@Override
	public void onBackPressed() {
		hideKeyboard(true);
		if(findViewById(R.id.recent_list).getVisibility()==View.VISIBLE){
			findViewById(R.id.recent_list).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			findViewById(R.id.recent_list).setVisibility(View.GONE);
		}
		else if(saveDestinationLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]","Gesture:", "Back Button");
			saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			saveDestinationLayoutView.setVisibility(View.GONE);
		}
		else if(saveRouteLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]","Gesture:", "Back Button");
			saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			saveRouteLayoutView.setVisibility(View.GONE);
		}
		else if(optionsLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]","Gesture:", "Back Button");
			optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			optionsLayoutView.setVisibility(View.GONE);
		}
		else if(routeDetailsLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - [Hide Route Details]");
			routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			routeDetailsLayoutView.setVisibility(View.GONE);
		}
		else if(roadClosureLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - [Hide Road Closure]","Gesture:", "Tap");
			roadClosureLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			roadClosureLayoutView.setVisibility(View.GONE);
		}
		else{
			ClickStreamV2.logEvent("Route Finder - [Back]","Pressed From:","Device");
			super.onBackPressed();
		}
		
	}

    /**
     * Provides one RouteInfoFragment per route. getItem fills each fragment's arguments from
     * routes and from the saved flag for that index. It also keeps the most recent fragment for
     * each index, so saveRoute can reach the one on screen. Both arrays have three slots, so
     * getItem and saveRoute work with page indices 0 to 2.
     */
    public class RoutePagerAdapter extends FragmentStatePagerAdapter {

        private RouteInfoFragment[] fragment = new RouteInfoFragment[3] ;
        private boolean[] isRouteSaved = {false,false,false};
        public RoutePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A fresh array clears all three flags. Every handler calls this before a new route
         * request, because the pages are about to change.
         */
        public void clearSavedRoutes(){
            isRouteSaved = new boolean[]{false,false,false};
        }
        @Override
        public RouteInfoFragment getItem(int i) {
            // Each call makes a new fragment; the page's saved flag goes with its arguments.
            fragment[i] = new RouteInfoFragment();
            Bundle args = new Bundle();

            // The page title is built from string resources with a one-based number, so index 1 of
            // 3 routes gives "Route 2 of 3" in the default strings.
            args.putString(RouteInfoFragment.ROUTE_OPTIONS,TAContext.getAppContext().getString(R.string.Route)+" " + (i + 1) +" "+TAContext.getAppContext().getString(R.string.of)+" " + getCount());
            args.putInt(RouteInfoFragment.ROUTE_ETA, routes.get(i).getTravelTimeMinsNoTraffic());
            args.putInt(RouteInfoFragment.ROUTE_ETA_WITH_TRAFFIC, routes.get(i).getTravelTimeMins());
            // Distance is cut down to a whole number by the int cast, so 12.9 km shows as 12. The
            // unit follows MetricSystemEnabled, which defaults to true.
            if(TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true))
            {
                args.putInt(RouteInfoFragment.ROUTE_DISTANCE, (int) routes.get(i).getLengthKM());
            }
            else
            {
                args.putInt(RouteInfoFragment.ROUTE_DISTANCE, (int) routes.get(i).getLengthMI());
            }
            //AVOIDS Reason
            args.putString(RouteInfoFragment.ROUTE_AVOID_REASON, routes.get(i).getAvoidReason());
            args.putBoolean(RouteInfoFragment.ROUTE_IS_SAVED, isRouteSaved[i]);

            //Show details of any route
            if(routeDetailsLayoutView.getVisibility()!=View.VISIBLE) {
                // Refreshes the details list only while the details panel is hidden. It uses the
                // selected page when that index is valid and falls back to page i when
                // selectedPageIndex is past the end.
                if (selectedPageIndex<routes.size())
                {
                    Utilities.updateDetailsOfTrip(activity, (ScrollView)findViewById(R.id.route_details_list_sv), routeDetailsList, routes.get(selectedPageIndex).getLegsInstructions(),routes.get(selectedPageIndex).getLegsLengthsKM(),null);
                }else
                {
                    Utilities.updateDetailsOfTrip(activity, (ScrollView)findViewById(R.id.route_details_list_sv), routeDetailsList, routes.get(i).getLegsInstructions(),routes.get(i).getLegsLengthsKM(),null);
                }
            }
            Logger.i("routefindertag", "eta w/ traffic = " + routes.get(i).getTravelTimeMins());
            fragment[i].setArguments(args);
            return fragment[i];

        }

        /**
         * Does nothing when no fragment has been made for the selected page. Otherwise the
         * fragment shows the saved icon, and the flag makes a rebuilt page start out saved.
         */
        public void saveRoute(){
            if(fragment[selectedPageIndex]!=null)
            {
                fragment[selectedPageIndex].saveRoute();
                isRouteSaved[selectedPageIndex]= true;
            }
        }

        @Override
        public int getCount() {
            return routes.size();
        }
        /**
         * POSITION_NONE tells the pager that every page is stale on notifyDataSetChanged, so each
         * page is created again through getItem rather than reused.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }




    /**
     * Shows one route's title, travel time and distance, a delay line, and buttons to save the
     * route or open its details. The values come from the arguments bundle. The save and details
     * buttons reach the activity's static panels and toggles directly.
     */
    public static class RouteInfoFragment extends Fragment {
        public static final String ROUTE_OPTIONS = "ROUTE_OPTIONS";
        public static final String ROUTE_ETA = "ROUTE_ETA";
        public static final String ROUTE_ETA_WITH_TRAFFIC = "ROUTE_ETA_WITH_TRAFFIC";
        public static final String ROUTE_DISTANCE = "ROUTE_DISTANCE";
        public static final String ROUTE_AVOID_REASON = "ROUTE_AVOID_REASON";
        public static final String ROUTE_IS_SAVED = "ROUTE_IS_SAVED";
        public static final String ROUTE_DIRECTIONS = "ROUTE_DIRECTIONS";
        public static final String ROUTE_DIRECTIONS_DISTANCE = "ROUTE_DIRECTIONS_DISTANCE";


        private ImageView saveRouteImageView;
        private ImageView routeDetailsImageView;
        private boolean isRouteSaved = false;

        /**
         * Does nothing before onCreateView has created the icon. Once the icon exists, it switches
         * to the saved image and sets the local flag that the save button checks.
         */
        public void saveRoute(){
            // If we saved route, use a different icon

            if (saveRouteImageView!= null) {
                isRouteSaved = true;
                saveRouteImageView.setImageResource(R.drawable.ic_saved);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The flag is cleared on every view creation and then set again from the arguments, so
            // a recreated page reflects the adapter's saved flag rather than the old view's state.
            isRouteSaved = false;
            View rootView = inflater.inflate(
                    R.layout.layout_route_info, container, false);
            Bundle args = getArguments();

            saveRouteImageView = (ImageView) rootView.findViewById(R.id.btn_save_route);

            saveRouteImageView.setColorFilter(getResources().getColor(R.color.primary_bg));
            // The save icon is shown only in drive mode.
            if(driveToggleButton.isSelected())
            {
                saveRouteImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                saveRouteImageView.setVisibility(View.GONE);
            }

            //Route Details Button
            routeDetailsImageView = (ImageView) rootView.findViewById(R.id.iv_route_details);
            //Set visibility for this feature
            if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureRouteDetails", true))
            {
                routeDetailsImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                routeDetailsImageView.setVisibility(View.GONE);
            }


            routeDetailsImageView.setColorFilter(getResources().getColor(R.color.primary_bg));

            // A page rebuilt after its route was saved shows the saved icon straight away.
            isRouteSaved = args.getBoolean(ROUTE_IS_SAVED);
            if(isRouteSaved)
            {
                saveRoute();
            }


            TextView optionsText = ((TextView) rootView.findViewById(R.id.textView3));
            if(!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty())
            {
                optionsText.setTypeface(Utilities.getTypeFace(getActivity(),TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
            }

            TextView eta = ((TextView) rootView.findViewById(R.id.textView4));
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
            TextView etaText = ((TextView) rootView.findViewById(R.id.textView5));
            etaText.setVisibility(View.VISIBLE);
            optionsText.setText(args.getString(ROUTE_OPTIONS));
            // Two layouts depending on whether a traffic time came back. With a traffic time of 0:
            // after a timeout the delay line and spinner are hidden. Otherwise an empty avoid
            // reason shows "checking for delays" with the spinner, and a non-empty reason is shown
            // in red.
            if(args.getInt(ROUTE_ETA_WITH_TRAFFIC)==0)
            {

                // The main line is the travel time, the distance in km or mi, and a mode note: the
                // transit-time text unless drive is selected, in which case the normal-traffic
                // text.
                eta.setText(Utilities.getRemainingTime(args.getInt(ROUTE_ETA)) + " - " + args.getInt(ROUTE_DISTANCE) + (TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true) ? " km" : " mi") + (!driveToggleButton.isSelected() ?  " (" + TAContext.getAppContext().getString(R.string.transit_time) + ")" :  " (" + TAContext.getAppContext().getString(R.string.normal_traffic) + ")"));
                if(mIsTimedOut)
                {
                    etaText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                else if(args.getString(ROUTE_AVOID_REASON).equalsIgnoreCase(""))
                {
                    etaText.setText(R.string.Checking_for_delays);
                    etaText.setTextColor(getResources().getColor(R.color.footer_font));
                    progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    etaText.setText(args.getString(ROUTE_AVOID_REASON));
                    etaText.setTextColor(Color.parseColor("#FF0000"));
                    progressBar.setVisibility(View.GONE);
                }

            }
            else
            {
                eta.setText(Utilities.getRemainingTime(args.getInt(ROUTE_ETA)) + " - " + args.getInt(ROUTE_DISTANCE) + (TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true) ? " km" : " mi") + (!driveToggleButton.isSelected() ?  " (" + getString(R.string.transit_time) + ")" :  " (" + getString(R.string.normal_traffic) + ")"));

                if(args.getString(ROUTE_AVOID_REASON).equalsIgnoreCase(""))
                {
                    // A traffic time that is not above the plain time counts as no delay. Thirty
                    // minutes with traffic and 30 without therefore hides the line after a
                    // timeout, or keeps showing the check before one.
                    if((args.getInt(ROUTE_ETA_WITH_TRAFFIC)-args.getInt(ROUTE_ETA))<=0)
                    {
                        if(mIsTimedOut)
                        {
                            etaText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                        else
                        {
                            etaText.setText(R.string.Checking_for_delays);
                            etaText.setTextColor(getResources().getColor(R.color.footer_font));
                            progressBar.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {

                        //Enable/Disable Traffic levels for NY
                        if(TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false))
                        {
                            // The EnableFeature511NY flag only chooses which suffix string follows
                            // the traffic time.
                            etaText.setText(Utilities.getRemainingTime(args.getInt(ROUTE_ETA_WITH_TRAFFIC)) + " (" + TAContext.getAppContext().getString(R.string.with_HWY_traffic) + ")");
                        }
                        else
                        {
                            etaText.setText(Utilities.getRemainingTime(args.getInt(ROUTE_ETA_WITH_TRAFFIC)) + " (" + TAContext.getAppContext().getString(R.string.with_delay) + ")");
                        }
                        // Delay colour: 10 minutes or more is red, 5 to 9 is orange, and under 5
                        // is green. Forty-two minutes with traffic against 35 without is a delay
                        // of 7, so orange.
                        int delayTime = args.getInt(ROUTE_ETA_WITH_TRAFFIC)-args.getInt(ROUTE_ETA);
                        if(delayTime>=10)
                        {
                            etaText.setTextColor(Color.parseColor("#FF0000"));
                        }
                        else if(delayTime>=5)
                        {
                            etaText.setTextColor(Color.parseColor("#FF7F00"));
                        }
                        else
                        {
                            etaText.setTextColor(Color.parseColor("#568b4b"));
                        }
                        progressBar.setVisibility(View.GONE);

                    }


                }
                else
                {
                    // A non-empty avoid reason replaces the delay text and is shown in red without
                    // the spinner.
                    etaText.setText(args.getString(ROUTE_AVOID_REASON));
                    etaText.setTextColor(Color.parseColor("#FF0000"));
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Toggles the save route panel much like showHideRouteLayoutView. It also hides the
            // road closure panel and never opens the panel for a route already saved on this page.
            saveRouteImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(saveRouteLayoutView.getVisibility() == View.VISIBLE){ // SHOW or HIDE TAD : Handled TAD visibility for Save View.
                        getActivity().findViewById(R.id.ad_space).setVisibility(View.VISIBLE);
                        ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]","Gesture:","Tap");
                        saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
                        saveRouteLayoutView.setVisibility(View.GONE);
                    }
                    else{
                        ClickStreamV2.logEvent("Route Finder - [Save Route]");
                        // HIDE ALL OTHER ANIMATIONS as well along with TAD View
                        if(saveDestinationLayoutView.getVisibility() == View.VISIBLE){
                            ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]", "Gesture:", "Tap");
                            saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
                            saveDestinationLayoutView.setVisibility(View.GONE);
                        }

                        if(optionsLayoutView.getVisibility() == View.VISIBLE){
                            ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]","Gesture:","Tap");
                            optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
                            optionsLayoutView.setVisibility(View.GONE);
                        }

                        if(roadClosureLayoutView.getVisibility() == View.VISIBLE){
                            ClickStreamV2.logEvent("Route Finder - [Hide Road Closure]","Gesture:","Tap");
                            roadClosureLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
                            roadClosureLayoutView.setVisibility(View.GONE);
                        }
                        // Reads this fragment's own flag, which saveRoute and the arguments set,
                        // so each page decides separately whether the panel may open.
                        if(!isRouteSaved) {
                            saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom));
                            saveRouteLayoutView.setVisibility(View.VISIBLE);
                        }

                        // Now Show Save Route view, unless the route is saved already
                        getActivity().findViewById(R.id.ad_space).setVisibility(View.GONE);
                        if(!isRouteSaved) {
                            saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.enter_from_bottom));
                            saveRouteLayoutView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Opens the route details panel and hides the save destination and options panels. The
            // details are filled in by getItem, onPageSelected and the transit marker tap, not by
            // this listener.
            routeDetailsImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ClickStreamV2.logEvent("Route Finder - [Display Route Details]");

                    //Handling TA Tooltip
                    if(saveRouteToolTip!=null)
                    {
                        saveRouteToolTip.removeToolTip();
                    }

                    routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom));
                    routeDetailsLayoutView.setVisibility(View.VISIBLE);
                    if(saveDestinationLayoutView.getVisibility() == View.VISIBLE){
                        saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_bottom));
                        saveDestinationLayoutView.setVisibility(View.GONE);
                    }
                    if(optionsLayoutView.getVisibility() == View.VISIBLE){
                        optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_bottom));
                        optionsLayoutView.setVisibility(View.GONE);
                    }
                }
            });


            return rootView;
        }


    }
}
