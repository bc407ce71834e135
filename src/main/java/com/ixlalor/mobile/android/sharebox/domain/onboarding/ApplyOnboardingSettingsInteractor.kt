package com.ixlalor.mobile.android.sharebox.domain.onboarding

/**
 * Apply settings at the end of the onboarding.
 */
interface ApplyOnboardingSettingsInteractor {

    /**
     * Apply onboarding settings and start background services if needed.
     */
    fun execute()
}
