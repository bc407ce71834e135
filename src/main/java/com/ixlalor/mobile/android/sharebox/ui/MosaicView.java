/*
 * Shows up to four image files as tiles that fill the view. setImagePaths replaces the child
 * ImageViews and asks for a new layout, and onLayout then splits the area according to how many
 * tiles exist.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class MosaicView extends ViewGroup {

	private ImageView[] mImageViews;

	public MosaicView(Context context) {
		super(context);
	}

	public MosaicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MosaicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImagePaths(String... filePaths) {
		removeAllViews();
		// Paths after the fourth are ignored, and an empty argument leaves no tiles, which
		// onLayout treats as nothing to place.
		mImageViews = new ImageView[Math.min(4, filePaths.length)];
		for (int i = 0; i < mImageViews.length; i++) {
			mImageViews[i] = new ImageView(getContext());
			mImageViews[i].setImageURI(Uri.fromFile(new File(filePaths[i])));
			mImageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(mImageViews[i]);
		}
		invalidate();
		// Needed so that onLayout runs again for the new tile count.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		if (mImageViews != null) {
			switch (mImageViews.length) {
			case 0:
				break;
			case 1:
				mImageViews[0].layout(0, 0, width, height);
				break;
			case 2:
				mImageViews[0].layout(0, 0, width / 2, height);
				mImageViews[1].layout(width / 2, 0, width, height);
				break;
			// With three tiles the first takes the left half and the others stack on the right;
			// for 200x100 that is (0,0,100,100), (100,0,200,50) and (100,50,200,100).
			case 3:
				mImageViews[0].layout(0, 0, width / 2, height);
				mImageViews[1].layout(width / 2, 0, width, height / 2);
				mImageViews[2].layout(width / 2, height / 2, width, height);
				break;
			// Four or more tiles are quarters placed clockwise from top-left, so the fourth tile
			// lands bottom-left.
			default:
				mImageViews[0].layout(0, 0, width / 2, height / 2);
				mImageViews[1].layout(width / 2, 0, width, height / 2);
				mImageViews[2].layout(width / 2, height / 2, width, height);
				mImageViews[3].layout(0, height / 2, width / 2, height);
				break;
			}
		}
	}
}
