/*
 * Sums the sizes of the non-sync cache files on a background thread, then stores the total in the
 * preference service and shows it on the fragment on the main thread.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings

import com.ixlalor.mobile.android.sharebox.utils.FileUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class SettingsFragmentCalculateCacheSizeClosure(private val fragment: SettingsFragment) : (AnkoAsyncContext<SettingsFragment>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<SettingsFragment>) {
        val cacheFiles = fragment.getCacheFiles(sync = false)
        val used = FileUtils.length(cacheFiles)
        // Anko runs this block on the main thread, and skips it if the fragment held by the
        // context has already been garbage collected.
        context.onComplete {
            fragment.preferenceService.cacheUsed = used
            fragment.setCacheUsed(used)
        }
    }

}
