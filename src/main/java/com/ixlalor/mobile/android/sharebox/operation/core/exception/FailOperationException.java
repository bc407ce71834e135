/*
 * A checked failure for a request that got an HTTP reply. It carries the status code, an error
 * code and the reply body, and the message is built from the status code and the error code.
 */
package com.ixlalor.mobile.android.sharebox.operation.core.exception;

public class FailOperationException extends OperationException {

    private static final long serialVersionUID = -8369537154046265744L;

    private int mHttpCode;
    private String mErrorCode;
    private String mContent;

    public FailOperationException(int httpCode, String errorCode, String content) {
        // For example, status 500 with a null error code gives the message "operation failed
        // 500/null".
        super("operation failed " + httpCode + "/" + errorCode);
        this.mHttpCode = httpCode;
        this.mErrorCode = errorCode;
        this.mContent = content;
    }

    public FailOperationException(int httpCode, String errorCode) {
        this(httpCode, errorCode, null);
    }

    public String getContent() {
        return this.mContent;
    }

    public int getHttpCode() {
        return mHttpCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

}
