/*
 * Maps the camera list, three levels deep: each entry wraps one Camera, which carries its name,
 * last update and a CameraStation with its place and least zoom. Reading a station therefore goes
 * getCameras().get(i).getCameras().getCamera_station().
 */
package com.ixbenix.ta.android.json;

import java.util.ArrayList;

/**
 * The traffic cameras, each as {"cameras": {camera}}.
 */
public class GetAMACamerasResponse {
	private ArrayList<Cameras> cameras;

	public ArrayList<Cameras> getCameras() {
		return cameras;
	}

	/**
	 * Only a wrapper: the camera sits under the key "cameras", the same name as the outer list.
	 */
	public static class Cameras {
		private Camera cameras;

		public Camera getCameras() {
			return cameras;
		}
	}

	public static class Camera {
		private CameraStation camera_station;
		private String updated_at;
		private String cached_name;
		private String name;
		private long camera_station_id;

		public CameraStation getCamera_station() {
			return camera_station;
		}

		/** The time with its offset, e.g. "2026-12-15T08:30:00-0500". */
		public String getUpdated_at() {
			return updated_at;
		}

		public String getCached_name() {
			return cached_name;
		}

		public String getName() {
			return name;
		}

		public long getCamera_station_id() {
			return camera_station_id;
		}
	}

	/**
	 * Latitude and longitude come as numbers here, unlike the text ones of Carparks.
	 */
	public static class CameraStation {
		private int zoom_level;
		private double latitude;
		private double longitude;
		private String location;
		private String town;

		/** The least zoom at which the camera shows. */
		public int getZoom_level() {
			return zoom_level;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public String getLocation() {
			return location;
		}

		public String getTown() {
			return town;
		}
	}
}
