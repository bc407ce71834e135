package com.ixlalor.mobile.android.sharebox.domain.onboarding

import com.ixlalor.mobile.android.sharebox.activity.onboarding.OnboardingScreen

/**
 * Interactor to save onboarding setting.
 */
interface SaveOnboardingSettingInteractor {

    /**
     * Save from a selected [screen] and a [value]
     */
    fun execute(screen: OnboardingScreen, value: Boolean)
}
