/*
 * Runs queued transfer operations one at a time on a dedicated worker thread and reflects their
 * progress in an ongoing notification and to a transfer-center observer. Callers on any thread
 * enqueue work; run() takes each operation, publishes it as runningOperation, installs a throttled
 * progress handler, starts it, and files its item under success, error or cancel. When the queue
 * drains, one summary notification is posted for each non-empty outcome list and the lists are
 * cleared. Subclasses supply the notification builders, the notification id and the lifecycle
 * hooks, while synchronized methods on this instance guard the shared builder state.
 */
package com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceObservable;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.TransferOperation;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sequential queue of background operation. Can only execute one operation at
 * the same time.
 */
public abstract class TransferThread<T extends TransferOperation> extends Thread implements TransferCenterServiceObservable {

    /**
     * Listener that can be set on this class to be notified when queue is empty
     * and display next message on notification.
     */
    public static interface TransferThreadListener {
        /**
         * Called when queue is empty.
         */
        void onTransferQueueEmpty(final TransferThread transferThread);

        /**
         * Called when a new transferOperation is enqueued to transfer queue
         */
        void onTransferOperationEnqueued(final TransferThread transferThread);

        /**
         * Called when a new transferOperation is started
         */
        void onTransferOperationStarted(final TransferThread transferThread);

        /**
         * Called when an old transferOperation is finished
         */
        void onTransferOperationFinished(final TransferThread transferThread);
    }

    /**
     * Minimum gap in milliseconds between two forwarded progress updates; calls arriving sooner
     * are dropped.
     */
    private static final int REPEAT_TIMER = 1000;
    protected final ModelDatabaseService databaseService;
    protected final ModelBeanService beanService;
    protected final Configuration configuration;
    protected final PreferencesService preferencesService;
    protected final EventBusService eventBus;
    /**
     * Volatile because the worker writes it and other threads read it; readers copy it into a
     * local before testing for null, since it can change between two reads.
     */
    protected volatile T runningOperation;
    /**
     * Read only inside the Runnable posted by fireOnProgressChanged, so a callback removed before
     * that Runnable executes is never invoked.
     */
    private Runnable mOnProgressChangedCallback;
    private final NotificationManager notificationManager;
    /**
     * Last notification built by notifyCurrentNotification; stays null until the first build.
     */
    private Notification currentOnGoingNotification;
    /**
     * Replaced for every operation by initializeNotification; the update methods return early
     * while it is still null.
     */
    private NotificationCompat.Builder notificationProgressBuilder;
    /**
     * Applied as custom notification content only when non-null.
     */
    private RemoteViews progressRemoteViews;
    /**
     * These three outcome lists are touched only from run() on the worker thread and accumulate
     * across consecutive transfers until the queue empties.
     */
    private ArrayList<Item> successItems = new ArrayList<Item>();
    private ArrayList<Item> errorItems = new ArrayList<Item>();
    private ArrayList<Item> cancelItems = new ArrayList<Item>();
    /**
     * Handler() binds to the Looper of the thread constructing this object, so construction must
     * happen on a thread that has one.
     */
    private Handler mHandler = new Handler();

    /**
     * Null means no listener; every call site checks for null first.
     */
    TransferThreadListener transferThreadListener;
    /**
     * Unbounded, so add never blocks; take in run() blocks the worker until an operation arrives.
     */
    protected final LinkedBlockingQueue<T> transfersQueue = new LinkedBlockingQueue<T>();

    protected final Context context;

    public enum TransferStatus {
        TRANSFERRING, FINISHED, FAILED, CANCELLED
    }

    /**
     * The context's application context must be a ShareBoxApplication, otherwise the cast throws
     * ClassCastException.
     */
    public TransferThread(final Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShareBoxApplication application = ((ShareBoxApplication) context.getApplicationContext());

        databaseService = application.getModelDatabaseService();
        beanService = application.getModelBeanService();
        configuration = application.getConfiguration();
        preferencesService = application.getPreferencesService();
        eventBus = application.getEventBusService();
    }

    public void setTransferThreadListener(final TransferThreadListener transferThreadListener) {
        this.transferThreadListener = transferThreadListener;
    }

    /**
     * Runs on the caller's thread: enqueues, refreshes the waiting count and reposts the
     * notification if a builder exists, then schedules the observer callback and informs the
     * listener.
     */
    public void addTransferToQueue(final T transfer) {
        transfersQueue.add(transfer);
        updateNotificationQueueSize();
        notifyCurrentNotification();
        fireOnProgressChanged();
        if (transferThreadListener != null) {
            transferThreadListener.onTransferOperationEnqueued(this);
        }
    }

    /**
     * An empty list still triggers the notification refresh, the observer callback and the
     * listener call.
     */
    public void addTransfersToQueue(final List<T> items) {
        transfersQueue.addAll(items);
        updateNotificationQueueSize();
        notifyCurrentNotification();
        fireOnProgressChanged();
        if (transferThreadListener != null) {
            transferThreadListener.onTransferOperationEnqueued(this);
        }
    }

    public int getQueueSize() {
        return transfersQueue.size();
    }

    public Notification getCurrentOnGoingNotification() {
        return currentOnGoingNotification;
    }

    /* ********* TransferCenterServiceObservable ********* */

    @Override
    public boolean isItemsObservable() {
        return true;
    }

    @Override
    public List<TransferCenterServiceItemObservable> items() {
        final List<TransferCenterServiceItemObservable> ret = new ArrayList<TransferCenterServiceItemObservable>();
        // Copies the queue first so that concurrent takes or removals cannot disturb the listing;
        // each element must be a TransferCenterServiceItemObservable or toArray throws
        // ArrayStoreException.
        final TransferCenterServiceItemObservable[] queue = transfersQueue.toArray(new TransferCenterServiceItemObservable[0]);

        // The running operation comes first, followed by queued ones in queue order; an aborted
        // running operation is left out.
        final T running = runningOperation;
        if (running != null && !running.isAborted()) {
            ret.add((TransferCenterServiceItemObservable) running);
        }
        ret.addAll(Arrays.asList(queue));
        return ret;
    }

    @Override
    public boolean starting() {
        return false;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    /**
     * Counts pending work: with 3 queued and one running, not aborted, this returns 4.
     */
    @Override
    public int progress() {
        final T running = runningOperation;
        return transfersQueue.size() + (running != null && !running.isAborted() ? 1 : 0);
    }

    @Override
    public int total() {
        return -1;
    }

    @Override
    public void setOnProgressChangedCallback(Runnable callback) {
        this.mOnProgressChangedCallback = callback;
    }

    @Override
    public void removeOnProgressCallback() {
        this.mOnProgressChangedCallback = null;
    }

    /**
     * Queued operations are aborted and their items deleted; the running one is only aborted, and
     * run() then files it under cancelItems once start returns.
     */
    @Override
    public void cancel() {
        for (T anOperation : transfersQueue) {
            anOperation.abort();
            beanService.deleteItem(anOperation.getItem());
        }
        transfersQueue.clear();
        final T running = runningOperation;
        if (running != null) {
            running.abort();
        }
        fireOnProgressChanged();
    }

    @Override
    public void cancel(final TransferCenterServiceItemObservable aTransfer) {
        final T running = runningOperation;
        // When aTransfer is not the running operation it is removed from the queue, which does
        // nothing if it is absent.
        if (running != null && aTransfer.equals(running)) {
            running.abort();
        } else {
            transfersQueue.remove(aTransfer);
        }

        // aTransfer must be a TransferOperation for this cast; the item is deleted only when it
        // has a localId.
        Item item = ((TransferOperation) aTransfer).getItem();
        if (item != null && item.localId != null) {
            beanService.deleteItem(item);
        }
        fireOnProgressChanged();
        updateNotificationQueueSize();
        notifyCurrentNotification();
    }

    private void fireOnProgressChanged() {
        // Posting moves the observer callback onto the handler's thread whatever thread fired it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnProgressChangedCallback != null) {
                    mOnProgressChangedCallback.run();
                }
            }
        });
    }

    public boolean isTransferRunning() {
        return runningOperation != null;
    }

    /* ********* Notification management ********* */

    /**
     * Updates the progress bar and the progress text of the ongoing notification.
     */
    private synchronized void updateProgress(final long maxProgress, final long currentProgress, final String currentOperationName) {
        if (notificationProgressBuilder == null) {
            return;
        }
        // Byte counts are divided by 1024 before the int cast so that large sizes fit; for example
        // a max of 5,242,880 bytes becomes 5120.
        notificationProgressBuilder.setProgress((int) (maxProgress / 1024), (int) (currentProgress / 1024), false);

        notificationProgressBuilder.setContentText(FormatUtils.formatLength(context, currentProgress) + " / "
                + FormatUtils.formatLength(context, maxProgress));
    }

    private synchronized void updateNotificationQueueSize() {
        if (notificationProgressBuilder == null) {
            return;
        }

        final String queueSize;
        // With 3 queued this shows N_WAITING filled with "3"; an empty queue clears the content
        // info.
        if (transfersQueue.size() > 0) {
            queueSize = context.getString(R.string.N_WAITING, "" + transfersQueue.size());
        } else {
            queueSize = "";
        }
        notificationProgressBuilder.setContentInfo(queueSize);
    }

    protected void cancelCurrentNotification() {
        // Only the notification currently shown under the ongoing id is removed.
        notificationManager.cancel(getOnGoingNotificationId());
    }

    /** Display the notification built based on current content of the queue. */
    protected synchronized void notifyCurrentNotification() {
        if (notificationProgressBuilder == null) {
            return;
        }
        if (progressRemoteViews != null) {
            // Set notification view
            notificationProgressBuilder.setContent(progressRemoteViews);
        }
        // Kept so that getCurrentOnGoingNotification can return the latest build.
        currentOnGoingNotification = notificationProgressBuilder.build();
        notificationManager.notify(getOnGoingNotificationId(), currentOnGoingNotification);
    }

    protected void displayNewNotification(final Notification notification) {
        // Posts under the ongoing id, so it replaces whatever is currently shown under that id,
        // including an earlier summary.
        notificationManager.notify(getOnGoingNotificationId(), notification);
    }

    private synchronized void initializeNotification() {
        // Called before each take, so a fresh TRANSFERRING builder with no items already exists
        // while the worker waits.
        notificationProgressBuilder = createNotification(TransferStatus.TRANSFERRING, Collections.<Item> emptyList());
    }
    /* ********** Thread management ********* */

    @Override
    public void run() {
        ShareBoxLogger.v(this, "Transfer thread starting");
        try {
            // Ends normally only when an InterruptedException reaches the outer catch; an
            // unchecked exception from an operation or hook ends the thread after the finally
            // block has run.
            for (;;) {

                try {
                    initializeNotification();
                    // If the thread is interrupted while blocked here, the finally block below
                    // still runs, with runningOperation null, before the outer catch.
                    runningOperation = transfersQueue.take();
                    fireOnProgressChanged();
                    notifyCurrentNotification();

                    if (transferThreadListener != null) {
                        transferThreadListener.onTransferOperationStarted(this);
                    }

                    final String fileName = runningOperation.name();
                    // Locked because the builder and remote views are shared with the synchronized
                    // notification methods.
                    synchronized (this) {
                        updateCurrentRunning(notificationProgressBuilder, progressRemoteViews, fileName);
                    }
                    updateProgress(runningOperation.size(), 0L, fileName);
                    updateNotificationQueueSize();
                    notifyCurrentNotification();

                    runningOperation.setProgressOperationHandler(new ProgressHandler() {

                        // Zero marks the first call, which always passes; after a call at time t,
                        // a call at t+400 is dropped and one at t+1000 is forwarded, since the
                        // check uses strict less-than.
                        long lastTimeNotif = 0;

                        @Override
                        public void progress(long max, long current) {
                            long now = System.currentTimeMillis();
                            if (lastTimeNotif != 0 && (now - lastTimeNotif) < REPEAT_TIMER) {
                                return;
                            }

                            lastTimeNotif = now;
                            onTransferProgress(max, current);
                            updateProgress(max, current, fileName);
                            notifyCurrentNotification();
                        }
                    });

                    // The hook runs after the progress handler is installed and before start.
                    onTransferStarted();

                    // start runs synchronously on this thread; an abort made from another thread
                    // is detected afterwards through isAborted, so an aborted operation that
                    // returns normally is counted as cancelled.
                    Object res = runningOperation.start();
                    if (!runningOperation.isAborted()) {
                        ShareBoxLogger.d(this, "Transfer finished : " + res);
                        successItems.add(runningOperation.getItem());
                        onTransferFinished(res);
                    } else {
                        ShareBoxLogger.d(this, "background operation is aborted");
                        cancelItems.add(runningOperation.getItem());
                        onTransferAborted(res);
                    }

                } catch (OperationException e) {
                    // runningOperation is still set here because only the finally block clears it.
                    ShareBoxLogger.w(this, "Error while executing file transfert operation " + runningOperation, e);
                    errorItems.add(runningOperation.getItem());
                    onTransferFailed(e);
                } finally {

                    // Cleared before the listener callbacks so that isTransferRunning already
                    // reports false inside them.
                    runningOperation = null;
                    fireOnProgressChanged();

                    if (transferThreadListener != null) {
                        transferThreadListener.onTransferOperationFinished(this);
                    }

                    // Checked after finishing, so operations enqueued meanwhile postpone the
                    // summaries until the queue next drains.
                    if (transfersQueue.size() == 0) {
                        if (transferThreadListener != null) {
                            transferThreadListener.onTransferQueueEmpty(this);
                        }
                        cancelCurrentNotification();

                        // The summaries share the ongoing id, so with several non-empty lists the
                        // later posts replace the earlier ones.
                        if (successItems != null && !successItems.isEmpty()) {
                            NotificationCompat.Builder builder = createNotification(TransferStatus.FINISHED, successItems);
                            displayNewNotification(builder.build());
                        }
                        if (errorItems != null && !errorItems.isEmpty()) {
                            NotificationCompat.Builder builder = createNotification(TransferStatus.FAILED, errorItems);
                            displayNewNotification(builder.build());
                        }
                        if (cancelItems != null && !cancelItems.isEmpty()) {
                            NotificationCompat.Builder builder = createNotification(TransferStatus.CANCELLED, cancelItems);
                            displayNewNotification(builder.build());
                        }

                        // The lists are cleared only after their summaries have been built.
                        if (successItems != null) {
                            successItems.clear();
                        }
                        if (errorItems != null) {
                            errorItems.clear();
                        }
                        if (cancelItems != null) {
                            cancelItems.clear();
                        }
                    } else {
                        // Refreshes the waiting count on the current builder; the next iteration
                        // creates a new builder anyway.
                        updateNotificationQueueSize();
                    }
                }
            }
        } catch (InterruptedException e) {
            ShareBoxLogger.i(this, "Thread interrupted. All transfers aborted.");
            // Outcome lists gathered so far are not turned into summaries on this path.
            cancelCurrentNotification();
        }
        ShareBoxLogger.i(this, "Thread stopped");
    }

    /**
     * The interrupt wakes a blocked take; an operation already inside start is told to stop
     * through abort.
     */
    @Override
    public void interrupt() {
        // Abort current operation if any and interrupt the thread.
        super.interrupt();
        final T running = runningOperation;
        if (running != null) {
            running.abort();
        }
    }

    /* ********** Hook methods ********* */

    public abstract void cancelTransfer(Item item);

    /**
     * Called just before the operation is started.
     */
    protected abstract void onTransferStarted();

    /**
     * Called after the call to transfers.start() method is done if operation
     * was successful.
     */
    protected abstract void onTransferFinished(Object result);

    /**
     * Called after the call to transfers.start() method is done if operation
     * was canceled.
     */
    protected abstract void onTransferAborted(Object result);

    /**
     * Called if the transfer fails.
     */
    protected abstract void onTransferFailed(OperationException e);

    /**
     * Called when the transfer progresses
     */
    protected abstract void onTransferProgress(long max, long current);

    protected abstract RemoteViews buildProgressRemoteView(final String fileName);

    /**
     * Called while holding the lock on this, with the builder created for the current operation.
     */
    protected abstract void updateCurrentRunning(final NotificationCompat.Builder notificationProgressBuilder, final RemoteViews progressRemoteViews,
            final String fileName);

    /**
     * Used for the initial TRANSFERRING builder with an empty list and for summaries; the lists
     * passed for summaries are cleared right after build, so implementations must not keep
     * references to them.
     */
    protected abstract NotificationCompat.Builder createNotification(final TransferStatus status, final List<Item> items);

    /**
     * One id serves the ongoing notification, its cancellation and every summary.
     */
    protected abstract int getOnGoingNotificationId();

}
