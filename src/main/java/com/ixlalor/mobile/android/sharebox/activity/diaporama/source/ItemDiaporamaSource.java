/*
 * Loads the slideshow items of the selected item's parent album and hands them to the registered
 * callback. loadItems reads the album's items from the model bean service on a background
 * AsyncTask and fires them on the UI thread. refreshItems first asks the operation service for the
 * album's items, merges them into the local model in the background, then calls loadItems so
 * listeners get the merged list. Both paths read selectedItem.parentId, so a selected item must be
 * set before either is called.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;

import java.util.List;

public class ItemDiaporamaSource extends AbstractDiaporamaSource {

	public ItemDiaporamaSource() {
		super();
	}

	public ItemDiaporamaSource(Item item, ItemActionFragment.SortType sortType) {
		super(item, sortType);
	}

	@Override
	public void loadItems(final Context context) {
		final ModelBeanService modelBeanService = ((ShareBoxApplication) context.getApplicationContext())
				.getModelBeanService();

		new AsyncTask<Void, Void, List<Item>>() {
			@Override
			protected List<Item> doInBackground(final Void... params) {
				// The album is found from the selected item's parent id; this query runs off the
				// UI thread.
				return modelBeanService.getAlbumItems(selectedItem.parentId);
			}

			@Override
			protected void onPostExecute(final List<Item> result) {
				// onPostExecute runs on the UI thread, so the callback receives the list there; if
				// removeCallback was called meanwhile, fireCallback drops the result.
				fireCallback(result);
			};
		}.execute();
	}

	@Override
	public void refreshItems(final Context context) {

		final ShareBoxApplication application = (ShareBoxApplication) context.getApplicationContext();
		final ModelDatabaseService modelDatabaseService = application.getModelDatabaseService();
		final ModelBeanService modelBeanService = application.getModelBeanService();

		application.getOperationService().getItems(selectedItem.parentId, new BaseOperationResultListener<List<Item>>() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void operationFinished(final Operation operation, final List<Item> results) {
				super.operationFinished(operation, results);

				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(final Void... params) {
						// The parent is looked up first so the fetched results can be merged under
						// it.
						final Item parent = modelDatabaseService.getItemById(selectedItem.parentId);
						modelBeanService.mergeItems(parent, results);
						return null;
					}

					@Override
					protected void onPostExecute(final Void result) {
						// A cancelled task skips the reload, so no callback fires.
						if (isCancelled()) {
							return;
						}
						// loadItems is overridable, so a subclass's version runs here after the
						// merge.
						loadItems(context);
					};
				}.execute();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void operationFailed(final Operation operation, final OperationException error) {
				super.operationFailed(operation, error);
				// Even when the fetch fails, items already stored locally are loaded so the
				// callback still fires.
				loadItems(context);
			}
		});

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The field order written here must match the order the private Parcel constructor reads.
		dest.writeParcelable(this.selectedItem, 0);
		// A null sort type is written as -1; any other value is written as its enum ordinal.
		dest.writeInt(this.sortType == null ? -1 : this.sortType.ordinal());
		dest.writeByte(modificationAllowed ? (byte) 1 : (byte) 0);
	}


	public static Parcelable.Creator<ItemDiaporamaSource> CREATOR = new Parcelable.Creator<ItemDiaporamaSource>() {
		public ItemDiaporamaSource createFromParcel(final Parcel source) {
			return new ItemDiaporamaSource(source);
		}

		public ItemDiaporamaSource[] newArray(final int size) {
			return new ItemDiaporamaSource[size];
		}
	};

	private ItemDiaporamaSource(final Parcel source) {
		this();
		this.selectedItem = source.readParcelable(Item.class.getClassLoader());
		int tmpSortType = source.readInt();
		// -1 maps back to null; an ordinal such as 2 maps to SortType.values()[2].
		this.sortType = tmpSortType == -1 ? null : ItemActionFragment.SortType.values()[tmpSortType];
		this.modificationAllowed = source.readByte() != 0;
	}
}
