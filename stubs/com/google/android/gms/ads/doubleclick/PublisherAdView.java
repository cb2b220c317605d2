/*
 * Stand-in for Google's ad view (com.google.android.gms.ads.doubleclick.PublisherAdView): ad
 * services are not had here. A plain grey banner that shows its ad unit; no ad is fetched.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class PublisherAdView extends TextView {
	private String adUnitId;

	public PublisherAdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
