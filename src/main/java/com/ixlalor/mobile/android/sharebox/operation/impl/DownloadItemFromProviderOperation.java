/*
 * Downloads an item's content from resourceUrl into a file, replacing any earlier file at that
 * path. execute deletes the old file, gets the response through checkAndRepeat, and copies it in
 * 8192-byte chunks until the stream ends or the cancellation signal is set. It returns the File
 * when the copy ends; an I/O error deletes the partial file and rethrows; if the operation is
 * aborted, the file is deleted and null is returned.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import android.os.CancellationSignal;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Download an item from provider
 * 
 */
public class DownloadItemFromProviderOperation extends AbstractHttpOperation {

    /**
     * May be null, in which case the copy runs to the end of the stream.
     */
    private final CancellationSignal cancellationSignal;

    private File file;

    private Item item;

    private final static int DEFAULT_BUFFER_SIZE = 8192;

    private static final long serialVersionUID = -7179436664938496475L;

    public DownloadItemFromProviderOperation(String resourceUrl, Item item, File outputFile, CancellationSignal cancellationSignal) {
        super(resourceUrl);
        this.item = item;
        this.file = outputFile;
        this.cancellationSignal = cancellationSignal;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public void abort() {
    }

    @Override
    public Object execute() throws IOException {
        // The old file is removed before the request, so an early return leaves no file at this
        // path.
        if (file.exists()) {
            file.delete();
        }
        final AdvHttpRequester.HttpRequestBuilder httpRequestBuilder = new AdvHttpRequester.HttpRequestBuilder() {

            @Override
            public HttpRequest build() {
                return advHttpRequester.get(resourceUrl);
            }
        };
        HttpRequest httpRequest = advHttpRequester.checkAndRepeat(httpRequestBuilder);
        if (isAborted()) {
            // No file exists at this point, because it was deleted above.
            return null;
        }
        FileOutputStream output = null;
        InputStream input = null;
        try {
            input = httpRequest.stream();
            output = new FileOutputStream(file);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
                // On cancellation the loop stops and the bytes written so far stay in the file,
                // which is then returned unless isAborted is true in the finally block.
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    ShareBoxLogger.d(this, "download item from provider cancelled");
                    abort();
                    break;
                } else {
                    output.write(buffer, 0, n);
                }
            }
            return file;
        } catch (IOException e) {
            // The partial file is removed before the error is rethrown.
            if (file.exists()) {
                file.delete();
            }
            throw e;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
            // Errors from closing the input or disconnecting are ignored.
            try {
                if (input != null) {
                    input.close();
                }
                httpRequest.disconnect();
            } catch (Exception e) {
            }
            // Returning from finally replaces the File returned above and discards any rethrown
            // IOException, so an aborted run yields null and leaves no file.
            if (isAborted()) {
                if (file.exists()) {
                    file.delete();
                }
                return null;
            }
        }
    }
}
