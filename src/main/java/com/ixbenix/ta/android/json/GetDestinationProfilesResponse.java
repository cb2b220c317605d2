/*
 * Splits the destinations the server returns into two lists, community ones and the user's own,
 * each a DestinationProfile sortable by recent use.
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

public class GetDestinationProfilesResponse {
	private ArrayList<DestinationProfile> community_destinations;
	private ArrayList<DestinationProfile> user_destinations;

	public ArrayList<DestinationProfile> getCommunity_destinations() {
		return community_destinations;
	}

	public ArrayList<DestinationProfile> getUser_destinations() {
		return user_destinations;
	}
}
