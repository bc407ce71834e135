/*
 * Streams an item's content from resourceUrl into an output stream supplied by the caller,
 * stopping early on cancellation or abort. execute gets the response through checkAndRepeat, then
 * copies it in 8192-byte chunks. Once the request returns, the given output stream is closed on
 * each path, whether the copy ends, stops early or fails. The result is true after a complete copy
 * and false when the operation ends aborted.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import android.os.CancellationSignal;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Download an item from provider
 * 
 */
public class DownloadItemFromProvider2Operation extends AbstractHttpOperation {

    /**
     * May be null; then only isAborted can stop the copy loop.
     */
    private final CancellationSignal cancellationSignal;

    /**
     * Closed by execute, so callers must not expect to keep writing to it afterwards.
     */
    private OutputStream outputStream;

    private Item item;

    private final static int DEFAULT_BUFFER_SIZE = 8192;

    private static final long serialVersionUID = -7179436664938496475L;

    public DownloadItemFromProvider2Operation(String resourceUrl, Item item, OutputStream outputStream, CancellationSignal cancellationSignal) {
        super(resourceUrl);
        this.item = item;
        this.outputStream = outputStream;
        this.cancellationSignal = cancellationSignal;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public Object execute() throws IOException {
        final AdvHttpRequester.HttpRequestBuilder httpRequestBuilder = new AdvHttpRequester.HttpRequestBuilder() {
            @Override
            public HttpRequest build() {
                return advHttpRequester.get(resourceUrl);
            }
        };
        HttpRequest httpRequest = advHttpRequester.checkAndRepeat(httpRequestBuilder);
        // An abort during the request still closes the caller's stream, and false is returned
        // before the body is read.
        if (isAborted()) {
            if (outputStream != null) {
                outputStream.close();
            }
            return false;
        }
        InputStream input = null;
        try {
            input = httpRequest.stream();
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            // Each read gives up to 8192 bytes: a 20000-byte body is written as 8192, 8192 and
            // 3616 bytes before read returns -1. Cancellation and abort are checked after each
            // read, so the chunk just read when either is seen is not written.
            while (-1 != (n = input.read(buffer))) {

                ShareBoxLogger.v(this, "downloading ... " + n + " bytes");
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    ShareBoxLogger.d(this, "download item from provider cancelled");
                    // Cancellation is turned into an abort before leaving the loop.
                    abort();
                    break;
                } else if (isAborted()) {
                    ShareBoxLogger.d(this, "download item from provider aborted");
                    break;
                } else {
                    outputStream.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (input != null) {
                try {
                    // Errors while closing the input are ignored.
                    input.close();
                } catch (IOException e) {
                }
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // A failure closing the output is rethrown only when the operation is not aborted.
                if (!isAborted()) {
                    throw e;
                }
            }
            // Returning from finally overrides the normal result and discards any IOException
            // rethrown above, so an aborted download reports false rather than an error.
            if (isAborted()) {
                return false;
            }
        }

        return true;
    }
}
