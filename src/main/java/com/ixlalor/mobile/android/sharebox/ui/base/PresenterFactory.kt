/*
 * Builds a presenter; BasePresenterActivity calls create only when none is stored.
 */
package com.ixlalor.mobile.android.sharebox.ui.base

interface PresenterFactory<out T: BasePresenter<*>> {
    fun create(): T
}
