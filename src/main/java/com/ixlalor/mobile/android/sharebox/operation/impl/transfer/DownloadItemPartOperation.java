/*
 * Downloads a resource with GET into a destination file and reports byte progress while it copies.
 * execute sends the request through checkAndRepeat, then streams the response into a counting
 * output stream whose listener calls fireProgress. abort reaches the copy only through the
 * countingFileOutputStream field, so before that stream is created it does nothing. The partial
 * file is removed on an IOException, a cancellation or an abort, and the file itself is returned
 * on success.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.io.CountingFileOutputStream;
import com.ixlalor.mobile.android.sharebox.io.ProgressionListener;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Download a file part operation.
 */
public class DownloadItemPartOperation extends TransferOperation {

    private static final long serialVersionUID = -7179436664938496475L;

    private File destinationFile;

    private CountingFileOutputStream countingFileOutputStream;

    public DownloadItemPartOperation(final String resourceUrl, final Item item, final File destinationFile) {
        super(resourceUrl, item);
        this.destinationFile = destinationFile;
    }

    @Override
    public void abort() {
        if (countingFileOutputStream != null) {
            countingFileOutputStream.abort();
        }
    }

    @Override
    public Object execute() throws IOException {
        final File destination = destinationFile;
        if (destination.exists()) {
            destination.delete();
        }
        // checkAndRepeat is handed a builder rather than a finished request, so it can produce the
        // GET itself whenever it calls build.
        final AdvHttpRequester.HttpRequestBuilder requestBuilder = new AdvHttpRequester.HttpRequestBuilder() {
            @Override
            public HttpRequest build() {
                return advHttpRequester.get(resourceUrl);
            }
        };
        final HttpRequest httpRequest = advHttpRequester.checkAndRepeat(requestBuilder);
        if (isAborted()) {
            return null;
        }
        // HttpRequest reports -1 when the Content-Length header is missing. For example, -1 with
        // an item of 5000 bytes gives a progress total of 5000.
        final long contentLength = httpRequest.contentLength();
        // fall back to the item size when the server sends no content length
        final long size = contentLength < 0 ? this.size() : contentLength;

        countingFileOutputStream = new CountingFileOutputStream(destination, new ProgressionListener() {
            @Override
            public void onProgress(long count) {
                fireProgress(size, count);
            }
        });
        try {
            FileUtils.copy(httpRequest.stream(), countingFileOutputStream);
        } catch (IOException e) {
            if (destination.exists()) {
                destination.delete();
            }
            throw e;
        } catch (CanceledOperationException ce) {
            if (destination.exists()) {
                destination.delete();
            }
            return null;
        } finally {
            // Closing the file and disconnecting run on every exit path. Any exception they throw
            // is discarded so it cannot replace the copy's own outcome.
            try {
                if (countingFileOutputStream != null) {
                    countingFileOutputStream.close();
                }
                httpRequest.disconnect();
            } catch (Exception e) {

            }
            // When the operation is aborted, this return inside finally replaces both the normal
            // result and any IOException rethrown above, and the partial file is removed.
            if (isAborted()) {
                if (destination.exists()) {
                    destination.delete();
                }
                return null;
            }
        }
        return destination;
    }
}
