/*
 * Converts between latitude and longitude and pixel positions inside one tile. latLngToPoint
 * projects onto the whole world map at the zoom level and subtracts the tile's top-left corner.
 * getTileBounds runs the inverse on the tile's corners.
 */
package com.ixbenix.ta.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Where points fall in one map tile: Web Mercator, as the map draws it, from latitude and
 * longitude to pixels of the tile (x, y at zoom, tileSize pixels a side).
 */
public class TileProjection {
	/** A point in pixels. */
	public static class DoublePoint {
		public double x;
		public double y;

		public DoublePoint(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	private final int tileSize;
	private final int x;
	private final int y;
	private final double worldSize;

	public TileProjection(int tileSize, int x, int y, int zoom) {
		this.tileSize = tileSize;
		this.x = x;
		this.y = y;
		// Pixel width of the whole world at this zoom, e.g. 256 * 2^3 = 2048 for 256-pixel tiles
		// at zoom 3.
		this.worldSize = tileSize * Math.pow(2, zoom);
	}

	public void latLngToPoint(double lat, double lng, DoublePoint out) {
		double sinLat = Math.sin(Math.toRadians(lat));
		// Longitude maps linearly across the world width, e.g. lng 0 at zoom 0 with 256-pixel
		// tiles: 180 / 360 * 256 - 0 = 128.
		out.x = (lng + 180) / 360 * worldSize - x * tileSize;
		// Mercator y runs from 0 at the top to worldSize at the bottom; lat 0 gives log(1) = 0, so
		// y = 0.5 * 256 = 128 at zoom 0. At ±90° the log is infinite.
		out.y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize - y * tileSize;
	}

	public void latLngToPoint(LatLng latLng, DoublePoint out) {
		latLngToPoint(latLng.latitude, latLng.longitude, out);
	}

	private LatLng pointToLatLng(double px, double py) {
		double lng = (px + x * tileSize) / worldSize * 360 - 180;
		// Inverse of the y formula: a tile pixel is turned back into a world pixel, then into
		// latitude with atan(sinh(n)).
		double n = Math.PI - 2 * Math.PI * (py + y * tileSize) / worldSize;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), lng);
	}

	/** The area the tile shows. */
	public LatLngBounds getTileBounds() {
		// Pixel (0, 0) is the tile's north-west corner and (tileSize, tileSize) its south-east
		// corner; they are rearranged into the south-west and north-east corners that LatLngBounds
		// takes.
		LatLng northwest = pointToLatLng(0, 0), southeast = pointToLatLng(tileSize, tileSize);
		return new LatLngBounds(new LatLng(southeast.latitude, northwest.longitude), new LatLng(northwest.latitude, southeast.longitude));
	}
}
