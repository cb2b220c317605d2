/*
 * Maps one traffic update for the route being driven: the minutes left and an optional Alert.
 * Alert and Text are Serializable, so AlertsManager can put a whole alert into an Intent for
 * AlertActivity.
 */
package com.ixbenix.ta.android.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The traffic on the active route: its lines coloured by speed, the time left (or -1 off the
 * route, -2 arrived), and the alert to show and play, if any.
 */
public class TrafficResponse {
	private ArrayList<Polylines> polylines;
	/**
	 * A caller must test for -1 and -2 before showing this as minutes.
	 */
	private int travelTimeMins;
	/**
	 * Null when no alert comes with this update; AlertsManager.processAlerts returns at once on
	 * null.
	 */
	private Alert alert;

	public ArrayList<Polylines> getPolylines() {
		return polylines;
	}

	public int getTravelTimeMins() {
		return travelTimeMins;
	}

	public Alert getAlert() {
		return alert;
	}

	/** An alert shown full screen: title, text lines, colours and a sponsor. */
	public static class Alert implements Serializable {
		private String id;
		private String alert_title;
		private String alert_desc;
		private String alert_icon;
		private String bgcolor;
		private String bgimage;
		private String sponsor_text;
		private String sponsor_icon;
		/**
		 * Each element holds one line, and the array keeps their order.
		 */
		private Text[] text;
		private int alert_dissmissal_time;
		private Mp3[] mp3;

		/** Names the alert, so that it is shown once. */
		public String getId() {
			return id;
		}

		public String getAlert_title() {
			return alert_title;
		}

		public String getAlert_desc() {
			return alert_desc;
		}

		/** A file name in the app's files. */
		public String getAlert_icon() {
			return alert_icon;
		}

		/** A colour Color.parseColor reads, e.g. "#RRGGBB". */
		public String getBgcolor() {
			return bgcolor;
		}

		public String getBgimage() {
			return bgimage;
		}

		public String getSponsor_text() {
			return sponsor_text;
		}

		public String getSponsor_icon() {
			return sponsor_icon;
		}

		public Text[] getText() {
			return text;
		}

		/** Seconds the alert stays up. */
		public int getAlert_dissmissal_time() {
			return alert_dissmissal_time;
		}

		/** The clips that announce the alert. */
		public Mp3[] getMp3() {
			return mp3;
		}

		@Override
		public String toString() {
			// Title "Crash" and desc "Lane closed" give "Crash: Lane closed".
			return alert_title + ": " + alert_desc;
		}
	}

	/** One line of an alert's text. */
	public static class Text implements Serializable {
		/**
		 * Text is Serializable too, since Alert holds an array of them and must serialise whole.
		 */
		private String line;

		public String getLine() {
			return line;
		}
	}
}
