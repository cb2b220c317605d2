/*
 * Drive-mode screen that wires its buttons to analytics events and actions. Those actions are
 * switching the pager, opening the drawer, toggling the auto-drive-mode setting, recording a voice
 * report, sending a typed report to BroadcastAlertActivity, cancelling the route, and replaying
 * the last alert. While the fragment is resumed, a Timer fires every 6 seconds and posts a
 * UI-thread refresh of the route name and ETA labels. The refresh reads the shared CurrentRoute,
 * CurrentTravelTimeMins and CurrentLocation singletons. onPause cancels the timer, and each
 * onResume creates a fresh one. Views are looked up in onActivityCreated, so onResume and the
 * timer task rely on that having run first.
 */
package com.ixbenix.ta.android.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbenix.ta.android.BroadcastAlertActivity;
import com.ixbenix.ta.android.MainActivity;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.VoiceRecorderActivity;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentAlerts;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.cache.CurrentRoute;
import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.cache.CurrentTravelTimeMins;
import com.ixbenix.ta.android.customviews.VerticalTextView;
import com.ixbenix.ta.android.managers.AdManager;
import com.ixbenix.ta.android.managers.AlertsManager;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the view references found in onActivityCreated and the timer that drives the ETA refresh.
 */
public class DriveModeFragment extends Fragment {
	
	private TextView routeNameTextView;
	private TextView routeEtaTypeTextView;
	private TextView routeEtaTextView;
	
	private Button callToReportButton;
	private ImageView reportConstructionButton;
	private ImageView reportRoadConditionButton;
	private ImageView reportCollisionButton;
	
	private Button cancelRouteButton;
	private Button playLastAlertButton;
	private ImageView autoDriveModeToggle;
	private VerticalTextView mapViewButton;
	/**
	 * Report type ids sent as the "reportId" extra. No button here sends SPEED_TRAP, but
	 * showBroadcastAlert still maps it to its own text.
	 */
	private final int COLLISION = 2;
	private final int CONSTRUCTION = 3;
	private final int POOR_ROAD_CONDITIONS = 8;
    private final int SPEED_TRAP = 7;
    /**
     * A cancelled Timer cannot be rescheduled, so onResume builds a new one after every onPause
     * cancel.
     */
    private Timer etaTimer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_drive_mode, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// getView() is non-null only after onCreateView, which is why the lookups live here. The
		// custom header font is applied only when the "CustomHeaderFont" setting is a non-empty
		// string.
		routeNameTextView = (TextView) getView().findViewById(R.id.txt_route_name); 	if(!(TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty())) routeNameTextView.setTypeface(Utilities.getTypeFace(getActivity(), TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));;
			
		routeEtaTypeTextView = (TextView) getView().findViewById(R.id.txt_route_eta_type);
		routeEtaTextView = (TextView) getView().findViewById(R.id.txt_route_eta);		
		callToReportButton = (Button) getView().findViewById(R.id.btn_call_to_report);
		reportConstructionButton = (ImageView) getView().findViewById(R.id.btn_report_construction);
		reportRoadConditionButton = (ImageView) getView().findViewById(R.id.btn_report_road_condition);
		reportCollisionButton = (ImageView) getView().findViewById(R.id.btn_report_incident);
		cancelRouteButton = (Button) getView().findViewById(R.id.btn_cancel_route);
		playLastAlertButton = (Button) getView().findViewById(R.id.btn_play_last_alert);
		autoDriveModeToggle = (ImageView) getView().findViewById(R.id.btn_drive_mode_toggle);
		mapViewButton = (VerticalTextView) getView().findViewById(R.id.btn_map_mode); 						if(!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty()) {
			mapViewButton.setTypeface(Utilities.getTypeFace(getActivity(), TAConfigurations.getConfigurations().getString("CustomHeaderFont","")));
			}
		
	// Moves the activity's ViewPager back to its first page.
	mapViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Drive Mode - [Map]", "Gesture:", "Tap");
				((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(0);
			};
		});		
		
		final ImageView menuSliderLayout = (ImageView) getView().findViewById(R.id.btn_show_menu_layout);			menuSliderLayout.setColorFilter(getResources().getColor(R.color.primary_bg), PorterDuff.Mode.SRC_ATOP);
		menuSliderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Drive Mode - [Menu]");
				// The drawer and its list belong to the hosting activity, so they are found
				// through getActivity() at click time rather than in this fragment's view.
				final DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		        final ListView mDrawerList = (ListView) getActivity().findViewById(R.id.left_drawer);
		        mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		
		// The initial state comes from the stored setting, which defaults to true. Selected gets
		// the primary_bg tint and unselected gets primary_bg_selected. onResume repeats the same
		// block so the view follows changes made elsewhere.
		autoDriveModeToggle.setSelected(TAConfigurations.getConfigurations().getBoolean("EnableAutoDriveMode", true));		
		if(autoDriveModeToggle.isSelected()){
			autoDriveModeToggle.setColorFilter(getResources().getColor(R.color.primary_bg), PorterDuff.Mode.SRC_ATOP);
		}else{
			autoDriveModeToggle.setColorFilter(getResources().getColor(R.color.primary_bg_selected), PorterDuff.Mode.SRC_ATOP);
		}		
		autoDriveModeToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Writes the opposite of the current selection to the setting, then rereads the
				// stored value below. The icon therefore shows what was actually persisted, not
				// just the flipped flag.
				if (autoDriveModeToggle.isSelected()) {
					TAConfigurations.setBoolean("EnableAutoDriveMode", false);
					Toast.makeText(getActivity(),TAContext.getAppContext().getString(R.string.Auto_Drive_Mode_Disabled),Toast.LENGTH_SHORT).show();
				} else {
					TAConfigurations.setBoolean("EnableAutoDriveMode", true);
					Toast.makeText(getActivity(),TAContext.getAppContext().getString(R.string.Auto_Drive_Mode_Enabled),Toast.LENGTH_SHORT).show();
				}
				autoDriveModeToggle.setSelected(TAConfigurations.getConfigurations().getBoolean("EnableAutoDriveMode", true));
					if(autoDriveModeToggle.isSelected()){
						autoDriveModeToggle.setColorFilter(getResources().getColor(R.color.primary_bg), PorterDuff.Mode.SRC_ATOP);
					}else{
						autoDriveModeToggle.setColorFilter(getResources().getColor(R.color.primary_bg_selected), PorterDuff.Mode.SRC_ATOP);
					}
					ClickStreamV2.logEvent("Drive Mode - [Toggle Auto drive mode...]", "Enabled:", autoDriveModeToggle.isSelected());
			}
		});

		callToReportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				ClickStreamV2.logEvent("Drive Mode - [Call To Report]");
				Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
				startActivity(intent);				
			}
		});
			
		reportConstructionButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Drive Mode - [Construction]");
				showBroadcastAlert(CONSTRUCTION);
			}
		});
		
		reportRoadConditionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Drive Mode - [Road condition]");
				showBroadcastAlert(POOR_ROAD_CONDITIONS);
			}
		});
		
		reportCollisionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Drive Mode - [Collision]");
				showBroadcastAlert(COLLISION);
			}
		});
		
		cancelRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			
				// Stops the route on the map fragment through its static reference first, then
				// runs this fragment's own cleanup.
				MainActivity.mapViewFragment.cancelRoute();
				cancelRoute();				
			}
		});
		  
		playLastAlertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("Drive Mode - [Play last alert]");
				
				// processAlerts runs on a new thread, off the UI thread. Any exception is only
				// printed, and the button stays as it was.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							// Passes the cached last-played alert together with true. The button
							// is enabled only when that alert was non-null at the last onResume.
							AlertsManager.getInstance().processAlerts(CurrentAlerts.getInstance().getLastPlayedAlert(), true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				thread.start();
			}
		});		
	}
	
	/**
	 * Disables its own button so a second tap cannot cancel again. It then deactivates the route,
	 * removes the start and end markers, empties the cached traffic polylines if any exist, and
	 * returns the pager to page 0. Everything sits in one try block, so an exception at any step
	 * skips the steps after it and is only printed.
	 */
	public void cancelRoute() {
		ClickStreamV2.logEvent("Drive MOde - [Cancel Route]");
		try{
			cancelRouteButton.setEnabled(false);

			// The toast is shown before deactivateRoute, so it appears even if that call throws.
			Toast.makeText(getActivity(), TAContext.getAppContext().getString(R.string.Route_deactivated), Toast.LENGTH_SHORT).show();
			RouteManager.getInstance().deactivateRoute();
			
			// Reset map
			MapUtilities.clearMarker(getActivity(), CurrentMapObjects.getInstance().getStartMarker());
			MapUtilities.clearMarker(getActivity(), CurrentMapObjects.getInstance().getEndMarker());
			// The polyline list is cleared in place. Callers that hold the same list see it
			// emptied.
			if(CurrentServerResponses.getInstance().getTrafficPolylines() != null) CurrentServerResponses.getInstance().getTrafficPolylines().clear();
			((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(0);		
		} catch (Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Chooses the prompt text for the report id and starts BroadcastAlertActivity with both
     * extras. Example: CONSTRUCTION (3) gives REPORTING_CONSTRUCTION. Any id outside the four
     * constants falls through to the generic REPORTING text.
     */
    protected void showBroadcastAlert(int reportId) {
        Intent intent = new Intent(getActivity(), BroadcastAlertActivity.class);
        intent.putExtra("reportId",  reportId);

        String reportText;
        if(reportId == CONSTRUCTION) {
            reportText = TAContext.getAppContext().getString(R.string.REPORTING_CONSTRUCTION);
        } else if(reportId == COLLISION) {
            reportText = TAContext.getAppContext().getString(R.string.REPORTING_COLLISION);
        } else if(reportId == POOR_ROAD_CONDITIONS) {
            reportText = TAContext.getAppContext().getString(R.string.REPORTING_ROAD_CONDITION);
        } else if(reportId == SPEED_TRAP) {
            reportText = TAContext.getAppContext().getString(R.string.REPORTING_SPEED_TRAP);
        } else {
            reportText = TAContext.getAppContext().getString(R.string.REPORTING);
        }

        intent.putExtra("reportText", reportText);
        // With SINGLE_TOP, if BroadcastAlertActivity is already on top of the task, that instance
        // receives the intent instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
	
    @Override
	public void onResume(){
		super.onResume();
		AdManager.setupAdInDriveMode(getActivity());
		TAContext.setCurrentActivity(getActivity());
		
		// Initial delay 0 gives an immediate refresh on resume. Later ticks follow every 6000 ms.
		etaTimer = new Timer();
        etaTimer.schedule(new UpdateEtaTask(), 0, 6000);	
        
        // This only ever enables the button, so once enabled it stays enabled across resumes.
        if (CurrentAlerts.getInstance().getLastPlayedAlert() != null) playLastAlertButton.setEnabled(true);
        // The enabled state tracks whether a route is active. This undoes the disable done by
        // cancelRoute once a new route is active.
        if(cancelRouteButton != null)cancelRouteButton.setEnabled(CurrentRoute.getInstance().isRouteActive());
        
        autoDriveModeToggle.setSelected(TAConfigurations.getConfigurations().getBoolean("EnableAutoDriveMode", true));		
		if(autoDriveModeToggle.isSelected()){
			autoDriveModeToggle.setColorFilter(getResources().getColor(R.color.primary_bg), PorterDuff.Mode.SRC_ATOP);
		}else{
			autoDriveModeToggle.setColorFilter(getResources().getColor(R.color.primary_bg_selected), PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Stops further ticks while paused. A task that has already posted its runnable may still
		// run once.
		etaTimer.cancel();
	}
	
	/**
	 * Runs on the Timer's background thread and posts all view work to the UI thread, because
	 * views may only be touched there.
	 */
	class UpdateEtaTask extends TimerTask {
	    public void run() {
	    	getActivity().runOnUiThread(new Runnable() {
    	    	@Override
    	    	public void run() {
    	    		
    	    		// Fades in the ETA type label on every tick, whichever branch follows.
    	    		routeEtaTypeTextView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fadein));
    	    		if (CurrentRoute.getInstance().isRouteActive()) {
    	    			routeNameTextView.setText(CurrentRoute.getInstance().getActiveRouteName());    	    			
    	    			// Negative travel times are sentinels. -1, -2 and -3 each show a fixed
    	    			// message and hide the ETA value. Only a non-negative value reaches the
    	    			// rotation below.
    	    			if(CurrentTravelTimeMins.getInstance().getTravelTimeMins() == -1) {
    	    				routeEtaTypeTextView.setText(getString(R.string.MONITORING_TRAFFIC_AHEAD));
    	    				routeEtaTextView.setVisibility(View.GONE);    	    				
    	    			} else if(CurrentTravelTimeMins.getInstance().getTravelTimeMins() == -2) {
    	    				// user has arrived at his destination
    	    				routeEtaTypeTextView.setText(getString(R.string.YOU_HAVE_ARRIVED_AT_YOUR_DESTINATION));
    	    				routeEtaTextView.setVisibility(View.GONE);
    	    			} else if(CurrentTravelTimeMins.getInstance().getTravelTimeMins() == -3) {
    	    				routeEtaTypeTextView.setText(getString(R.string.MONITORING_TRAFFIC_ON_ROUTE));
    	    				routeEtaTextView.setVisibility(View.GONE);
    	    			} else if (routeEtaTypeTextView.getText().toString().equalsIgnoreCase(getString(R.string.TIME_REMAINING))){
    	    				routeEtaTextView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fadein));
    	    				routeEtaTypeTextView.setText(R.string.ARRIVAL_TIME);
    	    				// The arrival value is shown through String.valueOf, with no extra
    	    				// formatting here.
    	    				routeEtaTextView.setText((String.valueOf(CurrentTravelTimeMins.getInstance().getArrivalTime())));
    	    				routeEtaTextView.setVisibility(View.VISIBLE);
    	    			} else if (routeEtaTypeTextView.getText().toString().equalsIgnoreCase(getString(R.string.MONITORING_TRAFFIC_AHEAD))){
    	    				routeEtaTextView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fadein));
    	    				routeEtaTypeTextView.setText(R.string.TIME_REMAINING);
    	    				routeEtaTextView.setText((String.valueOf(CurrentTravelTimeMins.getInstance().getRemainingTime())));
    	    				routeEtaTextView.setVisibility(View.VISIBLE);
    	    			} else {
    	    				routeEtaTypeTextView.setText(R.string.MONITORING_TRAFFIC_AHEAD);
    	    				routeEtaTextView.setVisibility(View.GONE);
    	    			}    	    				
    	    		} else {
    	    			// With no active route, the header shows the drive-mode title. The message
    	    			// depends on whether CurrentLocation reports driving.
    	    			routeNameTextView.setText(R.string.DRIVE_MODE);
    	    			if (CurrentLocation.getInstance().isDriving()) {
        	    			routeEtaTypeTextView.setText(R.string.MONITORING_TRAFFIC_AHEAD);
        	    			routeEtaTextView.setVisibility(View.GONE);
    	    			} else {
        	    			routeEtaTypeTextView.setText(R.string.SELECT_ROUTE_FOR_TRAVEL_TIME);
        	    			routeEtaTextView.setVisibility(View.GONE);
    	    			}    	    		
    	    		}    	    			
    	    	}
    	    });
	   }
	}	
}
