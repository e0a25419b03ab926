/*
 * Utility that reports whether the device runs at least a given API level.
 */
package com.melbeno.utils;

import android.os.Build;

public class ApiHelper extends Build.VERSION_CODES {
	public static boolean isApi(final int api) {
		return Build.VERSION.SDK_INT >= api;
	}
}
