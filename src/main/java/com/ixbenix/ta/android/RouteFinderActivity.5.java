package com.ixbenix.ta.android;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.json.AddDestinationProfileResponse;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.MapUtilities;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;
import java.util.ArrayList;

public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener{

	private GoogleMap mapView;

	private ArrayList<Routes> routes;

	private DestinationProfile destinationProfile, startProfile;

	private boolean isDestinationSaved;
	private static LinearLayout roadClosureLayoutView,
			saveDestinationLayoutView, saveRouteLayoutView, optionsLayoutView;
	private ImageView slideDownRoadClosureButton,
			slideDownSaveDestinationButton;
	
	private EditText routeNameEditText, destinationNameEditText;
	private static LinearLayout driveToggleButton,
			transitToggleButton;
	private TextView roadClosureTextView;
	private AutoCompleteTextView destinationAddressAutoCompleteTextView;
	private FragmentActivity activity;
	private Context context;
	private boolean isHubsDrawn;

	private Button saveDestinationButton;

	/**
	 * Method call to set-up slidable save destination layout components
	 * with event handlers. 
	 */
	private void setUpSaveDestinationLayout() {
		// The custom header font is applied only when the configuration gives a non-empty font
		// name.
		if (!TAConfigurations.getConfigurations()
				.getString("CustomHeaderFont", "").isEmpty()) {
			((TextView) findViewById(R.id.tv_save_destination))
					.setTypeface(Utilities.getTypeFace(this,
							TAConfigurations.getConfigurations().getString(
									"CustomHeaderFont", "")));
			((TextView) findViewById(R.id.tv_would_this_be_a_destination))
					.setTypeface(Utilities.getTypeFace(this,
							TAConfigurations.getConfigurations().getString(
									"CustomHeaderFont", "")));
		}
		// showHideDestinationLayoutView needs these panel views, plus the road closure, save route
		// and options panels, to be assigned before it runs.
		saveDestinationLayoutView = ((LinearLayout) findViewById(R.id.layout_save_destination));
		slideDownSaveDestinationButton = ((ImageView) findViewById(R.id.btn_slide_down_save_destination));
		slideDownSaveDestinationButton.setColorFilter(getResources().getColor(
				R.color.popup_font));
		destinationNameEditText = ((EditText) findViewById(R.id.et_input_destination_name));

		saveDestinationButton = (Button) findViewById(R.id.btn_save_destination_in_options);
		saveDestinationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) RouteFinderActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is dismissed through the route name field's window token, and this
				// happens before validation on every tap.
				imm.hideSoftInputFromWindow(routeNameEditText.getWindowToken(),
						0);

				// The name is checked before the address, so only the first missing field is
				// reported.
				if (destinationNameEditText.getText().toString().isEmpty()) {
					Toast.makeText(
							TAContext.getAppContext(),
							getString(R.string.Please_enter_a_destination_name_before_saving),
							Toast.LENGTH_LONG).show();
				} else if (destinationAddressAutoCompleteTextView.getText()
						.toString().isEmpty()) {
					Toast.makeText(
							TAContext.getAppContext(),
							getString(R.string.Please_enter_the_destination_address_before_saving),
							Toast.LENGTH_LONG).show();
				} else {
					destinationProfile.setName(destinationNameEditText
							.getText().toString());
					destinationProfile.setAddress(destinationAddressAutoCompleteTextView
							.getText().toString());
					
					Toast.makeText(
							TAContext.getAppContext(),
							TAContext.getAppContext().getString(R.string.Saving_destination), 
							Toast.LENGTH_LONG).show();

					ClickStreamV2.logEvent("Route Finder - Save Destination - [Save...]",
							"Name:", destinationProfile.getName());
					
					(new Thread(new Runnable() {
						public void run() {
							try {
								// The saved state, the redrawn pin, the "Destination saved" toast
								// and the panel hide are all posted before addDestination returns.
								// A later null response or error message only shows a toast and
								// leaves isDestinationSaved true.
								RouteFinderActivity.this
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												isDestinationSaved = true; 
												drawStartAndDestinationPin(isDestinationSaved);

												Toast.makeText(
														TAContext
																.getAppContext(),
														getString(R.string.Destination_saved),
														Toast.LENGTH_SHORT)
														.show();
												showHideDestinationLayoutView();

											}
										});

								// This call runs on the worker thread, so the network request
								// never blocks the UI thread. It reads the same destinationProfile
								// that was filled in above.
								final AddDestinationProfileResponse response = ServerDelegate
										.addDestination(destinationProfile);

								// A null response is treated as a connection failure. Only a
								// non-null response stores the returned id and refreshes the
								// favourites.
								if (response != null) {
									destinationProfile.setDestination_id(response
											.getDestinationId());

									CurrentFavouriteLists
											.getInstance()
											.updateFavouriteDestinations(
													context,
													TAConfigurations
															.getConfigurations()
															.getInt("_Re-entrys",
																	3));

									RouteFinderActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// An empty error message means success. Only then
													// does a name of "home" or "work", in any letter
													// case, set the matching "Sure" flag.
													if (!response
															.getError_msg()
															.equalsIgnoreCase(
																	"")) {
														Toast.makeText(
																TAContext
																		.getAppContext(),
																getString(R.string.Error)
																		+ ": "
																		+ response
																				.getError_msg(),
																Toast.LENGTH_SHORT)
																.show();
													} else if(destinationProfile.getName().toLowerCase().equalsIgnoreCase("HOME")) {
														TAConfigurations.setBoolean(
																"IsHomeAddressSure", 
																true);
													} else if(destinationProfile.getName().toLowerCase().equalsIgnoreCase("WORK")) {
														TAConfigurations.setBoolean(
																"IsWorkAddressSure", 
																true);
													}
												}
											});
								} else {
									RouteFinderActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															TAContext
																	.getAppContext(),
															getString(R.string.Error_connecting_to_servers),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
								}
							} catch (Exception e) {

								// Any exception here is only printed, and the user sees no toast.
								e.printStackTrace();
							}
						}
					})).start();

				}

			}
		});

		// This runs for every touch event delivered, not just a single tap. Returning false leaves
		// the event unconsumed.
		slideDownSaveDestinationButton
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						showHideDestinationLayoutView();
						return false;
					}
				});

	}
	
	/**
	 * Clears every start, end and transit marker first so that a redraw never stacks duplicates.
	 * If the check below fails, the map is left without these markers.
	 */
	protected void drawStartAndDestinationPin(boolean isDestinationSaved) {
		MapUtilities.clearMarker(activity, CurrentMapObjects
				.getInstance().getStartMarker());
		MapUtilities.clearMarker(activity, CurrentMapObjects
				.getInstance().getEndMarker());
		MapUtilities.clearMarker(activity, CurrentMapObjects
				.getInstance().getActualEndMarker());
		
		MapUtilities.clearMarkers(activity, CurrentMapObjects
				.getInstance().getTransitDetailMarkers());

		// Nothing is redrawn unless the first route exists and has at least one polyline.
		if (routes.size() > 0 && routes.get(0).getPolylines().size() > 0) {
			MapUtilities.drawMarker(activity, mapView, R.drawable.startpin,
					new LatLng(startProfile.getLat(), startProfile.getLog()), MapUtilities.MARKER_TYPE_START);
			String destinationName = "";
			
			// An empty address is labelled "My Location". Otherwise the label is the text before
			// the first comma, for example "12 Main St, Springfield" gives "12 Main St".
			if(destinationAddressAutoCompleteTextView.getText()
					.toString().equalsIgnoreCase("")) {
				destinationName = "My Location";
			} else {
				destinationName = destinationAddressAutoCompleteTextView
						.getText().toString().split(",")[0];
			}
			
			MapUtilities.drawTransitDetailMarkers(activity, mapView, 
					routes.get(0).getLegsInstructions());
			
			// POI markers are drawn once, only when neither mode toggle is selected. isHubsDrawn
			// keeps later redraws from adding them again.
			if(!driveToggleButton.isSelected() && !transitToggleButton.isSelected() 
					&& !isHubsDrawn) {
				isHubsDrawn = true;
				MapUtilities.drawPoiMarkers(activity, mapView, 10002);
			}
			
			// The parking marker goes at lat/log and the destination marker at the actual point
			// only in drive mode, and only when both actual coordinates are non-zero and each
			// differs from its plain counterpart. A value of 0.0 counts as unset.
			if((driveToggleButton.isSelected()) && 
					(destinationProfile.getActual_lat() != 0.0) && 
					(destinationProfile.getActual_log() != 0.0) &&
					(destinationProfile.getActual_lat() != destinationProfile.getLat()) && 
					(destinationProfile.getActual_log() != destinationProfile.getLog())) {
				MapUtilities.drawMarker(activity, mapView, R.drawable.ic_parking, 
						new LatLng(destinationProfile.getLat(), destinationProfile.getLog()), 
						MapUtilities.MARKER_TYPE_ACTUAL_DESTINATION);
				
				MapUtilities.drawDestinationMarker(activity, mapView,
						new LatLng(destinationProfile.getActual_lat(), destinationProfile.getActual_log()),
						destinationName, isDestinationSaved);
			} else {
				// Each coordinate falls back on its own. For example, actual_lat 0.0 with
				// actual_log 5.0 gives (lat, 5.0).
				MapUtilities.drawDestinationMarker(activity, mapView, 
						new LatLng(destinationProfile.getActual_lat() != 0.0 ? destinationProfile.getActual_lat() : destinationProfile.getLat(), 
								destinationProfile.getActual_log() != 0.0 ? destinationProfile.getActual_log() : destinationProfile.getLog()), 
								destinationName, isDestinationSaved);
			}
		}
	}

	/**
	 * Shows/Hides road closure layout, depending on forceOpen parameter.
	 * @param forceOpen opens the road closure layout and hides the other panels; otherwise closes it.
	 */
	@SuppressWarnings("deprecation")
	protected void showHideRoadClosureLayoutView(boolean forceOpen) {
		// Unless EnableFeaturePOI is true, this method changes nothing in either direction.
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeaturePOI", false)) {
			if (!forceOpen) {
				// Closing always shows the ad space again, even when the panel was already hidden.
				findViewById(R.id.ad_space).setVisibility(View.VISIBLE);
				if (roadClosureLayoutView.getVisibility() == View.VISIBLE) {
					roadClosureLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.exit_to_bottom));
					roadClosureLayoutView.setVisibility(View.GONE);
				}
			} else {
				ClickStreamV2.logEvent("Route Finder - [Display Road Closure]");
				// Opening hides the other three panels so that only one slide-up panel is visible
				// at a time.
				if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
					ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]",
							"Gesture:", "Tap");
					saveDestinationLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.exit_to_bottom));
					saveDestinationLayoutView.setVisibility(View.GONE);
				}
				if (saveRouteLayoutView.getVisibility() == View.VISIBLE) {
					ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]",
							"Gesture:", "Tap");
					saveRouteLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.exit_to_bottom));
					saveRouteLayoutView.setVisibility(View.GONE);
				}
				if (optionsLayoutView.getVisibility() == View.VISIBLE) {
					ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]",
							"Gesture:", "Tap");
					optionsLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.exit_to_bottom));
					optionsLayoutView.setVisibility(View.GONE);
				}
				// The panel is animated in only from GONE. A panel that is INVISIBLE stays hidden.
				if (roadClosureLayoutView.getVisibility() == View.GONE) {
					roadClosureLayoutView
							.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.enter_from_bottom));
					roadClosureLayoutView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows/Hides save destination layout, depending on current visibility.
	 */
	protected void showHideDestinationLayoutView() {
		// This toggles the panel. Hiding it brings the ad space back, while showing it first
		// closes the other panels and then hides the ad space.
		if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
			findViewById(R.id.ad_space).setVisibility(View.VISIBLE);
			ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]",
					"Gesture:", "Tap");
			saveDestinationLayoutView.startAnimation(AnimationUtils
					.loadAnimation(getApplicationContext(),
							R.anim.exit_to_bottom));
			saveDestinationLayoutView.setVisibility(View.GONE);
		} else {
			ClickStreamV2.logEvent("Route Finder - [Save Destination]");
			if (saveRouteLayoutView.getVisibility() == View.VISIBLE) {
				ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]",
						"Gesture:", "Tap");
				saveRouteLayoutView.startAnimation(AnimationUtils
						.loadAnimation(getApplicationContext(),
								R.anim.exit_to_bottom));
				saveRouteLayoutView.setVisibility(View.GONE);
			}
			if (optionsLayoutView.getVisibility() == View.VISIBLE) {
				ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]",
						"Gesture:", "Tap");
				optionsLayoutView.startAnimation(AnimationUtils
						.loadAnimation(getApplicationContext(),
								R.anim.exit_to_bottom));
				optionsLayoutView.setVisibility(View.GONE);
			}
			if (roadClosureLayoutView.getVisibility() == View.VISIBLE) {
				ClickStreamV2.logEvent(
						"Route Finder - [Hide Road Closure]", "Gesture:",
						"Tap");
				roadClosureLayoutView.startAnimation(AnimationUtils
						.loadAnimation(getApplicationContext(),
								R.anim.exit_to_bottom));
				roadClosureLayoutView.setVisibility(View.GONE);
			}
			// The ad space stays hidden for as long as the save destination panel is open.
			findViewById(R.id.ad_space).setVisibility(View.GONE);
			saveDestinationLayoutView.startAnimation(AnimationUtils
					.loadAnimation(getApplicationContext(),
							R.anim.enter_from_bottom));
			saveDestinationLayoutView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Method call to set-up slidable road closure layout components
	 * with event handlers. 
	 */
	private void setUpRoadClosureLayout() {
		roadClosureLayoutView = ((LinearLayout) findViewById(R.id.layout_road_closure));
		slideDownRoadClosureButton = ((ImageView) findViewById(R.id.btn_slide_down_road_closure));
		slideDownRoadClosureButton.setColorFilter(getResources().getColor(
				R.color.popup_font));
		roadClosureTextView = ((TextView) findViewById(R.id.txt_road_closure));

		// Unlike showHideRoadClosureLayoutView(false), this hides the panel without logging and
		// without restoring the ad space.
		slideDownRoadClosureButton
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						roadClosureLayoutView
								.startAnimation(AnimationUtils.loadAnimation(
										getApplicationContext(),
										R.anim.exit_to_bottom));
						
						roadClosureLayoutView.setVisibility(View.GONE);
						return false;
					}
				});

	}

}
