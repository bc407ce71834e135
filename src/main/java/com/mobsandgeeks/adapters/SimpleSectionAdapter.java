package com.mobsandgeeks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.TreeMap;

/**
 * Wraps a list adapter and puts a header row before each item whose section title (from the
 * {@link Sectionizer}) differs from the one of the item before. Headers are inflated against the
 * parent, so they carry its layout params (a LinearListView adds rows with their own params).
 *
 * @param <T> Type of the wrapped adapter's items.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {
    private final Context context;
    private final BaseAdapter adapter;
    private final int sectionHeaderLayoutId;
    private final int sectionTitleTextViewId;
    /** Position of each header row in this adapter → its title. */
    private final TreeMap<Integer, String> sections = new TreeMap<>();

    @SuppressWarnings("unchecked")
    public SimpleSectionAdapter(Context context, BaseAdapter adapter, int sectionHeaderLayoutId,
                                int sectionTitleTextViewId, Sectionizer<T> sectionizer) {
        this.context = context;
        this.adapter = adapter;
        this.sectionHeaderLayoutId = sectionHeaderLayoutId;
        this.sectionTitleTextViewId = sectionTitleTextViewId;
        String last = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            String title = sectionizer.getSectionTitleForItem((T) adapter.getItem(i));
            if (!title.equals(last)) {
                sections.put(i + sections.size(), title);
                last = title;
            }
        }
    }

    /** Position of the row in the wrapped adapter. */
    private int index(int position) {
        return position - sections.headMap(position).size();
    }

    @Override
    public int getCount() {
        return adapter.getCount() + sections.size();
    }

    @Override
    public Object getItem(int position) {
        return sections.containsKey(position) ? sections.get(position) : adapter.getItem(index(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return sections.containsKey(position) ? adapter.getViewTypeCount() : adapter.getItemViewType(index(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !sections.containsKey(position) && adapter.isEnabled(index(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!sections.containsKey(position)) {
            return adapter.getView(index(position), convertView, parent);
        }
        View header = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(sectionHeaderLayoutId, parent, false);
        ((TextView) header.findViewById(sectionTitleTextViewId)).setText(sections.get(position));
        return header;
    }
}
