// Stand-in for the TwoWayGridView widget library (com.jess.ui), not served by Maven Central: only the members this app calls.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid laid out by Android's GridView (so it scrolls vertically). Rows are the given row height,
 * or the view's height shared by the number of rows (XML attribute numRows, any namespace); a cell
 * whose layout height is MATCH_PARENT is one row high.
 */
public class TwoWayGridView extends TwoWayAbsListView {

    private int numRows = 1;
    private int rowHeight = AUTO_FIT;

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("numRows".equals(attrs.getAttributeName(i))) {
                numRows = attrs.getAttributeIntValue(i, numRows);
            }
        }
    }

    public void setNumRows(int numRows) {
        this.numRows = numRows;
        requestLayout();
    }

    /** A size in pixels, or AUTO_FIT to share the height between the rows. */
    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        requestLayout();
    }

    /** 0 until the grid has been laid out, unless a row height was set. */
    public int getRowHeight() {
        if (rowHeight > 0) {
            return rowHeight;
        }
        final int height = getHeight() - getPaddingTop() - getPaddingBottom() - (numRows - 1) * getVerticalSpacing();
        return numRows > 0 ? Math.max(0, height / numRows) : 0;
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params,
                                      boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, rowHigh(params), preventRequestLayout);
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, rowHigh(params));
    }

    private ViewGroup.LayoutParams rowHigh(ViewGroup.LayoutParams params) {
        if (params.height == ViewGroup.LayoutParams.MATCH_PARENT && getRowHeight() > 0) {
            params.height = getRowHeight();
        }
        return params;
    }
}
