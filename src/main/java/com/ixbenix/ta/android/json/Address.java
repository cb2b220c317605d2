/*
 * Holds one autocomplete suggestion exactly as its constructor received it; nothing changes it
 * afterwards, and the list shows it through toString.
 */
package com.ixbenix.ta.android.json;

/**
 * A place offered while the user types: an address, a place id, or a venue ("VENUE" place id with its Poi).
 */
public class Address {
	private String address;
	private String placeId;
	private int poiGroup;
	private Poi poi;

	/**
	 * Stores the four values as given, with no checks; poiGroup and poi matter for the venue form.
	 */
	public Address(String address, String placeId, int poiGroup, Poi poi) {
		this.address = address;
		this.placeId = placeId;
		this.poiGroup = poiGroup;
		this.poi = poi;
	}

	public String getAddress() {
		return address;
	}

	public String getPlaceId() {
		return placeId;
	}

	public int getPoiGroup() {
		return poiGroup;
	}

	public Poi getPoi() {
		return poi;
	}

	/** The text shown in the suggestions. */
	@Override
	public String toString() {
		return address;
	}
}
