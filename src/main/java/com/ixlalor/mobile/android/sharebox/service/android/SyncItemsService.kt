/*
 * Runs one synchronization pass as a foreground service. start() launches it with the sync action,
 * and onCreate shows the running notification, clears any earlier success notice and holds a Wi-Fi
 * lock before onStartCommand picks the action. sync checks that the manager is idle and the device
 * is online, then asks the manager to analyze. Only an analysis that finishes uncancelled with a
 * positive predicted size installs a progress listener and starts synchronization. Every way a run
 * ends goes through hideSyncingNotification, which removes the running notification and stops the
 * service; the Cancel button on that notification routes back here to abort the manager.
 */
package com.ixlalor.mobile.android.sharebox.service.android

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.manager.SyncManager
import com.ixlalor.mobile.android.sharebox.service.EventBusService
import com.ixlalor.mobile.android.sharebox.ui.utils.isOnline
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager

class SyncItemsService : BaseService() {

    private var runActive = false

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override val channelId: String
        get() = CHANNEL_ID

    override val channelName: String
        get() = getString(R.string.SYNCHRONYZATION)

    override val name: String
        get() = SERVICE_NAME

    override fun onCreate() {
        super.onCreate()
        // startForeground is called at once because a service launched through
        // startForegroundService on Android O and later must promote itself quickly. The done
        // notification is cleared so an old success message does not sit beside a new run.
        startForeground(NOTIFICATION_ID_RUNNING, startNotification(R.string.SYNCHRONYZING))
        notificationManager.cancel(NOTIFICATION_ID_DONE)
        holdWifiLock()
    }

    /**
     * The intent may be null, and a null or unknown action does nothing, leaving the service in
     * the foreground. START_NOT_STICKY means the system does not recreate the service after
     * killing it, so an interrupted run is not resumed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SYNC -> sync()
            ACTION_CANCEL -> cancel()
        }
        return Service.START_NOT_STICKY
    }

    private fun sync() {
        // A request that arrives while the manager is still analyzing or syncing is refused with a
        // toast instead of starting a second pass; the service stops only if it has no run of its own.
        val errorMsg = when {
            syncManager.isAnalyzing || syncManager.isSyncing -> getString(R.string.CANNOT_PERFORM_ACTION_CAUSE_ITEMSYNC)
            else -> null
        }
        if (errorMsg != null) {
            PopupUtils.showToast(this, errorMsg)
            if (!runActive) hideSyncingNotification()
            return
        }

        if (!isOnline()) {
            PopupUtils.showToast(this, R.string.NO_INTERNET_ACCESS)
            hideSyncingNotification()
            return
        }

        // performAnalyze returns whether the analysis started; the listener decides later whether
        // a synchronization follows.
        val analyzeStarted = syncManager.performAnalyze(object : SyncManager.DefaultAnalyzeListener() {
            override fun onAnalyzeFinished(cancelled: Boolean, predictedSize: Long) {
                // A cancelled analysis, or a predicted size of zero, ends the service without
                // synchronizing.
                if (!cancelled && predictedSize > 0L) {
                    val syncListener = object : SyncManager.DefaultSynchronizeListener() {
                        // Holds the last item name so the notification is rebuilt only when the
                        // current item changes, not on every progress event for the same item.
                        var itemName = ""
                        override fun onSynchronizeProgress(synchronizeProgressInfo: SyncManager.SynchronizeProgressInfo) {
                            if (synchronizeProgressInfo.currentItemName != itemName) {
                                itemName = synchronizeProgressInfo.currentItemName

                                val doneCount = synchronizeProgressInfo.doneCount
                                val totalCount = synchronizeProgressInfo.totalCount
                                showOrUpdateSyncingNotification(doneCount, totalCount)
                            }
                        }

                        // REFRESH is posted after every finish, including cancelled or incomplete
                        // ones. The success notification and event appear only when the run was
                        // neither cancelled nor incomplete.
                        override fun onSynchronizeFinished(cancelled: Boolean, isComplete: Boolean) {
                            hideSyncingNotification()
                            eventBusService.post(EventBusService.EventType.REFRESH)
                            if (!cancelled && isComplete) {
                                showSuccessNotification()
                                eventBusService.post(EventBusService.EventType.NOTIFICATION_SYNC_SUCCESS)
                            }
                        }
                    }
                    syncManager.setSynchronizeListener(syncListener)
                    // The -1 counts reset the notification to a plain state with no bar until the
                    // first progress event arrives.
                    showOrUpdateSyncingNotification(-1, -1)
                    syncManager.performSynchronize()
                } else {
                    hideSyncingNotification()
                }
            }
        })

        // If the analysis did not start, nothing will call back, so the service stops here.
        if (analyzeStarted) {
            runActive = true
            showOrUpdateSyncingNotification(-1, -1)
        } else {
            hideSyncingNotification()
        }
    }

    private fun cancel() {
        hideSyncingNotification()
        syncManager.abort()
    }

    /**
     * Uses its own id, so cancelling the running notification leaves this one in place;
     * setAutoCancel dismisses it on tap.
     */
    fun showSuccessNotification() {
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_working0)
                .setTicker(getString(R.string.SYNCHRONYZATION))
                .setContentTitle(getString(R.string.SYNCHRONYZATION))
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.SYNCHRONIZATION_SUCCESS))
                .setAutoCancel(true)
        notificationManager.notify(NOTIFICATION_ID_DONE, builder.build())
    }


    fun showOrUpdateSyncingNotification(doneCount: Int, totalCount: Int) {
        var progressText: String? = null
        // Progress shows only when both counts are positive. For example, 3 of 12 gives a bar at
        // 3/12 and text from formatPercentage(0.25). A done count of 0 or -1 gives no bar and no
        // text.
        val isProgressData = doneCount > 0 && totalCount > 0
        if (isProgressData) {
            progressText = FormatUtils.formatPercentage(doneCount.toDouble() / totalCount)
        }
        // The Cancel action sends ACTION_CANCEL back to this same service. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one pending intent across every update.
        val cancelIntent = intentFor<SyncItemsService>().setAction(ACTION_CANCEL)
        val cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val title = getString(R.string.SYNCHRONYZING)
        val ticker = getString(R.string.SYNCHRONYZATION)
        val builder = baseNotification()
                .setContentTitle(title)
                .setTicker(ticker)
                .addAction(0, getString(R.string.CANCEL), cancelPendingIntent)
        if (isProgressData)
            builder.setProgress(totalCount, doneCount, false)
        if (progressText != null) builder.setContentText(progressText)
        // Clearing the done id keeps a previous success notice hidden while a new run is in
        // progress.
        notificationManager.cancel(NOTIFICATION_ID_DONE)
        notificationManager.notify(NOTIFICATION_ID_RUNNING, builder.build())
    }

    fun hideSyncingNotification() {
        runActive = false
        notificationManager.cancel(NOTIFICATION_ID_RUNNING)
        stopSelf()
    }

    companion object {
        private val ACTION_SYNC = "SyncItemsService.SYNC"
        private val ACTION_CANCEL = "SyncItemsService.CANCEL"
        private val SERVICE_NAME = "SyncManager"
        private val CHANNEL_ID = "channel_sync_items"
        private val NOTIFICATION_ID_RUNNING = NotificationId.SYNC_ITEMS_SERVICE
        private val NOTIFICATION_ID_DONE = 25

        @JvmStatic
        fun start(context: Context) {
            val intent = context.intentFor<SyncItemsService>().setAction(ACTION_SYNC)
            // On Android O and later a background start must use startForegroundService, which is
            // why onCreate calls startForeground immediately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

}
