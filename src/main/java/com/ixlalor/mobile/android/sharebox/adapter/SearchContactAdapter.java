/*
 * Shows contacts in a two-line row, sorted by SBContact's natural order, and narrows them with a
 * case-insensitive substring match on email plus first and last name. Two lists are kept:
 * mSearchContacts is what the list shows, and mOriginalValues is a master copy of every contact.
 * The master is created lazily by the first filter pass. add, remove and populate update both
 * lists once the master exists. They are synchronized on the adapter, as is the snapshot step in
 * performFiltering, so the background filter never copies the master while it is being edited.
 */
package com.ixlalor.mobile.android.sharebox.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list adapter for the SearchContact screen.
 */
public class SearchContactAdapter extends BaseAdapter implements Filterable {
    /**
     * Obtained once from the context's system service in the constructor and reused by every
     * getView call.
     */
    private final LayoutInflater mLayoutInflater;

    private class ViewHolder {
        TextView mTextViewTop;
        TextView mTextViewBottom;
    }

    /**
     * Read by getCount, getItem and getView. The constructor keeps the caller's list itself,
     * without copying it.
     */
    private List<SBContact> mSearchContacts;
    /**
     * Stays null until performFiltering first runs; from then on it holds every contact whatever
     * the constraint.
     */
    private ArrayList<SBContact> mOriginalValues;

    public SearchContactAdapter(final Context context) {
        // A fresh mutable list is needed because populate and add clear and append to
        // mSearchContacts.
        this(context, new ArrayList<SBContact>());
    }

    public SearchContactAdapter(final Context context, final List<SBContact> searchContacts) {
        super();
        this.mSearchContacts = searchContacts;
        // Sorts the caller's list in place, so the caller sees it reordered.
        Collections.sort(mSearchContacts);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Drops only the first contact whose email equals the argument; a null or empty email is
     * ignored.
     */
    public synchronized void remove(final String email) {
        // Before the first filter pass there is no master copy, so the shown list is searched
        // instead.
        if (TextUtils.isEmpty(email)) {
            return;
        } else {
            final List<SBContact> source = mOriginalValues != null ? mOriginalValues : mSearchContacts;
            Iterator<SBContact> iter = source.iterator();
            while (iter.hasNext()) {
                final SBContact c = iter.next();
                if (email.equals(c.email)) {
                    iter.remove();
                    // With a master copy present, the contact is also dropped from the shown list;
                    // if the current filter had excluded it, this removal does nothing.
                    if (source != mSearchContacts) mSearchContacts.remove(c);
                    notifyDataSetChanged();
                    // Stopping here leaves any later contacts with the same email in place.
                    break;
                }
            }
        }

    }

    /**
     * Contents are replaced rather than the list references, so the shown list and the master stay
     * separate objects. The shown list receives the full unfiltered set, so a previous constraint
     * no longer applies until the filter runs again.
     */
    public synchronized void populate(List<SBContact> searchContacts) {
        if (mOriginalValues != null) {
            mOriginalValues.clear();
            mOriginalValues.addAll(searchContacts);
            Collections.sort(mOriginalValues);
        }
        mSearchContacts.clear();
        mSearchContacts.addAll(searchContacts);
        Collections.sort(mSearchContacts);
        notifyDataSetChanged();
    }

    /**
     * The new contact is shown even if it would not match the current constraint; both lists are
     * re-sorted to keep it in order.
     */
    public synchronized void add(final SBContact contact) {
        mSearchContacts.add(contact);
        // The master copy is only created by the first filter pass.
        if (mOriginalValues != null) {
            mOriginalValues.add(contact);
            Collections.sort(mOriginalValues);
        }
        Collections.sort(mSearchContacts);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return mSearchContacts.size();
    }

    @Override
    public SBContact getItem(int position) {
        return mSearchContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the email's hash, so two contacts with the same email get the same id, and a
        // null email throws here.
        return getItem(position).email.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; the ViewHolder cached in the tag avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.listitem_searchcontact, parent, false);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.mTextViewTop = (TextView) convertView.findViewById(R.id.textViewTop);
            viewHolder.mTextViewBottom = (TextView) convertView.findViewById(R.id.textViewBottom);
            convertView.setTag(viewHolder);
        }

        final SBContact searchContact = mSearchContacts.get(position);
        // Example: first "Ann", last "Lee" gives top "Ann Lee" over the email; with only one name,
        // that name goes on top; with neither name, the email goes on top and the bottom line is
        // hidden.
        if (searchContact != null) {
            final boolean emptyFirstName = TextUtils.isEmpty(searchContact.firstName);
            final boolean emptyLastName = TextUtils.isEmpty(searchContact.lastName);
            // Both lines are made visible again because a recycled row may have had its bottom
            // line hidden.
            viewHolder.mTextViewTop.setVisibility(View.VISIBLE);
            viewHolder.mTextViewBottom.setVisibility(View.VISIBLE);
            if (!emptyFirstName && !emptyLastName) {
                viewHolder.mTextViewTop.setText(searchContact.firstName + " " + searchContact.lastName);
                viewHolder.mTextViewBottom.setText(searchContact.email);
            } else if (!emptyFirstName) {
                viewHolder.mTextViewTop.setText(searchContact.firstName);
                viewHolder.mTextViewBottom.setText(searchContact.email);
            } else if (!emptyLastName) {
                viewHolder.mTextViewTop.setText(searchContact.lastName);
                viewHolder.mTextViewBottom.setText(searchContact.email);
            } else {
                viewHolder.mTextViewTop.setText(searchContact.email);
                viewHolder.mTextViewTop.setVisibility(View.VISIBLE);
                viewHolder.mTextViewBottom.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the list built by the filter, so later populate calls fill that list
                // as well as the master copy.
                mSearchContacts = (List<SBContact>) results.values; // has the filtered values
                // With no matches, the data is invalidated rather than merely changed, so the list
                // shows as empty.
                if (results.count > 0) {
                    notifyDataSetChanged(); // notifies the data with new filtered values
                } else {
                    notifyDataSetInvalidated(); // invalidate the data if not values found with the constraint
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                final ArrayList<SBContact> snapshot;
                // The master is copied under the adapter lock, so the matching below works on a
                // private list while add, remove and populate carry on.
                synchronized (SearchContactAdapter.this) {
                    // The first pass seeds the master from whatever is shown at that moment.
                    if (mOriginalValues == null) mOriginalValues = new ArrayList<SBContact>(mSearchContacts);
                    snapshot = new ArrayList<SBContact>(mOriginalValues);
                }

                if (constraint == null || constraint.length() == 0) {
                    // No filter implemented we return all the list
                    final ArrayList<SBContact> list = snapshot;
                    results.values = list;
                    results.count = list.size();
                } else {
                    // Lower-cased with the default locale, like the values it is compared against.
                    final String filterString = constraint.toString().toLowerCase();
                    final ArrayList<SBContact> list = snapshot;
                    final int count = list.size();
                    final ArrayList<SBContact> newValues = new ArrayList<SBContact>();
                    for (int i = 0; i < count; i++) {
                        final SBContact searchContact = list.get(i);
                        final String val = new StringBuilder().append(searchContact.email)
                                .append(searchContact.firstName == null ? "" : searchContact.firstName)
                                .append(searchContact.lastName == null ? "" : searchContact.lastName).toString()
                                .toLowerCase();
                        if (val.contains(filterString)) {
                            newValues.add(searchContact);
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                    // Sorting in place also orders results.values, because both refer to the same
                    // list.
                    Collections.sort(newValues);
                }
                return results;
            }

        };
        return filter;
    }

}
