package com.ixlalor.mobile.android.sharebox.io;

/**
 * Progression listener.
 */
public interface ProgressionListener {

	/**
	 * Called when the progression increase.
	 */
	public void onProgress(long progression);
}
