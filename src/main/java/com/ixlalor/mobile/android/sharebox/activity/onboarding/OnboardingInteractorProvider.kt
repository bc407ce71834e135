/*
 * Hands the onboarding presenter its interactors, building a new save or apply implementation on
 * every call from the same Context and ApplicationPreference, so no interactor instance is ever
 * reused between calls.
 */
package com.ixlalor.mobile.android.sharebox.activity.onboarding

import android.content.Context
import com.ixlalor.mobile.android.sharebox.domain.onboarding.ApplyOnboardingSettingsInteractor
import com.ixlalor.mobile.android.sharebox.domain.onboarding.SaveOnboardingSettingInteractor
import com.ixlalor.mobile.android.sharebox.domain.onboarding.impl.ApplyOnboardingSettingsInteractorImpl
import com.ixlalor.mobile.android.sharebox.domain.onboarding.impl.SaveOnboardingSettingInteractorImpl
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference

internal class OnboardingInteractorProvider(
    private val context: Context,
    private val applicationPreference: ApplicationPreference
) : OnboardingContract.InteractorProvider {

    /**
     * The presenter asks for this only when the END screen is confirmed, after the choice for that
     * screen has been saved.
     */
    override fun newApplyOnboardingSettingsInteractor(): ApplyOnboardingSettingsInteractor =
        ApplyOnboardingSettingsInteractorImpl(context, applicationPreference)

    override fun newSaveOnboardingSettingInteractor(): SaveOnboardingSettingInteractor =
        SaveOnboardingSettingInteractorImpl(context, applicationPreference)
}
