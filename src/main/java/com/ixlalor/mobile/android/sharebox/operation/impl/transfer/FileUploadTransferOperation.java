/*
 * Uploads a local file, using the file's current length as the transfer size instead of the item's
 * recorded size. It can also delete the file once the upload attempt ends; the three-argument
 * constructor keeps the file.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Upload a file operation.
 */
public class FileUploadTransferOperation extends UploadTransferOperation {

    private final File file;

    private final boolean deleteFileAfterUpload;

    public FileUploadTransferOperation(final String resourceUrl, final Item item, final File file, final boolean deleteFileAfterUpload) {
        super(resourceUrl, item);
        this.file = file;
        this.deleteFileAfterUpload = deleteFileAfterUpload;
    }

    public FileUploadTransferOperation(final String resourceUrl, final Item item, final File file) {
        this(resourceUrl, item, file, false);
    }

    @Override
    public long size() {
        // This length sets the request's Content-Length and the progress total in the inherited
        // execute.
        return file.length();
    }

    @Override
    protected InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public Object execute() throws AdvHttpException, FileNotFoundException, UnsupportedEncodingException {
        try {
            return super.execute();
        } finally {
            if (deleteFileAfterUpload) {
                file.delete();
            }
        }
    }
}
