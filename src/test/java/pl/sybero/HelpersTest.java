/*
 * Unit checks of PromoClassesHelper and CurrencyHelper under Robolectric, against the app's
 * resources, including the Polish qualifier for locale-dependent formatting.
 */
package pl.sybero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.sybero.helpers.CurrencyHelper;
import pl.sybero.helpers.PromoClassesHelper;

public class HelpersTest extends AppSupport {
	@Test
	public void promoClassesMatchWholeCaseSensitiveWords() throws Exception {
		JSONArray classes = new JSONArray();
		// Two of five pass: "Klasa AB" and "klasa b" show that a partial or lower-case match is
		// not enough, and "Klasa E" is not promoted.
		for (String name : new String[] { "Klasa A+", "Klasa AB", "klasa b", "D", "Klasa E" }) {
			classes.put(new JSONObject().put("nazwa", name));
		}
		JSONArray promoted = PromoClassesHelper.getPromoClassesOnly(classes);
		assertEquals(2, promoted.length());
		assertEquals("Klasa A+", promoted.getJSONObject(0).getString("nazwa"));
		assertEquals("D", promoted.getJSONObject(1).getString("nazwa"));
		// A class without a name spoils the whole answer.
		assertNull(PromoClassesHelper.getPromoClassesOnly(classes.put(new JSONObject())));
	}

	@Test
	public void pricesPutTheSymbolAfterASpaceExceptTheEuro() {
		Context context = RuntimeEnvironment.getApplication();
		// Two decimals and a space before the upper-cased code for "pln"; "eur" becomes "€" with
		// no space.
		assertEquals("12.50 PLN", CurrencyHelper.priceWithLowerCurrencySymbol(context, 12.5, "pln").toString());
		assertEquals("12.50€", CurrencyHelper.priceWithLowerCurrencySymbol(context, 12.5, "eur").toString());
		// The int overload prints no decimals, keeps "usd" as given and appends the suffix.
		assertEquals("7 usd*", CurrencyHelper.boldPriceWithLowerCurrencySymbol(context, 7, "usd", "*").toString());
		Spanned bold = (Spanned) CurrencyHelper.boldPriceWithLowerCurrencySymbol(context, 7.0, "pln");
		StyleSpan span = bold.getSpans(0, bold.length(), StyleSpan.class)[0];
		// The bold span covers the number and its trailing space, not the currency.
		assertEquals("7.00 ", bold.subSequence(bold.getSpanStart(span), bold.getSpanEnd(span)).toString());
	}

	@Test
	@Config(qualifiers = "pl")
	public void polishPricesUseADecimalCommaAndZloty() {
		assertEquals("3,50 zł", CurrencyHelper.priceWithLowerCurrencySymbol(
				RuntimeEnvironment.getApplication(), 3.5, "pln").toString());
	}
}
