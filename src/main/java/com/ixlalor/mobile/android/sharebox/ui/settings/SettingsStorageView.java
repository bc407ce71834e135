/*
 * Shows storage usage as a progress bar with used and maximum labels, plus three legend entries
 * for available, used and bin space. The row has no attributes of its own. onFinishInflate
 * inflates and binds the children, and callers then push every value in through the setters, each
 * of which writes straight into a bound child view.
 */
package com.ixlalor.mobile.android.sharebox.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class SettingsStorageView extends SettingsView {

	private TextView mTvLegendAvailable;

	private TextView mTvLegendBin;

	private TextView mTvLegendUsed;

	private TextView mTvStorageMax;

	private TextView mTvStorageUsed;

	private ProgressBar mPbStorage;

	/**
	 * Set on the first onFinishInflate so a later call does not inflate the layout twice.
	 */
	private boolean mAlreadyInflated;

	public SettingsStorageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUi(context);
	}

	public SettingsStorageView(Context context) {
		super(context);
		setupUi(context);
	}

	private void setupUi(Context context) {
		setOrientation(VERTICAL);
		int paddingPx = context.getResources().getDimensionPixelSize(R.dimen.settings_item_padding);
		setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
	}

	@Override
	protected void onFinishInflate() {
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;
			inflate(getContext(), R.layout.view_settings_storage, this);
			bindViews();
			init();
		}
		super.onFinishInflate();
	}

	private void init() {
	}

	private void bindViews() {
		mTvLegendAvailable = (TextView) findViewById(R.id.legend_available);
		mTvLegendBin = (TextView) findViewById(R.id.legend_bin);
		mTvLegendUsed = (TextView) findViewById(R.id.legend_used);
		mPbStorage = (ProgressBar) findViewById(R.id.storage);
		mTvStorageMax = (TextView) findViewById(R.id.storage_max);
		mTvStorageUsed = (TextView) findViewById(R.id.storage_used);
	}

	public void setLegendAvailableVisible(boolean visible) {
		mTvLegendAvailable.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setLegendAvailable(String legend) {
		mTvLegendAvailable.setText(legend);
	}

	public void setLegendBin(String legend) {
		mTvLegendBin.setText(legend);
	}

	public void setLegendUsed(String legend) {
		mTvLegendUsed.setText(legend);
	}

	public void setStorageMax(String max) {
		mTvStorageMax.setText(max);
	}

	public void setStorageUsed(String used) {
		mTvStorageUsed.setText(used);
	}

	/**
	 * Progress and secondary progress are both measured against max: with max 200, progress 50 and
	 * secondary 120, the primary track fills a quarter and the secondary track 60 percent.
	 */
	public void setStorageProgress(int max, int progress, int secondaryProgress) {
		mPbStorage.setMax(max);
		mPbStorage.setProgress(progress);
		mPbStorage.setSecondaryProgress(secondaryProgress);
	}

	public void setLegendBinVisible(boolean visible) {
		mTvLegendBin.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Each pair is a drawable resource and a square size in dp, applied as the matching legend's
	 * left drawable.
	 */
	public void setLegendDrawables(int availableResId, int availableDimenDp, int usedResId, int usedDimenDp, int binResId, int binDimenDp) {
		setLeftDrawableSized(mTvLegendAvailable, availableResId, availableDimenDp);
		setLeftDrawableSized(mTvLegendUsed, usedResId, usedDimenDp);
		setLeftDrawableSized(mTvLegendBin, binResId, binDimenDp);
	}

	private void setLeftDrawableSized(TextView tv, int drawableResId, int dimenDp) {
		// The dp value from UIUtils.dpToPixel is truncated to whole pixels. That result sets both
		// bounds and, halved, the gap to the text, so 10 px gives a 10 by 10 icon with 5 px
		// padding.
		int sizePx = (int) UIUtils.dpToPixel(getContext(), dimenDp);
		Drawable layerDrawableAvailable = getResources().getDrawable(drawableResId);
		layerDrawableAvailable.setBounds(0, 0, sizePx, sizePx);
		// setCompoundDrawables uses the bounds set above rather than the drawable's intrinsic
		// size.
		tv.setCompoundDrawables(layerDrawableAvailable, null, null, null);
		tv.setCompoundDrawablePadding(sizePx / 2);
	}

}
