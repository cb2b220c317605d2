package com.ixbenix.ta.android.json;

import java.io.Serializable;

/**
 * The traffic on the active route, with the alerts to show and play.
 */
public class TrafficResponse {
	/** An alert shown full screen: title, text lines, colours and a sponsor. */
	public static class Alert implements Serializable {
		private String alert_title;
		private String alert_desc;
		private String alert_icon;
		private String bgcolor;
		private String bgimage;
		private String sponsor_text;
		private String sponsor_icon;
		private Text[] text;
		private int alert_dissmissal_time;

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

		@Override
		public String toString() {
			return alert_title + ": " + alert_desc;
		}
	}

	/** One line of an alert's text. */
	public static class Text implements Serializable {
		private String line;

		public String getLine() {
			return line;
		}
	}
}
