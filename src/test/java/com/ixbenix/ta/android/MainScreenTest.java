/*
 * Drives the app's main map screen end to end under Robolectric against a stub server loaded from
 * stubs/server, whose URL is written into the configuration before each test. setUp also turns off
 * tutorial and disclaimer, seeds a current position and preloads points of interest, so each test
 * starts as the launcher would leave it. Helpers build screens, simulate GPS fixes, drain the main
 * looper, take the next started intent and collect visible markers by cluster group. tearDown
 * stops the server and pauses every opened screen. Tests then check navigation, map layers, marker
 * taps, follow-me, reports and auto drive mode through views, intents and what the server
 * recorded.
 */
package com.ixbenix.ta.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.utilities.MapUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Fixed position used for the seeded location and most simulated fixes; marker and camera
	 * assertions compare latitudes against it.
	 */
	static final double LAT = 43.6532, LON = -79.3832;

	/**
	 * Started fresh per test; tests read back the reports it received.
	 */
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		TAConfigurations.setString("ServerURL", server.url());
		TAConfigurations.setBoolean("EnableTutorial", false);
		TAConfigurations.setBoolean("EnableDisclaimer", false);
		// Seeds a known position before any screen opens.
		CurrentLocation.getInstance().setCurrentLocation(fix(LAT, LON));
		// What the launcher loads before the main screen opens.
		com.ixbenix.ta.android.utilities.ServerDelegate.getPoisInfoResponse(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
		// Pausing after the server stops still ends the screens' timers, so nothing carries into
		// the next test.
		pauseOpened();
	}

	/**
	 * Shared by all tests and never reset, so each fix's elapsed-realtime stamp is larger than any
	 * before it: the first fix carries 60,000,000,000 ns, the third 180,000,000,000.
	 */
	private static long nanos;

	/** A GPS fix, a minute after the one before. */
	static Location fix(double lat, double lon) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// A constant small accuracy so every fix counts as precise.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(nanos += 60_000_000_000L);
		return location;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screens opened, paused after each test as leaving them does, so their timers stop. */
	static final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> opened =
			new java.util.ArrayList<org.robolectric.android.controller.ActivityController<MainActivity>>();

	/**
	 * setup() takes the screen through create, start and resume; the controller is kept so
	 * tearDown can pause it.
	 */
	static MainActivity startMain(Intent intent) {
		org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		opened.add(main);
		// Drains work the screen posted during startup before tests inspect it.
		idle();
		return main.get();
	}

	static void pauseOpened() {
		for (org.robolectric.android.controller.ActivityController<MainActivity> main : opened) {
			main.pause();
		}
		// Cleared so a later tearDown does not pause these screens again.
		opened.clear();
	}

	static GoogleMap map() {
		// Reaches the map through the static MainActivity.mapViewFragment, so it reflects
		// whichever screen last set that field.
		return ((SupportMapFragment) MainActivity.mapViewFragment.getChildFragmentManager().findFragmentById(R.id.mapView)).getExtendedMap();
	}

	static Intent next(Activity activity) {
		// Each call removes the intent it returns from the shadow's queue, so successive calls see
		// successive starts, and null once none is left.
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The launcher, started with a venue code, waits for a location fix, hands the code to the
	 * main screen, and the main screen opens that venue's details and shows the user's marker.
	 */
	@Test
	public void theLauncherOpensTheMainScreenOnTheMapWithTheUsersMarker() throws Exception {
		// Clears the seeded position so the launcher starts without one.
		CurrentLocation.getInstance().setCurrentLocation(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent().putExtra("venueCode", "RC")).setup().get();
		Shadows.shadowOf((android.location.LocationManager) welcome.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LAT, LON));
		// The launcher finishes itself once it has moved on to the main screen.
		Await.until(welcome::isFinishing);
		Intent opened = next(welcome);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("RC", opened.getStringExtra("venueCode"));

		MainActivity main = startMain(opened);
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		// The venue code makes the main screen open the venue's details at once, with the venue's
		// JSON from the stub server.
		Intent venue = next(main);
		assertEquals(VenueDetailsActivity.class.getName(), venue.getComponent().getClassName());
		assertTrue(venue.getStringExtra("PoiJson").contains("Rogers Centre"));
		Shadows.shadowOf((android.location.LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LAT, LON));
		idle();
		Marker me = null;
		// Picks out the user's marker by its drawable, keeping the last match.
		for (Marker marker : map().getMarkers()) {
			me = marker.getIcon().resourceId == R.drawable.red ? marker : me;
		}
		assertEquals(LAT, me.getPosition().latitude, 1e-9);
	}

	/**
	 * Each drawer entry starts its own screen, except map view and drive mode, which switch the
	 * pager.
	 */
	@Test
	public void theDrawersEntriesOpenTheirScreens() {
		MainActivity main = startMain(null);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		String[][] expected = {{"About", AboutActivity.class.getName()}, {"Feedback", FeedbackActivity.class.getName()},
				{"Settings", SettingsActivity.class.getName()}, {"Tutorial", TutorialActivity.class.getName()},
				{"Advance Monitoring", NotificationsActivity.class.getName()}};
		for (String[] entry : expected) {
			click(drawer, entry[0]);
			// The label is passed as the failure message, so a wrong target names the entry.
			assertEquals(entry[0], entry[1], next(main).getComponent().getClassName());
		}
		click(drawer, main.getString(R.string.FAQ));
		// The FAQ opens through a generic screen whose "url" extra points at a bundled asset.
		assertEquals("file:///android_asset/faq.html", next(main).getStringExtra("url"));
		click(drawer, main.getString(R.string.SAVED_ROUTES));
		Intent routes = next(main);
		assertEquals(FavouriteListViewActivity.class.getName(), routes.getComponent().getClassName());
		// The saved routes list is told its kind through ListViewType; 2 is the value this entry
		// sends.
		assertEquals(2, routes.getIntExtra("ListViewType", -1));
		click(drawer, main.getString(R.string.MAP_VIEW));
		click(drawer, main.getString(R.string.DRIVE_MODE));
		// Drive mode is page 1 of the pager; the map-view click before it only checks that the
		// entry exists.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

	/**
	 * Finds an adapter item whose text matches case-insensitively and clicks it with a null view
	 * and the position as id; idle runs the listener's work before the caller asserts, and a
	 * missing label fails the test.
	 */
	static void click(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	/**
	 * With tutorial and disclaimer on, a first run goes tutorial, then disclaimer, then region
	 * selection, each step waiting for the previous one's result.
	 */
	@Test
	public void theFirstRunGoesThroughTutorialDisclaimerAndRegionSelection() {
		TAConfigurations.setBoolean("EnableTutorial", true);
		TAConfigurations.setBoolean("EnableDisclaimer", true);
		TAConfigurations.setBoolean("EnableFeatureAMA", true);
		MainActivity main = startMain(null);
		org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(main);
		// The tutorial is started for a result; handing back RESULT_OK is what moves the flow on
		// to the disclaimer.
		org.robolectric.shadows.ShadowActivity.IntentForResult tutorial = shadow.getNextStartedActivityForResult();
		assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
		shadow.receiveResult(tutorial.intent, Activity.RESULT_OK, null);
		org.robolectric.shadows.ShadowActivity.IntentForResult disclaimer = shadow.getNextStartedActivityForResult();
		assertEquals(DisclaimerActivity.class.getName(), disclaimer.intent.getComponent().getClassName());
		shadow.receiveResult(disclaimer.intent, Activity.RESULT_OK, null);
		// Region selection is a plain start, not started for a result.
		assertEquals(RegionSelectionActivity.class.getName(), next(main).getComponent().getClassName());
	}

	static void simulate(Activity activity, Location location) {
		Shadows.shadowOf((android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/**
	 * Visible markers of one cluster group; hidden markers are left out, so a layer switched off
	 * counts as 0.
	 */
	static java.util.List<Marker> group(int clusterGroup) {
		java.util.List<Marker> markers = new java.util.ArrayList<Marker>();
		for (Marker marker : map().getMarkers()) {
			if (marker.getClusterGroup() == clusterGroup && marker.isVisible()) {
				markers.add(marker);
			}
		}
		return markers;
	}

	/**
	 * Each layer button hides or shows its kind of server markers, and the buttons' text follows
	 * the state.
	 */
	@Test
	public void mapLayersPutAndTakeTheServersMarkers() throws Exception {
		TAConfigurations.setBoolean("LayerParkingToggle", false);
		MainActivity main = startMain(null);
		// Markers arrive from the server asynchronously, so the test waits for the incident
		// markers before counting the others.
		Await.until(() -> group(MapUtilities.MARKER_TYPE_INCIDENT).size() == 2);
		assertEquals(2, group(10001).size());
		assertEquals(3, group(10002).size());
		main.findViewById(R.id.btn_show_layer_layout).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_layers).getVisibility());

		main.findViewById(R.id.btn_incidents_toggle).performClick();
		main.findViewById(R.id.btn_venues_toggle).performClick();
		main.findViewById(R.id.btn_transit_toggle).performClick();
		// Parking starts off here, so this click turns it on while the other three turn off.
		main.findViewById(R.id.btn_parking_toggle).performClick();
		idle();
		assertEquals(0, group(MapUtilities.MARKER_TYPE_INCIDENT).size());
		assertEquals(0, group(10001).size());
		assertEquals(0, group(10002).size());
		// With parking on, its 3 markers show while every other group is empty.
		assertEquals(3, group(MapUtilities.MARKER_TYPE_PARKING).size());
		assertEquals("OFF", ((Button) main.findViewById(R.id.btn_incidents_toggle)).getText().toString());

		main.findViewById(R.id.btn_incidents_toggle).performClick();
		// Incidents come back and parking goes off again, showing each button toggles.
		main.findViewById(R.id.btn_parking_toggle).performClick();
		idle();
		assertEquals(2, group(MapUtilities.MARKER_TYPE_INCIDENT).size());
		assertEquals(0, group(MapUtilities.MARKER_TYPE_PARKING).size());
	}

	/**
	 * Venue markers open details, parking markers show a rates dialog, incident markers play audio
	 * and camera markers open the camera screen.
	 */
	@Test
	public void tappingMarkersPlaysOpensAndShowsWhatTheyStandFor() throws Exception {
		// Thread-safe list because the player-creation callback may run off the test thread.
		java.util.List<String> played = new java.util.concurrent.CopyOnWriteArrayList<String>();
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add("created"));
		TAConfigurations.setBoolean("LayerParkingToggle", false);
		MainActivity main = startMain(null);
		Await.until(() -> group(MapUtilities.MARKER_TYPE_INCIDENT).size() == 2);

		map().clickMarker(group(10001).get(0));
		Intent venue = next(main);
		assertEquals(VenueDetailsActivity.class.getName(), venue.getComponent().getClassName());
		assertTrue(venue.getStringExtra("PoiJson").contains("Rogers Centre"));

		// Parking is off by default in this test, so its layer must be turned on before its
		// markers can be tapped.
		main.findViewById(R.id.btn_parking_toggle).performClick();
		idle();
		map().clickMarker(group(MapUtilities.MARKER_TYPE_PARKING).get(0));
		AlertDialog rates = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Shadows.shadowOf(rates).getMessage().toString().contains("Mon-Fri 7am-6pm: $4.00 / 30 min"));

		map().clickMarker(group(MapUtilities.MARKER_TYPE_INCIDENT).get(0));
		// Tapping an incident creates a media player; the wait ends once one was created.
		Await.until(() -> !played.isEmpty());

		TAConfigurations.setBoolean("EnableFeatureAMA", true);
		TAConfigurations.setBoolean("LayerAMACamerasToggle", true);
		// Cameras load for the visible area, so the map is moved to the fixed position at zoom 13
		// before the manager starts.
		map().changeCamera(new com.google.android.gms.maps.model.CameraPosition(new com.google.android.gms.maps.model.LatLng(LAT, LON), 13, 0, 0));
		com.ixbenix.ta.android.managers.TrafficCameraManager.getInstance().start();
		Await.until(() -> group(MapUtilities.MARKER_TYPE_AMA_CAMERA).size() == 2);
		map().clickMarker(group(MapUtilities.MARKER_TYPE_AMA_CAMERA).get(0));
		Intent camera = next(main);
		assertEquals(TrafficCameraActivity.class.getName(), camera.getComponent().getClassName());
		// The extra is a pipe-separated string whose first field is the image file name.
		assertTrue(camera.getStringExtra("TrafficCameraInfo").startsWith("cam_gardiner_jameson.jpg|"));
	}

	/**
	 * With follow-me on, each new fix moves the camera to the user; once it is off, the camera
	 * stays where it was.
	 */
	@Test
	public void followMeKeepsTheMapOnTheUser() {
		TAConfigurations.setBoolean("CenterLocationToggle", false);
		MainActivity main = startMain(null);
		// A first fix gives follow-me a position before it is turned on.
		simulate(main, fix(LAT, LON));
		main.findViewById(R.id.iv_center_location).performClick();
		assertTrue(main.findViewById(R.id.iv_center_location).isSelected());
		simulate(main, fix(43.70, -79.40));
		assertEquals(43.70, map().getCameraPosition().target.latitude, 1e-9);
		main.findViewById(R.id.iv_center_location).performClick();
		simulate(main, fix(43.75, -79.45));
		// The camera keeps the previous fix's latitude, not the newer one.
		assertEquals(43.70, map().getCameraPosition().target.latitude, 1e-9);
	}

	/**
	 * Traffic and construction buttons open a countdown screen that posts the report when it runs
	 * out and posts nothing when tapped first.
	 */
	@Test
	public void aReportButtonOpensTheCountdownThatPostsTheReport() throws Exception {
		MainActivity main = startMain(null);
		main.findViewById(R.id.btn_report_traffic).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_report_traffic).getVisibility());
		main.findViewById(R.id.btn_report_construction).performClick();
		Intent report = next(main);
		assertEquals(BroadcastAlertActivity.class.getName(), report.getComponent().getClassName());

		BroadcastAlertActivity countdown = Robolectric.buildActivity(BroadcastAlertActivity.class, report).setup().get();
		// Advancing the looper 11 seconds runs the countdown to its end.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		assertTrue(countdown.isFinishing());
		Await.until(() -> !server.reports().isEmpty());
		// The posted report carries the intent's reportId and the seeded position.
		assertEquals(report.getIntExtra("reportId", 0), server.reports().get(0).get("report_id").getAsInt());
		assertEquals(LAT, server.reports().get(0).get("lat").getAsDouble(), 1e-9);

		BroadcastAlertActivity cancelled = Robolectric.buildActivity(BroadcastAlertActivity.class, report).setup().get();
		// Tapping the countdown cancels it before the clock is advanced.
		cancelled.findViewById(R.id.countdown).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		// Gives a background post time to arrive, so a report that was sent after all would show
		// in the count.
		Thread.sleep(300);
		assertEquals(1, server.reports().size());
	}

	/**
	 * Six fast fixes in a row move the pager to drive mode when auto drive mode is on.
	 */
	@Test
	public void drivingFastSwitchesToDriveModeWhenAutoDriveModeIsOn() {
		TAConfigurations.setBoolean("EnableAutoDriveMode", true);
		MainActivity main = startMain(null);
		for (int i = 0; i < 6; i++) {
			Location moving = fix(LAT + i * 0.001, LON);
			moving.setSpeed(15);
			// Wall-clock times 5 s apart replace the times fix() set; each fix still gets its own
			// later elapsed-realtime stamp from fix().
			moving.setTime(System.currentTimeMillis() + i * 5000L);
			simulate(main, moving);
		}
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

	/**
	 * With the regional hub flag on, its overlay shows recent alerts on the map and hides when
	 * drive mode starts.
	 */
	@Test
	public void the511HubOverlaysTheMapWhenItsFlagIsOn() throws Exception {
		TAConfigurations.setBoolean("EnableFeature511NY", true);
		TAConfigurations.setString("SelectedRegionCode", "YRK");
		TAConfigurations.setString("SelectedRegionName", "York Region");
		MainActivity main = startMain(null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ny511_layout).getVisibility());
		android.widget.LinearLayout alerts = (android.widget.LinearLayout) main.findViewById(R.id.recent_alerts_list);
		// The overlay fills its alert list from the stub server after startup, so the test waits
		// for the one row.
		Await.until(() -> alerts.getChildCount() == 1);
		main.findViewById(R.id.iv_drive).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.ny511_layout).getVisibility());
	}
}
