/*
 * Wraps the point-of-interest groups a reply carries, one PoiType per kind.
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

public class GetPoisInfoResponse {
	private ArrayList<PoiType> POITypes;

	public ArrayList<PoiType> getPOITypes() {
		return POITypes;
	}
}
