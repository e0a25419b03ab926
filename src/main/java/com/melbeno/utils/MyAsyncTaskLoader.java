/*
 * Loader base that starts a fresh background load every time loading starts.
 */
package com.melbeno.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class MyAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

	public MyAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
}
