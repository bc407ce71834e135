/*
 * A checked failure for cases where no usable reply was obtained, classified by FatalErrorType.
 * The message is "fatal operation " plus the type name, e.g. "fatal operation TIME_OUT", and the
 * cause may be null.
 */
package com.ixlalor.mobile.android.sharebox.operation.core.exception;

public class FatalOperationException extends OperationException {

    private static final long serialVersionUID = 8363739547585274780L;

    public enum FatalErrorType {
        NO_INTERNET_ACCESS, UNKNOWN, TIME_OUT, NOT_FOUND;
    }


    private FatalErrorType errorType;

    public FatalOperationException(Exception e, FatalErrorType type) {
        super("fatal operation " + type, e);
        this.errorType = type;
    }

    public FatalOperationException(FatalErrorType type) {
        this(null, type);
    }

    public FatalErrorType getErrorType() {
        return this.errorType;
    }
}
