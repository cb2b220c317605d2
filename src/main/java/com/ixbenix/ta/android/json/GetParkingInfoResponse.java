/*
 * Wraps the list of car parks a parking reply carries.
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

public class GetParkingInfoResponse {
	private ArrayList<Carparks> carparks;

	public ArrayList<Carparks> getCarparks() {
		return carparks;
	}
}
