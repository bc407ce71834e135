/*
 * Download flavour of TransferThread: it supplies the notification id, progress view and status
 * notifications, and reacts to transfer outcomes. Each finished download is remembered and handed
 * to the media scanner, and a single-item FINISHED notification opens that file instead of
 * MainActivity. An overstorage or payment-required failure clears the remaining queue, cancels the
 * current notification and posts an explanatory one. The progress, start and abort callbacks and
 * cancelTransfer do nothing.
 */
package com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.DownloadItemPartOperation;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Download service to operate background operations.
 */
public class DownloadThread extends TransferThread<DownloadItemPartOperation> {

    /**
     * Only assigned in onTransferFinished, so it keeps the most recently finished file.
     * createNotification reads it to build the open-file action.
     */
    private File lastDownloadedFile;

    /**
     * Create a transfer thread of type download.
     */
    public DownloadThread(Context context) {
        super(context);
    }

    @Override
    protected int getOnGoingNotificationId() {
        // Constant id for the ongoing download notification, the same on every call.
        return 104;
    }

    @Override
    protected void onTransferProgress(long totalProgress, long progressDelta) {/* Nothing */}

    @Override
    protected void onTransferFinished(Object target) {
        // The target must be a File; any other type throws ClassCastException here.
        lastDownloadedFile = (File) target;
        // Update Media scanner database
        MediaScannerConnection.scanFile(context, new String[] {lastDownloadedFile.getPath()}, null, null);
    }

    @Override
    protected void onTransferFailed(OperationException e) {
        // Cancel directly the current transferring execution in certain cases
        ErrorCode errorCode = ErrorCodeUtils.getErrorCode(e);
        // Only these two error codes stop the queue. Any other failure leaves the queued transfers
        // in place and posts nothing from here.
        if (mustStopRestantTransfers(errorCode)) {
            // Clear the queued transfers
            transfersQueue.clear();
            // remove notification
            cancelCurrentNotification();
            // Show the correspondent notification if necessary
            switch (errorCode) {
                // No default case is needed because mustStopRestantTransfers admits only these two
                // codes.
                case OVERSTORAGE:
                    showOverStorageNotification();
                    break;

                case PAYMENT_REQUIRED:
                    showPaymentRequiredNotification();
                    break;
            }
        }
    }

    @Override
    protected void onTransferAborted(Object target) {/* Nothing */}

    private boolean mustStopRestantTransfers(ErrorCode errorCode) {
        return errorCode == ErrorCode.OVERSTORAGE || errorCode == ErrorCode.PAYMENT_REQUIRED;
    }

    @Override
    protected void onTransferStarted() {/* Nothing */}

    @Override
    protected RemoteViews buildProgressRemoteView(String text) {
        // The progress view uses the system download icon and the "downloading" text with the
        // given name filled in.
        final RemoteViews rview = new RemoteViews(context.getPackageName(), R.layout.notification_transfert_progress);
        rview.setImageViewResource(R.id.imgIcon, android.R.drawable.stat_sys_download);
        rview.setTextViewText(R.id.txtViewCurrent, context.getString(R.string.DOWNLOADING_OF, text));
        return rview;
    }

    @Override
    protected void updateCurrentRunning(NotificationCompat.Builder mBuilder, RemoteViews contentView, String text) {
        // Only the title changes on each update; the passed contentView is left untouched here.
        mBuilder.setContentTitle(context.getString(R.string.DOWNLOADING_OF, text));
    }

    /**
     * Cancelling a single download has no effect in this thread.
     */
    @Override
    public synchronized void cancelTransfer(Item item) {
        // NOT CANCELABLE
    }

    private NotificationCompat.Builder buildNotification() {
        // Placeholder empty intent. createNotification replaces it for status notifications, but
        // the two error notifications keep it.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,
                "channel_file_transfer");
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(pendingIntent);
        // Defaults to the "done" icon; the TRANSFERRING case swaps in the active download icon.
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        mBuilder.setColor(ContextExtensionKt.getColorCompat(context, R.color.cloud));
        return mBuilder;
    }

    private void showPaymentRequiredNotification() {
        final NotificationCompat.Builder notification = buildNotification();

        notification.setTicker(context.getString(R.string.DOWNLOAD_FAILED));

        final String title = context.getString(R.string.DOWNLOAD_FAILED);
        // The message has the website string substituted into it.
        final String text = context.getString(R.string.PAYMENT_REQUIRED_UNAVAILABLE,
                context.getString(R.string.WEBSITE));
        notification.setContentTitle(title);
        notification.setContentText(text);
        final NotificationCompat.BigTextStyle bigTextNotification = new NotificationCompat.BigTextStyle(notification);
        bigTextNotification.setBigContentTitle(title);
        bigTextNotification.bigText(text);

        // The big-text style lets the full message show when the notification is expanded.
        displayNewNotification(bigTextNotification.build());
    }

    private void showOverStorageNotification() {
        final NotificationCompat.Builder notification = buildNotification();

        notification.setTicker(context.getString(R.string.DOWNLOAD_FAILED));

        final String title = context.getString(R.string.DOWNLOAD_FAILED);
        // The configured secure size in GB is converted to text and inserted into the message.
        final String text = context.getString(R.string.OVERSTORAGE_UNAVAILABLE,
                preferencesService.getConfig().secureSizeInGb() + "");
        notification.setContentTitle(title);
        notification.setContentText(text);
        final NotificationCompat.BigTextStyle bigTextNotification = new NotificationCompat.BigTextStyle(notification);
        bigTextNotification.setBigContentTitle(title);
        bigTextNotification.bigText(text);

        displayNewNotification(bigTextNotification.build());
    }

    @Override
    protected NotificationCompat.Builder createNotification(TransferStatus status, List<Item> items) {
        final NotificationCompat.Builder mBuilder = buildNotification();
        // Status notifications dismiss on tap, except TRANSFERRING, which turns auto-cancel off
        // and stays ongoing.
        mBuilder.setAutoCancel(true);

        // With one item the text names it; otherwise it shows the count. For example, 3 items give
        // the count string filled with "3", and an empty list takes the count branch with "0".
        final boolean oneFile = items.size() == 1;
        final String itemName = oneFile ? items.get(0).name : "";
        final int transferSize = items.size();
        PendingIntent openFileIntent = null;
        // Set notification text
        switch (status) {
            case FINISHED:
                mBuilder.setTicker(context.getString(R.string.DOWNLOAD_SUCCEEDED));
                mBuilder.setContentTitle(context.getString(R.string.DOWNLOAD_SUCCEEDED));
                if (oneFile) {
                    mBuilder.setContentText(context.getString(R.string.DOWNLOAD_OF_SUCCEEDED, itemName));
                    if (lastDownloadedFile != null) {
                        final Intent openIntent = FileUtils.getOpenIntent(context, lastDownloadedFile);
                        if (openIntent != null) {
                            // Set only when FileUtils returns an intent that can open the file;
                            // otherwise the MainActivity intent is used below.
                            openFileIntent = PendingIntent.getActivity(context, 0, openIntent, 0);
                        }
                    }
                } else {
                    mBuilder.setContentText(
                            context.getString(R.string.DOWNLOAD_COUNT_SUCCEEDED, String.valueOf(transferSize)));
                }
                break;

            case FAILED:
                mBuilder.setTicker(context.getString(R.string.DOWNLOAD_FAILED));
                mBuilder.setContentTitle(context.getString(R.string.DOWNLOAD_FAILED));
                if (oneFile) {
                    mBuilder.setContentText(context.getString(R.string.DOWNLOAD_OF_FAILED, itemName));
                } else {
                    mBuilder.setContentText(context.getString(R.string.DOWNLOAD_COUNT_FAILED, transferSize + ""));
                }
                break;

            case TRANSFERRING:
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                mBuilder.setTicker(context.getString(R.string.DOWNLOADING));
                mBuilder.setContentTitle(context.getString(R.string.DOWNLOADING));
                mBuilder.setOngoing(true);
                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setAutoCancel(false);
                break;

            case CANCELLED:
                mBuilder.setTicker(context.getString(R.string.DOWNLOAD_CANCELED));
                mBuilder.setContentTitle(context.getString(R.string.DOWNLOAD_CANCELED));
                if (oneFile) {
                    mBuilder.setContentText(context.getString(R.string.DOWNLOAD_OF_CANCELED, itemName));
                } else {
                    mBuilder.setContentText(context.getString(R.string.DOWNLOAD_COUNT_CANCELED, transferSize + ""));
                }
                break;

            default:
                break;
        }
        // Fallback target: MainActivity started as a fresh task, with any existing task cleared.
        final Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The open-file action, when present, takes priority over opening the app.
        mBuilder.setContentIntent(openFileIntent != null ? openFileIntent : contentIntent);
        // Keeps the notification on this device rather than bridging it to connected devices.
        mBuilder.setLocalOnly(true);

        return mBuilder;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so a subclass reports its own name.
        return getClass().getSimpleName();
    }
}
