/*
 * Lists rental add-ons, each with a name, a price, a description and a promo marker. A loader
 * started in onViewCreated fetches the add-on JSON, and onLoadFinished turns it into a
 * MatrixCursor. The adapter's ViewBinder formats each price with its row's currency and shows or
 * hides the promo view. The not_pl_info view is hidden only when the app language is "pl".
 */
package pl.sybero.fragment;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbeno.utils.Debug;
import com.melbeno.utils.MyAsyncTaskLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sybero.MyApplication;
import pl.sybero.R;
import pl.sybero.RestClient;
import pl.sybero.helpers.CurrencyHelper;

public class OfferAdditionFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<JSONArray> {
	SimpleCursorAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.offer_addon, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if ("pl".equals(((MyApplication) getActivity().getApplicationContext()).getLanguageCode())) {
			view.findViewById(R.id.not_pl_info).setVisibility(View.GONE);
		}
		// The four columns map in order to the four views. "currency" is not bound to a view; the
		// binder reads it when formatting the price.
		listAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.addon_row, null, new String[] { "name", "price",
						"description", "promo" }, new int[] { R.id.text1,
						R.id.price1, R.id.text2, R.id.promo }, 0);
		listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// Returning true means the binder filled the view itself. Returning false, as for
				// text1 and text2, lets the adapter bind their text.
				switch (view.getId()) {
				case R.id.price1:
					TextView tv = (TextView) view;
					String currency = cursor.getString(cursor
							.getColumnIndex("currency"));
					tv.setText(CurrencyHelper.priceWithLowerCurrencySymbol(
							getActivity(), cursor.getDouble(columnIndex),
							currency));
					return true;
				case R.id.promo:
					// Only the value 1 from getPromo shows the marker; 0 hides it.
					if (cursor.getInt(columnIndex) == 1) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				return false;
			}

		});
		setListAdapter(listAdapter);
		// The loader starts after the adapter is set, so onLoadFinished always has listAdapter to
		// swap into.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
		return new MyAsyncTaskLoader<JSONArray>(getActivity()) {

			@Override
			public JSONArray loadInBackground() {
				RestClient c = ((MyApplication) getContext()
						.getApplicationContext()).getRestClient();
				// Requests the add-ons in the current language, passing one day in milliseconds as
				// the second argument.
				return c.getArray(
						"getAdditions",
						DateUtils.DAY_IN_MILLIS,
						"lang",
						((MyApplication) getContext().getApplicationContext())
								.getLanguageCode());
			}

		};
	}

	@Override
	public void onLoadFinished(Loader<JSONArray> loader, JSONArray additions) {
		// A null result leaves the list as it was.
		if (additions != null) {
			Debug.debug(additions);
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "name",
					"price", "currency", "description", "promo" });
			for (int i = 0; i < additions.length(); i++) {
				try {
					JSONObject obj = additions.getJSONObject(i);
					// Each row's _id is its list index. A missing name, price or currency throws
					// and skips that row, but a missing "opis" does not.
					c.addRow(new Object[] { i, obj.getString("nazwa"),
							obj.getDouble("cena"), obj.getString("waluta"),
							obj.optString("opis"), getPromo(obj), });
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			listAdapter.swapCursor(c);
		}
	}

	private int getPromo(JSONObject obj) {
		// Returns 1 when the item has id 1 and pakiet 1, or when its name, ignoring case, is the
		// safety package in Polish or English. For example, "Safety Package" gives 1. A missing id
		// or pakiet counts as 0.
		return (obj.optInt("id") == 1 && obj.optInt("pakiet") == 1)
				|| "pakiet bezpieczeństwo".equalsIgnoreCase(obj
						.optString("nazwa"))
				|| "safety package".equalsIgnoreCase(obj.optString("nazwa")) ? 1
				: 0;
	}

	@Override
	public void onLoaderReset(Loader<JSONArray> loader) {
		// Clears the list so the adapter stops using the loader's cursor.
		listAdapter.swapCursor(null);
	}
}
