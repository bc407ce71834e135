/*
 * Builds a tappable settings row with a label, an optional icon and explanation, a state text and
 * a badge. The constructor reads attributes into fields, and onFinishInflate then inflates the
 * child layout, binds it and copies those fields into it. Every public setter writes to a bound
 * child, so each works only after that step has run.
 */
package com.ixlalor.mobile.android.sharebox.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;

public class SettingsButtonView extends SettingsView {

	private TextView mTvText;
	private ImageView mIvIcon;

	private String mButtonTextStr;
	private String mButtonExplainStr;
	private int mButtonIconResid;
	private TextView mTvExplain;
	private TextView mTvState;
	private boolean mAlreadyInflated;
	private TextView mBadgeView;

	public SettingsButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyles(context, attrs);
		setupUi(context);
	}

	public SettingsButtonView(Context context) {
		super(context);
		setupUi(context);
	}

	/**
	 * Read xml attributes
	 * 
	 * @param attrs
	 */
	private void readStyles(Context context, AttributeSet attrs) {
		// Indices are positions in the generated SettingsButtonView styleable array: 2 is the
		// label, 0 the explanation and 1 the icon. A string attribute missing from the XML yields
		// null.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsButtonView, 0, 0);
		mButtonTextStr = typedArray.getString(2);
		mButtonExplainStr = typedArray.getString(0);
		// The default 0 marks a missing icon, which init tests before showing one.
		mButtonIconResid = typedArray.getResourceId(1, 0);
		typedArray.recycle();
	}

	private void setupUi(Context context) {
		setOrientation(HORIZONTAL);
		// Resolves the theme's selectableItemBackground so the row gets press feedback; the array
		// is recycled once the drawable has been read.
		TypedArray typedArray = context.obtainStyledAttributes(//
				new int[] { android.R.attr.selectableItemBackground });
		Drawable selectableBackground = typedArray.getDrawable(0);
		typedArray.recycle();
		setBackground(selectableBackground);

		int paddingPx = context.getResources().getDimensionPixelSize(R.dimen.settings_item_padding);
		setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
	}

	@Override
	protected void onFinishInflate() {
		// Guard keeps the layout from being appended and bound twice if onFinishInflate runs
		// again.
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;
			inflate(getContext(), R.layout.view_settings_button, this);
			bindViews();
			init();
		}
		super.onFinishInflate();
	}

	private void init() {
		mTvText.setText(mButtonTextStr);
		if (mButtonIconResid != 0) {
			mIvIcon.setVisibility(VISIBLE);
			mIvIcon.setImageResource(mButtonIconResid);
			mIvIcon.setBackgroundColor(getResources().getColor(R.color.cloud));
		}
		if (mButtonExplainStr != null) {
			mTvExplain.setVisibility(VISIBLE);
			mTvExplain.setText(mButtonExplainStr);
		}
	}

	private void bindViews() {
		mTvExplain = (TextView) findViewById(R.id.explain);
		mTvState = (TextView) findViewById(R.id.state);
		mTvText = (TextView) findViewById(R.id.txt);
		mIvIcon = (ImageView) findViewById(R.id.icon);
		mBadgeView = (TextView) findViewById(R.id.badge);
	}

	public void setVisible(boolean visible) {
		setVisibility(visible ? VISIBLE : GONE);
	}

	public void setBadgeText(String badgeText) {
		mBadgeView.setText(badgeText);
	}

	public void setBadgeVisible(boolean visible) {
		mBadgeView.setVisibility(visible ? VISIBLE : GONE);
	}


	/**
	 * color is a resolved color value, not a resource id, whereas textResId is a string resource.
	 */
	public void setState(int textResId, int color) {
		mTvState.setVisibility(VISIBLE);
		mTvState.setTextColor(color);
		mTvState.setText(textResId);
	}

	/**
	 * Each click builds a new explicit intent for the given activity class and starts it from the
	 * captured context.
	 */
	public void bindClick(final Context context, final Class<? extends Activity> activity) {
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, activity);
				context.startActivity(intent);
			}
		});
	}

	public void setButtonText(int resId) {
		mTvText.setText(resId);
	}

}
