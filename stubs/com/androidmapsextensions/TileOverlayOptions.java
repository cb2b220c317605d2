/*
 * Stand-in for android-maps-extensions' TileOverlayOptions (com.androidmapsextensions).
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.TileProvider;

public class TileOverlayOptions {
	TileProvider tileProvider;
	boolean fadeIn = true;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions fadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
		return this;
	}
}
