/*
 * Defines the clean-up-storage pieces. The view shows a cleanable size, an empty result or
 * success. The presenter reacts to the clean button, and the provider hands out fresh retrieve and
 * clean-up interactors.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.cleanupstorage

import com.ixlalor.mobile.android.sharebox.domain.storage.CleanUpStorageInteractor
import com.ixlalor.mobile.android.sharebox.domain.storage.RetrieveCleanableStorageInteractor
import com.ixlalor.mobile.android.sharebox.ui.base.BasePresenter
import com.ixlalor.mobile.android.sharebox.ui.base.ShowHideProgressView

interface CleanUpStorageContract {

    interface View : ShowHideProgressView {

        /**
         * The storage value is a byte count, and the presenter calls this only when it is above
         * zero.
         */
        fun showCleanableStorage(storage: Long)

        fun showEmptyCleanableStorage()

        fun showSuccessCleanUp()
    }

    interface Presenter : BasePresenter<View> {

        fun onCleanStorageClicked()

    }

    interface InteractorProvider {

        fun newRetrieveCleanableStorageInteractor(): RetrieveCleanableStorageInteractor

        fun newCleanUpStorageInteractor(): CleanUpStorageInteractor

    }

}
