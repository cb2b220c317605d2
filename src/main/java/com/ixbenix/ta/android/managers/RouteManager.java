/*
 * Fetches driving route choices from the server on a background task, hands each answer to
 * registered listeners, and records the chosen route in shared caches.
 * startGettingRouteSelectionsThread cancels any running driving or transit search, checks
 * connectivity, clears the map, merges waypoints and starts a GetRouteSelectionOperation. That
 * task requests routes, appends a transit leg to each route for a hybrid search, stores the answer
 * in CurrentServerResponses and fires listeners, then polls again every three seconds while
 * traffic is not yet loaded. activateRoute and deactivateRoute copy a RouteProfile into
 * CurrentRoute and related caches, or reset them.
 */
package com.ixbenix.ta.android.managers;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.RouteFinderActivity;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.cache.CurrentRoute;
import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.cache.CurrentTravelTimeMins;
import com.ixbenix.ta.android.cache.CurrentWayPoints;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.Mp3;
import com.ixbenix.ta.android.json.ResponseRouteSelection;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.json.WayPoints;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.InternetUtilities;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used for loading routes from the server.
 * 
 */
public class RouteManager {

	/**
	 * Called from the task's background thread, not the UI thread, so implementations must post
	 * any view work themselves; the response may be null.
	 */
	public interface RouteListener {
		void routeUpdated(ResponseRouteSelection responseRouteSelection, boolean timedOut);
	}

	/**
	 * Created lazily by getInstance with no locking; the public constructor still allows other
	 * instances.
	 */
	private static RouteManager instance;

	/**
	 * Search task last started; it is never cleared after it finishes, so later cancel calls may
	 * hit a finished task, which AsyncTask ignores.
	 */
	private AsyncTask<String, Void, String> routeSelectionOperation;
	private List<RouteListener> routeListeners = new CopyOnWriteArrayList<RouteListener>();
	public RouteManager() {


	}

	public AsyncTask<String, Void, String> getRouteSelectionOperation() {
		return routeSelectionOperation;
	}

	/**
	 * Whatever task is set here is the one the next search cancels.
	 */
	public void setRouteSelectionOperation(AsyncTask<String, Void, String> routeSelectionOperation) {
		this.routeSelectionOperation = routeSelectionOperation;
	}

	public static RouteManager getInstance() {
		if( instance == null ) {
			instance = new RouteManager();
		}
		return instance;
	}

	/**
	 * Passes null directions and distances; the four-argument form takes both from the profile
	 * instead of from these parameters.
	 */
	public void activateRoute(RouteProfile routeProfile, final boolean isRerouting) throws Exception{
		activateRoute(routeProfile, isRerouting,null,null);
	}
	/**
	 * Clears the previous route first, then starts the announcement on its own thread, so the
	 * sound plays while the caches below are still being filled.
	 */
	public void activateRoute(RouteProfile routeProfile, final boolean isRerouting,ArrayList<String> directions,ArrayList<Double> distances) throws Exception{
		deactivateRoute();

		/* Play the route announcement on a separate thread. */
		new Thread(new Runnable() {
			public void run() {
				AlertsManager.getInstance().stopAndClearPlayer(); // Stop any previous sounds that might be playing.
				if(isRerouting){
					AlertsManager.getInstance().processMp3(new Mp3("kath_checking_traffic_on_your_new_route.mp3"));
				}else{
					AlertsManager.getInstance().processMp3(new Mp3("checking_traffic_on_route_v4.mp3"));
				}

			}
		}).start();
		CurrentRoute.getInstance().setActiveRouteID(routeProfile.getProfile_id());
		CurrentRoute.getInstance().setActiveRouteName(routeProfile.getName());
		CurrentRoute.getInstance().setRouteActive(true);
		CurrentRoute.getInstance().setStartPoint(routeProfile.getStartPoint());
		CurrentRoute.getInstance().setDestinationPoint(routeProfile.getDestinationPoint());
		CurrentRoute.getInstance().setPolylines(routeProfile.getStoredPolylines());

		CurrentRoute.getInstance().setRouteType(routeProfile.getRouteType());
		CurrentRoute.getInstance().setDirections(routeProfile.getDirections());
		CurrentRoute.getInstance().setDistances(routeProfile.getDistances());

		// Traffic polylines start as the stored polylines; deactivateRoute leaves them in place.
		CurrentServerResponses.getInstance().setTrafficPolylines(routeProfile.getStoredPolylines());

		// Uses the same -3 travel time that deactivateRoute sets.
		CurrentTravelTimeMins.getInstance().setTravelTimeMins(-3);

		// Persisted flag set on each activation; nothing here sets it back to false.
		TAConfigurations.setBoolean("CallAlternateRoute", true);


	}
	/**
	 * No-route values are empty strings, null, false and -1; the traffic polylines and the
	 * CallAlternateRoute flag are not reset.
	 */
	public void deactivateRoute() throws Exception {
		CurrentRoute.getInstance().setActiveRouteID("");
		CurrentRoute.getInstance().setActiveRouteName("");
		CurrentRoute.getInstance().setRouteActive(false);
		CurrentRoute.getInstance().setStartPoint(null);
		CurrentRoute.getInstance().setDestinationPoint(null);
		CurrentRoute.getInstance().setPolylines(null);
		CurrentTravelTimeMins.getInstance().setTravelTimeMins(-3);
		CurrentRoute.getInstance().setRouteType(-1);
		CurrentRoute.getInstance().setDirections(null);
		CurrentRoute.getInstance().setDistances(null);

	}

	/**
	 * Plain driving search, with isHybridSearch false.
	 */
	public void startGettingRouteSelectionsThread(FragmentActivity activity,DestinationProfile startProfile , DestinationProfile destinationProfile, boolean avoidTolls, boolean avoidHighways, ArrayList<WayPoints> wayPoints){
		startGettingRouteSelectionsThread(activity,startProfile , destinationProfile, avoidTolls, avoidHighways, wayPoints, false);

	}
	/**
	 * A null start or destination profile makes the task use the current location for that end; a
	 * hybrid search needs a non-null destinationProfile.
	 */
	public void startGettingRouteSelectionsThread(FragmentActivity activity,DestinationProfile startProfile , DestinationProfile destinationProfile, boolean avoidTolls, boolean avoidHighways, ArrayList<WayPoints> wayPoints, boolean isHybridSearch){
	
		
		if(getInstance().getRouteSelectionOperation()  != null){ //There is already an operation being done, cancel it!
			getInstance().getRouteSelectionOperation().cancel(true);
		}
		// Both cancellations happen before the connectivity check, so even an offline call stops
		// any running driving or transit search.
		if(TransitRouteManager.getInstance().getTransitRouteSelectionOperation() != null){
			TransitRouteManager.getInstance().getTransitRouteSelectionOperation().cancel(true);
		}
		// With an activity the dialog uses it and the old route polylines and markers are cleared;
		// without one the dialog goes to TAContext's current activity and the map is left as is.
		if(activity != null){
			if (!InternetUtilities.hasInternetConnectivity()) {
				Utilities.showInternetConnectionDialog(activity);
				return;
			}

			/* Clear the previous routes from the map. */
			MapUtilities.clearPolylines(activity, CurrentMapObjects.getInstance().getRouteSelectionPolylines());
			MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getStartMarker());
			MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getEndMarker());
			MapUtilities.clearMarker(activity, CurrentMapObjects.getInstance().getActualEndMarker());
		}else{
			if (!InternetUtilities.hasInternetConnectivity()) {
				Utilities.showInternetConnectionDialog(TAContext.getCurrentActivity());
				
				return;
			}
		}
		// Caller waypoints come first, then the destination's; for example two passed in plus one
		// on the destination gives three in that order. A null list also empties the
		// CurrentWayPoints cache.
		ArrayList<WayPoints> consolidatedWaypoints = new ArrayList<WayPoints>();
		if(wayPoints == null){
			CurrentWayPoints.getInstance().getWayPoints().clear();
		}else{
			consolidatedWaypoints.addAll(wayPoints);
		}
		if(destinationProfile != null && destinationProfile.getWaypoints() != null){
			consolidatedWaypoints.addAll(destinationProfile.getWaypoints());	
		}
		if(routeSelectionOperation != null){
			routeSelectionOperation.cancel(true);
		}
		try{
			// Only StackOverflowError is caught here. From Honeycomb on, the thread pool lets the
			// task run alongside other AsyncTasks instead of queuing behind them on the serial
			// executor.
			routeSelectionOperation = new GetRouteSelectionOperation(startProfile, destinationProfile, avoidTolls, avoidHighways, consolidatedWaypoints, isHybridSearch);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { routeSelectionOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); } else { routeSelectionOperation.execute(); } 
		}catch(StackOverflowError t){
			t.printStackTrace();
		}
	}

	//--------------------- Inner Class---------------------------------------------------

	private class GetRouteSelectionOperation extends AsyncTask<String, Void, String>{

		private ResponseRouteSelection responseRouteSelection;
		/**
		 * Retries left while traffic is unloaded: 8 allows up to eight retries three seconds
		 * apart, so nine requests before a timed-out report.
		 */
		int timeout = 8;
		/**
		 * Evaluated once, when the task is built, so every retry sends the same route ID and the
		 * same captured location.
		 */
		String routeId = TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime();
		Location currentLocation = CurrentLocation.getInstance().getCurrentLocation();
		boolean avoidTolls; 
		boolean avoidHighways;
		ArrayList<WayPoints> wayPoints;
		DestinationProfile startProfile;
		DestinationProfile destinationProfile;
		boolean isHybridSearch;
		/**
		 * Fetched on the first pass and reused on each retry, so the transit leg is requested only
		 * once.
		 */
		ResponseRouteSelection responseTransitRouteSelection;
		private GetRouteSelectionOperation( DestinationProfile startProfile, DestinationProfile destinationProfile, boolean avoidTolls, boolean avoidHighways, ArrayList<WayPoints> wayPoints, boolean isHybridSearch){

			this.avoidTolls = avoidTolls; 
			this.avoidHighways = avoidHighways;
			this.wayPoints = wayPoints;
			this.startProfile = startProfile;
			this.destinationProfile = destinationProfile;
			this.isHybridSearch = isHybridSearch;

			this.responseTransitRouteSelection = null;
			Logger.d("routes", "search new route...");
		}
		
		/**
		 * The urls arguments and the returned string are not used.
		 */
		protected String doInBackground(String... urls) {
			if(!isCancelled()){
				Logger.d("routes", "getRouteSelections...");
				getRouteSelections();
			}
			return "executed";
		}


		/**
		 * Runs again on each retry and reads the current location anew for any null profile; if
		 * that location is null, the resulting exception ends in the catch below.
		 */
		private void getRouteSelections(){
			try{



				double startProfileLat = 0;
				if(startProfile != null){
					startProfileLat = startProfile.getLat();
				}else{
					startProfileLat = CurrentLocation.getInstance().getCurrentLocation().getLatitude();
				}

				double startProfileLog = 0;
				if(startProfile != null){
					startProfileLog = startProfile.getLog();
				}else{
					startProfileLog = CurrentLocation.getInstance().getCurrentLocation().getLongitude();
				}

				double destinationProfileLat = 0;
				if(destinationProfile != null){
					destinationProfileLat = destinationProfile.getLat();
				}else{
					destinationProfileLat = CurrentLocation.getInstance().getCurrentLocation().getLatitude();
				}

				double destinationProfileLog = 0;
				if(destinationProfile != null){
					destinationProfileLog = destinationProfile.getLog();
				}else{
					destinationProfileLog = CurrentLocation.getInstance().getCurrentLocation().getLongitude();
				}


				/* Loop until a full responseRouteSelection is returned or the request has timed out. */ 
				if(!isCancelled() && Utilities.getDistance(new LatLng(startProfileLat, startProfileLog), new LatLng(destinationProfileLat,destinationProfileLog)) <= 1500*1000){
					// Only requested when the two points are at most 1500*1000 apart in
					// getDistance's units; beyond that the response stays null on the first pass
					// and listeners get null with timedOut true.
					responseRouteSelection = ServerDelegate.getRouteSelection(routeId,currentLocation, 
							(startProfile != null && startProfile.getAddress() != null)?startProfile.getAddress():"",
									(destinationProfile != null && destinationProfile.getAddress() != null)?destinationProfile.getAddress():"",
											startProfile != null ? startProfile.getLat():CurrentLocation.getInstance().getCurrentLocation().getLatitude(), 
											startProfile != null ? startProfile.getLog():CurrentLocation.getInstance().getCurrentLocation().getLongitude(),
													destinationProfile != null ? destinationProfile.getLat():CurrentLocation.getInstance().getCurrentLocation().getLatitude(), 
															destinationProfile != null ? destinationProfile.getLog():CurrentLocation.getInstance().getCurrentLocation().getLongitude(), 

																	avoidTolls, avoidHighways, wayPoints,true);
					Logger.i("drivetransit", "1");
					// Hybrid only when the destination has nonzero actual coordinates; the transit
					// leg runs from the destination point to those coordinates.
					if(isHybridSearch && (destinationProfile.getActual_lat() != 0 || destinationProfile.getActual_log() != 0)){
						Logger.i("drivetransit", "2");
						if(responseTransitRouteSelection == null){
							Logger.i("drivetransit", "3");
							responseTransitRouteSelection = Utilities.getTransitDirectionsDecoded(new LatLng(destinationProfile.getLat(), destinationProfile.getLog()), 
									new LatLng(destinationProfile.getActual_lat(), destinationProfile.getActual_log()));

						}
						Logger.i("drivetransit", "4");
						// No transit route: a toast is shown and RouteFinderActivity finishes on
						// the UI thread, and the return skips storing and firing, so listeners
						// hear nothing.
						if(responseTransitRouteSelection == null || responseTransitRouteSelection.getRoutes().size() <= 0 ){
							TAContext.getCurrentActivity().runOnUiThread(new Runnable() {
								public void run()
								{
									if(TAContext.getCurrentActivity() instanceof RouteFinderActivity){
										Toast.makeText(TAContext.getAppContext(), TAContext.getAppContext().getString(R.string.No_transit_route_found_for_this_destination), Toast.LENGTH_LONG).show();
										TAContext.getCurrentActivity().finish();
									}
								}
							});
							return;
						}
						Logger.i("drivetransit", "5");
						Logger.i("drivetransit", "6");
						// Append the transit leg to every driving route.
						for(Routes route : responseRouteSelection.getRoutes()){
							// Each driving route is tagged type 3 and gets the first transit
							// route's polylines added to its own.
							route.setRouteType(3);
							route.getPolylines().addAll(responseTransitRouteSelection.getRoutes().get(0).getPolylines());

							// A final driving step containing the Arrive text is renamed to
							// arriving at the transit hub, since the trip continues by transit.
							if(route.getLegsInstructions().get(route.getLegsInstructions().size()-1).contains(TAContext.getAppContext().getString(R.string.Arrive))){
								route.getLegsInstructions().set(route.getLegsInstructions().size()-1, TAContext.getAppContext().getString(R.string.Arrive_at_transit_hub));
							}
							route.getLegsInstructions().addAll(responseTransitRouteSelection.getRoutes().get(0).getLegsInstructions());
							route.getLegsLengthsKM().addAll(responseTransitRouteSelection.getRoutes().get(0).getLegsLengthsKM());

							// The closing step gets a 0.0 length so it also has an entry in the
							// length list.
							route.getLegsInstructions().add(TAContext.getAppContext().getResources().getString(R.string.Arrive_at_your_destination));
							route.getLegsLengthsKM().add(0.0);

							// The transit length is added in km or miles to match the metric
							// setting; for example 12.0 driving plus 5.0 transit gives 17.0.
							if(TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true)){
								route.setLengthKM(route.getLengthKM() + responseTransitRouteSelection.getRoutes().get(0).getLengthKM());
							}else{
								route.setLengthKM(route.getLengthKM() + responseTransitRouteSelection.getRoutes().get(0).getLengthMI());
							}

							// Times are summed, so 20 minutes driving plus 35 by transit gives 55.
							int travelTimeMins = route.getTravelTimeMins(); 
							route.setTravelTimeMins(travelTimeMins + responseTransitRouteSelection.getRoutes().get(0).getTravelTimeMins());

							int travelTimeMinsNoTraffic = route.getTravelTimeMinsNoTraffic(); 
							route.setTravelTimeMinsNoTraffic(travelTimeMinsNoTraffic + responseTransitRouteSelection.getRoutes().get(0).getTravelTimeMinsNoTraffic());

						}


					}
				}
				Logger.i("drivetransit", "7");
				// Each response not cancelled is stored and fired once, with its traffic flag
				// passed through, before deciding whether to poll again.
				if(responseRouteSelection != null){
					Logger.i("drivetransit", "8");
					if(!isCancelled()){
						CurrentServerResponses.getInstance().setRouteSelections(responseRouteSelection);
						Logger.i("routes", "fireRouteChanged...");
						fireRouteChanged(responseRouteSelection, responseRouteSelection.isTrafficLoaded());
					}
					if(responseRouteSelection.isTrafficLoaded()){
						Logger.i("routes", "===traffic loaded===");
					}else if(responseRouteSelection.getErrorCode().equalsIgnoreCase("")){
						Logger.i("routes", "timeout = " + timeout);
						// Post-decrement tests the old value: 1 still retries, 0 does not.
						if(timeout-- > 0){
							if (!isCancelled()) {			 								
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if(!isCancelled()){
								// Each retry recurses, so the stack grows by one frame per retry,
								// nine deep at most.
								getRouteSelections();
							}

						}else if(!isCancelled() && responseRouteSelection != null){
							Logger.i("routes", "fireRouteChanged... (timedOut");
							fireRouteChanged(responseRouteSelection, true);
						}
					}else{
						Logger.i("routes", "fireRouteChanged... (timedOut");
						fireRouteChanged(responseRouteSelection, true);
					}
				}else{
					// Reached when no response exists, including for points too far apart.
					fireRouteChanged(responseRouteSelection, true);
				}
			}catch(Exception e){
				e.printStackTrace();
				// No answer, as when the server gives none: listeners hear the search timed out.
				fireRouteChanged(null, true);
			}


		}
	}//END INNER CLASS

	public void addListener(RouteListener _listener) {
		// A listener already in the list, by equals, is not added again.
		if(!routeListeners.contains(_listener)){
			routeListeners.add(_listener);
		}
	}

	public void removeListener(RouteListener _listener) {
		routeListeners.remove(_listener);
	}

	/**
	 * Listeners may be added or removed meanwhile, from any thread; each update goes to those
	 * listening when it starts.
	 */
	private void fireRouteChanged(ResponseRouteSelection responseRouteSelection, boolean isTimedOut) {
		// Runs on the task's background thread, in the order listeners were added.
		for (RouteListener listener : routeListeners) {
			listener.routeUpdated(responseRouteSelection,isTimedOut);
		}
	}
}
