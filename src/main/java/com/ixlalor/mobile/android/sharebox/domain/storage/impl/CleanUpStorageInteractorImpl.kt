/*
 * Runs the instant-delete manager's start on a background thread with Anko's doAsync, then posts
 * the finished callback to the main thread through onComplete; the returned Future lets the caller
 * wait on or cancel the work.
 */
package com.ixlalor.mobile.android.sharebox.domain.storage.impl

import com.ixlalor.mobile.android.sharebox.domain.storage.CleanUpStorageInteractor
import com.ixlalor.mobile.android.sharebox.manager.InstantDeleteManager
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

/**
 * Implementation of [CleanUpStorageInteractor]
 */
class CleanUpStorageInteractorImpl(private val instantDeleteManager: InstantDeleteManager) : CleanUpStorageInteractor {

    override fun execute(callback: CleanUpStorageInteractor.Callback): Future<Unit> = doAsync {
        instantDeleteManager.start()
        // Reached only if start() returns normally; an exception there means the callback never
        // fires.
        onComplete { callback.onCleanUpStorageFinished() }
    }
}
