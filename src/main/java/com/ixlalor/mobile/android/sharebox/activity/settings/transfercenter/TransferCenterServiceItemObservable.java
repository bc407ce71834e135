/*
 * Contract for a single transfer entry: its name, thumbnail URI and float progress, plus a
 * progress callback that can be set and removed.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

public interface TransferCenterServiceItemObservable {

	public void setOnProgressChangedCallback(final Runnable onProgressChangedCallback);

	public void removeOnProgressCallback();

	public float progress();

	public String thumbnailUri();

	public String name();

}
