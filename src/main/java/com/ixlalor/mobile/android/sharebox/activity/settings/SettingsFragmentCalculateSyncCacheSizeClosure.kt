/*
 * Sums the sizes of the sync cache files on a background thread, then stores the total as the sync
 * cache usage and shows it on the fragment on the main thread.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings

import com.ixlalor.mobile.android.sharebox.utils.FileUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class SettingsFragmentCalculateSyncCacheSizeClosure(private val fragment: SettingsFragment) : (AnkoAsyncContext<SettingsFragment>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<SettingsFragment>) {
        val cacheFiles = fragment.getCacheFiles(sync = true)
        val used = FileUtils.length(cacheFiles)
        // Anko runs this block on the main thread, and skips it when the fragment the context
        // refers to has been garbage collected.
        context.onComplete {
            fragment.preferenceService.cacheSyncUsed = used
            fragment.setCacheSyncUsed(used)
        }
    }

}
