/*
 * Drives the onboarding flow. Each button press first saves the user's choice for the current
 * screen through a new save interactor, then tells the view where to go. The view is held only
 * between attach and detach, so presses while detached still save but move nothing. Settings are
 * applied once, on confirming END.
 */
package com.ixlalor.mobile.android.sharebox.activity.onboarding

internal class OnboardingPresenterImpl(private val interactorProvider: OnboardingContract.InteractorProvider) : OnboardingContract.Presenter {

    private var view: OnboardingContract.View? = null

    override fun onViewAttached(view: OnboardingContract.View) {
        this.view = view
    }

    override fun onViewDetached() {
        view = null
    }

    override fun onDestroy() = onViewDetached()

    override fun onClickPositive(screen: OnboardingScreen) {
        interactorProvider.newSaveOnboardingSettingInteractor().execute(screen, true)

        when (screen) {
            // Accepting auto upload does not advance yet; onPermissionAccepted moves on once the
            // view reports the permission granted.
            OnboardingScreen.AUTO_UPLOAD -> view?.askPermissionIfRequired()
            OnboardingScreen.NETWORK_PREFERENCE -> view?.showNextScreen()
            OnboardingScreen.AUTO_CLEAN_UP -> view?.showNextScreen()
            OnboardingScreen.END -> {
                interactorProvider.newApplyOnboardingSettingsInteractor().execute()
                view?.showFinish()
            }
        }
    }

    override fun onClickNegative(screen: OnboardingScreen) {
        interactorProvider.newSaveOnboardingSettingInteractor().execute(screen, false)

        when (screen) {
            // Declining auto upload skips the network and clean-up screens and jumps to the last
            // one.
            OnboardingScreen.AUTO_UPLOAD -> view?.showLastScreen()
            OnboardingScreen.NETWORK_PREFERENCE -> view?.showNextScreen()
            OnboardingScreen.AUTO_CLEAN_UP -> view?.showNextScreen()
            OnboardingScreen.END -> throw IllegalStateException("Negative should not be shown at this point")
        }
    }

    override fun onPermissionAccepted() {
        view?.showNextScreen()
    }
}
