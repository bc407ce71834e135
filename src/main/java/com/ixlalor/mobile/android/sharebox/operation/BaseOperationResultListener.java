package com.ixlalor.mobile.android.sharebox.operation;

import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.DefaultOperationResultListener;

/**
 * Base listener, implement operationFailedDetailed, to get Operation error code detail.
 * 
 * @param <T> the result of the operation.
 */
public class BaseOperationResultListener<T> extends DefaultOperationResultListener<T> {

    /**
     * The default handling runs first, then the detailed callback receives the error code derived
     * from the exception.
     */
    @Override
    public void operationFailed(Operation operation, OperationException e) {
        super.operationFailed(operation, e);
        operationFailedDetailed(operation, e, ErrorCodeUtils.getErrorCode(e));
    }

    /**
     * Called if the operation failed.
     * 
     * @param operation the operation.
     * @param exception the error that occurred.
     * @param code the error details.
     */
    public void operationFailedDetailed(final Operation operation, final OperationException exception,
            final ErrorCodeUtils.ErrorCode code) {
    }

}
