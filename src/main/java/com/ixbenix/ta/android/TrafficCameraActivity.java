/*
 * Shows one traffic camera from the pipe-separated string passed in the intent. The text fields
 * are filled right away. The image is fetched on a background thread and then set on the UI
 * thread.
 */
package com.ixbenix.ta.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbenix.ta.android.utilities.InternetUtilities;

/**
 * A traffic camera, from its marker's snippet ("TrafficCameraInfo":
 * cached_name|location|Near town on date.|name|image status|camera station id): its name, place
 * and time, and its image from the server.
 */
public class TrafficCameraActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_camera);
		// A limit of -1 keeps trailing empty fields, so the indices below stay in place even when
		// the last fields are blank. Index 0 names the image, 1 is the location, 2 the nearby
		// town, 3 the name and 4 the status.
		final String[] info = getIntent().getStringExtra("TrafficCameraInfo").split("\\|", -1);
		((TextView) findViewById(R.id.tv_camera_name)).setText(info[3]);
		((TextView) findViewById(R.id.tv_camera_location)).setText(info[1]);
		((TextView) findViewById(R.id.tv_camera_near)).setText(info[2]);
		((TextView) findViewById(R.id.tv_camera_status)).setText(info[4].trim());
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only closes this screen.
				finish();
			}
		});
		final ImageView image = (ImageView) findViewById(R.id.iv_camera);
		// The download runs off the UI thread so that the screen does not freeze while it waits on
		// the network.
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = InternetUtilities.getDownloadedImageIfNeeded(TrafficCameraActivity.this, info[0],
						R.drawable.camera_placeholder);
				// Views may only be touched on the UI thread, so the bitmap is handed back there.
				runOnUiThread(new Runnable() {
					public void run() {
						image.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}
}
