package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.ValueCallback;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.util.List;

/**
 * Base implementation of DiaporamaSource
 * 
 */
public abstract class AbstractDiaporamaSource implements DiaporamaSource {

	/**
	 * Nullable: the Parcel constructors leave it null if null was written.
	 */
	protected Item selectedItem;
	protected ItemActionFragment.SortType sortType;
	/**
	 * Package-private so subclasses in this package can override the default of true; it is
	 * parcelled with the other fields.
	 */
	boolean modificationAllowed = true;
	/**
	 * Only one listener at a time; it is never parcelled, so a restored source stays silent until
	 * setCallback is called again.
	 */
	protected ValueCallback<List<Item>> callback;

	protected AbstractDiaporamaSource() {

	}

	public AbstractDiaporamaSource(Item item, ItemActionFragment.SortType sortType) {
		this.selectedItem = item;
		this.sortType = sortType;
	}

	@Override
	public Item selectedItem() {
		return selectedItem;
	}

	@Override
	public ItemActionFragment.SortType sortType() {
		return sortType;
	}

	@Override
	public boolean modificationAllowed() {
		return modificationAllowed;
	}

	@Override
	public void setCallback(ValueCallback<List<Item>> callback) {
		this.callback = callback;
	}

	@Override
	public void removeCallback() {
		this.callback = null;
	}

	/**
	 * fire the callback list item loaded
	 * 
	 * @param items
	 */
	protected void fireCallback(List<Item> items) {
		// Results arriving after removeCallback are dropped here rather than delivered.
		if (this.callback != null) {
			this.callback.onCallBack(items);
		}
	}

	/**
	 * selected item in the gallery
	 * 
	 * @param item
	 */
	@Override
	public void setSelectedItem(Item item) {
		this.selectedItem = item;
	}

	/**
	 * Apply filter in the diaporama (Better if false, Item is set to the good
	 * index)
	 * 
	 * @return true if loaded items are all the item in the gallery, false other
	 *         by
	 */
	@Override
	public boolean applyGalleryFilter() {
		// The default is false, so the gallery is not filtered unless a subclass overrides this.
		return false;
	};

}
