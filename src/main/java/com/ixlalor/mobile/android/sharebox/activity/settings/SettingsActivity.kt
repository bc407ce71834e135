/*
 * Hosts the settings screen. newIntent stores whether instant upload should be shown as an extra,
 * and onCreate passes that flag on to SettingsFragment. The fragment is placed only on first
 * creation; after recreation the fragment manager restores the existing one with its state.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity
import com.ixlalor.mobile.android.sharebox.ui.utils.replace
import org.jetbrains.anko.internals.AnkoInternals

class SettingsActivity : BaseShareboxActivity() {

  companion object {
    private const val KEY_SHOW_INSTANT_UPLOAD = "KEY_SHOW_INSTANT_UPLOAD"

    @JvmStatic
    fun newIntent(context: Context, showInstantUpload: Boolean = false): Intent =
        AnkoInternals.createIntent(context, SettingsActivity::class.java, arrayOf(KEY_SHOW_INSTANT_UPLOAD to showInstantUpload))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_settings)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    if (savedInstanceState == null) {
      // An intent built without newIntent lacks the extra and falls back to false.
      val showInstantUpload = intent.getBooleanExtra(KEY_SHOW_INSTANT_UPLOAD, false)

      supportFragmentManager.replace(R.id.frameContainer, SettingsFragment.newInstance(showInstantUpload))
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // The up arrow enabled in onCreate simply closes this activity; any other item returns false
      // so default handling continues.
      android.R.id.home -> finish()

      else -> return false
    }

    return true
  }
}
