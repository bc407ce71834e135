/*
 * Stores one boolean per onboarding screen: three screens go through ApplicationPreference
 * setters, while AUTO_CLEAN_UP writes directly into the default shared preferences under the
 * instant-delete key that ApplyOnboardingSettingsInteractorImpl reads. Saving only records the
 * choice; no job is scheduled until the apply interactor runs.
 */
package com.ixlalor.mobile.android.sharebox.domain.onboarding.impl

import android.content.Context
import android.preference.PreferenceManager
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.activity.onboarding.OnboardingScreen
import com.ixlalor.mobile.android.sharebox.domain.onboarding.SaveOnboardingSettingInteractor
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference

/**
 * Implement the [SaveOnboardingSettingInteractor] interactor.
 */
class SaveOnboardingSettingInteractorImpl(private val context: Context, private val applicationPreference: ApplicationPreference) : SaveOnboardingSettingInteractor {

    /**
     * Save from a selected [screen] and a [value]
     */
    override fun execute(screen: OnboardingScreen, value: Boolean) {
        when (screen) {
            OnboardingScreen.AUTO_UPLOAD -> applicationPreference.putInstantUpload(value)

            OnboardingScreen.NETWORK_PREFERENCE -> applicationPreference.putInstantUploadWifi(value)

            OnboardingScreen.AUTO_CLEAN_UP -> {
                val noEditPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                val prefsEditor = noEditPrefs.edit()
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a following read by the apply interactor already sees the new
                // value.
                prefsEditor.putBoolean(context.getString(R.string.key_instant_delete_enabled), value).apply()
            }

            OnboardingScreen.END -> applicationPreference.putHasFinishedOnboarding(value)
        }
    }
}
