/*
 * One coloured stretch of a route or highway: an array of Points plus a display string. setDisplay
 * changes the colour while the points stay.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;

/**
 * A drawn stretch of line. display is "0xRRGGBB|..." with the colour first.
 */
public class Polylines implements Serializable {
	private Point[] points;
	private String display;

	public Point[] getPoints() {
		return points;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public Polylines(Point[] points, String display) {
		this.points = points;
		this.display = display;
	}
}
