/*
 * Presenter contract: a view attaches and detaches repeatedly, then onDestroy ends it.
 */
package com.ixlalor.mobile.android.sharebox.ui.base

interface BasePresenter<in V> {
    fun onViewAttached(view: V)
    fun onViewDetached()
    fun onDestroy()
}
