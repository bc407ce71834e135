/*
 * openVideo is reached from setVideoURI and from surfaceCreated, and it does nothing until both
 * the URI and the holder are set, so whichever of them comes second starts preparation. Until
 * onPrepared runs, the prepared flag stays false. start and seekTo then only record their request
 * in startWhenPrepared and seekWhenPrepared, and onPrepared replays those requests. The release
 * method drops the player, clears prepared and disables the controller. From then on, the control
 * methods answer from the stored values until a new player is prepared.
 */
package com.ixlalor.mobile.android.sharebox.ui.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

/**
 * Plays a video, local or streamed with request headers (authorization...), on a surface, keeping
 * its aspect ratio. The player is prepared as soon as both the URI and the surface exist; it is
 * released when the surface goes (the position is kept and restored when the surface comes back)
 * and on {@link #suspend()}. A touch shows or hides the media controller.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {

    private Uri uri;
    private Map<String, String> headers;
    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    /**
     * True only between onPrepared and the next release; every call that needs a prepared player
     * checks it first.
     */
    private boolean prepared;
    private boolean startWhenPrepared;
    /**
     * Pending position in ms. Zero means none, so a request to seek to 0 before preparation is
     * simply not replayed.
     */
    private int seekWhenPrepared;
    private int bufferPercentage;
    private int videoWidth;
    private int videoHeight;
    private MediaController mediaController;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The holder must be stored before openVideo, which returns early without it.
                surfaceHolder = holder;
                openVideo();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (prepared) {
                    // Only a prepared player has a position; saving it lets the next
                    // surfaceCreated resume there.
                    seekWhenPrepared = player.getCurrentPosition();
                }
                surfaceHolder = null;
                release();
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
        // Cleared before opening so that a position saved for the previous video is not applied to
        // the new one.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
            // The controller is usable only once prepared; onPrepared enables it and release
            // disables it again.
            controller.setEnabled(prepared);
        }
    }

    private void openVideo() {
        if (uri == null || surfaceHolder == null) {
            return;
        }
        // Drops any earlier player, for example when setVideoURI is called again while the surface
        // exists.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                requestLayout();
                if (mediaController != null) {
                    mediaController.setEnabled(true);
                }
                // Seek first, then the listener, then start, so that the listener sees the
                // restored position and playback begins there.
                if (seekWhenPrepared != 0) {
                    mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (startWhenPrepared) {
                    // prepared is now true, so start plays at once and clears the flag.
                    start();
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing the pending start keeps a later re-preparation, for example after the
                // surface returns, from playing again on its own.
                startWhenPrepared = false;
                if (mediaController != null) {
                    mediaController.show();
                }
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                startWhenPrepared = false;
                if (mediaController != null) {
                    mediaController.hide();
                }
                // Returns true only when the outside listener handles the error. Otherwise
                // MediaPlayer goes on to call the completion listener.
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        try {
            player.setDataSource(getContext(), uri, headers);
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            if (onErrorListener != null) {
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void release() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
        if (mediaController != null) {
            mediaController.setEnabled(false);
        }
    }

    /**
     * Releases the player; the URI is kept, so the video is prepared again when the surface is
     * created again.
     */
    public void suspend() {
        // Unlike surfaceDestroyed, this does not save the current position into seekWhenPrepared.
        release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is used, or the video size when the spec is UNSPECIFIED, before the
        // aspect-ratio correction below.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // fit inside, keeping the aspect ratio
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                // Example: a 1080x1920 video in 1000x1000 gives width = 1000*1080/1920 = 562.
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reacting only to ACTION_DOWN makes one tap toggle the controller once; before
        // preparation, touches are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN && prepared && mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        // Always consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public void start() {
        if (prepared) {
            player.start();
            startWhenPrepared = false;
        } else {
            // A start request before preparation is remembered and performed in onPrepared.
            startWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        // Also cancels a start that is still pending, so preparation will not begin playback.
        startWhenPrepared = false;
    }

    @Override
    public int getDuration() {
        // -1 while no duration is known.
        return prepared ? player.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // Before preparation this reports the pending position, so the controller shows where
        // playback will resume.
        return prepared ? player.getCurrentPosition() : seekWhenPrepared;
    }

    @Override
    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Checks for a player rather than prepared, so buffering progress can be reported while
        // the player is still preparing.
        return player != null ? bufferPercentage : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // 0 when no player exists.
        return player != null ? player.getAudioSessionId() : 0;
    }
}
