/*
 * Turns route, traffic and point-of-interest data from server responses into Google Maps markers
 * and polylines, and paints highway traffic and route lines onto map tile canvases. The draw
 * methods build MarkerOptions or PolylineOptions on the calling thread, then post the actual map
 * call to the UI thread. Each posted runnable records the new marker in the CurrentMapObjects
 * singleton, so those lists fill only after the posted work runs. Canvas methods read polylines
 * from CurrentServerResponses and TAConfigurations flags and convert each point to pixels through
 * a TileProjection. The clear, hide and show methods then act on those stored markers and
 * polylines.
 */
package com.ixbenix.ta.android.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.TileProjection;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.cache.CurrentServerResponses;
import com.ixbenix.ta.android.json.Carparks;
import com.ixbenix.ta.android.json.GetAMACamerasResponse;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Incidents;
import com.ixbenix.ta.android.json.Periods;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.json.Polylines;
import com.ixbenix.ta.android.json.WayPoints;
import com.ixbenix.ta.android.setup.TAContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MapUtilities {

	/**
	 * Marker kinds, each passed as the marker's cluster group. Some are also passed to Utilities
	 * icon helpers, and drawMarker uses them to decide which CurrentMapObjects slot keeps the
	 * result.
	 */
	public static int MARKER_TYPE_START = 2;
	public static int MARKER_TYPE_DESTINATION = 3;
	public static int MARKER_TYPE_INCIDENT = 4;
	public static int MARKER_TYPE_WAY_POINT = 5;
	public static int MARKER_TYPE_ACTUAL_DESTINATION = 6;
	public static int MARKER_TYPE_PARKING = 7;
	public static int MARKER_TYPE_TRANSIT_DETAIL = 8;
	public static int MARKER_TYPE_AMA_CAMERA = 10;
	public static int MARKER_TYPE_AL_TOP_PLACE = 20;
	
	private static Location previousLocation = null;
	private static boolean first = true;
	private static Lock highwayTrafficLock = new ReentrantLock();
	/**
	 * Reused by every drawHighwayTrafficBackup call, which resets its style, width and colour
	 * before each use, so calls must not overlap.
	 */
	private static Paint paint = new Paint();

	/**
	 * Moves the marker to the fix and turns it to the fix's bearing, so a heading arrow points
	 * along the direction of travel.
	 */
	public static void updateMyLocationMarker(Location currentLocation, Marker marker) {
		Logger.d("location",
			"bearing = " + currentLocation.getBearing());
		marker.setRotation(currentLocation.getBearing());
		marker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
	}
	
	/**
	 * Same move as updateMyLocationMarker, but with rotation fixed at 360 degrees, a full turn, so
	 * the icon stays upright whatever the bearing.
	 */
	public static void followMyLocationMarker(Location currentLocation, Marker marker) {
		marker.setRotation(360f);
		marker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
	}

	/**
	 * Plain drawing with no cropping, normal z-order and no camera move.
	 */
	public static void drawPolylines(
			final FragmentActivity activity,
			final GoogleMap mapView,
			ArrayList<Polylines> polylines,
			final ArrayList<Polyline> mapPolylines) {
		drawPolylines(activity, mapView, polylines, mapPolylines, false, false, false);
	}

	/**
	 * Adds one map polyline per entry, 15 wide, coloured from the first field of its display
	 * string, and appends each created Polyline to mapPolylines once the UI thread runs the posted
	 * work. With isCropNeeded it can also remove entries from the caller's list, and with
	 * isZoomNeeded it animates the camera to cover the lines.
	 */
	public static void drawPolylines(
		final FragmentActivity activity,
		final GoogleMap mapView,
		ArrayList<Polylines> polylines,
		final ArrayList<Polyline> mapPolylines,
		boolean isCropNeeded,
		boolean isHighlighted,
		boolean isZoomNeeded) {
		if(polylines != null 
			&& polylines.size() > 0) {

			// Map objects have to be added on the main thread, so all map calls below are posted
			// through the decor view's handler.
			Handler handler = activity.getWindow().getDecorView().getHandler();
			// Only built when zooming is asked for; a null builder later means no camera move.
			LatLngBounds.Builder latLngBoundsBuilder = null;
			if (isZoomNeeded) {
				latLngBoundsBuilder = new LatLngBounds.Builder();
			}
			int totalPointCount = 0;
			for (int i = 0; i < polylines.size(); i++) {
				final Polylines polyline = polylines.get(i);
				// An entry with no points ends the whole method at once: polylines already queued
				// are still added, but no camera move happens and no count is logged.
				if (polyline.getPoints().length < 1)
					return;
				totalPointCount += polyline.getPoints().length;
				
				// Only the first and last point of each line go into the bounds, so a line that
				// bulges beyond its ends can fall partly outside the framed area.
				if (latLngBoundsBuilder != null) {
					latLngBoundsBuilder.include(new LatLng(
						polyline.getPoints()[0].getLat(),
						polyline.getPoints()[0].getLog()));
					latLngBoundsBuilder.include(new LatLng(
						polyline.getPoints()[polyline.getPoints().length - 1].getLat(),
						polyline.getPoints()[polyline.getPoints().length - 1].getLog()));
				}
				
				polyline.setDisplay(polyline.getDisplay());
				// The display string is pipe-separated and its first field is a hex colour written
				// with a 0x prefix. For example, "0xff0000|x" splits to "0xff0000", which becomes
				// "#ff0000" for Color.parseColor.
				int color = Color.parseColor(polyline.getDisplay()
					.split("\\|")[0].replaceFirst("0x", "#"));
				// Lines in this one colour are dropped only when cropping is asked for and the
				// EnableFeatureAMA flag is off.
				if(polyline.getDisplay()
					.split("\\|")[0].replaceFirst("0x", "#").equalsIgnoreCase("#568b4b")
					&& ! TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false)
					&& isCropNeeded) {
					// Removing from the caller's list shifts the next entry into index i, so i is
					// stepped back to visit it.
					polylines.remove(i);
					i--;
				}else {
					final PolylineOptions rectOptions = new PolylineOptions();
					rectOptions.color(color);
					rectOptions.width(15);
					// Highlighted lines get z-index 10 so they sit above ordinary lines at z-index
					// 1.
					if (isHighlighted)
						rectOptions.zIndex(10);
					else
						rectOptions.zIndex(1);

					for (int j = 0; j < polyline.getPoints().length; j++) {
						LatLng latLng = new LatLng(
							polyline.getPoints()[j].getLat(),
							polyline.getPoints()[j].getLog());
						rectOptions.add(latLng);
					}

					// The options are complete before posting, so the runnable only adds the line
					// and records it.
					handler.post(new Runnable() {
						public void run() {
							mapPolylines.add(mapView.addPolyline(rectOptions));
						}
					});
				}
			}
			
			Logger.i("counttag", "totalPointCount = " + totalPointCount);

			// The bounds are built here on the calling thread, but the camera animation runs on
			// the UI thread.
			if (latLngBoundsBuilder != null) {
				final LatLngBounds bounds = latLngBoundsBuilder.build();
				handler.post(new Runnable() {
					public void run() {
						try {
						// The 50 is passed through convertPxToDp before use as padding. The
						// IllegalStateException is caught and ignored, so a camera move that can't
						// run yet is simply skipped.
						mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
							(int) (Utilities.convertPxToDp(activity.getResources(), 50))));
						} catch (IllegalStateException ise) {

						}
					}
				});
			}
		}
	}
	
	/**
	 * Queues removal of each polyline on the UI thread and then empties the list.
	 */
	public static void clearPolylines(FragmentActivity activity, 
		ArrayList<Polyline> polylines) {
		if(polylines != null) {
			for(final Polyline polyline : polylines) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						polyline.remove();
					}
				});
			}
			// The list is cleared right away while the removals are still queued; each runnable
			// holds its own polyline, so clearing doesn't stop them.
			polylines.clear();
		}
	}
	
	/**
	 * Places one marker per waypoint, anchored at the bottom centre, with the waypoint's index as
	 * its snippet.
	 */
	public static void drawWayPointMarkers(
		final FragmentActivity activity,
		final GoogleMap mapView,
		ArrayList<WayPoints> wayPoints) {
		if(wayPoints == null) {
			return;
		}
		for(int i = 0; i < wayPoints.size(); i++) {
			final MarkerOptions wayPointMarkerOptions = new MarkerOptions();
			wayPointMarkerOptions.flat(false);
			wayPointMarkerOptions.anchor(0.5f, 1.0f);
			wayPointMarkerOptions.clusterGroup(MapUtilities.MARKER_TYPE_WAY_POINT);
			
			// Only indices 0 to 4 have numbered pin images; a sixth or later waypoint gets no icon
			// set and shows the default marker.
			if(i == 0) {
				wayPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin1));
			} else if(i == 1) {
				wayPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin2));
			} else if(i == 2) {
				wayPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin3));
			} else if(i == 3) {
				wayPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin4));
			} else if(i == 4) {
				wayPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin5));
			}
			// The index as text lets a tap handler tell which waypoint was chosen.
			wayPointMarkerOptions.snippet(String.valueOf(i));
			wayPointMarkerOptions.position(new LatLng(wayPoints.get(i).getLat(),
				wayPoints.get(i).getLog()));
			// Each marker lands in CurrentMapObjects' waypoint list only when this runnable runs.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Marker markerAdded = mapView.addMarker(wayPointMarkerOptions);
					CurrentMapObjects.getInstance().getWayPointMarkers().add(markerAdded);
				}
			});
		}
	}

	/**
	 * Adds one clustered marker per incident and stores it in the incident list of
	 * CurrentMapObjects.
	 */
	public static void drawIncidentMarkers(
			final FragmentActivity activity,
			final GoogleMap mapView,
			ArrayList<Incidents> incidentMarkers) {
		Gson gson = new Gson();
		if (incidentMarkers != null) {
			for (Incidents incident : incidentMarkers) {
				final MarkerOptions markerOptions = new MarkerOptions();
				Logger.d("maptag", "drawing major incident markers...");
				markerOptions.position(new LatLng(incident.getLocation().getLat(), incident
						.getLocation().getLog()));
				markerOptions.anchor(0.5f, 1);

				// The cast requires getIconImage to return a BitmapDrawable for this incident
				// icon.
				Drawable drawable = Utilities.getIconImage(activity, incident.getIcon(),
					MARKER_TYPE_INCIDENT);
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

				markerOptions.clusterGroup(MARKER_TYPE_INCIDENT);

				// The snippet carries the incident's getMp3 value as JSON, to be read back from
				// the marker later.
				markerOptions.snippet(gson.toJson(incident.getMp3()));

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Marker markerAdded = mapView.addMarker(markerOptions);
						CurrentMapObjects.getInstance().getIncidentMarkers().add(markerAdded);
					}
				});
			}
		}
	}
	
	/**
	 * Adds camera markers only for stations whose own zoom level is at or below the map's current
	 * zoom, truncated to an int. For example, at zoom 12.7 a station with level 12 is drawn and
	 * one with level 13 is not.
	 */
	public static void drawAmaCameraMarkers(
		final FragmentActivity activity,
		final GoogleMap mapView,
		ArrayList<GetAMACamerasResponse.Cameras> amaCameraMarkers) {
		if(amaCameraMarkers != null) {
			Handler handler = activity.getWindow().getDecorView().getHandler();
			Logger.d("amatag", "amaCameraMarkers size = " + amaCameraMarkers.size());
			for(final GetAMACamerasResponse.Cameras camera : amaCameraMarkers) {
				try {
					// The whole body is inside a try whose catch discards any exception, so a
					// camera with bad data is skipped and the loop goes on to the next one.
					if(camera.getCameras().getCamera_station().getZoom_level() <= (int)mapView.getCameraPosition().zoom) {
						final MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.position(new LatLng(camera.getCameras().getCamera_station().getLatitude(),
							camera.getCameras().getCamera_station().getLongitude()));
						markerOptions.anchor(0.5f, 1);
						markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_camera));
						markerOptions.clusterGroup(MapUtilities.MARKER_TYPE_AMA_CAMERA);

						String tempTimeStamp = camera.getCameras().getUpdated_at();
						// The input pattern reads ISO-8601 timestamps with an offset. The output
						// gives a long English-style date followed by 'at' and the 24-hour time.
						SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
						SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEEE, MMMM dd, y, 'at' HH:mm");
						Date dateTimeStamp = null;
						try {
							dateTimeStamp = inputDateFormat.parse(tempTimeStamp);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// If parsing failed, the date is still null here, and the exception from
						// formatting it sends this camera to the outer catch, so it gets no
						// marker.
						String newDateString = outputDateFormat.format(dateTimeStamp);
						
						String currentImageStatus = " ";
						
						// Two cut-offs, one and four hours after the camera's last update, decide
						// the freshness message.
						Calendar calFourHours = Calendar.getInstance();
						calFourHours.setTime(dateTimeStamp);
						calFourHours.add(Calendar.HOUR, 4);
						
						Calendar calOneHour = Calendar.getInstance();
						calOneHour.setTime(dateTimeStamp);
						calOneHour.add(Calendar.HOUR, 1);
						
						// The four-hour check comes first so the older case wins. An image updated
						// five hours ago gets "not available", one updated two hours ago gets
						// "over one hour old", and anything newer keeps a single space.
						if(new Date().after(calFourHours.getTime())) {
							//Current image not available.
							currentImageStatus = "Current image not available.";
						}else if(new Date().after(calOneHour.getTime())) {
							//Images over one hour old.
							currentImageStatus = "Images from this camera station over one hour old.";
						}
						
						// The snippet has six pipe-separated fields in this order: cached name,
						// station location, a "Near town on date." line, camera name, freshness
						// message and station id. Anything splitting it relies on this order.
						markerOptions.snippet(camera.getCameras().getCached_name() + "|"
							+ camera.getCameras().getCamera_station().getLocation()
							+ "|Near "
							+ camera.getCameras().getCamera_station().getTown()
							+ " on "
							+ newDateString + "."
							+ "|"
							+ camera.getCameras().getName()
							+ "|"
							+ currentImageStatus
							+ "|"
							+ camera.getCameras().getCamera_station_id());
						
						handler.post(new Runnable() {
							public void run() {
								Marker markerAdded = mapView.addMarker(markerOptions);
								CurrentMapObjects.getInstance().getAmaCameraMarkers().add(markerAdded);
							}
						});
					}
				} catch(Exception e) {
				}
			}
		}
	}

	/**
	 * Queues removal of each marker from the map but leaves the list's contents as they are.
	 */
	public static void clearMarkers(final FragmentActivity activity, final ArrayList<Marker> markers) {
		Logger.d("maptag", "clear major highway incident markers...");
		if (markers != null) {
			for (final Marker marker : markers) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						marker.remove();
					}
				});
			}
		}
	}
	
	/**
	 * Single-marker form of clearMarkers; a null marker does nothing.
	 */
	public static void clearMarker(final FragmentActivity activity, final Marker marker) {
		Logger.d("maptag", "clear major highway incident markers...");
		if (marker != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					marker.remove();
				}
			});
		}
	}

	/**
	 * Draws a marker from a drawable resource, which must be a BitmapDrawable for the cast.
	 */
	public static void drawMarker(final FragmentActivity activity, final GoogleMap mapView,
			int drawableId, LatLng latLng, final int markerType) {
		final MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.anchor(0.5f, 1);

		Drawable drawable = activity.getResources().getDrawable(drawableId);
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

		markerOptions.clusterGroup(markerType);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				Marker markerAdded = mapView.addMarker(markerOptions);
				// The marker type decides where the result is kept. Incident and waypoint markers
				// are appended to lists, while start, destination and actual destination replace a
				// single stored marker. Any other type is shown on the map but not recorded.
				if (markerType == MARKER_TYPE_INCIDENT) {
					CurrentMapObjects.getInstance().getIncidentMarkers().add(markerAdded);
				} else if (markerType == MARKER_TYPE_START) {
					CurrentMapObjects.getInstance().setStartMarker(markerAdded);
				} else if (markerType == MARKER_TYPE_DESTINATION) {
					CurrentMapObjects.getInstance().setEndMarker(markerAdded);
				} else if (markerType == MARKER_TYPE_WAY_POINT) {
					CurrentMapObjects.getInstance().getWayPointMarkers().add(markerAdded);
				} else if (markerType == MARKER_TYPE_ACTUAL_DESTINATION) {
					CurrentMapObjects.getInstance().setActualEndMarker(markerAdded);
				}
			}
		});
	}

	/**
	 * Draws the destination pin with the destination name rendered into its bitmap. The pin image
	 * depends on whether the destination is saved.
	 */
	public static void drawDestinationMarker(
			final FragmentActivity activity,
			final GoogleMap mapView,
			LatLng latLng,
			String destinationName,
			boolean isSaved) {
		final MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.anchor(0.5f, 1);

		Bitmap bitmap = null;

		// Both branches differ only in the resource name and id handed to drawTextToBitmap.
		if (isSaved) {
			bitmap = Utilities.drawTextToBitmap(
				activity, "destinationpin_saved",
				R.drawable.destinationpin_saved,
				destinationName, MARKER_TYPE_DESTINATION);
		} else {
			bitmap = Utilities.drawTextToBitmap(
				activity, "destinationpin",
				R.drawable.destinationpin,
				destinationName, MARKER_TYPE_DESTINATION);
		}
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

		markerOptions.clusterGroup(MARKER_TYPE_DESTINATION);
		// The saved flag rides on the marker as data, so code that handles the marker later can
		// tell which pin was used.
		markerOptions.data(isSaved);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				Marker markerAdded = mapView.addMarker(markerOptions);
				CurrentMapObjects.getInstance().setEndMarker(markerAdded);
			}
		});
	}

	/**
	 * Paints highway condition lines onto a tile canvas. Each line is drawn twice, as a white
	 * stroke under a coloured stroke, and every point is shifted slightly to one side of the road.
	 */
	public static void drawHighwayTraffic(Canvas canvas, TileProjection projection) {
		if (TAConfigurations.getConfigurations().getBoolean("LayerTrafficConditionsToggle", true)
				|| TAConfigurations.getConfigurations().getBoolean("EnableFeatureAMA", false)) {
			ArrayList<Polylines> polylines = new ArrayList<Polylines>();
			// TypeCondition 0 selects traffic condition lines and 1 selects road condition lines.
			// Any other value leaves the empty list, so nothing is drawn.
			if (TAConfigurations.getConfigurations().getInt("TypeCondition", 0) == 0)
				polylines = CurrentServerResponses.getInstance().getHighwayTrafficConditionPolylines();
			else if (TAConfigurations.getConfigurations().getInt("TypeCondition", 0) == 1)
				polylines = CurrentServerResponses.getInstance().getHighwayRoadConditionPolylines();

			if (polylines != null && polylines.size() > 0) {
				try {
					// The transparent fill paints the whole tile transparent first, so only the
					// strokes drawn below show.
					Paint outlinePaint = new Paint();

					outlinePaint.setStyle(Paint.Style.FILL);
					outlinePaint.setColor(Color.TRANSPARENT);
					canvas.drawPaint(outlinePaint);

					outlinePaint.setStyle(Paint.Style.STROKE);
					outlinePaint.setStrokeWidth(8);
					outlinePaint.setAntiAlias(true);
					outlinePaint.setColor(Color.WHITE);
					
					
					// The coloured stroke is 5 wide over the 8-wide white one, which leaves a
					// 1.5-unit white edge on each side.
					Paint linePaint = new Paint();

					linePaint.setStyle(Paint.Style.FILL);
					linePaint.setColor(Color.TRANSPARENT);
					canvas.drawPaint(linePaint);

					linePaint.setStyle(Paint.Style.STROKE);
					linePaint.setStrokeWidth(5);
					linePaint.setAntiAlias(true);

					TileProjection.DoublePoint pt = new TileProjection.DoublePoint(0, 0);
					Path path = new Path();
					
					// offsets keep the line beside the road, carried over between points
					double lngOffset = 0;
					double latOffset = 0;
					
					// The side shift scales with the tile's diagonal, so lines keep roughly the
					// same visual offset at every zoom.
					double diff =  Utilities.getDistance(
							projection.getTileBounds().northeast, 
							projection.getTileBounds().southwest);
					// The factor is 0.00000001 × 5 = 0.00000005. For example, if getDistance
					// returns 10000 for the tile, each shift is 0.0005 degrees.
					float latLngDiff = (float) (0.00000001f * diff * 5);
					
					// lngOffset and latOffset are not reset per polyline, and each segment changes
					// only one of them. A line therefore starts with the offsets the previous line
					// left, and can carry both shifts at once.
					for (int j = 0; j < polylines.size(); j++) {
						pt.x = 0;
						pt.y = 0;

						linePaint.setColor(Color.parseColor(polylines.get(j).getDisplay()
							.split("\\|")[0].replaceFirst("0x", "#")));

						// rewind empties the shared Path so each polyline starts a fresh shape
						// without a new allocation.
						path.rewind();
						
						double dx = 0;
						double dy = 0;
						
						// The first segment's direction sets the offset for the first point; a
						// one-point line keeps whatever offsets the previous line left.
						if(1 < polylines.get(j).getPoints().length) {
							dx = polylines.get(j).getPoints()[1].getLog()
									- polylines.get(j).getPoints()[0].getLog();
							dy = polylines.get(j).getPoints()[1].getLat()
									- polylines.get(j).getPoints()[0].getLat();
							
							double slope = 0;
							if(dx != 0)
								slope = dy / dx;
							
							// A steep segment (|dy/dx| > 1) is shifted in longitude: east when
							// heading north, west when heading south. For example, dx 0.001 and dy
							// 0.003 give slope 3 and a positive lngOffset.
							if((slope < -1.0) || (slope > 1.0)) {
								if(dy > 0) {
									lngOffset = latLngDiff;
								}else if(dy < 0) {
									lngOffset = -latLngDiff;
								}
							}else {
								// A shallow segment is shifted in latitude: south when heading
								// east, north otherwise. When dx is 0 the slope stays 0, so a
								// purely north-south step lands here and gets a positive
								// latOffset.
								if(dx > 0) {
									latOffset = -latLngDiff;
								}else {
									latOffset = latLngDiff;
								}
							}
						}
						
						// The shifted point is projected into this tile's pixel space, with pt
						// reused as the output.
						projection.latLngToPoint(
							polylines.get(j).getPoints()[0].getLat() + latOffset,
							polylines.get(j).getPoints()[0].getLog() + lngOffset,
							pt);
						
						path.moveTo((float) pt.x, (float) pt.y);

						// Each point k takes its offset from the segment to point k+1; the last
						// point has no next segment and keeps the previous offsets.
						for (int k = 1; k < polylines.get(j).getPoints().length; k++) {
							pt.x = 0;
							pt.y = 0;

							dx = 0;
							dy = 0;
							
							if(k+1 < polylines.get(j).getPoints().length) {
								dx = polylines.get(j).getPoints()[k+1].getLog()
										- polylines.get(j).getPoints()[k].getLog();
								dy = polylines.get(j).getPoints()[k+1].getLat()
										- polylines.get(j).getPoints()[k].getLat();
								
								double slope = 0;
								if(dx != 0)
									slope = dy / dx;
								
								if((slope < -1.0) || (slope > 1.0)) {
									if(dy > 0) {
										lngOffset = latLngDiff;
									}else if(dy < 0) {
										lngOffset = -latLngDiff;
									}
								}else {
									if(dx > 0) {
										latOffset = -latLngDiff;
									}else {
										latOffset = latLngDiff;
									}
								}
							}
							
							projection.latLngToPoint(
								polylines.get(j).getPoints()[k].getLat() + latOffset,
								polylines.get(j).getPoints()[k].getLog() + lngOffset,
								pt);

							path.lineTo((float) pt.x, (float) pt.y);
						}

						// Outline first, then the coloured line, so the colour draws on top.
						canvas.drawPath(path, outlinePaint);
						canvas.drawPath(path, linePaint);
					}
				} catch (Exception ex) {
					Logger.e("log", ex.toString());
				}
			}
		} else {
			Logger.i("draw", "skip drawing");
		}
	}
	
	/**
	 * For a steep segment from point k, gives a longitude shift of minus latLngDiff when heading
	 * north and plus latLngDiff when heading south. Shallow segments, flat steep ones and the last
	 * point give 0.
	 */
	private static double calculateOffsetX(ArrayList<Polylines> polylines, int j, int k, float latLngDiff) {
		if(k+1 < polylines.get(j).getPoints().length) {
			double dx = polylines.get(j).getPoints()[k+1].getLog()
					- polylines.get(j).getPoints()[k].getLog();
			double dy = polylines.get(j).getPoints()[k+1].getLat()
					- polylines.get(j).getPoints()[k].getLat();
			
			double slope = 0;
			if(dx != 0)
				slope = dy / dx;
			
			if((slope < -1.0) || (slope > 1.0)) {
				if(dy > 0) {
					return -latLngDiff;
				}else if(dy < 0) {
					return latLngDiff;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * For a shallow segment from point k (|slope| ≤ 1), gives plus latLngDiff when heading east
	 * and minus otherwise, else 0. A zero dx counts as slope 0 and gives minus latLngDiff.
	 */
	private static double calculateOffsetY(ArrayList<Polylines> polylines, int j, int k, float latLngDiff) {
		if(k+1 < polylines.get(j).getPoints().length) {
			double dx = polylines.get(j).getPoints()[k+1].getLog()
					- polylines.get(j).getPoints()[k].getLog();
			double dy = polylines.get(j).getPoints()[k+1].getLat()
					- polylines.get(j).getPoints()[k].getLat();
			
			double slope = 0;
			if(dx != 0)
				slope = dy / dx;
			
			if((slope >= -1.0) && (slope <= 1.0)) {
				return dx > 0 ? latLngDiff : -latLngDiff;
			}
		}
		
		return 0;
	}
	
	/**
	 * Simpler tile painter: a 3-wide stroke per polyline in its display colour, with no outline
	 * and no side offsets, using the shared static paint.
	 */
	public static void drawHighwayTrafficBackup(Canvas canvas, TileProjection projection) {
		ArrayList<Polylines> polylines = new ArrayList<Polylines>();
		if (TAConfigurations.getConfigurations().getInt("TypeCondition", 0) == 0)
			polylines = CurrentServerResponses.getInstance().getHighwayTrafficConditionPolylines();
		else if (TAConfigurations.getConfigurations().getInt("TypeCondition", 0) == 1)
			polylines = CurrentServerResponses.getInstance().getHighwayRoadConditionPolylines();

		System.currentTimeMillis();

		if (polylines != null && polylines.size() > 0) {
			// The same transparent pre-fill as drawHighwayTraffic, done before the paint is
			// switched to stroke.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.TRANSPARENT);
			canvas.drawPaint(paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setAntiAlias(true);

			// Unlike the other painters, each polyline gets a new Path and new projection points.
			for (int i = 0; i < polylines.size(); i++) {
				Polylines polyline = polylines.get(i);
				polyline.setDisplay(polyline.getDisplay());

				paint.setColor(Color.parseColor(polyline.getDisplay()
					.split("\\|")[0].replaceFirst("0x", "#")));

				Path path = new Path();
				boolean pathStarted = false;
				
				for (int j = 0; j < polyline.getPoints().length; j++) {
					LatLng latlng = new LatLng(polyline.getPoints()[j].getLat(),
						polyline.getPoints()[j].getLog());
					// The first point both starts the path and draws a zero-length segment to
					// itself, so a single-point line still adds a segment.
					if(! pathStarted) {
						pathStarted = true;
						LatLng latlngIn = new LatLng(latlng.latitude, latlng.longitude);
						TileProjection.DoublePoint pt = new TileProjection.DoublePoint(0, 0);
						projection.latLngToPoint(latlngIn, pt);
						path.moveTo((float)pt.x, (float)pt.y);
						path.lineTo((float)pt.x, (float)pt.y);
					}else {
						LatLng latlngIn = new LatLng(latlng.latitude, latlng.longitude);
						TileProjection.DoublePoint pt = new TileProjection.DoublePoint(0, 0);
						projection.latLngToPoint(latlngIn, pt);
						path.lineTo((float)pt.x, (float)pt.y);
					}
				}

				canvas.drawPath(path, paint);
			}
		}
	}
	
	/**
	 * Returns false as soon as any point lies inside the tile's bounds. A line with no points, or
	 * all points outside, counts as out of bounds.
	 */
	private static boolean isPolylineOutOfBounds(Polylines polyline, TileProjection projection) {
		boolean isOutOfBound = true;
		for(int i = 0; i < polyline.getPoints().length; i++) {
			LatLng latlng = new LatLng(
				polyline.getPoints()[i].getLat(),
				polyline.getPoints()[i].getLog());
			if(projection.getTileBounds().contains(latlng)) {
				isOutOfBound = false;
				break;
			}
		}
		return isOutOfBound;
	}
	
	/**
	 * Paints route lines onto a tile, 8 wide in each line's display colour, with no offset or
	 * outline.
	 */
	public static void drawRoutes(Canvas canvas, TileProjection projection, ArrayList<Polylines> polylines) {
		if (polylines != null && polylines.size() > 0) {
			try {
				Paint paint = new Paint();

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.TRANSPARENT);
				canvas.drawPaint(paint);

				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(8);
				paint.setAntiAlias(true);

				TileProjection.DoublePoint pt = new TileProjection.DoublePoint(0, 0);
				Path path = new Path();
				
				// Everything runs inside one try, so a line with no points throws at index 0 and
				// stops drawing the lines after it; the error is only logged.
				for (int j = 0; j < polylines.size(); j++) {
					pt.x = 0;
					pt.y = 0;

					paint.setColor(Color.parseColor(polylines.get(j).getDisplay()
						.split("\\|")[0].replaceFirst("0x", "#")));

					path.rewind();
					projection.latLngToPoint(
						polylines.get(j).getPoints()[0].getLat(),
						polylines.get(j).getPoints()[0].getLog(),
						pt);
					path.moveTo((float) pt.x, (float) pt.y);

					for (int k = 1; k < polylines.get(j).getPoints().length; k++) {
						pt.x = 0;
						pt.y = 0;

						projection.latLngToPoint(
							polylines.get(j).getPoints()[k].getLat(),
							polylines.get(j).getPoints()[k].getLog(),
							pt);

						path.lineTo((float) pt.x, (float) pt.y);
					}

					canvas.drawPath(path, paint);
				}
			} catch (Exception ex) {
				Logger.e("log", ex.toString());
			}
		}
	}

	/**
	 * Animates the camera to cover the first and last points of every polyline, with the same
	 * padding as drawPolylines.
	 */
	public static void zoomPanIntoMap(
			final FragmentActivity activity,
			final GoogleMap mapView,
			ArrayList<Polylines> polylines) {
		// A fresh builder is never null, so the null checks below always pass.
		LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
		if (polylines != null 
				&& polylines.size() > 0) {
			Handler handler = activity.getWindow().getDecorView().getHandler();
			for (int i = 0; i < polylines.size(); i++) {
				final Polylines polyline = polylines.get(i);
				// An empty entry ends the method with no camera move, even if earlier entries had
				// points.
				if (polyline.getPoints().length < 1)
					return;
				
				if (latLngBoundsBuilder != null) {
					latLngBoundsBuilder.include(new LatLng(
						polyline.getPoints()[0].getLat(),
						polyline.getPoints()[0].getLog()));
					latLngBoundsBuilder.include(new LatLng(
						polyline.getPoints()[polyline.getPoints().length - 1].getLat(),
						polyline.getPoints()[polyline.getPoints().length - 1].getLog()));
				}
			}

			if (latLngBoundsBuilder != null) {
				// build runs inside the posted runnable, so its IllegalStateException is caught by
				// the same handler that swallows camera errors.
				handler.post(new Runnable() {
					public void run() {
						try {
							mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(),
								(int) (Utilities.convertPxToDp(activity.getResources(), 50))));
						}catch (IllegalStateException ise) {
							
						}
					}
				});
			}
		}
	}

	/**
	 * Passing -1 means every POI type is considered.
	 */
	public static void drawPoiMarkers(
		final FragmentActivity activity,
		final GoogleMap mapView) {
		drawPoiMarkers(activity, mapView, -1);
	}

	/**
	 * Draws clustered markers for venue and transit-hub POIs from the cached POI response, each
	 * gated by its own feature flag. Each marker gets its type code as title, the POI as JSON
	 * snippet and the POI as data.
	 */
	public static void drawPoiMarkers(
		final FragmentActivity activity,
		final GoogleMap mapView,
		int poiType) {
		Logger.i("performancetag", "4aaaaa");
		GetPoisInfoResponse poiResponse = Utilities.getPoisInfoResponse();
		Logger.i("performancetag", "4bbbbb");
		if (poiResponse != null) {
			Logger.i("performancetag", "4ccccc");
			for(final PoiType pT : poiResponse.getPOITypes()) {
				// A type is taken when no filter is set or its code matches the requested one.
				if (poiType == -1 || pT.getCode() == poiType) {
					// only venues (10001) and transit hubs (10002) are drawn
					if (pT.getCode() == 10001
							|| pT.getCode() == 10002) {
						Logger.i("performancetag", "4ddddd");
						Bitmap bitmap = null;
						// The bitmap is declared outside this loop, so it keeps its last value
						// between POIs.
						for (final Poi poi : pT.getPois()) {
							final MarkerOptions markerOptions = new MarkerOptions();
							if (pT.getCode() == 10001) {
								if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureVenues", false)) {
									markerOptions.anchor(0.3f, 0.7f);
									// With extra attributes present, the uppercased value under
									// key 1000101 is rendered onto the venue icon.
									if (!poi.getExtraPOIAttrsHashMap().isEmpty()) {
										bitmap = Utilities.drawTextToBitmap(
											activity,
											poi.getIconPng(),
											R.drawable.venue,
											poi.getExtraPOIAttrsHashMap().get("1000101").toUpperCase(),
											10001);
									}
								} else {
									continue;
								}
							} else if (pT.getCode() == 10002) {
								if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureTransit", false)) {
									markerOptions.anchor(0.44f, 0.7f);
									
									// The transit icon image is chosen by a substring of the POI's
									// icon name, which picks the fallback drawable for
									// getDownloadedImageIfNeeded. A name matching none of the
									// three gets the generic hub image.
									if(poi.getIconPng().contains("go")) {
										bitmap = InternetUtilities.getDownloadedImageIfNeeded(activity , poi.getIconPng(), R.drawable.ic_go);
									} else if(poi.getIconPng().contains("ttc")) {
										bitmap = InternetUtilities.getDownloadedImageIfNeeded(activity , poi.getIconPng(), R.drawable.ic_ttc);
									} else if(poi.getIconPng().contains("viva")) {
										bitmap = InternetUtilities.getDownloadedImageIfNeeded(activity , poi.getIconPng(), R.drawable.ic_viva);
									} else {
										bitmap = InternetUtilities.getDownloadedImageIfNeeded(activity , poi.getIconPng(), R.drawable.ic_hub);
									}
								} else {
									continue;
								}
							} else if (pT.getCode() == 20001) {
								markerOptions.anchor(0.5f, 1);
							}
							// Only the anchor and icon differ by type; position and cluster group
							// are set the same way for every POI that reaches here.
							markerOptions.position(new LatLng(poi.getLat(), poi.getLng()));
							markerOptions.clusterGroup(pT.getCode());

							if (bitmap != null) {
								markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
							}
							
							// Title, snippet and data are set on the created marker rather than on
							// the options. Venue and hub markers then go to their own
							// CurrentMapObjects lists.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Marker markerAdded = mapView.addMarker(markerOptions);
									markerAdded.setTitle("" + pT.getCode());
									Gson gson = new Gson();
									markerAdded.setSnippet(gson.toJson(poi));
									markerAdded.setData(poi);
									if (pT.getCode() == 10001) {
										CurrentMapObjects.getInstance().getVenueMarkers().add(markerAdded);
									} else if (pT.getCode() == 10002) {
										CurrentMapObjects.getInstance().getTransitHubMarkers().add(markerAdded);
									}
								}
							});
						}
						Logger.i("performancetag", "4eeeee");
					}
				}
			}
		}
	}

	/**
	 * Adds one parking marker per carpark. Each holds the carpark as data and a text snippet with
	 * rate, capacity, rate periods and payment methods.
	 */
	public static void drawParkingMarkers(
		final FragmentActivity activity,
		final GoogleMap mapView,
		ArrayList<Carparks> carparks) {
		if (carparks != null) {
			for (final Carparks carpark : carparks) {
				final MarkerOptions markerOptions = new MarkerOptions();
				Logger.d("maptag", "drawing parking markers...");
				// Latitude and longitude arrive as strings and are parsed here; a value that isn't
				// a number throws out of the method.
				markerOptions.position(new LatLng(Double.parseDouble(carpark
						.getLat()), Double.parseDouble(carpark.getLng())));
				markerOptions.anchor(0.5f, 1);

				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_parking));

				markerOptions.clusterGroup(MARKER_TYPE_PARKING);

				markerOptions.data(carpark);

				// Methods are joined with ", " and the last two characters are trimmed. For
				// example, ["Cash", "Card"] builds "Cash, Card, " and becomes "Cash, Card".
				String paymentMethods = "";
				for (String paymentMethod : carpark.getPayment_methods()) {
					paymentMethods += paymentMethod + ", ";
				}
				// The length guard keeps an empty method list as "" instead of failing on
				// substring.
				if (paymentMethods.length() >= 2) {
					paymentMethods = paymentMethods.substring(0, paymentMethods.length() - 2);
				}

				String rateDetails =  "";
				// One line per rate period, each from the period's toString.
				for (Periods periods : carpark.getRate_details().getPeriods()) {
					rateDetails += periods.toString() + "\n";
				}
				markerOptions.title(carpark.getAddress());
				markerOptions.snippet(
					"Rate: " + carpark.getRate() + "\n"
					+ "Capacity: " + carpark.getCapacity() + "\n\n"
					+ "Rate Details: \n" + rateDetails
					+ "Payment Methods: \n" + paymentMethods);

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Marker markerAdded = mapView.addMarker(markerOptions);
						CurrentMapObjects.getInstance().getParkingMarkers().add(markerAdded);
					}
				});
			}
		}
	}
	
	/**
	 * Replaces the transit leg markers. It removes the old ones from the map, then adds a marker
	 * for each instruction that carries a position.
	 */
	public static void drawTransitDetailMarkers(
		final FragmentActivity activity,
		final GoogleMap mapView,
		ArrayList<String> legsInstructions) {
		// clearMarkers removes the old markers from the map but does not empty the list, so new
		// markers are appended after the old entries.
		clearMarkers(activity, CurrentMapObjects.getInstance().getTransitDetailMarkers());

		if (legsInstructions != null) {
			for (String legInstruction : legsInstructions) {
				final MarkerOptions markerOptions = new MarkerOptions();
				Logger.d("transittag", "drawing transit markers...");
				// Instructions have the form "text##lat,lng". For example, "Bus 5##1.5,2.5" gives
				// lat 1.5 and lng 2.5, and an instruction without "##" is skipped.
				if(legInstruction.split("##").length > 1) {
					double lat = Double.parseDouble(
						legInstruction.split("##")[1].split(",")[0]);
					double lng = Double.parseDouble(
						legInstruction.split("##")[1].split(",")[1]);
					markerOptions.position(new LatLng(lat, lng));
					markerOptions.anchor(0.44f, 0.7f);
	
					// The icon is chosen by a localized mode word followed by a space. Bus wins
					// over the rail-type words, and an instruction matching none of them gets no
					// icon set.
					if(legInstruction.contains(TAContext.getAppContext().getString(R.string.Bus) + " ")) {
						markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus));
					}else if(legInstruction.contains(TAContext.getAppContext().getString(R.string.Subway) + " ")
						|| legInstruction.contains(TAContext.getAppContext().getString(R.string.Train) + " ")
						|| legInstruction.contains(TAContext.getAppContext().getString(R.string.Rail) + " ")) {
						markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_subway));
					}
	
					markerOptions.clusterGroup(MapUtilities.MARKER_TYPE_TRANSIT_DETAIL);
	
					markerOptions.data(legInstruction);
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Marker markerAdded = mapView.addMarker(markerOptions);
							CurrentMapObjects.getInstance().getTransitDetailMarkers().add(markerAdded);
						}
					});
				}
			}
		}
	}

	/**
	 * Hides the markers without removing them, so showMarkers can bring them back. A null list
	 * throws.
	 */
	public static void hideMarkers(ArrayList<Marker> markers) {
		for (Marker marker : markers)
		{
			marker.setVisible(false);
		}
	}

	/**
	 * Counterpart of hideMarkers for the same stored marker lists.
	 */
	public static void showMarkers(ArrayList<Marker> markers) {
		for (Marker marker : markers)
		{
			marker.setVisible(true);
		}
	}
}
