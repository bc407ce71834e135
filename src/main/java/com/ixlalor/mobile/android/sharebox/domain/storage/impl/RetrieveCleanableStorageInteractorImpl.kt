/*
 * Computes the freeable space from the instant-delete manager on a background thread with doAsync,
 * then hands that number to the callback on the main thread through onComplete.
 */
package com.ixlalor.mobile.android.sharebox.domain.storage.impl

import com.ixlalor.mobile.android.sharebox.domain.storage.RetrieveCleanableStorageInteractor
import com.ixlalor.mobile.android.sharebox.manager.InstantDeleteManager
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

/**
 * Implementation of [RetrieveCleanableStorageInteractor]
 */
class RetrieveCleanableStorageInteractorImpl(private val instantDeleteManager: InstantDeleteManager) : RetrieveCleanableStorageInteractor {

    override fun execute(callback: RetrieveCleanableStorageInteractor.Callback): Future<Unit> = doAsync {
        // Stored in a local so the posted lambda carries the value computed off the main thread.
        val storageToClean = instantDeleteManager.getSpaceToFree()
        // If getSpaceToFree throws, this line is not reached and no result is delivered.
        onComplete { callback.onRetrieveCleanableStorage(storageToClean) }
    }
}
