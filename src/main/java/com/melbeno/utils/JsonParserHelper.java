package com.melbeno.utils;

public class JsonParserHelper {
	/**
	 * Backward compatible double parser of JSONObject. Method tries to parse
	 * number correctly with both '.' and ',' delimiters
	 */
	public static double parseDouble(String number) {
		double result = 0;
		try {
			// "1,5" and "1.5" both give 1.5; unparsable text gives 0, and null throws.
			result = Double.parseDouble(number.replace(',', '.'));
		} catch (NumberFormatException e) {
			// do nothing
		}
		return result;
	}
}
