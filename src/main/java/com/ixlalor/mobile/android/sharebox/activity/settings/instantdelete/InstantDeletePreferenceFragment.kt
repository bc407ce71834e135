/*
 * Builds the instant-delete settings screen from an XML resource. A switch enables the size seek
 * bar and schedules or cancels InstantDeleteJobService, and the seek bar's summary shows its value
 * as a file size in steps of 100 MB. The "clean storage now" preference opens
 * CleanUpStorageDialogFragment. If the context lacks write-external-storage permission, it asks
 * for that permission first, and after the result it runs the same click listener again.
 * Preference changes are observed only between onResume and onPause, and newInstance can ask for
 * the dialog to open on first creation.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.SeekBarPreference
import android.support.v7.preference.SwitchPreferenceCompat
import android.text.format.Formatter
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.cleanupstorage.CleanUpStorageDialogFragment
import com.ixlalor.mobile.android.sharebox.service.android.InstantDeleteJobService
import com.ixlalor.mobile.android.sharebox.ui.utils.handlePermissionRequestResult
import com.ixlalor.mobile.android.sharebox.ui.utils.hasPermission
import org.jetbrains.anko.bundleOf

class InstantDeletePreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Resolved on first use, which must come after addPreferencesFromResource; before that the
     * screen is null and the cast throws.
     */
    private val seekBar: SeekBarPreference by lazy {
        preferenceScreen?.findPreference(getString(R.string.key_clean_from_size)) as SeekBarPreference
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference_instant_delete)

        val enabledSwitch = preferenceScreen?.findPreference(getString(R.string.key_instant_delete_enabled)) as SwitchPreferenceCompat
        seekBar.summary = seekBar.formatSize(requireContext())

        // Only the initial state is set here; later toggles are mirrored in
        // onSharedPreferenceChanged.
        seekBar.isEnabled = enabledSwitch.isChecked

        val cleanUpStorageNowPreference = preferenceScreen?.findPreference(getString(R.string.key_clean_storage_now))
        cleanUpStorageNowPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val context = context
            // Without a context the permission cannot be checked, so the dialog is shown directly.
            if (context != null && !context.hasPermission(WRITE_EXTERNAL_STORAGE)) {
                // The outcome arrives in onRequestPermissionsResult, which runs this listener
                // again.
                requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE), REQUEST_CODE_PERMISSION_STORAGE)
            } else {
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    val tag = CleanUpStorageDialogFragment::class.java.name
                    // A dialog already attached under this tag, for example after a second tap,
                    // stops a duplicate from being added.
                    if (fragmentManager.findFragmentByTag(tag) == null) {
                        val fragment = CleanUpStorageDialogFragment::class.java.getConstructor().newInstance()
                        fragment.show(fragmentManager, tag)
                    }
                }
            }
            // Returning true marks the click as handled.
            true
        }

        // Open clean storage dialog if necessary.
        arguments?.let { args ->
            if (savedInstanceState == null && args.getBoolean(KEY_SHOW_CLEAN_STORAGE) && cleanUpStorageNowPreference != null) {
                cleanUpStorageNowPreference.onPreferenceClickListener?.onPreferenceClick(cleanUpStorageNowPreference)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister call in onPause, so the listener is active only while the
        // fragment is resumed.
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSION_STORAGE) {
            // The block runs the clean-now click listener again, and that listener's own
            // permission check decides between asking again and showing the dialog.
            handlePermissionRequestResult(grantResults, WRITE_EXTERNAL_STORAGE, R.string.storage_permission_refused, R.string.go_to_app_settings) {
                // Show clean storage dialog.
                val cleanUpStorageNowPreference = preferenceScreen?.findPreference(getString(R.string.key_clean_storage_now))
                cleanUpStorageNowPreference?.onPreferenceClickListener?.onPreferenceClick(cleanUpStorageNowPreference)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Keys not on this screen yield null and are ignored; matching is by preference type, so
        // any switch or seek bar here is treated alike.
        preferenceScreen?.findPreference(key)?.let { preference ->
            when (preference) {
                is SwitchPreferenceCompat -> {
                    seekBar.isEnabled = preference.isChecked
                    if(preference.isChecked) {
                        InstantDeleteJobService.schedule(requireContext())
                    } else {
                        InstantDeleteJobService.cancel(requireContext())
                    }
                }
                is SeekBarPreference -> preference.summary = preference.formatSize(requireContext())
            }
        }
    }

    /**
     * Converting to Long before multiplying keeps large values from overflowing Int; for example,
     * value 5 gives 5 × 104,857,600 = 524,288,000 bytes before formatting.
     */
    private fun SeekBarPreference.formatSize(context: Context): String = Formatter.formatFileSize(context, value.toLong() * ONE_HUNDRED_MEGABYTES)

    companion object {
        private const val KEY_SHOW_CLEAN_STORAGE = "KEY_SHOW_CLEAN_STORAGE"

        // Identifies this request when results come back in onRequestPermissionsResult.
        private const val REQUEST_CODE_PERMISSION_STORAGE = 123

        // With showCleanStorage true, the first onCreatePreferences triggers the clean-now
        // listener, which shows the dialog or requests permission.
        fun newInstance(showCleanStorage: Boolean): InstantDeletePreferenceFragment {
            val fragment = InstantDeletePreferenceFragment()
            fragment.arguments = bundleOf(KEY_SHOW_CLEAN_STORAGE to showCleanStorage)
            return fragment
        }

        // 104,857,600 bytes per seek bar step.
        private const val ONE_HUNDRED_MEGABYTES = 100L * 1024L * 1024L
    }

}
