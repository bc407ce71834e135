/*
 * View contract for showing and hiding a progress indicator.
 */
package com.ixlalor.mobile.android.sharebox.ui.base

interface ShowHideProgressView {

    fun showProgressView()

    fun hideProgressView()
}
