package com.ixlalor.mobile.android.sharebox.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Special adapter to use with GridView with several columns. Section will take 1 full row (no side line). The space
 * left on this row will be filled with empty space (empty view from getSpaceView)
 *
 * @param <T>
 *            The type of actual item
 * @param <S>
 *            The type of the section (Can be the same as actual item type)
 */
public abstract class TwoWayGridSectionAdapter<T, S> extends BaseAdapter {
    /**
     * The inner adapter's view types are shifted up by VIEW_TYPE_COUNT so they never clash with
     * these two types.
     */
    private static final int VIEW_TYPE_SECTION_HEADER = 0;
    private static final int VIEW_TYPE_SPACE = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    private BaseAdapter mBaseAdapter;

    /**
     * Maps each section to its position in this adapter; insertion order follows the inner
     * adapter's order.
     */
    private LinkedHashMap<S, Integer> mSections;
    /**
     * Positions of filler cells that are added when a header would otherwise fall in the last
     * column.
     */
    private HashSet<Integer> mSpaces;
    protected int mRowCount;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            findSectionsAndSpace();
            notifyWrapperObservers();
        }
    };

    private void notifyWrapperObservers() {
        super.notifyDataSetChanged();
    }

    /**
     * Wrapper for a base adapter in order to manage section for a grid view
     *
     * @param baseAdapter
     * @param rowCount
     *            The number of column in the grid view
     */
    public TwoWayGridSectionAdapter(final BaseAdapter baseAdapter, final int rowCount) {
        mBaseAdapter = baseAdapter;
        mSections = new LinkedHashMap<S, Integer>();
        mSpaces = new HashSet<Integer>();
        mRowCount = rowCount;
        // The observer goes onto the inner adapter and recomputes the layout before this
        // adapter's own observers are told.
        mBaseAdapter.registerDataSetObserver(dataSetObserver);
        findSectionsAndSpace();
    }

    @Override
    public int getCount() {
        // Total cells equal the inner items plus one header per distinct section plus the fillers.
        return mBaseAdapter.getCount() + getSectionCount() + getSpaceCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view;
        switch (viewType) {
            case VIEW_TYPE_SECTION_HEADER:
                view = getSectionView(sectionForPosition(position), convertView, parent);
                break;
            case VIEW_TYPE_SPACE:
                view = getSpaceView(convertView, parent);
                break;
            default:
                view = mBaseAdapter.getView(getPositionInBaseAdapter(position), convertView, parent);
        }
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers and fillers are disabled, so all items are enabled only when neither one exists.
        return mBaseAdapter.areAllItemsEnabled() && getSectionCount() == 0 && getSpaceCount() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        int type = VIEW_TYPE_SECTION_HEADER;
        int positionInBaseAdapter = getPositionInBaseAdapter(position);
        if (mSections.containsValue(position)) {
            type = VIEW_TYPE_SECTION_HEADER;
        } else if (mSpaces.contains(position)) {
            type = VIEW_TYPE_SPACE;
        } else {
            type = mBaseAdapter.getItemViewType(positionInBaseAdapter) + VIEW_TYPE_COUNT;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + VIEW_TYPE_COUNT;
    }

    @Override
    public boolean isEnabled(int position) {
        if (mSections.containsValue(position)) {
            return false;
        } else if (mSpaces.contains(position)) {
            return false;
        } else {
            return mBaseAdapter.isEnabled(getPositionInBaseAdapter(position));
        }
    }

    @Override
    public Object getItem(int position) {
        return mBaseAdapter.getItem(getPositionInBaseAdapter(position));
    }

    @Override
    public long getItemId(int position) {
        return mBaseAdapter.getItemId(getPositionInBaseAdapter(position));
    }

    @Override
    public void notifyDataSetChanged() {
        // The positions are recomputed before this adapter's own observers are notified, so they
        // never read stale positions.
        mBaseAdapter.notifyDataSetChanged();
        findSectionsAndSpace();
        super.notifyDataSetChanged();
    }

    /**
     * Subtracts every header and filler that comes before the position. For example, with a header
     * at 0 and a filler at 3, position 5 maps to inner position 3.
     */
    public int getPositionInBaseAdapter(int position) {
        int offset = 0;
        for (Map.Entry<S, Integer> entry : mSections.entrySet()) {
            if (entry.getValue() < position) {
                offset++;
            }
        }
        for (Integer spacePosition : mSpaces) {
            if (spacePosition < position) {
                offset++;
            }
        }
        return position - offset;
    }

    private void findSectionsAndSpace() {
        // A zero or negative column count leaves the previous layout unchanged and avoids the
        // modulo by zero below.
        if (mRowCount <= 0) {
            return;
        }
        final int count = mBaseAdapter.getCount();
        mSections.clear();
        mSpaces.clear();
        int sectionNb = 0;
        int spaceNb = 0;
        for (int i = 0; i < count; i++) {
            S section = getSectionForItem((T) mBaseAdapter.getItem(i));
            if (section != null) {
                // Only the first item of each section gets a header. Items of one section are
                // expected to be next to each other, otherwise the later ones fall under the wrong
                // header.
                if (!mSections.containsKey(section)) {
                    int position = i + sectionNb + spaceNb;
                    // With 3 columns, a header at position 2 would be in the last column, so a
                    // filler takes 2 and the header moves to 3. No filler is added after a header.
                    if ((position + 1) % mRowCount == 0) {
                        ShareBoxLogger.d(this, "section at " + position + " is at the bottom");
                        mSpaces.add(position);
                        spaceNb++;
                        position++;
                    }
                    mSections.put(section, position);
                    ShareBoxLogger.d(this, "new section: " + section + " (" + position + ")");
                    sectionNb++;
                }
            }
        }
        ShareBoxLogger.d(this, "findSectionsAndSpace: " + mSections);
    }

    private int getSectionCount() {
        return mSections.size();
    }

    private int getSpaceCount() {
        return mSpaces.size();
    }

    private S sectionForPosition(int position) {
        for (Map.Entry<S, Integer> entry : mSections.entrySet()) {
            // Integer values are compared by reference with ==, which for a boxed Integer only
            // holds for small cached values.
            if (entry.getValue() == position) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * Get the corresponding section for a given item. Must be reproductible (always the same section for a given item
     * as parameter).
     *
     * @param item
     * @return null if no section
     */
    protected abstract S getSectionForItem(T item);

    /**
     * Return the whole line view to be put in this section (will take the whole row)
     *
     * @param section
     *            {@link #getSectionForItem(Object)}
     * @param convertView
     *            last empty View given (can be null)
     * @param parent
     *            parent
     * @return view to be displayed
     */
    protected abstract View getSectionView(S section, View convertView, ViewGroup parent);

    /**
     * Return space view to be displayed to occupy left space on incomplete line
     *
     * @param convertView
     *            last empty view given
     * @param parent
     *            parent
     * @return view to be displayed
     */
    protected abstract View getSpaceView(View convertView, ViewGroup parent);
}
