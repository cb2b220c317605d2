/*
 * Opens the main screen once two things are true: a location fix exists and the POI request has
 * returned. Each of the two completions calls openMainScreenWhenReady, which checks both. The
 * opened flag makes sure the main screen is started only once, whichever callback comes last.
 */
package com.ixbenix.ta.android;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.managers.GcmManager;
import com.ixbenix.ta.android.managers.LocationManager;
import com.ixbenix.ta.android.utilities.ServerDelegate;

/**
 * The launcher: shows the brand while it waits for the first location fix and loads the POI
 * info, then opens the main screen with the extras it was started with. It also registers for
 * push alerts, unless the user turned them off in the settings.
 */
public class WelcomeActivity extends FragmentActivity {
	/**
	 * Set only on the UI thread, like opened, so that both flags are read and written on one
	 * thread.
	 */
	private boolean poisLoaded;
	private boolean opened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		((TextView) findViewById(R.id.tv_brand)).setText(TAConfigurations.getConfigurations().getString("BrandName", ""));
		LocationManager locationManager = LocationManager.getInstance(this, 5);
		locationManager.addListener(new LocationManager.LocationListener() {
			@Override
			public void locationChanged(Location location) {
				// Every location update tries again; the check below ignores all updates after the
				// first successful open.
				openMainScreenWhenReady();
			}
		});
		locationManager.start();
		new Thread(new Runnable() {
			public void run() {
				// Push registration is on unless the setting has been stored as false.
				if (TAConfigurations.getConfigurations().getBoolean("EnablePushAlerts", true)) {
					GcmManager.getInstance(getApplicationContext()).registerGcm();
				}
				// Runs on this worker thread because it waits on the server; the readiness flag is
				// set only after it returns.
				ServerDelegate.getPoisInfoResponse(getApplicationContext());
				runOnUiThread(new Runnable() {
					public void run() {
						poisLoaded = true;
						openMainScreenWhenReady();
					}
				});
			}
		}).start();
	}

	private void openMainScreenWhenReady() {
		// Skips when already opened, still waiting for POIs or a fix, or when this screen is
		// closing.
		if (opened || !poisLoaded || CurrentLocation.getInstance().getCurrentLocation() == null || isFinishing()) {
			return;
		}
		opened = true;
		Intent main = new Intent(this, MainActivity.class);
		// Extras from the launching intent are passed on to the main screen.
		if (getIntent().getExtras() != null) {
			main.putExtras(getIntent().getExtras());
		}
		startActivity(main);
		// Finishing stops the welcome screen from being shown again on Back.
		finish();
	}
}
