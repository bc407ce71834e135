/*
 * Uploads the bytes behind an Android ParcelFileDescriptor by giving the inherited upload logic a
 * FileInputStream over it.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import android.os.ParcelFileDescriptor;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Upload the content of a file descriptor.
 */
public class FileDescriptorUploadTransferOperation extends UploadTransferOperation {

    private final ParcelFileDescriptor fileDescriptor;

    public FileDescriptorUploadTransferOperation(final String resourceUrl, final Item item, final ParcelFileDescriptor fileDescriptor) {
        super(resourceUrl, item);
        this.fileDescriptor = fileDescriptor;
    }

    @Override
    protected InputStream getInputStream() {
        // Each call wraps the same descriptor in a new stream. Streams over one descriptor share
        // its file position, so a later stream continues from wherever reading stopped rather than
        // from the start.
        return new FileInputStream(fileDescriptor.getFileDescriptor());
    }
}
