/*
 * Opens OfferActivity, taps the car or the additions button and reads the list's rows through its
 * adapter. The car test also follows a tap on a class into ReservationActivity, built from the
 * intent the tap started.
 */
package pl.sybero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.sybero.fragment.Step2Fragment;

public class OfferTest extends AppSupport {
	private ListView openList(int button) throws Exception {
		OfferActivity offer = Robolectric.setupActivity(OfferActivity.class);
		offer.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) offer.findViewById(android.R.id.list);
		// More than one row: the car list's six rows are five classes and the deposit disclaimer.
		idleUntil(() -> list.getAdapter().getCount() > 1);
		return list;
	}

	/**
	 * A null convertView builds a fresh row on each call, so rows read here never share views.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void carsShowPriceDepositImageAndNoteAndOpenTheReservation() throws Exception {
		final ListView list = openList(R.id.btn_offer_car);
		ListAdapter adapter = list.getAdapter();
		assertEquals(6, adapter.getCount());
		assertEquals(Arrays.asList("Klasa A+", "Fiat 500 or similar", "89 PLN", "Deposit", "500 PLN"),
				texts(row(list, 0)));
		assertEquals(Arrays.asList("Klasa B", "Toyota Yaris or similar", "109 PLN", "Deposit", "800 PLN*"),
				texts(row(list, 1)));
		// The class without a price, in a recycled row that showed one.
		assertEquals("", texts(adapter.getView(4, row(list, 1), list)).get(2));
		assertEquals(Arrays.asList(list.getContext().getString(R.string.deposit_disclaimer)), texts(row(list, 5)));
		final ImageView image = (ImageView) row(list, 0).findViewById(R.id.image);
		// The image arrives through Picasso on another thread.
		idleUntil(() -> image.getDrawable() != null);

		// Row 1 is "Klasa B"; its reservation skips the class step and starts at step 2 with class
		// 2.
		list.performItemClick(row(list, 1), 1, adapter.getItemId(1));
		Intent reservation = shadowOf((OfferActivity) list.getContext()).getNextStartedActivity();
		ReservationActivity activity = Robolectric.buildActivity(ReservationActivity.class, reservation).setup().get();
		Fragment step = activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
		assertEquals(Step2Fragment.class, step.getClass());
		assertEquals(2, activity.getCurrentReservation().classId);
		assertEquals("Klasa B", activity.getCurrentReservation().className);
	}

	@Test
	public void additionsShowPriceDescriptionAndThePromoOfTheSafetyPackageOnly() throws Exception {
		ListView list = openList(R.id.btn_offer_addition);
		assertEquals(Arrays.asList("Safety package", "35.00 PLN", "No excess in case of damage", "Promotion"),
				texts(row(list, 0)));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only the safety package's promo view shows; row 2 still lists "Promotion" below
			// because texts() reads gone views too.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, row(list, i).findViewById(R.id.promo).getVisibility());
		}
		assertEquals(Arrays.asList("Child seat", "15.00 PLN", "For children of 9-18 kg", "Promotion"),
				texts(row(list, 2)));
	}
}
