package pl.sybero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppSupport {
	@Test
	public void opensWithItsSectionButtons() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		int[] buttons = { R.id.btn_offer, R.id.btn_reservation, R.id.btn_calculator, R.id.btn_contact };
		Class<?>[] sections = { OfferActivity.class, ReservationActivity.class, OfferActivity.class,
				ContactActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(sections[i].getName(), started.getComponent().getClassName());
			assertEquals(buttons[i] == R.id.btn_calculator,
					started.getBooleanExtra(OfferActivity.EXTRA_CALCULATOR, false));
		}
		assertTrue(main.findViewById(R.id.btn_language).isShown());
	}
}
