/*
 * Holds one presenter across configuration changes and calls its onDestroy once the ViewModel is
 * cleared for good.
 */
package com.ixlalor.mobile.android.sharebox.ui.base

import android.arch.lifecycle.ViewModel

class PresenterViewModel : ViewModel() {
    private var presenter: BasePresenter<*>? = null

    override fun onCleared() {
        presenter?.onDestroy()
    }

    fun getPresenter(): BasePresenter<*>? {
        return presenter
    }

    fun setPresenter(presenter: BasePresenter<*>?) {
        this.presenter = presenter
    }
}
