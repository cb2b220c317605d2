/*
 * Stand-in for Google Maps' TileProvider (com.google.android.gms.maps.model).
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
	/** Tile x, y at a zoom level, or null for none. */
	Tile getTile(int x, int y, int zoom);
}
