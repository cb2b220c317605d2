/*
 * Carries the server's answer to saving a route: the new id and name on success, or a message,
 * with hasError deciding which.
 */
package com.ixbenix.ta.android.json;

/**
 * The id of a route saved, or the reason it was not.
 */
public class AddRouteProfileResponse {
	private String profile_Id;
	private String profile_name;
	private String error_msg = "";

	public String getProfile_Id() {
		return profile_Id;
	}

	public String getProfile_name() {
		return profile_name;
	}

	public void setProfile_name(String profile_name) {
		this.profile_name = profile_name;
	}

	public String getError_msg() {
		return error_msg;
	}

	/**
	 * Null and the starting "" both count as success.
	 */
	public boolean hasError() {
		return error_msg != null && !error_msg.isEmpty();
	}
}
