/*
 * Hosts the instant-delete preference screen. It enables the up arrow, reads a boolean extra
 * asking for the clean-storage option, and puts an InstantDeletePreferenceFragment built from that
 * flag into the sPreference container. Callers build the launching intent through newIntent, so
 * the extra key stays private to this class. A later intent delivered to a running instance can
 * swap in a fresh fragment with the flag set.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity
import com.ixlalor.mobile.android.sharebox.ui.utils.replace
import org.jetbrains.anko.intentFor

class InstantDeleteSettingsActivity : BaseShareboxActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_instant_delete)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This runs only on a first creation: after recreation the fragment manager restores the
        // earlier fragment, and replacing it again would throw that restored instance away.
        if (savedInstanceState == null) {
            // Display Instant Delete Preference Fragment

            val showCleanStorage = intent.getBooleanExtra(KEY_SHOW_CLEAN_STORAGE, false)

            supportFragmentManager.replace(
                R.id.sPreference,
                InstantDeletePreferenceFragment.newInstance(showCleanStorage)
            )
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {

        // The up arrow closes this screen instead of navigating to a parent, and any other item is
        // reported as unhandled.
        android.R.id.home -> {
            finish()
            true
        }

        else -> false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val showCleanStorage = intent?.getBooleanExtra(KEY_SHOW_CLEAN_STORAGE, false) ?: false

        // A new intent without the flag leaves the current fragment as it is, and only a true flag
        // rebuilds it.
        if (showCleanStorage) {
            // Display Instant Delete Preference Fragment

            supportFragmentManager.replace(
                R.id.sPreference,
                InstantDeletePreferenceFragment.newInstance(showCleanStorage)
            )
        }
    }

    companion object {

        private const val KEY_SHOW_CLEAN_STORAGE = "KEY_SHOW_CLEAN_STORAGE"

        @JvmStatic
        fun newIntent(context: Context, showCleanStorage: Boolean = false): Intent =
            context.intentFor<InstantDeleteSettingsActivity>(KEY_SHOW_CLEAN_STORAGE to showCleanStorage)
    }

}
