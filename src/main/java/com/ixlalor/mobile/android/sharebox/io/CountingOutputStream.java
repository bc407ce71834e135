/*
 * Filters any OutputStream, counting the bytes passed to each block write and reporting the
 * running total to a ProgressionListener. After abort(), the next block write throws
 * CanceledOperationException.
 */
package com.ixlalor.mobile.android.sharebox.io;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Handle progression of an OutputStream.
 */
public class CountingOutputStream extends FilterOutputStream {

	private volatile boolean isAborted;

	private final ProgressionListener listener;
	private long total = 0;

	public CountingOutputStream(OutputStream out, ProgressionListener listener) {
		super(out);
		this.listener = listener;
	}

	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (isAborted) {
			throw new CanceledOperationException();
		}
		super.write(buffer, byteOffset, byteCount);
		// Adds the requested byteCount, so writes of 8192 and then 100 bytes report 8192 and then
		// 8292.
		total += byteCount;
		listener.onProgress(total);
	}

	public void abort() {
		isAborted = true;
	}
}
