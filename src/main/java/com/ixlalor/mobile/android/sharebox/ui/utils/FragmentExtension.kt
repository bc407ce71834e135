/*
 * FragmentManager helpers that replace the fragment in a container and show a dialog fragment at
 * most once per tag.
 */
package com.ixlalor.mobile.android.sharebox.ui.utils

import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

/**
 * Tells a [FragmentManager] to replace specified fragment.
 */
fun FragmentManager.replace(containerId: Int, fragment: Fragment, shouldAddToBackStack: Boolean = false,
                            tag: String? = null, executePendingTransactions: Boolean = true) {
    // commitAllowingStateLoss lets the commit go through even after state has been saved.
    // executePendingTransactions then runs it at once, so the new fragment is in place when the
    // function returns. The back-stack entry has no name.
    beginTransaction().replace(containerId, fragment, tag)
            .apply { if (shouldAddToBackStack) addToBackStack(null) }
            .commitAllowingStateLoss()

    if (executePendingTransactions) {
        executePendingTransactions()
    }
}

/**
 * Tells a [FragmentManager] to display specified [DialogFragment]
 *
 * @param singleInstance - Preserves to have only one instance of this dialog, true by default
 * @param  fragment - Instance of [DialogFragment] to display. If null we use reflection to create a new instance of
 * [F]
 * @param targetFragment - which fragment should be the target fragment
 */
private inline fun <reified F : Fragment> FragmentManager.showDialog(singleInstance: Boolean = true,
                                                                     fragment: DialogFragment? = null,
                                                                     targetFragment: Fragment? = null,
                                                                     tag: String? = null): DialogFragment? {
    val tagName: String = tag ?: F::class.java.name
    // With singleInstance, an existing fragment under the tag means nothing is shown and null is
    // returned. The tag defaults to the class name of F.
    if (!singleInstance || findFragmentByTag(tagName) == null) {
        // When no fragment is given, F is built through its public no-argument constructor and
        // must be a DialogFragment. The target request code is always 0.
        return (fragment ?: F::class.java.getConstructor().newInstance() as DialogFragment).apply {
            targetFragment?.let {
                setTargetFragment(it, 0)
            }
            show(this@showDialog, tagName)
        }
    }

    return null
}
