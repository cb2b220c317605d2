/*
 * Describes one scheduled route check to be sent and stored: the device and app it belongs to, the
 * route profile, a start time, an active switch and one flag per weekday. Serializable, so it can
 * be passed whole in an Intent or Bundle. Every value is set field by field, and no setter checks
 * what it receives.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;

/**
 * A route-monitoring notification: which route, when ("HH:mm") and on which days. name identifies it.
 */
public class NotificationData implements Serializable {
	/**
	 * appVersion, deviceId, profileId and isFavourite have setters but no getters here, so this
	 * class writes them for serialisation and never reads them.
	 */
	private String appVersion;
	private String name;
	private String deviceId;
	private String routeName;
	private String profileId;
	private boolean isFavourite;
	private boolean active;
	/**
	 * Stored as given; no setter checks its form or range, so a value such as "25:00" is kept.
	 */
	private String startTime;
	private boolean monday;
	private boolean tuesday;
	private boolean wednesday;
	private boolean thursday;
	private boolean friday;
	private boolean saturday;
	private boolean sunday;

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setIsFavourite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public boolean getMonday() {
		return monday;
	}

	public void setMonday(boolean monday) {
		this.monday = monday;
	}

	public boolean getTuesday() {
		return tuesday;
	}

	public void setTuesday(boolean tuesday) {
		this.tuesday = tuesday;
	}

	public boolean getWednesday() {
		return wednesday;
	}

	public void setWednesday(boolean wednesday) {
		this.wednesday = wednesday;
	}

	public boolean getThursday() {
		return thursday;
	}

	public void setThursday(boolean thursday) {
		this.thursday = thursday;
	}

	public boolean getFriday() {
		return friday;
	}

	public void setFriday(boolean friday) {
		this.friday = friday;
	}

	public boolean getSaturday() {
		return saturday;
	}

	public void setSaturday(boolean saturday) {
		this.saturday = saturday;
	}

	public boolean getSunday() {
		return sunday;
	}

	public void setSunday(boolean sunday) {
		this.sunday = sunday;
	}

	@Override
	public String toString() {
		// Builds a one-line summary: name "Commute", routeName "Home", startTime "07:30", active,
		// with Monday and Friday set, gives "Commute Home at 07:30 on MF"; days not set add
		// nothing.
		return name + " " + routeName + " at " + startTime + (active ? " on " : " off ") + (monday ? "M" : "") + (tuesday ? "T" : "")
				+ (wednesday ? "W" : "") + (thursday ? "T" : "") + (friday ? "F" : "") + (saturday ? "S" : "") + (sunday ? "S" : "");
	}
}
