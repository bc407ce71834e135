package com.ixlalor.mobile.android.sharebox.ui.token;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that is used to manipulate tokens with an {@link TokenEditText} view.<br/>
 * <br/>
 * {@link TokenEditText} uses this adapter in order to add, remove and display tokens.
 */
public abstract class TokenAdapter<T> extends BaseAdapter {

    /**
     * Holds the tokens in display order; getTokens() and getList() hand out this same instance, so
     * changes made through them skip notifyDataSetChanged().
     */
    private final ArrayList<T> list;

    protected final Context context;

    /**
     * Create an empty adapter
     */
    public TokenAdapter(Context context) {
        this(context, null);
    }

    /**
     * Create an adapter, populated by <code>elements</code>
     */
    public TokenAdapter(Context context, List<T> elements) {
        this.context = context;
        // A null list gives an empty adapter; a given list is copied, so later changes to the
        // caller's list do not affect this adapter.
        if (elements != null) {
            list = new ArrayList<T>(elements);
        } else {
            list = new ArrayList<T>();
        }
    }

    /**
     * Adds a token to this adapter.
     */
    public void add(T token) {
        list.add(token);
        notifyDataSetChanged();
    }

    /**
     * Removes a token from this adapter
     */
    public void remove(T token) {
        // Removes the first element equal to the token; an absent token leaves the list unchanged
        // but observers are still notified.
        list.remove(token);
        notifyDataSetChanged();
    }

    /**
     * Removes the last token from this adapter
     */
    public void removeLast() {
        // Throws on an empty adapter, since index -1 is out of range.
        list.remove(list.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Gets this adapter's list of tokens
     */
    public List<T> getTokens() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<T> getList() {
        return list;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from hashCode(), so equal tokens share an id and ids are not guaranteed unique.
        return list.get(position).hashCode();
    }

    /**
     * @param token
     *            the token to validate
     * @return true if the token is valid, else false.
     */
    public abstract boolean isValidToken(String token);

    /**
     * Turns the given text into a token and adds it to this adapter if possible.
     *
     * @param token
     *            the text to turn into a token
     * @return true if a token has been added, else false.
     */
    public abstract boolean tokenize(String token);

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
