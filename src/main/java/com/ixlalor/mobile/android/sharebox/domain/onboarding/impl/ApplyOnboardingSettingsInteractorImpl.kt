/*
 * Schedules the background jobs that follow from the onboarding choices, reading instant upload
 * from ApplicationPreference and the clean-up flag from the default shared preferences under the
 * same key that SaveOnboardingSettingInteractorImpl writes for AUTO_CLEAN_UP. Values are read when
 * execute runs, so choices saved afterwards are not acted on by that call.
 */
package com.ixlalor.mobile.android.sharebox.domain.onboarding.impl

import android.content.Context
import android.preference.PreferenceManager
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.domain.onboarding.ApplyOnboardingSettingsInteractor
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference
import com.ixlalor.mobile.android.sharebox.service.android.InstantDeleteJobService
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadJobService

/**
 * Implement the [ApplyOnboardingSettingsInteractor] interactor.
 */
class ApplyOnboardingSettingsInteractorImpl(private val context: Context, private val appPreference: ApplicationPreference) : ApplyOnboardingSettingsInteractor {

    /**
     * Apply onboarding settings and start background services if needed.
     */
    override fun execute() {
        // When instant upload is off nothing is scheduled, not even the delete job, whatever the
        // clean-up flag says.
        if (appPreference.instantUpload()) {
            InstantUploadJobService.scheduleAndStart(context)

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing key reads as false, so deletion is scheduled only after the flag was
            // stored as true.
            val autoDeleteEnabled = sharedPreferences.getBoolean(context.getString(R.string.key_instant_delete_enabled), false)
            if (autoDeleteEnabled) {
                InstantDeleteJobService.schedule(context)
            }
        }
    }
}
