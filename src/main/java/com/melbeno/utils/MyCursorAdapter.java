/*
 * Cursor adapter that binds rows as SimpleCursorAdapter does, but sends image columns through one
 * Picasso instance. The column value is used as the image location.
 */
package com.melbeno.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class MyCursorAdapter extends SimpleCursorAdapter {
	@SuppressWarnings("unused")
	private Activity mActivity;
	private MyScrollListener mScrollListener;
	private Picasso mPicasso;

	public MyScrollListener getScrollListener() {
		return mScrollListener;
	}

	@Override
	public Cursor getItem(int position) {
		// The base adapter returns the cursor moved to the given position, so the cast only
		// exposes it with its real type.
		return (Cursor) super.getItem(position);
	}

	public MyCursorAdapter(Activity activity, int layout, Cursor c,
			String[] from, int[] to) {
		super(activity, layout, c, from, to);
		mActivity = activity;
		mPicasso = Picasso.with(activity);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			super.bindView(view, context, cursor);
		} catch (ClassCastException ccE) {
		}
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// Picasso loads asynchronously and cancels any earlier request for the same view, so
		// recycled rows do not show a stale image.
		mPicasso.load(value).into(v);
	}
}
