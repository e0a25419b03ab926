/*
 * Sends debug and error messages, including JSON arrays and objects, to the Android log, using the
 * default tag when the tag is null. Every method checks DEBUG_MODE first, and since it is false,
 * every call is a no-op.
 */
package com.melbeno.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Debug {
	private static final boolean DEBUG_MODE = false;
	private static final String DEFAULT_TAG = "Expressrent";

	public static void debug(String message) {
		debug(DEFAULT_TAG, message);
	}

	public static void debug(JSONArray array) {
		debug(DEFAULT_TAG, array);
	}

	public static void debug(JSONObject obj) {
		debug(DEFAULT_TAG, obj);
	}

	public static void debug(String tag, String message) {
		if (DEBUG_MODE) {
			Log.d(tag == null ? DEFAULT_TAG : tag, message);
		}
	}

	public static void debug(String tag, JSONArray array) {
		// A null array is logged as the text null instead of having toString called on it.
		if (DEBUG_MODE)
			Log.d(tag == null ? DEFAULT_TAG : tag,
					array == null ? "null" : array.toString());
	}

	public static void error(String message) {
		error(DEFAULT_TAG, message);
	}

	public static void error(String tag, String message) {
		if (DEBUG_MODE) {
			Log.e(tag == null ? DEFAULT_TAG : tag, message);
		}
	}

	public static void debug(String tag, JSONObject object) {
		if (DEBUG_MODE)
			Log.d(tag == null ? DEFAULT_TAG : tag,
					object == null ? "null" : object.toString());
	}
}
