/*
 * Extension helpers on Activity, Context, AppCompatActivity and Fragment for the soft keyboard,
 * compat resource lookups, runtime permission results, network state and battery level. On a
 * grant, the permission handlers run the granted callback. On a denial, they show a snackbar that
 * either explains the refusal or offers to open the app's settings page. Network checks read the
 * active network of the connectivity manager, and the battery level is read from the sticky
 * battery broadcast.
 */
package com.ixlalor.mobile.android.sharebox.ui.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.ixlalor.mobile.android.sharebox.R

import org.jetbrains.anko.connectivityManager
import org.jetbrains.anko.find
import org.jetbrains.anko.inputMethodManager

fun Activity.openKeyboard() {
    // Does nothing when no view holds focus, since the input method needs a view to show the
    // keyboard for.
    currentFocus?.let {
        inputMethodManager.showSoftInput(it, 0)
    }
}

/**
 * Uses the window token of targetView when one is given, otherwise that of the focused view. With
 * neither, nothing is hidden. HIDE_NOT_ALWAYS leaves open a keyboard that was shown with
 * SHOW_FORCED.
 */
fun Activity.closeKeyboard(targetView: View? = null) {
    (targetView?.windowToken ?: currentFocus?.windowToken)?.let {
        inputMethodManager.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}

fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

/**
 * Throws IllegalStateException instead of returning null when the resource yields no drawable.
 */
fun Context.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable =
        ContextCompat.getDrawable(this, drawableRes) ?: throw IllegalStateException("Resource drawable not found")

fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Handles result from request permission for [AppCompatActivity].
 */
fun AppCompatActivity.handlePermissionRequestResult(grantResults: IntArray, permission: String,
                                                    @StringRes permissionRefused: Int,
                                                    @StringRes goToSettings: Int,
                                                    onPermissionGranted: () -> Unit) {
    // If request is cancelled, result array is empty.
    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission is granted. Continue the proceeding.
        onPermissionGranted()
    } else {
        // Only grantResults[0] is checked, so this suits a request for a single permission. A
        // rationale flag of true after a denial means the user may be asked again, so a short
        // message is shown. False means further requests will show no dialog, so the long snackbar
        // offers the settings page instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Permission denied. Show rational to user
            Snackbar.make(find<View>(android.R.id.content), permissionRefused, Snackbar.LENGTH_SHORT)
                    .show()
        } else {
            // Permission denied, Never ask again is selected.
            val snackbar = Snackbar.make(find<View>(android.R.id.content), permissionRefused,
                    Snackbar.LENGTH_LONG)
            snackbar.setActionTextColor(snackbar.context.getColorCompat(R.color.cloud))

            // Provide an action to lead user to settings to switch on permissions
            snackbar.setAction(goToSettings) {
                // Opens this app's details page in settings, named by a package URI. NEW_TASK
                // together with CLEAR_TASK starts the page in a fresh task of its own.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

                intent.data = Uri.fromParts("package", snackbar.context.packageName, null)
                startActivity(intent)
            }
            snackbar.show()
        }
    }
}

/**
 * Handles result from request permission for [Fragment].
 */
fun Fragment.handlePermissionRequestResult(grantResults: IntArray, permission: String,
                                           @StringRes permissionRefused: Int,
                                           @StringRes goToSettings: Int,
                                           onPermissionGranted: () -> Unit) {
    // If request is cancelled, result array is empty.
    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission is granted. Continue the proceeding.
        onPermissionGranted()
    } else {
        // Makes the same decision as the activity version, but when the fragment has no view, no
        // snackbar is shown at all.
        if (shouldShowRequestPermissionRationale(permission)) {
            // Permission denied. Show rational to user
            view?.let {
                Snackbar.make(it, permissionRefused, Snackbar.LENGTH_SHORT).show()
            }
        } else {
            // Permission denied, Never ask again is selected.
            view?.let {
                val snackbar = Snackbar.make(it, permissionRefused, Snackbar.LENGTH_LONG)
                snackbar.setActionTextColor(snackbar.context.getColorCompat(R.color.cloud))
                // Provide an action to lead user to settings to switch on permissions
                snackbar.setAction(goToSettings) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

                    intent.data = Uri.fromParts("package", snackbar.context.packageName, null)
                    startActivity(intent)
                }
                snackbar.show()
            }
        }
    }
}

/**
 * This will check if network connection is available, need permission #ACCESS_NETWORK_STATE
 */
fun Context.isOnline(): Boolean {
    // No active network gives false, and a network that is still connecting counts as online.
    return connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
}

/**
 * Check if user is connected to WiFi
 *
 * @return true if connected to WiFi, false otherwise
 */
fun Context.isConnectedToWifi(): Boolean {
    // True only for an active Wi-Fi network that is connected or connecting.
    return connectivityManager.activeNetworkInfo?.run {
        isConnectedOrConnecting && type == ConnectivityManager.TYPE_WIFI
    } ?: false
}

/**
 * Check if user is connected to mobile network
 *
 * @return true if the active network is a mobile network, false otherwise
 */
fun Context.isConnectedToMobileNetwork(): Boolean {
    // Only the type of the active network is checked here, not whether it is connected.
    return connectivityManager.activeNetworkInfo?.run {
        type == ConnectivityManager.TYPE_MOBILE
    } ?: false
}

/**
 * Get current device battery level
 *
 * @return [Float] value of battery level
 */
fun Context.getBatteryPercentage(): Float {
    val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    // Passing a null receiver registers nothing and returns the last sticky battery-changed
    // intent.
    val batteryStatus = registerReceiver(null, iFilter)

    val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

    // The result is a fraction, not a percentage: level 45 with scale 100 gives 0.45.
    return level.toFloat() / scale
}
