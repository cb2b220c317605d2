package com.ixbenix.ta.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.cache.CurrentWayPoints;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.ResponseRouteSelection;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.Utilities;
import java.util.ArrayList;

/**
 * Screen that requests and shows route choices between a start and a destination profile, drawing
 * the selected route into a tile overlay on the map.
 */
public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener {

	private GoogleMap mapView;
	private boolean zoomPanIntoMap;
	protected int selectedPageIndex = 0;
	private Context context;
	private LinearLayout routeDetailsList;

	private AutoCompleteTextView startAddressAutoCompleteTextView;
	private AutoCompleteTextView destinationAddressAutoCompleteTextView;
	private LinearLayout routeButtons;
	private ProgressBar progressBar;

	private RouteManager.RouteListener routeListener;
	private TransitRouteManager.TransitRouteListener transitRouteListener;

	private DestinationProfile destinationProfile;
	private FragmentActivity activity;

	/**
	 * These views and the timeout flag are static, so they are shared by every instance of this
	 * activity rather than held per instance.
	 */
	private static LinearLayout routeDetailsLayoutView;
	private static LinearLayout driveToggleButton;
	private static LinearLayout transitToggleButton;
	private static LinearLayout optionsLayoutView;
	private static LinearLayout saveDestinationLayoutView;
	private RoutePagerAdapter routePagerAdapter;
	private static boolean mIsTimedOut = false;

	private boolean isDestinationSaved;

	private DestinationProfile startProfile;

	private ArrayList<Routes> routes;

	private TileOverlay routeTileOverlay;

	/**
	 * Does all setup once: nothing runs again while mapView is non-null, so listeners and profiles
	 * are created only on the first call.
	 */
	private void setUpMapIfNeeded() {
		if (mapView == null) {
			mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getExtendedMap();
			mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			mapView.getUiSettings().setZoomControlsEnabled(false);
			// Falls back to the built-in city coordinates when CityLat or CityLon is not
			// configured, at zoom 5.
			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(TAConfigurations.getConfigurations().getFloat("CityLat", 43.7046f), TAConfigurations.getConfigurations().getFloat("CityLon", -79.5556f)), 5));
			routeTileOverlay = mapView.addTileOverlay(new TileOverlayOptions()
					.tileProvider(new CanvasTileProvider() {
						@Override
						public void onDraw(Canvas canvas, TileProjection tileProjection) {
							// Each tile draws only the polylines of the route on the currently
							// selected page.
							MapUtilities.drawRoutes(canvas, tileProjection, routes.get(selectedPageIndex).getPolylines());
						}
					}));
			mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					Logger.i("camtag", "cameraPosition.zoom: " + cameraPosition.zoom);
				}
			});
			mapView.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

				// Created when the listener is built on the thread running this setup, so posts
				// from the worker thread run back on that thread.
				Handler handler = new Handler();

				@Override
				public void onMapLongClick(final LatLng latLng) {
					Logger.i("maptag", "onMapLongClick...");
					// Reverse geocoding runs on its own thread so the map stays responsive during
					// the address lookup.
					Thread t = new Thread(new Runnable() {
						public void run() {
							Logger.i("maptag", "running thread...");
							final String address = Utilities.getAddressFromLatLong(latLng);
							Logger.i("maptag", "running post...");
							handler.post(new Runnable() {
								public void run() {
									Logger.i("maptag", "setup magnified map...");
									// The waypoint count must stay below WaypointMaxLimit (default
									// 5); at the limit only a toast is shown.
									if ((CurrentWayPoints.getInstance().getWayPoints().size() < TAConfigurations.getConfigurations().getInt("WaypointMaxLimit", 5))) {
										setUpMapMagnifiedIfNeeded(latLng, address, null);
									} else {
										Toast.makeText(context, getString(R.string.You_cannot_add_more_than) + " " + TAConfigurations.getConfigurations().getInt("WaypointMaxLimit", 5) + " "
												+ getString(R.string.waypoints), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					});
					t.start();
				}
			});
			mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(final Marker marker) {
					// Marker of a point of interest: route to it as the new destination
					if (marker.getClusterGroup() == 10002 && marker.getData() != null) {
						destinationProfile.setLat(((Poi) marker.getData()).getLat());
						destinationProfile.setLog(((Poi) marker.getData()).getLng());
						MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
						// Hides the old route so it is not drawn while the new request runs; the
						// overlay is shown again when a result arrives.
						routeTileOverlay.setVisible(false);
						isDestinationSaved = false;
						routePagerAdapter.clearSavedRoutes();
						progressBar.setVisibility(View.VISIBLE);
						routeButtons.setVisibility(View.GONE);
						showHideRoadClosureLayoutView(false);
						// Makes the next successful result reframe the camera around the new route
						// once.
						zoomPanIntoMap = true;
						// Waypoints are passed as null here, so this request ignores any current
						// waypoints. With neither mode toggle selected, the overload with the
						// trailing true flag is used.
						if (driveToggleButton.isSelected() || transitToggleButton.isSelected()) {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile, TAConfigurations.getConfigurations().getBoolean(
									"RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null);
						} else {
							RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile, TAConfigurations.getConfigurations().getBoolean(
									"RouteOptionsAvoidToll", false), TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), null, true);
						}
						hideKeyboard(false);
						return true;
					}
					// Destination markers whose data is false open the save-destination panel.
					if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_DESTINATION && !((Boolean) marker.getData())) {
						showHideDestinationLayoutView();
						return true;
					}
					if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_WAY_POINT) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						alertDialogBuilder.setMessage(getString(R.string.Delete_waypoint)).setCancelable(false).setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ClickStreamV2.logEvent("Route Finder - Waypoint - [Delete]");
								// The snippet holds the waypoint's list position; parseInt yields
								// a primitive int, so remove drops the element at that position.
								CurrentWayPoints.getInstance().getWayPoints().remove(Integer.parseInt(marker.getSnippet()));
								MapUtilities.clearMarkers(activity, CurrentMapObjects.getInstance().getWayPointMarkers());
								// Markers are cleared and redrawn from the updated list before the
								// route is requested again with the remaining waypoints.
								MapUtilities.drawWayPointMarkers(activity, mapView, CurrentWayPoints.getInstance().getWayPoints());
								routeTileOverlay.setVisible(false);
								isDestinationSaved = false;
								routePagerAdapter.clearSavedRoutes();
								progressBar.setVisibility(View.VISIBLE);
								routeButtons.setVisibility(View.GONE);
								showHideRoadClosureLayoutView(false);
								zoomPanIntoMap = true;
								// Transit mode uses its own manager; drive mode or no selected
								// toggle goes to RouteManager.
								if (transitToggleButton.isSelected()) {
									TransitRouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile);
								} else if (driveToggleButton.isSelected() || transitToggleButton.isSelected()) {
									RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile,
											TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
											TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), CurrentWayPoints.getInstance().getWayPoints());
								} else {
									RouteManager.getInstance().startGettingRouteSelectionsThread(activity, startProfile, destinationProfile,
											TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false),
											TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false), CurrentWayPoints.getInstance().getWayPoints(), true);
								}
							}
						}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						return true;
					}
					// Transit detail markers carry a String that is passed on to the trip details;
					// the save and options panels are closed so only the details panel is open.
					if (marker.getClusterGroup() == MapUtilities.MARKER_TYPE_TRANSIT_DETAIL && marker.getData() != null) {
						routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
						routeDetailsLayoutView.setVisibility(View.VISIBLE);
						Utilities.updateDetailsOfTrip(activity, (ScrollView) findViewById(R.id.route_details_list_sv), routeDetailsList,
								routes.get(selectedPageIndex).getLegsInstructions(), routes.get(selectedPageIndex).getLegsLengthsKM(), (String) marker.getData());
						if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
							saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.exit_to_bottom));
							saveDestinationLayoutView.setVisibility(View.GONE);
						}
						if (optionsLayoutView.getVisibility() == View.VISIBLE) {
							optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.exit_to_bottom));
							optionsLayoutView.setVisibility(View.GONE);
						}
						return true;
					}

					// Every marker click is consumed, so the map's default marker handling never
					// runs.
					return true;
				}
			});
			// Without a profile in the intent, the current location is used and the field shows a
			// "My Location" hint.
			if (getIntent().hasExtra("StartProfile")) {
				startProfile = (DestinationProfile) getIntent().getSerializableExtra("StartProfile");
			} else {
				startProfile = new DestinationProfile();
				startProfile.setLat(CurrentLocation.getInstance().getCurrentLocation().getLatitude());
				startProfile.setLog(CurrentLocation.getInstance().getCurrentLocation().getLongitude());
				startAddressAutoCompleteTextView.setHint("My Location");
			}
			if (getIntent().hasExtra("DestinationProfile")) {
				destinationProfile = (DestinationProfile) getIntent().getSerializableExtra("DestinationProfile");
			} else {
				destinationProfile = new DestinationProfile();
				destinationProfile.setLat(CurrentLocation.getInstance().getCurrentLocation().getLatitude());
				destinationProfile.setLog(CurrentLocation.getInstance().getCurrentLocation().getLongitude());
				destinationAddressAutoCompleteTextView.setHint("My Location");
			}

			// A non-empty name is shown in preference to the address; a null or empty name falls
			// back to the address.
			if (startProfile.getName() != null && !startProfile.getName().equalsIgnoreCase("")) {
				startAddressAutoCompleteTextView.setText(startProfile.getName());
			} else {
				startAddressAutoCompleteTextView.setText(startProfile.getAddress());
			}
			if (destinationProfile.getName() != null && !destinationProfile.getName().equalsIgnoreCase("")) {
				destinationAddressAutoCompleteTextView.setText(destinationProfile.getName());
			} else {
				destinationAddressAutoCompleteTextView.setText(destinationProfile.getAddress());
			}
			if (CurrentLocation.getInstance().getCurrentLocation() != null) {
				LatLng latLng = new LatLng(CurrentLocation.getInstance().getCurrentLocation().getLatitude(), CurrentLocation.getInstance().getCurrentLocation().getLongitude());
				// Animates to the map's minimum zoom level, the widest view, centred on the
				// current location.
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mapView.getMinZoomLevel());
				mapView.animateCamera(cameraUpdate);
			}
			routeListener = new RouteManager.RouteListener() {

				@Override
				public void routeUpdated(final ResponseRouteSelection responseRouteSelection, final boolean isTimedOut) {
					// The callback may arrive off the UI thread; view changes are posted to it.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mIsTimedOut = isTimedOut;

							// A null response or an empty route list hides the footer and shows
							// only a toast.
							if (responseRouteSelection != null && responseRouteSelection.getRoutes().size() != 0) {
								findViewById(R.id.footer).setVisibility(View.VISIBLE);

								Logger.d("routefinder", "routes size: " + routes.size());
								if (progressBar.getVisibility() == View.VISIBLE) {
									progressBar.setVisibility(View.GONE);
								}
								if (routeButtons.getVisibility() != View.VISIBLE) {
									routeButtons.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
									routeButtons.setVisibility(View.VISIBLE);
								}
								// Routes are replaced before the adapter is notified so the pager
								// reads the new list.
								routes = responseRouteSelection.getRoutes();
								routePagerAdapter.notifyDataSetChanged();

								LinearLayout pagerL = (LinearLayout) findViewById(R.id.layout_route_option);
								// Indicator dots are rebuilt, one per route, with the selected
								// page index highlighted.
								pagerL.removeAllViews();
								for (int i = 0; i < routes.size(); i++) {
									ImageView iv = new ImageView(getApplicationContext());
									iv.setPadding(2, 2, 2, 2);
									if (selectedPageIndex == i)
										iv.setImageResource(R.drawable.ic_option_selected);
									else
										iv.setImageResource(R.drawable.ic_option);
									pagerL.addView(iv);
								}

								// A non-empty error code shows the message and closes the screen,
								// even when routes came back.
								if (!responseRouteSelection.getErrorCode().equalsIgnoreCase("")) {
									Toast.makeText(getApplicationContext(), responseRouteSelection.getErrorMessage(), Toast.LENGTH_LONG).show();
									finish();
								} else {
									drawStartAndDestinationPin(isDestinationSaved);
									// Flag is cleared before zooming so only the first result
									// after a request moves the camera.
									if (zoomPanIntoMap) {
										zoomPanIntoMap = false;
										MapUtilities.zoomPanIntoMap(activity, mapView, routes.get(selectedPageIndex).getPolylines());
										// Only driving results check for road closures.
										if (checkIfRoadClosureExists()) {
											showHideRoadClosureLayoutView(true);
										}
									}
									// Cached tiles still hold the previous routes; clearing forces
									// a redraw with the new list.
									routeTileOverlay.clearTileCache();
									routeTileOverlay.setVisible(true);
								}

							} else {
								findViewById(R.id.footer).setVisibility(View.GONE);
								Toast.makeText(context, getString(R.string.No_routes_found__please_try_later), Toast.LENGTH_SHORT).show();
							}

						}
					});

				}
			};
			transitRouteListener = new TransitRouteManager.TransitRouteListener() {

				@Override
				public void routeUpdated(final ResponseRouteSelection responseRouteSelection) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Transit results always set the timeout flag to true.
							mIsTimedOut = true;

							if (responseRouteSelection != null && responseRouteSelection.getRoutes().size() != 0) {
								findViewById(R.id.footer).setVisibility(View.VISIBLE);

								Logger.d("routefinder", "routes size: " + routes.size());
								if (progressBar.getVisibility() == View.VISIBLE) {
									progressBar.setVisibility(View.GONE);
								}
								if (routeButtons.getVisibility() != View.VISIBLE) {
									routeButtons.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
									routeButtons.setVisibility(View.VISIBLE);
								}
								routes = responseRouteSelection.getRoutes();
								routePagerAdapter.notifyDataSetChanged();

								LinearLayout pagerL = (LinearLayout) findViewById(R.id.layout_route_option);
								pagerL.removeAllViews();
								for (int i = 0; i < routes.size(); i++) {
									ImageView iv = new ImageView(getApplicationContext());
									iv.setPadding(2, 2, 2, 2);
									if (selectedPageIndex == i)
										iv.setImageResource(R.drawable.ic_option_selected);
									else
										iv.setImageResource(R.drawable.ic_option);
									pagerL.addView(iv);
								}

								if (!responseRouteSelection.getErrorCode().equalsIgnoreCase("")) {
									Toast.makeText(getApplicationContext(), responseRouteSelection.getErrorMessage(), Toast.LENGTH_LONG).show();
									finish();
								} else {
									drawStartAndDestinationPin(isDestinationSaved);
									if (zoomPanIntoMap) {
										zoomPanIntoMap = false;
										MapUtilities.zoomPanIntoMap(activity, mapView, routes.get(selectedPageIndex).getPolylines());
									}
									routeTileOverlay.clearTileCache();
									routeTileOverlay.setVisible(true);
								}

							} else {
								findViewById(R.id.footer).setVisibility(View.GONE);
								Toast.makeText(context, getString(R.string.No_transit_routes_found), Toast.LENGTH_SHORT).show();
							}
						}
					});

				}
			};

		}
	}

}
