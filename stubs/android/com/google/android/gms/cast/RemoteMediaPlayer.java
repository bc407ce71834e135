// Stand-in for Google Play services cast, not served by Maven Central: only the members this app calls.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The stand-in device's media player: each command is recorded in CastDevice.messages, changes the
 * player state at once and is followed by a status update on the main thread.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private final MediaStatus mediaStatus = new MediaStatus();
    private OnStatusUpdatedListener listener;
    private MediaInfo mediaInfo;
    private long positionSince;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        this.listener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Empty here, while the library parses the receiver's media status messages. This player's
     * state changes only through its own commands.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /** The stand-in device does not know how long a stream is. */
    public long getStreamDuration() {
        return 0;
    }

    public long getApproximateStreamPosition() {
        final long played = mediaStatus.playerState == MediaStatus.PLAYER_STATE_PLAYING
                ? SystemClock.elapsedRealtime() - positionSince : 0;
        return mediaStatus.streamPosition + played;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
        this.mediaInfo = mediaInfo;
        CastDevice.loadedMedia.add(mediaInfo);
        return command("LOAD " + mediaInfo.getContentId(),
                autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return command("PLAY", MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition());
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return command("PAUSE", MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return command("STOP", MediaStatus.PLAYER_STATE_IDLE, 0);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return command("SEEK " + position, mediaStatus.playerState, position);
    }

    private PendingResult<MediaChannelResult> command(String command, int playerState, long position) {
        CastDevice.messages.add(new String[] {NAMESPACE, command});
        mediaStatus.playerState = playerState;
        mediaStatus.streamPosition = position;
        positionSince = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onStatusUpdated();
            }
        });
        // Every command reports success at once with status code 0, whereas the library's result
        // depends on the receiver's reply.
        return new PendingResult<MediaChannelResult>(() -> new Status(0));
    }
}
