/*
 * Exercises the app's singleton managers against a local AppServer stub that answers from files
 * under stubs/server. Each test starts its own stub and points ServerURL at it, starts or calls a
 * manager, counts its listener calls and then reads the results from the shared cache singletons
 * such as CurrentLocation, CurrentServerResponses and CurrentRoute. Those singletons outlive a
 * single test, so tearDown marks the route inactive as well as stopping the server. clipsHeard
 * hooks Robolectric's media player shadow so a test can count audio clips that play.
 */
package com.ixbenix.ta.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.AlertActivity;
import com.ixbenix.ta.android.Await;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.cache.CurrentAlerts;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentRoute;
import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.cache.CurrentTravelTimeMins;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.ResponseRouteSelection;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
	private AppServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		app = RuntimeEnvironment.getApplication();
		// Set before every test so each manager's requests go to this test's own stub.
		TAConfigurations.setString("ServerURL", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
		// The route flag lives in a singleton shared by all tests, and the traffic test sets it to
		// true.
		CurrentRoute.getInstance().setRouteActive(false);
	}

	/** Counts the clips played as a device plays them: any from the assets, and clipUrl when the server serves it. */
	public static AtomicInteger clipsHeard(final String clipUrl) {
		// The counter is bumped inside the media-info provider, which the media player shadow asks
		// each time a data source is set, so it counts the clips the code tries to play.
		final AtomicInteger heard = new AtomicInteger();
		// Every asset opened by file descriptor maps to the one data source "asset", so a single
		// check below recognises any bundled clip whatever its file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// clipUrl counts only when it is non-null, equals the source and the stub actually
			// answers it with status 200, so a clip the server lacks is unplayable.
			boolean playable = source.equals(DataSource.toDataSource("asset"))
					|| clipUrl != null && source.equals(DataSource.toDataSource(clipUrl)) && served(clipUrl);
			// incrementAndGet is always above zero, so it never changes the result; because it
			// comes after &&, only playable sources are counted. A playable clip gets MediaInfo
			// with a 300 ms duration and no preparation delay, and any other source gets null.
			return playable && heard.incrementAndGet() > 0 ? new ShadowMediaPlayer.MediaInfo(300, 0) : null;
		});
		return heard;
	}

	private static boolean served(String url) {
		try {
			// Any status other than 200, such as 404, gives false, and a connection error gives
			// false through the catch.
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	private static Location location(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void aFixReachesCurrentLocationAndTheListeners() {
		AtomicReference<Location> heard = new AtomicReference<Location>();
		LocationManager manager = LocationManager.getInstance(app, 5);
		manager.addListener(heard::set);
		manager.start();
		manager.setLocationRequestPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		Location fix = location(android.location.LocationManager.NETWORK_PROVIDER, 43.65, -79.38);
		// Idling the main looper delivers the callbacks posted for this fix before the assertions
		// read the cache and the listener.
		Shadows.shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// Latitude is read from the shared cache and longitude from the listener, so one fix
		// checks both delivery paths.
		assertEquals(43.65, CurrentLocation.getInstance().getCurrentLocation().getLatitude(), 1e-9);
		assertEquals(-79.38, heard.get().getLongitude(), 1e-9);
	}

	@Test
	public void incidentsCamerasAndHighwayLinesAreFetchedStoredAndTold() throws Exception {
		AtomicInteger told = new AtomicInteger();
		// The three managers' listeners share one counter, so the wait ends after three
		// notifications in total.
		TrafficIncidentManager.getInstance().addListener(told::incrementAndGet);
		TrafficCameraManager.getInstance().addListener(told::incrementAndGet);
		HighwayTrafficManager.getInstance().addListener(told::incrementAndGet);
		TrafficIncidentManager.getInstance().start();
		TrafficCameraManager.getInstance().start();
		// The highway manager is not started like the other two; it is asked for traffic once,
		// with false.
		HighwayTrafficManager.getInstance().getHighwayTraffic(false);
		Await.until(() -> told.get() == 3);

		CurrentServerResponses responses = CurrentServerResponses.getInstance();
		// The expected values come from the stub's data files, and index 1 picks the second entry
		// of the camera and road-condition lists.
		assertEquals("accident_icon.png", responses.getIncidents().get(0).getIcon());
		assertEquals("collision_ahead.mp3", responses.getIncidents().get(0).getMp3()[0].getFileName());
		assertEquals("Toronto", responses.getAmaCameras().get(1).getCameras().getCamera_station().getTown());
		assertEquals("0xFF0000|20", responses.getHighwayTrafficConditionPolylines().get(0).getDisplay());
		assertEquals("0xFFFFFF|snow", responses.getHighwayRoadConditionPolylines().get(1).getDisplay());
	}

	@Test
	public void theActiveRoutesTrafficIsStoredAndItsAlertShown() throws Exception {
		LatLng union = new LatLng(43.6453, -79.3806), yorkdale = new LatLng(43.7254, -79.4522);
		// The same selection is requested twice because the first answer is not yet
		// traffic-loaded, as the route-selection test in ServerDelegateTest asserts; only the
		// second answer's routes are used.
		ServerDelegate.getRouteSelection("dev|9", null, "", "Yorkdale", union.latitude, union.longitude, yorkdale.latitude,
				yorkdale.longitude, false, false, null, true);
		ResponseRouteSelection selection = ServerDelegate.getRouteSelection("dev|9", null, "", "Yorkdale", union.latitude,
				union.longitude, yorkdale.latitude, yorkdale.longitude, false, false, null, true);
		Routes route = selection.getRoutes().get(0);
		// Saving the route as a profile yields the id the route needs to be active, and the user
		// is then placed at the route's start.
		CurrentRoute.getInstance().setActiveRouteID(ServerDelegate.addProfile("Yorkdale", route, true, true).getProfile_Id());
		CurrentRoute.getInstance().setRouteActive(true);
		CurrentLocation.getInstance().setCurrentLocation(location("gps", union.latitude, union.longitude));
		AtomicInteger told = new AtomicInteger();
		TrafficManager.getInstance().addListener(told::incrementAndGet);
		// The clip URL is built from this test's stub address, so the count rises only when that
		// clip is actually fetched and answered with 200.
		AtomicInteger heard = clipsHeard(server.url() + "/mp3/collision_ahead.mp3");

		TrafficManager.getInstance().start();
		// The assertions below rely on this first listener call, which comes after the traffic
		// lines, travel time and last alert have been stored.
		Await.until(() -> told.get() > 0);
		assertEquals("0xFF0000|15", CurrentServerResponses.getInstance().getTrafficPolylines().get(0).getDisplay());
		// Traffic on the route must make the journey longer than the route's no-traffic time.
		assertTrue(CurrentTravelTimeMins.getInstance().getTravelTimeMins() > route.getTravelTimeMinsNoTraffic());
		assertEquals("incident-1", CurrentAlerts.getInstance().getLastPlayedAlert().getId());

		// The alert is recorded on the application's shadow, so it was started from the
		// application context; it is then built for real to check what it shows.
		Intent shown = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), shown.getComponent().getClassName());
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, shown).setup().get();
		assertEquals("Traffic ahead", ((TextView) alert.findViewById(R.id.tv_alert_title)).getText().toString());
		assertEquals("Collision blocking the right lane on Allen Rd.", ((TextView) alert.findViewById(R.id.tv_alert_desc)).getText().toString());
		ImageView icon = (ImageView) alert.findViewById(R.id.iv_alert_icon);
		assertEquals(R.drawable.accident_icon, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Playback happens after the alert appears, so the test waits for the single clip instead
		// of asserting at once.
		Await.until(() -> heard.get() == 1);
	}

	@Test
	public void aTransitSearchReachesTheListeners() throws Exception {
		AtomicReference<ResponseRouteSelection> found = new AtomicReference<ResponseRouteSelection>();
		// The listener is held in a variable so that the same instance can be removed from the
		// singleton manager at the end of the test.
		TransitRouteManager.TransitRouteListener listener = found::set;
		TransitRouteManager.getInstance().addListener(listener);
		DestinationProfile start = new DestinationProfile(), destination = new DestinationProfile();
		start.setLat(43.6460);
		start.setLog(-79.3810);
		destination.setLat(43.7800);
		destination.setLog(-79.4150);
		// The search runs on its own thread, so the result arrives only through the listener that
		// is waited for below.
		TransitRouteManager.getInstance().startGettingRouteSelectionsThread(null, start, destination);
		Await.until(() -> found.get() != null);
		assertEquals(1, found.get().getRoutes().get(0).getRouteType());
		TransitRouteManager.getInstance().removeListener(listener);
	}

	@Test
	public void theAdGoesIntoTheScreensAdSpace() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout adSpace = new FrameLayout(activity);
		adSpace.setId(R.id.ad_space);
		activity.setContentView(adSpace);
		TAConfigurations.setString("AdUnitId", "/1234/traffic");
		// setupAd is called twice on purpose: the ad space must still hold one child afterwards,
		// so a repeated call adds no second ad view.
		AdManager.setupAd(activity);
		AdManager.setupAd(activity);
		assertEquals(1, adSpace.getChildCount());
		assertEquals("/1234/traffic", ((PublisherAdView) adSpace.getChildAt(0)).getAdUnitId());
	}

	@Test
	public void theLogIsSentByEmailAsAnAttachment() {
		// A line is logged first so there is a log to attach.
		com.ixbenix.ta.android.utilities.Logger.i("test", "a line to send");
		LogManager.emailLog();
		// emailLog starts a chooser, and the actual send intent sits inside it under EXTRA_INTENT;
		// its stream extra is the attachment.
		Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
