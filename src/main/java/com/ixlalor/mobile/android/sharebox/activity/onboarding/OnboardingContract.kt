/*
 * Defines the onboarding MVP contract. The View is implemented by the activity. The Presenter
 * receives clicks together with the current screen, plus a permission-accepted signal. The
 * provider creates the interactors that apply the onboarding settings and save a single setting.
 */
package com.ixlalor.mobile.android.sharebox.activity.onboarding

import com.ixlalor.mobile.android.sharebox.domain.onboarding.ApplyOnboardingSettingsInteractor
import com.ixlalor.mobile.android.sharebox.domain.onboarding.SaveOnboardingSettingInteractor
import com.ixlalor.mobile.android.sharebox.ui.base.BasePresenter

interface OnboardingContract {

    interface InteractorProvider {
        fun newApplyOnboardingSettingsInteractor(): ApplyOnboardingSettingsInteractor
        fun newSaveOnboardingSettingInteractor(): SaveOnboardingSettingInteractor
    }

    interface Presenter : BasePresenter<View> {
        fun onClickPositive(screen: OnboardingScreen)
        fun onClickNegative(screen: OnboardingScreen)
        fun onPermissionAccepted()
    }

    interface View {
        fun askPermissionIfRequired()
        fun showNextScreen()
        fun showLastScreen()
        fun showFinish()
    }
}
