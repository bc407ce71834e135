/*
 * Runs a periodic background job that checks how much storage could be freed and, above a
 * threshold, posts a notification leading to the instant-delete settings. schedule registers the
 * job once and cancel removes it by the same id. Each run measures on a background thread and then
 * returns to the main thread. There it may post the notification and always calls jobFinished. The
 * notification channel is created lazily on API 26+ the first time a notification is shown.
 */
package com.ixlalor.mobile.android.sharebox.service.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.text.format.DateUtils
import android.text.format.Formatter

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication
import com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.InstantDeleteSettingsActivity
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger
import com.ixlalor.mobile.android.sharebox.manager.InstantDeleteManager
import com.ixlalor.mobile.android.sharebox.ui.utils.getColorCompat

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.onComplete

class InstantDeleteJobService : JobService() {

  /**
   * Saved from onStartJob. The finishing call inside onStartJob uses its own parameter instead.
   */
  private var params: JobParameters? = null
  private val instantDeleteManager: InstantDeleteManager
    get() = (application as ShareBoxApplication).instantDeleteManager

  companion object {
    /**
     * Two days: 2 × 86,400,000 = 172,800,000 ms between runs.
     */
    private const val INTERVAL = DateUtils.DAY_IN_MILLIS * 2
    private const val CHANNEL_ID = "InstantDeleteJobService"
    private const val JOB_ID = 235
    private const val NOTIFICATION_ID_DONE = 135

    @JvmStatic
    fun schedule(context: Context) {
      // If jobScheduler yields null, nothing is scheduled and no log is written.
      context.jobScheduler?.run {
        // If already scheduled done.
        if (allPendingJobs.firstOrNull { it.id == JOB_ID } != null) {
          return
        }
        schedule(createJobInfo(context))
        ShareBoxLogger.d("InstantDeleteJobService", "schedule")
      }
    }

    private fun createJobInfo(context: Context): JobInfo {
      val component = ComponentName(context, InstantDeleteJobService::class.java)
      return JobInfo.Builder(JOB_ID, component)
        .setPeriodic(INTERVAL)
        .build()
    }

    @JvmStatic
    fun cancel(context: Context) {
      // Cancelling by JOB_ID removes the job whether or not it is currently scheduled.
      context.jobScheduler?.cancel(JOB_ID)
    }
  }

  override fun onStartJob(params: JobParameters?): Boolean {
    ShareBoxLogger.d("InstantDeleteJobService", "onStartJob")
    this.params = params
    // getSpaceToFree runs on a worker thread. The comparison, the notification and jobFinished run
    // on the main thread through onComplete.
    doAsync {
      val spaceToFree = instantDeleteManager.getSpaceToFree()
      onComplete {
        // For example, with 500 MB freeable and a 300 MB minimum the notification is shown. With
        // 200 MB the run ends silently.
        if (spaceToFree >= instantDeleteManager.getMinSpaceToFree()) {
          showNotification(spaceToFree)
        }
        // false asks for no retry of this run. The periodic schedule still triggers the next one.
        jobFinished(params, false)
      }
    }
    // true tells the scheduler the work continues asynchronously until jobFinished is called.
    return true
  }

  override fun onStopJob(params: JobParameters?): Boolean {
    ShareBoxLogger.d("InstantDeleteJobService", "onStopJob")
    // false means a run stopped by the system is not rescheduled early. The next periodic run
    // still happens.
    return false
  }

  private fun showNotification(size: Long) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel()
    }

    // The true argument to newIntent is passed to the settings screen opened from the
    // notification.
    val intent = PendingIntent.getActivity(this, 0, InstantDeleteSettingsActivity.newIntent(this, true), 0)
    val title = getString(R.string.free_up_space)
    val text = getString(R.string.free_up_space_notification_subtitle, Formatter.formatFileSize(applicationContext, size))
    NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setTicker(title)
      .setContentIntent(intent)
      .setContentTitle(title)
      .setSmallIcon(R.drawable.ic_sos_clean)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setColor(getColorCompat(R.color.cloud))
      .setContentText(text)
      .setAutoCancel(true)
      .setLocalOnly(true)
      .setStyle(
        NotificationCompat.BigTextStyle()
          .setBigContentTitle(title)
          .bigText(text)
      ).
      run {
        // A fixed id means a new notification replaces an earlier one that is still showing.
        notificationManager.notify(NOTIFICATION_ID_DONE, build())
      }
  }


  @RequiresApi(Build.VERSION_CODES.O)
  private fun createChannel() {
    // If the channel already exists it is kept as it is, including any settings the user changed.
    notificationManager.getNotificationChannel(CHANNEL_ID)?.run { return }
    val channel = NotificationChannel(CHANNEL_ID, getString(R.string.free_up_space), NotificationManager.IMPORTANCE_LOW)
    notificationManager.createNotificationChannel(channel)
  }
}
