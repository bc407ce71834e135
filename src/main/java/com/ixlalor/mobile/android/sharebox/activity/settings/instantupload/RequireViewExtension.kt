package com.ixlalor.mobile.android.sharebox.activity.settings.instantupload

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view (support-fragment 28 has no requireView()).
 *
 * @throws IllegalStateException before onCreateView or after onDestroyView
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
