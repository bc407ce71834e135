/*
 * Finds camera photos and videos under DCIM folders in the MediaStore, compares their SHA-1
 * fingerprints with fingerprints fetched from the server and with local instant-upload records,
 * and uploads the new ones one at a time on a dedicated thread. Analysis, migration, queue
 * preparation and shutdown cleanup run as tasks on a single-thread executor, so they never overlap
 * one another. fullAnalyze saves each new file as TO_UPLOAD, and prepareAndStartUploadThread
 * reloads those records into a blocking queue that UploadRunnable drains. Before any analysis,
 * checkForMigration converts older records to fingerprints and resends fingerprints left on disk.
 * The shared isAborted flag makes in-flight work return early, queue snapshots are posted through
 * a Handler to the transfer-center progress callback, and Listener events report start, stop,
 * finish and missing storage permission.
 */
package com.ixlalor.mobile.android.sharebox.manager

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceObservable
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile
import com.ixlalor.mobile.android.sharebox.model.bean.ItemFingerprint
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException
import com.ixlalor.mobile.android.sharebox.operation.OperationService
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException
import com.ixlalor.mobile.android.sharebox.service.PathService
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadService
import com.ixlalor.mobile.android.sharebox.ui.utils.getBatteryPercentage
import com.ixlalor.mobile.android.sharebox.ui.utils.hasPermission
import com.ixlalor.mobile.android.sharebox.ui.utils.isConnectedToWifi
import com.ixlalor.mobile.android.sharebox.ui.utils.isOnline
import com.ixlalor.mobile.android.sharebox.utils.BitmapUtils
import com.ixlalor.mobile.android.sharebox.utils.IOUtils
import com.ixlalor.mobile.android.sharebox.utils.SecureUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements the transfer-center observable by exposing the cached upload queue as items and its
 * size as progress. Construct it on a thread with a Looper, because the Handler field binds to the
 * looper of the constructing thread.
 */
class InstantUploadManager(private val context: Context) : TransferCenterServiceObservable {

    companion object {
        private val LOG_CALLER = InstantUploadManager::class.java.simpleName

        /**
         * Name of the file in filesDir that holds migrated fingerprints as JSON until the server
         * accepts them; checkForPendingFingerprintsToSend tests for its presence.
         */
        private const val MIGRATION_FILENAME = "instant_upload_migration"
        private const val INSTANT_UPLOAD_PREFERENCES = "InstantUploadPreferences"
        /**
         * Set true when a migration begins and false when it ends, so a true value at the next
         * check means the previous migration stopped midway.
         */
        private const val PREF_MIGRATION_STARTED_FLAG = "MigrationStarted"
    }

    /**
     * Resolved from the application context on each access, so these services are looked up again
     * every time rather than cached.
     */
    private val shareBoxApplication: ShareBoxApplication
        get() = context.applicationContext as ShareBoxApplication
    private val databaseService: ModelDatabaseService
        get() = shareBoxApplication.modelDatabaseService
    private val operationService: OperationService
        get() = shareBoxApplication.operationService
    private val pathService: PathService
        get() = shareBoxApplication.pathService
    private val beanService: ModelBeanService
        get() = shareBoxApplication.modelBeanService

    /**
     * Builds a fresh snapshot for the UI: the file being uploaded comes first, then the queued
     * files in queue order. For example, one current file and three queued files give a list of
     * four, matching the capacity computed below.
     */
    private val uploadingFiles: List<InstantUploadFile>
        get() {
            val currentFile = synchronized(currentUploadMonitor) {
                currentInstantUploadFile
            }
            // Copying the queue to an array first gives a fixed view while the upload thread keeps
            // taking from it.
            val instantUploadFilesArray = instantUploadFilesQueue.toTypedArray()
            val results = ArrayList<InstantUploadFile>(instantUploadFilesArray.size + if (currentFile != null) 1 else 0)
            if (currentFile != null) {
                results.add(currentFile)
            }
            results.addAll(instantUploadFilesArray)
            return results
        }

    /**
     * Non-null while an upload thread is considered active; fullAnalyze, addFileToQueue and
     * prepareAndStartUploadThread test it, and stopUploadThreadIfRunning and cleanAndShutdown set
     * it back to null.
     */
    private var uploaderThread: Thread? = null

    /**
     * Read buffer shared by every fileSha1 call, which is why that method is synchronized.
     */
    private val digestBytes = ByteArray(8192)

    interface Listener {
        fun onRequireStoragePermission()

        /**
         * @param total number of uploaded media
         */
        fun onFinish(total: Int)

        fun onStart()
        fun onStop()
    }

    /**
     * One MediaStore row; date holds DATE_ADDED in seconds.
     */
    private data class LocalMediaFile(val id: Long, val file: File, val type: String, val date: Long, private val size: Long)

    /**
     * The file the upload thread is sending now; reads of it and the assignment in UploadRunnable
     * hold currentUploadMonitor.
     */
    private var currentInstantUploadFile: InstantUploadFile? = null
    /**
     * Blocking queue drained by UploadRunnable; addFileToQueue feeds it only while a live thread
     * exists, and prepareAndStartUploadThread refills it from the database.
     */
    private val instantUploadFilesQueue = LinkedBlockingQueue<InstantUploadFile>()
    private val currentUploadMonitor = Any()

    /**
     * Runs analysis, queue preparation, cancelAll and shutdown cleanup one after another, so these
     * steps never run at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts UI queue updates and the delayed analyze on the Looper of the thread that constructed
     * the manager.
     */
    private val handler = Handler()

    /**
     * Raised by cleanAndShutdown so queued and running work returns early, and lowered again at
     * the end of its cleanup task.
     */
    private val isAborted = AtomicBoolean()

    /**
     * SHA-1 digester shared across calls and reset before and after each file.
     */
    private var messageDigest: MessageDigest? = null

    // For item progress update
    private val cachedQueue = ArrayList<TransferCenterServiceItemObservable>()

    /**
     * Run on the handler thread after each cached queue refresh, through notifyProgress.
     */
    private var progressCallback: Runnable? = null

    /**
     * Copy-on-write so listeners can be added or removed while another thread iterates; null
     * entries are accepted and skipped when called.
     */
    private val listeners = CopyOnWriteArraySet<Listener?>()

    /**
     * A missing SHA-1 provider makes construction fail with IllegalStateException instead of
     * leaving messageDigest null.
     */
    init {
        try {
            messageDigest = MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException("Can't initialize MessageDigest with SHA-1 algorithm", e)
        }

        isAborted.set(false)
    }

    override fun starting(): Boolean {
        return false
    }

    /**
     * Returns the same list object that updateUploadingQueue clears and refills; the lock covers
     * only the read of the reference.
     */
    override fun items(): List<TransferCenterServiceItemObservable> {
        return synchronized(cachedQueue) {
            cachedQueue
        }
    }

    override fun total(): Int {
        return -1
    }

    /**
     * Progress is the number of files in the last posted snapshot, including the one being
     * uploaded.
     */
    override fun progress(): Int {
        return synchronized(cachedQueue) {
            cachedQueue.size
        }
    }

    override fun isCancellable(): Boolean {
        return true
    }

    override fun isItemsObservable(): Boolean {
        return true
    }

    /**
     * Cancellation from the transfer center goes through InstantUploadService rather than acting
     * on the queue here.
     */
    override fun cancel() {
        InstantUploadService.cancelAll(context)
    }

    override fun cancel(item: TransferCenterServiceItemObservable?) {
        if (item != null) {
            InstantUploadService.cancelItem(context, item)
        }
    }

    override fun setOnProgressChangedCallback(runnable: Runnable?) {
        progressCallback = runnable
    }

    override fun removeOnProgressCallback() {
        progressCallback = null
    }

    fun addListener(listener: Listener?) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * @brief Check if there is at least a file to upload. Quickly if possible.
     */
    fun hasPendingUploads(): Boolean {
        // A read-only version of fullAnalyze run on the caller's thread: it changes no records and
        // no queue, and returns true at the first candidate. It blocks for the server call and for
        // hashing each unknown file.
        ShareBoxLogger.i(LOG_CALLER, "Start camera analyze for pending uploads")
        // Read server fingerprints
        val serverFingerprints: HashSet<String>
        try {
            // Without server fingerprints nothing can be judged, so a load failure reports no
            // pending uploads.
            serverFingerprints = loadServerFingerprints()
        } catch (e: OperationException) {
            // Server fingerprints could not be loaded
            return false
        }

        // Read all files uploaded
        val instantUploadFiles: List<InstantUploadFile> = databaseService.instantUploadFiles
        val instantUploadFilesByPath: HashSet<String> = HashSet()
        val instantUploadFilesBySha1: HashSet<String> = HashSet()
        for (instantUploadFile in instantUploadFiles) {
            instantUploadFilesByPath.add(instantUploadFile.path)
            instantUploadFilesBySha1.add(instantUploadFile.sha1)
        }

        // Read all failed upload files in the database
        val failedUploads: List<InstantUploadFile> = databaseService.getInstantUploadFilesByStatus(InstantUploadFile.Status.UPLOAD_FAILED)
        ShareBoxLogger.d(LOG_CALLER, "${failedUploads.size} failed uploads loaded from DB")
        if (failedUploads.isNotEmpty()) {
            for (instantUploadFile in failedUploads) {
                // A failed upload counts as pending only when its content is still absent on the
                // server; unlike fullAnalyze, records whose file is gone are left alone here.
                if (!serverFingerprints.contains(instantUploadFile.sha1)) {
                    return true
                }
            }
        }

        // Without storage permission the MediaStore can't be read, so only the failed uploads
        // above can make the answer true.
        if (!context.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false
        }
        // Images and videos are queried separately and merged; both queries keep only paths under
        // a DCIM folder.
        val localFiles = findAllLocalMediaFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        localFiles.addAll(findAllLocalMediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))

        // The checks go from cheapest to most costly: existence, known path, then hashing to
        // compare with local records and the server.
        for (file in localFiles) {
            if (!file.file.exists()) {
                continue
            }

            // If a file with same absolute path has already been uploaded, skip it
            if (instantUploadFilesByPath.contains(file.file.absolutePath)) {
                continue
            }

            // Compute local file sha1
            val fileSha1 = try {
                fileSha1(file.file)
            } catch (e: IOException) {
                // An unreadable file is logged and skipped so one bad file does not end the scan.
                ShareBoxLogger.e(LOG_CALLER, "Error while reading camera file ${file.file.name}", e)
                continue
            }

            // If an instant upload iteration with the same file has been already uploaded, skip it
            if (instantUploadFilesBySha1.contains(fileSha1)) {
                continue
            }

            // If a file version has already been uploaded, skip it
            if (serverFingerprints.contains(fileSha1)) {
                continue
            }

            ShareBoxLogger.i(LOG_CALLER, "Local files are ready to be uploaded")
            return true
        }

        ShareBoxLogger.i(LOG_CALLER, "Nothing to upload")
        return false
    }

    /**
     * Launch a full analyze of phone camera directory.
     */
    fun fullAnalyze() {
        // The whole analysis is one executor task, so it waits behind any running preparation or
        // shutdown cleanup task.
        executor.execute(Runnable {
            // When conditions fail, a running upload thread is stopped, which itself notifies
            // onStop; with no thread, listeners get onStop directly, so they see the analysis end
            // either way.
            if (!isEligible()) {
                ShareBoxLogger.i(LOG_CALLER, "Instant upload is not eligible to be started now")
                if (uploaderThread != null) stopUploadThreadIfRunning() else listeners.forEach { it?.onStop() }
                return@Runnable
            }
            // Abort checks recur before each costly step so a shutdown stops the scan soon after
            // it is requested.
            if (isAborted()) {
                return@Runnable
            }

            ShareBoxLogger.i(LOG_CALLER, "Start camera analyze")

            // A failed migration or fingerprint resend ends in cleanAndShutdown, which clears the
            // preferences, every instant-upload record and the migration file.
            if (!checkForMigration()) {
                ShareBoxLogger.e(LOG_CALLER, "Instant upload migration failed to complete. Abort analyze")
                cleanAndShutdown()
                return@Runnable
            }

            // Read server fingerprints
            val serverFingerprints: HashSet<String>
            // The server hashes are compared directly with fileSha1 output, so both sides must use
            // the same Base64 SHA-1 form.
            try {
                serverFingerprints = loadServerFingerprints()
            } catch (e: OperationException) {
                ShareBoxLogger.e(LOG_CALLER, "Error while loading server camera fingerprints 1. Abort", e)
                cleanAndShutdown()
                return@Runnable
            }

            // Read all files uploaded
            val instantUploadFiles: List<InstantUploadFile> = databaseService.getInstantUploadFiles()
            val instantUploadFilesByPath: HashSet<String> = HashSet()
            val instantUploadFilesBySha1: HashSet<String> = HashSet()
            for (instantUploadFile in instantUploadFiles) {
                instantUploadFilesByPath.add(instantUploadFile.path)
                instantUploadFilesBySha1.add(instantUploadFile.sha1)
            }

            if (isAborted()) {
                return@Runnable
            }

            // Read all failed upload files in the database
            val failedUploads: List<InstantUploadFile> = databaseService.getInstantUploadFilesByStatus(InstantUploadFile.Status.UPLOAD_FAILED)
            ShareBoxLogger.d(LOG_CALLER, "${failedUploads.size} failed uploads loaded from DB")
            // Failed uploads are sorted first: missing files lose their record, files found on the
            // server become UPLOADED, and the rest go back to TO_UPLOAD.
            if (failedUploads.isNotEmpty()) {
                checkFailedUploadsAgainstServerFingerprints(failedUploads, serverFingerprints)
            }

            // Check permission
            if (!context.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Listeners are asked for the permission before the shutdown below erases the
                // stored state.
                ShareBoxLogger.e(LOG_CALLER, "Error while loading local media files. Permission required. Abort")
                for (listener in listeners) {
                    listener?.onRequireStoragePermission()
                }
                cleanAndShutdown()
                return@Runnable
            }

            // Process local files
            var localFiles = findAllLocalMediaFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            localFiles.addAll(findAllLocalMediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))

            if (isAborted()) {
                return@Runnable
            }

            for (file in localFiles) {
                if (!file.file.exists()) {
                    continue
                }

                // If a file with same absolute path has already been uploaded, skip it
                if (instantUploadFilesByPath.contains(file.file.absolutePath)) {
                    continue
                }

                // An IOException for one file, from hashing or from thumbnail work, skips only
                // that file.
                try {
                    // Compute local file sha1
                    val fileSha1 = fileSha1(file.file)

                    // If an instant upload iteration with the same file has been already uploaded, skip it
                    if (instantUploadFilesBySha1.contains(fileSha1)) {
                        continue
                    }

                    // A new record is built only for content never seen locally, neither by path
                    // nor by hash.
                    val instantUploadFile = InstantUploadFile()
                    instantUploadFile.path = file.file.absolutePath
                    instantUploadFile.length = file.file.length()
                    // DATE_ADDED is in seconds and the date takes milliseconds: for example, 1,500
                    // seconds becomes 1,500,000 milliseconds.
                    instantUploadFile.date = java.sql.Date(file.date * 1000L)
                    instantUploadFile.sha1 = fileSha1
                    instantUploadFile.mFile = file.file
                    instantUploadFile.localId = file.id

                    // Server check
                    if (serverFingerprints.contains(fileSha1)) {
                        if (isAborted()) {
                            return@Runnable
                        }

                        // Content already on the server is recorded as UPLOADED without uploading,
                        // so later scans skip it by path.
                        instantUploadFile.status = InstantUploadFile.Status.UPLOADED
                        databaseService.createOrUpdateInstantUploadFile(instantUploadFile)
                        ShareBoxLogger.d(LOG_CALLER, "File ${file.file.name} already on server")
                        continue
                    }

                    instantUploadFile.status = InstantUploadFile.Status.TO_UPLOAD

                    // Thumbnails are made only when the MIME type is known; a missing type arrives
                    // as an empty string, and a type that is neither image nor video gets none.
                    // The temp file name is derived from the file's hash.
                    if (!file.type.isNullOrBlank()) {
                        // Generate thumbnail
                        val thumbnail = pathService.getPrivateTempFile("camera_${SecureUtils.toHex(instantUploadFile.sha1.toByteArray(Charset.forName("utf-8")))}")
                        if (file.type.startsWith("image")) {
                            // The path is stored only when generation reports success and the file
                            // really exists; otherwise thumbnailPath stays unset.
                            if (BitmapUtils.generateImageThumbnail(file.file, thumbnail, 120)) {
                                if (thumbnail.exists()) {
                                    instantUploadFile.thumbnailPath = thumbnail.absolutePath
                                }
                            }
                        } else if (file.type.startsWith("video")) {
                            if (BitmapUtils.generateVideoThumbnail(file.file, thumbnail, 120)) {
                                if (thumbnail.exists()) {
                                    instantUploadFile.thumbnailPath = thumbnail.absolutePath
                                }
                            }
                        }
                    }

                    if (isAborted()) {
                        return@Runnable
                    }

                    // The queue gets the record returned by the database service, not the local
                    // object; a null return skips the file.
                    val instantUploadFileTmp = databaseService.createOrUpdateInstantUploadFile(instantUploadFile)

                    if (instantUploadFileTmp == null) {
                        ShareBoxLogger.w(LOG_CALLER, "Failed to save instant upload file in DB. Skip it.")
                        continue
                    }

                    // addFileToQueue drops the file when no live upload thread exists, but its
                    // TO_UPLOAD record stays and prepareAndStartUploadThread loads it from the
                    // database.
                    addFileToQueue(instantUploadFileTmp)
                    ShareBoxLogger.d(LOG_CALLER, "File ${file.file.name} added to uploads queue")
                } catch (e: IOException) {
                    ShareBoxLogger.e(LOG_CALLER, "Error while processing camera file ${file.file.name}", e)
                }
            }


            // Update the uploading queue shown in the UI
            notifyUploadingQueueChanges()

            // Only a missing thread triggers preparation, which is queued on the executor and so
            // runs after this task returns.
            if (uploaderThread == null) {
                prepareAndStartUploadThread()
            }
        })
    }

    /**
     * Cancelling the file in progress cancels the synchronous operations registered under its
     * hash, the same key passed to sendCameraFileSynchronous; a queued file is just removed. Files
     * are matched with equals.
     */
    fun cancel(instantUploadFile: InstantUploadFile) {
        synchronized(currentUploadMonitor) {
            if (instantUploadFile == currentInstantUploadFile) {
                for (operation in operationService.getSynchronousOperations(instantUploadFile.sha1)) {
                    operationService.cancelOperation(operation)
                }
            }
        }

        // The UI is refreshed only when something was actually removed.
        if (instantUploadFilesQueue.remove(instantUploadFile)) {
            notifyUploadingQueueChanges()
        }

        // An empty queue stops the thread, including when the cancelled file was the last queued
        // one.
        if (instantUploadFilesQueue.isEmpty()) {
            stopUploadThreadIfRunning()
        }
    }

    /**
     * Runs on the executor so the clearing waits for any analysis task already running instead of
     * racing with it.
     */
    fun cancelAll() {
        executor.execute {
            instantUploadFilesQueue.clear()
            stopUploadThreadIfRunning()
        }
    }

    /**
     * Schedule an instant upload analyze with a 10 seconds delay.
     */
    fun scheduleAnalyze() {
        if (isAborted()) {
            return
        }
        // Removing the pending callback first merges repeated calls: calls at 0 and 4 seconds give
        // a single analysis at 14 seconds.
        handler.removeCallbacks(analyzeAndSynchronize)
        handler.postDelayed(analyzeAndSynchronize, 10000L)
    }

    /**
     * Raises the abort flag at once, then queues the cleanup behind any running executor task.
     * Listeners get onStop immediately on the caller's thread, before the cleanup has run.
     */
    fun cleanAndShutdown() {
        isAborted.set(true)
        executor.execute {
            if (uploaderThread != null) {
                // The interrupt ends the upload loop or its blocking take, and join waits until
                // the thread's finally block has finished.
                uploaderThread?.interrupt()
                try {
                    uploaderThread?.join()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            // The flag is lowered only after the thread has ended, so later analyses can run
            // again.
            isAborted.set(false)
            uploaderThread = null

            // Clearing the preferences also drops the migration flag, so it is reset together with
            // the records and the migration file.
            context.getSharedPreferences(INSTANT_UPLOAD_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
            databaseService.clearInstantUploadFiles()

            val migrationFile = File(context.filesDir, MIGRATION_FILENAME)
            if (migrationFile.exists()) {
                migrationFile.delete()
            }
        }

        for (listener in listeners) {
            listener?.onStop()
        }
    }

    /**
     * This method checks if the instant upload can be started. Currently, the conditions are:
     *
     * * Wifi is connected when instant upload is restricted to wifi;
     * * Battery level is not too low (>0.2);
     *
     * @return true if instant upload is eligible right now. False otherwise
     */
    private fun isEligible(): Boolean {
        // Wi-Fi is required only when the user preference asks for it, while battery level is
        // checked every time. The test is strictly below, so 0.15 fails and 0.2 passes.
        if (shareBoxApplication.applicationPreference.instantUploadWifi() && !context.isConnectedToWifi()) {
            ShareBoxLogger.i(LOG_CALLER, "Instant upload needs wifi to start")
            return false
        }

        if (context.getBatteryPercentage() < 0.2f) {
            ShareBoxLogger.i(LOG_CALLER, "Battery too low to start")
            return false
        }

        return true
    }

    /**
     * Runs on the handler thread: the cached list is replaced under its lock, and the progress
     * callback fires afterwards outside that lock.
     */
    private fun updateUploadingQueue(uploadingQueue: List<InstantUploadFile>) {
        synchronized(cachedQueue) {
            cachedQueue.clear()
            cachedQueue.addAll(uploadingQueue)
        }
        notifyProgress()
    }

    /**
     * Runs the callback under the manager's own monitor, which fileSha1 also uses, so a
     * notification can wait for a file to finish hashing.
     */
    @Synchronized
    private fun notifyProgress() {
        progressCallback?.run()
    }

    /**
     * Kept as one Runnable instance so scheduleAnalyze can remove it from the handler before
     * posting again.
     */
    private val analyzeAndSynchronize = Runnable {
        ShareBoxLogger.d(LOG_CALLER, "analyzeAndSynchronize called")
        fullAnalyze()
    }

    /**
     * Returns true only when analysis may go on: an unfinished migration is retried first, then
     * legacy records are migrated, and only if neither applies are saved fingerprints resent.
     */
    private fun checkForMigration(): Boolean {
        // If a migration was started but still not finished ==> retry it to clean the situation
        val prefs = context.getSharedPreferences(INSTANT_UPLOAD_PREFERENCES, Context.MODE_PRIVATE)
        val migrationStarted = prefs.getBoolean(PREF_MIGRATION_STARTED_FLAG, false)

        if (migrationStarted) {
            ShareBoxLogger.w(this, "A migration was started but not finished. Retry before proceeding.")
            return migrateInstantUploadToFingerprintsSystem()
        }

        // If there are instant upload items not migrated to fingerprints system ==> a migration is needed
        if (databaseService.hasNonMigratedInstantUpload()) {
            ShareBoxLogger.w(this, "A migration is needed. Migrate before proceeding.")
            return migrateInstantUploadToFingerprintsSystem()
        }

        // Send locally stored migrated fingerprints to server
        return checkForPendingFingerprintsToSend()
    }

    /**
     * Moves legacy records to fingerprints: duplicates by path are deleted, records without a hash
     * get one from their file and are marked UPLOADED, and each hash absent on the server is sent.
     * It returns false with the started flag still set when offline or when server fingerprints
     * can't be loaded, so the next check retries.
     */
    private fun migrateInstantUploadToFingerprintsSystem(): Boolean {
        // Save a flag to recover a half-completed migration
        context.getSharedPreferences(INSTANT_UPLOAD_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PREF_MIGRATION_STARTED_FLAG, true).apply()

        if (!context.isOnline()) {
            ShareBoxLogger.w(this, "No internet connectivity. Abort migration and don't proceed.")
            return false
        }

        val serverFingerprints: HashSet<String>
        try {
            serverFingerprints = loadServerFingerprints()
        } catch (e: OperationException) {
            ShareBoxLogger.e(this, "Fail to load item fingerprints from server. Abort migration and don't proceed.", e)
            return false
        }

        val instantUploadFiles: List<InstantUploadFile> = databaseService.getInstantUploadFiles()
        val uploadedFilesByPath: HashSet<String> = HashSet()
        val fingerprints: MutableList<ItemFingerprint?> = ArrayList(instantUploadFiles.size)
        // The first record seen for a path is kept; any later record with the same path is
        // deleted.
        for (instantUploadFile in instantUploadFiles as List<InstantUploadFile?>) {
            // Cleaning step - remove duplicates
            if (uploadedFilesByPath.contains(instantUploadFile!!.path)) {
                databaseService.deleteInstantUploadFile(instantUploadFile)
                continue
            }

            uploadedFilesByPath.add(instantUploadFile.path)

            // A record that already carries a hash needs only a fingerprint, and only when the
            // server lacks that content.
            if (instantUploadFile.sha1 != null && instantUploadFile.sha1.isNotEmpty()) {
                if (!serverFingerprints.contains(instantUploadFile.sha1)) {
                    val fingerprint = ItemFingerprint()
                    fingerprint.sha1 = instantUploadFile.sha1
                    fingerprints.add(fingerprint)
                }
            } else {
                if (!File(instantUploadFile.path).exists()) {
                    databaseService.deleteInstantUploadFile(instantUploadFile)
                }

                // A file that can't be read loses its record in the catch below; a readable one
                // gets its hash and is marked UPLOADED.
                try {
                    val file = File(instantUploadFile.path)
                    val fileSha1 = fileSha1(file)
                    if (!serverFingerprints.contains(fileSha1)) {
                        val fingerprint = ItemFingerprint()
                        fingerprint.sha1 = fileSha1
                        fingerprints.add(fingerprint)
                    }
                    instantUploadFile.sha1 = fileSha1
                    instantUploadFile.status = InstantUploadFile.Status.UPLOADED
                    databaseService.createOrUpdateInstantUploadFile(instantUploadFile)
                } catch (e: IOException) {
                    e.printStackTrace()
                    databaseService.deleteInstantUploadFile(instantUploadFile)
                }
            }
        }

        var migrationResult = true

        // Nothing is sent when every hash is already known to the server.
        if (fingerprints.isNotEmpty()) {
            try {
                operationService.sendInstantUploadFingerprints(fingerprints as MutableList<ItemFingerprint>)
            } catch (e: OperationException) {
                ShareBoxLogger.e(this, "Error while sending migrated fingerprints to server. Save them for later retry. Don't proceed.", e)
                // When sending fails, the list is saved as UTF-8 JSON in place of any older file,
                // and the method returns false so analysis waits until
                // checkForPendingFingerprintsToSend succeeds.
                try {
                    // Save fingerprints on disk to send them later
                    val jsonResponse: String = shareBoxApplication.jsonTransformer.transform(fingerprints)
                    val migrationFile = File(shareBoxApplication.filesDir, MIGRATION_FILENAME)
                    migrationFile.delete()
                    val inputStream = ByteArrayInputStream(jsonResponse.toByteArray(Charset.forName("utf-8")))
                    FileOutputStream(migrationFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                    migrationResult = false // Don't proceed until fingerprints are sent
                } catch (e1: JsonTransformerException) {
                    ShareBoxLogger.e(this, "Fail to save migrated fingerprints on the disk. Abort migration. Don't proceed.", e1)
                    return false
                } catch (e1: IOException) {
                    ShareBoxLogger.e(this, "Fail to save migrated fingerprints on the disk. Abort migration. Don't proceed.", e1)
                    return false
                }
            }
        }

        // Flag migration as completed
        context.getSharedPreferences(INSTANT_UPLOAD_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PREF_MIGRATION_STARTED_FLAG, false).apply()

        // The started flag is cleared even when the fingerprints were only saved to disk, because
        // the saved file now marks the unfinished part.
        return migrationResult
    }

    /**
     * Fetches the camera-upload fingerprints synchronously and keeps only their hashes; an
     * OperationException from the call passes to the caller.
     */
    private fun loadServerFingerprints(): HashSet<String> {
        val serverResults: List<ItemFingerprint> = operationService.getCameraUploadItemFingerprintsSynchronous()
        ShareBoxLogger.d(LOG_CALLER, "${serverResults.size} fingerprints loaded from server")
        val serverFingerprints: HashSet<String> = HashSet()
        for (item in serverResults) {
            serverFingerprints.add(item.sha1)
        }

        return serverFingerprints
    }

    /**
     * Returns true when no migration file exists. Otherwise it needs a connection and deletes the
     * file only after the server accepted its fingerprints, so any read, parse or send failure
     * keeps the file for the next attempt.
     */
    private fun checkForPendingFingerprintsToSend(): Boolean {
        val migrationFile = File(context.filesDir, MIGRATION_FILENAME)
        if (!migrationFile.exists()) {
            return true
        }
        ShareBoxLogger.i(this, "Pending fingerprints to send to server after migration detected. Send it.")
        if (!context.isOnline()) {
            ShareBoxLogger.w(this, "No internet connection. Abort migrated fingerprints sending.")
            return false
        }

        var fis: FileInputStream? = null
        return try {
            fis = FileInputStream(migrationFile)
            val fingerprints: List<ItemFingerprint> = shareBoxApplication.jsonTransformer.transform(fis, InstantUploadManagerCheckForPendingFingerprintsToSendFingerprintsClosure())
            operationService.sendInstantUploadFingerprints(fingerprints)
            migrationFile.delete()
            true
        } catch (e: IOException) {
            ShareBoxLogger.e(this, "Error while processing migrated fingerprints from disk", e)
            false
        } catch (e: JsonTransformerException) {
            ShareBoxLogger.e(this, "Error while processing migrated fingerprints from disk", e)
            false
        } catch (e: OperationException) {
            ShareBoxLogger.e(this, "Error while sending migrated fingerprints to server", e)
            false
        } finally {
            IOUtils.closeQuietly(fis)
        }
    }

    /**
     * Sorts each failed upload: records whose file is gone are deleted, content found on the
     * server is marked UPLOADED, and the rest are set back to TO_UPLOAD and offered to the queue.
     */
    private fun checkFailedUploadsAgainstServerFingerprints(failedUploads: List<InstantUploadFile>, serverFingerprints: HashSet<String>) {
        for (failedUpload in failedUploads) {
            val file = File(failedUpload.path)
            if (!file.exists()) {
                databaseService.deleteInstantUploadFile(failedUpload)
                continue
            }

            if (serverFingerprints.contains(failedUpload.sha1)) {
                failedUpload.status = InstantUploadFile.Status.UPLOADED
                databaseService.createOrUpdateInstantUploadFile(failedUpload)
                ShareBoxLogger.d(LOG_CALLER, "File ${file.name} already on server")
                continue
            }

            // If the file is not on server, update its status in database and add it to upload queue
            failedUpload.status = InstantUploadFile.Status.TO_UPLOAD

            databaseService.createOrUpdateInstantUploadFile(failedUpload)
            addFileToQueue(failedUpload)
            ShareBoxLogger.d(LOG_CALLER, "File ${file.name} added to upload queue")
        }
    }

    /**
     * Queues a file only when the manager isn't aborted and a live, non-interrupted upload thread
     * exists; otherwise the database record remains and prepareAndStartUploadThread picks it up
     * later.
     */
    private fun addFileToQueue(instantUploadFile: InstantUploadFile) {
        if (isAborted()) {
            return
        }

        if (uploaderThread == null || (uploaderThread?.isAlive == false) || (uploaderThread?.isInterrupted == true)) {
            return
        }

        instantUploadFilesQueue.add(instantUploadFile)
    }

    /**
     * Interrupts the thread and drops the reference, then notifies onStop; with no thread it
     * returns without notifying, so a second call stays silent.
     */
    private fun stopUploadThreadIfRunning() {
        if (uploaderThread == null) {
            return
        }

        uploaderThread?.interrupt()
        uploaderThread = null

        for (listener in listeners) {
            listener?.onStop()
        }
    }

    /**
     * Synchronized because messageDigest and digestBytes are shared. It reads in 8192-byte chunks,
     * so a 20,000-byte file is fed as 8192, 8192 and 3616 bytes, and the 20-byte SHA-1 result is
     * returned as a 28-character Base64 string without line breaks. Open and read errors surface
     * as IOException.
     */
    @Synchronized
    private fun fileSha1(file: File): String {
        var fis: FileInputStream? = null
        try {
            messageDigest?.reset()
            fis = FileInputStream(file)
            var size: Int
            // read returns -1 at end of file, which ends the loop.
            while (fis.read(digestBytes).also { size = it } > 0) {
                messageDigest?.update(digestBytes, 0, size)
            }

            val digest = messageDigest?.digest()
            messageDigest?.reset()

            return Base64.encodeToString(digest, Base64.NO_WRAP)
        } finally {
            IOUtils.closeQuietly(fis)
        }
    }

    /**
     * Returns one entry per MediaStore row under a DCIM folder without checking that the file
     * exists; a null cursor is logged to Crashlytics and gives an empty list.
     */
    private fun findAllLocalMediaFiles(contentUri: Uri): ArrayList<LocalMediaFile> {
        val localInstantUploadFiles = ArrayList<LocalMediaFile>()

        // The SQL LIKE keeps rows whose path contains a DCIM folder anywhere, not only at the
        // storage root.
        val selection = "_data like '%/${Environment.DIRECTORY_DCIM}/%'"
        val cursor = context.contentResolver.query(
            contentUri,
            null,
            selection,
            null,
            null
        )

        cursor?.use {
            while (cursor.moveToNext()) {
                val absolutePathOfImage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                // A null MIME type becomes an empty string so the entry's type is never null.
                val mediaType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)) ?: ""
                val date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED))
                val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
                val localId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))

                val file = File(absolutePathOfImage)
                localInstantUploadFiles.add(LocalMediaFile(localId, file, mediaType, date, size))
            }
        } ?: Crashlytics.log("findAllLocalMediaFiles: query on uri:${contentUri.path} , selection: $selection return null cursor!")

        return localInstantUploadFiles
    }

    /**
     * Returns the abort flag, logging each time it is found raised.
     */
    private fun isAborted(): Boolean {
        if (isAborted.get()) {
            ShareBoxLogger.d(this, "isAborted > true")
        }
        return isAborted.get()
    }

    /**
     * Listeners get onStart at once; the preparation itself runs as a later executor task, so when
     * called from fullAnalyze it starts after the analysis task ends.
     */
    private fun prepareAndStartUploadThread() {
        for (listener in listeners) {
            listener?.onStart()
        }

        executor.execute {
            if (isAborted()) {
                return@execute
            }

            ShareBoxLogger.d(LOG_CALLER, "Prepare upload queue for upload thread")

            // A failed migration here only cancels the start, unlike in fullAnalyze, where it
            // leads to a full shutdown.
            if (!checkForMigration()) {
                ShareBoxLogger.e(LOG_CALLER, "Instant upload migration failed to complete. Abort upload thread start")
                return@execute
            }

            // Checked on the executor thread, so of two queued preparation tasks only the first
            // starts a thread.
            if (uploaderThread != null) {
                ShareBoxLogger.d(LOG_CALLER, "Upload thread already running. Abort.")
                return@execute
            }

            // Start a new thread to fully iterate over files in the database and upload it
            instantUploadFilesQueue.clear()

            // addFileToQueue does nothing during this sorting because no thread exists yet; the
            // records set back to TO_UPLOAD are loaded by the query below.
            val failedUploads: List<InstantUploadFile> = databaseService.getInstantUploadFilesByStatus(InstantUploadFile.Status.UPLOAD_FAILED)
            ShareBoxLogger.d(LOG_CALLER, "${failedUploads.size} failed uploads loaded from DB")
            if (failedUploads.isNotEmpty()) {
                try {
                    val serverFingerprints = loadServerFingerprints()
                    checkFailedUploadsAgainstServerFingerprints(failedUploads, serverFingerprints)
                } catch (e: OperationException) {
                    ShareBoxLogger.e(LOG_CALLER, "Error while loading server camera fingerprints 2. Abort", e)
                    cleanAndShutdown()
                    return@execute
                }
            }

            // The queue is rebuilt entirely from TO_UPLOAD records, which is how files found by
            // fullAnalyze reach the upload thread.
            val filesToUploadInFuture = databaseService.getInstantUploadFilesByStatus(InstantUploadFile.Status.TO_UPLOAD)
            instantUploadFilesQueue.addAll(filesToUploadInFuture)
            ShareBoxLogger.d(LOG_CALLER, "${filesToUploadInFuture.size} file to upload added to queue")

            // With nothing to upload, listeners that got onStart receive onStop and no thread
            // starts.
            if (filesToUploadInFuture.isEmpty()) {
                for (listener in listeners) {
                    listener?.onStop()
                }
                return@execute
            }

            startUploadThread()
        }
    }

    /**
     * The snapshot is taken on the calling thread and only the list update is posted, so the UI
     * sees the queue as it was at this call.
     */
    private fun notifyUploadingQueueChanges() {
        val uploadingQueue = uploadingFiles
        handler.post {
            updateUploadingQueue(uploadingQueue)
        }
    }

    /**
     * Returns without change while a previous thread is alive; otherwise the reference is replaced
     * and the new thread started.
     */
    private fun startUploadThread() {
        if (uploaderThread != null && uploaderThread?.isAlive == true) {
            return
        }

        uploaderThread = Thread(UploadRunnable())
        uploaderThread?.start()
    }

    /**
     * Drains the queue one file at a time, moving each record through UPLOADING to UPLOADED or
     * UPLOAD_FAILED, and stops when the queue is empty, the thread is interrupted or the manager
     * aborts.
     */
    internal inner class UploadRunnable : Runnable {
        /**
         * Files uploaded since the last onFinish; reset after each report and when the thread
         * ends.
         */
        internal var done = 0

        override fun run() {
            ShareBoxLogger.d(LOG_CALLER, "Upload thread started")
            try {
                while (!Thread.currentThread().isInterrupted && !isAborted()) {
                    // An empty queue ends the thread rather than blocking in take, so files found
                    // later need a new thread.
                    if (instantUploadFilesQueue.isEmpty()) {
                        return
                    }

                    // Posted before take, so the snapshot still lists the next file as queued.
                    notifyUploadingQueueChanges()

                    val instantUploadFile = instantUploadFilesQueue.take()
                    // A file deleted from storage since it was queued loses its record and is not
                    // uploaded.
                    if (!File(instantUploadFile.path).exists()) {
                        databaseService.deleteInstantUploadFile(instantUploadFile)
                        continue
                    }

                    try {
                        synchronized(currentUploadMonitor) {
                            currentInstantUploadFile = instantUploadFile
                        }
                        // UPLOADING is saved before the send so the finally block can tell an
                        // unfinished upload from a finished one.
                        instantUploadFile.status = InstantUploadFile.Status.UPLOADING
                        databaseService.createOrUpdateInstantUploadFile(instantUploadFile)

                        ShareBoxLogger.d(LOG_CALLER, "send instant upload file $instantUploadFile")

                        // The hash serves as the operation key that cancel uses to find this
                        // transfer.
                        val item = operationService.sendCameraFileSynchronous(instantUploadFile.sha1, instantUploadFile, InstantUploadManagerUploadRunnableRunItemClosure(instantUploadFile))
                        // A null item is not treated as success; the status stays UPLOADING and
                        // the finally block marks it UPLOAD_FAILED.
                        if (item != null) {
                            ShareBoxLogger.d(LOG_CALLER, "instant upload file $instantUploadFile completed")
                            beanService.createItem(item)
                            // The temporary thumbnail is deleted once the item exists on the
                            // server.
                            if (instantUploadFile.thumbnailPath != null) {
                                File(instantUploadFile.thumbnailPath).delete()
                                instantUploadFile.thumbnailPath = null
                            }
                            instantUploadFile.status = InstantUploadFile.Status.UPLOADED
                            instantUploadFile.itemId = item.id
                            done++
                            databaseService.createOrUpdateInstantUploadFile(instantUploadFile)

                            // When the last queued file finishes, listeners get the count, for
                            // example onFinish(3) after three uploads; stopUploadThreadIfRunning
                            // then interrupts the uploader thread and clears the reference, so the
                            // loop ends and the outer finally finds nothing left to stop.
                            if (instantUploadFilesQueue.isEmpty() && done > 0) {
                                for (listener in listeners) {
                                    listener?.onFinish(done)
                                }
                                done = 0
                                stopUploadThreadIfRunning()
                            }
                        }
                    } catch (e: OperationException) {
                        ShareBoxLogger.e(LOG_CALLER, "error while uploading ${instantUploadFile.path}", e)
                    } finally {
                        currentInstantUploadFile = null
                        // Both an exception and a null item leave UPLOADING here, and either case
                        // is saved as UPLOAD_FAILED for the next failed-upload check.
                        if (instantUploadFile.status == InstantUploadFile.Status.UPLOADING) {
                            instantUploadFile.status = InstantUploadFile.Status.UPLOAD_FAILED
                            databaseService.createOrUpdateInstantUploadFile(instantUploadFile)
                        }
                    }
                }
            } catch (e: InterruptedException) {
                // An interrupt while waiting in take ends the thread the same way as a normal
                // exit.
                ShareBoxLogger.e(LOG_CALLER, "error while taking new instant upload file", e)
            } finally {
                // On every exit the counter and queue are reset and the UI receives the emptied
                // snapshot; stopUploadThreadIfRunning notifies onStop unless the thread was
                // already stopped.
                done = 0
                instantUploadFilesQueue.clear()
                notifyUploadingQueueChanges()
                ShareBoxLogger.d(LOG_CALLER, "Upload thread terminated")
                stopUploadThreadIfRunning()
            }
        }
    }

}
