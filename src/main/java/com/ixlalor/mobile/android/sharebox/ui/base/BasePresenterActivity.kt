/*
 * Base activity that keeps its presenter in a ViewModel so the presenter survives activity
 * recreation. The activity attaches itself as the view in onStart and detaches in onStop.
 */
package com.ixlalor.mobile.android.sharebox.ui.base

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle

import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity

abstract class BasePresenterActivity<P : BasePresenter<V>, in V>: BaseShareboxActivity() {
    protected lateinit var presenter: P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ViewModelProviders.of(this).get(PresenterViewModel::class.java).run {
            // The factory runs only when the ViewModel holds no presenter yet. The stored
            // presenter must be of type P for the cast below to succeed.
            if (getPresenter() == null) {
                setPresenter(getPresenterFactory().create())
            }
            @Suppress("UNCHECKED_CAST")
            getPresenter() as P
        }
    }

    override fun onStart() {
        super.onStart()
        @Suppress("UNCHECKED_CAST")
        presenter.onViewAttached(this as V)
    }

    override fun onStop() {
        presenter.onViewDetached()
        super.onStop()
    }

    protected abstract fun getPresenterFactory(): PresenterFactory<P>
}
