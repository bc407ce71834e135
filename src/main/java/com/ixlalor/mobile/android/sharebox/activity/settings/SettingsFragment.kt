/*
 * Shows the account settings screen: user details, storage use with its bin share, cache sizes,
 * the states of the PIN code, instant upload and instant delete settings, and buttons that open
 * the sub-settings activities. onViewCreated binds the listeners and paints the config stored in
 * preferences. onRefresh then requests a fresh Config, which onConfigUpdated stores and paints
 * again. Cache sizes are first shown from stored values and then recomputed on background tasks;
 * onDestroyView cancels those Futures and the config operation and removes the transfer-center
 * listener. Emptying the bin and dissociating both go through a confirmation dialog that answers
 * through onActivityResult, keyed by request code.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.preference.PreferenceManager
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication
import com.ixlalor.mobile.android.sharebox.activity.CGUActivity
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment
import com.ixlalor.mobile.android.sharebox.activity.settings.developer.SettingsDeveloperActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.faq.SettingsFaqActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.gallery.SettingsGalleryActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.InstantDeleteSettingsActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.instantupload.SettingsInstantUploadActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.news.SettingsNewsActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.pincode.SettingsPinCodeActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.recoverycryptokey.SettingsRecoverCryptoKeyActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.SettingsTransferCenterActivity
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterAgregator
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger
import com.ixlalor.mobile.android.sharebox.model.bean.AccountSecurityType
import com.ixlalor.mobile.android.sharebox.model.bean.Config
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener
import com.ixlalor.mobile.android.sharebox.operation.core.Operation
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsButtonView
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsInfoView
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsStorageView
import com.ixlalor.mobile.android.sharebox.ui.utils.cancel
import com.ixlalor.mobile.android.sharebox.ui.utils.getColorCompat
import com.ixlalor.mobile.android.sharebox.utils.AndroidUtils
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils
import com.ixlalor.mobile.android.sharebox.utils.TextUtils
import java.io.File
import java.util.concurrent.Future
import kotlin.math.max
import org.jetbrains.anko.alert
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.browse
import org.jetbrains.anko.support.v4.email
import org.jetbrains.anko.support.v4.startActivity

class SettingsFragment :
    MainActivityFragment(),
    TransferCenterAgregator.OnTransferCenterProgressListener {

    /**
     * These lazy delegates read the application's services on first access, not when the fragment
     * is constructed.
     */
    private val appPreference by lazy {
        shareBoxApplication.applicationPreference
    }
    /**
     * Unlike the other delegates this one is internal, so code elsewhere in the module can read it
     * through this fragment.
     */
    internal val preferenceService by lazy {
        shareBoxApplication.preferencesService
    }
    private val configuration by lazy {
        shareBoxApplication.configuration
    }
    private val pathService by lazy {
        shareBoxApplication.pathService
    }
    private val transferCenterAgregator by lazy {
        shareBoxApplication.transferCenterAgregator
    }

    /**
     * Handles kept so that onDestroyView can cancel the work started for this view.
     */
    private var configOperation: Operation? = null
    private var futureCacheSize: Future<*>? = null
    private var futureSyncCacheSize: Future<*>? = null

    /**
     * Built fresh on every read and used as the feedback email body. Five blank lines come first,
     * then the sender label, device brand and model, SDK level and release, app name and version.
     * Paid accounts get an extra line such as "PREMIUM 100Gb", taken from the product size.
     */
    private val configurationDetails: String
        get() = buildString {
            append("\n\n\n\n\n")
            append(getString(R.string.SEND_FROM))
            append(" ")
            append(Build.BRAND)
            append(" ")
            append(Build.MODEL)
            append(" ")
            append("sdk ")
            append(Build.VERSION.SDK_INT)
            append("/")
            append(Build.VERSION.RELEASE)
            append("")
            append(" ")
            append(getString(R.string.APP_NAME))
            append(" ")
            append(AndroidUtils.getVersionName(requireActivity()))
            append(")")
            // Reads the config stored in preferences, so the premium line reflects the last saved
            // config, not a request in flight.
            val config = shareBoxApplication.preferencesService.config
            if (config.paidAccount) {
                append("\n")
                append("PREMIUM ")
                append(config.product.sizeInGb)
                append("Gb")
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_settings, container, false)

    /**
     * Listeners are bound and the stored config is painted before onRefresh runs, so the screen
     * has content while the network result is pending.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindListeners()

        trackingService.trackSettingsScreen()

        // When no config is stored, the fields keep their layout defaults until onConfigUpdated
        // fills them.
        preferenceService.config?.let(::updateConfig)

        // News is hidden for partners. Help is shown to non-partners, and to partners only when a
        // help URL is configured, which is what openHelp then browses.
        view.findViewById<SettingsButtonView>(R.id.buttonNews).setVisible(!configuration.isPartner)
        view.findViewById<SettingsButtonView>(R.id.buttonHelp)
            .setVisible(!configuration.isPartner || configuration.helpUrl.isNotBlank())

        // The developer button always starts hidden. Tapping the version row seven times reveals
        // it (see bindListeners).
        view.findViewById<SettingsButtonView>(R.id.buttonDeveloper).setVisible(false)
        view.findViewById<SettingsButtonView>(R.id.buttonFeedback).setVisible(isValidFeedback)

        // Partners have no crypto key views
        if (configuration.isPartner) {
            view.findViewById<SettingsInfoView>(R.id.info_cryptokey).visibility = View.GONE
            view.findViewById<SettingsButtonView>(R.id.buttonRecoverCryptoKey).visibility = View.GONE
        } else {
            // The recovery button appears only when a crypto key is stored.
            view.findViewById<SettingsButtonView>(R.id.buttonRecoverCryptoKey)
                .setVisible(preferenceService.hasCryptoKey())
        }

        updatePinCodeState()
        updateAutoGalleryUploadState()
        updateInstantDeleteState()

        onRefresh()

        // Each call shows the stored size at once, then starts a background recount.
        calculateCacheSize()
        calculateSyncCacheSize()

        // Opened to show instant upload: scroll down and show a dialog, only once
        arguments?.getBoolean(KEY_SHOW_INSTANT_UPLOAD)?.takeIf { it }?.also {
            // post defers the scroll until after layout, when the developer button's bottom
            // coordinate is measured.
            view.findViewById<ScrollView>(R.id.scrollView).post {
                view.findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, view.findViewById<SettingsButtonView>(R.id.buttonDeveloper).bottom)
            }
            requireActivity().alert(SettingsFragmentFreeUpSpaceAlertClosure).show()
            // Clearing the arguments makes the flag read false if the view is created again, so
            // the scroll and the alert happen only once per fragment instance.
            arguments?.clear()
        }

        // Registered here and removed in onDestroyView, so it is paired with the view lifecycle
        // rather than the fragment lifecycle.
        transferCenterAgregator.addOnTransferCenterProgressListener(this)
    }

    /**
     * The three states are re-read on resume because the sub-settings activities opened from this
     * screen can change them.
     */
    override fun onResume() {
        super.onResume()
        updatePinCodeState()
        updateAutoGalleryUploadState()
        updateInstantDeleteState()
    }

    /**
     * Releases everything onViewCreated started: the progress listener, the latest config
     * operation and both cache-size Futures.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        transferCenterAgregator.removeOnTransferCenterProgressListener(this)
        mOperationService.cancelOperation(configOperation)
        futureSyncCacheSize?.cancel()
        futureCacheSize?.cancel()
    }

    /**
     * Results arrive here from the confirmation dialogs, because each dialog was given this
     * fragment as its target together with a request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CONFIRM_EMPTY_BIN && resultCode == Activity.RESULT_OK) {

            // The bin is emptied with no result listener, and the local config is updated at once
            // without waiting for the server. For example, used 5 GB with 1 GB in the bin becomes
            // used 4 GB with bin 0, which is stored and repainted.
            mOperationService.emptyBin(null)

            val config = preferenceService.config
            config.usedSpace -= config.binSpace
            config.binSpace = 0
            preferenceService.config = config
            updateStorage(config)
            shareBoxApplication.trackingService.trackEvent("SettingsAction", "SettingsClearBin")
        }
        if (requestCode == REQUEST_CODE_CONFIRM_DISSOCIATE && resultCode == Activity.RESULT_OK) {
            onDissociateConfirmed()
        }
    }

    /**
     * Each call overwrites configOperation, so onDestroyView cancels only the most recent request.
     */
    override fun onRefresh() {
        configOperation = mOperationService.config(
            object : BaseOperationResultListener<Config>() {
                override fun operationFinished(operation: Operation, result: Config) {
                    super.operationFinished(operation, result)
                    onConfigUpdated(result)
                }
            },
        )
    }

    /**
     * Feedback counts as valid only if the configured value is non-empty and is either an http(s)
     * URL or a valid email address. The same value drives the button's visibility and
     * openFeedback.
     */
    private val isValidFeedback: Boolean
        get() = configuration.feedBackEmail.isNotEmpty() && (isFeedbackEmail || isFeedbackUrl)

    private val isFeedbackUrl: Boolean
        get() = configuration.feedBackEmail.startsWith("http://") || configuration.feedBackEmail.startsWith("https://")

    private val isFeedbackEmail: Boolean
        get() = TextUtils.isValidEmail(configuration.feedBackEmail)

    /**
     * Each navigation button is bound with bindClick, passing the activity class it targets.
     */
    private fun bindListeners() {
        // navigation
        view?.findViewById<SettingsButtonView>(R.id.buttonNews)?.bindClick(activity, SettingsNewsActivity::class.java)
        view?.findViewById<SettingsButtonView>(R.id.buttonCgu)?.bindClick(activity, CGUActivity::class.java)
        view?.findViewById<SettingsButtonView>(R.id.buttonPinCode)?.bindClick(activity, SettingsPinCodeActivity::class.java)
        view?.findViewById<SettingsButtonView>(R.id.buttonAutoGalleryUpload)?.bindClick(activity, SettingsInstantUploadActivity::class.java)
        view?.findViewById<SettingsButtonView>(R.id.buttonAutoGalleryDelete)?.bindClick(activity, InstantDeleteSettingsActivity::class.java)
        view?.findViewById<SettingsButtonView>(R.id.buttonGallery)?.bindClick(activity, SettingsGalleryActivity::class.java)
        view?.findViewById<SettingsButtonView>(R.id.buttonRecoverCryptoKey)?.bindClick(activity, SettingsRecoverCryptoKeyActivity::class.java)
        view?.findViewById<SettingsButtonView>(R.id.buttonDeveloper)?.bindClick(activity, SettingsDeveloperActivity::class.java)
        view?.findViewById<SettingsButtonView>(R.id.buttonTransferCenter)?.bindClick(activity, SettingsTransferCenterActivity::class.java)

        // Listeners
        view?.findViewById<SettingsButtonView>(R.id.buttonHelp)?.setOnClickListener { openHelp() }
        view?.findViewById<SettingsButtonView>(R.id.buttonFeedback)?.setOnClickListener { openFeedback() }
        view?.findViewById<Button>(R.id.buttonDissociate)?.setOnClickListener { dissociate() }
        view?.findViewById<SettingsButtonView>(R.id.buttonClearCache)?.setOnClickListener { clearCache() }
        view?.findViewById<SettingsButtonView>(R.id.buttonEmptyBin)?.setOnClickListener { emptyBin() }

        // show developer
        var clickCount: Int = 0
        // clickCount is a local variable captured by this lambda, so it restarts at zero each time
        // bindListeners runs. After the seventh click, every further click sets the button visible
        // again.
        view?.findViewById<SettingsInfoView>(R.id.info_version)?.setOnClickListener {
            clickCount++
            if (clickCount >= 7) {
                view?.findViewById<SettingsButtonView>(R.id.buttonDeveloper)?.visibility = View.VISIBLE
            }
        }
        // Sets the initial badge; after that, onTransferProgress refreshes it.
        updateTransferCenterViews()
    }

    override fun onTransferProgress() {
        updateTransferCenterViews()
    }

    /**
     * The badge is visible only when more than zero transfers remain, but its text is updated in
     * every case.
     */
    private fun updateTransferCenterViews() {
        val count = transferCenterAgregator.globalRemaining()
        view?.findViewById<SettingsButtonView>(R.id.buttonTransferCenter)?.setBadgeVisible(count > 0)
        view?.findViewById<SettingsButtonView>(R.id.buttonTransferCenter)?.setBadgeText(count.toString())
    }

    /**
     * The self-ban request is sent with the stored login, password and crypto key and no listener.
     * The user context is cleared straight away without waiting for a reply.
     */
    private fun selfBan() {
        // launch self ban operation
        mOperationService.selfBan(preferenceService.login, preferenceService.password, preferenceService.cryptoKey, null)

        // clear user context
        mOperationService.clearUserContext()

        // go to login page
        val intent: Intent = ShareBoxApplication.loginActivityIntent(requireActivity())
        // CLEAR_TASK together with NEW_TASK drops the existing back stack, so Back cannot return
        // to screens of the signed-out user.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

        // finish setting activity
        activity?.finish()
    }

    /**
     * An active setting shows the ACTIVATED label in the cloud colour; an inactive one shows
     * DESACTIVATED in the desactivated_setting colour. The PIN and instant delete rows use the
     * same scheme.
     */
    private fun updateAutoGalleryUploadState() {
        val instantUpload = appPreference.instantUpload()
        view?.findViewById<SettingsButtonView>(R.id.buttonAutoGalleryUpload)
            ?.setState(
                if (instantUpload) R.string.ACTIVATED else R.string.DESACTIVATED,
                requireContext().getColorCompat(
                    if (instantUpload) {
                        R.color.cloud
                    } else {
                        R.color.desactivated_setting
                    },
                ),
            )
    }

    private fun updateInstantDeleteState() {
        // Read straight from the default shared preferences under a key taken from the string
        // resources. If the key is absent, the value is false.
        val instantDelete = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getString(R.string.key_instant_delete_enabled), false)
        view?.findViewById<SettingsButtonView>(R.id.buttonAutoGalleryDelete)
            ?.setState(
                if (instantDelete) R.string.ACTIVATED else R.string.DESACTIVATED,
                requireContext().getColorCompat(
                    if (instantDelete) {
                        R.color.cloud
                    } else {
                        R.color.desactivated_setting
                    },
                ),
            )
        // The instant delete row is enabled only while instant upload is on, even if the instant
        // delete preference itself is stored as true.
        view?.findViewById<SettingsButtonView>(R.id.buttonAutoGalleryDelete)?.isEnabled = appPreference.instantUpload()
    }

    private fun updatePinCodeState() {
        val hasPinCode = preferenceService.hasPinCode()
        view?.findViewById<SettingsButtonView>(R.id.buttonPinCode)
            ?.setState(
                if (hasPinCode) R.string.ACTIVATED else R.string.DESACTIVATED,
                requireContext().getColorCompat(
                    if (hasPinCode) {
                        R.color.cloud
                    } else {
                        R.color.desactivated_setting
                    },
                ),
            )
    }

    /**
     * The config is saved before painting, so the next onViewCreated paints this config from
     * preferences.
     */
    private fun onConfigUpdated(config: Config) {
        preferenceService.config = config
        updateConfig(config)
    }

    /**
     * The lint check is suppressed because the version label is built by concatenating "v." with
     * the version name.
     */
    @SuppressLint("SetTextI18n")
    private fun updateConfig(config: Config) {
        view?.findViewById<SettingsInfoView>(R.id.info_firstname)?.setValueText(config.userFirstName)
        view?.findViewById<SettingsInfoView>(R.id.info_email)?.setValueText(config.userMail)
        view?.findViewById<SettingsInfoView>(R.id.info_lastname)?.setValueText(config.userLastName)
        updateStorage(config)
        view?.findViewById<SettingsInfoView>(R.id.info_version)?.setValueText("v." + AndroidUtils.getVersionName(requireActivity()))
        view?.findViewById<SettingsInfoView>(R.id.info_cryptokey)?.setValueText(
            when (config.securityType) {
                AccountSecurityType.MANUAL -> R.string.CRYPTOKEY_TYPE_MANUAL
                else -> R.string.CRYPTOKEY_TYPE_AUTO
            },
        )
    }

    /**
     * A negative maxSpace means unlimited storage. The max label reads UNLIMITED, the progress is
     * set to (1, 0, 0) and the available legend is hidden.
     */
    private fun updateStorage(config: Config) {

        view?.findViewById<SettingsStorageView>(R.id.info_storage)
            ?.setStorageMax(
                if (config.maxSpace < 0) {
                    getString(R.string.UNLIMITED)
                } else {
                    Formatter.formatFileSize(activity, config.maxSpace)
                },
            )
        view?.findViewById<SettingsStorageView>(R.id.info_storage)
            ?.setStorageUsed(getString(R.string.STORAGE_USED, Formatter.formatFileSize(activity, config.usedSpace)))
        if (config.maxSpace < 0) {
            view?.findViewById<SettingsStorageView>(R.id.info_storage)?.setStorageProgress(1, 0, 0)
            view?.findViewById<SettingsStorageView>(R.id.info_storage)?.setLegendAvailableVisible(false)
        } else {
            // The second and third progress arguments differ by the bin's converted share, so the
            // two layers of the bar separate the space used without the bin from the space used
            // including it.
            val ints = FormatUtils.transformSizeToInts(config.maxSpace, config.usedSpace)
            // A negative converted bin value is clamped to zero, so the first layer never exceeds
            // the second.
            val binValue = max(0, FormatUtils.transformSizeToInts(config.maxSpace, config.binSpace)[1])
            view?.findViewById<SettingsStorageView>(R.id.info_storage)
                ?.setStorageProgress(ints[0], ints[1] - binValue, ints[1])
            val storageProgress = view?.findViewById<SettingsStorageView>(R.id.info_storage)
            storageProgress?.setLegendDrawables(
                R.drawable.bg_storage_progressbar_default, 14, R.drawable.bg_storage_progressbar_firstprogress, 16,
                R.drawable.bg_storage_progressbar_secondprogress, 16,
            )
            storageProgress?.setLegendAvailableVisible(true)
            // Available space is max minus used, floored at zero. For example, a 10 GB limit with
            // 12 GB used shows 0 rather than a negative size.
            storageProgress?.setLegendAvailable(
                getString(R.string.LEGEND_SPACE_AVAILABLE, Formatter.formatFileSize(activity, (config.maxSpace - config.usedSpace).coerceAtLeast(0L))),
            )
        }
        // The bin and used legends are set in both branches. The used legend leaves the bin out: 5
        // GB used with 1 GB in the bin shows 4 GB.
        val storageProgress = view?.findViewById<SettingsStorageView>(R.id.info_storage)
        storageProgress?.setLegendBin(
            getString(R.string.LEGEND_SPACE_BIN, Formatter.formatFileSize(activity, config.binSpace)),
        )
        storageProgress?.setLegendUsed(
            getString(
                R.string.LEGEND_SPACE_USED,
                Formatter.formatFileSize(
                    activity,
                    config.usedSpace - config.binSpace,
                ),
            ),
        )
        // The bin legend and the empty-bin button appear only when the account uses a bin.
        storageProgress?.setLegendBinVisible(config.useBin)
        view?.findViewById<SettingsButtonView>(R.id.buttonEmptyBin)?.setVisible(config.useBin)
    }

    /**
     * The dialog's answer comes back through onActivityResult under
     * REQUEST_CODE_CONFIRM_EMPTY_BIN.
     */
    private fun emptyBin() {
        BasicDialogFragment.confirmWarning(getString(R.string.EMPTY_BIN_CONFIRMATION), R.string.DELETE).also {
            it.setTargetFragment(this, REQUEST_CODE_CONFIRM_EMPTY_BIN)
        }.show(fragmentManager, "confirm_empty_bin")
    }

    private fun clearCache() {
        // The button stays disabled until setCacheUsed receives a non-negative size and enables it
        // again.
        view?.findViewById<SettingsButtonView>(R.id.buttonClearCache)?.isEnabled = false
        clearCacheDisk()
    }

    internal fun setCacheUsed(used: Long) {
        ShareBoxLogger.d(this, "setCacheUsed: $used")
        // A value of -1 or less means the size is not known yet. The row shows LOADING and
        // clearing stays disabled.
        if (used <= -1) {
            view?.findViewById<SettingsButtonView>(R.id.buttonClearCache)?.isEnabled = false
            view?.findViewById<SettingsInfoView>(R.id.info_cache)?.setValueText(R.string.LOADING)
        } else {
            view?.findViewById<SettingsButtonView>(R.id.buttonClearCache)?.isEnabled = true
            view?.findViewById<SettingsInfoView>(R.id.info_cache)?.setValueText(Formatter.formatFileSize(activity, used))
        }
    }

    internal fun setCacheSyncUsed(used: Long) {
        ShareBoxLogger.d(this, "setCacheSyncUsed: $used")
        // Same -1 convention as setCacheUsed, but this row has no button to toggle.
        if (used <= -1) {
            view?.findViewById<SettingsInfoView>(R.id.info_favorite)?.setValueText(R.string.LOADING)
        } else {
            view?.findViewById<SettingsInfoView>(R.id.info_favorite)?.setValueText(Formatter.formatFileSize(activity, used))
        }
    }

    private fun calculateSyncCacheSize() {
        setCacheSyncUsed(preferenceService.cacheSyncUsed)
        // The Future is kept so that onDestroyView can cancel the recount.
        futureSyncCacheSize = doAsync(task = SettingsFragmentCalculateSyncCacheSizeClosure(this))
    }

    internal fun calculateCacheSize() {
        setCacheUsed(preferenceService.cacheUsed)
        futureCacheSize = doAsync(task = SettingsFragmentCalculateCacheSizeClosure(this))
    }

    /**
     * Lists the private cache directory and splits the files by whether their name, read as an
     * integer, is one of the item ids that have a sync state. With sync true it returns those
     * files; with false it returns the rest. For example, with ids {12} and files "12", "40" and
     * "tmp", true gives [12] and false gives [40]. Files whose names are not numbers are left out
     * of both lists, and a null listing gives an empty list.
     */
    internal fun getCacheFiles(sync : Boolean): List<File> {
        val result = mutableListOf<File>()
        val itemIdsWithSyncState = databaseService.itemIdsWithSyncState
        pathService.privateCacheDir.listFiles()?.forEach { file ->
            try {
                val syncFile = itemIdsWithSyncState.contains(file.name.toInt())
                if (syncFile && sync) {
                    result.add(file)
                } else if (!syncFile && !sync) {
                    result.add(file)
                }
            } catch (e: NumberFormatException) {
                // ignore files whose name is not an item id
            }
        }
        return result
    }

    private fun clearCacheDisk() {
        // The returned Future is not stored, so onDestroyView does not cancel this task.
        doAsync(task = SettingsFragmentClearCacheDiskClosure(this))
    }

    private fun dissociate() {
        BasicDialogFragment
            .confirmWarning(getString(R.string.DISSOCIATION_CONFIRM), R.string.DISSOCIATE)
            .also {
                // The answer comes back through onActivityResult under
                // REQUEST_CODE_CONFIRM_DISSOCIATE.
                it.setTargetFragment(this, REQUEST_CODE_CONFIRM_DISSOCIATE)
            }.show(fragmentManager, "confirm_dissociate")
    }

    private fun onDissociateConfirmed() {
        // The button is disabled before selfBan so it cannot be pressed again while the screen is
        // being replaced by the login page.
        view?.findViewById<Button>(R.id.buttonDissociate)?.isEnabled = false
        selfBan()
        shareBoxApplication.trackingService.trackEvent("SettingsAction", "SettingsDissociate")
    }

    private fun openFeedback() {
        // The URL check runs first, so a URL value always opens the browser. The email branch is
        // used only for a valid address.
        if (this.isValidFeedback) {
            if (this.isFeedbackUrl) {
                browse(configuration.feedBackEmail)
            } else if (this.isFeedbackEmail) {
                // Paid accounts get " - PREMIUM" added to the subject. The body is
                // configurationDetails, which starts with blank lines for the user's message.
                var subject = getString(R.string.FEEDBACK_MAIL_OBJECT, getString(R.string.APP_NAME))
                if (shareBoxApplication.preferencesService.config.paidAccount) {
                    subject += " - PREMIUM"
                }
                email(configuration.feedBackEmail, subject, configurationDetails)
            }
        }
    }

    private fun openHelp() {
        // A configured help URL takes priority; otherwise the built-in FAQ activity opens.
        if (configuration.helpUrl.isNotBlank()) {
            browse(configuration.helpUrl)
        } else {
            startActivity<SettingsFaqActivity>()
        }
    }

    companion object {
        private const val KEY_SHOW_INSTANT_UPLOAD = "KEY_SHOW_INSTANT_UPLOAD"
        /**
         * The two request codes only need to differ, so onActivityResult can tell the two
         * confirmation dialogs apart.
         */
        private const val REQUEST_CODE_CONFIRM_EMPTY_BIN = 1640
        private const val REQUEST_CODE_CONFIRM_DISSOCIATE = 1132
        /**
         * A null or false argument leaves the flag unset in effect, because getBoolean then
         * returns false and the scroll and alert are skipped.
         */
        fun newInstance(showInstantUpload: Boolean?): SettingsFragment = SettingsFragment().apply {
            arguments = bundleOf(KEY_SHOW_INSTANT_UPLOAD to showInstantUpload)
        }
    }
}
