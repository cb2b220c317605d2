/*
 * Binds each check box to one boolean key through bind, which shows the stored value or its
 * default and writes every change straight back. Only the push-alerts box does more: it registers
 * or unregisters push messaging on a new thread.
 */
package com.ixbenix.ta.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixbenix.ta.android.managers.GcmManager;

/**
 * The user's settings: units, route options, auto drive mode and push alerts, each saved as it
 * changes; with the AMA feature, the way into region selection.
 */
public class SettingsActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		bind(R.id.cb_metric, "MetricSystemEnabled", true);
		bind(R.id.cb_avoid_toll, "RouteOptionsAvoidToll", false);
		bind(R.id.cb_avoid_highway, "RouteOptionsAvoidHighway", false);
		bind(R.id.cb_auto_drive_mode, "EnableAutoDriveMode", false);
		bind(R.id.cb_push_alerts, "EnablePushAlerts", true);
		// The regions button is hidden unless the "EnableFeatureAMA" flag is on; the flag is read
		// only once, when the screen is created.
		View regions = findViewById(R.id.btn_regions);
		regions.setVisibility(TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false) ? View.VISIBLE : View.GONE);
		regions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, RegionSelectionActivity.class));
			}
		});
	}

	/**
	 * byDefault applies only while the key has never been stored; on a fresh install, for example,
	 * the metric and push-alert boxes start checked.
	 */
	private void bind(final int id, final String key, boolean byDefault) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(TAConfigurations.getConfigurations().getBoolean(key, byDefault));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, final boolean checked) {
				// The new value is stored before the registration thread starts, whatever that
				// thread's outcome.
				TAConfigurations.setBoolean(key, checked);
				if (id == R.id.cb_push_alerts) {
					// Registering posts to the server, so it runs off the main thread.
					new Thread(new Runnable() {
						public void run() {
							GcmManager gcm = GcmManager.getInstance(getApplicationContext());
							if (checked) {
								gcm.registerGcm();
							} else {
								gcm.unregisterGcm();
							}
						}
					}).start();
				}
			}
		});
	}
}
