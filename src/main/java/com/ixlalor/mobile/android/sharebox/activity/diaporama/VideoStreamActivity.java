/*
 * Plays an Item's video stream either locally in a VideoView or on a Google Cast device. onCreate
 * binds the application's services, reads the Item from the intent, binds views, registers this
 * activity as the player's listener and loads a local cache file or a server URL. onPrepared then
 * starts local playback unless casting is ready. The GoogleCastListener callbacks move playback to
 * a remote panel, keep its button and seek bar in step, and restore local playback when casting
 * stops. Cast is enabled only between onStart and onStop.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockActivity;
import com.ixlalor.mobile.android.sharebox.cast.GoogleCastManager;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.ui.video.VideoView;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.io.File;

public class VideoStreamActivity extends BaseSherlockActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, GoogleCastManager.GoogleCastListener {
	public static final String EXTRA_ITEM = "EXTRA_ITEM";

	private Configuration configuration;
	private PathService pathService;
	private AdvHttpRequester advHttpRequester;
	private AdvImageLoader advImageLoader;
	private GoogleCastManager googleCastManager;

	private Item item;

	private VideoView videoView;
	private ProgressBar progressBar;
	private ImageView imageViewError;
	private MediaController mediaController;
	private GestureDetector gestureDetector;

	// remote controllers
	private View layoutRemotePlayback;
	private ImageView btnRemotePlayPause;
	private SeekBar progressRemotePlayback;
	private ImageView imageRemotePreview;
	private TextView textViewRemoteTitle, textViewRemoteStatus, textViewRemoteProgressCurrent, textViewRemoteProgressTotal;

	/**
	 * Set only once the local player has prepared a source; release() uses it to skip suspending a
	 * player that never loaded anything.
	 */
	private boolean onPrepared = false;
	/**
	 * True while the user drags the remote seek bar, so incoming progress updates don't move the
	 * thumb under their finger.
	 */
	private boolean isUserSeekingPlayback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindServices();

		injectExtras();

		setContentView(R.layout.activity_videostream);

		bindViews();

		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);

		mediaController = new MediaController(this);
		mediaController.setMediaPlayer(videoView);

		videoView.setMediaController(mediaController);

		gestureDetector = new GestureDetector(this, mOnGestureListener);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		loadVideo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with disableCast in onStop, so cast callbacks only arrive while the activity is
		// visible.
		this.googleCastManager.enableCast(this);
	}

	private void injectExtras() {
		Bundle extras = this.getIntent().getExtras();
		if (extras == null) {
			return;
		}
		item = extras.getParcelable(EXTRA_ITEM);
	}

	private void bindServices() {
		this.configuration = this.getShareBoxApplication().getConfiguration();
		this.pathService = this.getShareBoxApplication().getPathService();
		this.advHttpRequester = this.getShareBoxApplication().getAdvHttpRequester();
		this.advImageLoader = this.getShareBoxApplication().getAdvImageLoader();
		this.googleCastManager = this.getShareBoxApplication().getGoogleCastManager();
	}

	private void bindViews() {
		this.progressBar = findView(R.id.progressBar);
		this.imageViewError = findView(R.id.imageViewError);
		this.videoView = findView(R.id.videoView);

		this.layoutRemotePlayback = findView(R.id.layoutRemotePlayback);
		this.btnRemotePlayPause = findView(R.id.btnPlayPause);
		this.progressRemotePlayback = findView(R.id.progressRemotePlayback);
		this.imageRemotePreview = findView(R.id.imageViewPreview);
		this.textViewRemoteTitle = findView(R.id.textViewRemoteTitle);
		this.textViewRemoteStatus = findView(R.id.textViewRemoteStatus);
		this.textViewRemoteProgressCurrent = findView(R.id.textViewProgressCurrent);
		this.textViewRemoteProgressTotal = findView(R.id.textViewProgressTotal);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((ShareBoxApplication) getApplication()).notifyActivityResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ShareBoxApplication) getApplication()).notifyActivityPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.googleCastManager.disableCast(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setupMenuWithCast(menu);

		return super.onCreateOptionsMenu(menu);
	}

	private void setupMenuWithCast(Menu menu) {
		MediaRouteActionProvider mediaRouteActionProvider = new MediaRouteActionProvider(VideoStreamActivity.this);

		// Add the MediaRouteActionProvider to the ActionBar menu
		MenuItem item = menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, "Google Cast");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Link the action provider
		MenuItemCompat.setActionProvider(item, mediaRouteActionProvider);

		// The cast manager's selector decides which devices the route button offers.
		mediaRouteActionProvider.setRouteSelector(this.getShareBoxApplication().getGoogleCastManager().getMediaRouteSelector());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void startVideo() {
		videoView.start();

		this.imageViewError.setVisibility(View.GONE);
		this.hideInterface();
	}

	private void loadVideo() {
		// With no stream path nothing is loaded and only the error image shows.
		if (item.stream == null) {
			this.imageViewError.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.GONE);
		} else {
			this.progressBar.setVisibility(View.VISIBLE);
			this.imageViewError.setVisibility(View.GONE);

			Uri uri = this.getVideoStreamUri(item);

			// When a cast device is ready the local player gets no source; playback is left to
			// onGoogleCastReady.
			if (!this.getShareBoxApplication().getGoogleCastManager().isReadyToCast()) {
				// The requester's headers go with the request so the server sees the same headers
				// as the app's other HTTP calls.
				videoView.setVideoURI(uri, this.advHttpRequester.computeHeaders());
			}
		}
	}

	private Uri getVideoStreamUri(Item item) {
		// A cached copy of the stream is played from disk when present; otherwise the server URL
		// is built.
		File videoFile = this.pathService.getPrivateCacheItemStreamFile(item);
		if (videoFile.exists()) {
			return Uri.fromFile(videoFile);
		} else {
			return getVideoStreamUriFromServer(item);
		}
	}

	private Uri getVideoStreamUriFromServer(Item item) {
		StringBuilder uriBuilder = new StringBuilder();

		// server address
		uriBuilder.append("http");
		if (configuration.ssl) {
			uriBuilder.append("s");
		}
		uriBuilder.append("://").append(configuration.url);
		uriBuilder.append(":").append(configuration.port);

		// server path
		uriBuilder.append(configuration.contextURI);

		// item stream path
		uriBuilder.append(item.stream);

		return Uri.parse(uriBuilder.toString());
	}

	public void release() {
		if (this.onPrepared) {
			videoView.suspend();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		ShareBoxLogger.d(this, "onCompletion called");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.progressBar.setVisibility(View.GONE);
		this.imageViewError.setVisibility(View.VISIBLE);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		ShareBoxLogger.d(this, "onPrepared called");
		this.progressBar.setVisibility(View.GONE);
		// With a cast device ready the local video stays prepared but paused, avoiding playback on
		// both screens.
		if (!googleCastManager.isReadyToCast()) {
			this.startVideo();
		}
		this.onPrepared = true;
	}

	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		this.gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// While casting is ready the volume keys control the cast device. Both key-down and key-up
		// are consumed so the phone's own volume never changes, and only key-down acts, so one
		// press is one step.
		if (!googleCastManager.isReadyToCast()) {
			return super.dispatchKeyEvent(event);
		}

		int action = event.getAction();
		int keyCode = event.getKeyCode();

		switch (keyCode) {

		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
				googleCastManager.increaseVideoVolume();
			}
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				googleCastManager.decreaseVideoVolume();
			}
			return true;

		default:
			return super.dispatchKeyEvent(event);
		}
	}

	void showInterface() {
		showSystemUI();
		getSupportActionBar().show();
		// The local media controller is kept off screen while a video is being cast.
		if (!googleCastManager.isCastingVideo()) {
			mediaController.show();
		}
	}

	void hideInterface() {
		hideSystemUI();
		getSupportActionBar().hide();
		if (!googleCastManager.isCastingVideo()) {
			mediaController.hide();
		}
	}

	private void hideSystemUI() {
		// Hides navigation and status bars; the immersive flag keeps them hidden until the user
		// swipes from the edge.
		findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	private void showSystemUI() {
		// Zero clears every flag set by hideSystemUI.
		findViewById(android.R.id.content).setSystemUiVisibility(0);
	}

	private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// While casting is ready a tap only shows the interface and never hides it, keeping
			// the remote controls reachable.
			if (googleCastManager.isReadyToCast()) {
				if (!VideoStreamActivity.this.getSupportActionBar().isShowing()) {
					showInterface();
				}
				return true;
			}

			if (getSupportActionBar().isShowing()) {
				hideInterface();
			} else {
				showInterface();
			}
			return true;
		}
	};

	@Override
	public void onGoogleCastReady() {
		ShareBoxLogger.d(this, "Google Cast ready for video");

		// An empty stream path leaves the local screen as it is and casts nothing.
		if (TextUtils.isEmpty(item.stream)) {
			return;
		}

		// Keeps the local position so the cast can resume where the user was; it stays 0 when
		// nothing was playing.
		long moment = 0;
		if (videoView.isPlaying()) {
			moment = videoView.getCurrentPosition();
			videoView.pause();
			videoView.setVisibility(View.GONE);
			if (mediaController.isShowing()) {
				mediaController.hide();
			}
		}

		// Suspends the local player, if prepared, so its resources are freed before remote
		// playback.
		this.release();

		showInterface();

		progressBar.setVisibility(View.GONE);
		layoutRemotePlayback.setVisibility(View.VISIBLE);

		textViewRemoteProgressCurrent.setText(FormatUtils.formatDuration(0));
		textViewRemoteProgressTotal.setText(FormatUtils.formatDuration(0));
		textViewRemoteTitle.setText(item.name);

		if (!TextUtils.isEmpty(item.preview)) {
			advImageLoader.displayImage(item.preview, item, imageRemotePreview, 0, null, false, true, ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.CENTER_CROP);
		}

		btnRemotePlayPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleCastManager.playPauseVideoPlayback()) {
					btnRemotePlayPause.setImageResource(R.drawable.ic_pause_large_circle);
				} else {
					btnRemotePlayPause.setImageResource(R.drawable.ic_play_large_circle);
				}
			}
		});

		progressRemotePlayback.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The bar runs from 0 to 100, so progress is a percentage of the cast duration.
				// Example: progress 25 with duration 600000 gives 150000. The int progress is
				// widened to long by the multiplication.
				long moment = seekBar.getProgress() * googleCastManager.getCastedVideoDuration() / 100L;
				googleCastManager.seekVideoPlayback(moment);
				textViewRemoteProgressCurrent.setText(FormatUtils.formatDuration(moment));
				// Clearing the flag lets later progress callbacks update the bar again.
				isUserSeekingPlayback = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isUserSeekingPlayback = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// nothing to do
			}
		});

		String castedUrl = googleCastManager.getCastedVideoUrl();

		// If the device already plays this item (its URL ends with the item's stream path), only
		// the button is synced; otherwise casting starts at the saved moment.
		if (googleCastManager.isCastingVideo() && !TextUtils.isEmpty(castedUrl) && castedUrl.endsWith(item.stream)) {
			if (googleCastManager.getVideoPlaybackStatus() == GoogleCastManager.PlaybackStatus.PLAYING) {
				btnRemotePlayPause.setImageResource(R.drawable.ic_pause_large_circle);
			} else {
				btnRemotePlayPause.setImageResource(R.drawable.ic_play_large_circle);
			}
		} else {
			Intent intent = this.getIntent();
			// The pending intent reopens this activity with the current intent's extras;
			// FLAG_UPDATE_CURRENT updates an existing matching pending intent instead of keeping
			// stale extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(this.getShareBoxApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			googleCastManager.castVideo(item, pendingIntent, moment);
		}
	}

	@Override
	public void onGoogleCastStopped() {
		// The progress bar stays until onPrepared fires for the reloaded source, which also starts
		// playback.
		progressBar.setVisibility(View.VISIBLE);
		layoutRemotePlayback.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);

		// The stream is loaded again from the start; the cast position is not carried back.
		videoView.setVideoURI(this.getVideoStreamUri(item), this.advHttpRequester.computeHeaders());
		mediaController.show();
	}

	@Override
	public void onGoogleCastConnectionLost() {
		// Remote controls stay disabled until onGoogleCastConnectionRecovered enables them again.
		btnRemotePlayPause.setEnabled(false);
		progressRemotePlayback.setEnabled(false);
		textViewRemoteStatus.setText(R.string.CHROMECAST_CONNECTION_LOST);
	}

	@Override
	public void onGoogleCastConnectionRecovered() {
		btnRemotePlayPause.setEnabled(true);
		progressRemotePlayback.setEnabled(true);
		textViewRemoteStatus.setText(R.string.NOW_PLAYING_ON_CHROMECAST);
	}

	@Override
	public void onGoogleCastVideoPlaybackHasChanged(GoogleCastManager.PlaybackStatus status) {
		if (status == GoogleCastManager.PlaybackStatus.PLAYING) {
			btnRemotePlayPause.setImageResource(R.drawable.ic_pause_large_circle);
		} else {
			btnRemotePlayPause.setImageResource(R.drawable.ic_play_large_circle);
		}
	}

	@Override
	public void onGoogleCastVideoPlaybackProgressHasChanged(long position, long duration) {
		ShareBoxLogger.d(this, "Video player progress changes " + position + "/" + duration);

		if (this.isUserSeekingPlayback) {
			return;
		}

		// A maximum of 100 makes the bar a percentage. Example: position 30000 of duration 120000
		// gives 25.
		progressRemotePlayback.setMax(100);
		// duration may still be unknown (0) at the start of playback
		progressRemotePlayback.setProgress(duration > 0 ? (int) (100 * position / duration) : 0);

		textViewRemoteProgressCurrent.setText(FormatUtils.formatDuration(position));
		textViewRemoteProgressTotal.setText(FormatUtils.formatDuration(duration));
	}
}
