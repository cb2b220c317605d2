package com.ixbenix.ta.android.json;

/**
 * An alert message for the selected region.
 */
public class RegionSelection {
	private String message;

	public String getMessage() {
		return message;
	}
}
