package com.ixlalor.mobile.android.sharebox.domain.storage

import java.util.concurrent.Future

/**
 * Cleans up storage with a callback to be notified when it is done.
 */
interface CleanUpStorageInteractor {

    /**
     * Callback to be notified when the storage clean up is finished.
     */
    interface Callback {

        /**
         * Triggered after work is done
         */
        fun onCleanUpStorageFinished()
    }

    /**
     *  Execute an instantDelete then call the [callback] at the end.
     */
    fun execute(callback: Callback): Future<Unit>
}
