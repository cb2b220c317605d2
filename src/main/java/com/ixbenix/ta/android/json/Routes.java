/*
 * Describes one candidate route: its drawn lines, one instruction and one length per leg, the
 * total length in kilometres and miles, and the times with and without traffic. Either gson fills
 * it through the private constructor, or the app builds it from lines, length and times.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One route found: its lines, its legs (instructions and lengths), length and travel times.
 */
public class Routes implements Serializable {
	private int routeType;
	/**
	 * These lists start empty, so a route read without legs or lines gives empty lists, not null.
	 */
	private ArrayList<Polylines> polylines = new ArrayList<Polylines>();
	private ArrayList<String> legsInstructions = new ArrayList<String>();
	private ArrayList<Double> legsLengthsKM = new ArrayList<Double>();
	private double lengthKM;
	private double lengthMI;
	private int travelTimeMins;
	private int travelTimeMinsNoTraffic;
	private String avoidReason = "";

	public int getRouteType() {
		return routeType;
	}

	public void setRouteType(int routeType) {
		this.routeType = routeType;
	}

	public ArrayList<Polylines> getPolylines() {
		return polylines;
	}

	public ArrayList<String> getLegsInstructions() {
		return legsInstructions;
	}

	public ArrayList<Double> getLegsLengthsKM() {
		return legsLengthsKM;
	}

	public double getLengthKM() {
		return lengthKM;
	}

	public void setLengthKM(double lengthKM) {
		this.lengthKM = lengthKM;
	}

	public double getLengthMI() {
		return lengthMI;
	}

	public int getTravelTimeMins() {
		return travelTimeMins;
	}

	public void setTravelTimeMins(int travelTimeMins) {
		this.travelTimeMins = travelTimeMins;
	}

	public int getTravelTimeMinsNoTraffic() {
		return travelTimeMinsNoTraffic;
	}

	public void setTravelTimeMinsNoTraffic(int travelTimeMinsNoTraffic) {
		this.travelTimeMinsNoTraffic = travelTimeMinsNoTraffic;
	}

	public String getAvoidReason() {
		return avoidReason;
	}

	private Routes() {
		// for gson, so that the fields keep their starting values
	}

	public Routes(ArrayList<Polylines> polylines, double lengthKM, int travelTimeMins, int travelTimeMinsNoTraffic) {
		this.polylines = polylines;
		this.lengthKM = lengthKM;
		// Miles come from kilometres at 1.609344 km per mile, so 16.09344 km gives 10.0 mi. Only
		// this constructor sets lengthMI; setLengthKM leaves it as it was.
		this.lengthMI = lengthKM / 1.609344;
		this.travelTimeMins = travelTimeMins;
		this.travelTimeMinsNoTraffic = travelTimeMinsNoTraffic;
	}

	/** Every point of the route in travel order, line after line. */
	public ArrayList<Point> getSortedPoints() {
		// Flattens the lines in list order and each line's points in array order, so lines of 3
		// and 2 points give 5 points; each line needs a non-null points array.
		ArrayList<Point> points = new ArrayList<Point>();
		for (Polylines polyline : polylines) {
			for (Point point : polyline.getPoints()) {
				points.add(point);
			}
		}
		return points;
	}
}
