package com.ixlalor.mobile.android.sharebox.operation.core.service;

/**
 * Interface declaring a {@code Handler} to implement to be notified about progress.
 * 
 * 
 */
public interface ProgressHandler {
	
	/**
	 * The operation is processing.
	 * 
	 * @param max
	 *            The number of bytes to be transferred.
	 * @param progress
	 *            The number of bytes processed.
	 */
	public void progress(final long max, final long progress);
}
