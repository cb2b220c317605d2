/*
 * Holds the reply to saving a destination. It has only getters; destinationId starts null and
 * error_msg starts as "".
 */
package com.ixbenix.ta.android.json;

/**
 * The id of a destination saved, or the reason it was not ("" when saved).
 */
public class AddDestinationProfileResponse {
	private String destinationId;
	private String error_msg = "";

	public String getDestinationId() {
		return destinationId;
	}

	public String getError_msg() {
		return error_msg;
	}
}
