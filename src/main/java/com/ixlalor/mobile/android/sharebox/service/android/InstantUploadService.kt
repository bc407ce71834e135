/*
 * Runs instant upload as a foreground Android service. The companion helpers send intents that
 * carry an action string, and onStartCommand passes each action to the InstantUploadManager held
 * by the application. onCreate moves the service to the foreground with a running notification,
 * clears any earlier done notification, calls holdWifiLock and registers the service as a manager
 * listener; onDestroy unregisters it. The overridden callbacks switch the foreground state, stop
 * the service and post either a completion notification or a storage-permission notification.
 * START_REDELIVER_INTENT asks the system to restart the service with the last intent if the
 * process is killed.
 */
package com.ixlalor.mobile.android.sharebox.service.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.support.v4.app.NotificationCompat

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable
import com.ixlalor.mobile.android.sharebox.manager.InstantUploadManager
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager

/**
 * Instant upload background service.
 * Runs as a foreground service while it is alive.
 */
class InstantUploadService : BaseService(), InstantUploadManager.Listener {

    /**
     * The channel id is a fixed constant, while the visible channel name comes from a string
     * resource so it follows the device language.
     */
    override val channelId: String
        get() = CHANNEL_ID
    override val channelName: String
        get() = getString(R.string.INSTANT_UPLOAD)
    override val name: String
        get() = SERVICE_NAME

    /**
     * This getter looks up the manager on the application at every access, so the service never
     * keeps a copy of its own.
     */
    private val instantUploadManager: InstantUploadManager
        get() = shareBoxApplication.instantUploadManager

    companion object {
        private const val CHANNEL_ID = "channel_instant_upload"
        private const val SERVICE_NAME = "InstantUploadService"

        /**
         * The running id comes from the shared NotificationId table (102), while the done and
         * permission ids are local literals (25 and 26); all three must stay distinct so that
         * posting or cancelling one never replaces another.
         */
        private const val NOTIFICATION_ID_RUNNING = NotificationId.INSTANT_UPLOAD_SERVICE
        private const val NOTIFICATION_ID_DONE = 25
        private const val NOTIFICATION_ID_PERMISSION_STORAGE_REQUIRED = 26

        /**
         * onStartCommand matches these strings exactly, so each helper below and its dispatch
         * branch depend on the same constant.
         */
        private const val ACTION_ANALYZE = "InstantUploadService.ANALYZE"
        private const val ACTION_SCHEDULE = "InstantUploadService.SCHEDULE"
        private const val ACTION_STOP = "InstantUploadService.STOP"
        private const val ACTION_CANCEL = "InstantUploadService.CANCEL"
        private const val ACTION_CANCEL_ALL = "InstantUploadService.CANCEL_ALL"

        private const val KEY_ITEM = "KEY_ITEM"

        fun start(context: Context) {
            // Build the base intent
            val intent = context.intentFor<InstantUploadService>()
                    .apply {
                        action = ACTION_ANALYZE
                    }
            // From API 26 on, startForegroundService requires the service to call startForeground
            // soon after it starts, and onCreate does that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun schedule(context: Context) {
            // Build the base intent
            val intent = context.intentFor<InstantUploadService>()
                    .apply {
                        action = ACTION_SCHEDULE
                    }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Stop the service
         * @param context the client context
         */
        @JvmStatic
        fun stop(context: Context) {
            // stop, cancelAll and cancelItem call startService on every API level, unlike start
            // and schedule.
            context.startService(context.intentFor<InstantUploadService>()
                    .apply {
                        action = ACTION_STOP
                    })
        }

        fun cancelAll(context: Context) {
            context.startService(context.intentFor<InstantUploadService>()
                    .apply {
                        action = ACTION_CANCEL_ALL
                    })
        }

        fun cancelItem(context: Context, item: TransferCenterServiceItemObservable) {
            // Build the base intent
            val intent = context.intentFor<InstantUploadService>()
                    .apply {
                        action = ACTION_CANCEL
                        // onStartCommand reads the item back under KEY_ITEM and casts it to
                        // InstantUploadFile, so the item passed in must be an InstantUploadFile at
                        // runtime or that cast throws.
                        putExtras(bundleOf(KEY_ITEM to item))
                    }
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // Forward the service to foreground (required after the 26 Api).
        startForeground(NOTIFICATION_ID_RUNNING, startNotification(R.string.INSTANT_UPLOAD_UPLOADING_FULL, android.R.drawable.stat_sys_upload))
        // Do not display the "done notification" right now. It will be add when the analyse is finish.
        notificationManager.cancel(NOTIFICATION_ID_DONE)
        // The listener is registered last, after the foreground notification and wifi lock are in
        // place, so callbacks only arrive once setup is done.
        holdWifiLock()

        instantUploadManager.addListener(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {
            // An action that matches none of the constants calls onStop, which ends the service; a
            // null intent dispatches nothing.
            when (intent.action) {
                ACTION_STOP -> instantUploadManager.cleanAndShutdown()
                ACTION_ANALYZE -> instantUploadManager.fullAnalyze()
                ACTION_SCHEDULE -> instantUploadManager.scheduleAnalyze()
                // getParcelableExtra returns null when the extra is missing, and the non-null cast
                // then throws before cancel runs.
                ACTION_CANCEL -> instantUploadManager.cancel(intent.getParcelableExtra<Parcelable>(KEY_ITEM) as InstantUploadFile)
                ACTION_CANCEL_ALL -> instantUploadManager.cancelAll()
                else -> onStop()
            }
        }
        // The value is returned for every intent, including a null one.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removing the listener keeps the manager from calling back into a destroyed service.
        instantUploadManager.removeListener(this)
    }

    override fun onStart() {
        // This reuses the running id, so it replaces the notification shown in onCreate instead of
        // adding a second one.
        startForeground(NOTIFICATION_ID_RUNNING, startNotification(R.string.INSTANT_UPLOAD_UPLOADING_FULL, android.R.drawable.stat_sys_upload))
    }

    override fun onStop() {
        // The running notification is cancelled and removed from the foreground first, then
        // stopSelf ends the service, which leads to onDestroy.
        notificationManager.cancel(NOTIFICATION_ID_RUNNING)
        stopForeground(true)
        stopSelf()
    }

    override fun onFinish(total: Int) {
        showUploadCompletedNotification(total)
    }

    override fun onRequireStoragePermission() {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("EXTRA_SHOULD_REQUIRE_STORAGE_PERMISSION", true)
        }
        // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps its identity but gets
        // this intent's extras.
        val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = baseNotification(android.R.drawable.stat_sys_upload_done)
                .setTicker(getString(R.string.INSTANT_UPLOAD))
                .setContentIntent(contentIntent)
                .setContentTitle(getString(R.string.INSTANT_UPLOAD))
                .setContentText(getString(R.string.storage_permission_refused))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)

        // Id 26 keeps this alert apart from the running and done notifications, and auto-cancel
        // removes it once tapped.
        notificationManager.notify(NOTIFICATION_ID_PERMISSION_STORAGE_REQUIRED, builder.build())
    }

    private fun showUploadCompletedNotification(total: Int) {
        val intent = Intent(this, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val title = getString(R.string.INSTANT_UPLOAD)
        // For example, total 3 selects the counted plural message with 3, while total 1 or 0
        // selects the single-media message.
        val resultMessage = if (total > 1) {
            getString(R.string.N_NEW_MEDIAS_SAVED, total)
        } else {
            getString(R.string.ONE_NEW_MEDIA_SAVED)
        }
        val builder = baseNotification(android.R.drawable.stat_sys_upload_done)
                .setTicker(getString(R.string.INSTANT_UPLOAD))
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(resultMessage)
                .setAutoCancel(true)
                .setLocalOnly(true)

        // BigTextStyle wraps the builder, so style.build() builds the notification with the
        // expanded title and text.
        val style = NotificationCompat
                .BigTextStyle(builder)
                .setBigContentTitle(title)
                .bigText(resultMessage)

        // Id 25 is the notification that onCreate cancels when the service starts again.
        notificationManager.notify(NOTIFICATION_ID_DONE, style.build())
    }
}
