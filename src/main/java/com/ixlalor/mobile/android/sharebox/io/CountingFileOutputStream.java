/*
 * Wraps a file write stream so that each block written through write(byte[], int, int) adds to a
 * running byte count, which is reported to a ProgressionListener. Once abort() has set the
 * volatile flag, further block writes throw CanceledOperationException.
 */
package com.ixlalor.mobile.android.sharebox.io;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handle progression of a FileOutputStream.
 */
public class CountingFileOutputStream extends FileOutputStream {

	private volatile boolean isAborted;

	private final ProgressionListener listener;
	private long total = 0;

	public CountingFileOutputStream(File file, ProgressionListener listener) throws FileNotFoundException {
		super(file);
		this.listener = listener;
	}

	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (isAborted) {
			throw new CanceledOperationException();
		}
		super.write(buffer, byteOffset, byteCount);
		// The count is updated only after super.write returns, so a failed write leaves the total
		// and the listener untouched.
		total += byteCount;
		listener.onProgress(total);
	}

	public void abort() {
		isAborted = true;
	}
}
