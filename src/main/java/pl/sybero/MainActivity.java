/*
 * Shows a pager of promoted car classes and buttons that open each section. onCreate builds the
 * pager adapter, wires the buttons and starts loader 0. The loader asks the application's rest
 * client for getClasses in the current language on a background thread. onLoadFinished keeps only
 * the promoted classes and hands them to the adapter, so the pagerAdapter field must exist before
 * the loader can deliver. The language button flips the stored language between "pl" and "en",
 * restarts the same loader and recreates the activity so labels and data both change.
 */
package pl.sybero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;

import com.melbeno.utils.MyAsyncTaskLoader;

import org.json.JSONArray;

import pl.sybero.helpers.PromoClassesHelper;

/**
 * The launcher: a pager of the promoted car classes and a button to each section.
 */
public class MainActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<JSONArray> {
	private MyPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Created before initLoader, which can call onLoadFinished at once when a loader with data
		// already exists, as after the language switch's recreate().
		pagerAdapter = new MyPagerAdapter(this);
		((ViewPager) findViewById(R.id.pager)).setAdapter(pagerAdapter);
		startOnClick(R.id.btn_offer, new Intent(this, OfferActivity.class));
		startOnClick(R.id.btn_reservation, new Intent(this, ReservationActivity.class));
		// The calculator reuses OfferActivity; only this extra makes it open the calculator
		// fragment instead of the offer.
		startOnClick(R.id.btn_calculator, new Intent(this, OfferActivity.class)
				.putExtra(OfferActivity.EXTRA_CALCULATOR, true));
		startOnClick(R.id.btn_contact, new Intent(this, ContactActivity.class));
		findViewById(R.id.btn_language).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication application = (MyApplication) getApplication();
				// Anything but "pl" switches to Polish: "en" becomes "pl", "pl" becomes "en".
				application.setLang("pl".equals(application.getLanguageCode()) ? "en" : "pl");
				// The loader outlives recreate(): it asks again, in the new language.
				getSupportLoaderManager().restartLoader(0, null, MainActivity.this);
				recreate();
			}
		});
		// The id must match the restartLoader call above, so the recreated activity reconnects to
		// the loader already asking in the new language.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * The intent is built once in onCreate and the same object is started on every tap.
	 */
	private void startOnClick(int buttonId, final Intent intent) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}

	@Override
	public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
		return new MyAsyncTaskLoader<JSONArray>(this) {
			@Override
			public JSONArray loadInBackground() {
				MyApplication application = (MyApplication) getContext().getApplicationContext();
				// The same request as the offer's, so one cached answer serves both.
				return application.getRestClient().getArray("getClasses", DateUtils.DAY_IN_MILLIS, "lang",
						application.getLanguageCode(), "cache", "1");
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<JSONArray> loader, JSONArray classes) {
		// A failed request and a class list the helper rejects (it returns null when a class has
		// no name) both leave the pager as it was.
		JSONArray promoted = classes == null ? null : PromoClassesHelper.getPromoClassesOnly(classes);
		if (promoted != null) {
			pagerAdapter.setData(promoted);
			// Without this the ViewPager keeps showing its old page count.
			pagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Nothing from the loader is held here; the adapter keeps its last data.
	 */
	@Override
	public void onLoaderReset(Loader<JSONArray> loader) {
	}
}
