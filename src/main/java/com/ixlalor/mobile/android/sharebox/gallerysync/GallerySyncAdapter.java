/*
 * Runs the gallery sync: it fetches albums through the operation service, merges them and their
 * items into the local database, then downloads every cached image file that is missing. An
 * automatic run exits early unless the device is on Wi-Fi and no sync has already happened today.
 * A requested run skips those checks and shows an ongoing notification. Progress, total and the
 * starting flag go to the shared GallerySyncStateHolder. Cancellation sets a volatile flag that is
 * checked between steps, and the run unwinds by throwing StopSyncException.
 */
package com.ixlalor.mobile.android.sharebox.gallerysync;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.j256.ormlite.dao.CloseableIterator;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.ui.utils.NotificationExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;
import com.ixlalor.mobile.android.sharebox.utils.ListUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GallerySyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Minimum gap in milliseconds between two progress updates inside the download callback.
     */
    private static final int REPEAT_TIMER = 2000;
    private static final String OPERATION_TAG = GallerySyncAdapter.class.getName();
    /**
     * Boolean extra read by onPerformSync. When true, the Wi-Fi and once-a-day checks are skipped
     * and notifications are shown.
     */
    public static final String EXTRAS_REQUESTED = "com.ixlalor.mobile.android.sharebox.gallerysync.EXTRAS_REQUESTED";
    /**
     * Per-file size estimates that predictSize adds up, for example MEDIUM_SIZE is 6144. Only
     * whether the total is above zero affects what the sync does.
     */
    private static final long THUMBNAIL_SIZE = 3 * 1024;
    private static final long MEDIUM_SIZE = 3 * 1024 * 2;
    private static final long MEDIUM_LARGE_SIZE = 16 * 1024;
    private static final long PREVIEW_SIZE = 50 * 1024;

    /**
     * Channel used by both the syncing notification and the finished notification. It is created
     * in the constructor on API 26 and above.
     */
    private final static String CHANNEL_ID = "GallerySyncAdapter";

    // ------------------------------------------------------------------------
    // PRIVATE FIELDS
    // ------------------------------------------------------------------------

    // services
    private OperationService mOperationService;
    private ModelDatabaseService mDatabaseService;
    private ModelBeanService mBeanService;
    private PathService mPathService;
    private EventBusService mEventBusService;
    private PreferencesService mPreferenceService;

    /**
     * Shared application-wide state that observers read. It is reset to not starting, 0 and 0 at
     * the end of every run.
     */
    private GallerySyncStateHolder mStateHolder;
    /**
     * Reused while the syncing notification is visible so that updates keep the same builder.
     * hideSyncingNotification sets it back to null, so the next run builds a new one.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Assigned in initServices. The constructor's channel creation depends on this value.
     */
    private NotificationManager notificationManager;
    // handler used to post sync finished update in the UI
    private Handler mHandler = new Handler();

    // true when the sync has been manually requested; notifications are only shown in that case
    private boolean mRequested;

    // true when a sync has been asked to stop
    private volatile boolean mStopSync;

    /**
     * Calls initServices before createChannel, because createChannel needs notificationManager to
     * already be set.
     */
    public GallerySyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
        initServices();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationExtensionKt.createChannel(notificationManager,
                    CHANNEL_ID,
                    context.getString(R.string.channel_name_gallery_sync)
            );
        }
    }

    private void initServices() {
        // The cast requires the application context to be a ShareBoxApplication.
        final ShareBoxApplication app = (ShareBoxApplication) getContext().getApplicationContext();
        mOperationService = app.getOperationService();
        mDatabaseService = app.getModelDatabaseService();
        mBeanService = app.getModelBeanService();
        mPathService = app.getPathService();
        mEventBusService = app.getEventBusService();
        mPreferenceService = app.getPreferencesService();
        mStateHolder = app.getGallerySyncStateHolder();
        notificationManager = (NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority,
                              final ContentProviderClient provider, final SyncResult syncResult) {
        // getBoolean returns false when the extra is missing, so a sync started without it is
        // handled as an automatic sync.
        mRequested = extras.getBoolean(EXTRAS_REQUESTED);
        if (!mRequested) {
            if (!ContextExtensionKt.isConnectedToWifi(getContext())) {
                ShareBoxLogger.i(this, "Gallery sync cannot start because not wi-fi");
                return;
            }
            // The same-day test compares year and day-of-year in the default time zone. For
            // example, a last sync at 23:50 followed by a run at 00:10 the next day counts as a
            // different day, so the sync proceeds.
            Calendar lastSyncCal = Calendar.getInstance();
            lastSyncCal.setTimeInMillis(mPreferenceService.getLastGallerySyncDate());
            Calendar nowCal = Calendar.getInstance();
            if (lastSyncCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)
                    && lastSyncCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)) {
                ShareBoxLogger.i(this, "Gallery sync cannot start because already synced today");
                return;
            }
        }

        ShareBoxLogger.i(this, "Gallery sync start... (requested:" + mRequested + ")");
        try {
            if (mRequested) {
                // Passing -1 and -1 makes the notification show an indeterminate bar, because a
                // determinate bar needs both values to be above zero.
                showOrUpdateSyncingNotification(-1, -1);
            }
            mStateHolder.setStarting(true);
            // analyze new items...
            boolean analyzed = analyze(true, syncResult);
            // When analyze returns false (a null album list or an OperationException), prediction
            // and download are skipped. The finally block still runs and still records the sync
            // date unless the sync was stopped.
            if (analyzed) {
                stopSyncIfNecessary();
                // predict dl size
                long predictedSize = predictSize();
                // sync
                if (predictedSize > 0) {
                    synchronize(syncResult);
                }
            }
        } catch (StopSyncException stopException) {
            ShareBoxLogger.i(this, "Gallery syncing has been cancelled");
        } finally {
            // Runs on success, failure and cancellation, so the ongoing notification is always
            // removed.
            hideSyncingNotification();
            if (mRequested && !mStopSync) {
                showSyncFinishedNotification();
                // Handler() was bound to the looper of the thread that built the adapter, so the
                // event is posted on that thread and not on the sync thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        mEventBusService.post(EventBusService.EventType.NOTIFICATION_GALLERY_SYNC_FINISHED);
                    }
                });
            }
            // A cancelled run does not record the date, so an automatic sync can try again on the
            // same day.
            if (!mStopSync) {
                mPreferenceService.setLastGallerySyncDate(new Date().getTime());
            }
            // Cleared here so that a cancellation of one run does not stop the next run.
            mStopSync = false;
            mStateHolder.setStarting(false);
            mStateHolder.setProgress(0);
            mStateHolder.setTotal(0);
            ShareBoxLogger.i(this, "Gallery sync is finished.");
        }
    }


    /**
     * Setting the flag covers checks made between steps. Cancelling the operations tagged
     * OPERATION_TAG ends any blocking call that is in progress.
     */
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        ShareBoxLogger.d(this, "onSyncCanceled called");
        // cancel operations
        mStopSync = true;
        List<Operation> operations = mOperationService.getSynchronousOperations(OPERATION_TAG);
        for (Operation op : operations) {
            ShareBoxLogger.d(this, "cancel operation " + op);
            mOperationService.cancelOperation(op);
        }
    }

    /**
     * A deep analysis fetches albums together with their items and merges the items of each album
     * against the database. A shallow analysis merges only the album list. It returns true when
     * the merge completed and false on a null list or an OperationException. StopSyncException is
     * passed up to the caller.
     */
    private boolean analyze(boolean deep, SyncResult syncResult) throws StopSyncException {
        ShareBoxLogger.d(this, "analyze gallery (deep:" + deep + ")");
        List<Album> albumList;
        try {
            if (deep) {
                albumList = mOperationService.getAlbumsWithChildrenSynchronous(OPERATION_TAG, false);
            } else {
                albumList = mOperationService.getAlbumsSynchronous(OPERATION_TAG);
            }
            if (albumList == null) {
                return false;
            }
            ShareBoxLogger.v(this, albumList.size() + " albums to sync.");
            // merge
            stopSyncIfNecessary();
            if (deep) {
                for (Album album : albumList) {
                    stopSyncIfNecessary();
                    ShareBoxLogger.v(this, "merging album items in db for album " + album.itemId);
                    List<Item> currentDBItems = mDatabaseService.getAlbumItems(album.itemId);
                    mBeanService.mergeAlbumItems(album, album.items, currentDBItems);
                }
                stopSyncIfNecessary();
                // albums have changed in db so we have to fetch albums again
                albumList = mOperationService.getAlbumsSynchronous(OPERATION_TAG);
            }

            stopSyncIfNecessary();
            mBeanService.mergeAlbums(albumList);
            return true;
        } catch (OperationException e) {
            ShareBoxLogger.e(this, "error while analyzing albums", e);
            // Counting the error in syncResult lets the sync framework see that the run hit I/O
            // problems.
            syncResult.stats.numIoExceptions++;
            return false;
        }
    }

    /**
     * Adds an estimate for each missing transformation file of each item, plus each missing album
     * mediumLargeThumbnail. For example, an item missing only its thumbnail and preview adds 3072
     * + 51200 = 54272.
     */
    private long predictSize() throws StopSyncException {
        ShareBoxLogger.d(this, "#### predict gallery size");
        long predictedSize = 0;
        // enumerate all items to DL
        CloseableIterator<Item> iterator = mBeanService.getAlbumItemsIterator();
        try {
            while (iterator.hasNext()) {
                stopSyncIfNecessary();
                Item item = iterator.next();
                if (item == null) {
                    continue;
                }
                // test if file exists..
                if (isDownloadNeeded(item, item.thumbnail)) {
                    predictedSize += THUMBNAIL_SIZE;
                    ShareBoxLogger.d(this, "thumbnail to DL for " + item + " : " + item.thumbnail);
                }
                if (isDownloadNeeded(item, item.mediumThumbnail)) {
                    predictedSize += MEDIUM_SIZE;
                    ShareBoxLogger.d(this, "mediumThumbnail to DL for " + item + " : " + item.mediumThumbnail);
                }
                if (isDownloadNeeded(item, item.mediumLargeThumbnail)) {
                    predictedSize += MEDIUM_LARGE_SIZE;
                    ShareBoxLogger.d(this, "mediumLargeThumbnail to DL for " + item + " : " + item.mediumLargeThumbnail);
                }
                if (isDownloadNeeded(item, item.preview)) {
                    predictedSize += PREVIEW_SIZE;
                    ShareBoxLogger.d(this, "preview to DL for " + item + " : " + item.preview);
                }
            }
        } finally {
            try {
                // A failure to close is only printed and never stops the sync.
                iterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        List<Album> albums = mBeanService.getAlbums();
        for (Album album : albums) {
            // Albums are checked by itemId, because they have no Item for the overload to unwrap.
            if (isDownloadNeeded(album.itemId, album.mediumLargeThumbnail)) {
                predictedSize += MEDIUM_LARGE_SIZE;
                ShareBoxLogger.d(this, "mediumLargeThumbnail to DL for " + album + " : " + album.mediumLargeThumbnail);
            }
        }
        ShareBoxLogger.d(this, "predicted size " + predictedSize);
        return predictedSize;
    }


    /**
     * Collects each missing file into a URL-to-File map using the same checks as predictSize, then
     * downloads the map batch by batch. Because URLs are map keys, a URL that appears more than
     * once is downloaded only once.
     */
    private void synchronize(SyncResult syncResult) throws StopSyncException {
        Map<String, File> urlToFileMap = new HashMap<>();
        // enumerate all items to DL
        CloseableIterator<Item> iterator = mBeanService.getAlbumItemsIterator();
        try {
            while (iterator.hasNext()) {
                stopSyncIfNecessary();
                Item item = iterator.next();
                if (item == null) {
                    continue;
                }
                // test if file exists..
                if (isDownloadNeeded(item, item.thumbnail)) {
                    File thumbnailFile = mPathService.getPrivateCacheItemThumbnailFile(item);
                    // Entries with no target file from PathService are left out of the map, so
                    // they are neither downloaded nor counted in the total.
                    if (thumbnailFile != null) {
                        urlToFileMap.put(item.thumbnail, thumbnailFile);
                    }
                }
                if (isDownloadNeeded(item, item.mediumThumbnail)) {
                    File thumbnailFile = mPathService.getPrivateCacheItemMediumThumbnailFile(item);
                    if (thumbnailFile != null) {
                        urlToFileMap.put(item.mediumThumbnail, thumbnailFile);
                    }
                }
                if (isDownloadNeeded(item, item.mediumLargeThumbnail)) {
                    File thumbnailFile = mPathService.getPrivateCacheItemMediumLargeThumbnailFile(item);
                    if (thumbnailFile != null) {
                        urlToFileMap.put(item.mediumLargeThumbnail, thumbnailFile);
                    }
                }
                if (isDownloadNeeded(item, item.preview)) {
                    File previewFile = mPathService.getPrivateCacheItemPreviewFile(item);
                    if (previewFile != null) {
                        urlToFileMap.put(item.preview, previewFile);
                    }
                }
            }
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                ShareBoxLogger.e(this, "error while closing items enumerator", e);
            }
        }

        List<Album> albums = mBeanService.getAlbums();
        for (Album album : albums) {
            if (isDownloadNeeded(album.itemId, album.mediumLargeThumbnail)) {
                // Uses the same id-and-URL path that isDownloadNeeded checked, so a finished
                // download satisfies that check on the next run.
                File file = mPathService.getPrivateCacheItemTransformationFile(album.itemId, album.mediumLargeThumbnail);
                if (file != null) {
                    urlToFileMap.put(album.mediumLargeThumbnail, file);
                }
            }
        }

        // The total counts distinct URLs, which is the same count the progress values move toward.
        final int totalSize = urlToFileMap.size();
        // batch downloads...
        ShareBoxLogger.d(this, "syncing transformations (" + urlToFileMap.size() + ")");
        // Each map returned by ListUtils.chopped with 500 is downloaded by one call. startProgress
        // moves forward by the size of that map once the call succeeds.
        List<Map<String, File>> urlToFileList = ListUtils.chopped(urlToFileMap, 500);
        mStateHolder.setTotal(totalSize);
        mStateHolder.setProgress(0);
        int startProgress;
        int i = 1;
        startProgress = 0;
        for (Map<String, File> batch : urlToFileList) {
            stopSyncIfNecessary();
            try {
                ShareBoxLogger.d(this, "download transformations ( " + i + "/" + urlToFileList.size() + ") - " + batch.size());
                i++;
                // The batch offset is copied into a final local because the anonymous
                // ProgressHandler can only capture effectively final values. Reported progress is
                // this offset plus the value within the batch: for example, 500 plus 120 gives
                // 620.
                final int currentProgress = startProgress;
                mOperationService.downloadTransformationsSynchronous(OPERATION_TAG, batch, new ProgressHandler() {
                    long lastTimeNotif = 0;

                    public void progress(final long max, final long value) {
                        if (mStopSync) {
                            return;
                        }
                        long now = System.currentTimeMillis();
                        // The first callback always passes this check. After that, updates closer
                        // together than 2000 ms are dropped. The exact count is restored by
                        // setProgress after each batch.
                        if (lastTimeNotif == 0 || now - lastTimeNotif >= REPEAT_TIMER) {
                            lastTimeNotif = now;
                            int intValue = Long.valueOf(value).intValue();
                            int progress = currentProgress + intValue;
                            if (mRequested) {
                                showOrUpdateSyncingNotification(progress, totalSize);
                            }
                            mStateHolder.setProgress(progress);
                            // The starting flag is cleared once real progress arrives. The state
                            // holder notifies observers only when the flag actually changes.
                            mStateHolder.setStarting(false);
                        }
                    }
                });
                startProgress += batch.size();
                mStateHolder.setProgress(startProgress);
            } catch (OperationException e) {
                ShareBoxLogger.d(this, "error while downloading transformations " + batch, e);
                syncResult.stats.numIoExceptions++;
            }
        }
        urlToFileMap.clear();
    }


    private boolean isDownloadNeeded(Item item, String url) {
        return isDownloadNeeded(item.id, url);
    }

    /**
     * A null URL means there is no such file to fetch. Otherwise a download is needed exactly when
     * the cache file is not on disk.
     */
    private boolean isDownloadNeeded(int id, String url) {
        if (url == null) {
            return false;
        }
        File file = mPathService.getPrivateCacheItemTransformationFile(id, url);
        return !file.exists();
    }

    /**
     * Called at step boundaries and inside loops. Throwing is the only way a cancelled run leaves
     * the sync steps.
     */
    private void stopSyncIfNecessary() throws StopSyncException {
        if (mStopSync) {
            throw new StopSyncException();
        }
    }

    /**
     * A private checked exception, so cancellation has to be declared along the whole sync call
     * path and is caught in onPerformSync.
     */
    private static final class StopSyncException extends Exception {
        private StopSyncException() {
        }

        private StopSyncException(String detailMessage) {
            super(detailMessage);
        }

        private StopSyncException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        private StopSyncException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Uses ID 42, which hideSyncingNotification has just cancelled. Tapping it opens an empty
     * intent, and the notification dismisses itself.
     */
    private void showSyncFinishedNotification() {
        final Context context = getContext();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_working0)
                        .setTicker(context.getString(R.string.PRELOAD))
                        .setContentTitle(context.getString(R.string.PRELOAD))
                        .setContentIntent(contentIntent)
                        .setContentText(context.getString(R.string.PRELOAD_ALBUMS_SUCCESS))
                        .setAutoCancel(true);
        final int notificationID = 42;
        notificationManager.notify(notificationID, builder.build());
    }

    private void showOrUpdateSyncingNotification(int progress, int max) {
        final Context context = getContext();
        final int notificationID = 42;

        // by default set content text
        String progressText = context.getString(R.string.TOUCH_2_CANCEL);
        // The bar is determinate only when progress and max are both above zero. For example, 250
        // of 1000 is formatted from the ratio 0.25 and placed in front of the cancel text.
        final boolean determinate = progress > 0 && max > 0;

        if (determinate) {
            String progressPercent = FormatUtils.formatPercentage((double) progress / (double) max);
            progressText = progressPercent + " - " + context.getString(R.string.TOUCH_2_CANCEL);
        }
        // Tapping the notification sends ACTION_CANCEL to GallerySyncService, which asks the
        // framework to cancel the sync. The framework then calls onSyncCanceled.
        Intent intent = new Intent(context, GallerySyncService.class);
        intent.setAction(GallerySyncService.ACTION_CANCEL);
        PendingIntent contentIntent = PendingIntent.getService(context, 0, intent, 0);
        // The builder is created only once per visible notification. Later calls change only the
        // text and the progress bar.
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.stat_sys_working)
                    .setTicker(context.getString(R.string.PRELOADING))
                    .setContentTitle(context.getString(R.string.PRELOADING))
                    .setContentText(progressText)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
        }
        mBuilder.setContentText(progressText);
        if (determinate) {
            mBuilder.setProgress(max, progress, false);
        } else {
            mBuilder.setProgress(0, 0, true);
        }
        notificationManager.notify(notificationID, mBuilder.build());
    }

    private void hideSyncingNotification() {
        final int notificationID = 42;
        notificationManager.cancel(notificationID);
        // Dropping the builder means the next syncing notification gets a new when timestamp.
        mBuilder = null;
    }

}
