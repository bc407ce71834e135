/*
 * Uploads one instant-upload file from disk as a raw octet-stream POST and turns the JSON reply
 * into an Item. execute opens the file and wraps it in a CountingInputStream, whose read counts
 * drive fireProgress and the optional ProgressHandler. It then sends the stream and checks the
 * response. abort sets the aborted flag and also aborts that stream. An abort before the start, an
 * abort before the reply is read, or a CanceledOperationException each end the call with null, and
 * the finally block closes the stream.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.io.CountingInputStream;
import com.ixlalor.mobile.android.sharebox.io.ProgressionListener;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Save an instant upload camera file. The operation uses automatically the {@code beanJsonTransformer} and {@code advHttpRequester} fields to
 * transform the object to json and make the http request. All operations managed by the {@link OperationExecutorService} will have their
 * {@code beanJsonTransformer} and {@code advHttpRequester} fields set automatically when pushing them in the execution queue. If you want to
 * use the operations out of the {@link OperationExecutorService} , don't forget to set the two fields.
 */
public class UploadCameraFileOperation extends AbstractHttpOperation {
    /**
     * Chunk size, used only when the length is too large for an int content length.
     */
    private static final int CHUNK_SIZE = 8192;
    private final static String CONTENT_TYPE = "application/octet-stream";

    private final InstantUploadFile instantUploadFile;

    private ProgressHandler progressOperationHandler;
    private float progress;
    /**
     * Kept in a field so abort can reach the stream that send is reading.
     */
    private CountingInputStream currentInputStream;

    public UploadCameraFileOperation(String resourceUri, final InstantUploadFile instantUploadFile, final ProgressHandler progressOperationHandler) {
        super(resourceUri);
        this.instantUploadFile = instantUploadFile;
        this.progressOperationHandler = progressOperationHandler;
    }

    @Override
    public void abort() {
        super.abort();
        // The stream is null until execute has opened the file, so an earlier abort only sets the
        // flag.
        if (currentInputStream != null) {
            currentInputStream.abort();
        }
    }

    @Override
    public Object execute() throws AdvHttpException, FileNotFoundException, UnsupportedEncodingException {
        if (isAborted()) {
            // drop
            ShareBoxLogger.d(this, "send file operation is aborted");
            return null;
        }

        // The length comes from the upload descriptor, not from the file on disk. It drives both
        // the declared content length and the progress ratio, and zero progress is reported before
        // anything is sent.
        final long fileLength = instantUploadFile.length;
        fireProgress(fileLength, 0);

        try {
            File item = new File(instantUploadFile.path);
            // send request
            HttpRequest request = advHttpRequester.post(resourceUrl);
            request.contentType(CONTENT_TYPE);
            String fileName = item.getName();
            // URLEncoder turns spaces into "+", which would not decode back to a space in this
            // filename* form, so they are rewritten as %20. For example, "my photo.jpg" becomes
            // my%20photo.jpg.
            request.header("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));

            // files too large for an int content length are sent chunked
            if (fileLength > Integer.MAX_VALUE) {
                request.chunk(CHUNK_SIZE);
            } else {
                request.contentLength((int) fileLength);
            }
            final FileInputStream itemInputStream = new FileInputStream(item);
            currentInputStream = new CountingInputStream(itemInputStream, new ProgressionListener() {
                @Override
                public void onProgress(long readCounter) {
                    fireProgress(fileLength, readCounter);
                }
            });
            request.send(currentInputStream);
            advHttpRequester.check(request);

            // An abort during the upload discards the server reply, even though the request has
            // already completed.
            if (isAborted()) {
                // drop
                ShareBoxLogger.d(this, "send file operation is aborted");
                return null;
            }

            return onSuccessResponseOnce(request);

        } catch (CanceledOperationException e) {
            // drop
            ShareBoxLogger.d(this, "send file operation is canceled");
            return null;
        } finally {
            IOUtils.closeQuietly(currentInputStream);
        }
    }

    /**
     * Parses with request.body() rather than an explicit UTF-8 charset, then calls fillCreator on
     * the item before returning it. A parse failure is logged and returns null.
     */
    private Item onSuccessResponseOnce(HttpRequest request) {
        try {
            Item item = beanJsonTransformer.transform(request.body(), new TypeToken<Item>() {
            });
            item.fillCreator();
            ShareBoxLogger.i(this, "item transformed " + item);
            return item;
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item", e);
            return null;
        }
    }

    @Override
    public void setProgressOperationHandler(final ProgressHandler progressOperationHandler) {
        this.progressOperationHandler = progressOperationHandler;
    }

    private void fireProgress(long total, long worked) {
        // Float division: 4096 of 8192 bytes gives 0.5. With a total of 0 the ratio is NaN before
        // any bytes are read and Infinity after. The handler receives the raw counts, not this
        // ratio.
        this.progress = (float) worked / total;
        // A null handler, whether from the constructor or from setProgressOperationHandler,
        // silences reporting; the ratio is still stored in the field.
        if (this.progressOperationHandler != null) {
            progressOperationHandler.progress(total, worked);
        }
    }

}
