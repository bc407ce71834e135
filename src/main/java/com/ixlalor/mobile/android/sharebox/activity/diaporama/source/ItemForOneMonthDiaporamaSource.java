/*
 * Serves the items of one month, sorted by date, starting from a list handed in at construction.
 * loadItems fires that list at once and, when hasMore is set, asks the operation service for the
 * month's items and fires the callback a second time with them. refreshItems repeats the same
 * steps.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;

import java.util.ArrayList;
import java.util.List;

public class ItemForOneMonthDiaporamaSource extends AbstractDiaporamaSource {

	private String month;
	private List<Item> items;
	private boolean hasMore;

	public ItemForOneMonthDiaporamaSource() {
		super();
		items = new ArrayList<>();
	}

	public ItemForOneMonthDiaporamaSource(final Item item, final String month, final List<Item> items, final boolean hasMore) {
		// The sort type is fixed to DATE for this source.
		super(item, ItemActionFragment.SortType.DATE);
		this.month = month;
		this.items = items;
		this.hasMore = hasMore;
	}

	@Override
	public void loadItems(Context context) {
		// The known items are delivered first, so the slideshow can show them before the remote
		// results arrive.
		fireCallback(items);
		if (hasMore) {
			final ShareBoxApplication application = (ShareBoxApplication) context.getApplicationContext();
			application.getOperationService().getAlbumItemsForOneMonth(month, new BaseOperationResultListener<List<Item>>() {
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void operationFinished(final Operation operation, final List<Item> results) {
					super.operationFinished(operation, results);
					// The callback is fired again with the month's items, replacing what the first
					// call delivered.
					fireCallback(results);
				}
			});
		}
	}

	@Override
	public void refreshItems(Context context) {
		loadItems(context);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// Written in the same order the private Parcel constructor reads: month, items, hasMore,
		// selected item, sort type, flag.
		out.writeString(this.month);
		out.writeTypedList(this.items);
		out.writeByte(this.hasMore ? (byte) 1 : (byte) 0);
		out.writeParcelable(this.selectedItem, 0);
		out.writeInt(this.sortType == null ? -1 : this.sortType.ordinal());
		out.writeByte(this.modificationAllowed ? (byte) 1 : (byte) 0);
	}

	public static Parcelable.Creator<ItemForOneMonthDiaporamaSource> CREATOR = new Parcelable.Creator<ItemForOneMonthDiaporamaSource>() {
		public ItemForOneMonthDiaporamaSource createFromParcel(final Parcel source) {
			return new ItemForOneMonthDiaporamaSource(source);
		}

		public ItemForOneMonthDiaporamaSource[] newArray(final int size) {
			return new ItemForOneMonthDiaporamaSource[size];
		}
	};

	private ItemForOneMonthDiaporamaSource(final Parcel source) {
		this();
		this.month = source.readString();
		// readTypedList fills the list created by this(), which is why the no-argument constructor
		// runs first.
		source.readTypedList(items, Item.CREATOR);
		this.hasMore = source.readByte() != 0;
		this.selectedItem = source.readParcelable(Item.class.getClassLoader());
		int tmpSortType = source.readInt();
		this.sortType = tmpSortType == -1 ? null : ItemActionFragment.SortType.values()[tmpSortType];
		this.modificationAllowed = source.readByte() != 0;
	}
}
