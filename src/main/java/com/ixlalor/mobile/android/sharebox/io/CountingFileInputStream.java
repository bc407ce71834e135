/*
 * Wraps a file read stream so that each block read through read(byte[], int, int) adds to a
 * running byte total and reports it to a ProgressionListener. Another thread can call abort() to
 * set a volatile flag; the next block read then throws CanceledOperationException instead of
 * reading.
 */
package com.ixlalor.mobile.android.sharebox.io;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle progression of a FileInputStream.
 */
public class CountingFileInputStream extends FileInputStream {

	private volatile boolean isAborted;

	private final ProgressionListener listener;
	private long total = 0;

	public CountingFileInputStream(File file, ProgressionListener listener) throws FileNotFoundException {
		super(file);
		this.listener = listener;
	}

	public CountingFileInputStream(FileDescriptor fd, ProgressionListener listener) {
		super(fd);
		this.listener = listener;
	}

	public CountingFileInputStream(String path, ProgressionListener listener) throws FileNotFoundException {
		super(path);
		this.listener = listener;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// The flag is checked only before a read starts, so a read already under way still
		// completes and is counted.
		if (isAborted) {
			throw new CanceledOperationException();
		}
		int read = super.read(buffer, byteOffset, byteCount);
		// -1 marks the end of the stream, not bytes read
		if (read != -1) {
			total += read;
		}
		// This also runs at end of stream, where it repeats the last total.
		listener.onProgress(total);
		return read;
	}

	public void abort() {
		isAborted = true;
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

}
