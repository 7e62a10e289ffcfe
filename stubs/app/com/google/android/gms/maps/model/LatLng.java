/*
 * Stand-in for the Google Maps API's LatLng (a map renderer that can't be had here): a plain
 * replacement written for this project, not the library itself.
 */
package com.google.android.gms.maps.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Kept as given; the library clamps latitude and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
