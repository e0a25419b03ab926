/*
 * Lets the user choose a pickup office, a return office and pickup and return date-times, then
 * asks the server for the rental cost and shows it in CalcResultFragment. The office list comes
 * from a loader started in onViewCreated, and onLoadFinished turns its JSON into one cursor shared
 * by both office adapters. The chooser dialogs only record adapter positions. dateStart and
 * dateEnd are shared by the four picker buttons, and the date handlers keep the return on a later
 * day than the pickup. The calculate button checks both positions, maps them to office ids and
 * runs an AsyncTask whose JSON reply becomes the result dialog or an error toast.
 */
package pl.sybero.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melbeno.utils.ApiHelper;
import com.melbeno.utils.MyAsyncTaskLoader;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sybero.MyApplication;
import pl.sybero.R;
import pl.sybero.RestClient;

public class CalculatorFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<JSONArray> {

	/**
	 * Both adapters get the same cursor in onLoadFinished, and their item ids are office ids taken
	 * from its "_id" column.
	 */
	SimpleCursorAdapter adapterLocation1;
	SimpleCursorAdapter adapterLocation2;
	/**
	 * Loading dialog for the office loader. onResume shows it while the loader runs, and onPause
	 * or a finished load dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * These hold adapter positions, not office ids. The value -1 means nothing is chosen yet and
	 * blocks the calculate button.
	 */
	private int selectedLocationPosition1 = -1;
	private int selectedLocationPosition2 = -1;
	/**
	 * Pickup and return moments, both in the Europe/Warsaw zone. When one is pushed onto the other
	 * it is replaced by a clone, so the two never share an instance.
	 */
	Calendar dateStart;
	Calendar dateEnd;
	DateFormat dateFormat;
	DateFormat timeFormat;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.step2, container, false);
		// Pickup defaults to one day and one hour from now, and return to two days after that. At
		// 14:20, for example, pickup is tomorrow at 15:20 and return is three days from today at
		// 15:20.
		dateStart = Calendar.getInstance(TimeZone.getTimeZone("Europe/Warsaw"));
		dateStart.add(Calendar.HOUR_OF_DAY, 1);
		dateStart.add(Calendar.DAY_OF_MONTH, 1);
		dateEnd = (Calendar) dateStart.clone();
		dateEnd.add(Calendar.DAY_OF_MONTH, 2);
		// Both formats use the same zone as the calendars, so the buttons show Warsaw wall-clock
		// time whatever the device zone is.
		dateFormat = android.text.format.DateFormat.getDateFormat(inflater
				.getContext());
		dateFormat
				.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
		timeFormat = android.text.format.DateFormat.getTimeFormat(inflater
				.getContext());
		timeFormat
				.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));

		((Button) v.findViewById(R.id.date_1)).setText(dateFormat
				.format(dateStart.getTime()));
		v.findViewById(R.id.date_1)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					@SuppressLint("NewApi")
					public void onClick(View view) {
						DatePickerDialog d;
						d = new DatePickerDialog(
								getActivity(), new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(
											DatePicker dp, int year, int month,
											int day) {
										// Only year, month and day change here, so the hour and
										// minute picked earlier stay.
										dateStart.set(year, month, day);
										// A return that falls before the pickup, or on the same
										// calendar day, becomes an exact copy of the pickup, time
										// included, and both return buttons are refreshed. So
										// picking the return's own day as the pickup day also
										// moves the return to the pickup's time.
										if (dateEnd.before(dateStart)
												|| (dateEnd.get(Calendar.YEAR) == dateStart.get(Calendar.YEAR) && dateEnd
														.get(Calendar.DAY_OF_YEAR) == dateStart
														.get(Calendar.DAY_OF_YEAR))) {
											dateEnd = (Calendar) dateStart
													.clone();
											((Button) v
													.findViewById(R.id.date_2))
													.setText(dateFormat
															.format(dateEnd
																	.getTime()));
											((Button) v
													.findViewById(R.id.time_2))
													.setText(timeFormat
															.format(dateEnd
																	.getTime()));
										}
										((Button) v.findViewById(R.id.date_1))
												.setText(dateFormat
														.format(dateStart
																.getTime()));
									}
								}, dateStart.get(Calendar.YEAR),
								dateStart.get(Calendar.MONTH),
								dateStart.get(Calendar.DAY_OF_MONTH));
						d.setCancelable(true);
						// Where ApiHelper reports HONEYCOMB, the picker does not offer days before
						// today.
						if (ApiHelper.isApi(ApiHelper.HONEYCOMB))
							d.getDatePicker().setMinDate(
									System.currentTimeMillis());
						d.show();
					}
				});

		((Button) v.findViewById(R.id.date_2)).setText(dateFormat
				.format(dateEnd.getTime()));
		v.findViewById(R.id.date_2)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					@SuppressLint("NewApi")
					public void onClick(View view) {
						DatePickerDialog d;
						d = new DatePickerDialog(
								getActivity(),
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(
											DatePicker dp, int year, int month,
											int day) {
										// This mirrors the pickup rule: a return before the
										// pickup, or on the same day, pulls the pickup onto an
										// exact copy of the return and refreshes both pickup
										// buttons.
										dateEnd.set(year, month, day);
										if (dateEnd.before(dateStart)
												|| (dateEnd.get(Calendar.YEAR) == dateStart.get(Calendar.YEAR) && dateEnd
														.get(Calendar.DAY_OF_YEAR) == dateStart
														.get(Calendar.DAY_OF_YEAR))) {
											dateStart = (Calendar) dateEnd
													.clone();
											((Button) v
													.findViewById(R.id.date_1))
													.setText(dateFormat
															.format(dateStart
																	.getTime()));
											((Button) v
													.findViewById(R.id.time_1))
													.setText(timeFormat
															.format(dateStart
																	.getTime()));
										}
										((Button) v.findViewById(R.id.date_2))
												.setText(dateFormat
														.format(dateEnd
																.getTime()));
									}
								}, dateEnd.get(Calendar.YEAR),
								dateEnd.get(Calendar.MONTH),
								dateEnd.get(Calendar.DAY_OF_MONTH));
						d.setCancelable(true);
						if (ApiHelper.isApi(ApiHelper.HONEYCOMB))
							d.getDatePicker().setMinDate(
									System.currentTimeMillis());
						d.show();
					}
				});

		((Button) v.findViewById(R.id.time_1)).setText(timeFormat
				.format(dateStart.getTime()));
		v.findViewById(R.id.time_1)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TimePickerDialog d;
						// The final true argument selects the 24-hour picker.
						d = new TimePickerDialog(
								getActivity(),
								new TimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker tp,
											int hours, int minutes) {
										// Only the pickup's hour and minute change. Unlike the
										// date handlers, this makes no comparison with the return.
										dateStart.set(Calendar.HOUR_OF_DAY,
												hours);
										dateStart.set(Calendar.MINUTE, minutes);
										((Button) v.findViewById(R.id.time_1))
												.setText(timeFormat
														.format(dateStart
																.getTime()));
									}
								}, dateStart.get(Calendar.HOUR_OF_DAY),
								dateStart.get(Calendar.MINUTE), true);
						d.setCancelable(true);
						d.show();
					}
				});

		((Button) v.findViewById(R.id.time_2)).setText(timeFormat
				.format(dateEnd.getTime()));
		v.findViewById(R.id.time_2)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TimePickerDialog d;
						d = new TimePickerDialog(getActivity(),
								new TimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker tp,
											int hours, int minutes) {
										// Sets the return's hour and minute without touching its
										// date or the pickup.
										dateEnd.set(Calendar.HOUR_OF_DAY,
												hours);
										dateEnd.set(Calendar.MINUTE, minutes);
										((Button) v.findViewById(R.id.time_2))
												.setText(timeFormat
														.format(dateEnd
																.getTime()));
									}
								}, dateEnd.get(Calendar.HOUR_OF_DAY),
								dateEnd.get(Calendar.MINUTE), true);
						d.setCancelable(true);
						d.show();
					}
				});

		((CheckBox) v.findViewById(R.id.check_dropsame))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton cb,
							boolean checked) {
						// While the box is checked, the return chooser is disabled and mirrors the
						// pickup. Unchecking it leaves the copied office selected.
						v.findViewById(R.id.spinner_location2_title)
								.setEnabled(!checked);
						v.findViewById(R.id.spinner_location2).setEnabled(
								!checked);
						// Copying the pickup position lets the -1 check pass; if no pickup office
						// is chosen yet, this stays -1 until one is.
						if (checked) {
							selectedLocationPosition2 = selectedLocationPosition1;
							((Button) v.findViewById(R.id.spinner_location2))
									.setText(((Button) v
											.findViewById(R.id.spinner_location1))
											.getText());
						}
					}
				});

		((Button) v.findViewById(R.id.btn_next))
				.setText(getString(R.string.calculate_cost));
		v.findViewById(R.id.btn_next)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Both positions must be set. While the box is checked, the return
						// position is filled from the pickup chooser.
						if (selectedLocationPosition1 == -1
								|| selectedLocationPosition2 == -1) {
							Toast.makeText(getActivity(),
									R.string.fill_all_fields,
									Toast.LENGTH_SHORT).show();
							return;
						}
						// getItemId reads the "_id" column, which holds the office id stored in
						// onLoadFinished. With the box checked, the return id is the pickup id
						// whatever selectedLocationPosition2 holds.
						final int loc1 = (int) adapterLocation1.getItemId(selectedLocationPosition1);
						final int loc2 = ((CheckBox) v.findViewById(R.id.check_dropsame))
								.isChecked() ? loc1 : (int) adapterLocation2.getItemId(selectedLocationPosition2);
						// doInBackground builds the request from loc1, loc2 and the current date
						// fields directly.
						new AsyncTask<Object, Void, JSONObject>() {
							// This request's own loading dialog, separate from the fragment's
							// loader dialog field.
							private ProgressDialog progressDialog;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progressDialog = ProgressDialog.show(
										getActivity(),
										getString(R.string.please_wait),
										getString(R.string.loading), true);
							}

							@Override
							protected JSONObject doInBackground(
									Object... params) {
								// Returns null when the fragment has no activity, and
								// onPostExecute reports null as an error.
								Activity act = getActivity();
								if (act != null) {
									RestClient c = ((MyApplication) act
											.getApplication()).getRestClient();
									// Dates are sent as year-month-day hour:minute in the
									// calendars' zone. MONTH is zero-based, so index 0 is sent as
									// 01, and 9:05 becomes 09:05. The second argument is 0 here,
									// while the list loaders pass one day in milliseconds.
									return c.getObject(
											"getCalculatorLoc",
											0L,
											"recdate",
											String.format("%4d-%02d-%02d %02d:%02d", dateStart.get(Calendar.YEAR), dateStart.get(Calendar.MONTH) + 1, dateStart.get(Calendar.DAY_OF_MONTH), dateStart.get(Calendar.HOUR_OF_DAY), dateStart.get(Calendar.MINUTE)),
											"retdate",
											String.format("%4d-%02d-%02d %02d:%02d", dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH) + 1, dateEnd.get(Calendar.DAY_OF_MONTH), dateEnd.get(Calendar.HOUR_OF_DAY), dateEnd.get(Calendar.MINUTE)),
											"recloc",
											String.valueOf(loc1),
											"retloc",
											String.valueOf(loc2),
											"lang",
											((MyApplication) act
													.getApplication())
													.getLanguageCode());
								}
								return null;
							}

							@Override
							protected void onPostExecute(
									JSONObject obj) {
								// If the fragment lost its activity meanwhile, nothing is shown.
								Activity act = getActivity();
								if (act != null) {
									if (progressDialog != null
											&& progressDialog
													.isShowing()) {
										progressDialog
												.dismiss();
										progressDialog = null;
									}
									// null means the request produced no object, and it is
									// reported with a generic error toast.
									if (obj == null) {
										Toast.makeText(
												act,
												act.getString(R.string.error), Toast.LENGTH_LONG).show();
									}
									else {
										try {
											// A reply with both cost keys opens the result dialog.
											// Any other reply must carry a message under "blad";
											// without it getString throws and the catch shows the
											// generic toast. A missing "waluta" or a non-numeric
											// cost also ends in that catch.
											if (obj.has("koszt_odbioru") && obj.has("koszt_zwrotu")) {
												Bundle args = new Bundle();
												args.putDouble("odbior", obj.getDouble("koszt_odbioru"));
												args.putDouble("zwrot", obj.getDouble("koszt_zwrotu"));
												args.putString("waluta", obj.getString("waluta"));
												DialogFragment f = new CalcResultFragment();
												f.setArguments(args);
												// The Bundle keys set above must match the ones
												// CalcResultFragment reads.
												f.show(getFragmentManager(), null);
											}
											else {
												Toast.makeText(
														act,
														act.getString(R.string.error) + ": " + obj.getString("blad"),
														Toast.LENGTH_LONG).show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(act, R.string.error, Toast.LENGTH_LONG).show();
										}
									}
								}
							}

						}.execute(loc1, loc2, dateStart, dateEnd);
					}
				});

		// Rows show only the "name" column. The cursor stays null until the loader delivers, and
		// flag 0 registers no content observer.
		adapterLocation1 = new SimpleCursorAdapter(inflater.getContext(),
				android.R.layout.simple_list_item_1, null, new String[] {
						"name", }, new int[] { android.R.id.text1 }, 0);

		v.findViewById(R.id.spinner_location1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder ab = new AlertDialog.Builder(
								getActivity());
						// Lists every office in adapterLocation1. A tap stores the position and
						// writes the office name on the chooser button.
						ab.setAdapter(adapterLocation1,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int position) {
										selectedLocationPosition1 = position;
										// The fragment's root view is fetched again because v in
										// the enclosing click handler is the tapped button.
										View v = getView();
										// getItem returns the adapter's cursor moved to that row,
										// so the name comes from the tapped office.
										Cursor item = (Cursor) adapterLocation1
												.getItem(position);
										((Button) v
												.findViewById(R.id.spinner_location1))
												.setText(item.getString(item
														.getColumnIndex("name")));
										// Keeps the return equal to the pickup while the box is checked.
										if (((CheckBox) v.findViewById(R.id.check_dropsame)).isChecked()) {
											selectedLocationPosition2 = position;
											((Button) v.findViewById(R.id.spinner_location2)).setText(item
													.getString(item.getColumnIndex("name")));
										}
									}
								});
						ab.show();
					}
				});

		v.findViewById(R.id.spinner_location2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder ab = new AlertDialog.Builder(
								getActivity());
						// Works like the pickup chooser but leaves the pickup alone. While the box
						// is checked this button is disabled, so the dialog does not open.
						ab.setAdapter(adapterLocation2,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int position) {
										selectedLocationPosition2 = position;
										View v = getView();
										Cursor item = (Cursor) adapterLocation2
												.getItem(position);
										((Button) v
												.findViewById(R.id.spinner_location2))
												.setText(item.getString(item
														.getColumnIndex("name")));
									}
								});
						ab.show();
					}
				});

		// The return chooser's listener reads this field only on a tap, after it is assigned. Each
		// row's text is disabled while the same-office box is checked, and the box is read through
		// the fragment's current view.
		adapterLocation2 = new SimpleCursorAdapter(inflater.getContext(), android.R.layout.simple_list_item_1, 
				null, new String[] {
					"name", }, new int[] { android.R.id.text1 }, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				v.findViewById(android.R.id.text1).setEnabled(!((CheckBox)CalculatorFragment.this.getView().findViewById(R.id.check_dropsame)).isChecked());
				return v;
			}
		};

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loader starts in onViewCreated, so on first display it is still running here and the
		// dialog appears. The dialog also comes back when a pause interrupted a load.
		if (getLoaderManager().hasRunningLoaders())
			progressDialog = ProgressDialog.show(getActivity(),
					getString(R.string.please_wait),
					getString(R.string.loading), true);
	}

	@Override
	public void onPause() {
		// Dismissed so the dialog does not outlive the visible fragment; onResume shows it again
		// if the loader is still running.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Uses loader id 0 with no arguments. An existing loader with that id is reused, so its
		// last result is delivered again rather than fetched anew.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
		return new MyAsyncTaskLoader<JSONArray>(getActivity()) {

			@Override
			public JSONArray loadInBackground() {
				RestClient c = ((MyApplication) getContext()
						.getApplicationContext()).getRestClient();
				// Requests the office list in the user's language with "giveAll" set to "1",
				// passing one day in milliseconds as the second argument.
				return c.getArray(
						"getOffices",
						DateUtils.DAY_IN_MILLIS,
						"lang",
						((MyApplication) getContext().getApplicationContext())
								.getLanguageCode(), "giveAll", "1");
			}

		};
	}

	@Override
	public void onLoadFinished(Loader<JSONArray> loader, JSONArray offices) {
		// The dialog is dismissed for any result. A null result leaves both adapters unchanged.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (offices != null) {
			// The "_id" column holds the server office id, so getItemId returns it, and "miasto"
			// is stored as 1 or 0 under "city". A row with a missing key or a wrong type is
			// skipped while the rest still load.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "name",
					"city", });
			for (int i = 0; i < offices.length(); i++) {
				try {
					JSONObject obj = offices.getJSONObject(i);
					c.addRow(new Object[] { obj.getInt("id"),
							obj.getString("nazwa"), obj.getBoolean("miasto") ? 1 : 0, });
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			// Both adapters share this one cursor.
			adapterLocation1.swapCursor(c);
			adapterLocation2.swapCursor(c);
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONArray> loader) {
		// Drops the shared cursor from both adapters so neither keeps using it.
		adapterLocation1.swapCursor(null);
		adapterLocation2.swapCursor(null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity title is set on every attach.
		activity.setTitle(R.string.calculator);
	}

}
