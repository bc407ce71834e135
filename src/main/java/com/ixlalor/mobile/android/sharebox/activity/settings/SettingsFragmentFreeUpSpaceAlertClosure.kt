/*
 * Fills an Anko alert builder with the free-up-space title and the enable-instant-upload message;
 * being a function object, it can be passed where a builder lambda is expected.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings

import android.content.DialogInterface
import com.ixlalor.mobile.android.sharebox.R
import org.jetbrains.anko.AlertBuilder

internal object SettingsFragmentFreeUpSpaceAlertClosure : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>): Unit = with(builder) {
        setTitleResource(R.string.free_up_space)
        setMessageResource(R.string.enable_instant_upload_to_use_free_up_space)
        // The OK handler is empty, so the button adds no action of its own.
        positiveButton(android.R.string.ok) { }
    }

}
