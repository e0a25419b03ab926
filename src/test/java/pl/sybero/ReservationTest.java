package pl.sybero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sybero.fragment.Step1Fragment;
import pl.sybero.fragment.Step2Fragment;
import pl.sybero.fragment.Step3Fragment;
import pl.sybero.fragment.Step4Fragment;
import pl.sybero.fragment.Step5Fragment;
import pl.sybero.fragment.Step6Fragment;

public class ReservationTest extends AppSupport {
	private ReservationActivity activity;

	/**
	 * Idles first so pending fragment transactions run before the shown fragment is read.
	 */
	private void step(Class<? extends Fragment> expected) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expected, activity.getSupportFragmentManager().findFragmentById(R.id.main_frame).getClass());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView loadedList() throws Exception {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The adapter may not be set yet, and a single row is not yet the loaded list.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	/**
	 * Passes the adapter's item id, which the steps read as the chosen class or addition.
	 */
	private static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Step 4's list, once its cost rows are in. */
	private ListView costs() throws Exception {
		// The cost rows come from a loader; more than two rows means they are in.
		final ListView costs = (ListView) activity.findViewById(android.R.id.list);
		idleUntil(() -> costs.getAdapter().getCount() > 2);
		return costs;
	}

	/** The texts of the list's rows that show, after the first of each row. */
	private static List<String> shownTexts(ListView list) {
		List<String> shown = new ArrayList<>();
		// Reads each row's label and value, leaving out the middle text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(((TextView) row.findViewById(R.id.text1)).getText().toString());
			shown.add(((TextView) row.findViewById(R.id.text3)).getText().toString());
		}
		return shown;
	}

	/** Step 2 of a reservation for classId, with the offices loaded. */
	private void openStep2(int classId) throws Exception {
		// With a class id and name in the intent the reservation starts at step 2, as from the
		// offer list.
		activity = Robolectric.buildActivity(ReservationActivity.class, new Intent()
				.putExtra("class_id", (long) classId).putExtra("class_name", "Klasa")).setup().get();
		step(Step2Fragment.class);
		// Waits for the dialog the step shows on opening to close before any tap.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Step 3 of a reservation for classId, picked up and returned at the first office. */
	private ListView openStep3(int classId) throws Exception {
		openStep2(classId);
		click(R.id.spinner_location1);
		chooseInDialog(0);
		click(R.id.check_dropsame);
		click(R.id.btn_next);
		step(Step3Fragment.class);
		return loadedList();
	}

	@Test
	public void reservationGoesFromTheClassToTheNumberTheServerGave() throws Exception {
		// Without extras the reservation begins with the class list.
		activity = Robolectric.setupActivity(ReservationActivity.class);
		step(Step1Fragment.class);
		// Row 1 is class 2, "Klasa B".
		clickRow(loadedList(), 1);
		assertEquals(2, activity.getCurrentReservation().classId);

		step(Step2Fragment.class);
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(R.id.spinner_location1);
		// Position 3 is the office that shows the street fields; the saved reservation records it
		// as location 10 at both ends.
		chooseInDialog(3);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.city_location1).getVisibility());
		type(R.id.edit_street1, "Marszałkowska");
		type(R.id.edit_house_number1, "10");
		// Return at the same office: end_location copies the pickup, and end_address takes the
		// typed street.
		click(R.id.check_dropsame);
		click(R.id.btn_next);

		step(Step3Fragment.class);
		ListView additions = loadedList();
		// Row 0 is the safety package; row 2 the child seat, whose quantity dialog opens at once
		// and position 1 picks 2.
		clickRow(additions, 0);
		clickRow(additions, 2);
		chooseInDialog(1);
		click(R.id.btn_next);

		step(Step4Fragment.class);
		// Two days of class B, the city area's fees, the safety package and two child seats for two
		// days, the preparation fee.
		assertEquals(Arrays.asList("Rental period", "2 days", "Car", "218.00 PLN", "Pick-up and drop-off",
				"110.00 PLN", "Additions", "130.00 PLN", "Preparation fee", "40.00 PLN", "Total cost",
				"498.00 PLN", "Deposit", "800.00 PLN"), shownTexts(costs()));
		// Per cost row, the step its change button opens, or null where the row has no button:
		// rental period, car, fees, additions, preparation.
		List<Class<? extends Fragment>> changes = Arrays.asList(Step2Fragment.class, Step1Fragment.class, null,
				Step3Fragment.class, null);
		for (int row = 0; row < changes.size(); row++) {
			// costs() is read again each time, since popping back rebuilds step 4's list.
			View change = costs().getAdapter().getView(row, null, costs()).findViewById(R.id.btn_change);
			assertEquals(changes.get(row) == null ? View.GONE : View.VISIBLE, change.getVisibility());
			if (changes.get(row) != null) {
				change.performClick();
				step(changes.get(row));
				activity.getSupportFragmentManager().popBackStackImmediate();
			}
		}
		step(Step4Fragment.class);
		click(R.id.btn_next);

		step(Step5Fragment.class);
		// Typed in lower case; the saved name and surname come back capitalised.
		type(R.id.edit_name, "jan");
		type(R.id.edit_surname, "kowalski");
		type(R.id.edit_email, "jan@example.com");
		type(R.id.edit_phone, "+48 600 100 200");
		int sent = saveRequests();
		// A double tap books once.
		activity.findViewById(R.id.btn_next).performClick();
		click(R.id.btn_next);
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof Step6Fragment);
		// Gives a second save, if one were sent, time to reach the server before counting.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sent + 1, saveRequests());
		String number = ((TextView) activity.findViewById(R.id.text1)).getText().toString();
		// The server keys saved reservations by the number step 6 shows.
		Map<String, List<String>> saved = server().reservations.get(number);
		assertEquals("[2]", saved.get("class_id").toString());
		assertEquals("[10] [10]", saved.get("start_location") + " " + saved.get("end_location"));
		assertEquals("[Marszałkowska 10]", saved.get("end_address").toString());
		assertEquals("[Jan] [Kowalski] [+48 600 100 200]", saved.get("name") + " " + saved.get("surname") + " " + saved.get("phone"));
		// Package id 1 once; equipment id 3 twice for the two seats.
		assertEquals("[1] [3, 3]", saved.get("package") + " " + saved.get("equipment[]"));
	}
	@Test
	public void step2RefusesAMissingOfficeAndATooEarlyPickup() throws Exception {
		openStep2(2);
		click(R.id.btn_next);
		assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
		step(Step2Fragment.class);

		// Remembered so the refused pick can be shown to leave the date unchanged.
		String pickupDate = ((TextView) activity.findViewById(R.id.date_1)).getText().toString();
		click(R.id.date_1);
		pickToday();
		assertEquals("The pickup must be at least 24.5 hours from now", ShadowToast.getTextOfLatestToast());
		assertEquals(pickupDate, ((TextView) activity.findViewById(R.id.date_1)).getText().toString());
	}

	@Test
	public void step3KeepsOnePackageAndAskedQuantities() throws Exception {
		ListView additions = openStep3(2);
		clickRow(additions, 0);
		clickRow(additions, 1);
		// Packages are exclusive: choosing row 1 unchecks row 0.
		assertEquals(Arrays.asList(false, true), Arrays.asList(additions.isItemChecked(0), additions.isItemChecked(1)));
		clickRow(additions, 2);
		assertEquals(Arrays.asList("1", "2", "3"), texts(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()));
		// The dialog offers 1 to 3; position 2 is quantity 3.
		chooseInDialog(2);
		View seat = additions.getAdapter().getView(2, null, additions);
		assertEquals("3", ((TextView) seat.findViewById(R.id.quantity)).getText().toString());
		assertEquals(View.VISIBLE, seat.findViewById(R.id.quantity).getVisibility());
		click(R.id.btn_next);
		ReservationActivity.Reservation reservation = activity.getCurrentReservation();
		// Row 1's package has id 2; the child seat is equipment 3 with quantity 3.
		assertEquals("[2]", reservation.additionsPackage.keySet().toString());
		assertEquals(3, reservation.additionsEquipment.get(3L).getQuantity());
	}

	@Test
	public void step4ShowsTheServersRefusal() throws Exception {
		openStep3(5);
		click(R.id.btn_next);
		step(Step4Fragment.class);
		idleUntil(() -> "Price of this class on request".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void step2KeepsAnOfficeThatLeftTheListUnchosen() throws Exception {
		ActivityController<ReservationActivity> controller = Robolectric.buildActivity(ReservationActivity.class,
				new Intent().putExtra("class_id", 2L).putExtra("class_name", "Klasa")).create();
		activity = controller.get();
		// Set after create but before start, so step 2 starts with offices 99 and 98, which are
		// not in the loaded list.
		activity.getCurrentReservation().startLocation = 99;
		activity.getCurrentReservation().endLocation = 98;
		controller.start().resume().visible();
		step(Step2Fragment.class);
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(R.id.btn_next);
		// Offices missing from the list count as unchosen, so next is refused.
		assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void step4ShowsTheRentalWithItsFraction() throws Exception {
		openStep3(2);
		click(R.id.btn_next);
		step(Step4Fragment.class);
		// Waits for the server's costs first so the injected answer below is the last one shown.
		costs();
		((Step4Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame)).onLoadFinished(null,
				new JSONObject("{okres: 2, wynajem: 218.5, odbior: 0, zwrot: 0, dodatki: 0, przygotowawcza: 40,"
						+ " calkowity: 258.5, depozyt: 800, waluta: pln}"));
		// Index 3 is the car row's value: 218.5 keeps two decimals as "218.50 PLN".
		assertEquals("218.50 PLN", shownTexts(costs()).get(3));
	}

	@Test
	public void step5ShowsEachFieldsErrorAndSendsNothing() throws Exception {
		activity = Robolectric.setupActivity(ReservationActivity.class);
		activity.changeFragment(new Step5Fragment());
		step(Step5Fragment.class);
		// Each case spoils one field: empty name, e-mail without a dot in its domain, phone
		// without "+", and a phone too short.
		String[][] cases = { { "", "jan@example.com", "+48600100200" },
				{ "Jan", "jan@example", "+48600100200" }, { "Jan", "jan@example.com", "48600100200" },
				{ "Jan", "jan@example.com", "+48 600 100" } };
		int[] wrong = { R.id.edit_name, R.id.edit_email, R.id.edit_phone, R.id.edit_phone };
		int sent = saveRequests();
		for (int i = 0; i < cases.length; i++) {
			type(R.id.edit_name, cases[i][0]);
			type(R.id.edit_surname, "Kowalski");
			type(R.id.edit_email, cases[i][1]);
			type(R.id.edit_phone, cases[i][2]);
			click(R.id.btn_next);
			for (int field : new int[] { R.id.edit_name, R.id.edit_surname, R.id.edit_email, R.id.edit_phone }) {
				// Only the spoiled field shows an error; surname, always valid here, never does.
				assertEquals(field == wrong[i], ((EditText) activity.findViewById(field)).getError() != null);
			}
		}
		// Gives any save a chance to reach the server before checking that none was sent.
		Thread.sleep(200);
		assertEquals(sent, saveRequests());
		step(Step5Fragment.class);
	}

	private static int saveRequests() throws Exception {
		int count = 0;
		for (String request : server().requests) {
			// Counts by prefix in the server's request log, whatever the parameters.
			count += request.startsWith("saveReservation") ? 1 : 0;
		}
		return count;
	}
}
