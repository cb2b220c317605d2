/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(current -> position);
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate(current -> new CameraPosition(target, current.zoom, current.tilt, current.bearing));
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate(current -> new CameraPosition(target, zoom, current.tilt, current.bearing));
	}

	/** Centres the box and zooms so that it fits a 512-pixel view, less the padding. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(current -> {
			double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
					bounds.northeast.longitude - bounds.southwest.longitude);
			float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.log(360 * (512 - 2 * padding) / 256.0 / span) / Math.log(2));
			LatLng centre = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
					(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
			return new CameraPosition(centre, Math.max(2, zoom), current.tilt, current.bearing);
		});
	}
}
