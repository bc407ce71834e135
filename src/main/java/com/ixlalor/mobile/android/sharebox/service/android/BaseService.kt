/*
 * Gives app services shared access to the application's singletons, a notification channel,
 * notification builders and a Wi-Fi lock. Each accessor reads the component from the
 * ShareBoxApplication instance on every call and does not cache it. Subclasses supply the channel
 * id, channel name and lock tag. The channel is created in onCreate before any notification is
 * built on API 26+. A lock taken with holdWifiLock stays held until onDestroy releases it.
 */
package com.ixlalor.mobile.android.sharebox.service.android

import android.app.Notification
import android.app.Service
import android.net.wifi.WifiManager
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.NotificationCompat

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester
import com.ixlalor.mobile.android.sharebox.manager.SyncManager
import com.ixlalor.mobile.android.sharebox.operation.OperationService
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference
import com.ixlalor.mobile.android.sharebox.service.EventBusService
import com.ixlalor.mobile.android.sharebox.service.PathService
import com.ixlalor.mobile.android.sharebox.ui.utils.createChannel
import com.ixlalor.mobile.android.sharebox.ui.utils.getColorCompat

import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.wifiManager

abstract class BaseService : Service() {

    /**
     * The cast assumes the manifest declares ShareBoxApplication as the application class.
     * Otherwise every accessor below fails with ClassCastException.
     */
    protected val shareBoxApplication: ShareBoxApplication
        get() = application as ShareBoxApplication

    protected val appPreference: ApplicationPreference
        get() = shareBoxApplication.applicationPreference

    protected val operationService: OperationService
        get() = shareBoxApplication.operationService

    protected val pathService: PathService
        get() = shareBoxApplication.pathService

    protected val eventBusService: EventBusService
        get() = shareBoxApplication.eventBusService

    protected val syncManager: SyncManager
        get() = shareBoxApplication.syncManager

    protected val advHttpRequester: AdvHttpRequester
        get() = shareBoxApplication.advHttpRequester

    protected val advImageLoader: AdvImageLoader
        get() = shareBoxApplication.advImageLoader

    /**
     * Created lazily on the first holdWifiLock call and kept for the service's lifetime, so later
     * calls reuse the same lock.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    abstract val channelId: String

    abstract val channelName: String

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ notifications posted to channelId need this channel, so it is created
            // before a subclass builds any notification.
            notificationManager.createChannel(channelId, channelName)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released here so a lock taken during the service's work does not outlive the service.
        releaseWifiLock()
    }

    protected fun baseNotification(@DrawableRes icon: Int = R.drawable.stat_sys_working): NotificationCompat.Builder {
        return NotificationCompat.Builder(this, channelId)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(getColorCompat(R.color.cloud))
            .setSmallIcon(icon)
    }

    protected fun startNotification(
        @StringRes title: Int,
        @DrawableRes icon: Int = R.drawable.stat_sys_working
    ): Notification {
        // baseNotification sets the default icon, and the setSmallIcon call below replaces it with
        // the caller's icon.
        return baseNotification()
            .setContentTitle(getString(title))
            .setSmallIcon(icon)
            .build()
    }

    abstract val name: String

    protected fun holdWifiLock() {
        if (wifiLock == null) {
            // The subclass's name is used as the lock tag.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, name)
        }
        wifiLock?.run {
            // With reference counting off, repeated acquires are undone by a single release. The
            // isHeld check also keeps repeated calls from acquiring again.
            setReferenceCounted(false)
            if (!isHeld) {
                acquire()
            }
        }
    }

    private fun releaseWifiLock() {
        wifiLock?.run {
            if (isHeld) {
                release()
            }
        }
    }
}
