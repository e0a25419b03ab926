/*
 * First reservation step: it lists car classes from the "getClasses" request, cached for a day,
 * with a deposit disclaimer row at the end. Choosing a class writes its id and name into the
 * ReservationActivity's current reservation, clears the chosen additions if the class changed, and
 * moves on to Step2Fragment. While the loader runs, onResume shows a progress dialog, which
 * onLoadFinished or onPause dismisses. The cursor uses English column names, mapped from the
 * Polish JSON keys in onLoadFinished.
 */
package pl.sybero.fragment;

import android.app.ProgressDialog;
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

import com.melbeno.utils.Debug;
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

public class Step1Fragment extends ListFragment implements LoaderManager.LoaderCallbacks<JSONArray> {

    MyCursorAdapter listAdapter;
    /**
     * Non-null only between onResume finding a running loader and either the load finishing or the
     * fragment pausing.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String lang = ((MyApplication) getActivity().getApplicationContext()).getLanguageCode();
        if ("pl".equals(lang)) {
            view.findViewById(R.id.not_pl_info).setVisibility(View.GONE);
        }


        // Columns bind by index to the views below, e.g. "price" to price1 and "deposit" to
        // price_deposit1; there is no cursor until the load finishes.
        listAdapter = new MyCursorAdapter(getActivity(),
                R.layout.step1_row,
                null,
                new String[]{"name", "description", "price", "imgUrl", "deposit"},
                new int[]{R.id.text1, R.id.text2, R.id.price1, R.id.image, R.id.price_deposit1}) {
            // dodatkowy wiersz na końcu listy z informacją o depozycie
            @Override
            public int getCount() {
                // Adds a position for the disclaimer: for example, 5 classes give 6 rows, with the
                // disclaimer at position 5.
                return super.getCount() + 1;
            }

            @Override
            public int getViewTypeCount() {
                // Separate view types keep recycled disclaimer views and class views apart.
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
                    // The disclaimer view holds no data, so a recycled one is returned as it is.
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.deposit_disclaimer, parent, false);
                }
                return convertView;
            }
        };


        listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){

            @Override
            public boolean setViewValue(View view, Cursor cursor, int i) {
                boolean res = true;
                // Chooses by target view id; every other view returns false and is bound by the
                // adapter.
                switch (view.getId()) {
                    case R.id.price1: {
                        TextView tv = (TextView) view;
                        // There is no null check here: a missing "cena" is stored as 0 by optInt
                        // and shows as a zero price.
                        tv.setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), cursor.getInt(i), cursor.getString(cursor.getColumnIndex("currency"))));
                        break;
                    }
                    case R.id.price_deposit1: {
                        // Only the first class's deposit is shown without the "*" suffix.
                        boolean isAClass = cursor.getPosition() == 0;
                        TextView tv = (TextView) view;
                        // The deposit is stored as a double and getInt keeps only the whole part,
                        // e.g. 1500.75 shows as 1500; a missing deposit is NaN and reads as 0.
                        tv.setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), cursor.getInt(i), cursor.getString(cursor.getColumnIndex("currency")), isAClass ? "": "*"));
                        break;
                    }
                    default:
                        res = false;
                        break;
                }
                return res;
            }
        });


        setListAdapter(listAdapter);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps on the last row, the disclaimer, are ignored.
        if (position != l.getCount() - 1) {
            Cursor c = (Cursor) getListAdapter().getItem(position);
            // The previous class id is read before it is overwritten, so the change can be
            // detected below.
            int oldClassId = ((ReservationActivity) getActivity()).getCurrentReservation().classId;
            // _id holds the JSON "id", narrowed to int for the reservation.
            int newClassId = (int) c.getLong(c.getColumnIndex("_id"));
            ((ReservationActivity) getActivity()).getCurrentReservation().classId = newClassId;
            ((ReservationActivity) getActivity()).getCurrentReservation().className = c.getString(c.getColumnIndex("name"));
            // Additions are cleared only when the class really changes, so picking the same class
            // again keeps them.
            if (newClassId != oldClassId) {
                ((ReservationActivity) getActivity()).getCurrentReservation().additionsPackage.clear();
                ((ReservationActivity) getActivity()).getCurrentReservation().additionsEquipment.clear();
                ((ReservationActivity) getActivity()).getCurrentReservation().additionsOptions.clear();
            }
            ((ReservationActivity) getActivity()).changeFragment(new Step2Fragment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.reservation_step_1);

        // The indeterminate dialog is shown only when the loader manager reports a running loader.
        if (getLoaderManager().hasRunningLoaders()) {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.loading), true);
        }

    }

    @Override
    public void onPause() {
        if (progressDialog != null) {
            // Dismissed on pause so the dialog does not outlive the window; onResume shows it
            // again if loading is still going on.
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onPause();
    }

    @Override
    public Loader<JSONArray> onCreateLoader(int i, Bundle bundle) {
        // The same request as the offer list: the class list in the current language, cached for
        // one day.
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

        // The dialog closes as soon as any result arrives, even a null one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // A null result leaves the current list unchanged.
        if (jsonArray != null) {

            Debug.debug(getClass().getSimpleName(), jsonArray);

            MatrixCursor c = new MatrixCursor(new String[]{"_id", "name", "price", "imgUrl", "description", "deposit", "currency"});
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    c.addRow(new Object[]{
                            obj.getInt("id"),
                            obj.getString("nazwa"),
                            obj.optInt("cena"),
                            obj.getString("obrazDuzyURL"),
                            obj.getString("opis"),
                            obj.optDouble("depozyt"),
                            obj.getString("waluta")
                    });

                } catch (JSONException e) {
                    // A malformed entry is logged and skipped; the rest are still added.
                    e.printStackTrace();
                }
            }
            listAdapter.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONArray> jsonArrayLoader) {
        // Drops the cursor when the loader's data becomes invalid.
        listAdapter.swapCursor(null);
    }
}
