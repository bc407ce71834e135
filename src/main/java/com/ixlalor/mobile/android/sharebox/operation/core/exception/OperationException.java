/*
 * The checked base of FailOperationException and FatalOperationException, so a single catch
 * clause, like the one in OperationExecutor, handles both kinds of failure.
 */
package com.ixlalor.mobile.android.sharebox.operation.core.exception;

/**
 * Base exception for operation error.
 */
public class OperationException extends Exception {

    private static final long serialVersionUID = -5113139834582716667L;

    public OperationException(String detailMessage) {
        super(detailMessage);
    }

    public OperationException(Throwable throwable) {
        super(throwable);
    }

    public OperationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
