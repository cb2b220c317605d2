/*
 * Stand-in for Google Maps' Tile (com.google.android.gms.maps.model): one map tile's image.
 */
package com.google.android.gms.maps.model;

public final class Tile {
	public final int width;
	public final int height;
	/** The image, PNG or JPEG encoded. */
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
