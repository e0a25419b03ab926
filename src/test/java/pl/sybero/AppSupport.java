package pl.sybero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rentalserver.RentalServer;

/**
 * Base of the app's tests: the server stand-in runs from the first test on, once a JVM, and the
 * helpers wait on the app's loaders and read its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSupport {
	private static RentalServer server;
	/** The Static Maps images the app asked for; that service is outside reach. */
	public static final List<Uri> staticMaps = Collections.synchronizedList(new ArrayList<Uri>());

	@Before
	public void startServer() throws Exception {
		server();
	}

	/** Must run before RestClient loads: its BASE_URL is read once. */
	public static synchronized RentalServer server() throws Exception {
		if (server == null) {
			server = new RentalServer();
			System.setProperty("restclient.base_url", server.baseUrl());
			Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
					.addRequestHandler(new RequestHandler() {
						@Override
						public boolean canHandleRequest(Request data) {
							return "maps.googleapis.com".equals(data.uri.getHost());
						}

						@Override
						public Result load(Request request, int networkPolicy) throws IOException {
							staticMaps.add(request.uri);
							throw new IOException("outside reach");
						}
					}).build());
		}
		return server;
	}

	/** Runs the main looper until the condition holds; loaders answer on real threads. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for the screen");
	}

	/** Taps the item at position in the dialog's list that shows last. */
	public static void chooseInDialog(int position) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets today's date, in the app's zone, in the date picker that shows last. */
	public static void pickToday() {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Europe/Warsaw"));
		picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of all TextViews (buttons too) under view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
