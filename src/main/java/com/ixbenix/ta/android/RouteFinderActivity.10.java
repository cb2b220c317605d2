package com.ixbenix.ta.android;

import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import com.ixbenix.ta.android.adapters.ExpandableListAdapter;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.managers.AdManager;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Route finder screen. It is also its own gesture listener, so a fling anywhere it is wired up
 * closes the open bottom panels.
 */
public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener{
	
	private static LinearLayout saveDestinationLayoutView, saveRouteLayoutView, roadClosureLayoutView, optionsLayoutView, routeDetailsLayoutView;
	private FragmentActivity activity;
	private LinearLayout searchDestinationLayout; 

	private ExpandableListView recentExpandableListView;
	private ArrayList<String> headerList;
	private ExpandableListAdapter listAdapter;
	
	private RouteManager.RouteListener routeListener;
	
	/**
	 * With shouldHide true the layout is always hidden. With false it toggles: a visible layout
	 * slides out and a hidden one slides in.
	 */
	protected void showHideSearchDestinationLayout(boolean shouldHide){
		if(searchDestinationLayout.getVisibility()==View.VISIBLE||shouldHide){
			searchDestinationLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.exit_to_top));
			searchDestinationLayout.setVisibility(View.GONE);
		}
		else{
			searchDestinationLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_top));
			searchDestinationLayout.setVisibility(View.VISIBLE);
		}
	}

	private TransitRouteManager.TransitRouteListener transitRouteListener;

	@Override
	public void finish() {
	
		super.finish();
	
	}
	
	@Override
	protected void onPause() {

		super.onPause();

		ClickStreamV2.onPauseSession(this);
		
		// Removes the listeners added in onResume, so the manager singletons stop calling back
		// into this activity while it is paused.
		RouteManager.getInstance().removeListener(routeListener);
		
		TransitRouteManager.getInstance().removeListener(transitRouteListener);
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		AdManager.setupAd(this);
				
		ClickStreamV2.onResumeSession(this);

		TAContext.setCurrentActivity(this);
		
		// Added on every resume and removed in onPause, so each listener is registered at most
		// once at a time.
		RouteManager.getInstance().addListener(routeListener);
		
		TransitRouteManager.getInstance().addListener(transitRouteListener);
		
		// Rebuilt on every resume so that changes made on other screens show up here.
		refreshRecentList();
		
		hideKeyboard(false);
		
	}
	
	/**
	 * Rebuilds the shared recent-searches list. Each source list is sorted in place first, so "the
	 * first five" follows its compareTo order, and other users of these lists see the new order
	 * too.
	 */
	private void refreshRecentList(){
		// Up to five entries from each list; saved and community entries only if they were used recently
		
		Collections.sort(CurrentFavouriteLists.getInstance().getFavouriteRoutes());
		Collections.sort(CurrentFavouriteLists.getInstance().getFavouriteDestinations());
		Collections.sort(CurrentFavouriteLists.getInstance().getCommunityFavourites());
		Collections.sort(CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations());
		
		// Cleared first; otherwise each resume would append the same entries again.
		CurrentFavouriteLists.getInstance().getRecentSearches().clear();
		
		// The cast expects every element to be a RouteProfile; any other type throws
		// ClassCastException. An entry with a recent time of 0 is skipped.
		for(int i = 0;i<CurrentFavouriteLists.getInstance().getFavouriteRoutes().size()&&i<5;i++)
			if(((RouteProfile) CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(i)).getRecentTime()!=0)
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getFavouriteRoutes().get(i));
		
		for(int i = 0;i<CurrentFavouriteLists.getInstance().getFavouriteDestinations().size()&&i<5;i++)
			if(((DestinationProfile) CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(i)).getRecentTime()!=0)
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getFavouriteDestinations().get(i));
		
		for(int i = 0;i<CurrentFavouriteLists.getInstance().getCommunityFavourites().size()&&i<5;i++)
			if(((DestinationProfile) CurrentFavouriteLists.getInstance().getCommunityFavourites().get(i)).getRecentTime()!=0)
				CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getCommunityFavourites().get(i));
		
		// Searched destinations skip the recent-time check; only the five-entry limit applies.
		for(int i = 0;i<CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().size()&&i<5;i++)
			CurrentFavouriteLists.getInstance().getRecentSearches().add(CurrentFavouriteLists.getInstance().getRecentlySearchedDestinations().get(i));
		
		Collections.sort(CurrentFavouriteLists.getInstance().getRecentSearches());
		
		// Header order sets the group order. Lists that are empty get no header, so later groups
		// move up: with no saved routes, community favourites becomes group 2.
		headerList.clear();
		if(CurrentFavouriteLists.getInstance().getRecentSearches().size()>0)
			headerList.add(MainActivity.RECENT);	
		if(CurrentFavouriteLists.getInstance().getFavouriteDestinations().size()>0)
			headerList.add(MainActivity.MENU_MAPPING_SAVED_DESTINATIONS);
		if(CurrentFavouriteLists.getInstance().getFavouriteRoutes().size()>0)
			headerList.add(MainActivity.MENU_MAPPING_SAVED_ROUTES);
		if(CurrentFavouriteLists.getInstance().getCommunityFavourites().size()>0)
			headerList.add(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES);
		
		// Before the adapter exists, only the data is rebuilt and nothing is redrawn.
		if(listAdapter!=null){
			listAdapter.notifyDataSetChanged();
			// Every group is expanded again after the data changes.
			for(int i = 0;i<listAdapter.getGroupCount();i++)
				recentExpandableListView.expandGroup(i);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown is what lets GestureDetector deliver onFling and onScroll for
		// the same gesture.
		Logger.d("gesturetag", "onDown: " + e.toString()); 
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		Logger.d("gesturetag", "onFling: " + e1.toString()+e2.toString()); 
	
		// Velocities are not checked, so a fling in any direction hides every open panel among
		// these four. Each is logged as "Swipe Down". Route details and the recent list stay as
		// they are.
		if(saveDestinationLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]","Gesture:", "Swipe Down");
			saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			saveDestinationLayoutView.setVisibility(View.GONE);
		}
		
		if(saveRouteLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]","Gesture:", "Swipe Down");
			saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			saveRouteLayoutView.setVisibility(View.GONE);
		}
		
		if(optionsLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]","Gesture:", "Swipe Down");
			optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			optionsLayoutView.setVisibility(View.GONE);
		}
		
		if(roadClosureLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - [Hide Road Closure]","Gesture:", "Swipe Down");
			roadClosureLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			roadClosureLayoutView.setVisibility(View.GONE);
		}
		
		hideKeyboard(false);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		Logger.d("gesturetag", "onLongPress: " + e.toString()); 
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		
		Logger.d("gesturetag", "onScroll: " + e1.toString()+e2.toString()); 
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		Logger.d("gesturetag", "onShowPress: " + e.toString()); 
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		Logger.d("gesturetag", "onSingleTapUp: " + e.toString());
		
		return true;
		
	}


	@Override
	public void onBackPressed() {
		// After the keyboard is hidden, only the first visible panel in this order is closed per
		// press. The activity goes back only when none of them is open.
		hideKeyboard(true);
		if(findViewById(R.id.recent_list).getVisibility()==View.VISIBLE){
			findViewById(R.id.recent_list).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			findViewById(R.id.recent_list).setVisibility(View.GONE);
		}
		else if(saveDestinationLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]","Gesture:", "Back Button");
			saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			saveDestinationLayoutView.setVisibility(View.GONE);
		}
		else if(saveRouteLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]","Gesture:", "Back Button");
			saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			saveRouteLayoutView.setVisibility(View.GONE);
		}
		else if(optionsLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]","Gesture:", "Back Button");
			optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			optionsLayoutView.setVisibility(View.GONE);
		}
		else if(routeDetailsLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - [Hide Route Details]");
			routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			routeDetailsLayoutView.setVisibility(View.GONE);
		}
		else if(roadClosureLayoutView.getVisibility()==View.VISIBLE){
			ClickStreamV2.logEvent("Route Finder - [Hide Road Closure]","Gesture:", "Tap");
			roadClosureLayoutView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom));
			roadClosureLayoutView.setVisibility(View.GONE);
		}
		else{
			ClickStreamV2.logEvent("Route Finder - [Back]","Pressed From:","Device");
			super.onBackPressed();
		}
		
	}
	
}
