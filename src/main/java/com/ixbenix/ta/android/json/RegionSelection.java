/*
 * Maps one region's alert as received: code, display name and message text, read only through
 * getters.
 */
package com.ixbenix.ta.android.json;

/**
 * An alert message of a region (code and name).
 */
public class RegionSelection {
	private String code;
	private String name;
	private String message;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}
}
