/*
 * Stand-in for the Google Maps API's Marker (a map renderer that can't be had here): a plain
 * replacement written for this project, not the library itself.
 */
package com.google.android.gms.maps.model;

public class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}
}
