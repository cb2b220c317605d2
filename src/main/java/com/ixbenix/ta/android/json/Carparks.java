/*
 * Maps one car park of the parking reply: position as text, capacity, payment methods and rates,
 * where rate_details nests the per-period prices.
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

/**
 * A car park. lat and lng come as text.
 */
public class Carparks {
	/**
	 * Being text, these need a parse such as Double.parseDouble before use as coordinates.
	 */
	private String lat;
	private String lng;
	private ArrayList<String> payment_methods;
	private RateDetails rate_details;
	private String address;
	private String rate;
	private int capacity;

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public ArrayList<String> getPayment_methods() {
		return payment_methods;
	}

	public RateDetails getRate_details() {
		return rate_details;
	}

	public String getAddress() {
		return address;
	}

	public String getRate() {
		return rate;
	}

	public int getCapacity() {
		return capacity;
	}

	public static class RateDetails {
		private ArrayList<Periods> periods;

		public ArrayList<Periods> getPeriods() {
			return periods;
		}
	}
}
