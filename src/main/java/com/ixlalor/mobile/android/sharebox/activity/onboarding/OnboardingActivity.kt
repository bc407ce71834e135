/*
 * Runs the first-launch walkthrough as a pager of four fixed pages whose order must match the
 * OnboardingScreen declaration order. The activity is a passive view: button clicks go to the
 * presenter along with the current screen, and the presenter answers through showNextScreen,
 * showLastScreen, showFinish or askPermissionIfRequired. The screen field tracks the displayed
 * page separately from the pager and is saved across recreation. A storage permission result is
 * routed back to the presenter as a repeated positive click on the auto-upload page.
 */
package com.ixlalor.mobile.android.sharebox.activity.onboarding

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.widget.TextView
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.R.drawable.*
import com.ixlalor.mobile.android.sharebox.R.string.*
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity
import com.ixlalor.mobile.android.sharebox.activity.onboarding.OnboardingScreen.*
import com.ixlalor.mobile.android.sharebox.activity.onboarding.OnboardingScreenFragment.Companion.newInstance
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication
import com.ixlalor.mobile.android.sharebox.ui.base.BasePresenterActivity
import com.ixlalor.mobile.android.sharebox.ui.base.PresenterFactory
import com.ixlalor.mobile.android.sharebox.ui.utils.handlePermissionRequestResult
import com.ixlalor.mobile.android.sharebox.ui.utils.hasPermission
import org.jetbrains.anko.sdk21.listeners.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.onPageChangeListener
import org.jetbrains.anko.textResource

class OnboardingActivity : BasePresenterActivity<OnboardingContract.Presenter,
        OnboardingContract.View>(), OnboardingContract.View {

    /**
     * Current page as an enum value. It is kept in step with the pager only by showNextScreen and
     * showLastScreen, never by page-change events.
     */
    private lateinit var screen: OnboardingScreen

    private val buttonNegative get() = findViewById<TextView>(R.id.buttonNegative)
    private val buttonPositive get() = findViewById<TextView>(R.id.buttonPositive)
    private val viewPager get() = findViewById<NoSwipeViewPager>(R.id.viewPager)
    private val viewPagerIndicator get() = findViewById<com.rd.PageIndicatorView>(R.id.viewPagerIndicator)

    companion object {
        private const val KEY_SCREEN = "KEY_SCREEN"

        /**
         * Matched in onRequestPermissionsResult so that only this request's result is handled.
         */
        private const val REQUEST_CODE_STORAGE_PERMISSION = 123
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        // After recreation the saved screen is restored. On a fresh start it defaults to
        // AUTO_UPLOAD, which matches the first fragment built in setupViewPager.
        screen = savedInstanceState?.getSerializable(KEY_SCREEN) as OnboardingScreen?
                ?: AUTO_UPLOAD

        // Must come after screen is assigned, because setupViewPager labels the buttons from it.
        setupViewPager()
        // Both clicks pass the current screen, so the presenter chooses the action for each page.
        buttonNegative.onClick { presenter.onClickNegative(screen) }
        buttonPositive.onClick { presenter.onClickPositive(screen) }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun askPermissionIfRequired() {
        // On API 23 and above the storage permission must be granted at runtime. Below that level,
        // or when it is already held, the presenter is told at once that permission is accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !hasPermission(WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE), REQUEST_CODE_STORAGE_PERMISSION)
        } else {
            presenter.onPermissionAccepted()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // The trailing lambda replays the positive action with AUTO_UPLOAD named explicitly,
            // instead of reading the screen field.
            handlePermissionRequestResult(grantResults, WRITE_EXTERNAL_STORAGE,
                    R.string.storage_permission_refused, R.string.go_to_app_settings) {
                presenter.onClickPositive(AUTO_UPLOAD)
            }
        }
    }

    override fun showNextScreen() {
        val viewPager = findViewById<NoSwipeViewPager>(R.id.viewPager)
        // Moves the pager and the enum forward together. For example, from NETWORK_PREFERENCE at
        // position 1, both advance to index 2. The precondition is that screen is not the last
        // value, because values()[position + 1] has no entry past it.
        viewPager.currentItem = viewPager.currentItem + 1
        screen = OnboardingScreen.values()[screen.position + 1]
    }

    override fun showLastScreen() {
        val viewPager = findViewById<NoSwipeViewPager>(R.id.viewPager)
        // With no adapter set, nothing changes. Otherwise it jumps to page count - 1 (3 for four
        // pages) and marks screen as END.
        viewPager.adapter?.let {
            viewPager.currentItem = it.count - 1
            screen = END
        }
    }

    override fun showFinish() {
        // Finishing removes the walkthrough from the back stack once MainActivity starts.
        startActivity<MainActivity>()
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // outState may be null, in which case nothing is saved and onCreate falls back to
        // AUTO_UPLOAD.
        outState?.putSerializable(KEY_SCREEN, screen)
    }

    override fun getPresenterFactory(): PresenterFactory<OnboardingContract.Presenter> {
        // The cast assumes the application object is a ShareBoxApplication and throws otherwise.
        val sharedPrefs = (application as ShareBoxApplication).applicationPreference
        return PresenterFactoryImpl(this, sharedPrefs)
    }

    private fun setupViewPager() {
        // Each page fragment gets an icon, a title resource and a description string. Two of the
        // descriptions have the app name formatted in here.
        val autoUploadFragment = newInstance(
            ic_image,
            onboarding_auto_upload_title,
            getString(onboarding_auto_upload_description, getString(APP_NAME))
        )

        val networkPreferenceFragment = newInstance(
            ic_wifi,
            onboarding_network_preference_title,
            getString(
                onboarding_network_preference_description,
                getString(APP_NAME)
            )
        )

        val autoFreeUpFragment = newInstance(
            ic_sos_clean,
            onboarding_auto_free_up_title,
            getString(onboarding_auto_free_up_description)
        )

        val welcomeFragment = newInstance(
            ic_app_logo,
            onboarding_welcome_title,
            getString(onboarding_welcome_description),
            true
        )

        // List order is page order. Page indexes are turned into enum values with values()[index],
        // so this list must follow OnboardingScreen's declaration order.
        viewPager.adapter = PageAdapter(
            supportFragmentManager,
            listOf(
                autoUploadFragment,
                networkPreferenceFragment,
                autoFreeUpFragment,
                welcomeFragment
            )
        )

        viewPager.onPageChangeListener {
            // Page changes update only the indicator and the button labels. The screen field is
            // left alone.
            onPageSelected {
                viewPagerIndicator.setSelection(it)
                setTextButton(OnboardingScreen.values()[it])
            }
        }

        // Labels the buttons for the starting screen without waiting for a page change.
        setTextButton(screen)
    }

    fun setTextButton(screen: OnboardingScreen) {
        // NETWORK_PREFERENCE gets wifi-only and wifi-and-data labels. END gets a single
        // get-started button, with the negative button hidden. Every other screen gets the default
        // pair.
        when(screen) {
            NETWORK_PREFERENCE -> {
                buttonPositive.textResource = R.string.onboarding_button_wifi_only
                buttonNegative.textResource = R.string.onboarding_button_wifi_and_data
            }
            END -> {
                buttonPositive.textResource = R.string.onboarding_button_get_started
                buttonNegative.visibility = View.GONE
            }
            else -> {
                buttonPositive.textResource = R.string.onboarding_positive_button_default
                buttonNegative.textResource = R.string.onboarding_negative_button_default
            }
        }
    }

    /**
     * Serves a prebuilt fragment list. getItem returns those same instances by index instead of
     * creating new ones.
     */
    private class PageAdapter(fragmentManager: FragmentManager, private val fragments: List<Fragment>)
        : FragmentPagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment = fragments[position]
        override fun getCount(): Int = fragments.size
    }

    /**
     * Builds the presenter on an interactor provider that holds the context and preferences.
     */
    private class PresenterFactoryImpl(private val context: Context,
                                       private val applicationPreference: ApplicationPreference) : PresenterFactory<OnboardingContract.Presenter> {

        override fun create(): OnboardingContract.Presenter =
                OnboardingPresenterImpl(OnboardingInteractorProvider(context, applicationPreference))
    }

    /**
     * super is not called, so the default finish on back never runs.
     */
    override fun onBackPressed() {
        // User can't go back on the onboarding screen.
    }
}
