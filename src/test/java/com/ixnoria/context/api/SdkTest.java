/*
 * Checks the SDK's user, sign-in, device, suggestion and important-place calls against a local
 * SdkServer running inside a Robolectric application. Each test gets a fresh server that accepts
 * only app 7 with key "key-7", and setUp points the SDK's configuration at that server with the
 * feature flag on. Most tests start the app, wait until the SDK has signed a user in on its own,
 * and then call the API classes directly. Each call gets a Result as its callback, and the test
 * blocks on await until either callback has run. The last test needs no server; it only converts
 * server JSON and internal stay objects into app-side types.
 */
package com.ixnoria.context.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixbenix.ta.android.Await;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion;
import com.ixnoria.context.api.model.AcxImportantPlaces;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;
import com.ixnoria.context.api.model.internal.DeviceInfo;
import com.ixnoria.context.api.model.internal.UserInfo;
import com.ixnoria.context.internal.DeviceUpdater;
import com.ixnoria.context.internal.ImportantPlaceSuggestionApi;
import com.ixnoria.context.internal.ImportantPlacesApi;
import com.ixnoria.context.internal.RawDataManager;
import com.ixnoria.context.internal.UserApi;
import com.ixnoria.sdk.api.datatype.Place;
import com.ixnoria.sdk.api.datatype.UserStay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	private SdkServer server;
	private Application app;

	/** Keeps what a call handed to its callback. */
	static class Result<T> implements AcxServiceManager.AcxServerCallback<T> {
		/**
		 * Volatile so the thread waiting in await sees the flag set by the thread that runs the
		 * callback, and value and error are written before it, so once done reads true they are
		 * visible too.
		 */
		volatile boolean done;
		T value;
		AcxError error;

		public void onSuccess(T result) {
			value = result;
			done = true;
		}

		public void onError(AcxError e) {
			error = e;
			done = true;
		}

		/**
		 * Returns this so a call reads as result.await().value; which of value or error is
		 * non-null tells which callback fired.
		 */
		Result<T> await() throws Exception {
			Await.until(() -> done);
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		// The server knows only app id 7 with key "key-7", so the configuration below must use the
		// same pair for user creation to succeed.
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
		// Both are stopped after every test, since setUp builds a new server each time.
		RawDataManager.stop();
	}

	/**
	 * Starting the app makes the SDK create or sign in a user by itself, so this only waits and
	 * then returns that user's info.
	 */
	private UserInfo startSignedIn() throws Exception {
		app.onCreate();
		Await.until(() -> AcxServiceManager.getInstance().isSignedIn());
		return AcxServiceManager.getInstance().getUserInfo();
	}

	@Test
	public void firstStartCreatesUserAndNextStartSignsItIn() throws Exception {
		UserInfo created = startSignedIn();
		assertEquals(1, server.userCount());

		// A second start finds the stored user: it counts as signed in at once, and it signs in
		// again in the background, which brings a new token.
		app.onCreate();
		assertTrue(AcxServiceManager.getInstance().isSignedIn());
		// A changed token is the sign that the second sign-in finished, and the id, uid and a user
		// count of 1 show no second user was made.
		Await.until(() -> !created.getToken().equals(AcxServiceManager.getInstance().getUserInfo().getToken()));
		UserInfo signedIn = AcxServiceManager.getInstance().getUserInfo();
		assertEquals(created.getId(), signedIn.getId());
		assertEquals(created.getIxnoriaUid(), signedIn.getIxnoriaUid());
		assertEquals(1, server.userCount());
	}

	@Test
	public void flagOffSendsNothing() throws Exception {
		TAConfigurations.setBoolean("EnableFeatureIxnoria", false);
		app.onCreate();
		// With the flag off there is nothing to wait for, so a fixed pause gives any stray request
		// time to reach the server.
		Thread.sleep(300);
		assertEquals(0, server.userCount());
	}

	@Test
	public void wrongApiKeyGetsError() throws Exception {
		TAConfigurations.setString("IxnoriaAPIKey", "wrong-key");
		app.onCreate();
		Result<UserInfo> result = new Result<UserInfo>();
		// Called directly with the wrong key so the error comes back through the callback, while
		// the startup above with the same key must leave the SDK signed out.
		UserApi.createUser(app, 7, "wrong-key", result);
		result.await();
		assertNull(result.value);
		assertEquals(AcxError.AcxErrorType.HTTP_ERROR, result.error.getType());
		assertEquals(0, server.userCount());
		assertFalse(AcxServiceManager.getInstance().isSignedIn());
	}

	@Test
	public void signOutEndsTheToken() throws Exception {
		UserInfo user = startSignedIn();
		Result<Void> signOut = new Result<Void>();
		UserApi.signOut(app, user.getId(), user.getToken(), signOut);
		assertNull(signOut.await().error);

		Result<AcxImportantPlaces> places = new Result<AcxImportantPlaces>();
		ImportantPlacesApi.getImportantPlaces(user.getId(), user.getToken(), places);
		// After sign-out the old token is refused, and the error message begins with the status
		// code 401.
		assertTrue(places.await().error.getMessage().startsWith("401"));
	}

	@Test
	public void deviceUpdateReturnsTheServersCopy() throws Exception {
		UserInfo user = startSignedIn();
		Result<DeviceInfo> result = new Result<DeviceInfo>();
		// The server's reply must keep the device id the user was given at sign-in.
		DeviceUpdater.updateDevice(user.getId(), user.getDeviceId(), user.getToken(), DeviceInfo.getLocalDevice(app), result);
		assertEquals(user.getDeviceId(), result.await().value.getId());
	}

	@Test
	public void suggestionsAcceptedAndRejectedChangeTheImportantPlaces() throws Exception {
		UserInfo user = startSignedIn();
		// suggest seeds pending suggestions on the server and returns their ids, and coordinates
		// are degrees times a million, so 43650000 is 43.65.
		long home = server.suggest(user.getId(), "home", 43650000, -79380000);
		long gym = server.suggest(user.getId(), "other", 43700000, -79400000);

		Result<List<AcxImportantPlaceSuggestion>> pending = new Result<List<AcxImportantPlaceSuggestion>>();
		ImportantPlaceSuggestionApi.getImportantPlaceSuggestions(user.getId(), user.getToken(), pending);
		assertEquals(2, pending.await().value.size());

		Result<AcxImportantPlaceSuggestion> accepted = new Result<AcxImportantPlaceSuggestion>();
		ImportantPlaceSuggestionApi.acceptSuggestion(user.getId(), user.getToken(), home, "Home", accepted);
		assertEquals(AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionState.ACCEPTED, accepted.await().value.getState());
		Result<AcxImportantPlaceSuggestion> rejected = new Result<AcxImportantPlaceSuggestion>();
		ImportantPlaceSuggestionApi.rejectSuggestion(user.getId(), user.getToken(), gym, rejected);
		assertEquals(AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionState.REJECTED, rejected.await().value.getState());

		Result<List<AcxImportantPlaceSuggestion>> left = new Result<List<AcxImportantPlaceSuggestion>>();
		ImportantPlaceSuggestionApi.getImportantPlaceSuggestions(user.getId(), user.getToken(), left);
		// Once both are answered none is pending, and only the accepted one became an important
		// place, with the name given on accepting and the suggestion's latitude.
		assertTrue(left.await().value.isEmpty());
		Result<AcxImportantPlaces> places = new Result<AcxImportantPlaces>();
		ImportantPlacesApi.getImportantPlaces(user.getId(), user.getToken(), places);
		AcxPlace place = places.await().value.getPlaces().get(0);
		assertEquals(1, places.value.getPlaces().size());
		assertEquals("Home", place.getName());
		assertEquals(43650000, place.getLatE6());
	}

	@Test
	public void serverJsonBecomesAppSideTypes() throws Exception {
		// The id arrives as the string "12" yet getPlaceId gives the number 12.
		Place place = Place.fromJson(new JSONObject("{\"id\":\"12\",\"latE6\":43650000,\"lngE6\":-79380000,\"name\":\"Home\"}"));
		assertEquals(12, place.getPlaceId());
		assertEquals(-79380000, place.getLngE6());

		AcxPlace work = AcxPlace.fromJson(new JSONObject("{\"id\":3,\"name\":\"Work\",\"categories\":[\"office\",\"tower\"]}"));
		// The second argument is the start in milliseconds, so 1000000 comes out as
		// getStartTimeSeconds 1000.
		AcxUserStay stay = new AcxUserStay(9, 1000000, 4600000, 43650000, -79380000, null, Arrays.asList(work));
		UserStay userStay = UserStay.fromUserStay(new AcxUserStayInternal(stay, 3600, 2, 0, 0, 4600000, false));
		assertEquals(9, userStay.getStayId());
		assertEquals(1000, userStay.getStartTimeSeconds());
		assertEquals("Work", userStay.getPrimaryPlace().getName());
		// The primary place's category is the first entry of its categories list, "office".
		assertEquals("office", userStay.getPrimaryPlace().getCategory());
		// A stay with no place yet prints without one.
		assertTrue(new UserStay().toString().startsWith("null\n"));
		assertTrue(userStay.isValid());
		// Only the fourth and sixth arguments differ from the valid stay above (2 becomes 4,
		// 4600000 becomes 0), and the result is no longer valid.
		assertFalse(UserStay.fromUserStay(new AcxUserStayInternal(stay, 3600, 4, 0, 0, 0, false)).isValid());
	}
}
