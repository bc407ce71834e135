/*
 * Queues operations on one of two single-thread pools, one for REST calls and one for transfers.
 * Each asynchronous operation gets a fresh id, is wrapped in an OperationRunnable and is recorded
 * in runnableMap under that id while queued or running. The runnable runs the operation on the
 * worker thread and posts each listener callback to the Handler, so listeners run on the thread
 * that built the executor. Cancellation, listener attach/detach and isOperationRunning all go
 * through runnableMap by id. executeOperationSynchronous instead runs on the caller's thread and
 * is tracked only in synchronousOperations.
 */
package com.ixlalor.mobile.android.sharebox.operation.core.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.operation.WeakOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FailOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FatalOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FatalOperationException.FatalErrorType;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class {@code OperationExecutor} executes operations.
 */
public class OperationExecutor {

    /**
     * Ties one operation to its listener and priority. It is the pool task, the progress sink, and
     * the queue element ordered by compareTo.
     */
    private class OperationRunnable implements ProgressHandler, Comparable<OperationRunnable>, Runnable {

        private final Operation operation;
        private final short priority;
        /**
         * Not final: a delivered cancellation sets it to null, after which every later posted
         * callback finds null and is dropped.
         */
        private OperationResultListener<?> resultListener;

        /**
         * Per-runnable lock guarding resultListener and ordering the abort check in run against
         * cancel's removal from runnableMap.
         */
        private final Object lock;

        /**
         * Constructor
         *
         * @param operation      operation to start
         * @param resultListener listener of operation
         */
        public OperationRunnable(final Operation operation, final OperationResultListener<?> resultListener,
                                 final short priority) {
            this.operation = operation;
            this.resultListener = resultListener;
            this.priority = priority;
            lock = new Object();
        }

        @Override
        public void run() {
            // A cancel that ran while the task was still queued leaves the flag set, so the
            // operation is dropped here without starting and without any further callback; cancel
            // has already posted operationCanceled.
            synchronized (lock) {
                if (operation.isAborted()) {
                    runnableMap.remove(operation.getOperationId());
                    ShareBoxLogger.v(this, "Operation " + operation + " CANCELLED");
                    return;
                }
            }
            // Posted before start(), so operationStart reaches the Handler queue ahead of any
            // progress or result posted later from this thread.
            notifyStart();
            operation.setProgressOperationHandler(this);
            // Stays true when start throws, so the success log below is skipped for failures.
            boolean error = true;
            try {
                lastRequestTime.set(System.currentTimeMillis());
                final Object result = operation.start();
                error = false;
                sendResult(result);
            } catch (OperationException e) {
                ShareBoxLogger.w(this, "Error while executing operation " + operation, e);
                notifyError(e);
            }
            if (operation.isAborted()) {
                ShareBoxLogger.v(this, "Operation " + operation + " CANCELLED during excecution");
            } else {
                if (!error) {
                    ShareBoxLogger.v(this, "Operation " + operation + " SUCCED");
                }
            }
        }

        /**
         * cancel execution
         */
        void cancel() {
            synchronized (lock) {
                operation.abort();
                runnableMap.remove(operation.getOperationId());
                // Called under the same lock as abort, so a concurrently running notifyError or
                // sendResult sees the flag either before or after, never halfway.
                notifyCancelled();
            }
        }

        /**
         * call operationCanceled on resultListener
         */
        private void notifyCancelled() {
            synchronized (lock) {
                // A listener already cleared by an earlier delivered cancellation means a repeated
                // cancel posts nothing.
                if (resultListener == null) {
                    return;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final OperationResultListener<?> listener;
                        synchronized (lock) {
                            listener = resultListener;
                            if (listener == null) {
                                return;
                            }
                            // Clearing here makes the cancellation the last callback and stops a
                            // second posted cancel from notifying twice.
                            resultListener = null;
                        }
                        ShareBoxLogger.d(this, "call operationCanceled on listener @" + listener.hashCode());
                        listener.operationCanceled(operation);
                    }
                });
            }
        }

        /**
         * call operationFailed on resultListener
         *
         * @param operationException the failure to report
         */
        private void notifyError(final OperationException operationException) {
            synchronized (lock) {
                // After a cancel the listener has already been told, so no failure is reported on
                // top of it.
                if (operation.isAborted()) {
                    return;
                }
                if (resultListener == null) {
                    // With no listener to notify, the entry is dropped at once; otherwise removal
                    // waits for the posted callback, so isOperationRunning stays true until
                    // operationFailed has been called.
                    runnableMap.remove(operation.getOperationId());
                    return;
                }
                if (operationException != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            final OperationResultListener<?> listener;
                            synchronized (lock) {
                                runnableMap.remove(operation.getOperationId());
                                listener = resultListener;
                                if (listener == null) {
                                    return;
                                }
                            }
                            ShareBoxLogger.d(this, "call operationFailed on listener @" + listener.hashCode());
                            listener.operationFailed(operation, operationException);
                        }
                    });
                }
            }
        }

        /**
         * send result to {@link #resultListener }
         *
         * @param result
         */
        private void sendResult(final Object result) {
            synchronized (lock) {
                // Same rule as notifyError: an aborted operation produces no operationFinished.
                if (operation.isAborted()) {
                    return;
                }
                if (resultListener == null) {
                    runnableMap.remove(operation.getOperationId());
                    return;
                }

                handler.post(new Runnable() {

                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        final OperationResultListener listener;
                        synchronized (lock) {
                            // Removal happens before the abort recheck, so the entry leaves the
                            // map even when a cancel arriving after the post suppresses the
                            // result.
                            runnableMap.remove(operation.getOperationId());
                            listener = resultListener;
                            // Rechecked on the Handler thread because cancel may run between
                            // posting and delivery.
                            if (operation.isAborted() || listener == null) {
                                return;
                            }
                        }
                        ShareBoxLogger.d(this, "call operationFinished on listener @" + listener.hashCode());
                        listener.operationFinished(operation, result);
                    }
                });
            }
        }

        /**
         * inform {@link #resultListener} that operation has start
         */
        private void notifyStart() {
            synchronized (lock) {
                if (resultListener == null) {
                    return;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final OperationResultListener<?> listener;
                        synchronized (lock) {
                            listener = resultListener;
                            if (listener == null) {
                                return;
                            }
                        }
                        ShareBoxLogger.d(this, "call operationStart on listener @" + listener.hashCode());
                        listener.operationStart(operation);
                    }
                });
            }
        }

        @Override
        public void progress(final long transferMax, final long transferProgress) {
            synchronized (lock) {
                // An aborted or detached operation stops posting progress; each accepted call
                // posts one callback, with the values boxed to Long.
                if (operation.isAborted()) {
                    return;
                }
                if (resultListener == null) {
                    return;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final OperationResultListener<?> listener;
                        synchronized (lock) {
                            listener = resultListener;
                            if (listener == null) {
                                return;
                            }
                        }
                        // send progress to listener
                        listener.operationPostProgress(operation, transferMax, transferProgress);
                    }
                });
            }
        }

        @Override
        public int compareTo(@NonNull OperationRunnable another) {
            // The pool's PriorityBlockingQueue takes the smallest element first. Equal priorities
            // therefore run in ascending id order, while a higher priority sorts first: NORMAL (0)
            // against HIGH (1) returns 1, placing NORMAL after HIGH. The result is never 0.
            if (priority == another.priority) {
                return operation.getOperationId() > another.operation.getOperationId() ? 1 : -1;
            } else {
                return priority < another.priority ? 1 : -1;

            }
        }
    }

    /**
     * low operation priority.
     */
    public static final short LOW_PRORITY = -1;


    /**
     * normal operation priority.
     */
    public static final short NORMAL_PRORITY = 0;
    /**
     * high operation priority.
     */
    public static final short HIGH_PRORITY = 1;

    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this
     * executor.
     */
    private final Handler handler;
    /**
     * Holds an operation from submission until cancel, an abort seen in run, or delivery of its
     * result or failure; lookups by id rely on this.
     */
    private final ConcurrentHashMap<Integer, OperationRunnable> runnableMap;
    /**
     * Core and maximum size are both 1, so at most one REST operation runs at a time. Later
     * submissions wait in the priority queue.
     */
    private final ThreadPoolExecutor restExecutor;
    private final ThreadPoolExecutor transfertExecutor;
    /**
     * Static, so ids come from one sequence shared by every executor, starting at 0 and rising by
     * one per assignment.
     */
    private static int OPERATION_ID_COUNTER = 0;

    /**
     * Stamped by run with the wall-clock time just before each asynchronous operation starts.
     */
    private final AtomicLong lastRequestTime;
    /**
     * Operations currently inside executeOperationSynchronous. Iterating it through the getter
     * requires synchronizing on the list, as for any Collections.synchronizedList.
     */
    private List<Operation> synchronousOperations;
    private Context context;

    /**
     * Constructor
     */
    public OperationExecutor(Context context) {
        super();
        this.context = context;
        // Android's no-argument Handler needs a Looper on the current thread, so the constructor
        // must run on such a thread, typically the main thread.
        this.handler = new Handler();
        this.runnableMap = new ConcurrentHashMap<>();

        // With a single worker, the first task may be handed straight to the new thread; the
        // priority ordering applies only to tasks waiting behind a running one.
        this.restExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
        this.transfertExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
        this.lastRequestTime = new AtomicLong(0L);
        this.synchronousOperations = Collections.synchronizedList(new ArrayList<Operation>());
    }

    /**
     * Set the operation ID
     *
     * @param operation operation
     * @return The operation itself
     */
    public Operation setOperationId(Operation operation) {
        // The id takes the next value of the shared counter. executeOperation assigns a fresh id
        // again, so an id set here does not survive submission.
        operation.setOperationId(OPERATION_ID_COUNTER++);
        return operation;
    }

    /**
     * detach operation from specified activity
     */
    public void detachOperationListener(Integer operationId,
										 Activity activity) {
        if (operationId == null) {
            ShareBoxLogger.d(this, "operation is not detached because of null");
            return;
        }
        // Detaches only the WeakOperationResultListener of the operation with operationId.
        for (final OperationRunnable o : runnableMap.values()) {
            // Matches by scanning every entry rather than calling get. Only
            // WeakOperationResultListener instances are detached; other listener types keep
            // receiving callbacks.
            if (operationId.equals(o.operation.getOperationId())
                    && o.resultListener instanceof WeakOperationResultListener) {
                ShareBoxLogger.d(this, "detach @" + activity.hashCode()
                        + " from resultListener");
                ((WeakOperationResultListener) o.resultListener)
                        .setActivity(null);
            }
        }
    }

    /**
     * attach operation listener to specified activity.
     */
    public void attachOperationListener(final Integer operationId,
                                         final Activity activity) {
        if (operationId == null) {
            ShareBoxLogger.d(this, "operation is not attached because of null");
            return;
        }
        // Does nothing once the operation has left runnableMap, i.e. after it was canceled or its
        // result or failure was delivered.
        OperationRunnable runnable = runnableMap.get(operationId);
        if (runnable != null) {
            if (runnable.resultListener instanceof WeakOperationResultListener) {
                ShareBoxLogger.d(this, "attach @" + activity.hashCode()
                        + " to resultListener");
                ((WeakOperationResultListener) runnable.resultListener)
                        .setActivity(activity);
            }
        }
    }

    /**
     * check if operation is running for specified id.
     */
    public boolean isOperationRunning(final Integer operationId) {
        if (operationId == null) {
            ShareBoxLogger.d(this, "operation is not running because of null");
            return false;
        }
        // Also true for operations still waiting in a queue, and for finished ones whose result
        // callback has not yet run on the Handler thread.
        final boolean exists = runnableMap.containsKey(operationId);
        ShareBoxLogger.d(this, "op" + operationId + " running ? " + exists);
        return exists;
    }


    /**
     * cancel specified operation.
     */
    public void cancelRestOperation(final Operation operation) {
        cancelOperation(operation, restExecutor);
    }

    /**
     * cancel specified operation.
     */
    public void cancelTransfertOperation(final Operation operation) {
        cancelOperation(operation, transfertExecutor);
    }

    private void cancelOperation(final Operation operation, final ThreadPoolExecutor executor) {
        if (operation == null) {
            return;
        }
        final OperationRunnable runnable = runnableMap.get(operation
                .getOperationId());
        // A tracked operation is aborted, unregistered and its listener notified. executor.remove
        // then takes it out of the queue if it has not started; a running one is left to finish,
        // and its result is suppressed by the abort flag.
        if (runnable != null) {
            runnable.cancel();
            executor.remove(runnable);
        } else { // not running ?
            // Untracked operations, such as synchronous ones or those already delivered, only get
            // the abort flag and no listener callback.
            operation.abort();
        }
    }

    /**
     * Executes an {@code Operation} synchronously.
     *
     * @param operation The {@code Operation} to execute.
     * @param <T>       type of entity.
     * @return Result.
     * @throws FailOperationException  if operation fails
     * @throws FatalOperationException if operation fails
     */
    public <T> T executeOperationSynchronous(final Operation operation)
            throws FailOperationException, FatalOperationException {
        // Check the initialization
        if (context == null) {
            throw new IllegalStateException(
                    "OperationExecutor has not been initialized. Context is null. Call init().");
        }

        // Unlike executeOperation, being offline is reported by throwing rather than through a
        // listener.
        if (!ContextExtensionKt.isOnline(context)) {
            throw new FatalOperationException(
                    FatalErrorType.NO_INTERNET_ACCESS);
        }
        try {
            this.synchronousOperations.add(operation);
            // Execute the operation
            @SuppressWarnings("unchecked") final T result = (T) operation.start();
            return result;

        } finally {
            // Runs on success and on any exception, so the list only holds operations still inside
            // start().
            this.synchronousOperations.remove(operation);
        }
    }

    public List<Operation> getSynchronousOperations() {
        // Returns the live synchronized list, not a copy.
        return synchronousOperations;
    }


    /**
     * answer of REST operation calls will be send to the {@code listener}.
     */
    public <T> Operation executeRestOperation(final Operation operation,
                                              final OperationResultListener<T> listener) {
        // A priority of 0 is NORMAL_PRORITY.
        return executeRestOperation(operation, listener, (short) 0);
    }


    /**
     * answer of REST operation calls will be send to the {@code listener}.
     */
    public <T> Operation executeRestOperation(final Operation operation,
                                              final OperationResultListener<T> listener, short priority) {
        return executeOperation(operation, listener, priority, restExecutor);
    }

    /**
     * answer of file transfert operation calls will be send to the
     * {@code listener}.
     */
    public <T> Operation executeTransfertOperation(final Operation operation,
                                                   final OperationResultListener<T> listener) {
        // Transfers are always queued at normal priority, so they run in submission (id) order.
        return executeOperation(operation, listener,
                OperationExecutor.NORMAL_PRORITY, transfertExecutor);
    }

    private <T> Operation executeOperation(final Operation operation,
                                           final OperationResultListener<T> listener, short priority, ThreadPoolExecutor executor) {

        if (context == null) {
            throw new IllegalStateException(
                    "OperationExecutor has not been initialized. Context is null. Call init().");
        }

        if (!ContextExtensionKt.isOnline(context)) {
            // Offline, the failure is delivered synchronously on the caller's thread rather than
            // through the Handler. No id is assigned and null is returned, so callers must handle
            // a null result.
            if (listener != null) {
                listener.operationFailed(operation, new FatalOperationException(
                        FatalErrorType.NO_INTERNET_ACCESS));
            }
            return null;
        }
        // Each submission consumes a new id, so resubmitting the same Operation object gives it a
        // different id.
        operation.setOperationId(OPERATION_ID_COUNTER++);
        final OperationRunnable runnable = new OperationRunnable(operation,
                listener, priority);
        executor.execute(runnable);
        runnableMap.put(operation.getOperationId(), runnable);
        return operation;
    }
}
