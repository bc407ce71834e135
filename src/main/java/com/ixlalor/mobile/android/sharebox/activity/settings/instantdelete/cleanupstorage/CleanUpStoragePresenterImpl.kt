/*
 * Drives the clean-up dialog. Attaching a view shows progress and starts retrieving the cleanable
 * size, and a click starts the clean-up. The interactor callbacks forward results to whichever
 * view is attached. Both running futures are kept so that detaching can cancel them through the
 * imported cancel helper and clear them.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.cleanupstorage

import com.ixlalor.mobile.android.sharebox.domain.storage.CleanUpStorageInteractor
import com.ixlalor.mobile.android.sharebox.domain.storage.RetrieveCleanableStorageInteractor
import com.ixlalor.mobile.android.sharebox.ui.utils.cancel
import java.util.concurrent.Future

class CleanUpStoragePresenterImpl(
    private val interactorProvider: CleanUpStorageContract.InteractorProvider
) : CleanUpStorageContract.Presenter
    , CleanUpStorageInteractor.Callback
    , RetrieveCleanableStorageInteractor.Callback {

    private var view: CleanUpStorageContract.View? = null

    private var futureRetrieveCleanableStorage: Future<*>? = null
    private var futureCleanUpStorageInteractor: Future<*>? = null

    override fun onViewAttached(view: CleanUpStorageContract.View) {
        this.view = view

        view.showProgressView()

        this.futureRetrieveCleanableStorage = interactorProvider
            .newRetrieveCleanableStorageInteractor()
            .execute(this)
    }

    override fun onViewDetached() {
        view = null

        futureCleanUpStorageInteractor?.cancel()
        futureRetrieveCleanableStorage?.cancel()
        futureCleanUpStorageInteractor = null
        futureRetrieveCleanableStorage = null
    }

    override fun onDestroy() {
        onViewDetached()
    }

    override fun onCleanStorageClicked() {
        view?.showProgressView()

        futureCleanUpStorageInteractor = interactorProvider
            .newCleanUpStorageInteractor()
            .execute(this)
    }

    override fun onRetrieveCleanableStorage(storage: Long) {
        // A positive byte count such as 2048 reaches showCleanableStorage(2048), while zero or a
        // negative value is reported as empty. Both calls go through the nullable view, so a
        // result that arrives after detach is dropped.
        if (storage > 0) view?.showCleanableStorage(storage)
        else view?.showEmptyCleanableStorage()
    }

    override fun onCleanUpStorageFinished() {
        view?.showSuccessCleanUp()
    }

}
