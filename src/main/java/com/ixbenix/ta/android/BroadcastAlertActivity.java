/*
 * Shows a traffic report's text over the shared countdown layout and arms a TACountDownView for a
 * broadcast action, giving it the report id and the last known position. The view's dismiss timer
 * starts only after every setter has run, so the action it fires at the end has all it needs. A
 * tap cancels that timer before finishing, so nothing is posted afterwards.
 */
package com.ixbenix.ta.android;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.customviews.TACountDownView;

/**
 * The countdown before a traffic report ("reportId", "reportText") is sent from where the user
 * is: when it runs out the report is posted; tapping it (CANCEL) closes without posting.
 */
public class BroadcastAlertActivity extends FragmentActivity {
	private TACountDownView countDownView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countdown_alert);
		((TextView) findViewById(R.id.tv_countdown_text)).setText(getIntent().getStringExtra("reportText"));
		countDownView = (TACountDownView) findViewById(R.id.countdown);
		// If no position is cached yet, this is null and the view is given a null LatLng instead
		// of some other point.
		Location location = CurrentLocation.getInstance().getCurrentLocation();
		countDownView.setActionType(TACountDownView.BROADCAST);
		// A missing "reportId" extra becomes 0.
		countDownView.setReportId(getIntent().getIntExtra("reportId", 0));
		countDownView.setLatLng(location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null);
		countDownView.setActivity(this);
		countDownView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countDownView.getDismissTimer().cancel();
				finish();
			}
		});
		countDownView.getDismissTimer().start();
	}
}
