/*
 * Hosts a multi-step reservation flow in which the fragments share one Reservation held by the
 * activity. On first creation the intent picks the opening step: with a "class_id" extra the class
 * is pre-filled and the flow starts at Step2Fragment, otherwise at Step1Fragment. The Reservation
 * survives configuration changes through the retain/restore non-configuration-instance pair. Later
 * steps are swapped in with changeFragment, which puts each one on the back stack.
 */
package pl.sybero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.HashMap;

import pl.sybero.fragment.Step1Fragment;
import pl.sybero.fragment.Step2Fragment;
import pl.sybero.objects.Addition;

public class ReservationActivity extends BaseActivity {

	private Reservation currentReservation;

	/**
	 * Creates the reservation on first use, so fragments can call this at any time, even when none
	 * was retained.
	 */
	public Reservation getCurrentReservation() {
		if(currentReservation == null)
			currentReservation = new Reservation();

		return currentReservation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservation);
		
		// Restores the reservation returned by onRetainCustomNonConfigurationInstance after a
		// configuration change such as rotation; it is null on a fresh start.
		Object reservation = getLastCustomNonConfigurationInstance();
		if(reservation != null) {
			currentReservation = (Reservation)reservation;
		}

		// The first fragment is added only on a fresh start; after recreation the fragment manager
		// restores the one already shown, and adding another would duplicate it.
		if(savedInstanceState == null)
		{
			FragmentTransaction fTransaction = this.getSupportFragmentManager().beginTransaction();
			Intent intent = this.getIntent();

			if(intent.hasExtra("class_id"))
			{
				// The id arrives as a long extra and is narrowed to int; a missing value falls
				// back to 0.
				this.getCurrentReservation().classId = (int)intent.getLongExtra("class_id", 0);
				this.getCurrentReservation().className = intent.getStringExtra("class_name");
				fTransaction.replace(R.id.main_frame, new Step2Fragment());
			}
			else
			{
				fTransaction.replace(R.id.main_frame, new Step1Fragment());
			}
			fTransaction.commit();
		}
	}

	public void changeFragment(Fragment fragment)
	{
		FragmentTransaction fTransaction = this.getSupportFragmentManager().beginTransaction();
		// Each later step goes on the back stack so Back returns to the previous step, while the
		// first fragment is added without it.
		fTransaction.addToBackStack(null);
		fTransaction.replace(R.id.main_frame, fragment);
		fTransaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP reuses a MainActivity already in the task and finishes the activities
			// above it, this one included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		
		return res;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return currentReservation;
	}

	/**
	 * Plain data holder that the fragments fill in step by step; fields keep Java defaults until
	 * set.
	 */
	public static class Reservation {
		public int endLocation;
		public int startLocation;
		public Calendar startDate;
		public Calendar endDate;
		public int classId;
		public String reservationNumber;
		public String className;

		public boolean isSameLocation;
		public String endStreet;
		public String endNumber;
		public String startStreet;
		public String startNumber;

		public String surname;
		public String name;
		public String email;
		public String phone;
		public String notes;

		public String uid;

		public HashMap<Long, Addition> additionsPackage = new HashMap<Long, Addition>();
		public HashMap<Long, Addition> additionsOptions = new HashMap<Long, Addition>();
		public HashMap<Long, Addition> additionsEquipment = new HashMap<Long, Addition>();

		/**
		 * Formats as year-month-day hour:minute; Calendar months are zero-based, hence the +1, so
		 * month field 2 prints as "03" and hour 9, minute 5 print as "09:05". startDate must be
		 * set first.
		 */
		public String getStartDate() {
			return String.format("%4d-%02d-%02d %02d:%02d", startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1,
					startDate.get(Calendar.DAY_OF_MONTH), startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE));
		}

		/**
		 * Uses the same format as getStartDate, and endDate must likewise be set before this is
		 * called.
		 */
		public String getEndDate() {
			return String.format("%4d-%02d-%02d %02d:%02d", endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH) + 1,
					endDate.get(Calendar.DAY_OF_MONTH), endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE));
		}
	}

}
