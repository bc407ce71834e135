/*
 * Notification helpers.
 */
package com.ixlalor.mobile.android.sharebox.ui.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.support.annotation.RequiresApi

/**
 * Creates (or renames) the notification channel [id], of low importance: the app's notifications
 * report transfers and results, they make no sound.
 */
@RequiresApi(Build.VERSION_CODES.O)
fun NotificationManager.createChannel(id: String, name: String) {
    createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW))
}
