/*
 * Shows a settings row that pairs a name with a value, with no click handling or press background.
 * Name, value and an align-right flag come from XML attributes. onFinishInflate inflates and binds
 * the two text views and fills them. When the flag is set, it rewrites their layout params so the
 * name takes the spare width and the value sits at the right edge.
 */
package com.ixlalor.mobile.android.sharebox.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;

public class SettingsInfoView extends SettingsView {

	private TextView mTvName;
	private TextView mTvValue;

	private String mInfoNameStr;
	private String mInfoValueStr;
	private boolean mAlreadyInflated;
	private boolean mAlignValueRight;

	public SettingsInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyles(context, attrs);
		setupUi(context);
	}

	public SettingsInfoView(Context context) {
		super(context);
		setupUi(context);
	}

	/**
	 * Read xml attributes
	 * 
	 * @param attrs
	 */
	private void readStyles(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsInfoView, 0, 0);
		mInfoNameStr = typedArray.getString(1);
		mInfoValueStr = typedArray.getString(2);
		// Defaults to false when the attribute is missing, which keeps the layout's own params.
		mAlignValueRight = typedArray.getBoolean(0, false);
		typedArray.recycle();
	}

	private void setupUi(Context context) {
		setOrientation(HORIZONTAL);
		int paddingPx = context.getResources().getDimensionPixelSize(R.dimen.settings_item_padding);
		setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
	}

	@Override
	protected void onFinishInflate() {
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;
			inflate(getContext(), R.layout.view_settings_info, this);
			bindViews();
			init();
		}
		super.onFinishInflate();
	}

	private void init() {
		mTvName.setText(mInfoNameStr);
		mTvValue.setText(mInfoValueStr);

		if (mAlignValueRight) {

			setTvNameAlignValueRightLayoutParams();
			setTvValueAlignValueRightLayoutParams();
		}
	}

	private void setTvValueAlignValueRightLayoutParams() {
		// The unqualified LayoutParams resolves to LinearLayout.LayoutParams through the parent
		// class; a fresh wrap-content instance stands in when the view has none.
		LayoutParams params = (LinearLayout.LayoutParams) mTvValue.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		params.width = LayoutParams.WRAP_CONTENT;
		mTvValue.setLayoutParams(params);
	}

	private void setTvNameAlignValueRightLayoutParams() {
		LayoutParams params = (LinearLayout.LayoutParams) mTvName.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		}
		// Width 0 with weight 1 makes the name take all horizontal space left after the value is
		// measured, which pushes the value to the right; this relies on the HORIZONTAL orientation
		// set in setupUi.
		params.width = 0;
		params.weight = 1;
		mTvName.setLayoutParams(params);
	}

	private void bindViews() {
		mTvName = (TextView) findViewById(R.id.name);
		mTvValue = (TextView) findViewById(R.id.value);
	}

	public void setValueText(String text) {
		mTvValue.setText(text);
	}

	public void setValueText(int textResId) {
		mTvValue.setText(textResId);
	}

}
