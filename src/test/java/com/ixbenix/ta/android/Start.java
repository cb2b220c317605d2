/*
 * Runs the app end to end inside Robolectric against two local stub servers: AppServer answers the
 * app's own requests from files under stubs/server, and SdkServer handles the SDK's sign-in. It
 * first writes the settings that point the app at those servers and then calls the application's
 * onCreate again, so start-up runs with them. It waits for the SDK sign-in, launches the launcher
 * activity with a GPS fix and follows the activity it starts into a real MainActivity. That screen
 * is laid out at 480 by 800, its visible texts are printed and it is drawn to a PNG, and both
 * servers are stopped in finally whatever fails.
 */
package com.ixbenix.ta.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnoria.context.api.AcxServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import server.AppServer;
import server.SdkServer;

/**
 * The start command (mvn test -Dtest=Start): starts the replacement servers, starts the app the
 * way Android does (MyApplication from the manifest, then the launcher), with the SDK switched on
 * in the app's settings; the device gets a location fix. It follows the launcher to the main
 * screen, prints the texts on screen and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The SDK stub gets a single entry holding "start-key", the same value stored as the API
		// key below, so the sign-in awaited later can match it.
		SdkServer sdkServer = new SdkServer(Collections.singletonMap(1, "start-key"));
		AppServer appServer = new AppServer(new File("stubs/server"));
		try {
			// Robolectric has created MyApplication from the manifest with the shipped settings.
			Application app = RuntimeEnvironment.getApplication();
			System.out.println("Started " + app.getClass().getName() + ", brand "
					+ TAConfigurations.getConfigurations().getString("BrandName", ""));

			// These settings replace the shipped values before start-up runs again, so both the
			// app's requests and the SDK's go to the local stubs.
			TAConfigurations.setString("ServerURL", appServer.url());
			TAConfigurations.setString("IxnoriaServerURL", sdkServer.url());
			TAConfigurations.setString("IxnoriaAPIKey", "start-key");
			TAConfigurations.setBoolean("EnableFeatureIxnoria", true);
			// The first run's tutorial and disclaimer were gone through.
			TAConfigurations.setBoolean("EnableTutorial", false);
			TAConfigurations.setBoolean("EnableDisclaimer", false);
			// The application was created before the settings above were written, so onCreate is
			// called a second time by hand to start up with them.
			app.onCreate();
			// Sign-in finishes on its own schedule, so the test blocks here until the SDK reports
			// it rather than checking once.
			Await.until(() -> AcxServiceManager.getInstance().isSignedIn());
			System.out.println("SDK user " + AcxServiceManager.getInstance().getUserInfo() + ", signed in: "
					+ AcxServiceManager.getInstance().isSignedIn());

			// The real launch intent is used so the first activity starts exactly as it would from
			// the launcher icon.
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
			Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
			fix.setLatitude(43.6532);
			fix.setLongitude(-79.3832);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(1);
			// The fix is delivered through the system LocationManager shadow, so whatever listener
			// the welcome screen registered receives it.
			Shadows.shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			// The welcome screen finishes when it moves on, and only then is the next started
			// activity guaranteed to be recorded.
			Await.until(welcome::isFinishing);
			// Robolectric only records the intent an activity starts, so it is replayed here into
			// a real MainActivity.
			Intent opened = Shadows.shadowOf(welcome).getNextStartedActivity();
			Activity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
			// Runs two seconds of queued and delayed main-thread work so posted UI updates are
			// applied before the screen is read.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

			View screen = main.getWindow().getDecorView();
			// Exact specs of 480 by 800 match the bitmap below, so the drawn screen fills it with
			// no scaling or cropping.
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			StringBuilder texts = new StringBuilder();
			collectTexts(screen, texts);
			System.out.println("On screen (" + main.getClass().getSimpleName() + "):" + texts);
			Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");
		} finally {
			// Both stubs are stopped in finally so their ports are released even when a step above
			// throws.
			appServer.stop();
			sdkServer.stop();
		}
	}

	/**
	 * Walks the view tree depth first and puts each non-empty TextView's text on its own indented
	 * line. A view that is not VISIBLE returns at once, so its children are never visited and
	 * hidden or gone containers add nothing.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
