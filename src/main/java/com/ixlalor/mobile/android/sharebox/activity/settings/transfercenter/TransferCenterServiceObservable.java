/*
 * Contract each transfer source exposes to the aggregator: progress and total counts, starting and
 * cancellable state, an optional item list, cancellation and a progress callback.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import java.util.List;

public interface TransferCenterServiceObservable {

	public void setOnProgressChangedCallback(final Runnable onProgressChangedCallback);

	public void removeOnProgressCallback();

	public int progress();

	public int total();

	public boolean starting();

	public boolean isCancellable();

	public boolean isItemsObservable();

	public List<TransferCenterServiceItemObservable> items();

	public void cancel(TransferCenterServiceItemObservable item);

	public void cancel();

}
