package com.ixlalor.mobile.android.sharebox.domain.storage

import java.util.concurrent.Future

/**
 * Retrieves cleanable storage amount with a callback to be notified of the result.
 */
interface RetrieveCleanableStorageInteractor {

    /**
     * Callback to be notified of retrieving cleanable storage amount result.
     */
    interface Callback {

        /**
         * Triggered after work is done.
         * @param storage the amount of storage , in bytes, that can be cleaned
         */
        fun onRetrieveCleanableStorage(storage: Long)
    }

    /**
     *  Execute the work.
     *  @param callback the [Callback] which is called after work.
     */
    fun execute(callback: Callback): Future<Unit>
}
