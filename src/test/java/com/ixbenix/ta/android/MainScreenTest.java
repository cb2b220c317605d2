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
	static final double LAT = 43.6532, LON = -79.3832;

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		TAConfigurations.setString("ServerURL", server.url());
		TAConfigurations.setBoolean("EnableTutorial", false);
		TAConfigurations.setBoolean("EnableDisclaimer", false);
		CurrentLocation.getInstance().setCurrentLocation(fix(LAT, LON));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static long nanos;

	/** A GPS fix, a minute after the one before. */
	static Location fix(double lat, double lon) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(nanos += 60_000_000_000L);
		return location;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static MainActivity startMain(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	static GoogleMap map() {
		return ((SupportMapFragment) MainActivity.mapViewFragment.getChildFragmentManager().findFragmentById(R.id.mapView)).getExtendedMap();
	}

	static Intent next(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theLauncherOpensTheMainScreenOnTheMapWithTheUsersMarker() throws Exception {
		CurrentLocation.getInstance().setCurrentLocation(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent().putExtra("venueCode", "RC")).setup().get();
		Shadows.shadowOf((android.location.LocationManager) welcome.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LAT, LON));
		Await.until(welcome::isFinishing);
		Intent opened = next(welcome);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("RC", opened.getStringExtra("venueCode"));

		MainActivity main = startMain(opened);
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		Intent venue = next(main);
		assertEquals(VenueDetailsActivity.class.getName(), venue.getComponent().getClassName());
		assertTrue(venue.getStringExtra("PoiJson").contains("Rogers Centre"));
		Shadows.shadowOf((android.location.LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LAT, LON));
		idle();
		Marker me = null;
		for (Marker marker : map().getMarkers()) {
			me = marker.getIcon().resourceId == R.drawable.red ? marker : me;
		}
		assertEquals(LAT, me.getPosition().latitude, 1e-9);
	}

	@Test
	public void theDrawersEntriesOpenTheirScreens() {
		MainActivity main = startMain(null);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		String[][] expected = {{"About", AboutActivity.class.getName()}, {"Feedback", FeedbackActivity.class.getName()},
				{"Settings", SettingsActivity.class.getName()}, {"Tutorial", TutorialActivity.class.getName()},
				{"Advance Monitoring", NotificationsActivity.class.getName()}};
		for (String[] entry : expected) {
			click(drawer, entry[0]);
			assertEquals(entry[0], entry[1], next(main).getComponent().getClassName());
		}
		click(drawer, main.getString(R.string.FAQ));
		assertEquals("file:///android_asset/faq.html", next(main).getStringExtra("url"));
		click(drawer, main.getString(R.string.SAVED_ROUTES));
		Intent routes = next(main);
		assertEquals(FavouriteListViewActivity.class.getName(), routes.getComponent().getClassName());
		assertEquals(2, routes.getIntExtra("ListViewType", -1));
		click(drawer, main.getString(R.string.MAP_VIEW));
		click(drawer, main.getString(R.string.DRIVE_MODE));
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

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

	@Test
	public void theFirstRunGoesThroughTutorialDisclaimerAndRegionSelection() {
		TAConfigurations.setBoolean("EnableTutorial", true);
		TAConfigurations.setBoolean("EnableDisclaimer", true);
		TAConfigurations.setBoolean("EnableFeatureAMA", true);
		MainActivity main = startMain(null);
		org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(main);
		org.robolectric.shadows.ShadowActivity.IntentForResult tutorial = shadow.getNextStartedActivityForResult();
		assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
		shadow.receiveResult(tutorial.intent, Activity.RESULT_OK, null);
		org.robolectric.shadows.ShadowActivity.IntentForResult disclaimer = shadow.getNextStartedActivityForResult();
		assertEquals(DisclaimerActivity.class.getName(), disclaimer.intent.getComponent().getClassName());
		shadow.receiveResult(disclaimer.intent, Activity.RESULT_OK, null);
		assertEquals(RegionSelectionActivity.class.getName(), next(main).getComponent().getClassName());
	}
}
