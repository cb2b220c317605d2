/*
 * Shows the faster route's travel time over the shared countdown layout and arms a TACountDownView
 * for a reroute, with the new route and the active route's name as the destination. As in the
 * broadcast alert, the timer starts only after every setter has run, and a tap cancels it before
 * finishing, so the new route is not taken.
 */
package com.ixbenix.ta.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.ixbenix.ta.android.cache.CurrentRoute;
import com.ixbenix.ta.android.customviews.TACountDownView;
import com.ixbenix.ta.android.json.Routes;

/**
 * The countdown before a faster route ("Route") replaces the active one: when it runs out the
 * route is activated; tapping it (CANCEL) keeps the current route.
 */
public class ReroutingAlertActivity extends FragmentActivity {
	private TACountDownView countDownView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countdown_alert);
		// The "Route" extra must be present. The text then ends, for example, in " (12 min)" for a
		// route of 12 minutes.
		Routes route = (Routes) getIntent().getSerializableExtra("Route");
		((TextView) findViewById(R.id.tv_countdown_text)).setText(getString(R.string.A_faster_route_was_found) + " ("
				+ route.getTravelTimeMins() + " min)");
		countDownView = (TACountDownView) findViewById(R.id.countdown);
		countDownView.setActionType(TACountDownView.REROUTE);
		countDownView.setRoute(route);
		// The start address is always empty; only the destination name is given.
		countDownView.setStartAddress("");
		countDownView.setDestinationAddress(CurrentRoute.getInstance().getActiveRouteName());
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
