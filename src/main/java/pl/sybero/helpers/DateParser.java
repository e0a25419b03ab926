/*
 * Reformats "yyyy-MM-dd hh:mm" text into day, abbreviated month and year, using the default locale
 * for month names; input that fails to parse is logged and returned unchanged.
 */
package pl.sybero.helpers;

import com.melbeno.utils.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateParser {

    private static final String TAG = "DateParser";
    private SimpleDateFormat formatterIn;
    private SimpleDateFormat formatterOut;

    public DateParser() {
        formatterIn = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        formatterOut = new SimpleDateFormat("dd MMM yyyy");
    }

    public String parseDate(String dateInString){
        try {
            // parse reads from the start of the string and may ignore trailing text.
            return formatterOut.format(formatterIn.parse(dateInString));
        } catch (ParseException exc) {
            Debug.error(TAG, "error"+exc);
            return dateInString;
        }
    }
}
