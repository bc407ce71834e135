/*
 * Plays the audio items of a playlist (AudioDataSource) in the foreground. The actions come from
 * ItemActionFragment.play (PLAY with the playlist) and from PlayerBroadcastReceiver (media buttons,
 * the notification buttons, headphones unplugged). Remote items are streamed with the app's
 * authentication headers; a cached copy is played instead when there is one.
 */
package com.ixlalor.mobile.android.sharebox.service.android

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import android.view.KeyEvent
import android.widget.RemoteViews

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.model.bean.Item
import com.ixlalor.mobile.android.sharebox.service.receiver.PlayerBroadcastReceiver
import com.ixlalor.mobile.android.sharebox.ui.audio.AudioDataSource
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils

import kotlin.reflect.KProperty0

class PlayerAudioService : BaseService(), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Created by the first play and released when the service ends. The PlayerAudioService*Closure
     * classes are the `this::mediaPlayer` references the methods below test it with.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * The playlist from the last PLAY intent. Null means there is nothing to play, which makes
     * onStartCommand stop the service.
     */
    private var dataSource: AudioDataSource? = null

    /**
     * True only between onPrepared and the next reset or release. playPause resumes only while it
     * is set, since start is not allowed on an unprepared player.
     */
    private var prepared = false

    private val noisyReceiver = PlayerBroadcastReceiver()

    /**
     * Registration is tracked because unregisterReceiver throws for a receiver that isn't
     * registered.
     */
    private var noisyReceiverRegistered = false

    private val audioManager: AudioManager
        get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The receiver component for media buttons. It is registered when the player is first created
     * and unregistered in onDestroy.
     */
    private val mediaButtonReceiver: ComponentName
        get() = ComponentName(this, PlayerBroadcastReceiver::class.java)

    override val channelId: String
        get() = CHANNEL_ID

    override val channelName: String
        get() = getString(R.string.channel_name_audio_player)

    override val name: String
        get() = SERVICE_NAME

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Every start, also from startForegroundService, puts the service in the foreground at once.
     * A command that finds nothing to play (a media button after STOP) ends the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NotificationId.PLAYER_AUDIO_SERVICE, buildNotification())
        when (intent?.action) {
            ACTION_PLAY -> {
                // A PLAY intent without the extra leaves dataSource null, so the service stops
                // below.
                dataSource = intent.getParcelableExtra(EXTRA_AUDIO_SOURCE)
                dataSource?.let { play(it.current()) }
            }
            ACTION_PLAY_PAUSE -> playPause()
            ACTION_PAUSE -> pause()
            ACTION_NEXT -> dataSource?.let { play(it.next()) }
            ACTION_PREVIOUS -> dataSource?.let { play(it.previous()) }
            // Clearing the playlist is all STOP does here; the stop itself happens below, and
            // onDestroy then releases the player.
            ACTION_STOP -> dataSource = null
        }
        if (dataSource == null) {
            stopForeground(true)
            stopSelf()
        }
        // With START_NOT_STICKY, a killed service isn't restarted without a new intent, since the
        // playlist lives only in memory.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        release()
        // The noisy receiver is unregistered here too, in case playback was still running when the
        // service stopped.
        unregisterNoisyReceiver()
        @Suppress("DEPRECATION")
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver)
        super.onDestroy()
    }

    /**
     * Reads the property through the given reference; every check of mediaPlayer below goes
     * through it before the !! dereference.
     */
    private fun isInitialized(mediaPlayer: KProperty0<*>): Boolean = mediaPlayer.get() != null

    private fun isPlaying(): Boolean =
            isInitialized(PlayerAudioServiceIsPlayingClosure(this)) && mediaPlayer!!.isPlaying

    private fun play(item: Item) {
        // The player and the media button registration are created together, once per service life
        // or again after release.
        if (!isInitialized(PlayerAudioServicePlayClosure(this))) {
            mediaPlayer = MediaPlayer().apply {
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                setOnPreparedListener(this@PlayerAudioService)
                setOnCompletionListener(this@PlayerAudioService)
                setOnErrorListener(this@PlayerAudioService)
            }
            @Suppress("DEPRECATION")
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver)
        }
        // setDataSource needs an idle player, so the previous item is stopped and reset first;
        // this also clears prepared.
        stopAndReset()
        val cachedFile = pathService.getPrivateCacheItemFile(item)
        // A cached copy avoids the network, so only the streaming branch takes the Wi-Fi lock.
        if (cachedFile.exists()) {
            mediaPlayer!!.setDataSource(this, Uri.fromFile(cachedFile))
        } else {
            holdWifiLock()
            mediaPlayer!!.setDataSource(this, Uri.parse(advHttpRequester.buildCompleteURL("item/" + item.id)),
                    advHttpRequester.computeHeaders())
        }
        // Preparation runs in the background and playback starts in onPrepared. Until then the
        // notification shows the new title with the play icon.
        mediaPlayer!!.prepareAsync()
        updateNotification()
    }

    override fun onPrepared(mp: MediaPlayer) {
        prepared = true
        // Registering the noisy receiver only while sound plays keeps unplugged headphones from
        // acting on a paused player.
        mp.start()
        registerNoisyReceiver()
        updateNotification()
    }

    /**
     * Goes on with the next item; after the last one the player stays ready to replay it.
     */
    override fun onCompletion(mp: MediaPlayer) {
        val source = dataSource
        // hasNext is checked first, so next() is never asked for past the last item.
        if (source != null && source.hasNext()) {
            play(source.next())
        } else {
            unregisterNoisyReceiver()
            updateNotification()
        }
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        if (isInitialized(PlayerAudioServiceOnErrorClosure(this))) {
            mediaPlayer!!.reset()
        }
        prepared = false
        unregisterNoisyReceiver()
        PopupUtils.showToast(this, R.string.ERROR_DEFAULT)
        updateNotification()
        // Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
        // and skip to the next item.
        return true
    }

    private fun pause() {
        // Does nothing unless sound is playing, so a pause that arrives during preparation is lost
        // and playback still starts once prepared.
        if (isInitialized(PlayerAudioServicePauseClosure(this)) && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.pause()
            unregisterNoisyReceiver()
            updateNotification()
        }
    }

    private fun playPause() {
        if (isInitialized(PlayerAudioServicePlayPauseClosure(this))) {
            if (isPlaying()) {
                pause()
            } else if (prepared) {
                mediaPlayer!!.start()
                registerNoisyReceiver()
                updateNotification()
            }
        }
    }

    private fun stopAndReset() {
        if (isInitialized(PlayerAudioServiceStopAndResetClosure(this))) {
            if (isPlaying()) {
                // stop is called only while playing; reset alone brings any other state, the error
                // state included, back to idle.
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.reset()
        }
        prepared = false
    }

    private fun release() {
        if (isInitialized(PlayerAudioServiceReleaseClosure(this))) {
            mediaPlayer!!.release()
            // Nulled so that the next play creates a fresh player and registers the media buttons
            // again.
            mediaPlayer = null
        }
        prepared = false
    }

    private fun registerNoisyReceiver() {
        if (!noisyReceiverRegistered) {
            registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            noisyReceiverRegistered = true
        }
    }

    private fun unregisterNoisyReceiver() {
        if (noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver)
            noisyReceiverRegistered = false
        }
    }

    /**
     * Uses the same id as startForeground, so this replaces the foreground notification instead of
     * adding a second one.
     */
    private fun updateNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NotificationId.PLAYER_AUDIO_SERVICE, buildNotification())
    }

    /**
     * Ongoing so it can't be swiped away, and set to alert once so the updates after each action
     * stay silent.
     */
    private fun buildNotification() = baseNotification(R.drawable.ic_stat_main)
            .setCustomContentView(RemoteViews(packageName, R.layout.notification_player_audio).also {
                setupNotificationView(it)
            })
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    /**
     * Title of the current item and the buttons, which go through PlayerBroadcastReceiver as media
     * key presses.
     */
    private fun setupNotificationView(views: RemoteViews) {
        // The title is empty while no playlist is loaded, as on the first start before the action
        // has been read.
        views.setTextViewText(R.id.textViewPlayerTitle, dataSource?.current()?.name ?: "")
        val playing = isInitialized(PlayerAudioServiceSetupNotificationViewClosure(this)) && mediaPlayer!!.isPlaying
        views.setImageViewResource(R.id.imageButtonPlayerPlayPause,
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        views.setOnClickPendingIntent(R.id.imageButtonPlayerPlayPause, mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        views.setOnClickPendingIntent(R.id.imageButtonPlayerNext, mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_NEXT))
        views.setOnClickPendingIntent(R.id.imageButtonPlayerStop, mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_STOP))
    }

    private fun mediaKeyIntent(keyCode: Int): PendingIntent {
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON, null, this, PlayerBroadcastReceiver::class.java)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        // Using the key code as the request code keeps the three PendingIntents apart. Intents
        // that differ only in extras count as equal, so with one request code, FLAG_UPDATE_CURRENT
        // would make every button send the last key.
        return PendingIntent.getBroadcast(this, keyCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    companion object {
        private const val SERVICE_NAME = "PlayerAudioService"
        private const val CHANNEL_ID = "channel_audio_player"

        /**
         * These are the actions onStartCommand switches on; any other action changes nothing.
         */
        private const val ACTION_PLAY = "PlayerAudioService.PLAY"
        private const val ACTION_PLAY_PAUSE = "PlayerAudioService.PLAY_PAUSE"
        private const val ACTION_PAUSE = "PlayerAudioService.PAUSE"
        private const val ACTION_NEXT = "PlayerAudioService.NEXT"
        private const val ACTION_PREVIOUS = "PlayerAudioService.PREVIOUS"
        private const val ACTION_STOP = "PlayerAudioService.STOP"
        private const val EXTRA_AUDIO_SOURCE = "PlayerAudioService.EXTRA_AUDIO_SOURCE"
    }
}
