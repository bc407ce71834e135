/*
 * Keeps the FCM token and its pushed flag in the application's preferences service.
 */
package com.ixlalor.mobile.android.sharebox.push

import android.content.Context
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication

object FcmUtils {

    fun isRegister(context: Context): Boolean {
        val prefService = (context.applicationContext as ShareBoxApplication).preferencesService
        val token = prefService.fcmToken
        return token.isNotEmpty()
    }

    /**
     * An empty token is ignored, keeping any token stored earlier.
     */
    fun register(context: Context, token: String) {
        if (token.isNotEmpty()) {
            val prefService = (context.applicationContext as ShareBoxApplication).preferencesService
            prefService.fcmToken = token
        }
    }

    /**
     * Clears only the pushed flag, so the stored token remains and isRegister stays true.
     */
    fun unregister(context: Context) {
        val prefService = (context.applicationContext as ShareBoxApplication).preferencesService
        prefService.isFCMTokenPushed = false
    }
}
