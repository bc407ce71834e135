/*
 * Hosts two worker threads, one for downloads and one for uploads, that run queued transfer
 * operations while the service lives. Callers bind through LocalBinder to enqueue operations or
 * subscribe to upload events. onCreate builds and starts both threads with a shared listener;
 * onDestroy detaches that listener, interrupts the threads and clears notifications. The listener
 * keeps the service in the foreground while either thread works. The first thread to start a
 * transfer supplies the foreground notification, and when its queue empties the foreground passes
 * to the other thread's notification, or is dropped if both are idle.
 */
package com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceObservable
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger
import com.ixlalor.mobile.android.sharebox.model.bean.Item
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.DownloadItemPartOperation
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.UploadTransferOperation
import com.ixlalor.mobile.android.sharebox.service.android.BaseService

import org.jetbrains.anko.notificationManager

class FileTransferService : BaseService() {

    interface OnItemUploadListener {
        fun onItemUploadStarted(item: Item)
        /**
         * max and progress are nullable, so subscribers must handle updates that carry no size.
         */
        fun onItemUploadProgress(item: Item, max: Long?, progress: Long?)
        fun onItemUploadFinished(item: Item)
        fun onItemUploadStopped(item: Item)
    }

    /**
     * No-op defaults, so subscribers override only the callbacks they need.
     */
    abstract class SimpleOnItemUploadListener : OnItemUploadListener {
        override fun onItemUploadStarted(item: Item) {}
        override fun onItemUploadProgress(item: Item, max: Long?, progress: Long?) {}
        override fun onItemUploadFinished(item: Item) {}
        override fun onItemUploadStopped(item: Item) {}
    }

    private lateinit var uploadThread: UploadThread
    private lateinit var downloadThread: DownloadThread
    private var running: Boolean = false
    private val binder = LocalBinder()
    /**
     * True while startForeground is in effect. foregroundNotificationId records whose notification
     * was posted with it, which tells the listener which thread owns the foreground.
     */
    private var isForeground = false
    private var foregroundNotificationId = 0


    private val transferThreadListener = object: TransferThread.TransferThreadListener {
        override fun onTransferOperationEnqueued(transferThread: TransferThread<*>) {
            // Ignore
        }

        // Only a start while not in the foreground promotes the service; a thread starting later
        // leaves the existing notification in place.
        override fun onTransferOperationStarted(transferThread: TransferThread<*>) {
            if (isForeground) return
            foregroundNotificationId = transferThread.onGoingNotificationId
            val notification = transferThread.currentOnGoingNotification
            startForeground(foregroundNotificationId, notification)
            isForeground = true
            ShareBoxLogger.d(this@FileTransferService, "$transferThread triggered foreground")
        }

        // A finished operation drops the foreground and its notification only when neither thread
        // has work left. The next started operation promotes the service again.
        override fun onTransferOperationFinished(transferThread: TransferThread<*>) {
            if (downloadThread.queueSize == 0 && !downloadThread.isTransferRunning &&
                    uploadThread.queueSize == 0 && !uploadThread.isTransferRunning) {
                stopForeground(true)
                isForeground = false
            }
        }

        override fun onTransferQueueEmpty(transferThread: TransferThread<*>) {
            if (!isForeground) {
                ShareBoxLogger.w(this@FileTransferService, "$transferThread is now idle but did not trigger foreground")
                return
            }

            // Any thread other than downloadThread is treated as the upload thread.
            val otherThread = when (transferThread) {
                downloadThread -> uploadThread
                else -> downloadThread
            }

            // Only the owning thread going idle changes the foreground. If upload owns it and
            // download goes idle, the listener just logs.
            if (transferThread.onGoingNotificationId == foregroundNotificationId) {
                // Use the other notification or stop
                if (otherThread.queueSize == 0 && !otherThread.isTransferRunning) {
                    stopForeground(true)
                    isForeground = false
                    ShareBoxLogger.d(this@FileTransferService, "Upload & download thread idle. Stop foreground")
                }
                else {
                    // Calling startForeground again with the other thread's id swaps the shown
                    // notification without leaving the foreground state.
                    foregroundNotificationId = otherThread.onGoingNotificationId
                    val notification = otherThread.currentOnGoingNotification
                    startForeground(foregroundNotificationId, notification)
                    ShareBoxLogger.d(this@FileTransferService, "Switch foreground from $transferThread to $otherThread")
                }
            } else {
                ShareBoxLogger.d(this@FileTransferService, "$transferThread is now idle but $otherThread is foreground")
            }
        }
    }

    override val channelId: String
        get() = CHANNEL_ID

    override val channelName: String
        get() = getString(R.string.FILE_TRANSFER)

    override val name: String
        get() = SERVICE_NAME

    inner class LocalBinder : Binder() {
        val service: FileTransferService get() = this@FileTransferService
    }

    override fun onBind(intent: Intent): IBinder? = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after killing it. The intent is
        // ignored because work arrives through the binder.
        return Service.START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        // The threads are lateinit and created only here, so the enqueue and listener methods
        // below need onCreate to have run first.
        downloadThread = DownloadThread(this)
        uploadThread = UploadThread(this)
        downloadThread.transferThreadListener = transferThreadListener
        uploadThread.transferThreadListener = transferThreadListener
        downloadThread.start()
        uploadThread.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        running = false
        // The listener is detached before interrupting, so callbacks from stopping threads cannot
        // call startForeground on a destroyed service.
        downloadThread.transferThreadListener = null
        uploadThread.transferThreadListener = null
        downloadThread.interrupt()
        uploadThread.interrupt()
        // cancelAll removes all of the app's notifications, not only the transfer ones.
        notificationManager.cancelAll()
    }

    fun addDownload(operation: DownloadItemPartOperation) {
        // Each add method forwards to the matching thread's queue; that thread's listener calls
        // then handle foreground promotion.
        downloadThread.addTransferToQueue(operation)
    }

    fun addDownload(operations: List<DownloadItemPartOperation>) {
        downloadThread.addTransfersToQueue(operations)
    }

    fun addUpload(operation: UploadTransferOperation) {
        uploadThread.addTransferToQueue(operation)
    }

    fun addUpload(operations: List<UploadTransferOperation>) {
        uploadThread.addTransfersToQueue(operations)
    }

    fun getUploadOperationService(): TransferCenterServiceObservable? {
        // Exposes the upload thread itself as the observable for the transfer center.
        return uploadThread
    }

    fun addOnItemUploadListener(listener: OnItemUploadListener) {
        uploadThread.addOnItemUploadListener(listener)
    }

    fun removeOnItemUploadListener(listener: OnItemUploadListener) {
        uploadThread.removeOnItemUploadListener(listener)
    }

    val isUploadRunning: Boolean
        get() = uploadThread.isTransferRunning

    @Synchronized
    fun cancelUpload(item: Item) {
        uploadThread.cancelTransfer(item)
    }

    companion object {
        const val CHANNEL_ID = "channel_file_transfer"
        private val SERVICE_NAME = "FileTransferService"
    }
}
