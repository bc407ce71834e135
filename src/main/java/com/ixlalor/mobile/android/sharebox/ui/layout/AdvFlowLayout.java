package com.ixlalor.mobile.android.sharebox.ui.layout;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the views of an adapter out as cells of columnWidth x lineHeight, in lines. HORIZONTAL: the
 * cells run left to right and wrap at the width, lines stack downwards. VERTICAL: the cells run
 * top to bottom and wrap at the height, lines stack to the right. As many cells as fit go in a
 * line; the space left over is spread evenly between them, and the same gap separates the lines.
 */
public class AdvFlowLayout extends ViewGroup {

    private ListAdapter adapter;
    private int columnWidth;
    private int lineHeight;
    private int orientation = LinearLayout.HORIZONTAL;
    /** View type of each child, so that a child is only handed back to the adapter for its type. */
    private final List<Integer> childTypes = new ArrayList<Integer>();
    private int cellsPerLine = 1;
    private int gap;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public AdvFlowLayout(Context context) {
        super(context);
    }

    public AdvFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        requestLayout();
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        requestLayout();
    }

    /** @param orientation LinearLayout.HORIZONTAL or LinearLayout.VERTICAL */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    /** Gets a view for each position, reusing the child at that position when its type matches. */
    private void populate() {
        final int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int type = adapter.getItemViewType(i);
            final View old = i < getChildCount() && childTypes.get(i) == type ? getChildAt(i) : null;
            final View view = adapter.getView(i, old, this);
            if (view != old) {
                if (i < getChildCount()) {
                    removeViewAt(i);
                    childTypes.remove(i);
                }
                addView(view, i);
                childTypes.add(i, type);
            }
        }
        while (getChildCount() > count) {
            removeViewAt(count);
            childTypes.remove(count);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final boolean horizontal = orientation == LinearLayout.HORIZONTAL;
        final int spec = horizontal ? widthMeasureSpec : heightMeasureSpec;
        final int cell = horizontal ? columnWidth : lineHeight;
        final int across = horizontal ? lineHeight : columnWidth;
        final int count = getChildCount();
        // the length of a line: the given size, or all the cells in one line when unbounded
        final int length = MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? count * cell
                : MeasureSpec.getSize(spec);
        cellsPerLine = Math.max(1, cell > 0 ? length / cell : 1);
        gap = cellsPerLine > 1 ? (length - cellsPerLine * cell) / (cellsPerLine - 1) : 0;
        final int lines = (count + cellsPerLine - 1) / cellsPerLine;
        final int depth = lines == 0 ? 0 : lines * across + (lines - 1) * gap;

        final int cellWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
        final int cellHeightSpec = MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellWidthSpec, cellHeightSpec);
        }
        setMeasuredDimension(horizontal ? length : resolveSize(depth, widthMeasureSpec),
                horizontal ? resolveSize(depth, heightMeasureSpec) : length);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final boolean horizontal = orientation == LinearLayout.HORIZONTAL;
        for (int i = 0; i < getChildCount(); i++) {
            final int inLine = i % cellsPerLine;
            final int line = i / cellsPerLine;
            final int column = horizontal ? inLine : line;
            final int row = horizontal ? line : inLine;
            final int left = column * (columnWidth + gap);
            final int top = row * (lineHeight + gap);
            getChildAt(i).layout(left, top, left + columnWidth, top + lineHeight);
        }
    }
}
