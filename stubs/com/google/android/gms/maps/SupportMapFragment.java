/*
 * Stand-in for the Google Maps Android API, a renderer that no registry serves as a jar. It draws
 * no map: it takes what OfficesActivity asks of it, and shows each marker as a tappable icon.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout markers = new LinearLayout(inflater.getContext());
		map = new GoogleMap(markers);
		return markers;
	}

	/** Null until the fragment has its view, as with the real map. */
	public GoogleMap getMap() {
		return map;
	}
}
