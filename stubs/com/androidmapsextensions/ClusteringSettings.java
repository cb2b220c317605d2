/*
 * Stand-in for android-maps-extensions' ClusteringSettings (com.androidmapsextensions): keeps the
 * settings; the stand-in map does no clustering of its own.
 */
package com.androidmapsextensions;

public class ClusteringSettings {
	private double clusterSize = 180;
	private boolean addMarkersDynamically;

	/**
	 * Stored but never read in this stub, while the library's map uses it to size the clusters it
	 * draws.
	 */
	public ClusteringSettings clusterSize(double clusterSize) {
		this.clusterSize = clusterSize;
		return this;
	}

	public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
		this.addMarkersDynamically = addMarkersDynamically;
		return this;
	}
}
