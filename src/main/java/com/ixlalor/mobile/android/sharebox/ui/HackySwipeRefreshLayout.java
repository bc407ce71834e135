/*
 * Bases the pull-to-refresh check on an AbsListView given through setView instead of the layout's
 * own child; until one is set, the base class decides.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;

public class HackySwipeRefreshLayout extends SwipeRefreshLayout {

	private AbsListView view;

	public HackySwipeRefreshLayout(Context context) {
		super(context);
	}

	public HackySwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setView(AbsListView view) {
		this.view = view;
	}

	@Override
	public boolean canChildScrollUp() {
		if (view != null) {
			// The list can scroll up when an item above it is hidden or the first child sits
			// partly above the top; an empty list returns false.
			return view.getChildCount() > 0
					&& (view.getFirstVisiblePosition() > 0 || view
							.getChildAt(0).getTop() < 0);
		}
		return super.canChildScrollUp();
	}

}
