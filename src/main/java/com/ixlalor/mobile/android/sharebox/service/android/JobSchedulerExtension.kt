package com.ixlalor.mobile.android.sharebox.service.android

import android.app.job.JobScheduler
import android.content.Context

/**
 * The system job scheduler.
 */
val Context.jobScheduler: JobScheduler?
    get() = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
