/*
 * Both public calls share setup and differ only in the configuration key for the ad unit,
 * "AdUnitId" or "DriveModeAdUnitId"; a missing key gives "". setup reuses a banner already in the
 * space, so calling again does not stack banners.
 */
package com.ixbenix.ta.android.managers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.TAConfigurations;

/**
 * Puts the ad banner into the screen's ad space (R.id.ad_space), with the ad unit from the
 * configuration. A screen without an ad space shows no ad.
 */
public class AdManager {
	public static void setupAd(Activity activity) {
		setup(activity, TAConfigurations.getConfigurations().getString("AdUnitId", ""));
	}

	public static void setupAdInDriveMode(Activity activity) {
		setup(activity, TAConfigurations.getConfigurations().getString("DriveModeAdUnitId", ""));
	}

	private static void setup(Activity activity, String adUnitId) {
		// A null activity, or a space that is not a ViewGroup, leaves the screen unchanged.
		View space = activity == null ? null : activity.findViewById(R.id.ad_space);
		if (space instanceof ViewGroup) {
			ViewGroup adSpace = (ViewGroup) space;
			// Looks only at child 0; if that is not a banner, a new one is created and added to
			// fill the space.
			PublisherAdView adView = adSpace.getChildCount() > 0 && adSpace.getChildAt(0) instanceof PublisherAdView
					? (PublisherAdView) adSpace.getChildAt(0) : null;
			if (adView == null) {
				adView = new PublisherAdView(activity);
				adSpace.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			adView.setAdUnitId(adUnitId);
		}
	}
}
