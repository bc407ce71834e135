/*
 * Serves the items of a search kept in the application's SearchMemoryCache under searchId.
 * loadItems reads the cached result on the calling thread and fires its items at once.
 * refreshItems reruns the cached query with this source's sort type through the operation service
 * and fires the new items when it finishes. Modification is never allowed from this source,
 * whatever the stored flag holds.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SearchItemsResult;
import com.ixlalor.mobile.android.sharebox.model.search.SearchMemoryCache;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;

public class SearchItemDiaporamaSource extends AbstractDiaporamaSource {

	private String searchId;

	public SearchItemDiaporamaSource() {
		super();
	}

	public SearchItemDiaporamaSource(final Item item, final ItemActionFragment.SortType sortType, final String searchId) {
		super(item, sortType);
		this.searchId = searchId;
	}

	@Override
	public void loadItems(final Context context) {
		final ShareBoxApplication application = (ShareBoxApplication) context.getApplicationContext();
		final SearchMemoryCache searchMemoryCache = application.getSearchMemoryCache();
		// The cache must hold an entry for searchId whose searchData is a SearchItemsResult; the
		// cast and the field access both depend on it.
		SearchItemsResult result = (SearchItemsResult) searchMemoryCache.get(searchId).searchData;
		fireCallback(result.items);
	}

	@Override
	public void refreshItems(final Context context) {
		final ShareBoxApplication application = (ShareBoxApplication) context.getApplicationContext();
		final SearchMemoryCache searchMemoryCache = application.getSearchMemoryCache();

		// The query text is taken from the cached entry, so the search must still be cached when a
		// refresh starts.
		application.getOperationService().searchItems(searchMemoryCache.get(searchId).searchQuery, sortType,
				new BaseOperationResultListener<SearchItemsResult>() {

					/**
					 * {@inheritDoc}
					 */
					@Override
					public void operationFinished(final Operation operation, final SearchItemsResult results) {
						super.operationFinished(operation, results);
						// Only the callback receives the new items; this method does not write
						// them back into the search cache.
						fireCallback(results.items);
					}

				});
	}

	@Override
	public boolean modificationAllowed() {
		// Returns false whatever modificationAllowed was set to or read from the parcel.
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// Written in the same order the private Parcel constructor reads: search id, selected
		// item, sort type, flag.
		out.writeString(this.searchId);
		out.writeParcelable(this.selectedItem, 0);
		out.writeInt(this.sortType == null ? -1 : this.sortType.ordinal());
		out.writeByte(this.modificationAllowed ? (byte) 1 : (byte) 0);
	}

	public static Parcelable.Creator<SearchItemDiaporamaSource> CREATOR = new Parcelable.Creator<SearchItemDiaporamaSource>() {
		public SearchItemDiaporamaSource createFromParcel(final Parcel source) {
			return new SearchItemDiaporamaSource(source);
		}

		public SearchItemDiaporamaSource[] newArray(final int size) {
			return new SearchItemDiaporamaSource[size];
		}
	};

	private SearchItemDiaporamaSource(final Parcel source) {
		this();
		this.searchId = source.readString();
		this.selectedItem = source.readParcelable(Item.class.getClassLoader());
		int tmpSortType = source.readInt();
		this.sortType = tmpSortType == -1 ? null : ItemActionFragment.SortType.values()[tmpSortType];
		this.modificationAllowed = source.readByte() != 0;

	}

}
