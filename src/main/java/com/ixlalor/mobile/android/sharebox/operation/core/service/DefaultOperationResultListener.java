/*
 * Funnels the three terminal callbacks (finished, failed and canceled) into one
 * operationTerminated hook and ignores start and progress. A subclass can put shared cleanup in
 * operationTerminated. If it overrides a terminal callback, it must call super for the hook to
 * keep running.
 */
package com.ixlalor.mobile.android.sharebox.operation.core.service;

import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;

/**
 * Default operation result listener.
 */
public abstract class DefaultOperationResultListener<T> implements OperationResultListener<T> {

    @Override
    public void operationFailed(final Operation operation, final OperationException e) {
        operationTerminated(operation);
    }

    @Override
    public void operationFinished(final Operation operation, final T result) {
        operationTerminated(operation);
    }

    @Override
    public void operationCanceled(Operation operation) {
        operationTerminated(operation);
    }

    @Override
    public void operationPostProgress(Operation operation, Long max, Long progress) {
        // do nothing
    }

    @Override
    public void operationStart(Operation operation) {
        // do nothing
    }

    /**
     * Runs exactly once for each terminal callback the executor delivers, on the same thread as
     * that callback.
     */
    public void operationTerminated(final Operation operation) {
        // do nothing
    }

}
