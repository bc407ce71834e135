/*
 * Runs a subclass's execute() and turns its failures into the operation exception types. An HTTP
 * error reply becomes a FailOperationException carrying the status, the X-Error-code header and
 * the body; a 404, a timeout or an I/O error becomes a FatalOperationException. Any other runtime
 * exception is rethrown after the resource URL is recorded for the crash report. The class also
 * holds the id, the tag and an abort flag, and its equality depends on the id alone.
 */
package com.ixlalor.mobile.android.sharebox.operation.core.impl;

import com.crashlytics.android.Crashlytics;
import com.github.kevinsawicki.http.HttpRequest;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FailOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FatalOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FatalOperationException.FatalErrorType;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Operation using Http to execute a request.
 */
public abstract class HttpOperation implements Operation {

    private static final long serialVersionUID = 8801149280756531062L;

    private volatile int mId;
    private volatile String mTag;
    private final AtomicBoolean mAborted = new AtomicBoolean();

	/*
     * #########################################################
	 * Operation implementation
	 * #########################################################
	 */

    @Override
    public void abort() {
        // Only sets the flag; start never reads it, so a running execute stops early only if it
        // polls isAborted itself.
        mAborted.set(true);
    }

    @Override
    public int getOperationId() {
        return mId;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public void setTag(String tag) {
        this.mTag = tag;
    }

    @Override
    public boolean isAborted() {
        return mAborted.get();
    }

    @Override
    public void setOperationId(int mId) {
        this.mId = mId;
    }

    @Override
    public Object start() throws FailOperationException, FatalOperationException {

        try {
            return execute();
        } catch (AdvHttpException e) {
            final HttpRequest httpRequest = e.getHttpRequest();
            final boolean notFound;
            try {
                // Reading the status can itself fail with HttpRequestException, which is then
                // reported as UNKNOWN rather than as a failed reply.
                notFound = httpRequest.notFound();
            } catch (final HttpRequestException eNF) {
                throw new FatalOperationException(e, FatalErrorType.UNKNOWN);
            }
            if (notFound) {
                throw new FatalOperationException(e, FatalErrorType.NOT_FOUND);
            }
            String content;
            // The header is read before the body, so the error code is still available if reading
            // the body fails.
            final String errorCode = httpRequest.header("X-Error-code");
            try {
                content = httpRequest.body("UTF-8");
            } catch (Throwable throwable) {
                content = throwable.getMessage();
                ShareBoxLogger.w(this, "body thrown an exception");
            }

            throw new FailOperationException(httpRequest.code(), errorCode, content);
        } catch (SocketTimeoutException e) {
            throw new FatalOperationException(e, FatalErrorType.TIME_OUT);
        } catch (IOException | HttpRequestException e) {
            throw new FatalOperationException(e, FatalErrorType.UNKNOWN);
        } catch (RuntimeException e) {
            Crashlytics.setString("resource_url", getResourceUrl());
            throw e;
        }
    }

    @Override
    public void setProgressOperationHandler(ProgressHandler progressHandler) {
        //do nothing
    }

    @Override
    public String toString() {
        return "HttpOperation{" +
                "mId=" + mId +
                ", mTag='" + mTag + '\'' +
                ", resourceUrl=" + getResourceUrl() +
                '}';
    }

    @Override
    public int hashCode() {
        // Uses only mId, to match equals; e.g. id 4 hashes to 35.
        return 31 + mId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because of instanceof, any two HttpOperation subclasses with the same id are equal,
        // including operations still at the default id 0.
        if (!(obj instanceof HttpOperation))
            return false;
        HttpOperation other = (HttpOperation) obj;
        if (mId != other.mId) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses perform the request here and throw AdvHttpException for an error reply; start
     * maps the exception types caught above.
     */
    protected abstract Object execute() throws AdvHttpException, IOException;

}
