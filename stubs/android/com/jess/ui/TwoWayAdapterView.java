// Stand-in for the TwoWayGridView widget library (com.jess.ui), not served by Maven Central: only the members this app calls.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

/** Built on Android's GridView; adds the item listeners that name this view as the parent. */
public abstract class TwoWayAdapterView<T extends Adapter> extends GridView {

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null
                : (parent, view, position, id) -> listener.onItemClick(this, view, position, id));
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null
                : (parent, view, position, id) -> listener.onItemLongClick(this, view, position, id));
    }
}
