/*
 * Uploads a stream as a raw octet-stream POST and replaces the operation's item with the one the
 * server returns. Subclasses supply the bytes through getInputStream and may override size.
 * execute sets the headers and length, wraps the stream in a counting stream that drives
 * fireProgress, sends it, checks the response, and parses the returned item into usableItem, which
 * getItem prefers afterwards. abort also signals the counting stream that execute keeps in a
 * field.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.io.CountingInputStream;
import com.ixlalor.mobile.android.sharebox.io.ProgressionListener;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;
import com.ixlalor.mobile.android.sharebox.utils.IOUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Upload an input stream operation.
 */
public abstract class UploadTransferOperation extends TransferOperation {

    private static final int CHUNK_SIZE = 8192;

    private static final String CONTENT_TYPE = "application/octet-stream";

    private CountingInputStream currentInputStream;

    /**
     * Null until an upload parses the server's item. Once it is set, getItem and getPreCreatedItem
     * return it instead of the item given to the constructor.
     */
    private Item usableItem;

    protected UploadTransferOperation(final String resourceUrl, final Item item) {
        super(resourceUrl, item);
    }

    @Override
    public Item getItem() {
        if (usableItem != null) {
            return usableItem;
        }
        return super.getItem();
    }

    public Item getPreCreatedItem() {
        return getItem();
    }
    
    protected abstract InputStream getInputStream() throws FileNotFoundException;

    @Override
    public void abort() {
        super.abort();
        if (currentInputStream != null) {
            currentInputStream.abort();
        }
    }

    @Override
    public Object execute() throws AdvHttpException, FileNotFoundException, UnsupportedEncodingException {
        if (isAborted()) {
            ShareBoxLogger.d(this, "send file operation is aborted");
            return null;
        }

        final long length = this.size();
        // Reports zero progress before any byte is sent, so observers already have the total while
        // the body is being written.
        fireProgress(length, 0);
        
        try {
            final HttpRequest httpRequest = advHttpRequester.post(resourceUrl);
            httpRequest.contentType(CONTENT_TYPE);
            // The name is form-encoded as UTF-8, then each "+" for a space becomes "%20".
            httpRequest.header("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(name(), "UTF-8").replace("+", "%20"));
            // The fixed length is passed only as an int. A length above Integer.MAX_VALUE, such as
            // 3,000,000,000 bytes, therefore switches the request to chunked streaming in
            // 8192-byte chunks.
            if (length > Integer.MAX_VALUE) {
                httpRequest.chunk(CHUNK_SIZE);
            } else {
                httpRequest.contentLength((int) length);
            }
            final InputStream stream = getInputStream();

            currentInputStream = new CountingInputStream(stream, new ProgressionListener() {
                @Override
                public void onProgress(long count) {
                    fireProgress(length, count);
                }
            });

            httpRequest.send(currentInputStream);
            advHttpRequester.check(httpRequest);
            if (isAborted()) {
                ShareBoxLogger.d(this, "send file operation is aborted");
                return null;
            }
            // usableItem takes the parsed item, or null when parsing fails, in which case getItem
            // falls back to the constructor's item.
            return usableItem = onSuccessResponseOnce(httpRequest);
        } catch (CanceledOperationException e) {
            ShareBoxLogger.d(this, "send file operation is canceled");
            return null;
        } finally {
            // The counting stream is closed quietly on every exit, including cancellation and
            // exceptions.
            IOUtils.closeQuietly(currentInputStream);
        }
    }

    private Item onSuccessResponseOnce(final HttpRequest httpRequest) {
        try {
            final Item item = beanJsonTransformer.transform(httpRequest.body(), new TypeToken<Item>() {
            });
            // On a first run, getItem still returns the constructor's item here, because
            // usableItem is assigned only after this method returns. That lets the local id carry
            // over to the server's copy.
            item.localId = getItem().localId;
            item.fillCreator();
            ShareBoxLogger.i(this, "item transformed " + item);
            return item;
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item", e);
        }
        return null;
    }
}
