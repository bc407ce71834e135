package com.ixlalor.mobile.android.sharebox.operation.core;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.FailOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FatalOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

import java.io.Serializable;

/**
 * Operation to be executed.
 */
public interface Operation extends Serializable {

    /**
     * Executes an operation
     *
     * @return result of the operation
     * @throws FailOperationException  if operation fails
     * @throws FatalOperationException if operation fails
     */
    Object start() throws FailOperationException, FatalOperationException;

    /**
     * Requests operation to abort.
     */
    void abort();

    /**
     * Returns operation id.
     *
     * @return int operation id
     */
    int getOperationId();

    /**
     * Returns operation resource url.
     *
     * @return String resource url
     */
    String getResourceUrl();

    /**
     * Returns operation tag.
     *
     * @return String operation tag
     */
    String getTag();

    /**
     * Free label carried with the operation; HttpOperation keeps it in a volatile field and only
     * prints it in toString.
     */
    void setTag(String tag);

    /**
     * Tells if the operation is aborted
     *
     * @return true if operation is aborted
     */
    boolean isAborted();

    /**
     * The executor assigns this before queuing, and equality and executor lookups rely on it
     * afterwards, so changing it later detaches the operation from its tracking entry.
     */
    void setOperationId(int operationId);

    /**
     * The executor passes itself in just before start(); implementations that never call
     * progress() may ignore it.
     */
    void setProgressOperationHandler(ProgressHandler progressHandler);
}
