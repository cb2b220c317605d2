package com.ixbenix.ta.android;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.TileOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.json.Address;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.Utilities;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import java.util.ArrayList;

/**
 * RouteFinderActivity is the activity that allows the user to plot a
 * route between a start and a destination.
 */
public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener {

	protected int selectedPageIndex = 0;
	private RoutePagerAdapter routePagerAdapter;
	private ViewPager viewPager;
	private LinearLayout searchDestinationLayout;
	private static LinearLayout saveDestinationLayoutView;
	private static LinearLayout saveRouteLayoutView;
	private static LinearLayout optionsLayoutView;
	private static LinearLayout roadClosureLayoutView;
	private LinearLayout routeDetailsList;
	private static LinearLayout driveToggleButton, transitToggleButton;
	private ArrayList<Routes> routes;
	private Button startButton, optionsButton;
	private Context context;
	private FragmentActivity activity;
	private ImageView backButton, swapAddressesImageView;
	private GoogleMap mapView;
	private AutoCompleteTextView startAddressAutoCompleteTextView, destinationAddressAutoCompleteTextView;
	private DestinationProfile destinationProfile, startProfile;
	private LinearLayout routeButtons;
	private ProgressBar progressBar;
	private TileOverlay routeTileOverlay;
	private boolean isDestinationSaved;
	private ToolTipRelativeLayout toolTipRelativeLayout;
	private static TAToolTip saveRouteToolTip;
	private boolean zoomPanIntoMap;
	private GestureDetectorCompat mDetector;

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
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		// These fields let the anonymous listeners below refer to the activity, where this would
		// mean the listener.
		activity = this;
		context = this;
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setColorFilter(getResources().getColor(R.color.primary_bg));
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View view ) {
				ClickStreamV2.logEvent("Route Finder - [Back]", "Pressed From:", "App");
				RouteFinderActivity.this.finish();
			}
		});
		View footerView = (View) findViewById(R.id.footer);
		footerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				// The tooltip is static and may not exist yet, so it is checked for null before
				// removal. Tapping the footer dismisses it.
				if( saveRouteToolTip != null) {
					saveRouteToolTip.removeToolTip();
				}
			}
		});
		// The toggles' selected state is read near the end of onCreate, so their setup comes
		// before those checks.
		setupTransitDriveToggle();
		
		swapAddressesImageView = (ImageView) findViewById(R.id.btn_swap_addresses);
		swapAddressesImageView.setColorFilter(getResources().getColor(R.color.primary_bg));
		startAddressAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.tv_start_address);
		destinationAddressAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.tv_destination_address);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		routeButtons = (LinearLayout) findViewById(R.id.route_buttons);
		// One adapter serves both fields, so getItem(0) in either search handler returns the first
		// suggestion from whichever field filtered last.
		final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(this, R.layout.layout_list_item);
		startAddressAutoCompleteTextView.setSelectAllOnFocus(true);
		startAddressAutoCompleteTextView.setAdapter(adapter);
		startAddressAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
				startAddressAutoCompleteTextView.setText(((Address)adapterView.getItemAtPosition(position)).getAddress());
				selectItem(false, (Address)adapterView.getItemAtPosition(position));
			}
		});
		startAddressAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				// Search with the start empty and a destination typed uses the current location as
				// start, but only when the start hint mentions My Location. The action is consumed
				// either way, so the keyboard's default search handling never runs here.
				if( actionId == EditorInfo.IME_ACTION_SEARCH 
						&& (startAddressAutoCompleteTextView.getText().toString().equalsIgnoreCase("") 
						&& !destinationAddressAutoCompleteTextView.getText().toString().equalsIgnoreCase("")) ) {
					if( startAddressAutoCompleteTextView.getHint().toString().contains("My Location") ) {
						startProfile = new DestinationProfile();
						startProfile.setLat(CurrentLocation.getInstance().getCurrentLocation().getLatitude());
						startProfile.setLog(CurrentLocation.getInstance().getCurrentLocation().getLongitude());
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
							// Neither toggle selected sends the extra true argument. Both drive
							// requests pass null for the start, and only the transit request
							// receives startProfile.
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, null, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null, true);
						} else {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, null, destinationProfile, TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
						}
						hideKeyboard(false);
					}
					return true;
				}
				// With text typed and at least one suggestion, Search takes the top suggestion as
				// if it had been tapped.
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
		startAddressAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				// On focus loss the text is left fully selected, matching the select-all applied
				// when focus returns.
				if( !hasFocus ) {
					startAddressAutoCompleteTextView.selectAll();
				} else {
					// The recent list animates in only when it is not already visible, so moving
					// focus between the two fields does not replay the animation. The ad space
					// hides on every focus gain.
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
		destinationAddressAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
				destinationAddressAutoCompleteTextView.setText(adapter.getItem(position).getAddress());
				selectItem(true, adapter.getItem(position));
			}
		});
		destinationAddressAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				// This mirrors the start field: an empty destination with a typed start routes to
				// the current location when the destination hint mentions My Location.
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
							// The drive requests pass null for the destination, and only the
							// transit request receives destinationProfile.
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
		
		setUpMapIfNeeded();
		
		setUpRecentList();

		setUpOptionsLayout();
		
		setUpSaveDestinationLayout();
		
		setUpSaveRouteLayout();
		
		setUpRoadClosureLayout();
		
		setUpRouteDetailsLayout();
		
		if( driveToggleButton.isSelected() && TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false) ) {
			Toast.makeText(context, getString(R.string.Tap_Transit_to_save_time_to_your_destination), Toast.LENGTH_LONG).show();
		}
		// Route options are disabled while transit is selected.
		if( transitToggleButton.isSelected() ) {
			optionsButton.setEnabled(false);
		}
		// With neither toggle selected, the hint about choosing another Hub marker is shown
		// instead of the transit suggestion.
		if( !driveToggleButton.isSelected() && !transitToggleButton.isSelected() && TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false) ) {
			Toast.makeText(context, getString(R.string.Change_transit_Hub_by_selecting_another_Hub_marker), Toast.LENGTH_SHORT).show();
		}
		
		// One detector serves all four panels, and this activity receives its gesture callbacks.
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
		
		// Both the page listener and the Start button index this list with selectedPageIndex. It
		// must hold a route at that index before a page is selected or Start is pressed.
		routes = new ArrayList<Routes>();
		routePagerAdapter = new RoutePagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(routePagerAdapter);
		// Up to three pages on each side of the current one are kept alive instead of being
		// recreated on each swipe.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// The handler is bound to the main looper so the map and overlay calls in the runnable
			// run on the UI thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					drawStartAndDestinationPin(isDestinationSaved);
					routeTileOverlay.clearTileCache();
					routeTileOverlay.setVisible(true);
					// selectedPageIndex is read when the runnable runs, not when it was posted, so
					// a delayed redraw always uses the latest selected route.
					MapUtilities.zoomPanIntoMap(activity, mapView, routes.get(selectedPageIndex).getPolylines());
					// The road closure panel is hidden first and shown again only if the newly
					// selected route has a closure, so a panel from the previous route never
					// lingers.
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
				// Cancelling first keeps at most one redraw queued. Without it, every page passed
				// while swiping would zoom the map in turn.
				mainHandler.removeCallbacks(myRunnable);
				selectedPageIndex = pageIndex;
				// Trip details update immediately on selection; only the map work is deferred.
				Utilities.updateDetailsOfTrip(activity, 
						(ScrollView)findViewById(R.id.route_details_list_sv), 
						routeDetailsList, 
						routes.get(selectedPageIndex).getLegsInstructions(), 
						routes.get(selectedPageIndex).getLegsLengthsKM(), 
						null);
				LinearLayout routeOptionsLayout = (LinearLayout) findViewById(R.id.layout_route_option);
				// The indicator is rebuilt with one image per route, and the selected one is
				// highlighted. For example, three routes with page 1 selected give off, on, off.
				routeOptionsLayout.removeAllViews();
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
				// Selecting a page posts the map redraw 500 ms later, and the removeCallbacks at
				// the start of onPageSelected cancels any redraw still pending. Swiping quickly
				// across several pages therefore redraws the map once, for the page that was
				// settled on last.
				mainHandler.postDelayed(myRunnable, 500);
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				ClickStreamV2.logEvent("Route Finder - [Start]");
				// From Honeycomb on, plain execute() runs tasks one after another, so the thread
				// pool executor is asked for explicitly. Older versions use execute(), which does
				// not take an executor.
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
		
		swapAddressesImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getStartMarker());
				MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getEndMarker());
				MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getActualEndMarker());
				MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getTransitDetailMarkers());
				String startAddress = startAddressAutoCompleteTextView.getText().toString();
				String destinationAddress = destinationAddressAutoCompleteTextView.getText().toString();
				// With both fields empty, the button only swaps which field offers My Location. No
				// event is logged and no routes are requested, although the markers above have
				// already been cleared.
				if( startAddress.equalsIgnoreCase("") && destinationAddress.equalsIgnoreCase("") ) {
					if( startAddressAutoCompleteTextView.getHint().toString().equalsIgnoreCase("My Location") ) {
						startAddressAutoCompleteTextView.setHint("Enter Start");
						destinationAddressAutoCompleteTextView.setHint("Destination: My Location");
					} else {
						startAddressAutoCompleteTextView.setHint("Start: My Location");
						destinationAddressAutoCompleteTextView.setHint("Enter Destination");
					}
				} else {
					ClickStreamV2.logEvent("Route Finder - [Reverse Addresses]");
					// When only one field has text, that text moves to the other field, and the
					// emptied field becomes the My Location side.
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
						if( startAddressAutoCompleteTextView.getHint().toString().equalsIgnoreCase("My Location") ) {
							startAddressAutoCompleteTextView.setHint("Enter Start");
							destinationAddressAutoCompleteTextView.setHint("Destination: My Location");
						} else {
							startAddressAutoCompleteTextView.setHint("Start: My Location");
							destinationAddressAutoCompleteTextView.setHint("Enter Destination");
						}
					}
					// Both replacement profiles are built from the old ones before either field is
					// reassigned. Assigning startProfile first would make the destination copy
					// read the already swapped value.
					DestinationProfile tempDestinationProfile = new DestinationProfile();
					tempDestinationProfile.setDestination_id(startProfile.getDestination_id());
					tempDestinationProfile.setAddress(startProfile.getAddress());
					if( !transitToggleButton.isSelected() && ( driveToggleButton.isSelected() || driveToggleButton.isSelected() ) ) {
						tempDestinationProfile.setLat(startProfile.getLat());
						tempDestinationProfile.setLog(startProfile.getLog());
						tempDestinationProfile.setActual_lat(startProfile.getActual_lat());
						tempDestinationProfile.setActual_log(startProfile.getActual_log());
					} else {
						// In this branch a destination with no actual latitude (0) takes the old
						// start's latitude with actual 0.0. One with an actual latitude keeps its
						// own stored latitude and gets the old start's latitude as actual. For
						// example, actual 0 and start lat 43.65 give lat 43.65 and actual 0.0;
						// actual 43.70, own lat 43.72 and start lat 43.65 give lat 43.72 and
						// actual 43.65.
						tempDestinationProfile.setLat(destinationProfile.getActual_lat() == 0 ? startProfile.getLat() : destinationProfile.getLat());
						tempDestinationProfile.setLog(destinationProfile.getActual_log() == 0  ? startProfile.getLog() : destinationProfile.getLog());
						tempDestinationProfile.setActual_lat(destinationProfile.getActual_lat() == 0 ? 0.0 : startProfile.getLat());
						tempDestinationProfile.setActual_log(destinationProfile.getActual_log() == 0 ? 0.0 : startProfile.getLog());
					}
					tempDestinationProfile.setName(startProfile.getName());
					tempDestinationProfile.setRecentTime(startProfile.getRecentTime());
					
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
						// The new start carries only one resolved position, so its actual
						// coordinates are cleared to 0.0.
						tempStartProfile.setActual_lat(0.0);
						tempStartProfile.setActual_log(0.0);
					}
					tempStartProfile.setName(destinationProfile.getName());
					tempStartProfile.setRecentTime(destinationProfile.getRecentTime());
					
					startProfile = tempStartProfile;
					destinationProfile = tempDestinationProfile;
					// The addresses are overwritten with the field text after the swap, so each
					// profile carries exactly what its field now shows.
					startProfile.setAddress(startAddressAutoCompleteTextView.getText().toString());
					destinationProfile.setAddress(destinationAddressAutoCompleteTextView.getText().toString());
					
					// Every new route request first resets the screen: the old waypoints and route
					// overlay go, saved state is dropped, the progress bar replaces the route
					// buttons, and the road closure panel hides.
					MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
					// We need to clear the way point markers and remove the route from the map.
					routeTileOverlay.setVisible(false);
					
					isDestinationSaved = false;
					routePagerAdapter.clearSavedRoutes();
					progressBar.setVisibility(View.VISIBLE);
					routeButtons.setVisibility(View.GONE);
					showHideRoadClosureLayoutView(false);
					// The flag is set before the request starts, which the search handlers above
					// also do.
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
}
