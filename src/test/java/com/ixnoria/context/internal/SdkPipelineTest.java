/*
 * Drives the SDK's data pipeline end to end in Robolectric. GPS fixes fed through the shadow
 * LocationManager land in RawDataManager's cache. From there they go to a local SdkServer as raw
 * rows, sent by the scheduled alarm, by a connectivity broadcast or by a direct upload call.
 * EventManager stores recorded events as rows in an EventDatabase and uploads them as well. Setup
 * matches SdkTest, with a server for app 7 and a configuration that points at it. The tests then
 * check the server's rows and events for counts, content and repeats.
 */
package com.ixnoria.context.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.ixbenix.ta.android.Await;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.UserInfo;
import com.ixnoria.context.core.Constants;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkPipelineTest {
	/**
	 * Degrees, which the server stores times a million, so LAT arrives as latE6 43650000.
	 */
	private static final double LAT = 43.65, LON = -79.38;

	private SdkServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new SdkServer(Collections.singletonMap(7, "key-7"));
		app = RuntimeEnvironment.getApplication();
		TAConfigurations.setString("IxnoriaServerURL", server.url());
		TAConfigurations.setInt("IxnoriaAppID", 7);
		TAConfigurations.setString("IxnoriaAPIKey", "key-7");
		TAConfigurations.setBoolean("EnableFeatureIxnoria", true);
	}

	@After
	public void tearDown() {
		server.stop();
		RawDataManager.stop();
	}

	private UserInfo startSignedIn() throws Exception {
		app.onCreate();
		Await.until(() -> AcxServiceManager.getInstance().isSignedIn());
		return AcxServiceManager.getInstance().getUserInfo();
	}

	/** A GPS fix from the device, minutesAgo before now. */
	private void fix(double lat, double lon, double minutesAgo) throws Exception {
		// Counts what getLocationData(3600, false) holds now, so the wait below ends only once
		// this new fix has been taken in.
		int cached = RawDataManager.getInstance().getLocationData(3600, false).size();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(8);
		// minutesAgo may be fractional, so 2.5 sets the time back 150000 ms, and the
		// elapsed-realtime value is that same time in nanoseconds.
		location.setTime(System.currentTimeMillis() - (long) (minutesAgo * 60000));
		location.setElapsedRealtimeNanos(location.getTime() * 1000000L);
		Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		Await.until(() -> RawDataManager.getInstance().getLocationData(3600, false).size() > cached);
	}

	/** Runs the raw-data upload alarm the SDK scheduled, as the device's alarm manager would. */
	private void fireUploadAlarm() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The shadow hands back the earliest scheduled alarm, so this runs the upload only while
		// that alarm is first in line; sending its PendingIntent does the rest.
		Shadows.shadowOf(alarms).getNextScheduledAlarm().operation.send();
	}

	/** Waits for an upload run, uploads the recorded events, and waits for that too. */
	private String uploadResult(UploadRunner runner) throws Exception {
		AtomicReference<String> result = new AtomicReference<String>();
		// The runner picks the call, the listener stores "success" or "failure", and waiting for a
		// non-null value turns the asynchronous run into a plain result.
		runner.run(new UploadListener() {
			public void onSuccess() {
				result.set("success");
			}

			public void onFailure() {
				result.set("failure");
			}
		});
		Await.until(() -> result.get() != null);
		return result.get();
	}

	interface UploadRunner {
		void run(UploadListener listener);
	}

	private long rawDataEvents(int count) {
		// Counts the events an upload run records about itself that carry the given row count, so
		// after three fixes rawDataEvents(3) finds the alarm run's event.
		return server.events().stream().filter(e -> e.get("type").getAsString().equals("upload_rawdata")
				&& e.getAsJsonObject("content").get("count").getAsInt() == count).count();
	}

	private long eventsOfType(String type) {
		return server.events().stream().filter(e -> e.get("type").getAsString().equals(type)).count();
	}

	@Test
	public void fixesReachTheServerOnTheAlarmsUploadRunAndItsEventOnce() throws Exception {
		startSignedIn();
		fix(LAT, LON, 3);
		fix(LAT + 0.01, LON, 2);
		fix(LAT + 0.02, LON, 1);

		fireUploadAlarm();
		Await.until(() -> server.rawRows().size() == 3);
		// Three fixes give three rows in order, so row 0 is the oldest fix, at LAT.
		assertEquals(43650000, server.rawRows().get(0).get("latE6").getAsInt());
		assertEquals(RawDataRow.TYPE_GPS, server.rawRows().get(2).get("type").getAsInt());

		// The same run uploads the event it recorded about itself.
		Await.until(() -> rawDataEvents(3) == 1);

		Thread.sleep(1100);
		EventManager events = EventManager.getInstance(app, Constants.EVENTS);
		assertEquals("success", uploadResult(l -> RawDataManager.getInstance().upload(RawDataManager.CallerType.APPLICATION, false, false, l)));
		assertEquals("success", uploadResult(l -> events.requestUpload(Constants.EVENTS_PATH, l)));
		// Both uploads ran again and succeeded, yet nothing new arrived: still three rows and one
		// event about them.
		assertEquals(3, server.rawRows().size());
		assertEquals(1, rawDataEvents(3));
	}

	@Test
	public void rowsKeptWhileTheServerIsDownAreSentOnceWhenTheConnectionReturns() throws Exception {
		startSignedIn();
		fix(LAT, LON, 2);
		fix(LAT, LON + 0.01, 1);
		int deadPort;
		// Opening and closing a socket yields a port with nothing listening, so the upload's
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		TAConfigurations.setString("IxnoriaServerURL", "http://127.0.0.1:" + deadPort);

		assertEquals("failure", uploadResult(l -> RawDataManager.getInstance().upload(RawDataManager.CallerType.APPLICATION, false, true, l)));
		// The failed run must keep the rows for later rather than drop them.
		assertTrue(server.rawRows().isEmpty());

		TAConfigurations.setString("IxnoriaServerURL", server.url());
		Thread.sleep(1100);
		// With the URL restored, the connectivity broadcast alone sends the kept rows, and the
		// direct upload after it must not send them a second time.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Await.until(() -> server.rawRows().size() == 2);

		Thread.sleep(1100);
		assertEquals("success", uploadResult(l -> RawDataManager.getInstance().upload(RawDataManager.CallerType.APPLICATION, false, true, l)));
		assertEquals(2, server.rawRows().size());
	}

	@Test
	public void aStayAtAnImportantPlaceAndLeavingItReachTheApp() throws Exception {
		UserInfo user = startSignedIn();
		long home = server.suggest(user.getId(), "home", 43650000, -79380000);
		AtomicReference<AcxImportantPlaceSuggestion> accepted = new AtomicReference<AcxImportantPlaceSuggestion>();
		ImportantPlaceSuggestionApi.acceptSuggestion(user.getId(), user.getToken(), home, "Home",
				new AcxServiceManager.AcxServerCallback<AcxImportantPlaceSuggestion>() {
					public void onSuccess(AcxImportantPlaceSuggestion result) {
						accepted.set(result);
					}

					public void onError(AcxError error) {
					}
				});
		Await.until(() -> accepted.get() != null);

		String token = user.getToken();
		app.onCreate(); // signed in now, so the app registers for stays
		// The new sign-in's token, which the stay's place look-up uses.
		Await.until(() -> !token.equals(AcxServiceManager.getInstance().getUserInfo().getToken()));
		// The flag starts true, and five fixes 0.0002 degrees north of home (about 22 m), from 15
		// to 3 minutes ago, turn it false, while one fix 0.05 degrees away turns it true again.
		assertTrue(TAConfigurations.getConfigurations().getBoolean("IxnoriaIsDeparture", false));
		for (double minutesAgo : Arrays.asList(15.0, 12.0, 9.0, 6.0, 3.0)) {
			fix(LAT + 0.0002, LON, minutesAgo);
		}
		Await.until(() -> !TAConfigurations.getConfigurations().getBoolean("IxnoriaIsDeparture", true));

		fix(LAT + 0.05, LON, 1);
		assertTrue(TAConfigurations.getConfigurations().getBoolean("IxnoriaIsDeparture", false));

		EventManager events = EventManager.getInstance(app, Constants.EVENTS);
		assertEquals("success", uploadResult(l -> events.requestUpload(Constants.EVENTS_PATH, l)));
		// One event each for the potential stay and its end, and the started event carries the
		// accepted name "Home" and the device id from sign-in.
		assertEquals(1, eventsOfType("app_potential_stay"));
		assertEquals(1, eventsOfType("app_stay_ended"));
		JsonObject started = server.events().stream().filter(e -> e.get("type").getAsString().equals("app_stay_started"))
				.findFirst().get();
		assertEquals("Home", started.getAsJsonObject("content").get("place").getAsString());
		assertEquals(user.getDeviceId(), started.get("device_id").getAsLong());
	}

	@Test
	public void signingOutDeletesTheRowsNotUploaded() throws Exception {
		startSignedIn();
		fix(LAT, LON, 1);
		AtomicReference<String> signedOut = new AtomicReference<String>();
		// The SDK's own sign-out, which must also delete the fix not yet uploaded.
		AcxServiceManager.getInstance().signOut(new AcxServiceManager.AcxServerCallback<Void>() {
			public void onSuccess(Void result) {
				signedOut.set("yes");
			}

			public void onError(AcxError error) {
				signedOut.set(error.getMessage());
			}
		});
		Await.until(() -> signedOut.get() != null);
		assertEquals("yes", signedOut.get());
		assertFalse(AcxServiceManager.getInstance().isSignedIn());
		// Rows left would fail to upload with no user; none are left, so the run succeeds.
		assertEquals("success", uploadResult(l -> RawDataManager.getInstance().upload(RawDataManager.CallerType.APPLICATION, false, false, l)));
		assertTrue(server.rawRows().isEmpty());
	}

	@Test
	public void eventsInMemoryUploadedBesideAFullPeekOfRowsAreSentOnce() throws Exception {
		startSignedIn();
		EventManager manager = EventManager.getInstance(app, "peek");
		EventType type = () -> "peek";
		// Nine full rows and a tenth with 50 events, then 10 events in memory.
		for (int i = 0; i < 960; i++) {
			// Flushing at 950 writes those events to rows, nine of 100 and one of 50, which leaves
			// the last 10 in memory for the upload to send beside the rows.
			if (i == 950) {
				manager.requestFlush();
			}
			manager.record(AppEvent.create(type, new AppEvent.JsonContent.Builder().build()));
		}
		assertEquals("success", uploadResult(l -> manager.requestUpload(Constants.EVENTS_PATH, l)));
		// Every event arrives exactly once, none lost and none doubled, and an event of type
		// "peek" reaches the server as "app_peek".
		assertEquals(960, eventsOfType("app_peek"));
	}

	@Test
	public void aRowWrittenByOneEventDatabaseIsReadByTheNextOnTheSameFile() throws Exception {
		EventType type = () -> "test";
		// With no row yet there is nothing to append to.
		assertEquals(0, new EventDatabase(app, "reopen").appendToLastRow(Arrays.<Event>asList(AppEvent.create(type, new AppEvent.JsonContent.Builder().build()))));
		// Each step opens a new EventDatabase on the same name, so what carries over lives in the
		// file, not in the object.
		new EventDatabase(app, "reopen").insert(Arrays.<Event>asList(
				AppEvent.create(type, new AppEvent.JsonContent.Builder().put("k", "v1").build()),
				AppEvent.create(type, new AppEvent.JsonContent.Builder().put("k", "v2").build())));

		EventDatabase reopened = new EventDatabase(app, "reopen");
		JSONArray rows = reopened.getFirstRowsJsonArray(10);
		// Both events sit in one row, as the last-row count of 2 shows, and the array lists the
		// events themselves in the order inserted.
		assertEquals(2, rows.length());
		assertEquals("app_test", rows.getJSONObject(1).getString("type"));
		assertEquals("v2", rows.getJSONObject(1).getJSONObject("content").getString("k"));
		assertEquals(2, reopened.getEventCountOfLastRow());
	}
}
