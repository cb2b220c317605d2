/*
 * Exercises ServerDelegate and the server-backed helpers in Utilities against a local AppServer
 * stub, with each test starting its own stub and pointing ServerURL at it. The tests follow the
 * app's request sequences. A route selection is sent twice with the same arguments because the
 * first answer is not traffic-loaded yet, saved profiles are read back through
 * CurrentFavouriteLists, and notifications are created, updated and deleted in turn. Expected
 * values come from the stub's data files, and some checks read what the stub itself recorded:
 * notifications, uploads, registrations and reports. The last test shows that with nothing
 * listening the calls give null or false rather than throwing.
 */
package com.ixbenix.ta.android.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.json.AddDestinationProfileResponse;
import com.ixbenix.ta.android.json.AddRouteProfileResponse;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.FindAltRoutesResponse;
import com.ixbenix.ta.android.json.GetDestinationProfilesResponse;
import com.ixbenix.ta.android.json.NotificationData;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.json.ResponseRouteSelection;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.json.WayPoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ServerDelegateTest {
	private static final LatLng UNION = new LatLng(43.6453, -79.3806), YORKDALE = new LatLng(43.7254, -79.4522);

	private AppServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		app = RuntimeEnvironment.getApplication();
		TAConfigurations.setString("ServerURL", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The address is built from the name, and latitude and longitude go into setLat and setLog.
	 */
	private static DestinationProfile destination(String name, LatLng latLng) {
		DestinationProfile destination = new DestinationProfile();
		destination.setName(name);
		destination.setAddress(name + " address");
		destination.setLat(latLng.latitude);
		destination.setLog(latLng.longitude);
		return destination;
	}

	@Test
	public void aDestinationAddedIsListedWithTheCommunityVenues() {
		AddDestinationProfileResponse added = ServerDelegate.addDestination(destination("Work", UNION));
		// Success is an empty error message, not a null one.
		assertEquals("", added.getError_msg());

		// The user list is expected to hold only the destination added above, while the community
		// venues come from the stub's files.
		GetDestinationProfilesResponse lists = ServerDelegate.getDestinationProfiles(1);
		assertEquals(1, lists.getUser_destinations().size());
		assertEquals(added.getDestinationId(), lists.getUser_destinations().get(0).getDestination_id());
		assertEquals("Work", lists.getUser_destinations().get(0).getName());
		assertEquals("Rogers Centre", lists.getCommunity_destinations().get(0).getName());
		// A blank name gives back a response that carries an error message, rather than null.
		assertFalse(ServerDelegate.addDestination(destination(" ", UNION)).getError_msg().isEmpty());
	}

	@Test
	public void aRouteSelectionIsNotReadyFirstThenRunsThroughThePointsSent() {
		ArrayList<WayPoints> via = new ArrayList<WayPoints>(Arrays.asList(new WayPoints(new LatLng(43.6900, -79.4100))));
		ResponseRouteSelection first = ServerDelegate.getRouteSelection("dev|1", null, "", "Yorkdale", UNION.latitude, UNION.longitude,
				YORKDALE.latitude, YORKDALE.longitude, false, false, via, true);
		// The first answer for these arguments has no error code but is not yet traffic-loaded;
		// only a repeat of the same request returns the loaded routes.
		assertFalse(first.isTrafficLoaded());
		assertEquals("", first.getErrorCode());

		ResponseRouteSelection ready = ServerDelegate.getRouteSelection("dev|1", null, "", "Yorkdale", UNION.latitude, UNION.longitude,
				YORKDALE.latitude, YORKDALE.longitude, false, false, via, true);
		assertTrue(ready.isTrafficLoaded());
		Routes route = ready.getRoutes().get(0);
		// The expected length is the straight-line distance from start to waypoint to end, in km,
		// and the 0.05 tolerance means the route must pass through the sent point to within 50 m;
		// miles divide by 1.609344 km per mile.
		double km = (Utilities.getDistance(UNION, new LatLng(43.69, -79.41)) + Utilities.getDistance(new LatLng(43.69, -79.41), YORKDALE)) / 1000;
		assertEquals(km, route.getLengthKM(), 0.05);
		assertEquals(km / 1.609344, route.getLengthMI(), 0.05);
		// Three points and three legs: the drive to the waypoint, the drive to the destination and
		// the arrival.
		assertEquals(3, route.getSortedPoints().size());
		assertEquals(Arrays.asList("Drive to waypoint 1", "Drive to Yorkdale", "Arrive at Yorkdale"), route.getLegsInstructions());
		// km / 60 * 60 is the minutes needed at 60 km/h, rounded up; for example 11.2 km gives
		// ceil(11.2) = 12 minutes.
		assertEquals((int) Math.ceil(km / 60 * 60), route.getTravelTimeMinsNoTraffic());
		// The traffic-loaded time must be longer than the no-traffic time.
		assertTrue(route.getTravelTimeMins() > route.getTravelTimeMinsNoTraffic());
	}

	@Test
	public void savedRoutesAreListedAndKeepWhatTheDeviceKnows() {
		ResponseRouteSelection selection = ServerDelegate.getRouteSelection("dev|2", null, "", "Yorkdale", UNION.latitude,
				UNION.longitude, YORKDALE.latitude, YORKDALE.longitude, false, false, null, true);
		selection = ServerDelegate.getRouteSelection("dev|2", null, "", "Yorkdale", UNION.latitude, UNION.longitude,
				YORKDALE.latitude, YORKDALE.longitude, false, false, null, true);
		// The two saves differ only in the last argument: the listing expects only the profile
		// saved with false, and its id must match.
		AddRouteProfileResponse saved = ServerDelegate.addProfile("Commute", selection.getRoutes().get(0), true, false);
		assertFalse(saved.hasError());
		ServerDelegate.addProfile("From Union", selection.getRoutes().get(0), true, true);

		CurrentFavouriteLists lists = CurrentFavouriteLists.getInstance();
		lists.updateFavouriteRoutes(app, 1);
		assertEquals(1, lists.getFavouriteRoutes().size());
		RouteProfile commute = lists.getFavouriteRoutes().get(0);
		assertEquals(saved.getProfile_Id(), commute.getProfile_id());
		assertEquals(Arrays.asList("Drive to Yorkdale", "Arrive at Yorkdale"), commute.getDirections());
		// The recent time is known only on the device; after it is stored, the next refresh from
		// the server must keep 1234 on the same route.
		commute.setRecentTime(1234);
		lists.addCachedDataToFavouriteRoutes(app);

		lists.updateFavouriteRoutes(app, 1);
		assertEquals(1234, lists.getFavouriteRoutes().get(0).getRecentTime());
	}

	@Test
	public void anAlternateRouteStartsFromThePointOfTheRouteNearestTheUser() {
		ServerDelegate.getRouteSelection("dev|3", null, "", "Yorkdale", UNION.latitude, UNION.longitude, YORKDALE.latitude,
				YORKDALE.longitude, false, false, null, true);
		Routes route = ServerDelegate.getRouteSelection("dev|3", null, "", "Yorkdale", UNION.latitude, UNION.longitude,
				YORKDALE.latitude, YORKDALE.longitude, false, false, null, true).getRoutes().get(0);
		String profileId = ServerDelegate.addProfile("Yorkdale", route, true, true).getProfile_Id();
		Location here = new Location("gps");
		here.setLatitude(43.7200);
		here.setLongitude(-79.4500);

		// The first call passes -1, -1 for the adjusted point. The stub answers with status 1 and
		// an adjusted latitude equal to the end point's, the route point nearest the user at
		// 43.72, -79.45, and the second call sends that point back.
		FindAltRoutesResponse first = ServerDelegate.getAltRouteFinderResponseFromServer(here, -1, -1, profileId);
		assertEquals(1, first.getStatusCode());
		assertEquals(YORKDALE.latitude, first.getAdjustedLatitude(), 1e-9);
		FindAltRoutesResponse found = ServerDelegate.getAltRouteFinderResponseFromServer(here, first.getAdjustedLatitude(),
				first.getAdjustedLongitude(), profileId);
		assertEquals(0, found.getStatusCode());
		// The adjusted start is the route's end point itself, so the route found from it has a
		// length of 0.
		assertEquals(0, found.getRoutes()[0].getLengthKM(), 1e-9);
	}

	@Test
	public void aNotificationIsCreatedUpdatedAndDeleted() {
		NotificationData notification = new NotificationData();
		notification.setName("Commute#schedule-20261215080000");
		notification.setRouteName("Commute");
		notification.setStartTime("07:30");
		notification.setActive(true);
		notification.setMonday(true);
		// Updating a notification that was never created fails, so an update never creates one.
		assertFalse(ServerDelegate.updateNotificationRequest(notification));
		assertTrue(ServerDelegate.createNotificationsRequest(notification));

		notification.setStartTime("08:15");
		assertTrue(ServerDelegate.updateNotificationRequest(notification));
		// The stub keeps each notification as a JSON object, and its startTime shows that the
		// update reached the server.
		assertEquals("08:15", server.notifications().get(0).get("startTime").getAsString());

		assertTrue(ServerDelegate.deleteNotificationRequest(notification));
		assertTrue(server.notifications().isEmpty());
		// Deleting the same notification a second time returns false because it no longer exists.
		assertFalse(ServerDelegate.deleteNotificationRequest(notification));
	}

	@Test
	public void placesAreFoundByAPartOfTheirNameAndAddressesComeBack() {
		// A part of a place's name is enough for the lookup, and an unknown one gives null;
		// getCustomPlace gives null for Union Station even though the place search below finds it.
		LatLng yorkdale = Utilities.getLatLongFromGeocode("yorkdale");
		assertEquals(YORKDALE.latitude, yorkdale.latitude, 1e-9);
		assertEquals("3401 Dufferin St, Toronto, ON", Utilities.getAddressFromLatLong(new LatLng(43.7250, -79.4520)));
		assertNull(Utilities.getLatLongFromGeocode("nowhere at all"));
		assertEquals(43.6777, Utilities.getCustomPlace("Pearson Airport").latitude, 1e-9);
		assertNull(Utilities.getCustomPlace("Union Station"));
		assertEquals(43.7757, Utilities.getLatLongFromPlaceId("p-stc").latitude, 1e-9);
		assertEquals("Union Station", ServerDelegate.getPlaceSearchResponse(new LatLng(43.6450, -79.3800)).getResults().get(0).getName());
	}

	@Test
	public void transitDirectionsRideBetweenTheHubsNearestBothEnds() {
		Routes transit = Utilities.getTransitDirectionsDecoded(new LatLng(43.6460, -79.3810), new LatLng(43.7800, -79.4150))
				.getRoutes().get(0);
		assertEquals(1, transit.getRouteType());
		assertEquals("Walk to Union Station Hub##43.6453,-79.3806", transit.getLegsInstructions().get(0));
		assertTrue(transit.getLegsInstructions().get(1).startsWith("Subway to Finch Station##"));
		assertEquals(transit.getLegsInstructions().size(), transit.getLegsLengthsKM().size());
	}

	@Test
	public void theServersDataIsServed() {
		// This call loads the data that Utilities.getPoisInfoResponse returns next, so it must
		// come first.
		ServerDelegate.getPoisInfoResponse(app);
		PoiType venues = Utilities.getPoisInfoResponse().getPOITypes().get(0);
		assertEquals(10001, venues.getCode());
		// A round trip through Gson turns the list element into a Poi before its extra attributes
		// are read.
		Poi venue = new Gson().fromJson(new Gson().toJson(venues.getPois().get(0)), Poi.class);
		assertEquals("RC", venue.getExtraPOIAttrsHashMap().get("1000101"));
		assertEquals("20 York St, Toronto, ON", ServerDelegate.getParkingInfoResponse(app).getCarparks().get(0).getAddress());
		assertEquals(2, ServerDelegate.getRegions("TOR").size());
		assertEquals("Toronto", ServerDelegate.getRegions("TOR").get(0).getName());
	}

	@Test
	public void reportsRecordingsAndRegistrationsReachTheServer() throws Exception {
		// The call report is not checked until the end of the test, where the stub is polled for
		// up to 5 seconds in 10 ms steps.
		ServerDelegate.postUserCallRequest(3, UNION);
		File recording = new File(app.getFilesDir(), "report.mp3");
		try (FileOutputStream out = new FileOutputStream(recording)) {
			out.write(new byte[] {1, 2, 3});
		}
		assertTrue(ServerDelegate.postVoiceRecording(recording.getPath()));
		assertArrayEquals(new byte[] {1, 2, 3}, server.voiceUpload("report.mp3"));
		assertTrue(ServerDelegate.postRegistration("{\"device_push_notification_info_request\":{\"protocol\":\"gcm\"}}"));
		assertEquals(1, server.registrations().size());
		long end = System.currentTimeMillis() + 5000;
		while (server.reports().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(3, server.reports().get(0).get("report_id").getAsInt());
	}

	@Test
	public void theRecentListIsKeptForTheNextStart() {
		// The recent list is shared by all tests, so it is emptied first so that the stored list
		// holds exactly one entry.
		CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().clear();
		// Adding a destination sets its recent time and writes the list as JSON into the
		// RecentlySearchedDestinations setting, where it is read back below.
		CurrentFavouriteLists.getInstance().addRecentlySearchedDestinations(destination("Yorkdale", YORKDALE));
		// What RecentSearchesActivity reads back when it starts with an empty list.
		List<DestinationProfile> kept = new Gson().fromJson(
				TAConfigurations.getConfigurations().getString("RecentlySearchedDestinations", "[]"),
				new TypeToken<List<DestinationProfile>>() {}.getType());
		assertEquals(1, kept.size());
		assertEquals("Yorkdale", kept.get(0).getName());
		assertTrue(kept.get(0).getRecentTime() > 0);
	}

	@Test
	public void aServerThatIsDownGivesNullOrFalse() throws Exception {
		// Port 0 gets a free port, and closing the socket at once leaves nothing listening there,
		// so every request below has its connection refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			TAConfigurations.setString("ServerURL", "http://127.0.0.1:" + socket.getLocalPort());
		}
		assertNull(ServerDelegate.getDestinationProfiles(2));
		assertNull(ServerDelegate.getRouteProfiles(1));
		assertNull(ServerDelegate.addDestination(destination("Work", UNION)));
		assertFalse(ServerDelegate.deleteNotificationRequest(new NotificationData()));
		assertNull(Utilities.getLatLongFromGeocode("yorkdale"));
	}
}
