/*
 * Runs the second reservation step, where the user picks pickup and return dates, times and
 * offices before moving on to Step3Fragment. onCreateView seeds the start and end Calendars from
 * the activity's current reservation or from defaults. It then wires date, time and office pickers
 * that edit those Calendars and the selected positions, and getMinTime sets a lead time of 24.5
 * hours. The office list comes from the loader started in onViewCreated; onLoadFinished turns the
 * JSON array into one cursor shared by both adapters, then restoreSelection maps stored office ids
 * back to list positions. The next button writes everything back to the reservation only when both
 * positions are set.
 */
package pl.sybero.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melbeno.utils.ApiHelper;
import com.melbeno.utils.MyAsyncTaskLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sybero.MyApplication;
import pl.sybero.R;
import pl.sybero.ReservationActivity;
import pl.sybero.RestClient;

/**
 * Acts as its own loader callback, so the office list from the loader with id 0 arrives in
 * onLoadFinished on this fragment.
 */
public class Step2Fragment extends Fragment implements LoaderManager.LoaderCallbacks<JSONArray> {
	/**
	 * Adapter dla listy lokalizacji wypożyczenia
	 */
	SimpleCursorAdapter adapterLocation1;

	/**
	 * Adapter dla listy lokalizacji zwrotu
	 */
	SimpleCursorAdapter adapterLocation2;
	/**
	 * Pozycja na liście zaznaczonej lokalizacji wypożyczenia
	 */
	private int selectedLocationPosition1 = -1;
	/**
	 * Pozycja na liście zaznaczonej lokalizacji zwrotu
	 */
	private int selectedLocationPosition2 = -1;
	/**
	 * Format daty na przyciskach
	 */
	DateFormat dateFormat;
	/**
	 * Format czasu na przyciskach
	 */
	DateFormat timeFormat;
	/**
	 * Początek wypożyczenia
	 */
	Calendar dateStart;

	/**
	 * Koniec wypożyczenia
	 */
	Calendar dateEnd;

	/**
	 * Tymczasowa data wypożyczenia
	 */
	Calendar dateTempStart;
	/**
	 * Tymczasowa data zwrotu
	 */
	Calendar dateTempEnd;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.step2, container, false);
		
		// Reading the shared reservation lets a return to this step show earlier choices; saved
		// dates are cloned, so edits here do not touch the reservation until the next button
		// stores them.
		ReservationActivity.Reservation reservation = ((ReservationActivity)getActivity()).getCurrentReservation();
		if (reservation.startDate != null)
			dateStart = (Calendar) reservation.startDate.clone();
		else {
			// With no saved start, the default is tomorrow at the current time, moved forward 30
			// minutes and then up to the next quarter hour.
			dateStart = Calendar.getInstance(TimeZone.getTimeZone("Europe/Warsaw"));
			dateStart.add(Calendar.DATE, 1);
			// Zaokrąglenie do najbliższego kwadransa (w górę)
			int minute = dateStart.get(Calendar.MINUTE);
			// The remainder is taken before the 30 minutes are added, and 30 is a multiple of 15,
			// so the result still lands on a quarter: 10:07 gives remainder 7, then 10:37 plus 8
			// is 10:45, while 10:15 gives remainder 0 and ends at 10:45.
			int modulo15 = minute % 15;
			dateStart.add(Calendar.MINUTE, 30);
			if (modulo15 != 0)
				dateStart.add(Calendar.MINUTE, 15 - modulo15);
		}
		// Without a saved end, the return defaults to two days after the start at the same time of
		// day.
		if (reservation.endDate != null)
			dateEnd = (Calendar) reservation.endDate.clone();
		else {
			dateEnd = (Calendar) dateStart.clone();
			// Domyślnie zwrot 2 dni później
			dateEnd.add(Calendar.DATE, 2);
		}
		
		// Format daty zależny od lokalizacji
		dateFormat = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale);
		// Both formatters use the same zone as the Calendars, so the button labels show that
		// zone's wall-clock time whatever the device zone is.
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
		// The time format follows the device's 12 or 24 hour setting.
		timeFormat = android.text.format.DateFormat.getTimeFormat(inflater.getContext());
		timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
		
		((Button)v.findViewById(R.id.date_1)).setText(dateFormat.format(dateStart.getTime()));
		v.findViewById(R.id.date_1).setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View view) {
				DatePickerDialog d = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker dp, int year, int month, int day) {
						// Zmiany najpierw na temp, żeby móc sprawdzić ograniczenia
						dateTempStart = (Calendar)dateStart.clone();
						// set(year, month, day) changes only the date fields, so the start keeps
						// its hour and minute; month is zero-based in both DatePicker and
						// Calendar.
						dateTempStart.set(year, month, day);
						// A rejected date leaves dateStart unchanged and only shows a toast.
						if (dateTempStart.getTimeInMillis() < getMinTime()) {
							Toast.makeText(getActivity(), getString(R.string.collection_too_early), Toast.LENGTH_SHORT).show();
						} else {
							dateStart = (Calendar)dateTempStart.clone();
							((Button)v.findViewById(R.id.date_1)).setText(dateFormat.format(dateStart.getTime()));
							((Button)v.findViewById(R.id.time_1)).setText(timeFormat.format(dateStart.getTime()));
							// Any accepted start date resets the return to two days later at the
							// same time, dropping a return date the user chose earlier.
							dateEnd = (Calendar)dateStart.clone();
							// Domyślnie 2 dni później
							dateEnd.add(Calendar.DATE, 2);
							((Button)v.findViewById(R.id.date_2)).setText(dateFormat.format(dateEnd.getTime()));
							((Button)v.findViewById(R.id.time_2)).setText(timeFormat.format(dateEnd.getTime()));
						}
					}
				}, dateStart.get(Calendar.YEAR), dateStart.get(Calendar.MONTH), dateStart.get(Calendar.DAY_OF_MONTH));
				d.setCancelable(true);
				// On Honeycomb and later the picker also greys out past days; that limit is looser
				// than getMinTime, so the check in onDateSet still decides.
				if (ApiHelper.isApi(ApiHelper.HONEYCOMB))
					d.getDatePicker().setMinDate(System.currentTimeMillis());
				d.show();
			}
		});
		((Button)v.findViewById(R.id.date_2)).setText(dateFormat.format(dateEnd.getTime()));
		v.findViewById(R.id.date_2).setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View view) {
				DatePickerDialog d = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker dp, int year, int month, int day) {
						// Zmiany najpierw na temp, żeby móc sprawdzić ograniczenia
						dateTempEnd = (Calendar)dateEnd.clone();
						dateTempEnd.set(year, month, day);
						// dateEnd itself is changed only after this lead-time check passes.
						if (dateTempEnd.getTimeInMillis() < getMinTime()) {
							Toast.makeText(getActivity(), getString(R.string.dropoff_too_early), Toast.LENGTH_SHORT).show();
						} else {
							dateEnd.set(year, month, day);
							// If the return is before the start or on the same calendar day, the
							// start takes the whole return value, time of day included, so both
							// become equal: with a start of 12 March 10:00 and a return time of
							// 09:00, picking 12 March as the return leaves both at 12 March 09:00.
							if ((dateEnd.before(dateStart)) || ((dateEnd.get(Calendar.YEAR) == dateStart.get(Calendar.YEAR)) && (dateEnd.get(Calendar.DAY_OF_YEAR) == dateStart.get(Calendar.DAY_OF_YEAR)))) {
								// Czas powrotu nie może być wcześniejszy niż czas wypożyczenia
								dateStart = (Calendar)dateEnd.clone();
								dateTempStart = (Calendar)dateEnd.clone();
								((Button)v.findViewById(R.id.date_1)).setText(dateFormat.format(dateStart.getTime()));
								((Button)v.findViewById(R.id.time_1)).setText(timeFormat.format(dateStart.getTime()));
							}
							((Button)v.findViewById(R.id.date_2)).setText(dateFormat.format(dateEnd.getTime()));
						}
					}
				}, dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH), dateEnd.get(Calendar.DAY_OF_MONTH));
				d.setCancelable(true);
				if (ApiHelper.isApi(ApiHelper.HONEYCOMB))
					d.getDatePicker().setMinDate(System.currentTimeMillis());
				d.show();
			}
		});
		
		((Button)v.findViewById(R.id.time_1)).setText(timeFormat.format(dateStart.getTime()));
		v.findViewById(R.id.time_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TimePickerDialog d = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker tp, int hours, int minutes) {
						// Najpierw zmiany na temp, żeby móc sprawdzić ograniczenia
						dateTempStart = (Calendar)dateStart.clone();
						// Only hour and minute are replaced; the date and the seconds stay as they
						// were.
						dateTempStart.set(Calendar.HOUR_OF_DAY, hours);
						dateTempStart.set(Calendar.MINUTE, minutes);
						if (dateTempStart.getTimeInMillis() < getMinTime()) {
							Toast.makeText(getActivity(), getString(R.string.collection_too_early), Toast.LENGTH_SHORT).show();
						} else {
							dateStart.set(Calendar.HOUR_OF_DAY, hours);
							dateStart.set(Calendar.MINUTE, minutes);
							((Button)v.findViewById(R.id.time_1)).setText(timeFormat.format(dateStart.getTime()));
							// The return takes the same hour and minute on its own date, so a new
							// start time always resets the return time too.
							dateEnd.set(Calendar.HOUR_OF_DAY, hours);
							dateEnd.set(Calendar.MINUTE, minutes);
							((Button)v.findViewById(R.id.time_2)).setText(timeFormat.format(dateEnd.getTime()));
						}
					}
				}, dateStart.get(Calendar.HOUR_OF_DAY), dateStart.get(Calendar.MINUTE), true);
				d.setCancelable(true);
				d.show();
			}
		});
		((Button)v.findViewById(R.id.time_2)).setText(timeFormat.format(dateEnd.getTime()));
		v.findViewById(R.id.time_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TimePickerDialog d = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker tp, int hours, int minutes) {
						// Najpierw zmiany na temp, żeby móc sprawdzić ograniczenia
						dateTempEnd = (Calendar)dateEnd.clone();
						dateTempEnd.set(Calendar.HOUR_OF_DAY, hours);
						dateTempEnd.set(Calendar.MINUTE, minutes);
						// A return time is refused if it breaks the lead time or falls before the
						// current start, for example a start at 10:00 and a return at 09:30 on the
						// same day.
						if ((dateTempEnd.getTimeInMillis() < getMinTime()) || (dateTempEnd.getTimeInMillis() < dateStart.getTimeInMillis())) {
							Toast.makeText(getActivity(), getString(R.string.dropoff_too_early), Toast.LENGTH_SHORT).show();
						} else {
							dateEnd.set(Calendar.HOUR_OF_DAY, hours);
							dateEnd.set(Calendar.MINUTE, minutes);
							((Button)v.findViewById(R.id.time_2)).setText(timeFormat.format(dateEnd.getTime()));
						}
					}
				}, dateEnd.get(Calendar.HOUR_OF_DAY), dateEnd.get(Calendar.MINUTE), true);
				d.setCancelable(true);
				d.show();
			}
		});
		
		((CheckBox)v.findViewById(R.id.check_dropsame)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean checked) {
				// Checking the box locks the return selector and mirrors the pickup choice; the
				// mirrored position is -1 if no pickup has been chosen yet.
				v.findViewById(R.id.spinner_location2_title).setEnabled(!checked);
				v.findViewById(R.id.spinner_location2).setEnabled(!checked);
				if (checked) {
					selectedLocationPosition2 = selectedLocationPosition1;
					((Button)v.findViewById(R.id.spinner_location2)).setText(((Button)v.findViewById(R.id.spinner_location1)).getText());
					v.findViewById(R.id.city_location2).setVisibility(View.GONE);
				} else {
					// On uncheck, the mirrored position is looked up in the pickup adapter, which
					// holds the same cursor as the return adapter, to decide whether the return
					// address fields reappear. getItem gives null before the list has loaded, and
					// position -1 leaves the cursor before its first row, which the isBeforeFirst
					// test catches.
					Cursor selectedItem = (Cursor)adapterLocation1.getItem(selectedLocationPosition2);
					if ((selectedItem != null) && (!selectedItem.isBeforeFirst())) {
						boolean showCity = selectedItem.getInt(selectedItem.getColumnIndex("city")) == 1;
						if (checked) {
							v.findViewById(R.id.city_location2).setVisibility(View.GONE);
						} else {
							if (showCity)
								v.findViewById(R.id.city_location2).setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		
		v.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Only the two office positions need a check, since onCreateView always assigns
				// both dates.
				if ((selectedLocationPosition1 != -1) && (selectedLocationPosition2 != -1)) {
					ReservationActivity.Reservation reservation = ((ReservationActivity)getActivity()).getCurrentReservation();
					// The fragment's own Calendar objects are stored, not copies, so later edits
					// on this screen also reach the reservation.
					reservation.startDate = dateStart;
					reservation.endDate = dateEnd;
					reservation.startLocation = (int)adapterLocation1.getItemId(selectedLocationPosition1);
					// Street and number are read only while the address block is visible, which
					// follows the chosen office's city flag being 1; otherwise they are cleared to
					// null.
					if (v.findViewById(R.id.city_location1).getVisibility() == View.VISIBLE) {
						reservation.startStreet = ((EditText)v.findViewById(R.id.edit_street1)).getText().toString();
						reservation.startNumber = ((EditText)v.findViewById(R.id.edit_house_number1)).getText().toString();
					} else {
						reservation.startStreet = null;
						reservation.startNumber = null;
					}
					if (v.findViewById(R.id.city_location2).getVisibility() == View.VISIBLE) {
						reservation.endStreet = ((EditText)v.findViewById(R.id.edit_street2)).getText().toString();
						reservation.endNumber = ((EditText)v.findViewById(R.id.edit_house_number2)).getText().toString();
					} else {
						reservation.endStreet = null;
						reservation.endNumber = null;
					}
					// In same-location mode the return copies the pickup office and address,
					// whatever the return fields hold.
					if (((CheckBox)v.findViewById(R.id.check_dropsame)).isChecked()) {
						reservation.endLocation = reservation.startLocation;
						reservation.endStreet = reservation.startStreet;
						reservation.endNumber = reservation.startNumber;
						reservation.isSameLocation = true;
					} else {
						reservation.endLocation = (int)adapterLocation2.getItemId(selectedLocationPosition2);
						reservation.isSameLocation = false;
					}
					((ReservationActivity)getActivity()).changeFragment(new Step3Fragment());
				} else {
					Toast.makeText(getActivity(), R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Starts with no cursor; onLoadFinished supplies the office rows, and the list shows only
		// the name column.
		adapterLocation1 = new SimpleCursorAdapter(inflater.getContext(), android.R.layout.simple_list_item_1, null, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
		v.findViewById(R.id.spinner_location1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
				 ab.setAdapter(adapterLocation1, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int position) {
						selectedLocationPosition1 = position;
						// The click parameter v hides the outer view, so the handler reaches the
						// fragment's layout through getView().
						View v = getView();
						Cursor item = (Cursor)adapterLocation1.getItem(position);
						((Button)v.findViewById(R.id.spinner_location1)).setText(item.getString(item.getColumnIndex("name")));
						if (item.getInt(item.getColumnIndex("city")) == 1)
							v.findViewById(R.id.city_location1).setVisibility(View.VISIBLE);
						else
							v.findViewById(R.id.city_location1).setVisibility(View.GONE);
						// While the box is checked, the return follows each new pickup choice, and
						// its address fields stay hidden.
						if (((CheckBox)v.findViewById(R.id.check_dropsame)).isChecked()) {
							// Jeśli zaznaczony jest checkbox ustaw lokalizację zwrotu na tę samą
							selectedLocationPosition2 = position;
							((Button)v.findViewById(R.id.spinner_location2)).setText(item.getString(item.getColumnIndex("name")));
						}
						
					}
				});
				ab.show();
			}
		});
		
		// The handler reads adapterLocation2 only when clicked, so assigning that adapter in the
		// next statement works.
		v.findViewById(R.id.spinner_location2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
				 ab.setAdapter(adapterLocation2, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int position) {
						selectedLocationPosition2 = position;
						View v = getView();
						Cursor item = (Cursor)adapterLocation2.getItem(position);
						((Button)v.findViewById(R.id.spinner_location2)).setText(item.getString(item.getColumnIndex("name")));
						if (item.getInt(item.getColumnIndex("city")) == 1)
							v.findViewById(R.id.city_location2).setVisibility(View.VISIBLE);
						else
							v.findViewById(R.id.city_location2).setVisibility(View.GONE);
					}
				});
				ab.show();
			}
		});
		
		// Rows are drawn disabled while the same-location box is checked, matching the disabled
		// return selector.
		adapterLocation2 = new SimpleCursorAdapter(inflater.getContext(), android.R.layout.simple_list_item_1, null, new String[]{"name"}, new int[]{android.R.id.text1}, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				v.findViewById(android.R.id.text1).setEnabled(!((CheckBox)Step2Fragment.this.getView().findViewById(R.id.check_dropsame)).isChecked());
				return v;
			}
		};
		return v;
	}
	
	/**
	 * Oblicza minimalny czas dla zwrotu/odbioru najemu
	 */
	private long getMinTime() {
		// 24*3600*1000 is 86,400,000 ms and 30*60*1000 is 1,800,000 ms, so the earliest allowed
		// pickup or return is now plus 24 hours 30 minutes; both products fit in an int before
		// being added to the long.
		return System.currentTimeMillis() + 24*3600*1000 + 30*60*1000;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.reservation_step_2);
		// If the office load is still running when the screen comes back, a blocking spinner is
		// shown; onLoadFinished or onPause dismisses it.
		if (getLoaderManager().hasRunningLoaders())
			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.loading), true);
	}
	
	@Override
	public void onPause() {
		// Dismissed here so the dialog does not outlive its window; onResume shows it again if the
		// loader is still running.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// initLoader reuses an existing loader with id 0, so a recreated view gets the last result
		// without a new request.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
		return new MyAsyncTaskLoader<JSONArray>(getActivity()) {
			@Override
			public JSONArray loadInBackground() {
				// Runs on a background thread; the request passes the app's language code and the
				// giveAll flag as key and value pairs.
				RestClient restClient = ((MyApplication)getContext().getApplicationContext()).getRestClient();
				JSONArray offices = restClient.getArray("getOffices", DateUtils.DAY_IN_MILLIS, "lang", ((MyApplication)getContext().getApplicationContext()).getLanguageCode(), "giveAll", "1");
				return offices;
			}
		};
	}

	/**
	 * Shared by onResume, onPause and onLoadFinished, and null whenever no spinner is showing.
	 */
	private ProgressDialog progressDialog;
	@Override
	public void onLoadFinished(Loader<JSONArray> loader, JSONArray offices) {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// A null result leaves both lists as they were and skips restoring the selection.
		if (offices != null) {
			// CursorAdapter needs the _id column and returns it from getItemId, so each adapter id
			// is an office id; nazwa fills name, and the miasto boolean becomes 1 or 0 in city.
			MatrixCursor c = new MatrixCursor(new String[]{"_id", "name", "city"});
			for (int i=0; i<offices.length(); i++) {
				// An entry that fails to parse is logged and skipped, so list positions count only
				// the rows that parsed.
				try {
					JSONObject obj = offices.getJSONObject(i);
					c.addRow(new Object[]{obj.getInt("id"), obj.getString("nazwa"), (obj.getBoolean("miasto")?1:0)});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Both adapters share one cursor, so a position means the same office in both lists.
			adapterLocation1.swapCursor(c);
			adapterLocation2.swapCursor(c);
			// Restoring runs after each delivered result, so stored office ids are mapped to
			// positions in the current list.
			restoreSelection();
		}
	}

	private void restoreSelection() {
		View v = getView();
		ReservationActivity.Reservation reservation = ((ReservationActivity)getActivity()).getCurrentReservation();
		// An id of 0 means no pickup is stored; the stored id is found by a linear search over the
		// adapter ids.
		if (reservation.startLocation != 0) {
			int itemsCount = adapterLocation1.getCount();
			for (int i=0; i<itemsCount; i++) {
				if (adapterLocation1.getItemId(i) == reservation.startLocation) {
					selectedLocationPosition1 = i;
					break;
				}
			}
			// An office no longer in the list stays unchosen.
			if (selectedLocationPosition1 != -1) {
				Cursor item = (Cursor)adapterLocation1.getItem(selectedLocationPosition1);
				((Button)v.findViewById(R.id.spinner_location1)).setText(item.getString(item.getColumnIndex("name")));
				if (item.getInt(item.getColumnIndex("city")) == 1) {
					v.findViewById(R.id.city_location1).setVisibility(View.VISIBLE);
					((EditText)v.findViewById(R.id.edit_street1)).setText(reservation.startStreet);
					((EditText)v.findViewById(R.id.edit_house_number1)).setText(reservation.startNumber);
				} else
					v.findViewById(R.id.city_location1).setVisibility(View.GONE);
			}
		}
		// Same-location mode copies the pickup position, which stays -1 if the stored pickup was
		// not found, so the next button will ask for a choice.
		if (reservation.isSameLocation) {
			selectedLocationPosition2 = selectedLocationPosition1;
			((CheckBox)v.findViewById(R.id.check_dropsame)).setChecked(true);
			v.findViewById(R.id.spinner_location2_title).setEnabled(false);
			v.findViewById(R.id.spinner_location2).setEnabled(false);
			v.findViewById(R.id.city_location2).setVisibility(View.GONE);
			((Button)v.findViewById(R.id.spinner_location2)).setText(((Button)v.findViewById(R.id.spinner_location1)).getText());
			((EditText)v.findViewById(R.id.edit_street2)).setText(reservation.startStreet);
			((EditText)v.findViewById(R.id.edit_house_number2)).setText(reservation.startNumber);
		} else {
			((CheckBox)v.findViewById(R.id.check_dropsame)).setChecked(false);
			v.findViewById(R.id.spinner_location2_title).setEnabled(true);
			v.findViewById(R.id.spinner_location2).setEnabled(true);
			// The return office is found the same way as the pickup, by id, and its address fields
			// are restored only when its city flag is 1.
			if (reservation.endLocation != 0) {
				int itemsCount = adapterLocation2.getCount();
				for (int i=0; i<itemsCount; i++) {
					if (adapterLocation2.getItemId(i) == reservation.endLocation) {
						selectedLocationPosition2 = i;
						break;
					}
				}
				if (selectedLocationPosition2 != -1) {
					Cursor item = (Cursor)adapterLocation2.getItem(selectedLocationPosition2);
					((Button)v.findViewById(R.id.spinner_location2)).setText(item.getString(item.getColumnIndex("name")));
					if (item.getInt(item.getColumnIndex("city")) == 1) {
						v.findViewById(R.id.city_location2).setVisibility(View.VISIBLE);
						((EditText)v.findViewById(R.id.edit_street2)).setText(reservation.endStreet);
						((EditText)v.findViewById(R.id.edit_house_number2)).setText(reservation.endNumber);
					} else
						v.findViewById(R.id.city_location2).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONArray> loader) {
		// Detaches the shared cursor from both adapters when the loader is reset, so the lists
		// stop reading it.
		adapterLocation1.swapCursor(null);
		adapterLocation2.swapCursor(null);
	}
}
