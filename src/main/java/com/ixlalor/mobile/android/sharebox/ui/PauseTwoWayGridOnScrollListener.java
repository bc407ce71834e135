package com.ixlalor.mobile.android.sharebox.ui;

import com.jess.ui.TwoWayAbsListView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * OnScrollListener which can pause/resume ImageLoader's tasks while list view is scrolling.<br />
 * 
 */
public class PauseTwoWayGridOnScrollListener implements TwoWayAbsListView.OnScrollListener {

	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	private final TwoWayAbsListView.OnScrollListener	externalListener;

	private ImageLoader imageLoader;

	/**
	 * Constructor
	 * 
	 * @param imageLoader
	 *            {@linkplain com.nostra13.universalimageloader.core.ImageLoader} instance for controlling
	 * @param pauseOnScroll
	 *            Whether {@linkplain com.nostra13.universalimageloader.core.ImageLoader#pause() pause ImageLoader}
	 *            during touch scrolling
	 * @param pauseOnFling
	 *            Whether {@linkplain com.nostra13.universalimageloader.core.ImageLoader#pause() pause ImageLoader}
	 *            during fling
	 */
	public PauseTwoWayGridOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
		this(imageLoader, pauseOnScroll, pauseOnFling, null);
	}

	/**
	 * Constructor
	 * 
	 * @param imageLoader
	 *            {@linkplain com.nostra13.universalimageloader.core.ImageLoader} instance for controlling
	 * @param pauseOnScroll
	 *            Whether {@linkplain com.nostra13.universalimageloader.core.ImageLoader#pause() pause ImageLoader}
	 *            during touch scrolling
	 * @param pauseOnFling
	 *            Whether {@linkplain com.nostra13.universalimageloader.core.ImageLoader#pause() pause ImageLoader}
	 *            during fling
	 * @param customListener
	 *            Your custom {@link com.jess.ui.TwoWayAbsListView.OnScrollListener} for
	 *            {@link com.jess.ui.TwoWayAbsListView list view} which also will be get scroll events
	 */
	public PauseTwoWayGridOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
			TwoWayAbsListView.OnScrollListener customListener) {
		this.imageLoader = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
		externalListener = customListener;
	}

	@Override
	public void onScrollStateChanged(TwoWayAbsListView view, int scrollState) {
		switch (scrollState) {
		case TwoWayAbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			imageLoader.resume();
			break;
		case TwoWayAbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnScroll) {
				imageLoader.pause();
			}
			break;
		case TwoWayAbsListView.OnScrollListener.SCROLL_STATE_FLING:
			if (pauseOnFling) {
				imageLoader.pause();
			}
			break;
		}
		if (externalListener != null) {
			externalListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(TwoWayAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (externalListener != null) {
			externalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
