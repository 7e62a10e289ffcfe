/*
 * Stand-in for the Google Maps API's MarkerOptions (a map renderer that can't be had here): a
 * plain replacement written for this project, not the library itself.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
