/*
 * One price line of a car park; toString joins the two parts, e.g. "Weekdays: 2.00".
 */
package com.ixbenix.ta.android.json;

/**
 * One period of a car park rates: when, and how much.
 */
public class Periods {
	private String period;
	private String rate;

	@Override
	public String toString() {
		return period + ": " + rate;
	}
}
