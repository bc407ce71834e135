/*
 * Adapts a Kotlin (View) -> Unit function to View.OnClickListener, passing each clicked view on.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings

import android.view.View

class SettingsFragmentOnClickListenerClosure(private val function: (View) -> Unit) : View.OnClickListener {

    override fun onClick(v: View) = function(v)

}
