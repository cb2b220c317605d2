/*
 * Activates a chosen route in the background. Unless the route type is 1 or 3, it first registers
 * a route profile with the server. Then, on the UI thread, it builds a RouteProfile from the
 * route's polylines, directions and leg lengths, hands it to RouteManager and brings MainActivity
 * to the top. A progress dialog shown in onPreExecute and hidden in onPostExecute spans the run.
 * Without a server response the profile is still activated, with an empty id.
 */
package com.ixbenix.ta.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.json.AddRouteProfileResponse;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

public class ActivateRouteTask extends AsyncTask<Void, Void, AddRouteProfileResponse> {
	Activity activity;
	String startAddress;
	String destinationAddress;
	Routes route;
	private String profileName;
	private LatLng latLng_start,latLng_end;

		/** Indicates whether we want to call this task as a part of rerouting or as new activation */
	private boolean isRerouting;

	public ActivateRouteTask(Activity activity,String startAddress, String  destinationAddress, Routes route, boolean isRerouting) {
		super();
		this.activity = activity;
		this.startAddress = startAddress;
		this.destinationAddress = destinationAddress;
		this.route = route;
		this.isRerouting = isRerouting;
		profileName = null;
	}


	/**
	 * Also stores the start and end coordinates for the profile; the five-argument constructor
	 * leaves them null, so profiles built from it carry null points.
	 */
	public ActivateRouteTask(Activity activity,String startAddress, String  destinationAddress, Routes route, boolean isRerouting,LatLng latLng_start,LatLng latLng_end) {
		super();
		this.activity = activity;
		this.startAddress = startAddress;
		this.destinationAddress = destinationAddress;
		this.route = route;
		this.isRerouting = isRerouting;
		this.latLng_start= latLng_start;
		this.latLng_end = latLng_end;
		profileName = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
				Logger.i("startroutetag","1");
		Utilities.showProgressDialog(activity, false);
	}

	@Override
	protected AddRouteProfileResponse doInBackground(Void... params) {
					Logger.i("startroutetag","2");
		AddRouteProfileResponse response = null;
			// Route types 1 and 3 never contact the server, leaving response null so onPostExecute
			// takes its final branch.
			if (route.getRouteType() == 1|| route.getRouteType() == 3) {

			} else {
				try {
					// An empty destination names the profile after the start, e.g. start "Main St"
					// gives "From Main St"; otherwise the destination itself is the name.
					if (destinationAddress.equalsIgnoreCase("")) {
						profileName = "From "+startAddress;
						response = ServerDelegate.addProfile(profileName, route,true,true);
					} else {
						profileName = destinationAddress;
						response = ServerDelegate.addProfile(profileName, route,true,true);
					}
					if (response != null) {
						// The name is copied onto the response because onPostExecute reads it from
						// there in the success branch.
						response.setProfile_name(profileName);

					}
				} catch (Exception e) {
							// Any failure leaves response null, which later sends a route of type
							// other than 1 or 3 down the empty-id branch.
							Logger.i("startroutetag","3");
					e.printStackTrace();
				}

			}
					Logger.i("startroutetag","4");
		return response;
	}

	@Override
	protected void onPostExecute(AddRouteProfileResponse result) {
		super.onPostExecute(result);
				Logger.i("startroutetag","5");

		Utilities.hideProgressDialog();

		// A server response supplies the profile id; this branch does not copy the route type into
		// the profile, unlike the two branches below.
		if (result!=null) {
					Logger.i("startroutetag","6");
			RouteProfile routeProfile= new RouteProfile();
			routeProfile.setProfile_id(result.getProfile_Id());
			routeProfile.setName(result.getProfile_name());
			routeProfile.setIs_favorite(false);
			routeProfile.setStartPoint(latLng_start);
			routeProfile.setDestinationPoint(latLng_end);


			routeProfile.setStoredPolylines(route.getPolylines());
			routeProfile.setDirections(route.getLegsInstructions());
			routeProfile.setDistances(route.getLegsLengthsKM());

			try {
				RouteManager.getInstance().activateRoute(routeProfile,isRerouting,route.getLegsInstructions(),route.getLegsLengthsKM());
				Intent i = new Intent(activity, MainActivity.class);
				// SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and removes the
				// activities stacked above it instead of opening a new instance.
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (route.getRouteType() != 1&& route.getRouteType() != 3){

			// Reached when the server call ran but gave no response; the profile gets an empty id
			// and the route's own type.
			RouteProfile routeProfile= new RouteProfile();
			routeProfile.setProfile_id("");
			routeProfile.setName(profileName);
			routeProfile.setIs_favorite(false);
			routeProfile.setStartPoint(latLng_start);
			routeProfile.setDestinationPoint(latLng_end);
			routeProfile.setStoredPolylines(route.getPolylines());
			routeProfile.setRouteType(route.getRouteType());
			routeProfile.setDirections(route.getLegsInstructions());
			routeProfile.setDistances(route.getLegsLengthsKM());
			try {
				RouteManager.getInstance().activateRoute(routeProfile,isRerouting,route.getLegsInstructions(),route.getLegsLengthsKM());
				Intent i = new Intent(activity, MainActivity.class);

				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			// Reached for types 1 and 3; the steps match the branch above, only the condition that
			// leads here differs.
			RouteProfile routeProfile= new RouteProfile();
			routeProfile.setProfile_id("");
			routeProfile.setName(profileName);
			routeProfile.setIs_favorite(false);
			routeProfile.setStartPoint(latLng_start);
			routeProfile.setDestinationPoint(latLng_end);
			routeProfile.setStoredPolylines(route.getPolylines());
			routeProfile.setRouteType(route.getRouteType());
			routeProfile.setDirections(route.getLegsInstructions());
			routeProfile.setDistances(route.getLegsLengthsKM());
			try {
				RouteManager.getInstance().activateRoute(routeProfile,isRerouting,route.getLegsInstructions(),route.getLegsLengthsKM());
				Intent i = new Intent(activity, MainActivity.class);

				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
