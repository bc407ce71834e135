/*
 * Keeps an ordered list of Item entries plus a cursor into it, lets callers step back and forth
 * through the list, and passes the whole state between Android components as a Parcelable. The
 * cursor is the only moving state: previous() and next() shift it and then read the item at its
 * new position, while current() reads without moving it.
 */
package com.ixlalor.mobile.android.sharebox.ui.audio;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio data source description.
 *
 */
public class AudioDataSource implements android.os.Parcelable {

    private List<Item> items = new ArrayList<Item>();

    private int current;

    public AudioDataSource() {
    }

    /**
     * The start index is not checked against the list, so an out-of-range value only fails later
     * when current() reads it.
     */
    public AudioDataSource(final int start, final List<Item> items) {
        current = start;
        this.items.addAll(items);
    }

    public Item previous() {
        return items.get(previousIndex());
    }

    /**
     * Stops at the first entry instead of wrapping: at index 0 a call leaves the cursor at 0 and
     * returns the first item again.
     */
    private int previousIndex() {
        current--;
        if (current < 0) {
            current = 0;
        }
        return current;
    }

    public Item next() {
        return items.get(nextIndex());
    }

    /**
     * Wraps past the end: with three items, stepping from index 2 gives 3, which is reset to 0. On
     * an empty list the cursor becomes 0 and next() then throws IndexOutOfBoundsException.
     */
    private int nextIndex() {
        current++;
        if (current >= items.size()) {
            current = 0;
        }
        return current;
    }

    public Item current() {
        return items.get(current);
    }

    public void add(final Item item) {
        items.add(item);
    }

    /**
     * True only when a step forward needs no wrap, so it is false at the last entry even though
     * next() would still return the first one.
     */
    public boolean hasNext() {
        return (current + 1) < items.size();
    }

    public boolean hasPrevious() {
        return (current - 1) >= 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The items are written before the cursor, and the Parcel constructor below must read them
        // in that same order.
        dest.writeTypedList(items);
        dest.writeInt(current);
    }

    public static Parcelable.Creator<AudioDataSource> CREATOR = new Parcelable.Creator<AudioDataSource>() {
        public AudioDataSource createFromParcel(final Parcel source) {
            return new AudioDataSource(source);
        }

        public AudioDataSource[] newArray(final int size) {
            return new AudioDataSource[size];
        }
    };

    private AudioDataSource(final Parcel source) {
        this();
        source.readTypedList(items, Item.CREATOR);
        current = source.readInt();
    }
}
