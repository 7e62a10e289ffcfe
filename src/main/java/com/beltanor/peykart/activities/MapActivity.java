/*
 * Reads an EventLocation from the Intent extra "event_location", puts a marker titled with its
 * name at its coordinates on the map fragment, and centres the camera there.
 */
package com.beltanor.peykart.activities;

import android.app.Activity;
import android.os.Bundle;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.EventLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the place of the Intent extra "event_location" on a map, with a marker titled with its
 * name.
 */
public class MapActivity extends Activity {

	/**
	 * This is a Google Maps zoom level; larger values show a smaller area in more detail.
	 */
	private static final float ZOOM = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		EventLocation location = getIntent().getParcelableExtra("event_location");
		LatLng place = new LatLng(location.getLatitude(), location.getLongitude());
		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		map.addMarker(new MarkerOptions().position(place).title(location.getName()));
		// moveCamera jumps straight to the place without animation.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, ZOOM));
	}
}
