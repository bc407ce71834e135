/*
 * Cancels a future and interrupts its running task, unless already cancelled.
 */
package com.ixlalor.mobile.android.sharebox.ui.utils

import java.util.concurrent.Future

fun Future<*>.cancel() {
    if (!isCancelled) {
        cancel(true)
    }
}
