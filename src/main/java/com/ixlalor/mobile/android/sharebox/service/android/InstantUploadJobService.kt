/*
 * Uploads new photos and videos when the device becomes able to. A scheduled job checks for
 * pending uploads and hands the work to InstantUploadService. scheduleAndStart registers the job
 * and starts that service right away. The job registers itself as an InstantUploadManager listener
 * while it runs. It stays open until the manager reports onStop or there is nothing pending.
 * Either way it removes the listener and finishes with a reschedule request.
 */
package com.ixlalor.mobile.android.sharebox.service.android

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.MediaStore

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger
import com.ixlalor.mobile.android.sharebox.manager.InstantUploadManager

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

class InstantUploadJobService : JobService(), InstantUploadManager.Listener {

  companion object {
    private const val JOB_ID = 234
    const val MINIMUM_LATENCY = 10000L
    private const val MAX_LATENCY = 100000L
    const val BATTERY_MIN_LIMIT = .20f

    @JvmStatic
    fun scheduleAndStart(context: Context) {
      context.jobScheduler?.run {
        schedule(createJobInfo(context))
        // The service starts immediately, regardless of the job's network and battery constraints.
        InstantUploadService.start(context)
      }
    }

    @JvmStatic
    fun cancel(context: Context) {
      context.jobScheduler?.run {
        cancel(JOB_ID)
      }
    }

    private fun createJobInfo(context: Context): JobInfo {
      val appPreference = (context.applicationContext as ShareBoxApplication).applicationPreference
      val component = ComponentName(context, InstantUploadJobService::class.java)
      // If the user allows Wi-Fi only, the job waits for an unmetered network, otherwise for any
      // connection.
      val networkType = if (appPreference.instantUploadWifi()) {
        JobInfo.NETWORK_TYPE_UNMETERED
      } else {
        JobInfo.NETWORK_TYPE_ANY
      }
      return JobInfo.Builder(JOB_ID, component)
        .setRequiredNetworkType(networkType)
        .setBackoffCriteria(30000L, 0)
          .apply {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A flag of 1 also triggers on changes to descendant URIs of the media collection.
            val cam = JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
            addTriggerContentUri(cam)
            val vid = JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)
            addTriggerContentUri(vid)
            // A burst of media changes is batched: the job waits for 10 s without changes, but no
            // longer than 100 s after the first change.
            setTriggerContentUpdateDelay(MINIMUM_LATENCY)
            setTriggerContentMaxDelay(MAX_LATENCY)
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRequiresBatteryNotLow(true)
          }
        }
        .build()
    }
  }

  private val instantUploadManager: InstantUploadManager
    get() = (application as ShareBoxApplication).instantUploadManager
  private var params: JobParameters? = null

  override fun onStartJob(params: JobParameters?): Boolean {
    ShareBoxLogger.d(this, "onStartJob")
    // Kept so onStop, called later by the manager, can finish this job.
    this.params = params
    // Registered before the check so an onStop from the upload service started below is not
    // missed.
    instantUploadManager.addListener(this)
    doAsync {
      val hasPending = instantUploadManager.hasPendingUploads()
      onComplete {
        if (hasPending) {
          InstantUploadService.start(this@InstantUploadJobService)
        } else {
          instantUploadManager.removeListener(this@InstantUploadJobService)
          jobFinished(params, true)
        }
      }
    }
    return true
  }

  override fun onStopJob(params: JobParameters?): Boolean {
    ShareBoxLogger.d(this, "onStopJob")
    // true asks the scheduler to reschedule a run the system stopped.
    return true
  }

  override fun onStop() {
    ShareBoxLogger.d(this, "onStop")
    // Called by the manager when uploading stops. The job unregisters and finishes with a
    // reschedule request.
    instantUploadManager.removeListener(this)
    jobFinished(params, true)
  }

  override fun onStart() {
    //unused
  }

  override fun onFinish(total: Int) {
    //unused
  }

  override fun onRequireStoragePermission() {
    //unused
  }

}
