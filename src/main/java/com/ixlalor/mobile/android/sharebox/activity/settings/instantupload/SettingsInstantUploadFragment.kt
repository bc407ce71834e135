/*
 * Runs the instant-upload settings screen using two checkbox views backed by
 * ApplicationPreference: one turns instant upload on or off, the other limits it to Wi-Fi.
 * Checking the first box without storage write permission asks for it first, and the permission
 * callback either finishes the switch through onInstantUploadSwitchClick or unchecks the box.
 * onInstantUploadSwitchClick saves the flag, shows or hides the Wi-Fi box, and schedules or
 * cancels the upload jobs. appPreference is assigned in onCreate, so every view callback relies on
 * that having run first.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantupload

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference
import com.ixlalor.mobile.android.sharebox.service.android.InstantDeleteJobService
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadJobService
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadService
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsCbxView
import com.ixlalor.mobile.android.sharebox.ui.utils.handlePermissionRequestResult
import com.ixlalor.mobile.android.sharebox.ui.utils.hasPermission
import com.ixlalor.mobile.android.sharebox.ui.utils.isConnectedToWifi

class SettingsInstantUploadFragment : MainActivityFragment() {

    private lateinit var appPreference: ApplicationPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appPreference = shareBoxApplication.applicationPreference
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater
            .inflate(R.layout.fragment_settings_instant_upload, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeSwitchInstantUpload()
        initializeSwitchInstantUploadWifi()

        requireView().findViewById<SettingsCbxView>(R.id.checkBoxInstantUpload)
                .setExplain(getString(R.string.INSTANT_UPLOAD_EXPLAIN, getString(R.string.APP_NAME)))

        // The Wi-Fi box is visible only while instant upload is on; onInstantUploadSwitchClick
        // changes this later.
        requireView().findViewById<SettingsCbxView>(R.id.checkBoxOnWiFi).setVisible(appPreference.instantUpload())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_PERMISSION_STORAGE -> {
                // When the permission is granted, the lambda completes the enable that the
                // checkbox listener put off while asking for permission.
                handlePermissionRequestResult(grantResults, WRITE_EXTERNAL_STORAGE, R.string.storage_permission_refused, R.string.go_to_app_settings) {
                    onInstantUploadSwitchClick(true)
                }
                // On refusal the user's check is undone, while an empty result array leaves the
                // box as it is.
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    requireView().findViewById<SettingsCbxView>(R.id.checkBoxInstantUpload).isChecked = false
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Listeners are cleared so that later changes to the boxes no longer run the settings
        // logic.
        requireView().findViewById<SettingsCbxView>(R.id.checkBoxInstantUpload).setOnCheckedChangeListener(null)
        requireView().findViewById<SettingsCbxView>(R.id.checkBoxOnWiFi).setOnCheckedChangeListener(null)
    }

    private fun initializeSwitchInstantUpload() {
        requireView().findViewById<SettingsCbxView>(R.id.checkBoxInstantUpload).apply {
            // With parent state saving off, the framework does not restore an old checked state
            // over the preference value set on the next line.
            isSaveFromParentEnabled = false
            isChecked = appPreference.instantUpload()
            setOnCheckedChangeListener { _, isChecked ->

                if (isChecked) {
                    val context: Context? = this.context
                    context?.let {
                        // Without the permission, nothing is saved here: the box stays checked on
                        // screen until onRequestPermissionsResult confirms or reverts it.
                        if (!it.hasPermission(WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE), REQUEST_CODE_PERMISSION_STORAGE)
                            return@setOnCheckedChangeListener
                        }
                    }
                }
                // Unchecking, or checking while the permission is already held or the context is
                // null, goes straight to the shared handler.
                onInstantUploadSwitchClick(isChecked)
            }
        }
    }

    private fun initializeSwitchInstantUploadWifi() {
        requireView().findViewById<SettingsCbxView>(R.id.checkBoxOnWiFi).isSaveFromParentEnabled = false
        requireView().findViewById<SettingsCbxView>(R.id.checkBoxOnWiFi).isChecked = appPreference.instantUploadWifi()
        requireView().findViewById<SettingsCbxView>(R.id.checkBoxOnWiFi).setOnCheckedChangeListener { _, isChecked ->
            appPreference.putInstantUploadWifi(isChecked)
            // For example, turning Wi-Fi-only on while on mobile data cancels uploads in progress.
            // The job is rescheduled in every case so it picks up the new preference.
            if (isChecked && !requireContext().isConnectedToWifi()) {
                InstantUploadService.cancelAll(requireContext())
            }
            InstantUploadJobService.scheduleAndStart(requireContext())

            shareBoxApplication.trackingService.trackEvent("SettingsAction", "SettingsSetupCameraUploadWifiOnly", if (isChecked) "ON" else "OFF")
        }
    }

    fun onInstantUploadSwitchClick(isChecked: Boolean) {
        // Sets the box to the value being saved, which matters when this is called from the
        // permission result.
        requireView().findViewById<SettingsCbxView>(R.id.checkBoxInstantUpload).isChecked = isChecked
        appPreference.putInstantUpload(isChecked)
        if (isChecked) {
            requireView().findViewById<SettingsCbxView>(R.id.checkBoxOnWiFi).setVisible(true)
            // If Wi-Fi-only is set and there is no Wi-Fi, the user is told uploads wait for Wi-Fi.
            // Otherwise they are told uploading starts now. The job is scheduled either way.
            if (appPreference.instantUploadWifi() && !requireContext().isConnectedToWifi()) {
                view?.let { view ->
                    Snackbar.make(view, R.string.INSTANT_UPLOAD_DELAYED_UNTIL_WIFI, Snackbar.LENGTH_LONG)
                            .show()
                }
            } else {
                view?.let { view ->
                    Snackbar.make(view, R.string.INSTANT_UPLOAD_UPLOADING_FULL, Snackbar.LENGTH_SHORT)
                            .show()
                }
            }
            //trigger instant upload
            InstantUploadJobService.scheduleAndStart(requireContext())
        } else {
            requireView().findViewById<SettingsCbxView>(R.id.checkBoxOnWiFi).setVisible(false)
            // Disabling resets Wi-Fi-only to true in both the box and the preference.
            requireView().findViewById<SettingsCbxView>(R.id.checkBoxOnWiFi).isChecked = true
            appPreference.putInstantUploadWifi(true)

            // Also clears the stored instant-upload file records, turns off the instant-delete
            // setting, and stops the delete job, the upload service and the upload job.
            databaseService.clearInstantUploadFiles()
            PreferenceManager.getDefaultSharedPreferences(activity).edit().apply {
                putBoolean(getString(R.string.key_instant_delete_enabled), false)
                apply()
            }
            InstantDeleteJobService.cancel(requireContext())
            InstantUploadService.stop(requireContext())
            //cancel instant upload
            InstantUploadJobService.cancel(requireContext())
        }
        shareBoxApplication.trackingService.trackEvent("SettingsAction", "SettingsSetupCameraUpload", if (isChecked) "ON" else "OFF")
    }

    companion object {

        /**
         * Matched in onRequestPermissionsResult to recognise the storage permission request made
         * by the instant-upload checkbox.
         */
        private const val REQUEST_CODE_PERMISSION_STORAGE = 123

    }

}
