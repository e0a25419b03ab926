/*
 * Shows a list of car classes that a loader fetches through the REST call "getClasses" in the
 * app's language, cached for a day. onViewCreated builds an adapter that adds one disclaimer row
 * after the class rows, plus a binder that formats price and deposit in the class's currency, and
 * then starts the loader. onLoadFinished turns the JSON array into a MatrixCursor and swaps it
 * into the adapter. Tapping a class row opens ReservationActivity with that row's id and name.
 */
package pl.sybero.fragment;

import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.utils.MyAsyncTaskLoader;
import com.melbeno.utils.MyCursorAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sybero.MyApplication;
import pl.sybero.R;
import pl.sybero.ReservationActivity;
import pl.sybero.RestClient;
import pl.sybero.helpers.CurrencyHelper;

public class OfferCarFragment extends ListFragment implements LoaderManager.LoaderCallbacks<JSONArray> {

    /**
     * Created in onViewCreated, so it is null before that; the click handler and the loader
     * callbacks all go through it.
     */
    MyCursorAdapter listAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offer_car, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // ostatni wiersz to informacja o depozycie, nie oferta
        if (position == l.getCount() - 1) {
            // The disclaimer row has no cursor row behind it, so there is nothing to read here.
            return;
        }
        //otwieramy rezerwację z id oferty jako parametrem
        Cursor c = listAdapter.getItem(position);
        // The cursor from getItem sits on the tapped row; id is the row id the list gets from the
        // adapter and is passed on as the long extra class_id.
        startActivity(new Intent(getActivity(), ReservationActivity.class).putExtra("class_id", id).putExtra("class_name", c.getString(c.getColumnIndex("nazwa"))));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String lang = ((MyApplication) getActivity().getApplicationContext()).getLanguageCode();
        if ("pl".equals(lang)) {
            view.findViewById(R.id.not_pl_info).setVisibility(View.GONE);
        }

        // Each column name is bound to the view at the same index, e.g. "cena" to price1 and
        // "depozyt" to price_deposit1; the cursor starts as null and arrives in onLoadFinished.
        listAdapter = new MyCursorAdapter(getActivity(),
                R.layout.offer_car_row,
                null,
                new String[]{"nazwa", "opis", "cena", "obrazURL", "depozyt"},
                new int[]{R.id.text1, R.id.text2, R.id.price1, R.id.image, R.id.price_deposit1}) {
            // dodatkowy wiersz na końcu listy z informacją o depozycie
            @Override
            public int getCount() {
                // One more than the cursor rows: for example, three classes give positions 0 to 3,
                // and position 3 is the disclaimer.
                return super.getCount() + 1;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types stop the ListView from recycling a disclaimer view into a class
                // row, or a class row into the disclaimer.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position == getCount() - 1 ? 1 : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (getItemViewType(position) == 0) {
                    convertView = super.getView(position, convertView, parent);
                } else if (convertView == null) {
                    // A recycled type-1 view is already a disclaimer and holds no data, so it is
                    // returned unchanged.
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.deposit_disclaimer, parent, false);
                }
                return convertView;
            }
        };

        listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int i) {
                // Returning true tells the adapter the view is filled; false lets the adapter bind
                // that column its own way.
                boolean handled = false;
                if (i == cursor.getColumnIndex("cena")) {
                    TextView tv = (TextView) view;
                    try {
                        if (!cursor.isNull(i)) {
                            tv.setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), cursor.getInt(i), cursor.getString(cursor.getColumnIndex("currency"))));
                        } else {
                            // A recycled row must not keep another class's price.
                            tv.setText("");
                        }
                    } catch (NumberFormatException ignored) {
                        // If the value can't be read as a number, the raw text is shown instead.
                        tv.setText(cursor.getString(i));
                    }
                    handled = true;
                } else if (i == cursor.getColumnIndex("depozyt")) {
                    TextView tv = (TextView) view;
                    try {
                        if (!cursor.isNull(i)) {

                            // Only the first row's deposit is shown without the "*" suffix; every
                            // later row gets it.
                            boolean isAClass = cursor.getPosition() == 0;
                            tv.setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), cursor.getInt(i), cursor.getString(cursor.getColumnIndex("currency")), isAClass ? "": "*"));
                        }
                    } catch (NumberFormatException ignored) {
                        tv.setText(cursor.getString(i));
                    }
                    handled = true;
                }
                return handled;
            }
        });


        setListAdapter(listAdapter);

        // Loader id 0; if a loader with this id already exists, its last result is delivered again
        // instead of starting a new request.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<JSONArray> onCreateLoader(int i, Bundle bundle) {
        return new MyAsyncTaskLoader<JSONArray>(getActivity()) {
            @Override
            public JSONArray loadInBackground() {
                RestClient restClient = ((MyApplication) getContext().getApplicationContext()).getRestClient();
                return restClient.getArray("getClasses", DateUtils.DAY_IN_MILLIS, "lang", ((MyApplication) getContext().getApplicationContext()).getLanguageCode(), "cache", "1");
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<JSONArray> jsonArrayLoader, JSONArray jsonArray) {
        // A null result keeps whatever cursor the list already shows.
        if (jsonArray != null) {

            // The column order must match the addRow values below; two JSON keys are renamed on
            // the way, obrazDuzyURL to obrazURL and waluta to currency.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "nazwa", "cena", "obrazURL", "opis", "depozyt", "currency"});
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // An object missing id, nazwa, obrazDuzyURL, opis or waluta throws here and is
                    // left out of the list. A null or absent "cena" is kept as null so the binder
                    // shows no price, and a missing "depozyt" becomes 0.
                    c.addRow(new Object[]{
                            obj.getInt("id"),
                            obj.getString("nazwa"),
                            obj.has("cena") && !obj.isNull("cena")? obj.optInt("cena"): null,
                            obj.getString("obrazDuzyURL"),
                            obj.getString("opis"),
                            obj.optInt("depozyt"),
                            obj.getString("waluta")
                    });

                } catch (JSONException e) {
                    // A bad entry is only logged; the remaining objects are still added.
                    e.printStackTrace();
                }
            }

            listAdapter.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONArray> jsonArrayLoader) {
        // Clears the adapter's data once the loader's result is no longer valid.
        listAdapter.swapCursor(null);
    }
}
