/*
 * Checks the contact screens: ContactActivity's call, e-mail, map and office-list buttons, the
 * static map's markers, OfficesActivity's map markers, OfficeActivity's details, and the up
 * button. clicked taps a view and returns the intent it started. Static map requests never reach
 * the network: AppSupport's Picasso handler records their URIs in staticMaps and fails the load,
 * and staticMapsWithMarkers reads the markers from that record.
 */
package pl.sybero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ContactTest extends AppSupport {
	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so successive clicks in one
	 * test each read their own intent.
	 */
	private static Intent clicked(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertDials(String number, Intent dial) {
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + number), dial.getData());
	}

	/**
	 * E-mail goes through a chooser, so the send intent is read out of its EXTRA_INTENT.
	 */
	private static void assertMails(String address, Intent chooser) {
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Arrays.asList(address), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
	}

	@Test
	public void contactDialsMailsListsTheOfficesAndMapsThem() throws Exception {
		ContactActivity contact = Robolectric.setupActivity(ContactActivity.class);
		assertDials("+48 22 000 00 00", clicked(contact, R.id.btn_call));
		assertMails("office@example.com", clicked(contact, R.id.btn_email));
		assertEquals(OfficesActivity.class.getName(), clicked(contact, R.id.button_map).getComponent().getClassName());

		// The map request is made on Picasso's threads; polling until one with markers is
		// recorded.
		idleUntil(() -> !staticMapsWithMarkers().isEmpty());
		// The style comes first, then each office's latitude,longitude, each followed by "|", in
		// the order of the office list below.
		assertEquals("color:blue|52.1657,20.9671|50.0675,19.945|54.3559,18.644|", staticMapsWithMarkers());

		contact.findViewById(R.id.button_offices).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView offices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(Arrays.asList("Warsaw Airport", "Cracow Centre", "Gdansk Station"), texts(offices));
		// Position 1 is "Cracow Centre", whose id 2 is expected in the started intent.
		offices.performItemClick(offices.getChildAt(1), 1, offices.getAdapter().getItemId(1));
		Intent office = shadowOf(contact).getNextStartedActivity();
		assertEquals(OfficeActivity.class.getName(), office.getComponent().getClassName());
		assertEquals(2, office.getLongExtra(ContactActivity.EXTRA_OFFICE_ID, 0));
	}

	/**
	 * Returns the markers of the first recorded map that has them, or "" while there is none,
	 * which keeps the idleUntil above polling.
	 */
	private static String staticMapsWithMarkers() {
		// Iterates a copy taken from the synchronized list, since Picasso may add to it while this
		// loops.
		for (Uri map : staticMaps.toArray(new Uri[0])) {
			if (map.getQueryParameter("markers") != null) {
				return map.getQueryParameter("markers");
			}
		}
		return "";
	}

	@Test
	public void officesMapMarkerOpensItsOffice() throws Exception {
		OfficesActivity map = Robolectric.setupActivity(OfficesActivity.class);
		// The support library wraps the map fragment's own view.
		final ViewGroup markers = (ViewGroup) ((ViewGroup) map.findViewById(R.id.map)).getChildAt(0);
		// One marker view per office: three, as in the static map above.
		idleUntil(() -> markers.getChildCount() == 3);
		// The third marker belongs to office 3.
		markers.getChildAt(2).performClick();
		Intent office = shadowOf(map).getNextStartedActivity();
		assertEquals(OfficeActivity.class.getName(), office.getComponent().getClassName());
		assertEquals(3, office.getLongExtra(ContactActivity.EXTRA_OFFICE_ID, 0));
	}

	@Test
	public void officeShowsItsDetailsAndDialsAndMailsIt() throws Exception {
		final OfficeActivity office = Robolectric.buildActivity(OfficeActivity.class,
				new Intent().putExtra(ContactActivity.EXTRA_OFFICE_ID, 1L)).setup().get();
		// The name is filled only after the office loads, so an empty name means not yet.
		idleUntil(() -> ((TextView) office.findViewById(R.id.name)).length() > 0);
		// The name's parent holds the whole detail block; texts reads it in layout order, button
		// labels included.
		assertEquals(Arrays.asList("Warsaw Airport", "ul. Żwirki i Wigury 1\n00-906 Warszawa", "+48 22 100 10 01",
				"Call", "lotnisko@example.com", "Send e-mail"), texts((View) office.findViewById(R.id.name).getParent()));
		assertDials("+48 22 100 10 01", clicked(office, R.id.btn_call));
		assertMails("lotnisko@example.com", clicked(office, R.id.btn_email));
	}

	@Test
	public void upGoesBackToTheMainScreen() {
		// Each screen must show home as up and answer it by starting MainActivity with CLEAR_TOP
		// rather than just finishing.
		for (Class<? extends Activity> screen : Arrays.asList(ContactActivity.class, OfficeActivity.class,
				ReservationActivity.class)) {
			Activity activity = Robolectric.setupActivity(screen);
			assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			shadowOf(activity).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}
}
