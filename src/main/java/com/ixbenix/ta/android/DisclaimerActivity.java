/*
 * Shows the disclaimer page in a WebView and reports the user's answer to the caller through the
 * activity result.
 */
package com.ixbenix.ta.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

/**
 * The disclaimer page (DisclaimerURL) to accept or decline. Accept turns EnableDisclaimer off and
 * returns RESULT_OK; Decline or back returns RESULT_CANCELED.
 */
public class DisclaimerActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		((WebView) findViewById(R.id.wv_disclaimer)).loadUrl(TAConfigurations.getConfigurations().getString("DisclaimerURL", ""));
		// This is set before either button is wired, so leaving by back or any other way reports
		// RESULT_CANCELED; only Accept replaces it.
		setResult(Activity.RESULT_CANCELED);
		findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is stored before finishing, so it is already off when the caller
				// receives RESULT_OK.
				TAConfigurations.setBoolean("EnableDisclaimer", false);
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
