/*
 * An unchecked exception for a canceled operation. It extends RuntimeException rather than
 * OperationException, so it needs no throws declaration and is not caught by clauses written for
 * OperationException.
 */
package com.ixlalor.mobile.android.sharebox.operation.core.exception;

public class CanceledOperationException extends RuntimeException {

    private static final long serialVersionUID = -8482989291365634374L;

    public CanceledOperationException() {
    }

    public CanceledOperationException(String detailMessage) {
        super(detailMessage);
    }

    public CanceledOperationException(Throwable throwable) {
        super(throwable);
    }

    public CanceledOperationException(String detailMessage,
                                      Throwable throwable) {
        super(detailMessage, throwable);
    }

}
