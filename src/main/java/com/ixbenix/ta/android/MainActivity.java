/*
 * Runs the app's single main screen: a two-page pager (map view, then drive mode), a side drawer
 * menu and, when the 511NY feature is on, a home overlay with recent alerts and an embedded
 * browser. onCreate starts the location and traffic managers, posts an ongoing notification, and
 * builds the menu labels in a fixed order. It then chains the tutorial, disclaimer and region
 * selection screens, and onActivityResult carries that chain forward. The menu list, the pager
 * position and the overlay visibility are shared state that selectItem, onBackPressed and onResume
 * read to decide what a tap, a back press or a return to the screen does. Every exit goes through
 * finish, which removes the notification and ends the process.
 */
package com.ixbenix.ta.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.mobile.Config;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.fragments.DriveModeFragment;
import com.ixbenix.ta.android.fragments.MapViewFragment;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.json.RegionSelection;
import com.ixbenix.ta.android.managers.HighwayTrafficManager;
import com.ixbenix.ta.android.managers.LocationManager;
import com.ixbenix.ta.android.managers.LogManager;
import com.ixbenix.ta.android.managers.TrafficCameraManager;
import com.ixbenix.ta.android.managers.TrafficIncidentManager;
import com.ixbenix.ta.android.managers.TrafficManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends FragmentActivity {

	/**
	 * Placeholder row text; addMessage matches rows against this exact string to give them the
	 * centred, smaller style with no icon.
	 */
	protected static final String NO_ALERTS = "No alerts available.";
	private FragmentActivity activity;
	private View ny511Layout;
	private LinearLayout recentAlertsList;
	/** Counts the region fetches, so rows of one that a newer fetch replaced are dropped. */
	private int regionFetches;
	/**
	 * The 511 overlay views are looked up only in setupNY511Layout, so they stay null unless
	 * EnableFeature511NY is on; every method that touches them checks that flag first.
	 */
	private ImageView	 driveImageView;
	private ImageView	 transitPlannerImageView;
	private ImageView	 dial511ImageView;
	private ImageView 	 homeImageView;
	private ImageView 	 trafficInfoImageView;
	private ImageView	 transitInfoImageView;
	private ImageView	 linksImageView;
	private WebView 	 ny511WebView;
	private ProgressBar	 ny511ProgressBar;
	private TextView 	 selectedRegionTextView;
	private TextView 	 customizeTextView;
	private LinearLayout customizeButton;
	private LinearLayout customizeButton2;
	
	/**
	 * Menu labels come from string resources when the class loads, so TAContext must already hold
	 * the application context by then. selectItem and the adapter match entries by comparing these
	 * labels case-insensitively.
	 */
	public static final String RECENT 							= TAContext.getAppContext().getString(R.string.RECENT);
	public static final String MENU_MAPPING_SAVED_DESTINATIONS 	= TAContext.getAppContext().getString(R.string.SAVED_DESTINATIONS);
	public static final String MENU_MAPPING_SAVED_ROUTES 		= TAContext.getAppContext().getString(R.string.SAVED_ROUTES);
	public static final String MENU_MAPPING_COMMUNITY_FAVOURITES 		= TAContext.getAppContext().getString(R.string.COMMUNITY_FAVOURITES); 
	public static final String MENU_MAPPING_IXNORIA_DESTINATIONS = TAContext.getAppContext().getString(R.string.IXNORIA_DESTINATIONS);
	public static final String MENU_MAPPING_VENUES = TAContext.getAppContext().getString(R.string.VENUES);
	
	/**
	 * Filled in onCreate in display order; its indexes are the drawer positions that selectItem
	 * receives.
	 */
	private ArrayList<String> menuItems;
	/**
	 * Set by the MenuListAdapter constructor to the same list as menuItems, so selectItem can only
	 * run after the adapter is built.
	 */
	private ArrayList<String> items;
	private final String MENU_HOME 			= TAContext.getAppContext().getString(R.string.HOME);
	private final String MENU_DRIVE_APP		= TAContext.getAppContext().getString(R.string.DRIVE_APP);
	private final String MENU 				= TAContext.getAppContext().getString(R.string.MENU);
	private final String MENU_MAPPING_DRIVE_MODE		= TAContext.getAppContext().getString(R.string.DRIVE_MODE);
	private final String MENU_MAPPING_MAP_VIEW = TAContext.getAppContext().getString(R.string.MAP_VIEW);
	private final String MENU_MAPPING_ADVANCE_MONITORING	= TAContext.getAppContext().getString(R.string.ADVANCE_MONITORING);
	private final String MENU_JUNGO							= TAContext.getAppContext().getString(R.string.JUNGO); 
	private final String MENU_JUNGO_PROFILE					= TAContext.getAppContext().getString(R.string.PROFILE);
	private final String MENU_JUNGO_FRIENDS					= TAContext.getAppContext().getString(R.string.FRIENDS); 
	private final String MENU_JUNGO_DISCOVER_FRIENDS		= TAContext.getAppContext().getString(R.string.DISCOVER_FRIENDS); 
	private final String MENU_JUNGO_ACTIVITY 				= TAContext.getAppContext().getString(R.string.ACTIVITY);
	private final String MENU_FAQ							= TAContext.getAppContext().getString(R.string.FAQ); 
	private final String MENU_FEEDBACK 						= TAContext.getAppContext().getString(R.string.FEEDBACK);
	private final String MENU_GAMES_TRANSIT_NETWORK 		= TAContext.getAppContext().getString(R.string.GAMES_TRANSIT_NETWORK); 
	private final String MENU_SETTINGS 						= TAContext.getAppContext().getString(R.string.SETTINGS);
	private final String MENU_TUTORIAL 						= TAContext.getAppContext().getString(R.string.TUTORIAL);
	private final String MENU_DISCLAIMER 					= TAContext.getAppContext().getString(R.string.DISCLAIMER);
	private final String MENU_PRIVACY 						= TAContext.getAppContext().getString(R.string.PRIVACY);
	private final String MENU_TERMS_OF_USE					= TAContext.getAppContext().getString(R.string.TERMS_OF_USE); 
	private final String MENU_ABOUT							= TAContext.getAppContext().getString(R.string.ABOUT);
	private	final String MENU_EXIT							= TAContext.getAppContext().getString(R.string.EXIT);
	public DrawerLayout		mDrawerLayout;
	public ListView			mDrawerList;

	private TextView routeDismissTextView;
	private Button cancelRouteButton;

	/**
	 * Static, and replaced with fresh instances on every onCreate; the pager adapter hands out
	 * whichever pair is current.
	 */
	public static MapViewFragment mapViewFragment;
	public static DriveModeFragment driveModeFragment;
	private long mStartTimeMillis;
	private long mEndTimeMillis;

	/**
	 * Brackets the analytics session with the visible lifetime; onPause and onResume mark the
	 * pauses inside it.
	 */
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
	 * The pager holds two fixed pages: map view at index 0 and drive mode at index 1.
	 */
	private ScreenSlidePagerAdapter mPagerAdapter;
	private ViewPager mPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The exit action of the ongoing notification relaunches this activity with EXIT set.
		// finish() here ends the process through the override below, so nothing after it runs.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}

		Utilities.keepScreenOn(this);

		setContentView(R.layout.activity_main);

		// Volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		activity = this;

		if(TAConfigurations.getConfigurations().getBoolean("EnableOmnitureAnalyticsV2", false)) {
			Config.setContext(getApplicationContext());
		}

		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureIxnoria", false)) {
		}

		// Location, traffic, highway and incident managers always start; the camera manager starts
		// only when its feature flag is on.
		LocationManager.getInstance(activity, 5).start();

		TrafficManager.getInstance().start();

		HighwayTrafficManager.getInstance().start();

		TrafficIncidentManager.getInstance().start();

		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureRoadCameras", false)) {
			TrafficCameraManager.getInstance().start();
		}

		// Posted before any layout work, so the ongoing notification is there from the first
		// launch.
		displayAppNotification();

		// Opens the drawer from a button inside the 511 layout, wired up whether or not that
		// layout is enabled.
		ImageView menuNySliderLayout = (ImageView) findViewById(R.id.btn_show_menu_in_ny511_layout);
		menuNySliderLayout.setColorFilter(getResources().getColor(R.color.primary_bg));
		menuNySliderLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Map View - [Menu...]", "Gesture:", "Tap");
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		// setupNY511Layout must run before showNY511Layout, since the latter reads the views the
		// former looks up.
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
			setupNY511Layout();
			showNY511Layout();
		}

		//handle direct launch of Venue
		if(getIntent().hasExtra("venueCode") && !getIntent().getStringExtra("venueCode").isEmpty()){
			// A launch carrying a non-empty venueCode opens the venue details screen straight
			// away, before any tutorial or disclaimer.
			Intent intent = new Intent(MainActivity.this, VenueDetailsActivity.class);
			intent.putExtra("Search", 1);
			GetPoisInfoResponse poisInfoResponse = Utilities.getPoisInfoResponse();
			for (PoiType poiType : poisInfoResponse.getPOITypes()) {
				// Only the POI type with code 10001 is searched, and a POI matches when its extra
				// attribute keyed 1000101 equals venueCode, ignoring case.
				if(poiType.getCode() == 10001){
					for(Poi poi : poiType.getPois()){
						// The loop does not stop at a match, so if several POIs match, the last
						// one's JSON is what the intent carries.
						if(poi.getExtraPOIAttrsHashMap().get("1000101").equalsIgnoreCase(getIntent().getStringExtra("venueCode"))){
							intent.putExtra("PoiJson", new Gson().toJson(poi));
						}
					}
				}
			}
			// Started even when nothing matched; the intent then carries Search but no PoiJson.
			startActivity(intent);
		}

		// Only the first enabled screen starts here. Tutorial and disclaimer are started for a
		// result, so onActivityResult can go on to the next step once each one closes.
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTutorial", false) && TAConfigurations.getConfigurations().getBoolean("EnableTutorial", false)) {
			Intent i = new Intent(this, TutorialActivity.class);
			startActivityForResult(i, 1818);
		} else if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureDisclaimer", false) && TAConfigurations.getConfigurations().getBoolean("EnableDisclaimer", true)) {
			Intent i = new Intent(this, DisclaimerActivity.class);
			startActivityForResult(i, 1919);
		} else if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false) && TAConfigurations.getConfigurations().getBoolean("EnableRegionSelection", true)) {
			Intent i = new Intent(this, RegionSelectionActivity.class);
			startActivity(i);
		}

		// Order here is drawer order. With 511NY off and no optional flags or URLs set, the list
		// is MENU, MENU_MAPPING_DRIVE_MODE, MENU_MAPPING_MAP_VIEW,
		// MENU_MAPPING_SAVED_DESTINATIONS, MENU_MAPPING_SAVED_ROUTES,
		// MENU_MAPPING_ADVANCE_MONITORING, MENU_SETTINGS, MENU_EXIT, at positions 0 to 7.
		menuItems = new ArrayList<String>();
		// With 511NY on, the heading becomes a Home entry plus a Drive App entry; otherwise there
		// is a single MENU heading that does nothing when tapped.
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
			menuItems.add(MENU_HOME);
			menuItems.add(MENU_DRIVE_APP);
		} else {
			menuItems.add(MENU);
		}
		menuItems.add(MENU_MAPPING_DRIVE_MODE);
		menuItems.add(MENU_MAPPING_MAP_VIEW);
		menuItems.add(MENU_MAPPING_SAVED_DESTINATIONS);
		menuItems.add(MENU_MAPPING_SAVED_ROUTES);
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureCommunityFavourites", false)) {
			menuItems.add(MENU_MAPPING_COMMUNITY_FAVOURITES);
		}
		if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureVenues", false)) {
			menuItems.add(MENU_MAPPING_VENUES);	
		}
		menuItems.add(MENU_MAPPING_ADVANCE_MONITORING);
		
		if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureJungo", false)) {
			menuItems.add(MENU_JUNGO);
			menuItems.add(MENU_JUNGO_PROFILE);
			menuItems.add(MENU_JUNGO_FRIENDS);
			menuItems.add(MENU_JUNGO_DISCOVER_FRIENDS);
			menuItems.add(MENU_JUNGO_ACTIVITY);
		}
		
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureFAQ", false)) {
			menuItems.add(MENU_FAQ);
		}
		
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeaturePanAM", false)) {
			menuItems.add(MENU_GAMES_TRANSIT_NETWORK);
		}
		
		menuItems.add(MENU_SETTINGS);

		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTutorial", false)) {
			menuItems.add(MENU_TUTORIAL);
		}
		
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureFeedback", false)) {
			menuItems.add(MENU_FEEDBACK);
		}
		
		// Disclaimer, Privacy and Terms entries appear only when their URL setting is non-empty;
		// selectItem loads that same URL.
		if (!TAConfigurations.getConfigurations().getString("DisclaimerURL", "").equalsIgnoreCase("")) {
			menuItems.add(MENU_DISCLAIMER);
		}
		
		if (!TAConfigurations.getConfigurations().getString("PrivacyURL", "").equalsIgnoreCase("")) {
			menuItems.add(MENU_PRIVACY);
		}
		
		if (!TAConfigurations.getConfigurations().getString("TermsOfUseURL", "").equalsIgnoreCase(""))  {
			menuItems.add(MENU_TERMS_OF_USE);
		}
		
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAbout", false)) {
			menuItems.add(MENU_ABOUT);
		}

		// The entry is labelled with ThirdPartyAppName but shown only when ThirdPartyAppUrl is
		// set; selectItem treats that URL setting as a package name.
		if (!TAConfigurations.getConfigurations().getString("ThirdPartyAppUrl", "").equalsIgnoreCase("")) {
			menuItems.add(TAConfigurations.getConfigurations().getString("ThirdPartyAppName", ""));
		}
		// Exit is always added last, so it is always the bottom menu entry.
		menuItems.add(MENU_EXIT);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		if (TAConfigurations.getConfigurations().getBoolean("EnableMenuBackgroundImage", false)) {
			mDrawerList.setBackgroundResource(R.drawable.ta_menu_bg);
		}

		// The footer comes from the application context's inflater and sits below the last menu
		// entry.
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.menu_footer, null, false);
		// A long press on the footer emails the log; returning false leaves the long click
		// unconsumed.
		footerView.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				LogManager.emailLog();
				return false;
			}
		});
		// Every tenth tap on the footer asks for the advanced settings password
		footerView.setOnClickListener(new OnClickListener() {
			// The count lives in this listener instance and never resets, so the dialog opens on
			// taps 10, 20, 30 and so on.
			private int count = 0;
			public void onClick(View v) {
				count++;
				if (count%10 == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setCancelable(false);
					alert.setTitle(getString(R.string.Advanced_Settings));
					final EditText input = new EditText(activity);
					input.setHint("Enter password...");
					input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
					alert.setView(input);
					alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Compares the typed text to a fixed code, ignoring case; a match
							// opens the configuration screen and anything else shows a short
							// toast.
							if ((input.getText().toString()).equalsIgnoreCase("8080")) {
								Intent intent = new Intent(activity, ConfigurationActivity.class);
								startActivity(intent);
							} else {
								Toast.makeText(activity, getString(R.string.Incorrect_password), Toast.LENGTH_SHORT).show();
							}
						}
					});
					alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					alert.show();
				} 
			}});
		// The footer is added before setAdapter, as the list needs for footers on older platform
		// versions.
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerList.addFooterView(footerView);
		// Building the adapter also sets the items field that selectItem depends on.
		mDrawerList.setAdapter(new MenuListAdapter(getApplicationContext(), 0, menuItems));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Fresh fragments are created before the pager adapter, which returns them by position.
		mapViewFragment = new MapViewFragment();
		driveModeFragment = new DriveModeFragment();

		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// Passing true draws pages in reverse order, so the depth effect puts the outgoing page
		// behind the incoming one.
		mPager.setPageTransformer(true, new DepthPageTransformer());
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Remembered so onBackPressed knows which page is showing.
				pageSelected = position;
				// The drawer can be swiped open only on the map page; on drive mode it is locked
				// closed.
				if(position>0){
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}else {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}

			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Checks the location setting once the screen is built.
		Utilities.checkIfLocationServiceIsOn(this);

	}

	/**
	 * Dispatches a drawer tap by the label at that position. Branches are tried in order, so if
	 * ThirdPartyAppName matched an earlier built-in label, the built-in branch would win.
	 */
	public void selectItem(Context context, int position) {
		// Home shows the 511 overlay again; with 511NY off there is no Home entry to tap.
		if (items.get(position).equalsIgnoreCase(MENU_HOME)) {
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
				ClickStreamV2.logEvent("Map View - [Home]", "Gesture:", "Back Button");
				showNY511Layout();
			}
		} else if (items.get(position).equalsIgnoreCase(MENU_DRIVE_APP)) {
			ClickStreamV2.logEvent("Menu - [Drive App]");
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
				hideNY511Layout();
			}
			// Drive App and Map View both hide the 511 overlay, when enabled, and move to the map
			// page.
			mPager.setCurrentItem(0);
		} else if (items.get(position).equalsIgnoreCase(MENU)) {
			// The MENU and JUNGO headings return early, so the drawer stays open and nothing is
			// marked checked.
			return;
		} else if (items.get(position).equalsIgnoreCase(MENU_MAPPING_MAP_VIEW)) {
			ClickStreamV2.logEvent("Menu - [Map View]");
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
				hideNY511Layout();
			}
			mPager.setCurrentItem(0);
		} else if (items.get(position).equalsIgnoreCase(MENU_MAPPING_DRIVE_MODE)) {
			ClickStreamV2.logEvent("Menu - [Drive Mode]");
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
				hideNY511Layout();
			}
			mPager.setCurrentItem(1);
		} else if (items.get(position).equalsIgnoreCase(MENU_MAPPING_SAVED_DESTINATIONS)) {
			ClickStreamV2.logEvent("Menu - [Saved Destinations]");
			Intent intent = new Intent(getApplicationContext(), FavouriteListViewActivity.class);
			// FavouriteListViewActivity picks its content by ListViewType: 0 for saved
			// destinations, 1 for community favourites, 2 for saved routes and 4 for venues.
			intent.putExtra("ListViewType", 0);
			intent.putExtra("ListViewTitle", MENU_MAPPING_SAVED_DESTINATIONS);
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_MAPPING_COMMUNITY_FAVOURITES)) {
			ClickStreamV2.logEvent(ClickStreamV2.Menu_Community_Favourites);
			Intent intent = new Intent(getApplicationContext(), FavouriteListViewActivity.class);
			intent.putExtra("ListViewType", 1);
			intent.putExtra("ListViewTitle", MENU_MAPPING_COMMUNITY_FAVOURITES);
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_MAPPING_VENUES)) {
			ClickStreamV2.logEvent("Menu - [Venues]");
			Intent intent = new Intent(getApplicationContext(), FavouriteListViewActivity.class);
			intent.putExtra("ListViewType", 4);
			intent.putExtra("ListViewTitle", MENU_MAPPING_VENUES);
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_MAPPING_SAVED_ROUTES)) {
			ClickStreamV2.logEvent("Menu - [Saved Routes]");
			Intent intent = new Intent(getApplicationContext(), FavouriteListViewActivity.class);
			intent.putExtra("ListViewType", 2);
			intent.putExtra("ListViewTitle", MENU_MAPPING_SAVED_ROUTES);
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_MAPPING_ADVANCE_MONITORING)) {
			ClickStreamV2.logEvent("Menu - [Advance Monitoring]");
			Intent intent = new Intent(getApplicationContext(), NotificationsActivity.class);
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_JUNGO)) {
			return;
		}  else if (items.get(position).equalsIgnoreCase(MENU_JUNGO_PROFILE)) {
			ClickStreamV2.logEvent("Menu - [Profile]");
		}  else if (items.get(position).equalsIgnoreCase(MENU_JUNGO_FRIENDS)) {
			ClickStreamV2.logEvent("Menu - [Friends]");
		}  else if (items.get(position).equalsIgnoreCase(MENU_JUNGO_DISCOVER_FRIENDS)) {
			ClickStreamV2.logEvent("Menu - [Discover Friends]");
		}  else if (items.get(position).equalsIgnoreCase(MENU_JUNGO_ACTIVITY)) {
			ClickStreamV2.logEvent("Menu - [Activity]");
		} else if (items.get(position).equalsIgnoreCase(MENU_GAMES_TRANSIT_NETWORK)) {
			ClickStreamV2.logEvent("Menu - [Games Transit Network]");
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("title", MENU_GAMES_TRANSIT_NETWORK);
			intent.putExtra("url", "file:///android_asset/images/default_page.jpg");
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_SETTINGS)) {
			ClickStreamV2.logEvent("Menu - [Settings]");
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_TUTORIAL)) {
			ClickStreamV2.logEvent("Menu - [Tutorial]");
			Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_FAQ)) {
			ClickStreamV2.logEvent("Menu - [FAQ]");
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("title", MENU_FAQ);
			intent.putExtra("url", TAConfigurations.getConfigurations().getString("FAQURL", ""));
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_FEEDBACK)) {
			ClickStreamV2.logEvent("Menu - [Feedback]");
			Intent myIntent = new Intent(activity, FeedbackActivity.class);
			startActivity(myIntent);
		} else if (items.get(position).equalsIgnoreCase(MENU_DISCLAIMER)) {
			ClickStreamV2.logEvent("Menu - [Disclaimer]");
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("title", MENU_DISCLAIMER);
			intent.putExtra("url", TAConfigurations.getConfigurations().getString("DisclaimerURL", ""));
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_PRIVACY)) {
			ClickStreamV2.logEvent("Menu - [Privacy]");
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("title", MENU_PRIVACY);
			intent.putExtra("url", TAConfigurations.getConfigurations().getString("PrivacyURL", ""));
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_TERMS_OF_USE)) { 
			ClickStreamV2.logEvent("Menu - [Terms of Use]");
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("title", MENU_TERMS_OF_USE);
			// With multi-language on, the current language code is added as a query, for example
			// TermsOfUseURL followed by ?languageCode=fr on a French device.
			intent.putExtra("url", 
					TAConfigurations.getConfigurations().getString("TermsOfUseURL", "") + 
					(TAConfigurations.getConfigurations().getBoolean("EnableFeatureSupportMultiLanguage", false) ? 
							"?languageCode=" + Locale.getDefault().getLanguage() : ""));
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(MENU_ABOUT)) {
			ClickStreamV2.logEvent("Menu - [About]");
			Intent intent = new Intent(context, AboutActivity.class);
			startActivity(intent);
		} else if (items.get(position).equalsIgnoreCase(TAConfigurations.getConfigurations().getString("ThirdPartyAppName", ""))) {
			ClickStreamV2.logEvent("Menu - [Third Party]");
			String packageName = TAConfigurations.getConfigurations().getString("ThirdPartyAppUrl", "");
			PackageManager packageManager = getPackageManager();
			// With no launch intent for that package, the store's details page for the package id
			// is opened; otherwise the app itself starts.
			if (packageManager.getLaunchIntentForPackage(packageName) == null) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				startActivity(marketIntent);
			} else {
				Intent intent = packageManager.getLaunchIntentForPackage(packageName);
				startActivity(intent);
			}
		} else if (items.get(position).equalsIgnoreCase(MENU_EXIT)) {
			ClickStreamV2.logEvent("Menu - [Exit]");
			// Shut Down calls finish(), which ends the process; Cancel only closes the dialog.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getString(R.string.Shut_Down));
			alertDialogBuilder
			.setMessage(getString(R.string.Do_you_want_to_shut_down) + " " + TAConfigurations.getConfigurations().getString("BrandName", "TrafficAlert"))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.Shut_Down), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ClickStreamV2.logEvent("Menu - Exit - [Shut Down]");
					dialog.cancel();
					finish();
				}
			})
			.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ClickStreamV2.logEvent("Menu - Exit - [Cancel]");
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		// Runs for every branch except the two early returns, marking the tapped entry and closing
		// the drawer.
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Looks up the 511 overlay views and wires their taps. The icons either hide the overlay, load
	 * a configured URL into the embedded web view, or open the dialer.
	 */
	private void setupNY511Layout() {
		ny511Layout 		= 	findViewById(R.id.ny511_layout);
		recentAlertsList	=	(LinearLayout) findViewById(R.id.recent_alerts_list);
		driveImageView		=	(ImageView)findViewById(R.id.iv_drive);
		transitPlannerImageView	=	(ImageView)findViewById(R.id.iv_transit_planner);
		dial511ImageView	=	(ImageView)findViewById(R.id.iv_dial);
		selectedRegionTextView	=	(TextView)findViewById(R.id.textView2);

		homeImageView		=	(ImageView)findViewById(R.id.iv_home);
		trafficInfoImageView	=	(ImageView)findViewById(R.id.iv_traffic_info);
		transitInfoImageView	=	(ImageView)findViewById(R.id.iv_transit_info);
		linksImageView			=	(ImageView)findViewById(R.id.iv_links);
		ny511WebView			=	(WebView)findViewById(R.id.wv_511);
		// The embedded view runs JavaScript for the configured 511 pages.
		ny511WebView.getSettings().setJavaScriptEnabled(true);
		ny511ProgressBar		=	(ProgressBar)findViewById(R.id.pb_511);
		
		customizeTextView = (TextView)findViewById(R.id.tv_customize);
		customizeButton = (LinearLayout)findViewById(R.id.customize_button);
		customizeButton2 = (LinearLayout)findViewById(R.id.customize_button_2);

		customizeTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, RegionSelectionNY511Activity.class);
				startActivity(i);
			}
		});
		
		customizeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, RegionSelectionNY511Activity.class);
				startActivity(i);
			}
		});

		driveImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNY511Layout();
			}
		});
		
		transitPlannerImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebView(TAConfigurations.getConfigurations().getString("NY511TransitPlannerURL", ""));
			}
		});
		
		dial511ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dial511();
			}
		});
		
		homeImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHome();
			}
		});

		trafficInfoImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebView(TAConfigurations.getConfigurations().getString("NY511TrafficInfoURL", ""));
			}
		});

		transitInfoImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebView(TAConfigurations.getConfigurations().getString("NY511TransitInfoURL", ""));
			}
		});

		linksImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebView(TAConfigurations.getConfigurations().getString("NY511LinksURL", ""));
			}
		});
		
		// Returning true after loadUrl keeps followed links inside the embedded view rather than
		// handing them to another app.
		ny511WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

		// The progress bar shown by showWebView is hidden once loading reaches 100.
		ny511WebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if(progress == 100) {
					ny511ProgressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Showing the overlay lowers location requests to balanced power; hiding it raises them to
	 * high accuracy.
	 */
	private void showNY511Layout() {
		LocationManager.getInstance(activity, 5).setLocationRequestPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		if(ny511Layout.getVisibility() == View.GONE) {
			ny511Layout.setVisibility(View.VISIBLE);
		}
	}

	private void hideNY511Layout() {
		LocationManager.getInstance(activity, 5).setLocationRequestPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		if(ny511Layout.getVisibility() == View.VISIBLE) {
			ny511Layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the dialer with 511 filled in; ACTION_DIAL waits for the user to place the call.
	 */
	protected void dial511() {
		Uri number = Uri.parse("tel:511");
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
        startActivity(dialIntent);
	}
	
	/**
	 * Both the view and the progress bar are made visible before loading; the chrome client hides
	 * the bar when loading completes.
	 */
	protected void showWebView(String url) {
		ny511WebView.setVisibility(View.VISIBLE);
		ny511ProgressBar.setVisibility(View.VISIBLE);
		ny511WebView.loadUrl(url);
	}
	
	/**
	 * Closes the web content to return to the overlay's home view, or just shows a toast if
	 * already there.
	 */
	protected void showHome() {
		if(ny511WebView.getVisibility() == View.VISIBLE) {
			ny511WebView.setVisibility(View.GONE);
			ny511ProgressBar.setVisibility(View.GONE);
		} else {
			Toast.makeText(activity, getString(R.string.You_are_on_the_home_page), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Updated by the pager listener; 0 is the map page and 1 is drive mode.
	 */
	protected int pageSelected = 0;

	/**
	 * Back closes the first open thing it finds: the drawer, then on the map page one visible
	 * panel at a time, then the 511 overlay's content. Shutdown is offered only when nothing else
	 * is left to close.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(mDrawerList);
		} else if (pageSelected==0) {
			// Panels are tested in a fixed order: nearby places, magnified map, route details,
			// report traffic, layers. Only the first visible one is hidden per press.
			if(mapViewFragment.getView()!=null &&  mapViewFragment.getView().findViewById(R.id.layout_nearby_places)!=null && mapViewFragment.getView().findViewById(R.id.layout_nearby_places).getVisibility()==View.VISIBLE){
				ClickStreamV2.logEvent("Map View - [Hide Nearby Places]", "Gesture:", "Back Button");
				mapViewFragment.getView().findViewById(R.id.layout_nearby_places).startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
				mapViewFragment.getView().findViewById(R.id.layout_nearby_places).setVisibility(View.GONE);
			}else if(mapViewFragment.getView()!=null &&  mapViewFragment.getView().findViewById(R.id.mapMagnifiedLayout)!=null && mapViewFragment.getView().findViewById(R.id.mapMagnifiedLayout).getVisibility()==View.VISIBLE){
				ClickStreamV2.logEvent("Magnified Map View - [Dismiss]", "Gesture:", "Back Button");
				mapViewFragment.getView().findViewById(R.id.mapMagnifiedLayout).setVisibility(View.GONE);
			} else if (mapViewFragment.getView()!=null && mapViewFragment.getView().findViewById(R.id.layout_route_details)!=null && mapViewFragment.getView().findViewById(R.id.layout_route_details).getVisibility()==View.VISIBLE) {
				ClickStreamV2.logEvent("Map View - [Hide Route Details]", "Gesture:", "Back Button");
				mapViewFragment.getView().findViewById(R.id.layout_route_details).startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
				mapViewFragment.getView().findViewById(R.id.layout_route_details).setVisibility(View.GONE);

			} else if (mapViewFragment.getView()!=null && mapViewFragment.getView().findViewById(R.id.layout_report_traffic)!=null && mapViewFragment.getView().findViewById(R.id.layout_report_traffic).getVisibility()==View.VISIBLE) {
				ClickStreamV2.logEvent("Map View - Report Traffic - [Hide...]", "Gesture:", "Back Button");
				mapViewFragment.getView().findViewById(R.id.layout_report_traffic).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
				mapViewFragment.getView().findViewById(R.id.layout_report_traffic).setVisibility(View.GONE);
			} else if (mapViewFragment.getView()!=null && mapViewFragment.getView().findViewById(R.id.layout_layers)!=null && mapViewFragment.getView().findViewById(R.id.layout_layers).getVisibility()==View.VISIBLE) {
				ClickStreamV2.logEvent("Map View - [Layers]", "Gesture:", "Back Button");
				mapViewFragment.getView().findViewById(R.id.layout_layers).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
				mapViewFragment.getView().findViewById(R.id.layout_layers).setVisibility(View.GONE);
			} else if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false) && ny511Layout.getVisibility() == View.VISIBLE) {
				if (ny511WebView.getVisibility() == View.VISIBLE) {
					ny511WebView.setVisibility(View.GONE);
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle(getString(R.string.Shut_Down));
					alertDialogBuilder
					.setMessage(getString(R.string.Do_you_want_to_shut_down) + " " + TAConfigurations.getConfigurations().getString("BrandName", "TrafficAlert"))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.Shut_Down), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					})
					.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			} else if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
				ClickStreamV2.logEvent("Map View - [Home]", "Gesture:", "Back Button");
				showNY511Layout();
			} else {
				ClickStreamV2.logEvent("Map View - [Back]", "Gesture:", "Back Button");
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(getString(R.string.Shut_Down));
				alertDialogBuilder
				.setMessage(getString(R.string.Do_you_want_to_shut_down) + " " + TAConfigurations.getConfigurations().getString("BrandName", "TrafficAlert"))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.Shut_Down), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ClickStreamV2.logEvent("Menu - Exit - [Shut Down]");
						dialog.cancel();
						finish();
					}
				})
				.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ClickStreamV2.logEvent("Menu - Exit - [Cancel]");
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		} else {
			ClickStreamV2.logEvent("Drive Mode - [Back]");
			mPager.setCurrentItem(0);
		}
	}

	/**
	 * Ends the process outright when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		System.exit(0);
	}

	/**
	 * Leaving the screen always sets location requests to high accuracy, whatever the overlay
	 * state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ClickStreamV2.onPauseSession(this);
		LocationManager.getInstance(activity, 5).setLocationRequestPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Records this as the current activity, clears the notifications with ids 111 and 222 and,
	 * when the 511 overlay is showing, reloads its alert list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onResumeSession(this);
		TAContext.setCurrentActivity(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(111);
		notificationManager.cancel(222);

		// With the overlay visible, location drops to balanced power and the alert list is
		// rebuilt; otherwise high accuracy is set.
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false)) {
			if(ny511Layout.getVisibility() == View.VISIBLE) {
				LocationManager.getInstance(activity, 5).setLocationRequestPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				// Shows the loading text until the fetch returns; if the response is null, the
				// text is never replaced.
				selectedRegionTextView.setText(R.string.Loading);
				if(recentAlertsList.getChildCount() > 0) {
					recentAlertsList.removeAllViews();
				}
				// Each resume takes a new number. If two resumes run close together, the first
				// thread holds 1 while regionFetches is now 2, so its rows are dropped and only
				// the second fetch fills the list.
				final int fetch = ++regionFetches;
				new Thread(new Runnable() {
					public void run() {
						// The network call runs on a worker thread, and every view change is
						// posted back to the UI thread.
						final ArrayList<RegionSelection> regionSelectionResponse = ServerDelegate.getRegions(TAConfigurations.getConfigurations().getString("SelectedRegionCode", ""));
						// A null response leaves the list empty and the loading text in place; an
						// empty list shows a single NO_ALERTS row.
						if (regionSelectionResponse != null) {
							runOnUiThread(new Runnable() {
								public void run() {
									selectedRegionTextView.setText(TAConfigurations.getConfigurations().getString("SelectedRegionName", "All Regions"));
								}
							});
							// Each region's message becomes one row, in the order the server
							// returned them.
							if (regionSelectionResponse.size() == 0) {
								addMessage(NO_ALERTS);
							} else {
								for(RegionSelection region : regionSelectionResponse) {
									addMessage(region.getMessage());
								}
							}
						}
					}

					// The views are created on the worker thread but only configured and attached
					// inside the posted runnable on the UI thread.
					private void addMessage(final String text) {

						final LinearLayout row = new LinearLayout(activity);
						final ImageView image = new ImageView(activity);
						final TextView alertText = new TextView(activity);

						runOnUiThread(new Runnable() {
							public void run() {
								// Checked on the UI thread at attach time, so rows from an older
								// fetch are skipped even if that fetch finishes last.
								if (fetch != regionFetches) {
									return;
								}
								row.setPadding(0, 5, 0, 5);
								alertText.setText(text);
								alertText.setPadding(10, 0, 10, 0);
								alertText.setGravity(Gravity.CENTER_VERTICAL);
								alertText.setTextColor(Color.GRAY);
								// The placeholder row is centred at 14 with no icon; alert rows
								// get the icon, left-aligned text and size 24.
								if(text.equalsIgnoreCase(NO_ALERTS)) {
									row.setGravity(Gravity.CENTER);
									alertText.setTextSize(14);
									alertText.setGravity(Gravity.CENTER);
								} else {
									row.setGravity(Gravity.CENTER_VERTICAL);
									image.setImageResource(R.drawable.ny511_recent_alert);
									row.addView(image);
									alertText.setTextSize(24);
									alertText.setGravity(Gravity.LEFT);
								}
								row.addView(alertText);
								recentAlertsList.addView(row);
							}
						});

					}
				}).start();
			} else {
				LocationManager.getInstance(activity, 5).setLocationRequestPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			}
		}

	}

	/**
	 * Posts an ongoing notification with id 9096, which finish() removes. One pending intent
	 * brings this screen back and the other relaunches it with EXIT to shut down.
	 */
	private void displayAppNotification() {

		Intent exitIntent = new Intent(this, MainActivity.class);
		exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// onCreate checks this flag and finishes at once; CLEAR_TOP removes any screens above this
		// one first.
		exitIntent.putExtra("EXIT", true);

		Intent returnIntent = new Intent(this, MainActivity.class);
		returnIntent.setAction(Intent.ACTION_MAIN);
		returnIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent piExit, piReturn;
		// The cast applies before the subtraction, so the exit intent's request code is one less
		// than the truncated millisecond count.
		piExit = PendingIntent.getActivity(this, (int)System.currentTimeMillis()-1, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		piReturn = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder n = new NotificationCompat.Builder(this);

		// Notification action buttons exist from Jelly Bean on. There, tapping the body reopens
		// the app and a separate action turns it off.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
			n.setContentTitle(TAConfigurations.getConfigurations().getString("BrandName", "TrafficAlert"));
			n.setContentText(getString(R.string.App_is_running_Tap_to_open));
			n.setSmallIcon(R.drawable.ta_icon);
			n.setContentIntent(piReturn);
			n.setOngoing(true);
			n.setPriority(Notification.PRIORITY_MAX);

			n.addAction(R.drawable.ic_menu_exit, getString(R.string.Turn_off), piExit);
		} else {
			n.setContentTitle(TAConfigurations.getConfigurations().getString("BrandName", "TrafficAlert"));
			n.setContentText(getString(R.string.App_is_running_Tap_to_turn_off));
			n.setSmallIcon(R.drawable.ta_icon);
			// Below Jelly Bean there is no action button, so tapping the notification itself shuts
			// the app down.
			n.setContentIntent(piExit);
			n.setOngoing(true);
			n.setPriority(Notification.PRIORITY_MAX);

		}

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses id 9096, the same id finish() cancels.
		notificationManager.notify(9096, n.build());
	}

	/**
	 * Continues the startup chain from onCreate. A finished tutorial (1818) leads to the
	 * disclaimer or region selection, and an accepted disclaimer (1919) leads to region selection.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1616 with RESULT_OK exits the app; this class never starts a request with that
		// code.
		if (requestCode == 1616 && resultCode == RESULT_OK) {
			//Exit App
			finish();
		} else if (requestCode == 1818 && resultCode == RESULT_OK) {
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureDisclaimer", false) && TAConfigurations.getConfigurations().getBoolean("EnableDisclaimer", true)) {
				Intent i = new Intent(this, DisclaimerActivity.class);
				startActivityForResult(i, 1919);
			} else if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false) && TAConfigurations.getConfigurations().getBoolean("EnableRegionSelection", true)) {
				Intent i = new Intent(this, RegionSelectionActivity.class);
				startActivity(i);
			}
		} else if (requestCode == 1919 && resultCode == RESULT_CANCELED) {
			finish();
		} else if (requestCode == 1919 && resultCode == RESULT_OK) {
			if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false) && TAConfigurations.getConfigurations().getBoolean("EnableRegionSelection", true)) {
				Intent i = new Intent(this, RegionSelectionActivity.class);
				startActivity(i);
			}
		}
	}
	/**
	 * Every path that finishes this activity also removes the ongoing notification and ends the
	 * whole process.
	 */
	@Override
	public void finish() {
		super.finish();
		final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(9096);
		// System.exit does not return, so code after a finish() call on this activity never runs.
		System.exit(0);
	}

	/**
	 * Only at TRIM_MEMORY_RUNNING_LOW, and only logs the sizes of the cached server collections;
	 * nothing is cleared here.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (level == TRIM_MEMORY_RUNNING_LOW) {
			Logger.e("log", "***TRIM_MEMORY_RUNNING_LOW. Releasing memory...***");
			Logger.e("log", "getAmaCameras().size() = " + CurrentServerResponses.getInstance().getAmaCameras().size());
			Logger.e("log", "getHighwayRoadConditionPolylines().size() = " + CurrentServerResponses.getInstance().getHighwayRoadConditionPolylines().size());
			Logger.e("log", "getHighwayTrafficConditionPolylines().size() = " + CurrentServerResponses.getInstance().getHighwayTrafficConditionPolylines().size());
			Logger.e("log", "getIncidents().size() = " + CurrentServerResponses.getInstance().getIncidents().size());
			Logger.e("log", "getPpois().size() = " + CurrentServerResponses.getInstance().getPpois().size());
			Logger.e("log", "getTrafficPolylines().size() = " + CurrentServerResponses.getInstance().getTrafficPolylines().size());
			Logger.e("log", "getTrafficPolylines().size() = " + CurrentServerResponses.getInstance().getTrafficPolylines().size());
		}
	}

	/**
	 * Page transform for the pager. A page moving off to the left shrinks while staying in place,
	 * and a page coming in from the right slides in at full size.
	 */
	class DepthPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;

		/**
		 * position is the page's offset from the centre in page widths: 0 is centred, -1 is one
		 * page to the left, 1 is one page to the right.
		 */
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			if (position < -1) { // [-Infinity,-1)
				view.setAlpha(0);
			} else if (position <= 0) { // [-1,0]
				view.setAlpha(1);
				view.setTranslationX(0);
				// Scale falls linearly from 1 at the centre to MIN_SCALE at -1. At -0.5 it is 0.75
				// + 0.25 × 0.5 = 0.875.
				float scaleFactor = MIN_SCALE
						+ (1 - MIN_SCALE) * (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
			} else if (position <= 1) { // (0,1]
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);
			} else { // (1,+Infinity]
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Serves the two fragments made in onCreate instead of creating new ones per position.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 gets the drive mode fragment, and getCount limits
			// positions to 0 and 1.
			return position==0 ? mapViewFragment : driveModeFragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	/**
	 * Forwards drawer taps to selectItem with the tapped position.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(getApplicationContext(),position);
		}
	}

	/**
	 * Draws menu entries in three styles. MENU and Home are headings at 26sp with a divider, the
	 * listed top-level entries are 22sp with a divider, and all others are 20sp with no divider.
	 */
	class MenuListAdapter extends ArrayAdapter<String> {

		public MenuListAdapter(Context context, int resource, ArrayList<String> menuItems) {
			super(context, resource, menuItems);
			// Shares the list with the activity, so changes to menuItems show up in both the
			// adapter and selectItem.
			items = menuItems;
		}

		/**
		 * A recycled row keeps its ViewHolder in the tag, so only a newly inflated row needs its
		 * view lookups.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup paramViewGroup) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu, null);
				holder = new ViewHolder();
				holder.menuName = (TextView)convertView.findViewById(R.id.menu_name);
				// The custom font is set only on newly inflated rows; recycled rows keep the
				// typeface they already have.
				if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont","").isEmpty()) {
					holder.menuName.setTypeface(Utilities.getTypeFace(activity, TAConfigurations.getConfigurations().getString("CustomHeaderFont","")));
				}
				holder.menuHeaderDivider = (LinearLayout)convertView.findViewById(R.id.menu_divider);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.menuName.setText(items.get(position));
			// Size and divider are set on every call, because a recycled row may come from an
			// entry of a different style.
			if (items.get(position).equalsIgnoreCase(MENU) || items.get(position).equalsIgnoreCase(MENU_HOME)) {
				holder.menuName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				holder.menuHeaderDivider.setVisibility(View.VISIBLE);
			} else if (items.get(position).equalsIgnoreCase(MENU_DRIVE_APP) || items.get(position).equalsIgnoreCase(MENU_JUNGO) ||
					items.get(position).equalsIgnoreCase(MENU_GAMES_TRANSIT_NETWORK) || items.get(position).equalsIgnoreCase(MENU_SETTINGS) ||
					items.get(position).equalsIgnoreCase(MENU_TUTORIAL) || items.get(position).equalsIgnoreCase(MENU_FEEDBACK) ||
					items.get(position).equalsIgnoreCase(MENU_TERMS_OF_USE) || items.get(position).equalsIgnoreCase(MENU_ABOUT) ||
					items.get(position).equalsIgnoreCase(MENU_PRIVACY) || items.get(position).equalsIgnoreCase(MENU_DISCLAIMER) ||
					items.get(position).equalsIgnoreCase(TAConfigurations.getConfigurations().getString("ThirdPartyAppName", ""))||
					items.get(position).equalsIgnoreCase(MENU_EXIT)) {
				holder.menuName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				holder.menuHeaderDivider.setVisibility(View.VISIBLE);
			} else {
				holder.menuName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				holder.menuHeaderDivider.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
	/**
	 * Caches a row's two views so recycled rows skip the lookups.
	 */
	static class ViewHolder
	{
		TextView menuName;
		LinearLayout menuHeaderDivider;
	}

	/**
	 * Wraps an already built Dialog for display as a fragment; setDialog must be called before the
	 * fragment is shown.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		public ErrorDialogFragment() {
			super();
		}

		private Dialog mDialog  = null;

		/**
		 * Set dialog to show
		 * @param dialog
		 *            The dialog you want to show.
		 */
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		/*
		 * This method must return a Dialog to the DialogFragment.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Returns the stored dialog as given, without building a new one.
			return mDialog;
		}
	}
}
