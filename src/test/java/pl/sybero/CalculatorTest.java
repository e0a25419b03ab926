/*
 * Drives OfferActivity opened as the calculator: each test picks offices from the spinner dialogs,
 * presses next and checks either the fee dialog or a toast. open() must run first, since click and
 * chooseOffice use the activity it stores.
 */
package pl.sybero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CalculatorTest extends AppSupport {
	private OfferActivity activity;

	private void open() throws Exception {
		activity = Robolectric.buildActivity(OfferActivity.class, new Intent()
				.putExtra(OfferActivity.EXTRA_CALCULATOR, true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Calculator", activity.getTitle());
		// Waits, up to ten seconds, for the dialog the screen shows on opening to close before any
		// tap.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void chooseOffice(int spinner, int position) {
		click(spinner);
		chooseInDialog(position);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsThePickupAndReturnFeesAndTheirSum() throws Exception {
		open();
		// Office position 3 for pickup and 1 for return give the 50.00 and 20.00 fees asserted
		// below, which sum to 70.00.
		chooseOffice(R.id.spinner_location1, 3);
		chooseOffice(R.id.spinner_location2, 1);
		click(R.id.btn_next);
		// Until the fee dialog appears the latest dialog has no text3 view, so this polls for it
		// rather than for any dialog.
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text3) != null);
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("50.00 PLN", "20.00 PLN", "70.00 PLN"), Arrays.asList(
				text(result, R.id.text1), text(result, R.id.text2), text(result, R.id.text3)));
	}

	@Test
	public void asksForBothOfficesAndShowsTheServersError() throws Exception {
		open();
		click(R.id.btn_next);
		assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());

		// With drop-at-same-office checked only the pickup office has to be chosen.
		click(R.id.check_dropsame);
		chooseOffice(R.id.spinner_location1, 0);
		// A return before the pickup's day moves the pickup onto the return: no time between them.
		click(R.id.date_2);
		pickToday();
		click(R.id.btn_next);
		// The server's message reaches the toast after the "Error: " prefix, once the request
		// answers on its own thread.
		idleUntil(() -> ("Error: The return must come after the pickup").equals(ShadowToast.getTextOfLatestToast()));
	}
}
