/*
 * Fixed notification ids used by the app's services; each value differs, so no service's
 * notification replaces another's.
 */
package com.ixlalor.mobile.android.sharebox.service.android

object NotificationId {

    const val SYNC_ITEMS_SERVICE = 100
    const val PLAYER_AUDIO_SERVICE = 101
    const val INSTANT_UPLOAD_SERVICE = 102
    const val BACKGROUND_OPERATION_SERVICE_UPLOAD = 103
    const val BACKGROUND_OPERATION_SERVICE_DOWNLOAD = 104
}
