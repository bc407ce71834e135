/*
 * Deletes every non-sync cache file on a background thread, then on the main thread re-enables the
 * clear-cache button and starts a new size calculation, so the displayed total reflects the
 * deletion.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsButtonView
import com.ixlalor.mobile.android.sharebox.utils.FileUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class SettingsFragmentClearCacheDiskClosure(private val fragment: SettingsFragment) : (AnkoAsyncContext<SettingsFragment>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<SettingsFragment>) {
        for (file in fragment.getCacheFiles(sync = false)) {
            FileUtils.delete(file)
        }
        context.onComplete {
            // If the fragment's view has been destroyed by then, neither the button nor the size
            // is updated.
            val view = fragment.view ?: return@onComplete
            view.findViewById<SettingsButtonView>(R.id.buttonClearCache)!!.isEnabled = true
            fragment.calculateCacheSize()
        }
    }

}
