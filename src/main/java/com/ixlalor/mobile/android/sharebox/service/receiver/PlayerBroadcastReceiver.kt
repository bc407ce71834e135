/*
 * Turns media-button key presses and audio-becoming-noisy broadcasts into action intents that
 * start PlayerAudioService. Media key codes are mapped to an action string, and only key-down
 * events start the service. The headset hook button is held back for a short delay so a single
 * press can be told from a double press. The double-press flag, its callback and the handler live
 * in the companion object, so they outlast the receiver instance that saw the first press. On API
 * 26 and later every start goes through startForegroundService, and on earlier versions through
 * startService.
 */
package com.ixlalor.mobile.android.sharebox.service.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.view.KeyEvent

import com.ixlalor.mobile.android.sharebox.service.android.PlayerAudioService

import org.jetbrains.anko.intentFor

/**
 * Receiver on media control buttons and on audio becoming noisy.
 */
class PlayerBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_MEDIA_BUTTON -> {
                // A media-button intent without a key event is dropped here, before
                // abortBroadcast, so other receivers still get it.
                val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return

                val keyCode = keyEvent.keyCode
                val action = keyEvent.action

                // Map key code to PlayerAudioService action intent
                val intentAction = when (keyCode) {
                    // Any key code not listed returns early without aborting the broadcast. Play,
                    // headset hook and play/pause all map to the same toggle action.
                    KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "PlayerAudioService.PLAY_PAUSE"

                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "PlayerAudioService.PREVIOUS"

                    KeyEvent.KEYCODE_MEDIA_NEXT -> "PlayerAudioService.NEXT"

                    KeyEvent.KEYCODE_MEDIA_STOP -> "PlayerAudioService.STOP"

                    KeyEvent.KEYCODE_MEDIA_PAUSE -> "PlayerAudioService.PAUSE"

                    else -> return
                }

                // Key-up events start nothing and fall through to abortBroadcast, so each physical
                // press acts only once.
                if (action == KeyEvent.ACTION_DOWN) {
                    val serviceIntent = Intent(context, PlayerAudioService::class.java)

                    // Headset button: a second press within 300 ms goes to next, otherwise play / pause
                    if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                        // Trace: a press at t=0 sets pendingDoubleTap and schedules play/pause for
                        // t=300 ms. A second press at t=200 ms finds the flag set, cancels that
                        // callback and sends next instead. A second press after 300 ms finds the
                        // flag cleared and starts a new cycle.
                        if (pendingDoubleTap) {
                            handler.removeCallbacks(pendingDoubleTapCallback)
                            pendingDoubleTap = false
                            serviceIntent.action = "PlayerAudioService.NEXT"
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(serviceIntent)
                            } else {
                                context.startService(serviceIntent)
                            }
                        } else {
                            pendingDoubleTap = true
                            // The callback captures this press's context and serviceIntent. It
                            // clears the flag before starting the service, so the next press is
                            // treated as a first press.
                            pendingDoubleTapCallback = Runnable {
                                pendingDoubleTap = false
                                serviceIntent.action = "PlayerAudioService.PLAY_PAUSE"
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(serviceIntent)
                                } else {
                                    context.startService(serviceIntent)
                                }
                            }
                            handler.postDelayed(pendingDoubleTapCallback, 300L)
                        }
                    } else {
                        serviceIntent.action = intentAction
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(serviceIntent)
                        } else {
                            context.startService(serviceIntent)
                        }
                    }
                }

                // For an ordered broadcast, this keeps receivers of lower priority from also
                // handling a mapped key, on key-up as well as key-down.
                abortBroadcast()
            }

            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                // Headsets disconnected
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(context.intentFor<PlayerAudioService>().setAction("PlayerAudioService.PAUSE"))
                } else {
                    context.startService(context.intentFor<PlayerAudioService>().setAction("PlayerAudioService.PAUSE"))
                }
            }
        }
    }

    companion object {
        /**
         * Handler() binds to the looper of the thread that first loads the companion object, and
         * the delayed play/pause runs on that looper.
         */
        private val handler = Handler()
        /**
         * True between a first headset-hook press and the run or removal of its delayed callback.
         * It is read and written only in onReceive and in that callback.
         */
        private var pendingDoubleTap = false
        private var pendingDoubleTapCallback: Runnable? = null
    }
}
