/*
 * Stand-in for the Google Maps API's MapFragment (a map renderer that can't be had here): a plain
 * replacement written for this project, not the library itself. It shows a blank view; its map
 * keeps the markers and the camera it is given.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View blank = new View(getActivity());
		blank.setBackgroundColor(0xFFE8E4D8);
		return blank;
	}

	/**
	 * Never null here, unlike the library's.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
