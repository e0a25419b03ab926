/*
 * Collects the customer's contact details and submits the whole reservation through the REST
 * "saveReservation" call. The next button's listener copies the fields into the shared
 * Reservation, marks every invalid field and focuses the first one. When all fields pass, it
 * detaches itself from the button and starts an AsyncTask. The task posts a flat key/value list
 * with dates, locations, addresses, contact data, notes and the additions. On status 0 the
 * returned reservation number is stored and the activity moves to Step6; otherwise a toast
 * explains the error. While the fragment is still attached, the listener is put back on the button
 * afterwards.
 */
package pl.sybero.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melbeno.utils.Debug;
import com.melbeno.utils.EditTextCapitalizer;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sybero.MyApplication;
import pl.sybero.R;
import pl.sybero.ReservationActivity;
import pl.sybero.RestClient;
import pl.sybero.objects.Addition;

public class Step5Fragment extends Fragment {
	private EditText name;
	private EditText surname;
	private EditText email;
	private EditText phone;
	
	/**
	 * Accepts a number that starts with "+" and contains at least 11 digits anywhere, other
	 * characters being ignored: "+48 123 456 789" passes with 11 digits, "+48 123 456 78" fails
	 * with 10, and "0048123456789" fails for lacking the plus.
	 */
	private boolean validatePhone(String phone) {
		boolean result = false;

		if (phone.startsWith("+")) {
			int length = phone.length();
			int digitCount = 0;
			for (int i = 0; i < length; ++i) {
				if (Character.isDigit(phone.charAt(i))) {
					digitCount += 1; 
				}
			}
			if (digitCount >= 11) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Kept in a field so onPostExecute can reattach it to the button after the request.
	 */
	View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Holds the first invalid field in the order name, surname, email, phone; it stays
			// null only when every field passes.
			View viewToFocus = null;
			ReservationActivity.Reservation reservation = ((ReservationActivity)getActivity()).getCurrentReservation();
			
			// Old errors are cleared first so fields the user has corrected lose their message.
			name.setError(null);
			surname.setError(null);
			email.setError(null);
			phone.setError(null);
			
			// Values are written into the shared reservation even when they fail validation.
			reservation.name = name.getText().toString().trim();
			if (reservation.name.length() == 0) {
				name.setError(getString(R.string.field_not_valid));
				viewToFocus = name;
			}
			reservation.surname = surname.getText().toString().trim();
			if (reservation.surname.length() == 0) {
				surname.setError(getString(R.string.field_not_valid));
				if (viewToFocus == null) {
					viewToFocus = surname;
				}
			}
			reservation.email = email.getText().toString().trim();
			// The false argument makes the validator reject addresses with local-only domains.
			if (!EmailValidator.getInstance(false).isValid(reservation.email)) {
				email.setError(getString(R.string.email_not_valid));
				if (viewToFocus == null) {
					viewToFocus = email;
				}
			}
			// Not trimmed, so a leading space makes the "+" check fail.
			reservation.phone = phone.getText().toString();
			if (!validatePhone(reservation.phone)) {
				phone.setError(getString(R.string.phone_not_valid));
				if (viewToFocus == null) {
					viewToFocus = phone;
				}
			}
			
			if (viewToFocus != null) {
				viewToFocus.requestFocus();
			} else {
				reservation.notes = ((EditText)getView().findViewById(R.id.edit_notes)).getText().toString();
				// The button sends nothing more until this request has answered.
				view.setOnClickListener(null);
				// Read here: the worker thread may run after the fragment has left its activity.
				final MyApplication application = (MyApplication)getActivity().getApplication();
				
				new AsyncTask<ReservationActivity.Reservation, Void, JSONObject>() {
					private ProgressDialog progressDialog; 
					// Set in doInBackground and read in onPostExecute to store the returned
					// reservation number.
					ReservationActivity.Reservation reservation;
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = ProgressDialog.show(getActivity(),
								getString(R.string.please_wait),
								getString(R.string.loading), true);
					}
					
					@Override
					protected JSONObject doInBackground(ReservationActivity.Reservation... reservations) {
						this.reservation = reservations[0];
						RestClient restClient = application.getRestClient();
						LinkedList<String> params = new LinkedList<String>();
						
						params.add("class_id");
						params.add(String.valueOf(reservation.classId));
						params.add("start_date");
						params.add(reservation.getStartDate());
						params.add("end_date");
						params.add(reservation.getEndDate());
						params.add("start_location");
						params.add(String.valueOf(reservation.startLocation));
						params.add("end_location");
						params.add(String.valueOf(reservation.endLocation));
						// The address is street, a space, then number, e.g. "Main" and 5 give
						// "Main 5"; with no street an empty value is sent, so the key is always
						// present.
						params.add("start_address");
						if (this.reservation.startStreet != null && this.reservation.startStreet.length() > 0) {
							params.add(this.reservation.startStreet + " " + this.reservation.startNumber);
						} else {
							params.add("");
						}
						params.add("end_address");
						if (this.reservation.endStreet != null && this.reservation.endStreet.length() > 0) {
							params.add(this.reservation.endStreet + " " + this.reservation.endNumber);
						} else {
							params.add("");
						}
						params.add("name");
						params.add(this.reservation.name);
						params.add("surname");
						params.add(this.reservation.surname);
						params.add("email");
						params.add(this.reservation.email);
						params.add("phone");
						params.add(this.reservation.phone);
						params.add("notes");
						params.add(this.reservation.notes);
						params.add("lang");
						params.add(application.getLanguageCode());
						
						// Addition keys are encoded as in the cost request: one trailing dot per
						// pair already added across all three maps.
						int level = 0;
						level = addParamsFromMap(params, this.reservation.additionsPackage, level);
						level = addParamsFromMap(params, this.reservation.additionsEquipment, level);
						addParamsFromMap(params, this.reservation.additionsOptions, level);
						
						String[] array = new String[params.size()];
						params.toArray(array);
						Debug.debug("saveReservation: " + Arrays.toString(array));
						return restClient.postObject("saveReservation", 0L, array);
					}

					// Adds a "package" pair per package addition and one "equipment[]" or
					// "options[]" pair per unit of quantity, each key with `level` dots, and
					// returns the updated level.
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

					@Override
					protected void onPostExecute(JSONObject result) {
						// If the fragment left its activity while the request ran, nothing is
						// updated and the listener is not reattached.
						Activity activity = getActivity();
						if (activity == null) {
							return;
						}
						
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						
						if (result != null) {
							Debug.debug(result);
							try {
								// Here a status of 0 means the reservation was saved; any other
								// value is an error described by "blad_loc".
								if (result.getInt("status") == 0) {
									reservation.reservationNumber = result.getString("numer_zewn");
									// The keyboard is hidden from the focused view before moving
									// to the confirmation step.
									View v = getActivity().getCurrentFocus();  
									if(v != null) 
									{
									    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									}
									((ReservationActivity)activity).changeFragment(new Step6Fragment());
								} else {
									Toast.makeText(activity, activity.getString(R.string.error) + ": " + result.getString("blad_loc"), Toast.LENGTH_LONG).show();
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						} else {
							// A null result gets a generic error toast.
							Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_LONG).show();
						}
						
						// Reattached after success, server error, null result and JSON errors
						// alike, so the user can submit again.
						getView().findViewById(R.id.btn_next).setOnClickListener(nextClickListener);
					}
					
				}.execute(reservation);
				
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.reservation_step_5);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.step5, container, false);
		
		name = (EditText)v.findViewById(R.id.edit_name);
		name.addTextChangedListener(new EditTextCapitalizer());
		surname = (EditText)v.findViewById(R.id.edit_surname);
		surname.addTextChangedListener(new EditTextCapitalizer());
		email = (EditText)v.findViewById(R.id.edit_email);
		phone = (EditText)v.findViewById(R.id.edit_phone);
		
		v.findViewById(R.id.btn_next).setOnClickListener(nextClickListener);
		
		return v;
	}
}
