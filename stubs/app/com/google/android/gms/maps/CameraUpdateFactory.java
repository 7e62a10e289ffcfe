/*
 * Stand-in for the Google Maps API's CameraUpdateFactory (a map renderer that can't be had here):
 * a plain replacement written for this project, not the library itself.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
