/*
 * Runs a Cast session from device discovery to casting. A MediaRouter callback reports the
 * selected route. A GoogleApiClient then connects to that device, launches the receiver
 * application and attaches two custom message channels and a RemoteMediaPlayer. Photos go to the
 * receiver as JSON over the slideshow channel and videos are loaded into the remote player, but
 * the first cast of a session waits as a pending Runnable until the injected authenticator has
 * produced device credentials and they have been sent on the authentication channel. Session flags
 * and channel fields are shared between the caller's thread and Cast callbacks; the multi-step
 * changes hold lockMonitor, and teardown resets everything, cancels the ongoing stop/play-pause
 * notification and returns to the default route.
 */
package com.ixlalor.mobile.android.sharebox.cast;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.Cast.MessageReceivedCallback;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.ui.utils.NotificationExtensionKt;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This class manages the whole process of google cast.<br />
 * It enables to start, stop, cast photos and videos.<br />
 * It uses the registered <code>GoogleCastListener</code> objects to send google cast events.<br />
 * Un/register a listener through <code>enableCast/disableCast</code> methods.
 */
public class GoogleCastManager {

    /**
     * Step added to or removed from the receiver volume, whose range is 0.0 to 1.0; the callers
     * clamp, so 0.95 raised gives min(1.05, 1.0) = 1.0 rather than going past the top.
     */
    private static final double VOLUME_INCREMENT = 0.1;

    /**
     * Only suffixes: getStopIntentAction and getPlayPauseIntentAction prefix them with the package
     * name and a dot, and those full strings are used both for the button PendingIntents and for
     * the receiver filters, so both sides must stay built the same way.
     */
    private static final String INTENT_ACTION_STOP_GOOGLECAST = "STOP_GOOGLECAST";
    private static final String INTENT_ACTION_PLAY_PAUSE_GOOGLECAST = "PLAY_PAUSE_GOOGLECAST";

    /**
     * Notification channel id, created in the constructor on API 26+ and passed to every
     * NotificationCompat.Builder made in showGoogleCastNotification.
     */
    private static final String CHANNEL_ID = "GoogleCastManager";
    /**
     * One id is shared by notify in show/update and cancel in hide, so each update replaces the
     * same ongoing notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 765;

    /**
     * Namespaces of the custom message channels, returned by AuthenticationChannel and
     * SlideshowChannel and used to register, send and remove callbacks; the receiver application
     * must listen on the same strings.
     */
    public static final String NAMESPACE_CAST_AUTH = "urn:x-cast:com.sharebox.auth";
    public static final String NAMESPACE_CAST_SLIDESHOW = "urn:x-cast:com.sharebox.slideshow";

    /**
     * Holds the application context (see the constructor), so the manager can outlive the Activity
     * that created it; the notification broadcast receiver is registered and unregistered on it.
     */
    private final Context context;
    /**
     * A set, so enabling the same listener twice keeps a single entry and it is notified once per
     * event.
     */
    private final HashSet<GoogleCastListener> listeners;
    private final AdvImageLoader advImageLoader;
    private final JsonTransformer jsonTransformer;
    private final Configuration configuration;
    private final NotificationManager notificationManager;
    /**
     * Guards the session flags, channel fields and pending action across caller and callback
     * paths; isReadyToCast takes it too, which works inside the other synchronized blocks because
     * Java monitors are reentrant.
     */
    private final Object lockMonitor = new Object();

    // Handles Media Router framework events
    private final MediaRouteSelector mediaRouteSelector;
    /**
     * Process-wide router; the callback added in enableCast reports route selection for devices
     * that match mediaRouteSelector.
     */
    private final MediaRouter mediaRouter;

    // Utils objects for the ui thread
    private final Handler handler;
    /**
     * Separate from handler so that removeCallbacks(notifyProgressRunnable) cancels only progress
     * ticks; both handlers are created with new Handler(), so the constructing thread must have a
     * Looper and their posts run there.
     */
    private final Handler progressHandler;

    /**
     * Used twice: as the control category of the route selector and as the receiver application
     * launched in onConnected.
     */
    private final String applicationId;
    /**
     * Produces the credentials asynchronously; its callback decides whether the pending cast
     * action runs.
     */
    private final GoogleCastAuthenticator authenticator;

    // Google Api Client connection
    private GoogleApiClient castApiClient;
    /**
     * Created on the first enableCast call; once non-null it shows discovery was already
     * requested, so later enableCast calls only report readiness to the new listener.
     */
    private RouterCallback mediaRouterCallback;

    // Authentication
    private boolean isApplicationStarted;
    /**
     * Set when the client connection is suspended and cleared in onConnected; while true
     * isReadyToCast is false and every cast command is refused.
     */
    private boolean isWaitingForReconnect;
    /**
     * True from the start of authenticateGoogleCast until its callback ends, so cast requests
     * arriving meanwhile only replace the pending action instead of starting a second
     * authentication.
     */
    private boolean isApplicationAuthenticating;
    /**
     * Set only after the credentials message has been handed to sendMessage; once true, cast calls
     * send their content at once.
     */
    private boolean isApplicationAuthenticated;
    /**
     * Holds only the latest cast request made before authentication finished; a second castPhoto
     * or castVideo overwrites the first, so just the last one reaches the receiver.
     */
    private Runnable authenticationPendingAction;

    // Cast mode
    private CastMode castMode;

    // Selected device
    private String selectedRouteId;
    private CastDevice selectedCastDevice;
    /**
     * Session of the launched receiver application, passed to stopApplication in teardown.
     */
    private String sessionId;

    // Channels
    private RemoteMediaPlayer remoteMediaPlayer;
    /**
     * Created when the receiver application launches and set to null in teardown.
     */
    private AuthenticationChannel authenticationChannel;
    private SlideshowChannel slideshowChannel;

    /**
     * Last raw player state from the remote media player; -1 is none of the paused, playing or
     * buffering states checked in getVideoPlaybackStatus, so before any update and after teardown
     * the status reads IDLE.
     */
    private int remotePlayerStatus = -1;

    /**
     * Last item sent to the receiver; the notification reads its title, thumbnail and tap intent,
     * and play/pause reloads it when the video has gone idle.
     */
    private ItemMetadata currentItemMetadata;

    /**
     * Created by showGoogleCastNotification and reused by updateNotification to post new content;
     * null again after hideGoogleCastNotification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The registered receiver for the notification buttons, kept so hideGoogleCastNotification can
     * unregister it.
     */
    private BroadcastReceiver notificationBroadcastReceiver;

    /**
     * Only prepares routing and the notification channel; no discovery or connection starts until
     * enableCast is called.
     */
    public GoogleCastManager(Context context, AdvImageLoader advImageLoader, Configuration configuration,
            JsonTransformer jsonTransformer, GoogleCastAuthenticator authenticator) {
        this.handler = new Handler();
        this.progressHandler = new Handler();
        this.advImageLoader = advImageLoader;
        this.configuration = configuration;
        this.jsonTransformer = jsonTransformer;
        this.authenticator = authenticator;
        // Stores the application context rather than the caller's context, so registering
        // receivers and getting the router do not tie the manager to one Activity.
        this.context = context.getApplicationContext();
        this.listeners = new HashSet<GoogleCastListener>();

        // May yield null, which is why channel creation checks it; the notification methods use it
        // without checking.
        this.notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));

        this.applicationId = configuration.googleCastAppId;
        // Matches only Cast devices able to run the receiver application with this id, so the
        // route button and route selection ignore other media routes.
        this.mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(
                CastMediaControlIntent.categoryForCast(applicationId)).build();
        this.mediaRouter = MediaRouter.getInstance(this.context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not
            // in the support library
            NotificationExtensionKt.createChannel(notificationManager, CHANNEL_ID, context
                    .getString(R.string.cast_notification_default_channel_name));
        }
    }

    /**
     * @return TRUE if we are ready to cast
     */
    public boolean isReadyToCast() {
        // Reads both flags under the lock so a suspension or teardown on another thread cannot be
        // half seen; true only between a successful launch and teardown, and never during a
        // suspension.
        synchronized (lockMonitor) {
            return isApplicationStarted && !isWaitingForReconnect;
        }
    }

    public boolean isCastingVideo() {
        // Does not look at castMode: true whenever a player exists and the last reported state was
        // playing, buffering or paused.
        return remoteMediaPlayer != null && getVideoPlaybackStatus() != PlaybackStatus.IDLE;
    }

    /**
     * Returns the content id of the media loaded in the remote player, which loadVideo sets to
     * configuration.baseUrl + item.stream; null outside video mode or when the player reports no
     * media.
     */
    public String getCastedVideoUrl() {
        if (castMode != CastMode.VIDEO) {
            return null;
        }
        final MediaInfo mediaInfo = remoteMediaPlayer.getMediaInfo();

        if (mediaInfo == null) {
            return null;
        } else {
            return mediaInfo.getContentId();
        }
    }

    /**
     * Collapses raw player states into three values: PAUSED stays PAUSED, PLAYING and BUFFERING
     * both become PLAYING, and every other value, including the idle state and the initial -1,
     * becomes IDLE.
     */
    public PlaybackStatus getVideoPlaybackStatus() {
        if (remotePlayerStatus == MediaStatus.PLAYER_STATE_PAUSED) {
            return PlaybackStatus.PAUSED;
        } else if (remotePlayerStatus == MediaStatus.PLAYER_STATE_PLAYING
                || remotePlayerStatus == MediaStatus.PLAYER_STATE_BUFFERING) {
            return PlaybackStatus.PLAYING;
        } else {
            return PlaybackStatus.IDLE;
        }
    }

    /**
     * Reads the duration from the remote player's latest status; it calls remoteMediaPlayer
     * directly, so the player must exist, which holds only after a launch and before teardown.
     */
    public long getCastedVideoDuration() {
        return remoteMediaPlayer.getStreamDuration();
    }

    /**
     * Retrieve the media selector for the video content. It can be used to create the cast button in the UI.
     * 
     * @return the media selector for the video content
     */
    public MediaRouteSelector getMediaRouteSelector() {
        return mediaRouteSelector;
    }

    /**
     * Struct containing informations about a device authentication
     */
    public static class DeviceAuthenticatorInformation {
        /**
         * Serialized by jsonTransformer in authenticateGoogleCast and sent as the message on the
         * authentication channel; the passphrase is optional and left to the authenticator to set.
         */
        private final String authUrl;
        private String keyPassphrase;

        public DeviceAuthenticatorInformation(String authUrl) {
            this.authUrl = authUrl;
        }

        public String getAuthUrl() {
            return authUrl;
        }

        public String getKeyPassphrase() {
            return keyPassphrase;
        }

        public void setKeyPassphrase(String keyPassphrase) {
            this.keyPassphrase = keyPassphrase;
        }
    }

    /**
     * Callback for device authentication information
     */
    public interface DeviceAuthenticationInfoCallback {
        /**
         * Called when the authentication generation is over
         * 
         * @param deviceAuthInfo
         *            the generated infos
         */
        void onDeviceAuthenticationInfoGenerated(DeviceAuthenticatorInformation deviceAuthInfo);

        /**
         * Called when the authentication generation fail
         */
        void onDeviceAuthenticationInfoGenerationFailed();
    }

    /**
     * Generates the device authentication information sent to the receiver.
     */
    public interface GoogleCastAuthenticator {
        /**
         * Generate device authentication information
         * 
         * @param callback
         *            the callback to fill
         */
        void generateDeviceAuthenticationInfo(DeviceAuthenticationInfoCallback callback);
    }

    /**
     * Callback for Google Cast.<br />
     * It allows the registered {@link GoogleCastListener} to handle updates from the Google Cast flow.
     */
    public interface GoogleCastListener {
        /**
         * Called when the Google Cast is stopped
         */
        void onGoogleCastStopped();

        /**
         * Called when the Google Cast is ready to receive content
         */
        void onGoogleCastReady();

        /**
         * Called when the Google Cast video playback status changes
         */
        void onGoogleCastVideoPlaybackHasChanged(PlaybackStatus status);

        /**
         * Called when the Google Cast video playback progresses
         * 
         * @param position
         *            the new position of the playback
         * @param duration
         *            the duration of the video
         */
        void onGoogleCastVideoPlaybackProgressHasChanged(long position, long duration);

        /**
         * Called when the Google Cast connection is lost
         */
        void onGoogleCastConnectionLost();

        /**
         * Called when the Google Cast connection is recovered
         */
        void onGoogleCastConnectionRecovered();
    }

    /**
     * Player state as seen by listeners and the notification; see getVideoPlaybackStatus for the
     * mapping.
     */
    public enum PlaybackStatus {
        PLAYING, PAUSED, IDLE;
    }

    /**
     * Kind of content most recently sent to the receiver, set by sendPhotoToSlideshow and
     * sendVideoToPlayer.
     */
    private enum CastMode {
        SLIDESHOW, VIDEO;
    }

    /**
     * Subscribes the given listener to the cast events
     * 
     * @param listener
     *            the listener to add to the cast events
     */
    public void enableCast(GoogleCastListener listener) {
        // Adds the listener, starts route discovery on the first call, and connects to a Cast
        // route that is already selected, so reopening a screen during an active session picks it
        // back up.
        ShareBoxLogger.d(this, "Enable Google Cast callback");
        listeners.add(listener);
        ShareBoxLogger.d(this, "Route already selected : " + mediaRouter.getSelectedRoute());
        final boolean applicationAuthenticated;

        synchronized (lockMonitor) {
            applicationAuthenticated = isApplicationAuthenticated;
        }

        // The first call registers the router callback with active discovery; on later calls the
        // callback already exists, so an already authenticated session is reported to this
        // listener right away, on the caller's thread.
        if (mediaRouterCallback == null) {
            mediaRouterCallback = new RouterCallback();
            mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        } else {
            if (applicationAuthenticated) {
                // Application is already authenticated, so call the casting ready
                // listener
                listener.onGoogleCastReady();
            }
        }

        // Display all available routes
        List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
        ShareBoxLogger.d(this, "ROUTES INFOS :");

        for (MediaRouter.RouteInfo rInfo : routes) {
            ShareBoxLogger.d(this, rInfo.toString());
        }

        // When no Cast route is selected the router returns its default route, which does not
        // match the Cast selector, so the block below is skipped.
        final MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute();

        // If there's already a GoogleCast route selected
        // => Enable it if the application isn't already authenticated
        if (!applicationAuthenticated && castApiClient == null && selectedRoute.matchesSelector(mediaRouteSelector)) {
            selectedRouteId = selectedRoute.getId();
            selectedCastDevice = CastDevice.getFromBundle(selectedRoute.getExtras());
            setupAndConnectGoogleCastClient();
        }
    }

    /**
     * Un-subscribes the given listener from the cast events
     * 
     * @param listener
     *            the listener to stop listen to cast events
     */
    public void disableCast(GoogleCastListener listener) {
        ShareBoxLogger.d(this, "Disable Google Cast callback");
        // Only stops events for this listener; the router callback, the connection and the
        // notification stay active.
        listeners.remove(listener);
    }

    /**
     * Disconnect from the remote receiver application
     */
    public void stopGoogleCast() {
        // Does nothing unless the receiver application has started, so a connection still in
        // progress is left to finish.
        if (isApplicationStarted) {
            teardown();
        }
    }

    /**
     * Cast a photo item.<br />
     * If there's a video cast, it will stop it.<br />
     * Send the item to the slideshow channel.
     * 
     * @param item
     *            the item to cast
     */
    public void castPhoto(final Item item, final PendingIntent pendingIntent) {
        // Precondition: an empty preview throws IllegalArgumentException. Then three cases: not
        // ready, the request is dropped with a warning; authenticated, the photo is sent at once;
        // otherwise it is stored as the pending action and authentication is started unless
        // already running.
        if (TextUtils.isEmpty(item.preview)) {
            throw new IllegalArgumentException("The item has no preview url");
        }
        synchronized (lockMonitor) {
            if (!isReadyToCast()) {
                ShareBoxLogger.w(this, "Can't cast Photo : not ready to cast");
                return;
            } else if (isApplicationAuthenticated) {
                // Application is already started and authenticated => go
                sendPhotoToSlideshow(item, pendingIntent);
                return;
            }

            // Overwrites any earlier pending request, so the latest cast wins once authentication
            // succeeds.
            authenticationPendingAction = new Runnable() {
                @Override
                public void run() {
                    sendPhotoToSlideshow(item, pendingIntent);
                }
            };

            // Authentication is already under way and will run the action stored just above, so
            // starting it again is not needed.
            if (isApplicationAuthenticating) {
                return;
            }

            authenticateGoogleCast();
        }
    }

    /**
     * Cast a video item.
     * 
     * @param item
     *            the item to cast
     */
    public void castVideo(final Item item, final PendingIntent pendingIntent, final long initialPosition) {
        // Same three-way flow as castPhoto, keyed on the stream URL; initialPosition is passed
        // through to loadVideo, which seeks there once the media has loaded if it is greater than
        // zero.
        if (TextUtils.isEmpty(item.stream)) {
            throw new IllegalArgumentException("The item has no stream url");
        }
        synchronized (lockMonitor) {
            if (!isReadyToCast()) {
                ShareBoxLogger.w(this, "Can't cast Video : not ready to cast");
                return;
            } else if (isApplicationAuthenticated) {
                // Application is already started and authenticated => go
                sendVideoToPlayer(item, pendingIntent, initialPosition);
                return;
            }

            authenticationPendingAction = new Runnable() {
                @Override
                public void run() {
                    sendVideoToPlayer(item, pendingIntent, initialPosition);
                }
            };

            if (isApplicationAuthenticating) {
                return;
            }

            authenticateGoogleCast();
        }
    }

    /**
     * Send the play/pause event
     */
    public boolean playPauseVideoPlayback() {
        // Returns true when it asks the player to start, whether by resuming or by reloading the
        // video, and false when it pauses or cannot act. For example, after a video ends the state
        // maps to IDLE, so in video mode the last item is loaded again from position 0.
        synchronized (lockMonitor) {
            if (!isReadyToCast()) {
                ShareBoxLogger.w(this, "Can't cast play/pause : not ready to cast");
                return false;
            } else {
                final PlaybackStatus videoStatus = getVideoPlaybackStatus();
                if (videoStatus == PlaybackStatus.PLAYING) {
                    // The video was playing => send the pause command
                    pauseVideoPlayback();
                    return false;
                } else if (videoStatus == PlaybackStatus.PAUSED) {
                    // The video was paused => send the play command
                    playVideoPlayback();
                    return true;
                } else {
                    // The video was stopped => play it
                    // Load the current item metadata
                    if (currentItemMetadata == null || castMode != CastMode.VIDEO) {
                        return false;
                    }
                    loadVideo(currentItemMetadata, 0);
                    return true;
                }
            }
        }
    }

    /**
     * Seek video playback to the given position
     */
    public void seekVideoPlayback(final long position) {
        // Position is passed to the remote player unchanged; the result is only logged and the new
        // position reaches listeners through later progress ticks.
        synchronized (lockMonitor) {
            if (!isReadyToCast()) {
                ShareBoxLogger.w(this, "Can't cast seek to : not ready to cast");
                return;
            } else {
                remoteMediaPlayer.seek(castApiClient, position).setResultCallback(new ResultCallback<MediaChannelResult>() {
                    @Override
                    public void onResult(MediaChannelResult result) {
                        ShareBoxLogger.d(GoogleCastManager.this, "Remote player seek to " + position);
                    }
                });
            }
        }
    }

    /**
     * Increase the video volume
     */
    public void increaseVideoVolume() {
        // Works on the receiver volume read through CastApi; for example 0.95 becomes min(1.05,
        // 1.0) = 1.0, and at 1.0 nothing is sent.
        if (!isReadyToCast()) {
            ShareBoxLogger.w(this, "Can't cast seek to : not ready to cast");
            return;
        }
        final double currentVolume = Cast.CastApi.getVolume(castApiClient);
        if (currentVolume < 1.0) {
            setVideoVolume(Math.min(currentVolume + VOLUME_INCREMENT, 1.0));
        }
    }

    /**
     * Decrease the video volume
     */
    public void decreaseVideoVolume() {
        // Mirror of increaseVideoVolume: 0.05 becomes max(-0.05, 0.0) = 0.0, and at 0.0 nothing is
        // sent.
        if (!isReadyToCast()) {
            ShareBoxLogger.w(this, "Can't cast seek to : not ready to cast");
            return;
        }
        final double currentVolume = Cast.CastApi.getVolume(castApiClient);
        if (currentVolume > 0.0) {
            setVideoVolume(Math.max(currentVolume - VOLUME_INCREMENT, 0.0));
        }
    }

    /**
     * Initializes the GoogleApiClient to connect to the remote receiver
     */
    private void setupAndConnectGoogleCastClient() {
        // Needs selectedCastDevice set beforehand, as enableCast and onRouteSelected do;
        // castClientListener receives receiver status, volume and disconnect events for this
        // client.
        final Cast.CastOptions.Builder connectionBuilder = Cast.CastOptions.builder(selectedCastDevice,
                castClientListener);
        castApiClient = new GoogleApiClient.Builder(context).addApi(Cast.API, connectionBuilder.build())
                .addConnectionCallbacks(new ConnectionCallbacks())
                .addOnConnectionFailedListener(new ConnectionFailedListener()).build();
        // Connection is asynchronous: the outcome arrives in ConnectionCallbacks.onConnected or in
        // ConnectionFailedListener, which tears the session down.
        castApiClient.connect();
        ShareBoxLogger.d(GoogleCastManager.this, "Connecting to Cast API Client");
    }

    /**
     * Connects the message channels and the remote media player to the receiver
     */
    private void connectChannels() {
        // Registers the three message callbacks with the client; the channels and player must
        // already exist, so this runs after a successful launch and again after a reconnect. Each
        // registration has its own try so one IOException does not stop the others.
        try {
            Cast.CastApi.setMessageReceivedCallbacks(castApiClient, authenticationChannel.getNamespace(),
                    authenticationChannel);
        } catch (IOException e) {
            ShareBoxLogger.e(this, "Error while setting authentication channel", e);
        }

        try {
            Cast.CastApi.setMessageReceivedCallbacks(castApiClient, slideshowChannel.getNamespace(), slideshowChannel);
        } catch (IOException e) {
            ShareBoxLogger.e(this, "Error while setting slideshow channel", e);
        }

        try {
            Cast.CastApi.setMessageReceivedCallbacks(castApiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
        } catch (IOException e) {
            ShareBoxLogger.e(this, "Error while setting remote media player", e);
        }
    }

    /**
     * Tear down the connection to the remote receiver and cleanup
     */
    private void teardown() {
        // Reached from many paths (notification stop button, route unselected, connection failure,
        // receiver disconnect, failed launch), so each step checks its own state. The resets at
        // the end let the next route selection or enableCast start a new session.
        synchronized (lockMonitor) {
            // The stop and callback-removal steps run only while the client is still connected.
            // The notification and listener events happen only when the application had started.
            // The disconnect and route reset run in both cases. The field resets below run even
            // when there is no client.
            if (castApiClient != null) {
                if (isApplicationStarted) {
                    // Close the receiver application
                    if (castApiClient.isConnected()) {
                        try {
                            // Closes the receiver application of this session; an
                            // IllegalStateException is only logged so the channel removal and
                            // disconnect below still run.
                            Cast.CastApi.stopApplication(castApiClient, sessionId);
                        } catch (IllegalStateException e) {
                            ShareBoxLogger.w(e, "Failed to stop GoogleCast application while tearing down", e);
                        }

                        // Callbacks are removed per namespace before disconnecting, and each field
                        // is set to null so the next launch creates fresh channels.
                        if (authenticationChannel != null) {
                            try {
                                Cast.CastApi.removeMessageReceivedCallbacks(castApiClient,
                                        authenticationChannel.getNamespace());
                            } catch (IOException e) {
                                ShareBoxLogger.e(this, "Error while removing authentication channel", e);
                            }
                            authenticationChannel = null;
                        }
                        if (slideshowChannel != null) {
                            try {
                                Cast.CastApi.removeMessageReceivedCallbacks(castApiClient,
                                        slideshowChannel.getNamespace());
                            } catch (IOException e) {
                                ShareBoxLogger.e(this, "Error while removing slideshow channel", e);
                            }
                            slideshowChannel = null;
                        }
                        if (remoteMediaPlayer != null) {
                            try {
                                Cast.CastApi.removeMessageReceivedCallbacks(castApiClient,
                                        remoteMediaPlayer.getNamespace());
                            } catch (IOException e) {
                                ShareBoxLogger.e(this, "Error while removing remote media player", e);
                            }
                            remoteMediaPlayer = null;
                        }
                        castApiClient.disconnect();
                    }
                    // Runs even when the client was already disconnected, so the notification and
                    // its broadcast receiver go away whenever a started session ends.
                    hideGoogleCastNotification();
                    isApplicationStarted = false;

                    // selectedRouteId is cleared before selecting the default route, so the
                    // onRouteUnselected that this selection causes fails its id check and does not
                    // call teardown again.
                    if (selectedRouteId != null) {
                        // Go back to the default route
                        selectedRouteId = null;
                        selectedCastDevice = null;
                        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                    }

                    // Listeners are told through the handler, so they run after teardown returns
                    // and the lock is released.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (GoogleCastListener listener : listeners) {
                                listener.onGoogleCastStopped();
                            }
                        }
                    });
                } else {
                    // The application never started, so only the client and the route are released
                    castApiClient.disconnect();
                    if (selectedRouteId != null) {
                        selectedRouteId = null;
                        selectedCastDevice = null;
                        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                    }
                }
                // Clearing the client lets enableCast and onRouteSelected build a new one for the
                // next session.
                castApiClient = null;
            }
            // These resets run even when there was no client, so a teardown always leaves the
            // session unauthenticated with no device, no session id, no current item and an IDLE
            // status.
            isApplicationAuthenticated = false;
            isApplicationAuthenticating = false;
            selectedCastDevice = null;
            selectedRouteId = null;
            isWaitingForReconnect = false;
            sessionId = null;
            currentItemMetadata = null;
            remotePlayerStatus = -1;
        }
    }

    /**
     * Start the google cast authentication process and call a pending action after it's done
     */
    private void authenticateGoogleCast() {
        // Called with lockMonitor held by castPhoto or castVideo. The authenticator may answer on
        // any thread, so each callback takes the lock again before touching state.
        isApplicationAuthenticating = true;

        // Authenticate the device before anything
        // The deviceAuthInfo callback will call the pendingAction in case of
        // success
        authenticator.generateDeviceAuthenticationInfo(new DeviceAuthenticationInfoCallback() {
            @Override
            public void onDeviceAuthenticationInfoGenerated(DeviceAuthenticatorInformation deviceAuthInfo) {
                synchronized (lockMonitor) {
                    // The session may have ended while credentials were being generated; the
                    // pending action is then dropped so it cannot run against a torn-down session.
                    if (!isApplicationStarted) {
                        // The receiver application isn't started
                        ShareBoxLogger.w(GoogleCastManager.this, "Authenticated but the receiver application is not started");
                        isApplicationAuthenticating = false;
                        authenticationPendingAction = null;
                        return;
                    }

                    try {
                        final String json = jsonTransformer.transform(deviceAuthInfo);

                        // The flag is set as soon as the message is handed to sendMessage, without
                        // waiting for a reply from the receiver, and the pending action runs right
                        // after, still under the lock.
                        Cast.CastApi.sendMessage(castApiClient, authenticationChannel.getNamespace(), json);
                        isApplicationAuthenticated = true;
                        isApplicationAuthenticating = false;

                        if (authenticationPendingAction != null) {
                            authenticationPendingAction.run();
                        }
                    } catch (JsonTransformerException e) {
                        ShareBoxLogger.e(GoogleCastManager.this, "Error while marshalling deviceAuthInfo to json", e);
                        isApplicationAuthenticated = false;
                        isApplicationAuthenticating = false;
                    }
                }
            }

            @Override
            public void onDeviceAuthenticationInfoGenerationFailed() {
                // Generation failed: the request is dropped and authentication is no longer marked
                // as running, so a later cast call retries from the start.
                synchronized (lockMonitor) {
                    authenticationPendingAction = null;
                    isApplicationAuthenticating = false;
                }
            }
        });
    }

    /**
     * Send the given photo item to the receiver through the slideshow channel.
     */
    private void sendPhotoToSlideshow(final Item item, PendingIntent pendingIntent) {
        // Stops a video that is playing or paused before switching the receiver to the slideshow,
        // so the two do not overlap.
        if (castMode == CastMode.VIDEO && getVideoPlaybackStatus() != PlaybackStatus.IDLE) {
            // Stop casting video if there's one
            stopVideoPlayback();
        }
        castMode = CastMode.SLIDESHOW;

        ShareBoxLogger.d(this, "Send preview url through slideshow channel : " + item.preview);

        // The thumbnail URL is a plain concatenation, so base "B" and preview "p" give "Bp" with
        // no separator added; mediaType is "VIDEO" whenever the item has a stream, even though
        // only its preview image is sent here.
        final HashMap<String, String> metadata = new HashMap<String, String>();
        metadata.put("thumbnailUrl", configuration.baseUrl + item.preview);
        metadata.put("name", item.name);
        metadata.put("mediaType", TextUtils.isEmpty(item.stream) ? "PHOTO" : "VIDEO");

        try {
            final String json = jsonTransformer.transform(metadata);

            // The send result is only logged; the current item and the notification are updated
            // once the send is issued, without waiting for the result.
            Cast.CastApi.sendMessage(castApiClient, slideshowChannel.getNamespace(), json).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status result) {
                            ShareBoxLogger.d(GoogleCastManager.this, "Photo loaded : " + item.preview);

                            if (result.getStatusMessage() != null) {
                                ShareBoxLogger.d(GoogleCastManager.this, result.getStatusMessage());
                            }
                        }
                    });
            currentItemMetadata = new ItemMetadata(item, pendingIntent);
            updateNotification();
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "Error while transforming metadata to json", e);
        }
    }

    /**
     * Send a video to the remote player
     * 
     * @param item
     *            the item to send
     */
    private void sendVideoToPlayer(Item item, PendingIntent pendingIntent, long seekTo) {
        // Mode is set before loading so updateNotification, called when the load completes, shows
        // the play/pause button.
        castMode = CastMode.VIDEO;
        loadVideo(new ItemMetadata(item, pendingIntent), seekTo);
    }

    /**
     * Load a video in the player.
     */
    private void loadVideo(ItemMetadata metadata, final long initialPosition) {
        // Stored before loading so playPauseVideoPlayback can reload this item after playback goes
        // idle, even if this load never completes.
        currentItemMetadata = metadata;
        final Item item = metadata.item;

        ShareBoxLogger.d(this, "Load video in remote player : " + item.stream);
        final MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, item.name);

        // The content id is configuration.baseUrl + item.stream, declared as buffered MP4, with
        // the item name as the movie title.
        final MediaInfo mediaInfo = new MediaInfo.Builder(configuration.baseUrl + item.stream)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("video/mp4").setMetadata(mediaMetadata)
                .build();

        // Loads with autoplay on; the resulting state changes reach onStatusUpdated, which drives
        // progress ticks and listener updates.
        remoteMediaPlayer.load(castApiClient, mediaInfo, true).setResultCallback(
                new ResultCallback<MediaChannelResult>() {
                    @Override
                    public void onResult(MediaChannelResult result) {
                        ShareBoxLogger.d(GoogleCastManager.this, "Media loaded : " + item.stream);
                        updateNotification();

                        // Seeks only after the load result and only for a positive position;
                        // seekVideoPlayback checks readiness again, so a session lost meanwhile
                        // just logs a warning.
                        if (initialPosition > 0) {
                            seekVideoPlayback(initialPosition);
                        }
                    }
                });
    }

    /**
     * Send the play command to the remote player
     */
    private void playVideoPlayback() {
        // Sends the command without waiting; the state change comes back through onStatusUpdated,
        // which refreshes the notification and listeners.
        ShareBoxLogger.d(GoogleCastManager.this, "Playing remote player");
        remoteMediaPlayer.play(castApiClient).setResultCallback(new ResultCallback<MediaChannelResult>() {
            @Override
            public void onResult(MediaChannelResult result) {
                ShareBoxLogger.d(GoogleCastManager.this, "Remote player set to PLAY");
            }
        });
    }

    /**
     * Send the pause command to the remote player
     */
    private void pauseVideoPlayback() {
        // Same pattern as play: only the result is logged here, and the paused state arrives
        // through onStatusUpdated.
        ShareBoxLogger.d(GoogleCastManager.this, "Pausing remote player");
        remoteMediaPlayer.pause(castApiClient).setResultCallback(new ResultCallback<MediaChannelResult>() {
            @Override
            public void onResult(MediaChannelResult result) {
                ShareBoxLogger.d(GoogleCastManager.this, "Remote player set to PAUSE");
            }
        });
    }

    /**
     * Send the stop command to the remote player
     */
    private void stopVideoPlayback() {
        // Used when a photo replaces a video; the player's move to idle is reported through
        // onStatusUpdated.
        ShareBoxLogger.d(GoogleCastManager.this, "Stopping remote player");
        remoteMediaPlayer.stop(castApiClient).setResultCallback(new ResultCallback<MediaChannelResult>() {
            @Override
            public void onResult(MediaChannelResult result) {
                ShareBoxLogger.d(GoogleCastManager.this, "Remote player set to STOP");
            }
        });
    }

    /**
     * Set the current video volume to the given value.<br />
     * Must be a value between 0 and 1
     */
    private void setVideoVolume(double volume) {
        // Callers keep the value within 0.0 to 1.0; any exception from the client is logged
        // instead of reaching the caller.
        try {
            Cast.CastApi.setVolume(castApiClient, volume);
        } catch (Exception e) {
            ShareBoxLogger.e(this, "Error while setting video volume to " + volume, e);
        }
    }

    /**
     * Both PendingIntents use request code 0 but different actions, so Android treats them as
     * separate intents; their broadcasts reach the receiver registered in
     * showGoogleCastNotification. Needs selectedCastDevice for the device name in the details
     * line.
     */
    private RemoteViews getBaseNotificationView() {
        final PendingIntent stopGoogleCastIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                getStopIntentAction()), 0);
        final PendingIntent playPauseGoogleCastIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                getPlayPauseIntentAction()), 0);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_googlecast_notification);
        rv.setOnClickPendingIntent(R.id.buttonPlayPause, playPauseGoogleCastIntent);
        rv.setOnClickPendingIntent(R.id.buttonClose, stopGoogleCastIntent);

        rv.setTextViewText(R.id.textViewDetails, context.getText(R.string.APP_NAME) + " on "
                + selectedCastDevice.getFriendlyName());

        return rv;
    }

    /**
     * Rebuilds the whole custom view on each call and posts it through the builder from
     * showGoogleCastNotification, so it relies on that builder having been created by a successful
     * launch.
     */
    private void updateNotification() {
        if (currentItemMetadata == null) {
            return;
        }
        Item item = currentItemMetadata.item;

        RemoteViews rv = getBaseNotificationView();
        if (!TextUtils.isEmpty(item.name)) {
            rv.setTextViewText(com.ixlalor.picsbox.R.id.textViewTitle, item.name);
        }
        // A cached bitmap is used directly; otherwise the thumbnail loads asynchronously and this
        // method runs again once it arrives, this time taking the cached branch.
        if (currentItemMetadata.thumbnailBitmap != null) {
            rv.setImageViewBitmap(R.id.imageViewThumbnail, currentItemMetadata.thumbnailBitmap);
        } else if (!TextUtils.isEmpty(currentItemMetadata.item.thumbnail)) {
            // load the bitmap
            advImageLoader.getNative().loadImage(item.thumbnail, item, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Drops a late result: if A is cast and then B before A's thumbnail arrives,
                    // A's callback sees a different item and does not overwrite B's notification.
                    if (currentItemMetadata == null || item != currentItemMetadata.item) {
                        return;
                    }
                    currentItemMetadata.thumbnailBitmap = loadedImage;
                    updateNotification();
                }
            });
        }
        // Slideshow has no play/pause; in video mode the button shows pause while playing or
        // buffering, and play for paused or idle.
        if (castMode == CastMode.SLIDESHOW) {
            rv.setViewVisibility(R.id.buttonPlayPause, View.GONE);
        } else {
            rv.setViewVisibility(R.id.buttonPlayPause, View.VISIBLE);
            if (getVideoPlaybackStatus() == PlaybackStatus.PLAYING) {
                rv.setImageViewResource(R.id.buttonPlayPause, R.drawable.ic_player_pause);
            } else {
                rv.setImageViewResource(R.id.buttonPlayPause, R.drawable.ic_player_play);
            }
        }
        notificationBuilder.setContent(rv);
        // Tapping the notification fires the intent supplied with the item being cast.
        notificationBuilder.setContentIntent(currentItemMetadata.pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Builds the ongoing, non-auto-cancel "ready to cast" notification when the receiver launches,
     * kept local to this device, and stores its builder for updateNotification. It also registers
     * the receiver that turns the button broadcasts into actions.
     */
    private void showGoogleCastNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setLocalOnly(true);
        builder.setSmallIcon(R.drawable.ic_stat_cast_connected);
        builder.setTicker(context.getString(R.string.GOOGLECAST_CONNECTED_TO_APP,
                context.getText(R.string.APP_NAME), selectedCastDevice.getFriendlyName()));

        RemoteViews rv = getBaseNotificationView();
        rv.setTextViewText(com.ixlalor.picsbox.R.id.textViewTitle, context.getString(R.string.READY_TO_CAST));
        rv.setViewVisibility(R.id.buttonPlayPause, View.GONE);

        builder.setContent(rv);
        notificationBuilder = builder;

        final String stopIntentAction = getStopIntentAction();
        final String playPauseIntentAction = getPlayPauseIntentAction();

        notificationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Stop ends the whole session through teardown; play/pause ignores the boolean
                // returned by playPauseVideoPlayback.
                if (stopIntentAction.equals(action)) {
                    teardown();
                } else if (playPauseIntentAction.equals(action)) {
                    playPauseVideoPlayback();
                }
            }
        };

        // One receiver is registered with two filters; a single unregisterReceiver in
        // hideGoogleCastNotification removes both registrations.
        context.registerReceiver(notificationBroadcastReceiver, new IntentFilter(stopIntentAction));
        context.registerReceiver(notificationBroadcastReceiver, new IntentFilter(playPauseIntentAction));
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Clears the builder so no later update reuses it, removes the notification, and unregisters
     * the receiver once, nulling the field so a second call skips it.
     */
    private void hideGoogleCastNotification() {
        notificationBuilder = null;
        notificationManager.cancel(NOTIFICATION_ID);
        if (notificationBroadcastReceiver != null) {
            context.unregisterReceiver(notificationBroadcastReceiver);
            notificationBroadcastReceiver = null;
        }
    }

    private String getStopIntentAction() {
        // Package-scoped action, for example the package name followed by ".STOP_GOOGLECAST".
        return context.getPackageName() + '.' + INTENT_ACTION_STOP_GOOGLECAST;
    }

    private String getPlayPauseIntentAction() {
        return context.getPackageName() + '.' + INTENT_ACTION_PLAY_PAUSE_GOOGLECAST;
    }

    private void notifyGoogleCastReady() {
        // Called from the launch result callback after lockMonitor is released, so listeners may
        // call back into the cast methods.
        for (GoogleCastListener listener : listeners) {
            listener.onGoogleCastReady();
        }
    }

    /**
     * One progress tick: while ready and the raw player state is PLAYING, it reports position and
     * duration and schedules itself 1000 ms later. Any other state, buffering included, ends the
     * loop without rescheduling, and onStatusUpdated starts it again when playback resumes.
     */
    private void notifyVideoPlaybackProgress() {
        if (!isReadyToCast()) {
            ShareBoxLogger.d(this, "Abort progress notification : device not ready or media player null");
            return;
        } else if (remoteMediaPlayer.getMediaStatus().getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING) {
            ShareBoxLogger.d(this, "Abort progress notification : remote player not playing");
            return;
        }
        final long progress = remoteMediaPlayer.getApproximateStreamPosition();
        final long duration = remoteMediaPlayer.getStreamDuration();
        for (GoogleCastListener listener : listeners) {
            listener.onGoogleCastVideoPlaybackProgressHasChanged(progress, duration);
        }
        // Notify playback progress again in a second
        progressHandler.postDelayed(notifyProgressRunnable, 1000);
    }

    private void notifyVideoPlaybackChanges() {
        // Sent on every player status update, so listeners may receive the same value several
        // times in a row.
        final PlaybackStatus videoStatus = getVideoPlaybackStatus();

        for (GoogleCastListener listener : listeners) {
            listener.onGoogleCastVideoPlaybackHasChanged(videoStatus);
        }
    }

    private void notifyConnectionLost() {
        for (GoogleCastListener listener : listeners) {
            listener.onGoogleCastConnectionLost();
        }
    }

    private void notifyConnectionRecovered() {
        for (GoogleCastListener listener : listeners) {
            listener.onGoogleCastConnectionRecovered();
        }
    }

    /**
     * Authentication channel so the device can authenticate itself to the receiver device to display its stream
     */
    private class AuthenticationChannel implements MessageReceivedCallback {
        /**
         * Incoming messages on the authentication namespace are only logged; authentication itself
         * is driven by authenticateGoogleCast sending on this namespace.
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            ShareBoxLogger.d(GoogleCastManager.this, "Message from auth channel : " + message + " (from " + castDevice
                    + ")");
        }

        /**
         * Used both to register this callback and to address messages sent to the receiver, so it
         * must match the receiver's namespace.
         */
        public String getNamespace() {
            return NAMESPACE_CAST_AUTH;
        }
    }

    /**
     * Slideshow channel so it can prepare the display on the device
     */
    private class SlideshowChannel implements MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            // Messages from the receiver on the slideshow namespace are only logged; photos are
            // sent on it by sendPhotoToSlideshow.
            ShareBoxLogger.d(GoogleCastManager.this, "Message from slideshow channel : " + message + " (from "
                    + castDevice + ")");
        }

        public String getNamespace() {
            return NAMESPACE_CAST_SLIDESHOW;
        }
    }

    /**
     * onConnected serves two cases: a reconnect after suspension of a started session, and a first
     * connection that must launch the receiver application.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            ShareBoxLogger.d(GoogleCastManager.this, "onConnected: " + connectionHint);
            // Both flags must be true; a suspension before the launch finished falls through to
            // the launch branch.
            if (isWaitingForReconnect && isApplicationStarted) {
                // Application already started & reconnect
                isWaitingForReconnect = false;
                // The hint reports that the receiver application stopped while the connection was
                // suspended, so the session is torn down rather than resumed.
                if ((connectionHint != null)
                        && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                    ShareBoxLogger.d(this, "onConnected(): App no longer running, so disconnecting");
                    teardown();
                } else {
                    // Set up the message channels again
                    connectChannels();
                    notifyConnectionRecovered();
                }
            } else {
                // The false argument asks not to relaunch the receiver application if it is
                // already running on the device.
                try {
                    // Launch the receiver application
                    Cast.CastApi.launchApplication(castApiClient, applicationId, false).setResultCallback(
                            new ResultCallback<Cast.ApplicationConnectionResult>() {
                                @Override
                                public void onResult(Cast.ApplicationConnectionResult result) {
                                    final Status status = result.getStatus();
                                    // Success alone is not enough; the client must still be
                                    // connected, otherwise the session is torn down.
                                    if (status.isSuccess() && castApiClient.isConnected()) {
                                        try {
                                            // Channels, player and status listener are created
                                            // under the lock so cast calls see either no session
                                            // or a complete one; isApplicationStarted is set last,
                                            // which is what makes isReadyToCast true.
                                            synchronized (lockMonitor) {
                                                sessionId = result.getSessionId();
                                                authenticationChannel = new AuthenticationChannel();
                                                slideshowChannel = new SlideshowChannel();
                                                remoteMediaPlayer = new RemoteMediaPlayer();
                                                remoteMediaPlayer
                                                        .setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                                                            @Override
                                                            public void onStatusUpdated() {
                                                                ShareBoxLogger
                                                                        .d(GoogleCastManager.this, "Remote media player status : "
                                                                                + remoteMediaPlayer.getMediaStatus()
                                                                                        .getPlayerState());
                                                                ShareBoxLogger.d(GoogleCastManager.this,
                                                                        "Remote media player position : "
                                                                                + remoteMediaPlayer.getMediaStatus()
                                                                                        .getStreamPosition());

                                                                // Progress ticks start when the state moves into
                                                                // PLAYING and stop when it leaves it, compared with
                                                                // the stored state before it is overwritten below.
                                                                final int state = remoteMediaPlayer.getMediaStatus()
                                                                        .getPlayerState();
                                                                if (remotePlayerStatus != MediaStatus.PLAYER_STATE_PLAYING
                                                                        && state == MediaStatus.PLAYER_STATE_PLAYING) {
                                                                    ShareBoxLogger.d(GoogleCastManager.this,
                                                                            "Start monitoring player progress");
                                                                    progressHandler.post(notifyProgressRunnable);
                                                                } else if (remotePlayerStatus == MediaStatus.PLAYER_STATE_PLAYING
                                                                        && state != MediaStatus.PLAYER_STATE_PLAYING) {
                                                                    ShareBoxLogger.d(GoogleCastManager.this,
                                                                            "Stop monitoring player progress");
                                                                    progressHandler
                                                                            .removeCallbacks(notifyProgressRunnable);
                                                                }

                                                                // The mapped status is taken before the raw state is
                                                                // stored, so the notification is rebuilt only when
                                                                // the mapped value changes; PLAYING to BUFFERING
                                                                // maps to PLAYING both times and causes no rebuild.
                                                                final PlaybackStatus prevStatus = getVideoPlaybackStatus();
                                                                remotePlayerStatus = state;

                                                                if (prevStatus != getVideoPlaybackStatus()) {
                                                                    updateNotification();
                                                                }
                                                                ShareBoxLogger.d(GoogleCastManager.this,
                                                                        "Video playback status : "
                                                                                + getVideoPlaybackStatus());
                                                                notifyVideoPlaybackChanges();
                                                            }
                                                        });

                                                ShareBoxLogger.d(GoogleCastManager.this, "Application connected : " + sessionId);
                                                connectChannels();
                                                showGoogleCastNotification();
                                                // Set after the notification is shown; from here on
                                                // castPhoto and castVideo proceed to authentication.
                                                isApplicationStarted = true;
                                            }
                                            // Outside the lock so listener code does not run while
                                            // lockMonitor is held.
                                            notifyGoogleCastReady();
                                        } catch (IllegalStateException e) {
                                            ShareBoxLogger.e(GoogleCastManager.this,
                                                    "Error while setting up the Cast Application. Teardown.", e);
                                            teardown();
                                        }
                                    } else {
                                        teardown();
                                    }
                                }
                            });
                } catch (Exception e) {
                    ShareBoxLogger.e(GoogleCastManager.this, "Failed to launch application", e);
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            ShareBoxLogger.d(GoogleCastManager.this, "onConnectionSuspended: " + cause);
            isWaitingForReconnect = true;
            notifyConnectionLost();
        }
    }

    /**
     * A client that cannot connect ends the attempt; teardown disconnects it, returns to the
     * default route and clears the device and flags.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            ShareBoxLogger.d(GoogleCastManager.this, "ApiClient connection failed : " + result);
            teardown();
        }
    }

    /**
     * Pairs the cast item with the notification tap intent and a thumbnail bitmap filled in lazily
     * by updateNotification.
     */
    private static class ItemMetadata {
        private Item item;
        private PendingIntent pendingIntent;
        private Bitmap thumbnailBitmap;

        private ItemMetadata(Item item, PendingIntent pendingIntent) {
            this.item = item;
            this.pendingIntent = pendingIntent;
        }
    }

    /**
     * Initialized as a field, before the constructor body runs, and handed to CastOptions in
     * setupAndConnectGoogleCastClient; the status and volume events are only logged, and only
     * while the client is connected.
     */
    private Cast.Listener castClientListener = new Cast.Listener() {
        @Override
        public void onApplicationStatusChanged() {
            if (castApiClient != null && castApiClient.isConnected()) {
                ShareBoxLogger.d(GoogleCastManager.this,
                        "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(castApiClient));
            }
        }

        @Override
        public void onVolumeChanged() {
            if (castApiClient != null && castApiClient.isConnected()) {
                ShareBoxLogger.d(GoogleCastManager.this, "onVolumeChanged: " + Cast.CastApi.getVolume(castApiClient));
            }
        }

        // The receiver application disconnected from this client, so the whole session is torn
        // down.
        @Override
        public void onApplicationDisconnected(int errorCode) {
            teardown();
        }
    };

    /**
     * Receives media router events and connects to the selected cast device
     */
    private class RouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            ShareBoxLogger.d(GoogleCastManager.this, "onRouteAdded: info=" + info);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            ShareBoxLogger.d(GoogleCastManager.this, "onRouteRemoved: info=" + info);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Stores the device and route id before connecting, because
            // setupAndConnectGoogleCastClient reads selectedCastDevice to build the client
            // options.
            super.onRouteSelected(router, info);
            selectedCastDevice = CastDevice.getFromBundle(info.getExtras());
            selectedRouteId = info.getId();
            ShareBoxLogger.d(GoogleCastManager.this, "onRouteSelected: " + selectedCastDevice);
            setupAndConnectGoogleCastClient();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteUnselected(router, info);
            ShareBoxLogger.d(GoogleCastManager.this, "onRouteUnselected: " + selectedCastDevice);

            // Tears down only when the unselected route is the one this manager connected to; a
            // switch caused by teardown itself has already cleared selectedRouteId, so it stops
            // here.
            if ((selectedRouteId != null) && info.getId().equals(selectedRouteId)) {
                selectedCastDevice = null;
                selectedRouteId = null;
                teardown();
            }
        }
    }

    /**
     * A single instance, so removeCallbacks in onStatusUpdated cancels the exact tick posted by
     * notifyVideoPlaybackProgress.
     */
    private Runnable notifyProgressRunnable = new Runnable() {
        @Override
        public void run() {
            notifyVideoPlaybackProgress();
        }
    };
}
