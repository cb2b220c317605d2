package com.ixbenix.ta.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentRoute;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RouteFindingTest {
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		TAConfigurations.setString("ServerURL", server.url());
		TAConfigurations.setBoolean("EnableTutorial", false);
		TAConfigurations.setBoolean("EnableDisclaimer", false);
		CurrentLocation.getInstance().setCurrentLocation(MainScreenTest.fix(MainScreenTest.LAT, MainScreenTest.LON));
		ServerDelegate.getPoisInfoResponse(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		com.ixbenix.ta.android.managers.RouteManager.getInstance().deactivateRoute();
	}

	static GoogleMap routeMap(RouteFinderActivity finder) {
		return ((SupportMapFragment) finder.getSupportFragmentManager().findFragmentById(R.id.mapView)).getExtendedMap();
	}

	/** The route finder opened as the recent-searches screen opens it, with its routes drawn. */
	static RouteFinderActivity routesShown(Intent opened) throws Exception {
		RouteFinderActivity finder = Robolectric.buildActivity(RouteFinderActivity.class, opened).setup().get();
		Await.until(() -> finder.findViewById(R.id.route_buttons).getVisibility() == View.VISIBLE);
		return finder;
	}

	@Test
	public void aDestinationSearchedFindsRoutesAndStartingOneShowsItInDriveMode() throws Exception {
		RecentSearchesActivity recent = Robolectric.buildActivity(RecentSearchesActivity.class).setup().get();
		AutoCompleteTextView search = (AutoCompleteTextView) recent.findViewById(R.id.tv_search_destination);
		search.setText("yorkdale");
		Await.until(() -> search.getAdapter().getCount() > 0);
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Await.until(() -> Shadows.shadowOf(recent).peekNextStartedActivity() != null);
		Intent opened = Shadows.shadowOf(recent).getNextStartedActivity();
		DestinationProfile destination = (DestinationProfile) opened.getSerializableExtra("DestinationProfile");
		assertEquals(43.7254, destination.getLat(), 1e-9);

		RouteFinderActivity finder = routesShown(opened);
		assertTrue(routeMap(finder).getTileOverlays().get(0).getTileCacheClears() > 0);
		finder.findViewById(R.id.btn_start).performClick();
		Await.until(() -> CurrentRoute.getInstance().isRouteActive());
		Intent main = Shadows.shadowOf(finder).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("Yorkdale Shopping Centre, 3401 Dufferin St, Toronto, ON", CurrentRoute.getInstance().getActiveRouteName());

		MainActivity screen = MainScreenTest.startMain(main);
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		MainScreenTest.idle();
		TextView name = (TextView) MainActivity.driveModeFragment.getView().findViewById(R.id.txt_route_name);
		TextView eta = (TextView) MainActivity.driveModeFragment.getView().findViewById(R.id.txt_route_eta);
		Await.until(() -> eta.getVisibility() == View.VISIBLE);
		assertEquals(CurrentRoute.getInstance().getActiveRouteName(), name.getText().toString());
		assertTrue(eta.getText().toString().endsWith("min"));
	}
}
