/*
 * Builds display strings for prices. round formats a double to two decimals using the separators
 * of the context's locale, and parseCurrency swaps known currency codes for string resources. The
 * span builders join the price, an optional space, the currency symbol and a suffix into one
 * SpannableStringBuilder. They can bold the price part and draw the symbol plus suffix at 80%
 * size. The last two methods apply the same styling to any pair of strings.
 */
package pl.sybero.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import pl.sybero.R;

public class CurrencyHelper {

    /**
     * A single instance serves every round call; its symbols are replaced on each call, so the
     * output follows the locale most recently applied.
     */
    private final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

    /**
     * The pattern "0.00" gives at least one integer digit and exactly two decimals, so 0.5 becomes
     * "0.50" and 3 becomes "3.00"; in a locale with a comma separator this reads "3,00".
     */
    public static String round(Context context, double price){
        DECIMAL_FORMAT.setDecimalFormatSymbols(new DecimalFormatSymbols(context.getResources().getConfiguration().locale));
        return DECIMAL_FORMAT.format(price);
    }

    /**
     * Only the lowercase codes "pln" and "eur" are mapped; any other value, including "PLN", is
     * returned unchanged. A null currency makes the string switch throw NullPointerException.
     */
    public static String parseCurrency(Context context, String currency) {
        String parsedCurrency = currency;
        switch(currency){
            case "pln":
                parsedCurrency = context.getString(R.string.pln); break;
            case "eur":
                parsedCurrency = context.getString(R.string.eur); break;
        }
        return parsedCurrency;
    }

    /**
     * The literal is the receiver, so a null currency gives false rather than throwing; callers
     * use this to decide whether a space goes between price and symbol.
     */
    private static boolean isEur(String currency) {
        return "eur".equals(currency);
    }

    /**
     * Delegates with an empty suffix and bolding turned on.
     */
    public static CharSequence boldPriceWithLowerCurrencySymbol(Context context, double price, String currency) {
        return boldPriceWithLowerCurrencySymbol(context, price, currency, "", true);
    }

    public static CharSequence boldPriceWithLowerCurrencySymbol(Context context, double price, String currency, boolean isBold) {
        return boldPriceWithLowerCurrencySymbol(context, price, currency, "", isBold);
    }

    /**
     * Example: price 12.5 with "pln" builds "12.50 ", so priceLength is 6, then the pln resource
     * and the suffix follow. Bold covers 0 to 6, including the space, and the 0.8 size covers 6 to
     * the end. With "eur" no space is added and priceLength is 5.
     */
    public static CharSequence boldPriceWithLowerCurrencySymbol(Context context, double price, String currency, String currencySufix, boolean isBold) {
        SpannableStringBuilder builder = new SpannableStringBuilder(round(context, price));
        if(!isEur(currency)){
            builder.append(" ");
        }
        int priceLength = builder.length();
        String currencySymbol = parseCurrency(context, currency);
        builder.append(currencySymbol);
        builder.append(currencySufix);
        if(isBold) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, priceLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The end index equals the builder's full length, because the symbol and suffix were the
        // last things appended.
        builder.setSpan(new RelativeSizeSpan(0.8f), priceLength, currencySymbol.length() + priceLength + currencySufix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * The int overloads use String.valueOf, so the price has no decimals and no locale separators,
     * and it is always bold.
     */
    public static CharSequence boldPriceWithLowerCurrencySymbol(Context context, int price, String currency) {
        return boldPriceWithLowerCurrencySymbol(context, price, currency, "");
    }

    public static CharSequence boldPriceWithLowerCurrencySymbol(Context context, int price, String currency, String currencySufix) {
        SpannableStringBuilder builder = new SpannableStringBuilder(String.valueOf(price));
        if(!isEur(currency)) {
            builder.append(" ");
        }
        int priceLength = builder.length();
        String currencySymbol = parseCurrency(context, currency);
        builder.append(currencySymbol);
        builder.append(currencySufix);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, priceLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.8f), priceLength, currencySymbol.length() + priceLength + currencySufix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static CharSequence priceWithLowerCurrencySymbol(Context context, double price, String currency) {
        return priceWithLowerCurrencySymbol(context, price, currency, "");
    }

    /**
     * Same layout as the double bold variant, but without any StyleSpan.
     */
    public static CharSequence priceWithLowerCurrencySymbol(Context context, double price, String currency, String currencySufix) {
        SpannableStringBuilder builder = new SpannableStringBuilder(round(context, price));
        if(!isEur(currency)) {
            builder.append(" ");
        }
        int priceLength = builder.length();
        String currencySymbol = parseCurrency(context, currency);
        builder.append(currencySymbol);
        builder.append(currencySufix);
        builder.setSpan(new RelativeSizeSpan(0.8f), priceLength, currencySymbol.length() + priceLength + currencySufix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Example: prefix "10" and suffix " pcs" give bold over 0 to 2 and 80% size over 2 to 6.
     */
    public static CharSequence boldPrefixwithLowerSuffix(String prefix, String suffix) {
        SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
        int prefixLength = builder.length();
        builder.append(suffix);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.8f), prefixLength, suffix.length() + prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Same as boldPrefixwithLowerSuffix but without bolding the prefix.
     */
    public static CharSequence lowerSuffix(String prefix, String suffix) {
        SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
        int prefixLength = builder.length();
        builder.append(suffix);
        builder.setSpan(new RelativeSizeSpan(0.8f), prefixLength, suffix.length() + prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

}
