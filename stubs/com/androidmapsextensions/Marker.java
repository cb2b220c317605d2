/*
 * Stand-in for android-maps-extensions' Marker (com.androidmapsextensions): a marker on the
 * stand-in map, with its state.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
	private final GoogleMap map;
	private LatLng position;
	private String title;
	private String snippet;
	private Object data;
	private final int clusterGroup;
	private final BitmapDescriptor icon;
	private float rotation;
	private boolean visible = true;

	Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		data = options.data;
		clusterGroup = options.clusterGroup;
		icon = options.icon;
		rotation = options.rotation;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	@SuppressWarnings("unchecked")
	public <T> T getData() {
		return (T) data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getClusterGroup() {
		return clusterGroup;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The stand-in map does not cluster, so no marker stands for a cluster. */
	public boolean isCluster() {
		return false;
	}

	public void remove() {
		// Only takes the marker out of the map's list; nothing is redrawn, since this stub draws
		// nothing.
		map.remove(this);
	}
}
