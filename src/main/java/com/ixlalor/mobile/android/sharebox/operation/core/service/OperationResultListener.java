package com.ixlalor.mobile.android.sharebox.operation.core.service;

import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;

/**
 * Class {@code OperationResultListener} is the listener for an operation
 * result.
 */
public interface OperationResultListener<T> {

    /**
     * Called when the operation finishes.
     *
     * @param result The operation's result data.
     */
    void operationFinished(Operation operation, T result);

    /**
     * Called when the operation fails.
     *
     * @param oe The exception raised by the operation.
     */
    void operationFailed(Operation operation, OperationException oe);

    /**
     * called when operation has been canceled
     */
    void operationCanceled(Operation operation);

    /**
     * Called when the operation post progress during a transfert.
     *
     * @param max      The number of bytes to be transferred.
     * @param progress The number of bytes transferred.
     */
    void operationPostProgress(Operation operation, final Long max, final Long progress);

    /**
     * Called when the operation starts
     *
     */
    void operationStart(Operation operation);

}
