/*
 * Stand-in for the Google Maps Android API, a renderer that no registry serves as a jar. It draws
 * no map: it keeps what OfficesActivity asks of it, and shows each marker as a tappable icon.
 */
package com.google.android.gms.maps;

public class UiSettings {
	private boolean gesturesEnabled;
	private boolean myLocationButtonEnabled;

	public void setAllGesturesEnabled(boolean enabled) {
		gesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
