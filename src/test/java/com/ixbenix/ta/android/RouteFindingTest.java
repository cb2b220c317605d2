/*
 * Checks route search, saving, waypoints, route options, drive mode and rerouting by driving real
 * activities under Robolectric against a local AppServer. Much of the state lives in singletons
 * that outlive a test: the current location, the favourite lists, the waypoints, the current route
 * and TAConfigurations. setUp therefore resets them, and tearDown pauses every finder recorded in
 * shown, pauses the screens opened through MainScreenTest and deactivates the route. The
 * package-level helpers are the usual way in. finderTo starts a search through RouteManager and
 * opens the finder, routesShown waits until routes are drawn, and activeRoute saves and activates
 * a route taken from shownRouteOf.
 */
package com.ixbenix.ta.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentRoute;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RouteFindingTest {
	private AppServer server;
	/** The finders shown, paused after each test as leaving them does, so they stop listening. */
	private static final java.util.List<ActivityController<RouteFinderActivity>> shown = new java.util.ArrayList<ActivityController<RouteFinderActivity>>();

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		TAConfigurations.setString("ServerURL", server.url());
		// Both flags are switched off to the values the tutorial and disclaimer screens leave once
		// finished, so screens opened here are not held up by them.
		TAConfigurations.setBoolean("EnableTutorial", false);
		TAConfigurations.setBoolean("EnableDisclaimer", false);
		// Searches start from the fixed MainScreenTest position unless a test changes the fix
		// itself.
		CurrentLocation.getInstance().setCurrentLocation(MainScreenTest.fix(MainScreenTest.LAT, MainScreenTest.LON));
		// The venue list is requested before each test;
		// aVenuesButtonsOpenTheDriveTransitAndCombinedRouteFinder reads its first venue through
		// Utilities.getPoisInfoResponse.
		ServerDelegate.getPoisInfoResponse(RuntimeEnvironment.getApplication());
		// The lists of a fresh start: none loaded yet.
		com.ixbenix.ta.android.cache.CurrentFavouriteLists lists = com.ixbenix.ta.android.cache.CurrentFavouriteLists.getInstance();
		// The lists are a singleton, so entries left by an earlier test would break the first
		// test's wait for exactly one saved route.
		lists.getFavouriteRoutes().clear();
		lists.getRecentlySearchedDestinations().clear();
		lists.setFavouriteDestinations(new java.util.ArrayList<DestinationProfile>());
		lists.setCommunityFavourites(new java.util.ArrayList<DestinationProfile>());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// Each finder shown is paused as leaving it would be, so it no longer reacts to answers
		// arriving in later tests.
		for (ActivityController<RouteFinderActivity> finder : shown) {
			finder.pause();
		}
		shown.clear();
		MainScreenTest.pauseOpened();
		// Deactivating leaves isRouteActive false at the start of the next test, which several
		// tests assert against.
		com.ixbenix.ta.android.managers.RouteManager.getInstance().deactivateRoute();
	}

	static GoogleMap routeMap(RouteFinderActivity finder) {
		// The tests use the returned map to click markers, long-click points and read tile
		// overlays.
		return ((SupportMapFragment) finder.getSupportFragmentManager().findFragmentById(R.id.mapView)).getExtendedMap();
	}

	/** The route finder opened as the recent-searches screen opens it, with its routes drawn. */
	static RouteFinderActivity routesShown(Intent opened) throws Exception {
		// setup runs the finder through create, start and resume; the controller is kept in shown
		// so tearDown can pause it.
		ActivityController<RouteFinderActivity> controller = Robolectric.buildActivity(RouteFinderActivity.class, opened).setup();
		shown.add(controller);
		RouteFinderActivity finder = controller.get();
		// The route buttons turn visible only once routes are drawn, so this wait marks that the
		// server's answer has been shown.
		Await.until(() -> finder.findViewById(R.id.route_buttons).getVisibility() == View.VISIBLE);
		return finder;
	}

	@Test
	public void aDestinationSearchedFindsRoutesAndStartingOneShowsItInDriveMode() throws Exception {
		// One profile named Commute with no route is saved on the server; the recent-searches
		// screen must load it into the favourite routes.
		ServerDelegate.addProfile("Commute", null, false, false);
		RecentSearchesActivity recent = Robolectric.buildActivity(RecentSearchesActivity.class).setup().get();
		// The saved routes are loaded from the server.
		Await.until(() -> com.ixbenix.ta.android.cache.CurrentFavouriteLists.getInstance().getFavouriteRoutes().size() == 1);
		assertEquals("Commute", com.ixbenix.ta.android.cache.CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(0).getName());
		AutoCompleteTextView search = (AutoCompleteTextView) recent.findViewById(R.id.tv_search_destination);
		search.setText("yorkdale");
		// The wait is for suggestions to come back; the first one is then picked with a null
		// parent at position 0.
		Await.until(() -> search.getAdapter().getCount() > 0);
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Await.until(() -> Shadows.shadowOf(recent).peekNextStartedActivity() != null);
		Intent opened = Shadows.shadowOf(recent).getNextStartedActivity();
		DestinationProfile destination = (DestinationProfile) opened.getSerializableExtra("DestinationProfile");
		// The 1e-9 tolerance checks that the destination carries exactly the suggestion's
		// latitude.
		assertEquals(43.7254, destination.getLat(), 1e-9);

		RouteFinderActivity finder = routesShown(opened);
		// The route tile cache must have been cleared at least once after routes were drawn.
		assertTrue(routeMap(finder).getTileOverlays().get(0).getTileCacheClears() > 0);
		java.util.concurrent.atomic.AtomicInteger announced = com.ixbenix.ta.android.managers.ManagersTest.clipsHeard(null);
		finder.findViewById(R.id.btn_start).performClick();
		// Pressing start must both activate the route and bring the counter from
		// ManagersTest.clipsHeard to exactly 1.
		Await.until(() -> CurrentRoute.getInstance().isRouteActive() && announced.get() == 1);
		Intent main = Shadows.shadowOf(finder).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("Yorkdale Shopping Centre, 3401 Dufferin St, Toronto, ON", CurrentRoute.getInstance().getActiveRouteName());

		// MainActivity is started with the intent the finder sent, then moved to page 1, where the
		// drive-mode fragment's views live.
		MainActivity screen = MainScreenTest.startMain(main);
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		MainScreenTest.idle();
		TextView name = (TextView) MainActivity.driveModeFragment.getView().findViewById(R.id.txt_route_name);
		TextView eta = (TextView) MainActivity.driveModeFragment.getView().findViewById(R.id.txt_route_eta);
		// The ETA is shown only after it has been computed, so the test waits for it before
		// checking that it ends in "min".
		Await.until(() -> eta.getVisibility() == View.VISIBLE);
		assertEquals(CurrentRoute.getInstance().getActiveRouteName(), name.getText().toString());
		assertTrue(eta.getText().toString().endsWith("min"));
	}

	/**
	 * The fixed destination used by most tests; setLog is the setter that takes the longitude.
	 */
	static DestinationProfile yorkdale() {
		DestinationProfile destination = new DestinationProfile();
		destination.setAddress("Yorkdale Shopping Centre, 3401 Dufferin St, Toronto, ON");
		destination.setLat(43.7254);
		destination.setLog(-79.4522);
		return destination;
	}

	/** The route finder opened to a destination as the app opens it, with its routes drawn. */
	static RouteFinderActivity finderTo(DestinationProfile destination) throws Exception {
		// The search is started before the finder exists, with the avoid-toll and avoid-highway
		// settings as saved, as the app does; the finder then shows that answer.
		com.ixbenix.ta.android.managers.RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, destination,
				TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
				TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
		return routesShown(new Intent(RuntimeEnvironment.getApplication(), RouteFinderActivity.class).putExtra("DestinationProfile", destination));
	}

	/** The first route of the last answer shown, or an empty one while a search is under way. */
	static com.ixbenix.ta.android.json.Routes shownRoute() {
		// A placeholder Routes with no polylines and zero values is returned while the list is
		// empty, so polling callers never index into it; e.g. the avoid-highway wait reads 0
		// minutes, which is not greater than the first figure, and keeps waiting.
		java.util.ArrayList<com.ixbenix.ta.android.json.Routes> routes =
				com.ixbenix.ta.android.cache.CurrentServerResponses.getInstance().getRouteSelections().getRoutes();
		return routes.isEmpty() ? new com.ixbenix.ta.android.json.Routes(new java.util.ArrayList<com.ixbenix.ta.android.json.Polylines>(), 0, 0, 0) : routes.get(0);
	}

	@Test
	public void aDestinationAndARouteWithItsNotificationAreSaved() throws Exception {
		RouteFinderActivity finder = finderTo(yorkdale());
		// Clicking the end marker is what opens the save-destination panel checked next.
		routeMap(finder).clickMarker(com.ixbenix.ta.android.cache.CurrentMapObjects.getInstance().getEndMarker());
		assertEquals(View.VISIBLE, finder.findViewById(R.id.layout_save_destination).getVisibility());
		((TextView) finder.findViewById(R.id.et_input_destination_name)).setText("Mall");
		finder.findViewById(R.id.btn_save_destination_in_options).performClick();
		// The server is polled until user 1 holds exactly one destination, named Mall.
		Await.until(() -> {
			com.ixbenix.ta.android.json.GetDestinationProfilesResponse saved = ServerDelegate.getDestinationProfiles(1);
			return saved.getUser_destinations().size() == 1 && saved.getUser_destinations().get(0).getName().equals("Mall");
		});

		// The save-route button sits on the first page of the route pager, not on the activity
		// layout itself.
		View page = ((ViewPager) finder.findViewById(R.id.pager)).getChildAt(0);
		page.findViewById(R.id.btn_save_route).performClick();
		assertEquals(View.VISIBLE, finder.findViewById(R.id.layout_save_route).getVisibility());
		((TextView) finder.findViewById(R.id.et_input_route_name)).setText("Mall run");
		((android.widget.CheckBox) finder.findViewById(R.id.cb_enable_notification)).setChecked(true);
		// Checking the notification box opens a schedule dialog; Saturday and Sunday are unchecked
		// in it before Done is pressed.
		android.app.Dialog schedule = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) schedule.findViewById(R.id.cb_sat)).setChecked(false);
		((android.widget.CheckBox) schedule.findViewById(R.id.cb_sun)).setChecked(false);
		schedule.findViewById(R.id.btn_done).performClick();
		finder.findViewById(R.id.btn_save_route_in_options).performClick();
		// The saved schedule must start its name with "Mall run#schedule-", keep Monday and drop
		// Sunday, and the route profile must be saved too.
		Await.until(() -> server.notifications().size() == 1);
		com.google.gson.JsonObject notification = server.notifications().get(0);
		assertTrue(notification.get("name").getAsString().startsWith("Mall run#schedule-"));
		assertTrue(notification.get("monday").getAsBoolean());
		assertFalse(notification.get("sunday").getAsBoolean());
		assertEquals("Mall run", ServerDelegate.getRouteProfiles(1).get(0).getName());
	}

	@Test
	public void aWaypointAddedOnTheMapIsOnTheRoute() throws Exception {
		// Waypoints are a singleton, so they are cleared before this test and again at its end.
		com.ixbenix.ta.android.cache.CurrentWayPoints.getInstance().getWayPoints().clear();
		RouteFinderActivity finder = finderTo(yorkdale());
		// A long click opens the magnified view, whose options spinner must already be on adding a
		// waypoint.
		routeMap(finder).longClick(new com.google.android.gms.maps.model.LatLng(43.69, -79.41));
		Await.until(() -> finder.findViewById(R.id.mapMagnifiedLayout).getVisibility() == View.VISIBLE);
		assertEquals("Add as Way Point", ((android.widget.Spinner) finder.findViewById(R.id.spin_set_location_options)).getSelectedItem());
		finder.findViewById(R.id.btn_accept).performClick();
		assertEquals(1, com.ixbenix.ta.android.cache.CurrentWayPoints.getInstance().getWayPoints().size());
		// The recomputed route must route through the added point as waypoint 1.
		Await.until(() -> shownRoute().getLegsInstructions().contains("Drive to waypoint 1"));
		com.ixbenix.ta.android.cache.CurrentWayPoints.getInstance().getWayPoints().clear();
	}

	@Test
	public void avoidingHighwaysFindsTheRoadsRoute() throws Exception {
		// The flag is reset so the first search is the highway route, whose no-traffic time
		// becomes the baseline.
		TAConfigurations.setBoolean("RouteOptionsAvoidHighway", false);
		RouteFinderActivity finder = finderTo(yorkdale());
		int highway = shownRoute().getTravelTimeMinsNoTraffic();
		// Options are opened, avoid-highway is toggled on, and options are closed again, which
		// makes the finder search anew.
		finder.findViewById(R.id.btn_options).performClick();
		finder.findViewById(R.id.iv_avoid_highway).performClick();
		assertTrue(TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false));
		finder.findViewById(R.id.btn_options).performClick();
		// The search avoiding highways must take longer than the baseline; shownRoute reads 0 in
		// between, so the wait cannot pass early.
		Await.until(() -> shownRoute().getTravelTimeMinsNoTraffic() > highway);
		// The flag is restored because TAConfigurations outlives the test.
		TAConfigurations.setBoolean("RouteOptionsAvoidHighway", false);
	}

	@Test
	public void cancellingTheRouteInDriveModeEndsIt() throws Exception {
		RouteFinderActivity finder = finderTo(yorkdale());
		finder.findViewById(R.id.btn_start).performClick();
		Await.until(() -> CurrentRoute.getInstance().isRouteActive());
		MainActivity screen = MainScreenTest.startMain(Shadows.shadowOf(finder).getNextStartedActivity());
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		MainScreenTest.idle();
		// Cancel must be enabled while a route is active before it is pressed.
		View cancel = MainActivity.driveModeFragment.getView().findViewById(R.id.btn_cancel_route);
		assertTrue(cancel.isEnabled());
		cancel.performClick();
		MainScreenTest.idle();
		// Cancelling may or may not ask for confirmation; if a dialog is showing, its positive
		// button is pressed, and either way the route must end.
		android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (confirm != null && confirm.isShowing()) {
			confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			MainScreenTest.idle();
		}
		assertFalse(CurrentRoute.getInstance().isRouteActive());
	}

	static double endMarkerLat() {
		com.androidmapsextensions.Marker end = com.ixbenix.ta.android.cache.CurrentMapObjects.getInstance().getEndMarker();
		// Returns 0 while no end marker exists, so polling it before the marker is drawn does not
		// throw.
		return end == null ? 0 : end.getPosition().latitude;
	}

	@Test
	public void aVenuePickedInTheFinderIsRoutedToAndAPickedOriginKeepsTheDestination() throws Exception {
		// This feature flag must be on for the finder's destination field to offer venues.
		TAConfigurations.setBoolean("EnableFeaturePanAM", true);
		RouteFinderActivity finder = finderTo(yorkdale());
		AutoCompleteTextView destination = (AutoCompleteTextView) finder.findViewById(R.id.tv_destination_address);
		destination.setText("Rogers");
		Await.until(() -> destination.getAdapter().getCount() > 0);
		// The first venue suggestion is picked; the wait below compares the end marker's latitude
		// by exact equality with the venue entrance value.
		destination.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// The venue's entrance, its car park beside it.
		Await.until(() -> endMarkerLat() == 43.6414);

		// Drive and transit together: the destination moves to the hub, an origin picked keeps it there.
		com.ixbenix.ta.android.managers.RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, yorkdale(), false, false, null, true);
		// The search just above passes an extra true, and the finder opens with
		// DriveTransitSelected; per the comment above, the destination then moves to the hub.
		RouteFinderActivity combined = routesShown(new Intent(RuntimeEnvironment.getApplication(), RouteFinderActivity.class)
				.putExtra("DriveTransitSelected", true).putExtra("DestinationProfile", yorkdale()));
		AutoCompleteTextView start = (AutoCompleteTextView) combined.findViewById(R.id.tv_start_address);
		start.setText("yorkdale");
		Await.until(() -> start.getAdapter().getCount() > 0);
		// The suggestion tapped in the drop-down list.
		android.widget.ListView dropDown = new android.widget.ListView(combined);
		// A one-item ListView is built because the item click listener reads the picked suggestion
		// through the parent view it is given.
		dropDown.setAdapter(new android.widget.ArrayAdapter<Object>(combined, 0, new Object[] {start.getAdapter().getItem(0)}));
		start.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
		// The start marker must move to the picked origin (latitude 43.7254), while the end marker
		// stays at 43.6453 rather than returning to the destination.
		Await.until(() -> com.ixbenix.ta.android.cache.CurrentMapObjects.getInstance().getStartMarker().getPosition().latitude == 43.7254);
		assertEquals(43.6453, endMarkerLat(), 1e-9);
	}

	@Test
	public void theFinderOpensWithoutAFixAndItsSwapMovesMyLocationBackAndForth() throws Exception {
		// A null fix checks that the finder opens with no location and no intent extras.
		CurrentLocation.getInstance().setCurrentLocation(null);
		ActivityController<RouteFinderActivity> controller = Robolectric.buildActivity(RouteFinderActivity.class).setup();
		shown.add(controller);
		RouteFinderActivity finder = controller.get();
		// The map asks for route tiles before any route has come.
		routeMap(finder).getTileOverlays().get(0).getTileProvider().getTile(0, 0, 1);
		// Three swaps are an odd number, so the fields end in the swapped state: the start is
		// empty and the destination is My Location.
		for (int press = 0; press < 3; press++) {
			finder.findViewById(R.id.btn_swap_addresses).performClick();
		}
		assertEquals("Enter Start", ((TextView) finder.findViewById(R.id.tv_start_address)).getHint().toString());
		assertEquals("Destination: My Location", ((TextView) finder.findViewById(R.id.tv_destination_address)).getHint().toString());

		// A search from where the user is, with no fix, finds nothing and says so.
		com.ixbenix.ta.android.managers.RouteManager.getInstance().startGettingRouteSelectionsThread(null, null, yorkdale(), false, false, null);
		// With no fix, a search from the user's position must end in the no-routes toast.
		Await.until(() -> finder.getString(R.string.No_routes_found__please_try_later).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aVenuesButtonsOpenTheDriveTransitAndCombinedRouteFinder() throws Exception {
		// The first venue of the first venue type is serialised to JSON, the form the details
		// screen receives.
		com.ixbenix.ta.android.json.Poi venue = com.ixbenix.ta.android.utilities.Utilities.getPoisInfoResponse().getPOITypes().get(0).getPois().get(0);
		Intent details = new Intent(RuntimeEnvironment.getApplication(), VenueDetailsActivity.class)
				.putExtra("Search", 1).putExtra("PoiJson", new com.google.gson.Gson().toJson(venue));
		VenueDetailsActivity screen = Robolectric.buildActivity(VenueDetailsActivity.class, details).setup().get();
		// The venue code shown must be the venue's own short code.
		assertEquals("RC", ((TextView) screen.findViewById(R.id.tv_venue_code)).getText().toString());
		// Drive and transit go to the venue's entrance; drive and transit together first drive to
		// the transit hub nearest the user.
		String[][] buttons = {{"btn_drive", "DriveSelected", "43.6420"}, {"btn_drive_transit", "DriveTransitSelected", "43.6453"},
				{"btn_transit", "TransitSelected", "43.6420"}};
		// The last intent, the transit one, is kept to open the finder after the loop.
		Intent finder = null;
		for (String[] button : buttons) {
			// getIdentifier resolves each button id from its name in the row.
			screen.findViewById(screen.getResources().getIdentifier(button[0], "id", screen.getPackageName())).performClick();
			finder = Shadows.shadowOf(screen).getNextStartedActivity();
			assertEquals(RouteFinderActivity.class.getName(), finder.getComponent().getClassName());
			assertTrue(button[1], finder.getBooleanExtra(button[1], false));
			DestinationProfile destination = (DestinationProfile) finder.getSerializableExtra("DestinationProfile");
			assertEquals(Double.parseDouble(button[2]), destination.getLat(), 1e-9);
			assertEquals(43.6414, destination.getActual_lat(), 1e-9);
		}
		// The transit routes come before the finder listens, and it still shows them.
		Await.until(() -> TransitRouteManager.getInstance().getTransitRouteSelectionOperation().getStatus() == AsyncTask.Status.FINISHED);
		// The finder opens only after the transit search has finished, so it must show a result
		// that arrived before it was listening.
		RouteFinderActivity transit = routesShown(finder);
		android.widget.LinearLayout legs = (android.widget.LinearLayout) transit.findViewById(R.id.route_details_list);
		Await.until(() -> legs.getChildCount() > 0 && ((TextView) legs.getChildAt(0)).getText().toString().contains("Bus to your destination"));
	}

	/** A route saved on the server and activated, as starting it from the route finder does. */
	static com.ixbenix.ta.android.json.RouteProfile activeRoute() throws Exception {
		// The route comes from shownRouteOf, which waits until traffic is loaded, and is then
		// saved on the server, whose profile id becomes the local profile's id.
		com.ixbenix.ta.android.json.Routes route = shownRouteOf("test|route");
		com.ixbenix.ta.android.json.RouteProfile profile = new com.ixbenix.ta.android.json.RouteProfile();
		profile.setProfile_id(ServerDelegate.addProfile("Yorkdale", route, true, true).getProfile_Id());
		profile.setName("Yorkdale");
		profile.setStoredPolylines(route.getPolylines());
		profile.setDirections(route.getLegsInstructions());
		profile.setDistances(route.getLegsLengthsKM());
		// The second argument of activateRoute is false here; the route is active before
		// MainActivity opens.
		com.ixbenix.ta.android.managers.RouteManager.getInstance().activateRoute(profile, false);
		return profile;
	}

	@Test
	public void theRouteDetailsListTheActiveRoutesLegs() throws Exception {
		activeRoute();
		MainActivity screen = MainScreenTest.startMain(null);
		screen.findViewById(R.id.iv_route_details).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_route_details).getVisibility());
		android.widget.LinearLayout legs = (android.widget.LinearLayout) screen.findViewById(R.id.route_details_list);
		// The saved route has two legs, one row each, and the second must mention arriving at
		// Yorkdale.
		assertEquals(2, legs.getChildCount());
		assertTrue(((TextView) legs.getChildAt(1)).getText().toString().contains("Arrive at Yorkdale"));
	}

	@Test
	public void offTheRouteTheServersFasterRouteIsOfferedAndTakenAfterTheCountdown() throws Exception {
		// Alternate routes are asked for only while this flag is on.
		TAConfigurations.setBoolean("CallAlternateRoute", true);
		String first = activeRoute().getProfile_id();
		// The fix is moved away from the saved route, at 43.70, -79.30, so MainActivity offers the
		// server's faster route.
		CurrentLocation.getInstance().setCurrentLocation(MainScreenTest.fix(43.70, -79.30));
		MainActivity screen = MainScreenTest.startMain(null);
		Await.until(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		Intent offer = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(ReroutingAlertActivity.class.getName(), offer.getComponent().getClassName());

		Robolectric.buildActivity(ReroutingAlertActivity.class, offer).setup();
		// Idling the main looper for six simulated seconds lets the rerouting alert's countdown
		// expire, which takes the offered route.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		// Taking the offer makes the new route the active one, so its id must differ from the
		// saved route's.
		Await.until(() -> !first.equals(CurrentRoute.getInstance().getActiveRouteID()));
		assertTrue(CurrentRoute.getInstance().isRouteActive());
	}

	@Test
	public void anAlternateRouteAskThatGetsNoAnswerIsAskedAgain() throws Exception {
		TAConfigurations.setBoolean("CallAlternateRoute", true);
		activeRoute();
		CurrentLocation.getInstance().setCurrentLocation(MainScreenTest.fix(43.70, -79.30));
		// A stopped server's URL makes the first ask get no answer at all.
		AppServer down = new AppServer(new File("stubs/server"));
		down.stop();
		TAConfigurations.setString("ServerURL", down.url());
		// Setting travel time to -1 is part of the state under which MainActivity asks for an
		// alternate route.
		com.ixbenix.ta.android.cache.CurrentTravelTimeMins.getInstance().setTravelTimeMins(-1);
		MainActivity screen = MainScreenTest.startMain(null);
		// The flag turning false marks that the first ask has been made; the short real-time sleep
		// lets that failing request run before the live URL is restored.
		Await.until(() -> !TAConfigurations.getConfigurations().getBoolean("CallAlternateRoute", true));
		Thread.sleep(300);
		TAConfigurations.setString("ServerURL", server.url());
		Await.until(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		// Once the server answers again, the ask must be repeated and the rerouting offer opened.
		assertEquals(ReroutingAlertActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theDrawersListsOpenASavedRouteAndAVenue() throws Exception {
		// A saved route with a drawn route is added on the server, so the drawer list has exactly
		// one row to open.
		ServerDelegate.addProfile("Commute", shownRouteOf("test|saved"), true, false);
		Intent routes = new Intent(RuntimeEnvironment.getApplication(), FavouriteListViewActivity.class)
				.putExtra("ListViewType", FavouriteListViewActivity.SAVED_ROUTES).putExtra("ListViewTitle", "Saved Routes");
		FavouriteListViewActivity savedRoutes = Robolectric.buildActivity(FavouriteListViewActivity.class, routes).setup().get();
		android.widget.ListView list = (android.widget.ListView) savedRoutes.findViewById(R.id.lv_favourites);
		Await.until(() -> list.getAdapter().getCount() == 1);
		assertEquals("Commute", list.getAdapter().getItem(0).toString());
		// Clicking the row must activate the saved route under its own name.
		list.performItemClick(null, 0, 0);
		assertTrue(CurrentRoute.getInstance().isRouteActive());
		assertEquals("Commute", CurrentRoute.getInstance().getActiveRouteName());

		Intent venues = new Intent(RuntimeEnvironment.getApplication(), FavouriteListViewActivity.class)
				.putExtra("ListViewType", FavouriteListViewActivity.VENUES);
		FavouriteListViewActivity venueList = Robolectric.buildActivity(FavouriteListViewActivity.class, venues).setup().get();
		android.widget.ListView places = (android.widget.ListView) venueList.findViewById(R.id.lv_favourites);
		// The venue list must hold two venues; position 1 must open the details of the second one.
		Await.until(() -> places.getAdapter().getCount() == 2);
		assertEquals("Rogers Centre", places.getAdapter().getItem(0).toString());
		places.performItemClick(null, 1, 1);
		Intent details = Shadows.shadowOf(venueList).getNextStartedActivity();
		assertTrue(details.getStringExtra("PoiJson").contains("Scotiabank Arena"));
	}

	static com.ixbenix.ta.android.json.Routes shownRouteOf(String search) {
		com.ixbenix.ta.android.json.ResponseRouteSelection selection;
		// The route selection is asked for again until its traffic is loaded, and only then is the
		// first route returned; the coordinates run from 43.6453, -79.3806 to the yorkdale()
		// point.
		do {
			selection = ServerDelegate.getRouteSelection(search, null, "", "Yorkdale", 43.6453, -79.3806, 43.7254, -79.4522,
					false, false, null, true);
		} while (!selection.isTrafficLoaded());
		return selection.getRoutes().get(0);
	}
}
