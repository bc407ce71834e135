/*
 * Shows a list of Item rows with a coloured file name, a formatted last-modified date and a
 * thumbnail. Rows whose item appears in a separate disabled list are faded and not clickable.
 * items holds the rows in order, while disableds is only consulted by getView (alpha) and
 * isEnabled, matched through contains and so through Item.equals. populate, clear and remove
 * notify observers; setItems, setDisabledItems and disableItems do not, so callers must call
 * notifyDataSetChanged after them.
 */
package com.ixlalor.mobile.android.sharebox.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The most simple dynamic array adapter.
 * In order to populate it, simply define a {@link ArrayList}&lt;{@link Item}&gt;, And give it to this class.
 *
 */
public class SimpleItemsAdapter extends BaseAdapter implements Serializable {

    private static final long serialVersionUID = -885885532491126121L;

    /**
     * getItems hands out this live list, so changes made by callers skip any notification.
     */
    private ArrayList<Item>   items;
    /**
     * Starts empty; its entries need not be present in items.
     */
    private ArrayList<Item>   disableds = new ArrayList<Item>();
    private Activity          context;
    /**
     * The constructor casts the activity's Application to ShareBoxApplication to get this loader,
     * so it fails for any other Application type.
     */
    private final AdvImageLoader advImageLoader;

    /**
     * Instantiates a new simple items adapter.
     *
     * @param context
     *            the context
     */
    public SimpleItemsAdapter(Activity context) {
        this.context = context;
        this.advImageLoader = ((ShareBoxApplication) this.context.getApplication()).getAdvImageLoader();
        this.items = new ArrayList<Item>();
    }

    /**
     * Gets the items.
     *
     * @return the items
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Gets the disabled items.
     *
     * @return the disabled items
     */
    public ArrayList<Item> getDisabledItems() {
        return this.disableds;
    }

    /**
     * Sets the items.
     *
     * @param items
     *            the new items
     */
    public void setItems(ArrayList<Item> items) {
        // Keeps the caller's list itself; later populate, clear and remove calls modify that list.
        this.items = items;
    }

    /**
     * Sets the disabled items.
     *
     * @param disableds
     *            the new disabled items
     */
    public void setDisabledItems(final ArrayList<Item> disableds) {
        this.disableds = disableds;
    }

    /**
     * Disable items.
     *
     * @param disableds
     *            the items to disable
     */
    public void disableItems(Collection<Item> disableds) {
        // Appends without removing duplicates and without notifying observers.
        this.disableds.addAll(disableds);
    }

    /**
     * Populate.
     *
     * @param items
     *            the items
     */
    public void populate(List<Item> items) {
        // Clears before copying, so passing the adapter's own list (from getItems) leaves it
        // empty.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Clear.
     */
    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.listitem_simple_item, parent, false);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            viewHolder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
            viewHolder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            convertView.setTag(viewHolder);
        }
        final Item item = this.items.get(position);
        if (item != null) {

            // The detail line is hidden when the formatted date is null or empty, so recycled rows
            // never show a stale date.
            final String date = ItemUtils.getLastModifiedDateFormatted(context, item);
            if (date != null && !"".equals(date)) {
                viewHolder.textViewDetail.setVisibility(View.VISIBLE);
                viewHolder.textViewDetail.setText(date);
            } else {
                viewHolder.textViewDetail.setVisibility(View.GONE);
            }

            // load the thumbnail
            advImageLoader.displayImage(item.isDir ? item.mediumLargeThumbnail : item.thumbnail, item,
                    viewHolder.imageViewIcon, ItemUtils.getItemIconResource(item), false, true);

            // The name is styled by ItemUtils.colorizeFileName rather than set as plain text.
            viewHolder.textViewName.setText(ItemUtils.colorizeFileName(context, item));
            convertView.setBackgroundResource(R.drawable.selector_listitem_item);
        }
        // This check sits outside the null test, and alpha is reset to 1 because recycled rows may
        // still carry the 0.45 fade.
        if (disableds.contains(item)) {
            convertView.setAlpha(.45f);
        } else {
            convertView.setAlpha(1f);
        }
        return convertView;
    }

    /**
     * Later rows shift down by one, and so do their ids, since getItemId returns the position.
     */
    public void remove(final int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        final Item item = getItem(position);
        // Disabled rows cannot be clicked; contains scans the whole disabled list on each call.
        return !disableds.contains(item);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids hold only while the order of items stays unchanged.
        return position;
    }

    private class ViewHolder {
        ImageView imageViewIcon;
        TextView  textViewName;
        TextView  textViewDetail;
    }
}
