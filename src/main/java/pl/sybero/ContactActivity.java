/*
 * Contact screen that offers dial and email actions for fixed resource values, a picker of
 * offices, and a static map. On create it starts the offices loader. When that finishes, the
 * offices fill a MatrixCursor behind the picker, and their names start the geolocation loader,
 * whose coordinates become map markers. Before any markers exist, a first map is loaded once
 * layout gives the image its size. Picking an office opens OfficeActivity with the office id, and
 * tapping the map opens OfficesActivity.
 */
package pl.sybero;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.melbeno.utils.Debug;
import com.melbeno.utils.MyAsyncTaskLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<JSONArray> {
	public static final String EXTRA_OFFICE_ID = "office_id";
	public static final int LOADER_OFFICES = 1;
	public static final int LOADER_GEOLOCATION = 2;

	/**
	 * Backs the offices dialog. It starts with no cursor, gets one in onLoadFinished and is
	 * cleared in onLoaderReset.
	 */
	SimpleCursorAdapter spinnerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		setTitle(R.string.contact_title);
		findViewById(R.id.button_map)
				.setOnClickListener(mapClickListener);
		findViewById(R.id.image_map)
				.setOnClickListener(mapClickListener);
		findViewById(R.id.btn_call).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							// ACTION_DIAL only opens the dialer with the number filled in. If no
							// app handles it, the exception is printed and nothing else happens.
							callIntent.setData(Uri
									.parse("tel:"
											+ getString(R.string.contact_tel)));
							startActivity(callIntent);
						} catch (android.content.ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
					}
				});

		findViewById(R.id.btn_email).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							// Only the recipient is set. The chooser lets the user pick which mail
							// app to use.
							emailIntent
									.putExtra(
											android.content.Intent.EXTRA_EMAIL,
											new String[] { getString(R.string.contact_email) });
							emailIntent.setType("text/plain");
							startActivity(Intent.createChooser(emailIntent,
									getString(R.string.choose_application)));
						} catch (android.content.ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
					}
				});

		// The name column maps to text1, and the cursor's _id column supplies the item ids used
		// when an office is picked.
		spinnerAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_dropdown_item, null,
				new String[] { "name" },
				new int[] { android.R.id.text1 }, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Each row gets the app background color instead of the stock dropdown background.
				v.setBackgroundColor(getResources()
						.getColor(R.color.background));
				return v;
			}
		};
		findViewById(R.id.button_offices)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder ab = new AlertDialog.Builder(ContactActivity.this);
						ab.setAdapter(spinnerAdapter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// getItemId returns the _id column, which holds the office
										// id from the JSON, so OfficeActivity receives it under
										// EXTRA_OFFICE_ID. Before the loader delivers, the adapter
										// has no cursor and the dialog lists nothing.
										startActivity(new Intent(
												ContactActivity.this,
												OfficeActivity.class).putExtra(
												EXTRA_OFFICE_ID,
												spinnerAdapter.getItemId(which)));
									}
								});
						ab.show();
					}
				});
		// Only the offices loader starts here, because the geolocation loader needs its result.
		getSupportLoaderManager().initLoader(LOADER_OFFICES, null, this);

		final ImageView v = (ImageView) findViewById(R.id.image_map);
		ViewTreeObserver vto = v.getViewTreeObserver();
		// The view's size is known only after layout, so the map URL is built in a global layout
		// listener. For a 720x400 view, the request asks for size=720x400.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				((MyApplication) getApplication()).getImageDownloader().load(
						"https://maps.googleapis.com/maps/api/staticmap?"
								+ "sensor=false&size=" + v.getWidth() + "x"
								+ v.getHeight()
								+ "&maptype=roadmap&center=poland&zoom=6")
						.into(v);
				// Removing the listener keeps later layout passes from loading the map again.
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and finishes the activities above it,
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shared by the map button and the map image, so both open the offices list.
	 */
	View.OnClickListener mapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(ContactActivity.this,
					OfficesActivity.class));
		}
	};

	@Override
	public Loader<JSONArray> onCreateLoader(int id, final Bundle bundle) {
		// Any id other than the two constants falls through and returns null.
		MyAsyncTaskLoader<JSONArray> loader = null;
		switch (id) {
		case LOADER_OFFICES:
			loader = new MyAsyncTaskLoader<JSONArray>(this) {
				@Override
				public JSONArray loadInBackground() {
					RestClient restClient = ((MyApplication) getApplication())
							.getRestClient();
					JSONArray offices = restClient
							.getArray("getOffices", DateUtils.DAY_IN_MILLIS, "lang",
									((MyApplication) getApplication())
											.getLanguageCode(), "giveAll", "0");
					return offices;
				}
			};
			break;
		case LOADER_GEOLOCATION:
			loader = new MyAsyncTaskLoader<JSONArray>(this) {
				@Override
				public JSONArray loadInBackground() {
					// The bundle is the args given to initLoader, filled under the addresses key
					// in onLoadFinished.
					String[] addresses = bundle.getStringArray("addresses");
					// Names and values alternate, so the array is twice as long: addresses
					// {"A","B"} become {"addresses[0]","A","addresses[1]","B"}.
					String[] params = new String[addresses.length * 2];
					for (int i = 0; i < addresses.length; i++) {
						params[i * 2] = "addresses[" + i + "]";
						params[(i * 2) + 1] = addresses[i];
					}
					return ((MyApplication) getApplication())
							.getRestClient().postArray("geolocation2",
									DateUtils.DAY_IN_MILLIS, params);
				}
			};
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<JSONArray> loader, JSONArray offices) {
		// A null result from either loader leaves the screen unchanged.
		if (offices == null)
			return;
		Debug.debug(offices);
		switch (loader.getId()) {
		case LOADER_OFFICES:
			// addresses is indexed like offices. A row whose JSON fails adds no cursor row and
			// leaves a null in addresses, because all getters run before addRow.
			final String[] addresses = new String[offices.length()];
			// The cursor adapter requires the _id column. The miasto value is stored as city but
			// never displayed.
			final MatrixCursor c = new MatrixCursor(new String[] { "_id",
					"name", "city" });
			for (int i = 0; i < offices.length(); i++) {
				try {
					JSONObject obj = offices.getJSONObject(i);
					c.addRow(new Object[] { obj.getInt("id"),
							obj.getString("nazwa"), obj.getBoolean("miasto") });
					// Office names are what gets sent for geolocation.
					addresses[i] = obj.optString("nazwa");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// swapCursor hands back the previous cursor without closing it.
			spinnerAdapter.swapCursor(c);
			Bundle args = new Bundle();
			args.putStringArray("addresses", addresses);
			// initLoader reuses an existing loader with this id, so these args take effect only
			// the first time.
			getSupportLoaderManager().initLoader(LOADER_GEOLOCATION, args, this);
			break;
		case LOADER_GEOLOCATION:
			final ImageView v = (ImageView) findViewById(R.id.image_map);
			// Two results give color:blue|52.2,21.0|50.1,19.9| before encoding. A missing lat or
			// lng appears as NaN through optDouble.
			String markers = "color:blue|";
			for (int i = 0; i < offices.length(); i++) {
				try {
					markers += (offices.getJSONObject(i).optDouble("lat") + ","
							+ offices.getJSONObject(i).optDouble("lng") + "|");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				// Encoding keeps the | and , separators from breaking the query string.
				markers = URLEncoder.encode(markers, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// The one-argument encode uses the platform default charset.
				markers = URLEncoder.encode(markers);
			}
			((MyApplication) getApplication()).getImageDownloader().load(
					"https://maps.googleapis.com/maps/api/staticmap?"
							+ "sensor=false&size=" + v.getWidth() + "x"
							+ v.getHeight()
							+ "&maptype=roadmap&zoom=6&markers=" + markers)
					.into(v);
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<JSONArray> loader) {
		// Called for either loader. Clearing the cursor stops the dialog from reading one that the
		// loader has released.
		spinnerAdapter.swapCursor(null);
	}
}
