/*
 * Filters any InputStream, summing the bytes returned by each block read and passing the total to
 * a ProgressionListener. After abort(), the next block read throws CanceledOperationException.
 */
package com.ixlalor.mobile.android.sharebox.io;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handle progression of an InputStream.
 */
public class CountingInputStream extends FilterInputStream {

	private volatile boolean isAborted;

	private final ProgressionListener listener;
	private long total = 0;

	public CountingInputStream(InputStream in, ProgressionListener listener) {
		super(in);
		this.listener = listener;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (isAborted) {
			throw new CanceledOperationException();
		}
		int read = super.read(buffer, byteOffset, byteCount);
		// -1 marks the end of the stream, not bytes read
		if (read != -1) {
			total += read;
		}
		// This runs on every call, including the end-of-stream one, so the listener can see the
		// same total twice: reads returning 4096 and then -1 report 4096 both times.
		listener.onProgress(total);
		return read;
	}

	public void abort() {
		isAborted = true;
	}
}
