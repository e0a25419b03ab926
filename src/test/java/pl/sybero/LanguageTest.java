/*
 * Switches the app to Polish from the main screen and checks that labels change, the pager reloads
 * Polish names, and the server saw getClasses with lang=pl. It then mimics a restart: the device
 * locale is set back to English before the application's onCreate runs again, and a fresh main
 * screen must still be in Polish.
 */
package pl.sybero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LanguageTest extends AppSupport {
	@Test
	public void switchChangesLabelsAndRequestsAndIsKeptAfterARestart() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Offer", label(controller.get(), R.id.btn_offer));
		// The click stores the language, restarts loader 0 and recreates the activity; idling the
		// main looper lets the recreation run before the label is read.
		controller.get().findViewById(R.id.btn_language).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final MainActivity polish = controller.get();
		assertEquals("Oferta", label(polish, R.id.btn_offer));
		// Polish labels come from resources at once, but the pager's names only after the
		// restarted loader answers.
		idleUntil(() -> texts(polish.findViewById(R.id.pager)).contains("Fiat 500 lub podobny"));
		assertTrue(server().requests.contains("getClasses {cache=[1], lang=[pl]}"));

		// A restart: the process begins in the device's language, then the application starts.
		MyApplication application = (MyApplication) polish.getApplication();
		Configuration configuration = application.getResources().getConfiguration();
		// Before the application's onCreate the language code follows the resources' locale, as
		// the next assertion shows.
		configuration.locale = Locale.ENGLISH;
		application.getResources().updateConfiguration(configuration, null);
		assertEquals("en", application.getLanguageCode());
		// onCreate must put the stored Polish choice back over the English device locale.
		application.onCreate();
		assertEquals("Oferta", label(Robolectric.setupActivity(MainActivity.class), R.id.btn_offer));
	}

	private static String label(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
