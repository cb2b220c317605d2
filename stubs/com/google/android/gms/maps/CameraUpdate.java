/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a move of the camera,
 * applied to the map's current position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	interface Move {
		CameraPosition from(CameraPosition current);
	}

	private final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}

	public CameraPosition applyTo(CameraPosition current) {
		return move.from(current);
	}
}
