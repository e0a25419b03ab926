/*
 * Office details screen: it loads the office list, finds the entry whose id matches the
 * EXTRA_OFFICE_ID extra, and fills in the name, address, phone and email. The call and email
 * buttons use the values shown. A new intent reuses the same loader id, so opening another office
 * reuses loaded data. Nothing is filled in if no office matches, including when the extra is
 * missing and defaults to 0.
 */
package pl.sybero;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melbeno.utils.Debug;
import com.melbeno.utils.MyAsyncTaskLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficeActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<JSONArray> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.office);
		setTitle(R.string.contact);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first because onLoadFinished reads getIntent for the id. initLoader
		// keeps the existing loader, and LoaderManager delivers its data again if it has any.
		setIntent(intent);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<JSONArray> onCreateLoader(int id, Bundle bundle) {
		// The id and bundle are ignored, since this screen has only one loader.
		return new MyAsyncTaskLoader<JSONArray>(this) {
			@Override
			public JSONArray loadInBackground() {
				RestClient restClient = ((MyApplication) getApplication())
						.getRestClient();
				JSONArray offices = restClient
						.getArray("getOffices", DateUtils.DAY_IN_MILLIS, "lang",
								((MyApplication) getContext()
										.getApplicationContext())
										.getLanguageCode(), "giveAll", "0");
				return offices;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<JSONArray> loader, JSONArray offices) {
		Debug.debug(offices);
		// Logs whether results arrive on the main thread; it is silent while debug logging is off.
		Debug.debug("is ui thread: "
				+ (Looper.getMainLooper() == Looper.myLooper()));
		if (offices == null)
			return;
		long locationId = getIntent().getLongExtra(
				ContactActivity.EXTRA_OFFICE_ID, 0);
		// There is no break after a match, so if ids repeat, the last matching office's fields are
		// shown.
		for (int i = 0; i < offices.length(); i++) {
			try {
				JSONObject obj = offices.getJSONObject(i);
				if (obj.getLong("id") == locationId) {
					Debug.debug("location found", obj);
					((TextView) findViewById(R.id.name)).setText(obj
							.getString("nazwa"));
					((TextView) findViewById(R.id.text_address1))
							.setText((obj.getString("adres") + "\n"
									+ obj.getString("kodPocztowy") + " " + obj
									.getString("miejscowosc")));
					// Limit -1 keeps trailing empty pieces. For example, ",123,456" yields the
					// pieces "", "123" and "456".
					String[] phones = obj.getString("telefon").split(",", -1);
					// The first entry that is not empty is the one shown and dialed.
					for (String phone : phones) {
						// If every piece is blank, the phone text and the call button keep their
						// state from the layout.
						if (phone.trim().length() == 0)
							continue;
						((TextView) findViewById(R.id.contact_tel))
								.setText(phone.trim());
						findViewById(R.id.btn_call).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Intent callIntent = new Intent(
													Intent.ACTION_DIAL);
											// Dials whatever the text view shows at click time.
											callIntent.setData(Uri
													.parse("tel:"
															+ ((TextView) findViewById(R.id.contact_tel))
																	.getText()));
											startActivity(callIntent);
										} catch (android.content.ActivityNotFoundException ex) {
											ex.printStackTrace();
										}
									}
								});
						break;
					}
					((TextView) findViewById(R.id.contact_email)).setText(obj
							.getString("email"));

					// The address is read from the view at click time, matching the email set just
					// above.
					findViewById(R.id.btn_email).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										final Intent emailIntent = new Intent(
												android.content.Intent.ACTION_SEND);
										emailIntent
												.putExtra(
														android.content.Intent.EXTRA_EMAIL,
														new String[] { ((TextView) findViewById(R.id.contact_email))
																.getText()
																.toString() });
										emailIntent.setType("text/plain");
										startActivity(Intent.createChooser(
												emailIntent,
												getString(R.string.choose_application)));
									} catch (android.content.ActivityNotFoundException ex) {
										ex.printStackTrace();
									}
								}
							});
				}
			} catch (JSONException e) {
				// A malformed entry is skipped and the search moves on to the next one.
				e.printStackTrace();
			}
		}
	}

	/**
	 * No adapter or cursor holds this loader's data, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<JSONArray> loader) {

	}

}
