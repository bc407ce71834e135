/*
 * Shows a fixed list of items handed in by the caller instead of querying a store. loadItems only
 * fires that list. refreshItems is inherited, so it still fetches and merges the parent album's
 * items and then calls this class's loadItems, which fires the same fixed list again.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.util.ArrayList;
import java.util.List;

public class StaticItemDiaporamaSource extends ItemDiaporamaSource {

	private List<Item> items;

	public StaticItemDiaporamaSource() {
		super();
		items = new ArrayList<>();
	}

	public StaticItemDiaporamaSource(final Item item, final List<Item> items, final ItemActionFragment.SortType sortType) {
		// Without an explicit flag, modification is allowed.
		this(item, items, sortType, true);
	}

	public StaticItemDiaporamaSource(final Item item, final List<Item> items, final ItemActionFragment.SortType sortType,
			final boolean modificationAllowed) {
		super(item, sortType);
		this.items = items;
		// Set after the super call because the parent constructors take no modification flag.
		this.modificationAllowed = modificationAllowed;
	}

	@Override
	public void loadItems(Context context) {
		fireCallback(items);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Written in the same order the private Parcel constructor reads: items, selected item,
		// sort type, flag.
		out.writeTypedList(this.items);
		out.writeParcelable(this.selectedItem, 0);
		out.writeInt(this.sortType == null ? -1 : this.sortType.ordinal());
		out.writeByte(this.modificationAllowed ? (byte) 1 : (byte) 0);
	}

	public static Parcelable.Creator<StaticItemDiaporamaSource> CREATOR = new Parcelable.Creator<StaticItemDiaporamaSource>() {
		public StaticItemDiaporamaSource createFromParcel(final Parcel source) {
			return new StaticItemDiaporamaSource(source);
		}

		public StaticItemDiaporamaSource[] newArray(final int size) {
			return new StaticItemDiaporamaSource[size];
		}
	};

	private StaticItemDiaporamaSource(final Parcel source) {
		this();
		// The items are read into the list created by this(), so it must run before this line.
		source.readTypedList(items, Item.CREATOR);
		this.selectedItem = source.readParcelable(Item.class.getClassLoader());
		int tmpSortType = source.readInt();
		this.sortType = tmpSortType == -1 ? null : ItemActionFragment.SortType.values()[tmpSortType];
		this.modificationAllowed = source.readByte() != 0;
	}
}
