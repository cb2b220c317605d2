/*
 * Displays a traffic alert passed in the intent extra "alert" as a banner that slides in from the
 * top and closes itself after the alert's dismissal time. onCreate picks one of two layouts: a
 * colour-styled one with title, description, optional icon and sponsor when the alert has a
 * background colour, or a plain one built from the alert's text lines when it does not. The
 * countdown timer is shared with finish(), which cancels it and plays the exit animation. A
 * missing alert or any error during setup closes the screen at once.
 */
package com.ixbenix.ta.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.json.TrafficResponse;
import com.ixbenix.ta.android.managers.AdManager;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.Utilities;

import java.io.File;

public class AlertActivity extends FragmentActivity {
	private FragmentActivity activity;
	private RelativeLayout alertView;
	private TextView alertTitleTextView;
	private TextView alertDescriptionTextView;
	private TextView sponsorTextTextView;
	private ImageView alertIconImageView;
	private ImageView sponsorIconImageView;
	private LinearLayout alertIconLayout;
	private CountDownTimer countDownTimer;

	@Override
	protected void onResume() {
		super.onResume();
		// AdManager.setupAd runs on every resume, not only once at creation.
		AdManager.setupAd(this);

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
	public void finish() {
		super.finish();
		// Cancelling here keeps a pending countdown from calling finish again once the screen has
		// already been closed another way.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Called right after super.finish() so the slide-out-to-top animation replaces the default
		// exit transition.
		overridePendingTransition(R.anim.slide_static, R.anim.exit_to_top);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The whole setup sits in a Throwable catch, so a bad colour string from Color.parseColor
		// or any other failure finishes the activity instead of crashing it.
		try {
			super.onCreate(savedInstanceState);
			Utilities.keepScreenOn(this);

			setContentView(R.layout.activity_alert_v5);
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			activity = this;

			alertIconLayout = (LinearLayout) findViewById(R.id.alert_icon_layout);
			alertView = (RelativeLayout) findViewById(R.id.alert_view);
			alertIconImageView = (ImageView) findViewById(R.id.iv_alert_icon);
			alertTitleTextView = (TextView) findViewById(R.id.tv_alert_title);
			alertDescriptionTextView = (TextView) findViewById(R.id.tv_alert_desc);
			sponsorTextTextView = (TextView) findViewById(R.id.tv_sponser_text);
			sponsorIconImageView = (ImageView) findViewById(R.id.iv_sponser_icon);
			TrafficResponse.Alert alert = (TrafficResponse.Alert) getIntent().getSerializableExtra("alert");
			if (alert != null) {
				Logger.i("log", "alert = " + alert.toString());
				Logger.i("log", "alert.getSponsor_text() = " + alert.getSponsor_text());
				Logger.i("log", "alert.getSponsor_icon() = " + alert.getSponsor_icon());

				// A non-empty background colour selects the styled layout; a null or empty one
				// falls to the text-lines layout below.
				if (alert.getBgcolor()!=null&&!alert.getBgcolor().equalsIgnoreCase("")){
					// All three gradient stops use the same parsed colour, so the centred radial
					// gradient of radius 200 fills the icon area with one colour.
					GradientDrawable gradient = new GradientDrawable(
							GradientDrawable.Orientation.TL_BR,
							new int[] { Color.parseColor(alert.getBgcolor()),Color.parseColor(alert.getBgcolor()), Color.parseColor(alert.getBgcolor()) });
					gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
					gradient.setGradientRadius(200);
					gradient.setGradientCenter(0.5f, 0.5f);

					alertIconLayout.setBackground(gradient);
					alertView.setBackgroundColor(Color
							.parseColor(alert.getBgcolor()));
					alertTitleTextView.setText(alert.getAlert_title());
					alertDescriptionTextView.setText(alert.getAlert_desc());
					sponsorTextTextView.setText(alert.getSponsor_text());
					
					if (this.getIntent().hasExtra("alertPngResourceId")) {
						int alertPngResourceId = this.getIntent().getIntExtra(
								"alertPngResourceId", 0);
						String alertIconPath = alert.getAlert_icon();
						// A non-zero resource id from the extra wins; 0 means the icon is loaded
						// from the alert's icon path under the app's files directory, and a
						// missing file leaves the view unchanged.
						if (alertPngResourceId != 0) {
							alertIconImageView.setImageResource(alertPngResourceId);
						} else {
							File imageFile = new File(getApplicationContext()
									.getFilesDir(), alertIconPath);
							if (imageFile.exists()) {
								Bitmap bitmap = BitmapFactory.decodeFile(imageFile
										.getAbsolutePath());
								bitmap = bitmap.copy(bitmap.getConfig(), true);
								alertIconImageView.setImageBitmap(bitmap);
							}
						}
					}
					
					if (this.getIntent().hasExtra("sponsorPngResourceId")) {
						int sponsorPngResourceId = this.getIntent().getIntExtra(
								"sponsorPngResourceId", 0);
						String sponsorIconPath = alert.getSponsor_icon();
						if (sponsorPngResourceId != 0) {
							sponsorIconImageView
									.setImageResource(sponsorPngResourceId);
						} else {
							File imageFile = new File(getApplicationContext()
									.getFilesDir(), sponsorIconPath);
							if (imageFile.exists()) {
								Bitmap bitmap = BitmapFactory.decodeFile(imageFile
										.getAbsolutePath());
								bitmap = bitmap.copy(bitmap.getConfig(), true);
								sponsorIconImageView.setImageBitmap(bitmap);
							}
						}
					} else {
						// Without the sponsor extra both sponsor views are hidden; the alert icon
						// has no such fallback and keeps its layout default when its extra is
						// absent.
						sponsorTextTextView.setVisibility(View.GONE);
						sponsorIconImageView.setVisibility(View.GONE);
					}
				}else{

					TrafficResponse.Text[] text=alert.getText();
					String disp="";
					// Each line gets a trailing newline, e.g. lines A and B become A, newline, B,
					// newline.
					for (int i=0;i<text.length;i++){
						disp+=text[i].getLine();
						disp+="\n";
					}
					String path=alert.getBgimage();
					// The background image path only picks a fixed colour by keyword, checked in
					// the order green, red, orange; a path with none of them keeps the layout's
					// default background.
					if (path.contains("green")){
						alertView.setBackgroundColor(Color.parseColor("#568b4b"));
					}
					else if (path.contains("red")){
						alertView.setBackgroundColor(Color.parseColor("#FF0000"));
					}
					else if (path.contains("orange")){
						alertView.setBackgroundColor(Color.parseColor("#FF7F00"));
					}
					alertTitleTextView.setText(disp);
					alertIconImageView.setVisibility(View.GONE);
					alertDescriptionTextView.setVisibility(View.GONE);
					sponsorTextTextView.setVisibility(View.GONE);
					sponsorIconImageView.setVisibility(View.GONE);
				}

				overridePendingTransition(R.anim.enter_from_top,
						R.anim.slide_static);

				// Dismissal time is in seconds, e.g. 5 gives a 5000 ms countdown; ticks arrive
				// each second but do nothing, and only onFinish closes the screen.
				countDownTimer = new CountDownTimer(
						alert.getAlert_dissmissal_time() * 1000, 1000) {
					public void onTick(long millisUntilFinished) {
						
					}

					public void onFinish() {
						AlertActivity.this.finish();
					}
				}.start();
			} else {
				this.finish();
			}
		} catch (Throwable throwable) {
			this.finish();
		}
	}

}
