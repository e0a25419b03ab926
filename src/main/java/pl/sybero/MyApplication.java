/*
 * Application object that keeps one lazily created REST client and one Picasso instance in static
 * fields shared by all screens, and manages the UI language. The chosen language is stored in the
 * lang preferences file. At start, and in each BaseActivity, it is reapplied when it differs from
 * the current locale.
 */
package pl.sybero;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Locale;

public class MyApplication extends Application {
	private static RestClient restClient;
	private static Picasso picasso;

	@Override
	public void onCreate() {
		super.onCreate();
		updateLang();
	}

	public void updateLang() {
		String defaultLang = getResources().getConfiguration().locale
				.getLanguage();
		// With no saved value, the default equals the current language, so nothing changes.
		String lang = getSharedPreferences("lang", 0).getString("lang",
				defaultLang);
		if (!lang.equals(defaultLang)) {
			setLang(lang);
		}
	}

	public void setLang(String lang) {
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();

		// The configuration is changed in place and pushed back with updateConfiguration, so
		// resources loaded afterward use the new locale.
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(lang);

		res.updateConfiguration(conf, dm);
		// commit writes synchronously, so the choice is stored before the method returns.
		getSharedPreferences("lang", 0).edit().putString("lang", lang)
				.commit();
		// On every language change, a fixed-name PDF in the public Downloads folder is deleted.
		// Any exception is logged instead of thrown.
		try {
			new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
					+ File.separator + "expressrent_privacy_policy.pdf")
					.delete();
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		}
	}

	public String getLanguageCode() {
		// Only pl maps to pl; any other language, for example de, becomes en.
		return getResources().getConfiguration().locale.getLanguage().equals(
				"pl") ? "pl" : "en";
	}

	public Picasso getImageDownloader() {
		if (picasso == null)
			picasso = Picasso.with(this);
		return picasso;
	}

	public RestClient getRestClient() {
		if (restClient == null)
			restClient = new RestClient(this);
		return restClient;
	}
}
