/*
 * Builds the two storage interactors for the clean-up presenter, both wrapping the same
 * InstantDeleteManager that the dialog passes in. Each call returns a new instance, so the
 * presenter gets a separate interactor every time it fetches the cleanable size or starts a
 * clean-up.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.cleanupstorage

import com.ixlalor.mobile.android.sharebox.domain.storage.CleanUpStorageInteractor
import com.ixlalor.mobile.android.sharebox.domain.storage.RetrieveCleanableStorageInteractor
import com.ixlalor.mobile.android.sharebox.domain.storage.impl.CleanUpStorageInteractorImpl
import com.ixlalor.mobile.android.sharebox.domain.storage.impl.RetrieveCleanableStorageInteractorImpl
import com.ixlalor.mobile.android.sharebox.manager.InstantDeleteManager

class CleanUpStorageInteractorProviderImpl(
    private val instantDeleteManager: InstantDeleteManager
) : CleanUpStorageContract.InteractorProvider {

    override fun newCleanUpStorageInteractor(): CleanUpStorageInteractor {
        return CleanUpStorageInteractorImpl(instantDeleteManager)
    }

    override fun newRetrieveCleanableStorageInteractor(): RetrieveCleanableStorageInteractor {
        return RetrieveCleanableStorageInteractorImpl(instantDeleteManager)
    }
}
