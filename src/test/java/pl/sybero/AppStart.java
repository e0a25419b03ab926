package pl.sybero;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on Robolectric, its host here: the launcher activity from the launcher intent,
 * against the server stand-in, and what the main screen then shows. Not part of the test run:
 * mvn test -Dtest=AppStart
 */
public class AppStart extends AppSupport {
	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("pl.sybero");
		MainActivity main = (MainActivity) Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class),
				launcher).setup().get();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		idleUntil(() -> pager.getChildCount() > 0);
		System.out.println("Title: " + main.getTitle());
		for (int id : new int[] { R.id.btn_offer, R.id.btn_reservation, R.id.btn_calculator,
				R.id.btn_contact, R.id.btn_language }) {
			System.out.println("Button: " + texts(main.findViewById(id)));
		}
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			View page = (View) pager.getAdapter().instantiateItem(pager, i);
			System.out.println("Promo page " + (i + 1) + ": " + texts(page));
		}
	}
}
