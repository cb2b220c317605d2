/*
 * Checks how MapUtilities turns server data into map markers, polylines and tile pixels. Data
 * comes from a local AppServer stub, and the GoogleMap is built directly with no map view behind
 * it, so markers and lines can be read back from it. Drawn markers are also kept in the
 * CurrentMapObjects singleton, which outlives each test's map, so the worker-thread test empties
 * its venue list at the end. One test draws from a worker thread and checks that the work queued
 * for the main thread keeps each marker's own position. Another renders a real tile in native
 * graphics mode and reads its pixels.
 */
package com.ixbenix.ta.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.ixbenix.ta.android.CanvasTileProvider;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.TileProjection;
import com.ixbenix.ta.android.cache.CurrentMapObjects;
import com.ixbenix.ta.android.json.Incidents;
import com.ixbenix.ta.android.json.Mp3;
import com.ixbenix.ta.android.json.Point;
import com.ixbenix.ta.android.json.Polylines;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MapUtilitiesTest {
	private AppServer server;
	private FragmentActivity activity;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		TAConfigurations.setString("ServerURL", server.url());
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// A fresh map for each test, so every marker and line count below starts from zero.
		map = new GoogleMap();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theServersIncidentsCamerasVenuesAndCarParksBecomeMarkers() {
		// The venue feature is switched on and the POI data loaded first, because drawPoiMarkers
		// receives only a type code and no list.
		TAConfigurations.setBoolean("EnableFeatureVenues", true);
		ServerDelegate.getPoisInfoResponse(activity);
		// The camera is set to zoom 11 before drawing because which cameras get markers depends on
		// the zoom.
		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(43.65, -79.38), 11));
		MapUtilities.drawIncidentMarkers(activity, map, ServerDelegate.getIncidents());
		MapUtilities.drawAmaCameraMarkers(activity, map, ServerDelegate.getAMACamerasResponse().getCameras());
		MapUtilities.drawPoiMarkers(activity, map, 10001);
		MapUtilities.drawParkingMarkers(activity, map, ServerDelegate.getParkingInfoResponse(activity).getCarparks());
		// Idling the main looper runs any marker work posted there before the map and the cache
		// are checked.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

		CurrentMapObjects objects = CurrentMapObjects.getInstance();
		Marker incident = objects.getIncidentMarkers().get(0);
		assertEquals(new LatLng(43.6855, -79.4150), incident.getPosition());
		assertEquals(MapUtilities.MARKER_TYPE_INCIDENT, incident.getClusterGroup());
		// The incident's audio clips travel in the marker snippet as a Gson array of Mp3.
		assertEquals("collision_ahead.mp3", new Gson().fromJson(incident.getSnippet(), Mp3[].class)[0].getFileName());
		// Only the camera shown from zoom 10 is drawn at zoom 11; the other needs 12.
		assertEquals(1, objects.getAmaCameraMarkers().size());
		assertTrue(objects.getAmaCameraMarkers().get(0).getSnippet().startsWith("cam_gardiner_jameson.jpg|Gardiner Expy at Jameson Ave|Near Toronto on "));
		assertEquals(2, objects.getVenueMarkers().size());
		assertEquals(new LatLng(43.6449, -79.3817), objects.getParkingMarkers().get(0).getPosition());
		assertEquals("20 York St, Toronto, ON", objects.getParkingMarkers().get(0).getTitle());
		assertTrue(objects.getParkingMarkers().get(0).getSnippet().contains("Mon-Fri 7am-6pm: $4.00 / 30 min"));
		// This total covers every group, so the check after clearing shows that only the cleared
		// groups disappear.
		int drawn = map.getMarkers().size();

		MapUtilities.clearMarkers(activity, objects.getIncidentMarkers());
		MapUtilities.clearMarkers(activity, objects.getParkingMarkers());
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// Clearing the lists removes the 2 incident and 3 parking markers from the map and leaves
		// every other marker in place.
		assertEquals(drawn - 2 - 3, map.getMarkers().size());
	}

	/**
	 * A set keeps only distinct positions, so markers that ended up on the same spot count once,
	 * and that lets the test below notice markers that lost their own places.
	 */
	private java.util.Set<LatLng> placesOf(int group) {
		java.util.Set<LatLng> places = new java.util.HashSet<LatLng>();
		for (Marker marker : map.getMarkers()) {
			if (marker.getClusterGroup() == group) {
				places.add(marker.getPosition());
			}
		}
		return places;
	}

	@Test
	public void markersAndLinesDrawnLaterOnTheMainThreadKeepTheirOwnPlaces() throws Exception {
		TAConfigurations.setBoolean("EnableFeatureVenues", true);
		ServerDelegate.getPoisInfoResponse(activity);
		// Drawn from a worker thread, the markers are added afterwards on the main thread.
		Thread worker = new Thread(() -> {
			MapUtilities.drawIncidentMarkers(activity, map, ServerDelegate.getIncidents());
			MapUtilities.drawPoiMarkers(activity, map, 10001);
			MapUtilities.drawParkingMarkers(activity, map, ServerDelegate.getParkingInfoResponse(activity).getCarparks());
			// Each transit entry is a label and a "lat,lng" pair joined by ##, which gives the two
			// transit places counted below.
			MapUtilities.drawTransitDetailMarkers(activity, map, new ArrayList<String>(Arrays.asList("Bus 7##43.65,-79.38", "Walk##43.66,-79.39")));
		});
		// join waits until the worker has finished, so all of its marker work is queued before the
		// lines are drawn and the looper is idled.
		worker.start();
		worker.join();
		MapUtilities.drawPolylines(activity, map, new ArrayList<Polylines>(Arrays.asList(
				new Polylines(new Point[] {new Point(43.64, -79.38), new Point(43.65, -79.39)}, "0xFF0000|15"),
				new Polylines(new Point[] {new Point(43.70, -79.40), new Point(43.71, -79.41)}, "0x00FF00|15"))), new ArrayList<com.androidmapsextensions.Polyline>());
		// Runs the queued marker work; if two markers landed on the same position, the counts of
		// distinct places below would come out smaller.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(2, placesOf(MapUtilities.MARKER_TYPE_INCIDENT).size());
		assertEquals(2, placesOf(10001).size());
		assertEquals(3, placesOf(MapUtilities.MARKER_TYPE_PARKING).size());
		assertEquals(2, placesOf(MapUtilities.MARKER_TYPE_TRANSIT_DETAIL).size());
		// Lines come back in the order given: the second keeps both its points and comes out
		// green, and the first comes out red.
		assertEquals(2, map.getPolylines().get(1).getPoints().size());
		assertEquals(Color.GREEN, map.getPolylines().get(1).getColor());
		assertEquals(Color.RED, map.getPolylines().get(0).getColor());
		// The app's marker lists outlive this map.
		CurrentMapObjects.getInstance().getVenueMarkers().clear();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTrafficLineColoursThePixelsWhereItsPointsFall() throws Exception {
		// One straight traffic line between the two fixed route end points, drawn onto the tile by
		// the provider's onDraw.
		final ArrayList<Polylines> lines = new ArrayList<Polylines>(Arrays.asList(
				new Polylines(new Point[] {new Point(43.6453, -79.3806), new Point(43.7254, -79.4522)}, "0xFF0000|15")));
		CanvasTileProvider provider = new CanvasTileProvider() {
			@Override
			public void onDraw(Canvas canvas, TileProjection projection) {
				MapUtilities.drawRoutes(canvas, projection, lines);
			}
		};
		// x and y are the Web Mercator tile indices at zoom 11 for 43.685, -79.41. For example, x
		// = (100.59 / 360) * 2048 ≈ 572.2, so 572, and with sin(43.685°) ≈ 0.6907 y = (0.5 -
		// ln(1.6907 / 0.3093) / 4π) * 2048 ≈ 747.2, so 747.
		int zoom = 11, x = (int) ((-79.41 + 180) / 360 * (1 << zoom));
		double sinLat = Math.sin(Math.toRadians(43.685));
		int y = (int) ((0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * (1 << zoom));
		Tile tile = provider.getTile(x, y, zoom);
		// The tile comes back as encoded image bytes, which are decoded here to read pixels.
		Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);

		// A 256-pixel projection for the same tile gives the pixel where the line's midpoint,
		// 43.68535, -79.4164, falls.
		TileProjection projection = new TileProjection(256, x, y, zoom);
		TileProjection.DoublePoint middle = new TileProjection.DoublePoint(0, 0);
		projection.latLngToPoint(new LatLng((43.6453 + 43.7254) / 2, (-79.3806 - 79.4522) / 2), middle);
		assertTrue(projection.getTileBounds().contains(new LatLng(43.685, -79.41)));
		// OR-ing in full alpha compares only the colour channels, so the pixel must be red
		// whatever alpha the line was drawn with.
		assertEquals(Color.RED, bitmap.getPixel((int) middle.x, (int) middle.y) | 0xFF000000);
		// A corner pixel away from the line must stay fully transparent, so the tile's background
		// is not filled.
		assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
	}
}
