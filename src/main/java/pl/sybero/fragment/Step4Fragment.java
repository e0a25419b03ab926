/*
 * Shows the cost breakdown for the reservation being built and lets the user jump back to earlier
 * steps. Loader 0 sends the reservation's class, dates, locations, language and chosen additions
 * to the REST "getCost" call in the background. onLoadFinished turns the JSON answer into a
 * MatrixCursor of summary rows and fills two footer rows with the total and the deposit. The
 * adapter's binder formats each row and wires its change button to Step1, Step2 or Step3. A
 * progress dialog covers the running loader between onResume and either onPause or the arrival of
 * data.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeno.utils.Debug;
import com.melbeno.utils.JsonParserHelper;
import com.melbeno.utils.MyAsyncTaskLoader;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.sybero.MyApplication;
import pl.sybero.R;
import pl.sybero.ReservationActivity;
import pl.sybero.RestClient;
import pl.sybero.helpers.CurrencyHelper;
import pl.sybero.helpers.DateParser;
import pl.sybero.objects.Addition;

public class Step4Fragment extends ListFragment implements LoaderManager.LoaderCallbacks<JSONObject> {
	private ProgressDialog progressDialog;
	SimpleCursorAdapter listAdapter;
	private DateParser dateParser = new DateParser();
	/**
	 * Two footer rows: index 0 shows the total cost (blue styling), index 1 the deposit; both are
	 * inflated in onCreateView and filled by setupFooterView.
	 */
	private View[] mFooters;
	
	/**
	 * Values of the cursor's "type" column; they pick the step the row's change button opens and
	 * how its price is formatted, while rows with type 0 get no button.
	 */
	public final static int TYPE_PERIOD = 1;
	public final static int TYPE_CAR = 2;
	public final static int TYPE_ADDITIONS = 3;
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.reservation_step_4);
		// The dialog appears only while the cost request is still in flight, so returning to the
		// fragment after the data has arrived shows none.
		if (getLoaderManager().hasRunningLoaders()) {
			progressDialog = ProgressDialog.show(getActivity(),
					getString(R.string.please_wait),
					getString(R.string.loading), true);
		}
	}
	
	@Override
	public void onPause() {
		// Dismissed so the dialog does not outlive the window; onResume shows it again if the
		// loader is still running.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is cleared before footers are added because ListView on older platform
		// versions accepts footers only while no adapter is set; it is set again afterwards.
		setListAdapter(null);
		if (mFooters != null) {
			for (View footer : mFooters) {
				getListView().addFooterView(footer);
			}
		}
		setListAdapter(listAdapter);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.step4, container, false);
		if ("pl".equals(((MyApplication)getActivity().getApplicationContext()).getLanguageCode())) {
			v.findViewById(R.id.not_pl_info2).setVisibility(View.GONE);
		}
		v.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((ReservationActivity)getActivity()).changeFragment(new Step5Fragment());
			}
		});
		
		mFooters = new View[2];
		mFooters[0] = inflater.inflate(R.layout.step4_footerrow, null);
		// 2 dp converted to pixels and rounded to nearest: at density 1.5, 2 * 1.5 + 0.5 = 3.5
		// becomes 3.
		mFooters[0].findViewById(R.id.divider).getLayoutParams().height = (int)(2 * getResources().getDisplayMetrics().density + 0.5);
		mFooters[0].findViewById(R.id.divider).setBackgroundResource(R.drawable.divider_blue);
		((TextView)mFooters[0].findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.new_blue));
		((TextView)mFooters[0].findViewById(R.id.text3)).setTextColor(getResources().getColor(R.color.new_blue));
		
		mFooters[1] = inflater.inflate(R.layout.step4_footerrow, null);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Maps cursor columns to row views; "_id" and "currency" are not bound directly, but the
		// binder reads "currency" when formatting prices.
		listAdapter = new SimpleCursorAdapter(getActivity(), R.layout.step4_row, null, 
				new String[] { "text1", "text2", "price", "text4", "type", "divider" }, 
				new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.btn_change, R.id.divider }, 0);
		listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Returning true tells the adapter this binder handled the view; false lets the
				// adapter's default binding set the text.
				boolean done = true;
				switch (view.getId()) {
				
				case R.id.text2:
					String text2 = cursor.getString(columnIndex);
					// An empty subtitle collapses its view so the row leaves no blank line.
					if (TextUtils.isEmpty(text2)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
					((TextView)view).setText(text2);
					break;

				case R.id.divider:
					// A 1 shows the divider and a 0 hides it; onLoadFinished gives 0 only to the
					// preparation-cost row.
					if(cursor.getInt(columnIndex) == 0) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
					break;

				default:
					// The "type" column is bound to the change button. Period opens Step2, car
					// opens Step1 and additions opens Step3. Any other value, such as 0, hides the
					// button and clears its listener, so a recycled row keeps no stale handler.
					if (columnIndex == cursor.getColumnIndex("type")) {
						switch(cursor.getInt(columnIndex)) {
						
						case TYPE_PERIOD:
							view.setVisibility(View.VISIBLE);
							view.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									((ReservationActivity)getActivity()).changeFragment(new Step2Fragment());
								}
							});
							break;

						case TYPE_CAR:
							view.setVisibility(View.VISIBLE);
							view.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									((ReservationActivity)getActivity()).changeFragment(new Step1Fragment());
								}
							});
							break;
							
						case TYPE_ADDITIONS:
							view.setVisibility(View.VISIBLE);
							view.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									((ReservationActivity)getActivity()).changeFragment(new Step3Fragment());
								}
							});
							break;
							
						default:
							view.setVisibility(View.GONE);
							view.setOnClickListener(null);
							break;
						}
					} else if (columnIndex == cursor.getColumnIndex("price")) {
						// The price column is formatted by row type: for a period row it holds a
						// day count taken from "okres", not money.
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						switch(type) {
						case TYPE_PERIOD:
							int quantity = 0;
							String text = cursor.getString(columnIndex);
							try {
								// If parsing fails, quantity stays 0 and selects the zero plural
								// form, while the raw text is still shown, e.g. "5" gives "5 "
								// plus the plural for 5.
								quantity = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								Debug.error("period parse error " + e);
							}
							((TextView)view).setText(CurrencyHelper.lowerSuffix(text + " ", getResources().getQuantityString(R.plurals.days, quantity)));
							break;
							
						default:
							double price = cursor.getDouble(columnIndex);
							String currency = cursor.getString(cursor.getColumnIndex("currency"));
							((TextView)view).setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), price, currency, false));
							break;
						}
					} else if (columnIndex == cursor.getColumnIndex("text4")) {
						// Every row built in onLoadFinished puts null here, so this view stays
						// hidden.
						String text = cursor.getString(columnIndex);
						if (text != null) {
							((TextView)view).setText(text);
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					} else {
						// Columns not handled above, such as text1, fall back to the adapter's
						// default text binding.
						done = false;
					}
					break;
				}
				return done;
			}
		});
		setListAdapter(listAdapter);
		// initLoader reuses an existing loader with id 0, so a recreated view receives the cached
		// result instead of sending a new request.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

		// Taken on the main thread so the background task does not need the activity.
		final ReservationActivity.Reservation reservation = ((ReservationActivity)getActivity()).getCurrentReservation();
		
		return new MyAsyncTaskLoader<JSONObject>(getActivity()) {

			@Override
			public JSONObject loadInBackground() {
				RestClient restClient = ((MyApplication)getContext().getApplicationContext()).getRestClient();
				// Flat list of alternating keys and values: even positions are keys, odd positions
				// their values.
				LinkedList<String> params = new LinkedList<String>();
				
				params.add("class_id");
				params.add(String.valueOf(reservation.classId));
				params.add("end_date");
				params.add(reservation.getEndDate());
				params.add("start_date");
				params.add(reservation.getStartDate());
				params.add("start_location");
				params.add(String.valueOf(reservation.startLocation));
				params.add("end_location");
				params.add(String.valueOf(reservation.endLocation));
				params.add("lang");
				params.add(((MyApplication)getContext().getApplicationContext()).getLanguageCode());
				
				// The counter runs across all three maps, so each addition key gets one more
				// trailing dot than the previous one, and keys stay distinct.
				int level = 0;
				level = addParamsFromMap(params, reservation.additionsPackage, level);
				level = addParamsFromMap(params, reservation.additionsEquipment, level);
				addParamsFromMap(params, reservation.additionsOptions, level);
				
				String[] array = new String[params.size()];
				params.toArray(array);
				return restClient.getObject("getCost", 0L, array);
			}
			
			// Appends one pair per "package" addition and one pair per unit of quantity for
			// "equipment" or "options"; other types add nothing. Example from level 0: a package
			// with id 7, then equipment with id 3 and quantity 2, gives "package"=7,
			// "equipment[]."=3 and "equipment[].."=3, and the method returns 3.
			private int addParamsFromMap(LinkedList<String> params, Map<Long, Addition> additions, int level) {
				for (Map.Entry<Long, Addition> e : additions.entrySet()) {
					switch(e.getValue().getType()) {
					case "package":
						String key = "package";
						for (int j = 0; j < level; j++) {
							key += ".";
						}
						++level;
						Debug.debug("Adding " + key + "=" + String.valueOf(e.getKey()));
						params.add(key);
						params.add(String.valueOf(e.getKey()));
						break;
						
					case "equipment":
					case "options":
						for (int i = 0; i < e.getValue().getQuantity(); ++i) {
							key = e.getValue().getType() + "[]";
							for (int j = 0; j < level; j++) {
								key += ".";
							}
							++level;
							Debug.debug("Adding " + key + "=" + String.valueOf(e.getKey()));
							params.add(key);
							params.add(String.valueOf(e.getKey()));
						}
						break;
					}
				}
				return level;
			}
			
		};
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject d) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		Debug.debug(d);
		
		try {
			// An explicit false "status" means an error: its "blad_loc" message is shown and the
			// list stays unchanged. A missing status is treated as success.
			if (d.has("status") && !d.getBoolean("status")) {
				Toast.makeText(getActivity(), d.getString("blad_loc"), Toast.LENGTH_LONG).show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ReservationActivity.Reservation reservation = ((ReservationActivity)getActivity()).getCurrentReservation();
		
		// Column order must match every addRow array below; "_id" is the id column that cursor
		// adapters read.
		String names[] = new String[] { "_id", "text1", "text2", "price", "text4", "currency", "type", "divider" };
		
		MatrixCursor c = new MatrixCursor(names);
		
		try {
			int id = 0;
			String currency = d.getString("waluta");
			c.addRow(new Object[] {id++, getString(R.string.period), dateParser.parseDate(reservation.getStartDate()) + " - " + dateParser.parseDate(reservation.getEndDate()), d.getInt("okres"), null, currency, TYPE_PERIOD, 1});
			c.addRow(new Object[] {id++, getString(R.string.car), reservation.className, d.getDouble("wynajem"), null, currency, TYPE_CAR, 1});
			// Pick-up and drop-off fees are merged into one row with no change button, added only
			// when either fee is positive, e.g. 50 and 0 gives one row of 50.
			if (d.getDouble("odbior") > 0 || d.getDouble("zwrot") > 0) {
				c.addRow(new Object[] {id++, getString(R.string.pick_up_and_drop_off), "", d.getDouble("odbior") + d.getDouble("zwrot"), null, currency, 0, 1});
			}
			// "dodatki" is read as a string and parsed by the helper; the additions row appears
			// only for a positive sum.
			double additions = JsonParserHelper.parseDouble(d.getString("dodatki"));
			if (additions > 0) {
				c.addRow(new Object[] {id++, getString(R.string.additional_equipment2), "", additions, null, currency, TYPE_ADDITIONS, 1});
			}
			c.addRow(new Object[] {id++, getString(R.string.preparation_cost), "", d.getDouble("przygotowawcza"), null, currency, 0, 0});
			setupFooterView(0, getString(R.string.total_cost), d.getDouble("calkowity"), currency);
			setupFooterView(1, getString(R.string.deposit), d.getDouble("depozyt"), currency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		listAdapter.swapCursor(c);
	}
	
	/**
	 * Fills the footer at the given index and makes it visible; position must be 0 or 1.
	 */
	private void setupFooterView(int position, String title, double price, String currency) {
		((TextView)mFooters[position].findViewById(R.id.text1)).setText(title);
		((TextView)mFooters[position].findViewById(R.id.text3)).setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), price, currency));
		mFooters[position].setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
		listAdapter.swapCursor(null);
	}
	
}
