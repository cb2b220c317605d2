/*
 * Maps one incident as the server sends it; its mp3 array suits AlertsManager.processMp3s, which
 * queues the clips in order.
 */
package com.ixbenix.ta.android.json;

/**
 * A traffic incident: where, its icon and the clips that announce it.
 */
public class Incidents {
	private Point location;
	private String icon;
	private Mp3[] mp3;

	public Point getLocation() {
		return location;
	}

	public String getIcon() {
		return icon;
	}

	public Mp3[] getMp3() {
		return mp3;
	}
}
