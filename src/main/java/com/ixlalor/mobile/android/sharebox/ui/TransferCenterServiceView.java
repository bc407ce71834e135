/*
 * A settings-row view for one transfer service, with an icon, title, progress bar, progress text
 * and cancel button. The icon and title are read from XML attributes in the constructor. The child
 * layout is inflated once in onFinishInflate and filled from those values. Callers then drive
 * progress through the setters and reach the icon and cancel button through the getters. All of
 * these need inflation to have finished first.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsView;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class TransferCenterServiceView extends SettingsView {
	/**
	 * Keeps the child layout from being inflated twice if onFinishInflate runs again.
	 */
	private boolean mAlreadyInflated;
	private TextView mProgressTextView;
	private TextView mTitleTextView;
	private ImageView mIconView;
	private ProgressBar mProgressBar;

	private ImageButton mCancelButton;

	private int mIcon;

	private String mTitle;

	public TransferCenterServiceView(Context context) {
		super(context);

		// This constructor reads no attributes, so mIcon stays 0 and mTitle stays null.
		setupUi(context);
	}

	public TransferCenterServiceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Styles
		readStyles(context, attrs);
		setupUi(context);
	}

	private void readStyles(Context context, AttributeSet attrs) {
		final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.TransferCenterServiceView, 0, 0);
		// Index 0: icon, index 1: title
		mIcon = attrArray.getResourceId(0, R.mipmap.ic_launcher);
		mTitle = attrArray.getString(1);
		attrArray.recycle();
	}

	private void setupUi(Context context) {
		final int DEFAULT_PADDING = (int) UIUtils.dpToPixel(context, 12);
		// Applies the same 12dp padding, converted to pixels, on all four sides.
		setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
		setBackgroundResource(R.drawable.selector_transfercenterservice_view);
		setGravity(Gravity.CENTER_VERTICAL);
	};

	@Override
	protected void onFinishInflate() {
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;
			inflate(getContext(), R.layout.view_transfer_center_service, this);
			bindViews();
			// init must follow bindViews, because it writes the title and icon into the views just
			// found.
			init();
		}
		super.onFinishInflate();
	}

	private void init() {
		mTitleTextView.setText(mTitle);
		mIconView.setImageResource(mIcon);
		mIconView.setBackgroundColor(getResources().getColor(R.color.cloud));
	}

	private void bindViews() {
		mProgressTextView = (TextView) findViewById(R.id.progressText);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mIconView = (ImageView) findViewById(R.id.icon);
		mCancelButton = (ImageButton) findViewById(R.id.buttonCancel);
	}

	public void setProgression(int progress, int max) {
		// Max first so that the progress is not clamped to the previous max
		mProgressBar.setMax(max);
		mProgressBar.setProgress(progress);
	}

	public void showProgressBar() {
		// Like the other setters, this expects onFinishInflate to have bound mProgressBar; until
		// then the field is null.
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	public void setProgressText(String text) {
		mProgressTextView.setText(text);
	}

	public ImageView getIconView() {
		return mIconView;
	}

	public ImageButton getCancelButton() {
		return mCancelButton;
	}

}
