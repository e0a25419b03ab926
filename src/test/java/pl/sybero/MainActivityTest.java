/*
 * Checks the main screen: each section button starts its activity, with the calculator extra only
 * on the calculator button, and the pager fills with the promoted classes the loader returns.
 */
package pl.sybero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppSupport {
	@Test
	public void opensWithItsSectionButtons() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		int[] buttons = { R.id.btn_offer, R.id.btn_reservation, R.id.btn_calculator, R.id.btn_contact };
		// Offer and calculator both open OfferActivity; only the extra asserted below tells them
		// apart.
		Class<?>[] sections = { OfferActivity.class, ReservationActivity.class, OfferActivity.class,
				ContactActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(sections[i].getName(), started.getComponent().getClassName());
			assertEquals(buttons[i] == R.id.btn_calculator,
					started.getBooleanExtra(OfferActivity.EXTRA_CALCULATOR, false));
		}
		// The language button starts no activity, so it is only checked as shown.
		assertTrue(main.findViewById(R.id.btn_language).isShown());
	}

	@Test
	public void pagerShowsThePromotedClassesOnly() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Waits for the loader, which answers on its own thread.
		idleUntil(() -> pager.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// instantiateItem builds each page; its first text is the class name.
			names.add(texts((View) pager.getAdapter().instantiateItem(pager, i)).get(0));
		}
		assertEquals(Arrays.asList("Klasa A+", "Klasa B", "Klasa C", "Klasa D"), names);
	}
}
