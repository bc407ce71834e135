package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.content.Context;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.ValueCallback;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.util.List;

/**
 * The Parcelable contract lets a source be passed to and restored by another screen. Each
 * implementation must write and read its fields in the same order.
 */
public interface DiaporamaSource extends Parcelable {

	Item selectedItem();

	ItemActionFragment.SortType sortType();

	/**
	 * Results are delivered through the callback, possibly later, not returned.
	 */
	void loadItems(Context context);

	/**
	 * Unlike loadItems, this may contact the server before delivering results.
	 */
	void refreshItems(Context context);

	boolean modificationAllowed();

	/**
	 * add a callback to the given source
	 * 
	 * @param callback
	 */
	void setCallback(ValueCallback<List<Item>> callback);

	/**
	 * Remove Callback set with set callback
	 */
	void removeCallback();

	/**
	 * Selected item in the gallery
	 * 
	 * @param item
	 */
	void setSelectedItem(final Item item);

	/**
	 * Apply filter in the diaporama (Better if false, Item is set to the good
	 * index)
	 * 
	 * @return true if loaded items are all the item in the gallery, false other
	 *         by
	 */
	boolean applyGalleryFilter();
}
