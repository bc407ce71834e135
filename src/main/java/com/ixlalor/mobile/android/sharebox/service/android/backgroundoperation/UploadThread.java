/*
 * Runs upload operations on top of TransferThread and turns their lifecycle callbacks (started,
 * progress, finished, aborted, failed) into local database changes through beanService,
 * notifications and events for registered upload listeners. Each callback works on
 * runningOperation's pre-created item: on start it is marked UPLOADING, on finish the server item
 * is merged into it, and on abort or failure it is deleted. When a failure's error code signals
 * lack of space, overstorage or required payment, transfersQueue is also emptied, each queued
 * pre-created item is deleted and reported as stopped, and a dedicated notification replaces the
 * current one. createNotification maps a TransferStatus and an item list to the summary
 * notification text.
 */
package com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v4.app.NotificationCompat.Builder;
import android.widget.RemoteViews;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.UploadTransferOperation;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService.OnItemUploadListener;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadThread extends TransferThread<UploadTransferOperation> {

    /**
     * A copy-on-write list, so listeners may be added or removed while a fire method iterates.
     */
    private final List<OnItemUploadListener> listeners = new CopyOnWriteArrayList<>();

    public UploadThread(final Context ctxt) {
        super(ctxt);
    }

    public void addOnItemUploadListener(final OnItemUploadListener listener) {
        listeners.add(listener);
    }

    public void removeOnItemUploadListener(final OnItemUploadListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void cancelTransfer(Item item) {
        UploadTransferOperation runningTransferOperation = null;
        final UploadTransferOperation running = runningOperation;
        if (running != null && running.getPreCreatedItem().equals(item)) {
            runningTransferOperation = running;
        } else {
            for (final UploadTransferOperation uploadTransferOperation : transfersQueue) {
                if (uploadTransferOperation.getPreCreatedItem().equals(item)) {
                    runningTransferOperation = uploadTransferOperation;
                    break;
                }
            }
        }

        transfersQueue.remove(runningTransferOperation);
        if (runningTransferOperation != null) {
            runningTransferOperation.abort();
        }
        // The item's local record is deleted whether or not a matching operation was found.
        beanService.deleteItem(item);
    }

    @Override
    protected RemoteViews buildProgressRemoteView(final String label) {
        // Builds the custom progress view for one label, with the system upload icon and the
        // UPLOADING_OF string formatted with that label.
        final RemoteViews contentView = new RemoteViews(
                context.getPackageName(), R.layout.notification_transfert_progress);
        contentView.setImageViewResource(R.id.imgIcon,
                android.R.drawable.stat_sys_upload);
        contentView.setTextViewText(R.id.txtViewCurrent,
                context.getString(R.string.UPLOADING_OF, label));
        return contentView;
    }

    /**
     * Common base for every upload notification: the "channel_file_transfer" channel, a content
     * intent wrapping an empty Intent, the upload-done icon and the cloud colour; callers override
     * the icon, title or content intent as they need.
     */
    private Builder buildNotification() {
        // Build the intent
        final PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        final Builder notification = new NotificationCompat.Builder(context, "channel_file_transfer")
                .setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setColor(ContextExtensionKt.getColorCompat(context, R.color.cloud));
        return notification;
    }

    @Override
    protected Builder createNotification(final TransferStatus status, final List<Item> items) {
        final Builder notification = buildNotification();
        final int itemsSize = items.size();
        final boolean isSingleElement = itemsSize == 1;
        // The empty name is only used when the list does not hold exactly one item, in which case
        // the count strings are chosen instead.
        final String singleElementName = isSingleElement ? items.get(0).name : "";

        final Intent resultIntent = new Intent(context, MainActivity.class);
        // Only TRANSFERRING makes the notification ongoing and not auto-cancelled; CANCELLED,
        // FAILED and FINISHED are dismissed when tapped, and any other status keeps the base
        // setup.
        switch (status) {
            case TRANSFERRING:
                notification.setSmallIcon(android.R.drawable.stat_sys_upload);
                notification.setTicker(context.getString(R.string.UPLOADING));
                notification.setContentTitle(context.getString(R.string.UPLOADING));
                // Cannot swipe to kill the notification
                notification.setOngoing(true);
                // Do not play new notification
                notification.setOnlyAlertOnce(true);
                notification.setAutoCancel(false);
                break;
            case CANCELLED:
                notification.setTicker(context.getString(R.string.UPLOAD_CANCELED));
                notification.setContentTitle(context.getString(R.string.UPLOAD_CANCELED));
                if (isSingleElement) {
                    notification.setContentText(context.getString(R.string.UPLOAD_OF_CANCELED,
                            singleElementName));
                } else {
                    // The count is passed as text, so three items fill the COUNT string with "3".
                    notification.setContentText(context.getString(R.string.UPLOAD_COUNT_CANCELED,
                            itemsSize + ""));
                }
                notification.setAutoCancel(true);
                break;
            case FAILED:
                notification.setTicker(context.getString(R.string.UPLOAD_FAILED));
                notification.setContentTitle(context.getString(R.string.UPLOAD_FAILED));
                if (itemsSize == 1) {
                    notification.setContentText(context.getString(R.string.UPLOAD_OF_FAILED, singleElementName));
                } else {
                    notification.setContentText(context.getString(R.string.UPLOAD_COUNT_FAILED, itemsSize + ""));
                }
                notification.setAutoCancel(true);
                break;
            case FINISHED:
                notification.setTicker(context.getString(R.string.UPLOAD_SUCCEEDED));
                notification.setContentTitle(context.getString(R.string.UPLOAD_SUCCEEDED));
                if (itemsSize == 1) {
                    notification.setContentText(context.getString(R.string.UPLOAD_OF_SUCCEEDED, singleElementName));
                } else {
                    notification.setContentText(context.getString(R.string.UPLOAD_COUNT_SUCCEEDED, itemsSize + ""));
                }
                // FINISHED needs at least one item because it reads the last one; that item's
                // parentId travels to MainActivity as EXTRA_PARENT_ID.
                final Item lastItem = items.get(items.size() - 1);
                resultIntent.putExtra("EXTRA_PARENT_ID", lastItem.parentId);
                notification.setAutoCancel(true);
                break;
            default:
                break;
        }
        // Every status, TRANSFERRING included, ends up with a MainActivity intent that replaces
        // the empty one from buildNotification; with request code 0 and FLAG_UPDATE_CURRENT, an
        // existing matching PendingIntent keeps its identity but gets the new extras.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(resultPendingIntent);

        return notification;
    }

    @Override
    protected int getOnGoingNotificationId() {
        return 103;
    }

    @Override
    protected void updateCurrentRunning(final Builder notification, final RemoteViews contentView,
            final String toSendFileName) {
        // Only the title changes to name the file being sent; the RemoteViews passed in is left as
        // it is.
        notification.setContentTitle(context.getString(R.string.UPLOADING_OF, toSendFileName));
    }

    /**
     * Shows a separate big-text notification: the collapsed view shows one line of the message,
     * and the BigTextStyle shows the full PAYMENT_REQUIRED_UNAVAILABLE text, with the WEBSITE
     * string filled in, when expanded.
     */
    private void showPaymentRequiredNotification() {
        final Builder notification = buildNotification();
        notification.setTicker(context.getString(R.string.UPLOAD_FAILED));
        // Build the intent
        final PendingIntent contentIntent = PendingIntent
                .getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        final String contentTitle = context.getString(R.string.UPLOAD_FAILED);
        final String bigMessage = context.getString(R.string.PAYMENT_REQUIRED_UNAVAILABLE,
                context.getString(R.string.WEBSITE));

        notification.setContentIntent(contentIntent);
        notification.setContentTitle(contentTitle);
        notification.setContentText(bigMessage);

        final BigTextStyle bts = new NotificationCompat.BigTextStyle(notification);
        bts.setBigContentTitle(contentTitle);
        bts.bigText(bigMessage);
        displayNewNotification(bts.build());
    }

    /**
     * Same layout as the payment-required notification, but the message embeds the configured
     * secure size in gigabytes as text.
     */
    private void showOverStorageNotification() {
        final Builder notification = buildNotification();
        notification.setTicker(context.getString(R.string.UPLOAD_FAILED));
        // Build the intent
        final PendingIntent contentIntent = PendingIntent
                .getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        final String contentTitle = context.getString(R.string.UPLOAD_FAILED);
        final String bigMessage = context.getString(R.string.OVERSTORAGE_UNAVAILABLE,
                preferencesService.getConfig().secureSizeInGb() + "");

        notification.setContentIntent(contentIntent);
        notification.setContentTitle(contentTitle);
        notification.setContentText(bigMessage);

        final BigTextStyle bts = new NotificationCompat.BigTextStyle(notification);
        bts.setBigContentTitle(contentTitle);
        bts.bigText(bigMessage);
        displayNewNotification(bts.build());
    }

    /**
     * Unlike the other failure notifications, tapping this one opens configuration.upgradeURL with
     * ACTION_VIEW, and its title is NOT_ENOUGH_STORAGE while the ticker still reads UPLOAD_FAILED.
     */
    private void showNotEnoughSpaceNotification() {
        final Builder notification = buildNotification();
        // Create the intent
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(
                Intent.ACTION_VIEW, Uri.parse(configuration.upgradeURL)), 0);
        notification.setContentIntent(contentIntent);
        notification.setTicker(context.getString(R.string.UPLOAD_FAILED));

        final String contentTitle = context.getString(R.string.NOT_ENOUGH_STORAGE);
        // Set the big message
        final String bigMessage = context.getString(R.string.ACCOUNT_UPGRADE_DETAILS,
                context.getString(R.string.APP_NAME));
        notification.setContentTitle(contentTitle);
        notification.setContentText(bigMessage);

        final NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(notification);
        bts.setBigContentTitle(contentTitle);
        bts.bigText(bigMessage);
        displayNewNotification(bts.build());
    }

    @Override
    protected void onTransferStarted() {
        final Item preCreatedItem = runningOperation.getPreCreatedItem();
        // The database state is set before listeners are told, so a listener that reads the item
        // back already sees UPLOADING.
        beanService.updateItemLocalState(preCreatedItem, ItemLocalState.UPLOADING);
        fireItemUploadStarted(preCreatedItem);
    }

    @Override
    protected void onTransferFinished(Object arg) {
        // The argument is the server's item; it is merged into the local pre-created record, and
        // the merged result, not the raw argument, is what listeners receive.
        final Item item = (Item) arg;
        fireItemUploadFinished(beanService.mergeServerInLocalItemInDb(item,
                runningOperation.getPreCreatedItem()));
    }

    @Override
    protected void onTransferAborted(Object arg) {
        // The pre-created local record is deleted, while listeners get the item carried by the
        // abort argument.
        final Item item = (Item) arg;
        deletePreCreatedItem(true);
        fireItemUploadStopped(item);
    }

    @Override
    protected void onTransferProgress(long farOperationId, long independantOperationId) {
        // Progress is only reported once the running operation has an item; until then the call
        // returns without firing anything.
        final Item item = runningOperation.getItem();
        if (null == item) {
            // Nothing to update
            return;
        }

        fireItemUploadProgress(farOperationId, independantOperationId, item);
    }

    @Override
    protected void onTransferFailed(OperationException exception) {
        final ErrorCode errorCode = ErrorCodeUtils.getErrorCode(exception);

        // For these error codes, every upload still waiting in the queue is dropped as well: each
        // queued pre-created item is deleted and reported as stopped, and the queue is cleared
        // only after that loop.
        if (mustStopRestantTransfers(errorCode)) {
            for (final UploadTransferOperation transferOperation : transfersQueue) {
                beanService.deleteItem(transferOperation.getPreCreatedItem());
                fireItemUploadStopped(transferOperation.getPreCreatedItem());
            }
            transfersQueue.clear();

            // The current notification is cancelled before the specific failure notification is
            // shown.
            cancelCurrentNotification();

            switch (errorCode) {
                case NOT_ENOUGHT_SPACE:
                    showNotEnoughSpaceNotification();
                    break;
                case OVERSTORAGE:
                    showOverStorageNotification();
                    break;
                case PAYMENT_REQUIRED:
                    showPaymentRequiredNotification();
                    break;
                default:
                    break;
            }
        }

        // Whatever the error code, the running operation's own pre-created item is deleted and
        // listeners are told it stopped.
        deletePreCreatedItem(false);
        fireItemUploadStopped(runningOperation.getPreCreatedItem());
    }

    private boolean mustStopRestantTransfers(ErrorCode errorCode) {
        // True for exactly three codes: NOT_ENOUGHT_SPACE, OVERSTORAGE and PAYMENT_REQUIRED.
        return errorCode == ErrorCode.NOT_ENOUGHT_SPACE || errorCode == ErrorCode.OVERSTORAGE || errorCode == ErrorCode.PAYMENT_REQUIRED;
    }

    private void deletePreCreatedItem(boolean mustEvenDeleteItemsWithLocalDataEvenIfItAlreadyExistOnRemoteServer) {
        // Works only on the running operation's pre-created item, so it must be called while
        // runningOperation is set.
        Item preCreatedItem = runningOperation.getPreCreatedItem();
        beanService.deleteItem(preCreatedItem);
    }

    private void fireItemUploadStarted(final Item item) {
        for (final OnItemUploadListener listener : listeners) {
            listener.onItemUploadStarted(item);
        }
    }

    private void fireItemUploadFinished(final Item serverItem) {
        for (final OnItemUploadListener listener : listeners) {
            listener.onItemUploadFinished(serverItem);
        }
    }

    /**
     * The listener receives the item first, followed by the two ids in the order they were given.
     */
    private void fireItemUploadProgress(final long farOperationId, final long independantOperationId,
            final Item item) {
        for (final OnItemUploadListener listener : listeners) {
            listener.onItemUploadProgress(item, farOperationId, independantOperationId);
        }
    }

    /**
     * Used for an abort, for a failure, and for each queued item dropped after a blocking error.
     */
    private void fireItemUploadStopped(final Item pendingItem) {
        for (final OnItemUploadListener listener : listeners) {
            listener.onItemUploadStopped(pendingItem);
        }
    }

    @Override
    public String toString() {
        // Returns just the runtime class's simple name, such as "UploadThread".
        return getClass().getSimpleName();
    }

}
