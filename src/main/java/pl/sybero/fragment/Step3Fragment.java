/*
 * Shows the third reservation step: a checkable list of additions fetched from the REST service,
 * where the user picks packages, equipment and options and their quantities. A loader calls
 * getAdditions with the current reservation's class, dates and locations. onLoadFinished turns the
 * JSON into a MatrixCursor with package rows first, restores earlier picks from the reservation
 * and checks the matching rows. Clicks update three maps keyed by addition id, one per type, and
 * the adapter's binder reads those maps to show quantities. Selecting a package unchecks the other
 * packages, and the next button copies the maps into the reservation before opening step four.
 */
package pl.sybero.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.utils.Debug;
import com.melbeno.utils.Function;
import com.melbeno.utils.MyAsyncTaskLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sybero.MyApplication;
import pl.sybero.R;
import pl.sybero.ReservationActivity;
import pl.sybero.RestClient;
import pl.sybero.helpers.CurrencyHelper;
import pl.sybero.objects.Addition;

/**
 * Acts as its own loader callbacks, so the fragment both starts the additions request and receives
 * its JSON result.
 */
public class Step3Fragment extends ListFragment implements LoaderManager.LoaderCallbacks<JSONArray> {
    SimpleCursorAdapter listAdapter;
    /**
     * Selected package additions keyed by the server's addition id; an entry means the row is
     * chosen, and its Addition holds the type and quantity.
     */
    HashMap<Long, Addition> additionsPackage = new HashMap<>();
    /**
     * Selected additions of type options, keyed the same way as additionsPackage.
     */
    HashMap<Long, Addition> additionsOptions = new HashMap<>();
    /**
     * Selected additions of type equipment, keyed the same way as additionsPackage.
     */
    HashMap<Long, Addition> additionsEquipment = new HashMap<>();
    private ProgressDialog progressDialog;
    /**
     * Upper-cased currency code, set from the first JSON entry on load and set again from each row
     * the binder handles.
     */
    private String mCurrency;
    /**
     * Cursor columns bound to the row views; the package-row getView relies on this order matching
     * its ViewHolder array.
     */
    private String[] columns = {"name", "price", "max_quantity", "onetime", "description", "promo"};
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
            // With CHOICE_MODE_MULTIPLE the ListView has already toggled the row's checked state
            // before this runs, so isItemChecked gives the new state, and unchecked means
            // deselect.
            Cursor c = (Cursor) listAdapter.getItem(position);
            final long realId = c.getLong(c.getColumnIndexOrThrow("id"));
            final String type = c.getString(c.getColumnIndex("type"));
            boolean isPackage = c.getInt(c.getColumnIndex("package")) == 1;
            int maxQuantity = c.getInt(c.getColumnIndex("max_quantity"));
            if (!((ListView) listView).isItemChecked(position)) {
                // A row whose type is not one of the three known strings is never stored, so it
                // needs no removal.
                switch (type) {
                    case "package":
                        additionsPackage.remove(realId);
                        break;
                    case "equipment":
                        additionsEquipment.remove(realId);
                        break;
                    case "options":
                        additionsOptions.remove(realId);
                        break;
                }
                // Refreshing rebinds the quantity label, so it hides for the removed row.
                listAdapter.notifyDataSetChanged();
            } else if (isPackage) {
                // Unchecks every other package row and drops it from the map, which makes package
                // rows act as one radio group inside the multiple-choice list.
                for (int i = 0; i < listView.getCount(); i++) {
                    Cursor c2 = (Cursor) listAdapter.getItem(i);
                    if (i != position && c2.getInt(c2.getColumnIndex("package")) == 1) {
                        additionsPackage.remove(c2.getLong(c2.getColumnIndexOrThrow("id")));
                        ((ListView) listView).setItemChecked(i, false);
                    }
                }
                additionsPackage.put(realId, new Addition(type, 1));
                listAdapter.notifyDataSetChanged();
            } else if (maxQuantity > 1) {
                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                // Dialog items are the counts 1 to maxQuantity: for maxQuantity 3 they are "1",
                // "2" and "3", and tapping "2" gives position 1, which is stored as quantity 2.
                String[] items = new String[maxQuantity];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i + 1);
                }
                ab.setTitle(R.string.choose_quantity);
                ab.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        switch (type) {
                            case "package":
                                additionsPackage.put(realId, new Addition(type, position + 1));
                                break;
                            case "equipment":
                                additionsEquipment.put(realId, new Addition(type, position + 1));
                                break;
                            case "options":
                                additionsOptions.put(realId, new Addition(type, position + 1));
                                break;
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                });
                ab.setCancelable(true);
                // Dismissing the dialog without a choice undoes the check the ListView already
                // made, so a checked row keeps a stored quantity.
                ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((ListView) listView).setItemChecked(position, false);
                        switch (type) {
                            case "package":
                                additionsPackage.remove(realId);
                                break;
                            case "equipment":
                                additionsEquipment.remove(realId);
                                break;
                            case "options":
                                additionsOptions.remove(realId);
                                break;
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                });
                ab.show();
            } else {
                switch (type) {
                    case "package":
                        additionsPackage.put(realId, new Addition(type, 1));
                        break;
                    case "equipment":
                        additionsEquipment.put(realId, new Addition(type, 1));
                        break;
                    case "options":
                        additionsOptions.put(realId, new Addition(type, 1));
                        break;
                }
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.reservation_step_3);
        // If the additions request is still running when the fragment resumes, a progress dialog
        // is shown; onLoadFinished dismisses it.
        if (getLoaderManager().hasRunningLoaders()) {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.loading), true);
        }
    }

    @Override
    public void onPause() {
        // The dialog is dropped while paused and re-created by onResume if loading has not
        // finished.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.step3, container, false);
        v.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies of the maps go into the reservation, so later clicks here do not change
                // what was saved until next is pressed again; HashMap.clone is shallow, so the
                // Addition objects are shared.
                ReservationActivity.Reservation r = ((ReservationActivity) getActivity()).getCurrentReservation();
                r.additionsPackage = (HashMap<Long, Addition>) additionsPackage.clone();
                r.additionsOptions = (HashMap<Long, Addition>) additionsOptions.clone();
                r.additionsEquipment = (HashMap<Long, Addition>) additionsEquipment.clone();
                ((ReservationActivity) getActivity()).changeFragment(new Step4Fragment());
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader id 0 is reused across recreation, so an existing loader keeps its request instead
        // of starting a new one.
        getLoaderManager().initLoader(0, null, this);
        // The cursor starts as null and is supplied later by onLoadFinished through swapCursor.
        listAdapter = new SimpleCursorAdapter(getActivity(), R.layout.checkable_row, null, columns,
                new int[]{R.id.checkable, R.id.price1, R.id.quantity, R.id.price1_desc, R.id.text2, R.id.promo}, 0) {
            @Override
            public int getViewTypeCount() {
                // Two layouts are used: type 0 for ordinary checkbox rows and type 1 for package
                // rows with a radio layout.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                Cursor c = (Cursor) getItem(position);
                return (c.getInt(c.getColumnIndex("package")) != 1) ? 0 : 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Package rows are inflated and bound here because SimpleCursorAdapter would use
                // checkable_row; the shared binder is tried first, with plain text as the
                // fallback.
                if (getItemViewType(position) == 1) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkable_row_radio, parent, false);
                        ViewHolder viewHolder = new ViewHolder();
                        viewHolder.views = new View[]{
                                convertView.findViewById(R.id.checkable),
                                convertView.findViewById(R.id.price1),
                                convertView.findViewById(R.id.quantity),
                                convertView.findViewById(R.id.price1_desc),
                                convertView.findViewById(R.id.text2),
                                convertView.findViewById(R.id.promo)};

                        convertView.setTag(viewHolder);
                    }

                    Cursor c = (Cursor) getItem(position);

                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    // views[i] matches columns[i], so each view gets the same column it would get
                    // through the from/to arrays.
                    for (int i = 0; i < holder.views.length; i++) {
                        if (!getViewBinder().setViewValue(holder.views[i], c, c.getColumnIndex(columns[i]))) {
                            ((TextView) holder.views[i]).setText(c.getString(c.getColumnIndex(columns[i])));
                        }
                    }
                    return convertView;
                }
                // Ordinary rows use SimpleCursorAdapter's own binding with the from/to arrays and
                // the same view binder.
                return super.getView(position, convertView, parent);
            }
        };
        listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Every bound view refreshes mCurrency from the current row's currency column.
                mCurrency = cursor.getString(cursor.getColumnIndex("currency")).toUpperCase();
                switch (view.getId()) {
                    case R.id.price1:
                        TextView tv = (TextView) view;
                        tv.setText(CurrencyHelper.priceWithLowerCurrencySymbol(getActivity(), cursor.getDouble(columnIndex),
                                cursor.getString(cursor.getColumnIndex("currency"))));
                        return true;
                    case R.id.price1_desc:
                        tv = (TextView) view;
                        // The price1_desc view is bound to the onetime column and shows the
                        // one-time or per-day label instead of the raw flag.
                        tv.setText((cursor.getInt(cursor.getColumnIndex("onetime")) == 1 ? R.string.onetime : R.string.per_day));
                        return true;
                    case R.id.quantity:
                        // the selection maps are keyed by the addition id, not the row id
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                        Addition a = null;
                        switch (cursor.getString(cursor.getColumnIndexOrThrow("type"))) {
                            case "package":
                                a = additionsPackage.get(id);
                                break;
                            case "equipment":
                                a = additionsEquipment.get(id);
                                break;
                            case "options":
                                a = additionsOptions.get(id);
                                break;
                        }
                        // The count and its quantity_text sibling appear only for a selected row
                        // whose max_quantity is not 1, so single-unit rows never show a count.
                        Integer quantity = null;
                        if (a != null) {
                            quantity = a.getQuantity();
                        }
                        if (quantity != null && cursor.getInt(cursor.getColumnIndex("max_quantity")) != 1) {
                            ((TextView) view).setText("" + quantity);
                            view.setVisibility(View.VISIBLE);
                            ((ViewGroup) view.getParent()).findViewById(R.id.quantity_text).setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                            ((ViewGroup) view.getParent()).findViewById(R.id.quantity_text).setVisibility(View.GONE);
                        }
                        return true;
                    case R.id.promo:
                        // The promo badge is visible only when the promo column is 1, which
                        // getPromo sets.
                        if (cursor.getInt(columnIndex) == 1) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                        return true;
                    default:
                        // Views not handled above, such as the name and description text, return
                        // false, so the adapter or the package getView sets their text.
                        if (columnIndex == cursor.getColumnIndex("currency")) {
                            tv = (TextView) view;
                            tv.setText(mCurrency);
                            return true;
                        }
                        return false;

                }
            }
        });
        setListAdapter(listAdapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(onItemClickListener);
    }

    @Override
    public Loader<JSONArray> onCreateLoader(int i, Bundle bundle) {
        // The reservation is read here on the main thread; the background task only reads the
        // captured fields.
        final ReservationActivity.Reservation reservation = ((ReservationActivity) getActivity()).getCurrentReservation();
        return new MyAsyncTaskLoader<JSONArray>(getActivity()) {
            @Override
            public JSONArray loadInBackground() {
                RestClient restClient = ((MyApplication) getContext().getApplicationContext()).getRestClient();
                // Sends the reservation's class id, dates and start and end locations, plus the
                // app's language code, to the getAdditions call.
                JSONArray additions =
                        restClient.getArray("getAdditions",
                                0L,
                                "cache", "0",
                                "lang", ((MyApplication) getContext().getApplicationContext()).getLanguageCode(),
                                "class_id", String.valueOf(reservation.classId),
                                "start_date", reservation.getStartDate(),
                                "end_date", reservation.getEndDate(),
                                "start_location_id", String.valueOf(reservation.startLocation),
                                "end_location_id", String.valueOf(reservation.endLocation)
                        );
                return additions;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<JSONArray> jsonArrayLoader, JSONArray additions) {
        // Closes the progress dialog shown by onResume, if any.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A null result leaves the list and the selections as they were.
        if (additions != null) {
            Debug.debug("ADDITIONS", additions);
            if (additions.length() > 0) {
                // Takes the currency from the first entry; an empty array keeps the previous
                // value.
                mCurrency = additions.optJSONObject(0).optString("waluta").toUpperCase();
            }
            // The _id column that the cursor adapter needs holds the JSON index, so it stays
            // unique after the rows are reordered; the addition id sits in a separate id column.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "id", "name", "price", "max_quantity", "currency", "onetime", "package", "type", "description", "promo"});
            // Two passes over the same array put all package rows first and the rest after, each
            // pass keeping the server's order.
            addValuesToCursorOnCondition(additions, c, new Function<JSONObject, Boolean>() {
                @Override
                public Boolean execute(JSONObject jsonObject) {
                    return jsonObject.optInt("pakiet") == 1;
                }
            });
            addValuesToCursorOnCondition(additions, c, new Function<JSONObject, Boolean>() {
                @Override
                public Boolean execute(JSONObject jsonObject) {
                    return jsonObject.optInt("pakiet") != 1;
                }
            });
            listAdapter.swapCursor(c);

            // Restores picks saved earlier by the next button, so returning to this step shows the
            // same selection; where the reservation has no saved map, the current one is kept.
            ReservationActivity.Reservation reservation = ((ReservationActivity) getActivity()).getCurrentReservation();
            if (reservation.additionsPackage != null) {
                additionsPackage = (HashMap<Long, Addition>) reservation.additionsPackage.clone();
            }
            if (reservation.additionsOptions != null) {
                additionsOptions = (HashMap<Long, Addition>) reservation.additionsOptions.clone();
            }
            if (reservation.additionsEquipment != null) {
                additionsEquipment = (HashMap<Long, Addition>) reservation.additionsEquipment.clone();
            }
            ListView list = getListView();
            int itemsCount = list.getCount();
            // Checks each row whose addition id is in its type's map with a quantity above 0 and
            // unchecks all others, so the checked positions match the maps for the new rows.
            for (int i = 0; i < itemsCount; i++) {

                Cursor c2 = (Cursor) list.getItemAtPosition(i);
                long id = c2.getLong(c2.getColumnIndexOrThrow("id"));
                switch (c2.getString(c2.getColumnIndexOrThrow("type"))) {
                    case "package":
                        if (additionsPackage.containsKey(id) && additionsPackage.get(id).getQuantity() > 0) {
                            list.setItemChecked(i, true);
                        } else {
                            list.setItemChecked(i, false);
                        }
                        break;
                    case "equipment":
                        if (additionsEquipment.containsKey(id) && additionsEquipment.get(id).getQuantity() > 0) {
                            list.setItemChecked(i, true);
                        } else {
                            list.setItemChecked(i, false);
                        }
                        break;
                    case "options":
                        if (additionsOptions.containsKey(id) && additionsOptions.get(id).getQuantity() > 0) {
                            list.setItemChecked(i, true);
                        } else {
                            list.setItemChecked(i, false);
                        }
                        break;
                }
            }
            // Rebinds the rows so the restored quantities appear.
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends to c every entry that passes condition, mapping the JSON keys onto the cursor
     * columns in the order of the column list built in onLoadFinished. The row array is built
     * before addRow, so an entry missing a required key throws and is skipped whole after its
     * stack trace is printed; only opis may be absent, and it becomes an empty string.
     */
    private void addValuesToCursorOnCondition(JSONArray additions, MatrixCursor c, Function<JSONObject, Boolean> condition) {
        JSONObject obj;
        for (int i = 0; i < additions.length(); i++) {
            try {
                obj = additions.getJSONObject(i);
                if (condition.execute(obj)) {
                    c.addRow(new Object[]{i, obj.getInt("id"), obj.getString("nazwa"), obj.getDouble("cena"),
                            obj.getInt("ilosc"), obj.getString("waluta"), obj.getInt("jednorazowa"),
                            obj.getInt("pakiet"), obj.getString("typ"), obj.optString("opis"), getPromo(obj)});
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 only for the entry with id 1 that is also a package; id 1 with pakiet 0, or any
     * other id, gives 0.
     */
    private int getPromo(JSONObject obj) {
        return obj.optInt("id") == 1 && obj.optInt("pakiet") == 1 ? 1 : 0;
    }

    @Override
    public void onLoaderReset(Loader<JSONArray> jsonArrayLoader) {
        // Detaches the cursor when the loader's data is reset, so the list stops reading it.
        listAdapter.swapCursor(null);
    }

    /**
     * Holds a package row's views in the order of columns and is stored as the row view's tag, so
     * a reused view skips the findViewById calls.
     */
    private static class ViewHolder {
        View[] views;
    }

}
