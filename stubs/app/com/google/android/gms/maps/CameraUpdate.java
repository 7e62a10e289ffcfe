/*
 * Stand-in for the Google Maps API's CameraUpdate (a map renderer that can't be had here): a
 * plain replacement written for this project, not the library itself.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	public final LatLng target;
	public final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
