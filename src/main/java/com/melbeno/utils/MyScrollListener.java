/*
 * Tracks whether a list bound to one given adapter is scrolling, and tells that adapter to refresh
 * when scrolling stops. Events from lists that use any other adapter are ignored.
 */
package com.melbeno.utils;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class MyScrollListener implements AbsListView.OnScrollListener {

	private BaseAdapter mBaseAdapter;
	private boolean scrolling = false;

	public MyScrollListener(BaseAdapter adapter) {
		mBaseAdapter = adapter;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		if (listView.getAdapter() == mBaseAdapter) {
			if (scrollState == SCROLL_STATE_IDLE) {
				scrolling = false;
				// Refreshing on idle rebinds the visible rows once motion ends.
				mBaseAdapter.notifyDataSetChanged();
			} else {
				scrolling = true;
			}
		}
	}

	public boolean isScrolling() {
		return this.scrolling;
	}
}
