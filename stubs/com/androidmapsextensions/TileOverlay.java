/*
 * Stand-in for android-maps-extensions' TileOverlay (com.androidmapsextensions): an overlay drawn
 * by its tile provider. The stand-in draws no map; it counts the cache clears that would redraw.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.TileProvider;

public class TileOverlay {
	private final TileProvider tileProvider;
	private float zIndex;
	private boolean visible = true;
	private int tileCacheClears;

	TileOverlay(TileOverlayOptions options) {
		tileProvider = options.tileProvider;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public void clearTileCache() {
		tileCacheClears++;
	}

	public int getTileCacheClears() {
		return tileCacheClears;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
