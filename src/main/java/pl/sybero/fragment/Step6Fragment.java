/*
 * Final reservation step: shows the number the server gave the saved reservation, read from the
 * hosting ReservationActivity's current reservation when the view is built. The title is set on
 * each resume.
 */
package pl.sybero.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.sybero.R;
import pl.sybero.ReservationActivity;

/**
 * Last reservation step: shows the number the server gave the saved reservation.
 */
public class Step6Fragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		// Set on resume, not on create, so the title is right again when this step comes back from
		// the back stack.
		getActivity().setTitle(R.string.reservation_step_6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a ReservationActivity; any other activity fails the cast below.
		View v = inflater.inflate(R.layout.step6, container, false);
		((TextView) v.findViewById(R.id.text1)).setText(((ReservationActivity) getActivity())
				.getCurrentReservation().reservationNumber);
		return v;
	}
}
