/*
 * Shows office locations as markers on a Google map and opens a detail screen when one is tapped.
 * setUpMapIfNeeded obtains the map once, configures it, centres it on a fixed default view and
 * starts LoadOfficesAsyncTask. That task fetches coordinates off the main thread, then on the main
 * thread adds a marker per entry, records each marker's id through onMarkerAdded and zooms to fit
 * them. markerToLocationIdMap is the state shared between the task's results and onMarkerClick.
 */
package pl.sybero;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melbeno.utils.Debug;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficesActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener {

	private static final float DEFAULT_ZOOM = 5;

	private static final LatLng DEFAULT_CENTER_POSITION = new LatLng(52.27552585, 17.998262249999982);

	private GoogleMap mMap;
	
	/**
	 * Filled only by onMarkerAdded as markers are placed; onMarkerClick looks the tapped marker up
	 * here to find which office id to open.
	 */
	private Map<Marker, Long> markerToLocationIdMap = new HashMap<Marker, Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.contact);
		setContentView(R.layout.map);
		setUpMapIfNeeded();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated in onResume so a map that could not be obtained during onCreate is tried again;
		// once mMap is set, the null check makes later calls do nothing.
		setUpMapIfNeeded();
	}

	/**
	 * Sets up the map if it has not already been instantiated, then starts
	 * loading the office markers. Called from {@link #onResume()} as well,
	 * since {@link #onCreate(Bundle)} may not be called again when the user
	 * returns to this activity.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			// getMap can return null, for example when the map services are unavailable; then
			// nothing is configured or loaded, and the next onResume tries again.
			if (mMap != null) {
				mMap.setOnMarkerClickListener(this);
				mMap.getUiSettings().setAllGesturesEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);

				// center map
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_CENTER_POSITION, DEFAULT_ZOOM));

				// Started only when the map is first obtained, so later resumes do not add the
				// markers a second time.
				new LoadOfficesAsyncTask(this).execute();
			}
		}
	}

	public GoogleMap getMap() {
		return mMap;
	}

	public void onMarkerAdded(Marker marker, long locationId) {
		markerToLocationIdMap.put(marker, locationId);
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false for a marker with no known id lets the map apply its default click
		// behaviour; true consumes the click after opening OfficeActivity with the office id.
		boolean res = false;
		
		Long id = markerToLocationIdMap.get(marker);
		
		if (id != null) {
			startActivity(new Intent(this, OfficeActivity.class).putExtra(ContactActivity.EXTRA_OFFICE_ID, id));
			res = true;
		}
		
		return res;
	}

	/**
	 * Holding the activity through a WeakReference keeps a closed activity from being kept alive;
	 * both phases do nothing if it has already been collected.
	 */
	static class LoadOfficesAsyncTask extends AsyncTask<Void, Void, JSONArray> {

		WeakReference<OfficesActivity> activityRef;

		public LoadOfficesAsyncTask(OfficesActivity ctx) {
			activityRef = new WeakReference<OfficesActivity>(ctx);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray res = null;
			OfficesActivity officesActivity = activityRef.get();
			if (officesActivity != null) {
				RestClient restClient = ((MyApplication) officesActivity.getApplication()).getRestClient();
				// Asks the app's RestClient for "getCoords", sending the app's language code as
				// the "lang" parameter; a null result means nothing is drawn.
				res = restClient.getArray("getCoords", DateUtils.DAY_IN_MILLIS, new String[] {
						"lang",
						((MyApplication) officesActivity.getApplication()).getLanguageCode() });
			}

			return res;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			OfficesActivity officesActivity = activityRef.get();
			if (officesActivity != null && result != null && result.length() > 0) {
				GoogleMap map = officesActivity.getMap();

				// The extremes start at the int limits so the first coordinate replaces each one;
				// a single office at 52.2, 17.9 yields bounds covering just that point.
				double minLat = Integer.MAX_VALUE;
				double maxLat = Integer.MIN_VALUE;
				double minLng = Integer.MAX_VALUE;
				double maxLng = Integer.MIN_VALUE;

				for (int i = 0; i < result.length(); i++) {
					try {
						JSONObject lat_lng = result.getJSONObject(i);
						// Entries without a "lat" key are skipped and leave the bounds unchanged;
						// a malformed entry throws JSONException, which is printed, and only that
						// entry is lost.
						if (lat_lng.has("lat")) {
							double lat = lat_lng.getDouble("lat");
							double lng = lat_lng.getDouble("lng");
							MarkerOptions markerOptions = new MarkerOptions()
									.position(new LatLng(lat, lng))
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
							Marker marker = map.addMarker(markerOptions);
							officesActivity.onMarkerAdded(marker, lat_lng.getLong("id"));

							maxLat = Math.max(lat, maxLat);
							minLat = Math.min(lat, minLat);

							maxLng = Math.max(lng, maxLng);
							minLng = Math.min(lng, minLng);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				try {
					LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
					// Animates to the box around all markers with 100 pixels of padding; any
					// exception here, such as the map not yet being laid out, is only logged, and
					// the markers stay at the default camera.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
				} catch (Exception e) {
					Debug.debug("Error while animating camera: " + e.getMessage());
				}
			}
		}

	}

}
