/*
 * Shows a static about screen and reports its lifecycle and back presses to the ClickStreamV2
 * analytics session, tagging whether the exit came from the on-screen back button or the device
 * back key.
 */
package com.ixbenix.ta.android;

import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.utilities.Utilities;

public class AboutActivity extends FragmentActivity {
	FragmentActivity activity;
	private ImageView backButton;

	/**
	 * Each lifecycle hook calls the matching ClickStreamV2 session method after the superclass
	 * call, so analytics start, resume, pause and end in step with the screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onResumeSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ClickStreamV2.onPauseSession(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ClickStreamV2.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.keepScreenOn(this);

		setContentView(R.layout.activity_about);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		activity = this;
		backButton = (ImageView) this.findViewById(R.id.btn_back);
		// Tints the back icon white; SRC_ATOP keeps the icon's shape and replaces only its colour.
		backButton.setColorFilter(getResources().getColor(R.color.white),
				PorterDuff.Mode.SRC_ATOP);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("About - [Back]", "Pressed From:",
						"App");
				AboutActivity.this.finish();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// The event is logged after super, so it is recorded while the activity is already
		// finishing.
		super.onBackPressed();
		ClickStreamV2.logEvent("About - [Back]", "Pressed From:", "Device");
	}

}
