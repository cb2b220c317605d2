/*
 * Exercises the app's push handling under Robolectric against a local AppServer, which is started
 * from stubs/server before each test and stopped after it. The ServerURL setting points at that
 * server for the whole test. The push helper broadcasts a receive intent and idles so the receiver
 * can run. It then checks that the receiver started GCMIntentService and runs that service
 * synchronously with the same intent, so the posted notification can be read back from the shadow
 * NotificationManager. The tests cover which screen a notification opens, a message whose timeout
 * has passed, and a registration that only reaches the server on a later start.
 */
package com.ixbenix.ta.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.ixbenix.ta.android.managers.GcmManager;
import com.ixbenix.ta.android.setup.TAContext;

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
public class PushTest {
	private AppServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		app = RuntimeEnvironment.getApplication();
		// Every request in a test goes to this URL; the registration test swaps it for a dead one
		// and then restores it.
		TAConfigurations.setString("ServerURL", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A push message as the push service sends it, through the receiver to the service. */
	private void push(String text, long timeout) {
		// The timeout extra is a string of epoch milliseconds: now plus 60000 gives a live
		// message, and now minus 1000 gives one already expired.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", text).putExtra("timeout", String.valueOf(timeout));
		app.sendBroadcast(message);
		// The queued broadcast must be delivered before its receiver can start the service that
		// getNextStartedService reads.
		MainScreenTest.idle();
		Intent handed = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
		// The shadow only records the started service, so handleIntent runs GCMIntentService here
		// with the handed intent, and that run posts the notification.
		Robolectric.buildIntentService(GCMIntentService.class, handed).handleIntent();
	}

	private java.util.List<Notification> notifications() {
		// The shadow manager is read again on every call, so get(0) in the tests relies on
		// cancelAll clearing earlier notifications between pushes.
		return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aPushMessageShowsANotificationThatOpensTheApp() {
		// With no current activity the notification opens WelcomeActivity; the third push below
		// sets an open screen and expects MainActivity instead.
		TAContext.setCurrentActivity(null);
		push("Heavy traffic on your route home", System.currentTimeMillis() + 60000);
		Notification shown = notifications().get(0);
		assertEquals("Heavy traffic on your route home", Shadows.shadowOf(shown).getContentText().toString());
		Intent open = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Heavy traffic on your route home", open.getStringExtra("notificationMessage"));

		// A later message opens with its own text.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The earlier notification is cancelled first, so get(0) must carry this message's own
		// text rather than the first one's.
		push("Roads are clear", System.currentTimeMillis() + 60000);
		assertEquals("Roads are clear", Shadows.shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("notificationMessage"));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		TAContext.setCurrentActivity(Robolectric.buildActivity(AboutActivity.class).setup().get());
		push("Heavy traffic on your route home", System.currentTimeMillis() + 60000);
		assertEquals(MainActivity.class.getName(),
				Shadows.shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		// The current activity is reset so that tests run later in the same process start with
		// none set.
		TAContext.setCurrentActivity(null);
	}

	@Test
	public void anExpiredPushMessageShowsNothing() {
		// One second in the past is already expired when the service handles it, so nothing may be
		// posted.
		push("Heavy traffic on your route home", System.currentTimeMillis() - 1000);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void theFirstStartRegistersThisInstallWithTheSavedRegions() throws Exception {
		// A fresh install: no registration id kept yet.
		GcmManager.getInstance(app).unregisterGcm();
		// The saved regions are what the registration must carry as region_id.
		TAConfigurations.setString("RegionSelections", "PEL");
		// Registered while the server is down: the next start sends it.
		AppServer down = new AppServer(new File("stubs/server"));
		down.stop();
		TAConfigurations.setString("ServerURL", down.url());
		GcmManager.getInstance(app).registerGcm();
		// The live URL is restored before the next start, so the pending registration can now
		// reach the server.
		TAConfigurations.setString("ServerURL", server.url());
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The sent id must begin with "install-", and device_id must match the hashed device id,
		// for the registration to count as this install's.
		Await.until(() -> !server.registrations().isEmpty()
				&& server.registrations().get(0).get("RegistrationInfo1").getAsString().startsWith("install-"));
		JsonObject registration = server.registrations().get(0);
		assertEquals("PEL", registration.get("region_id").getAsString());
		assertEquals(TAContext.getHashedDeviceID(), registration.get("device_id").getAsString());
	}
}
