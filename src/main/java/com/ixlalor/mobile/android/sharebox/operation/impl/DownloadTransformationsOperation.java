/*
 * Fetches several transformation files in one request and writes each to its own cache file. The
 * keys of transformationUris are posted as a JSON array, and the response is read as a tar stream;
 * each entry name is looked up among those keys and the matching File receives the entry's bytes.
 * Progress goes after each written file to the handler given through setProgressOperationHandler.
 * The result is true when the archive is read to its end without abort, and false for an empty
 * map, a non-OK response, an abort or any exception, which is logged.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.codehaus.plexus.archiver.tar.TarEntry;
import org.codehaus.plexus.archiver.tar.TarInputStream;

public class DownloadTransformationsOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = 1833521335880844646L;

    private static final String CONTENT_TYPE = "application/json";

    /**
     * Maps each requested URI to the file that receives its entry; the key set is the request body
     * and the size is the progress total.
     */
    private Map<String, File> transformationUris;

    /**
     * Stays null unless set, in which case no progress is reported.
     */
    private ProgressHandler progressHandler;

    public DownloadTransformationsOperation(String resourceUrl, Map<String, File> transformationUris) {
        super(resourceUrl);
        this.transformationUris = transformationUris;
    }

    @Override
    public void setProgressOperationHandler(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    @Override
    public Object execute() {
        // Starts at 1, so three written files report progress 1, 2 and 3 out of 3.
        long progressCounter = 1;
        TarInputStream tarInputStream = null;
        try {
            HttpRequest httpRequest = advHttpRequester.post(resourceUrl);
            httpRequest.contentType(CONTENT_TYPE);
            // An empty map returns false after the request object is made but before any body is
            // sent.
            if (transformationUris.isEmpty()) {
                return false;
            }
            httpRequest.send(beanJsonTransformer.transform(transformationUris.keySet()));
            // Gives up here when the operation is aborted or the response is not OK.
            // Otherwise the stream is read.
            if (isAborted() || !httpRequest.ok()) {
                return false;
            }
            tarInputStream = new TarInputStream(httpRequest.stream());
            while (true) {
                TarEntry entry = tarInputStream.getNextEntry();
                // A null entry marks the end of the archive.
                if (entry == null || isAborted()) {
                    break;
                }
                String uri = entry.getName();
                File cacheFile = transformationUris.get(uri);
                // Entries whose name is not a requested key are skipped and do not advance the
                // progress counter.
                if (cacheFile == null) {
                    ShareBoxLogger.w(this, "cacheFile is null for uri " + uri);
                    continue;
                }
                if (cacheFile.exists()) {
                    // A stale cache file is deleted before it is rewritten.
                    cacheFile.delete();
                }
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(cacheFile);
                    // Copies the bytes of the entry that getNextEntry just returned.
                    FileUtils.copy(tarInputStream, fileOutputStream);
                    if (progressHandler != null) {
                        progressHandler.progress(transformationUris.size(), progressCounter++);
                    }
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            // Each cache file is closed even when copying fails; close errors are
                            // ignored and the copy error reaches the outer catch.
                            fileOutputStream.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (isAborted()) {
                    return false;
                }
            }
            return !isAborted();
        } catch (Exception e) {
            // Any exception from building the body, the request, the archive or a file write is
            // logged and reported as false instead of being thrown.
            ShareBoxLogger.e(this, "error while downloading uris", e);
            return false;
        } finally {
            if (tarInputStream != null) {
                try {
                    // The tar stream is closed on every exit from the try; close errors are
                    // ignored.
                    tarInputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
