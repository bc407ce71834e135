/*
 * Frees local storage by deleting media files whose instant-upload record is UPLOADED, once they
 * pass the age and type filters read from the default shared preferences. Every public entry point
 * first calls updateConfiguration, so userSettings reflects the preferences at call time. Both
 * getSpaceToFree and start walk the UPLOADED records through isItemEligible, which also drops
 * records whose file no longer exists, so even the size estimate can change the database.
 * getMinSpaceToFree only converts a stored preference into bytes.
 */
package com.ixlalor.mobile.android.sharebox.manager

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.provider.MediaStore
import android.support.v7.preference.PreferenceManager
import android.webkit.MimeTypeMap

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils

import java.io.File

import org.threeten.bp.ZonedDateTime

class InstantDeleteManager(private val databaseService: ModelDatabaseService,
                           private val context: Context) {

    companion object {
        /**
         * 1024 * 1024 * 100 = 104,857,600 bytes, the unit used by the clean-from-size preference.
         */
        private const val ONE_HUNDRED_MEGABYTES = 1024L * 1024 * 100
    }

    private val sharedPreferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }
    private val mimeTypeMap: MimeTypeMap by lazy { MimeTypeMap.getSingleton() }

    /**
     * Assigned in init and again before each scan, so it is set before any public method reads it.
     */
    private lateinit var userSettings: UserSettings

    init {
        updateConfiguration()
    }

    /**
     * Sums the byte length of eligible files only; with eligible files of 30 and 70 bytes and one
     * ineligible file, the result is 100.
     */
    fun getSpaceToFree(): Long {
        updateConfiguration()
        return databaseService
                .getInstantUploadFilesByStatus(InstantUploadFile.Status.UPLOADED)
                .fold(0L) { total, file ->
                    total + if (isItemEligible(userSettings.limitDate, file)) file.length else 0L
                }
                .also {
                    ShareBoxLogger.d(this@InstantDeleteManager, "$it to delete")
                }
    }

    fun getMinSpaceToFree(): Long {
        val size = sharedPreferences.getInt(context.getString(R.string.key_clean_from_size),
                                            1)
        // The stored count is multiplied by the 100 MB unit; the default 1 gives 104,857,600 and a
        // stored 5 gives 524,288,000.
        return size * ONE_HUNDRED_MEGABYTES
    }

    fun start() {
        updateConfiguration()
        val filesToDelete = databaseService
                .getInstantUploadFilesByStatus(InstantUploadFile.Status.UPLOADED)
        ShareBoxLogger.d(this@InstantDeleteManager, "${filesToDelete.size} files to delete")
        if (filesToDelete.isEmpty()) {
            return
        }
        filesToDelete.forEach { file ->
            if (isItemEligible(userSettings.limitDate, file)) {
                val fileToDelete = File(file.path)
                val itemMimeType =
                    ItemUtils.getItemType(mimeTypeMap.getMimeTypeFromExtension(fileToDelete.extension))
                // Images and videos are deleted through their MediaStore row, using the record's
                // localId, so the media index is updated along with the file.
                val uri = when (itemMimeType) {
                    ItemUtils.ItemMimeType.IMAGE -> ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        file.localId)
                    ItemUtils.ItemMimeType.VIDEO -> ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        file.localId)
                    else -> null
                }
                // The elvis branch runs only when uri is null, meaning the type is neither image
                // nor video; then the file is removed directly from disk.
                uri?.let { context.contentResolver.delete(it, null, null) }
                        ?: fileToDelete.delete()
                // The record is removed whatever either delete call returned.
                databaseService.deleteInstantUploadFile(file)
                ShareBoxLogger.d(this@InstantDeleteManager, "${fileToDelete.name} deleted")
            }
        }
    }

    private fun updateConfiguration() {
        // The stored value is uppercased to match the enum names, so "one_week" becomes ONE_WEEK;
        // a value matching no constant makes valueOf throw.
        val threshold = sharedPreferences.getString(
                context.getString(R.string.key_age_clean_file),
                FileLimitPeriod.ONE_MONTH.name)
                .uppercase()

        val cleanableFileTypes = sharedPreferences.getString(
                context.getString(R.string.key_type_clean_file),
                FileType.VIDEOS.name)
                .uppercase()

        userSettings = UserSettings(FileLimitPeriod.valueOf(threshold), FileType.valueOf(cleanableFileTypes))
    }

    private fun isItemEligible(limitDate: Long, instantUploadFile: InstantUploadFile): Boolean {
        val file = File(instantUploadFile.path)

        // A missing file can never be freed, so its stale record is removed here and it counts as
        // ineligible.
        if (!file.exists()) {
            databaseService.deleteInstantUploadFile(instantUploadFile)
            return false
        }

        val itemMimeType =
            ItemUtils.getItemType(mimeTypeMap.getMimeTypeFromExtension(file.extension))

        // Ignore photos if in settings only videos are allowed
        // otherwise ignore media that are not photos or videos.
        if (userSettings.fileType == FileType.VIDEOS
                && itemMimeType != ItemUtils.ItemMimeType.VIDEO) {
            return false
        } else if (userSettings.fileType == FileType.PHOTOS_AND_VIDEOS
                && itemMimeType != ItemUtils.ItemMimeType.VIDEO
                && itemMimeType != ItemUtils.ItemMimeType.IMAGE) {
            return false
        }

        // The comparison is inclusive: a file modified exactly at the limit is eligible.
        return file.lastModified() <= limitDate
    }

    private class UserSettings(val fileLimitPeriod: FileLimitPeriod,
                               val fileType: FileType) {

        /**
         * Recomputed from the current clock on every read, so one settings object stays correct
         * over time; ONE_WEEK yields now minus seven days in epoch milliseconds, and TODAY yields
         * now, which admits any file not modified in the future.
         */
        val limitDate: Long
            get() = when (fileLimitPeriod) {
                FileLimitPeriod.TODAY -> ZonedDateTime.now()
                FileLimitPeriod.ONE_WEEK -> ZonedDateTime.now().minusWeeks(1)
                FileLimitPeriod.ONE_MONTH -> ZonedDateTime.now().minusMonths(1)
                FileLimitPeriod.SIX_MONTHS -> ZonedDateTime.now().minusMonths(6)
            }.toInstant().toEpochMilli()
    }

    private enum class FileType {
        VIDEOS,
        PHOTOS_AND_VIDEOS
    }

    private enum class FileLimitPeriod {
        TODAY,
        ONE_WEEK,
        ONE_MONTH,
        SIX_MONTHS
    }
}
