/*
 * Stand-in for the Google Maps Android API, a renderer that no registry serves as a jar. It draws
 * no map: it takes what OfficesActivity asks of it, and shows each marker as a tappable icon.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final ViewGroup markerViews;
	private final UiSettings uiSettings = new UiSettings();
	private OnMarkerClickListener onMarkerClickListener;

	GoogleMap(ViewGroup markerViews) {
		this.markerViews = markerViews;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
	}

	public void animateCamera(CameraUpdate update) {
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker();
		ImageView icon = new ImageView(markerViews.getContext());
		icon.setImageResource(options.getIcon().getResourceId());
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMarkerClickListener != null) {
					onMarkerClickListener.onMarkerClick(marker);
				}
			}
		});
		markerViews.addView(icon);
		return marker;
	}
}
